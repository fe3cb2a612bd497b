package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * 对话的规则：剧情场景的选择、提示框、结束标记。
 */
public class DialogueTest {
    GameCanvas canvas;

    @Before
    public void setUp() {
        canvas = Phone.start();
        Phone.newGame();
    }

    /** 把街头事件点放在第4行第10列，玩家站在它右边一格的地图上 */
    void besideTalkSpot() {
        Phone.enter(14);
        canvas.collisionMap[GameCanvas.spotIndex / 1000][GameCanvas.spotIndex % 1000] = 0;
        GameCanvas.spotIndex = 4010;
        canvas.collisionMap[4][10] = canvas.stateOfTalk;
        canvas.mapOffsetX = canvas.lastMapOffsetX = -80;
        canvas.playerX = 96;
        canvas.playerY = 80;
        GameCanvas.lastTileValue = 0;
    }

    @Test
    public void streetTalkSpotCatchesTiredPlayerAndFreshOneEscapes() {
        GameCanvas.storyStep = 3;
        besideTalkSpot();
        Phone.walkUntil(Phone.LEFT, 15);
        Phone.fireTo(1);
        assertEquals("（呼……总算逃掉了。）", canvas.dialog.names[1]);
        assertEquals(80, canvas.stamina);

        Phone.press(canvas.keyFire);
        Phone.waitState(14);
        besideTalkSpot();
        canvas.stamina = 30;
        Phone.walkUntil(Phone.LEFT, 15);
        Phone.fireTo(1);
        assertEquals("（不行，跑不动了……）", canvas.dialog.names[1]);
        Phone.press(canvas.keyFire);
        Phone.waitState(17);
        assertEquals(22, GameCanvas.storyStep);
    }

    @Test
    public void foreignFirmStepFiveShowsHintOnLineNine() {
        GameCanvas.storyStep = 5;
        Phone.visit(-5);
        Phone.fireTo(9);
        assertTrue(canvas.showHint);
        assertEquals("冯程程将情报交给张德发", canvas.hintText);
    }

    @Test
    public void unionScenesShowTheirHintsOnTheirSilentLines() {
        GameCanvas.storyStep = 4;
        Phone.visit(-2);
        Phone.fireTo(5);
        assertTrue(canvas.showHint);
        assertEquals("蒲志高离开总工会", canvas.hintText);

        Phone.enter(1);
        GameCanvas.storyStep = 15;
        Phone.visit(-2);
        Phone.fireTo(4);
        assertTrue(canvas.showHint);
        assertEquals("有人冲进了总工会", canvas.hintText);
    }
}
