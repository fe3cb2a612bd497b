/*
 * Runs the whole game on one full-screen MIDP canvas as a state machine keyed by currentState. A
 * game thread in run() advances per-state tick counters about every frameDelay ms and then asks
 * for a repaint. paint draws whatever the current state shows, and keyPressed turns keys into
 * moves, menu choices and state changes. Every switch goes through the synchronized setState,
 * which drops the outgoing screen's images and loads the incoming one's. On the map the player
 * walks a 30 by 30 tile grid where negative tiles open a location's dialog. When a dialog ends,
 * applyEventFlags moves storyStep and storyFlags on, and after enough visits a week transition
 * saves progress to a record store.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable that gameThread runs, so run() on the game thread and paint()
 * and the key callbacks on the UI thread all read and write the same fields; setState and the
 * start-up check in run are the only synchronized code.
 */
public class GameCanvas extends Canvas implements Runnable {
    mainMIDlet midlet;
    Story story;          //资源加载
    Thread gameThread;    //游戏线程
    Random random;        //随机数
    /**
     * Filled once by the constructor with one Integer per open tile of collisionMap; row 12,
     * column 7 is stored as 12007, and pickRandomSpot splits it back with / and %.
     */
    Vector spawnPoints;   //可放置事件点的空地坐标
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);    //字体
    private RecordStore recordStore = null;
    // frame rate control
    long frameDelay = 100;    //帧频率
    /**
     * Set at the top of each run() pass; the loop sleeps only for what is left of frameDelay after
     * the update, so a pass takes about 100 ms unless the update itself is slower.
     */
    long frameStartTime;    //开始时间

    // all kinds of game status
    final int topY = 50,
            fontHeight = font.getHeight(),
            screenWidth = 176,
            screenHeight = 208,
            viewWidth = 176,
            mapViewHeight = 160,
            tileSize = 16,
            mapPixelWidth = 480;

    /**
     * The map is 480 by 480 pixels, which at tileSize 16 is 30 by 30 tiles, seen through a 176 by
     * 160 window below the top bar. The soft-key codes are compared with the raw keyCode in
     * keyPressed, not with getGameAction.
     */
    final int mapPixelHeight = 480,   //场景高度
            keySoftLeft = -6,    //软键
            keySoftRight = -7,
            keyFire = -5;

    /**
     * Static, and starts at stateStart so the first run() pass moves on to the splash. resetGame
     * and loadProgress write it directly, without setState's cleanup and setup.
     */
    static int currentState = -100;
    int previousState = -100;


    /**
     * paint, run, keyPressed and setState all switch on these values, and saveProgress stores
     * currentState as a plain int that loadProgress restores, so renumbering a state changes what
     * a stored record resumes into.
     */
    final int stateStart = -100,

            stateLoadingSplash = -2,
            stateBox = -1,
            stateLogo = 0,
            stateMenu = 1,
            stateIntro = 2,
            stateInfo = 3,
            stateHelp = 4,
            stateAbout = 5,
            stateExit = 6,
            stateOpening = 11,
            stateGameMenu = 12,
            stateEvent = 13,
            stateMap = 14,
            stateDialog = 15,
            stateWeek = 16,
            stateEnding = 17;
    boolean paused = false;

    /**
     * The same negative values are stored in collisionMap, where a positive tile blocks, zero is
     * open and a negative tile is an event. updatePlayer copies a stepped-on negative tile into
     * currentEventId, and the story lookups for place name, place image and script take these ids.
     */
    final int home = -1,
            guild = -2,
            mill = -3,
            knifeGroup = -4,
            foreignHouse = -5,
            bund = -6,
            street = -7,
            prison = -8;
    /**
     * Set on dialog entry by checkEventTrigger, cleared by applyEventFlags when that dialog ends,
     * and written to the progress record with the other fields.
     */
    static boolean scriptedScene = false;
    /**
     * Set to 1 for street spots left of column 15 and 2 for the rest; the right-hand spots also
     * cost 30 stamina instead of 20.
     */
    static int damageLevel = 0;    //伤害等级
    /**
     * Raised to 1 by checkBusCollision and consumed on the next dialog entry, which shows the
     * crash hint and sets it back to 0.
     */
    int collided = 0;    //碰撞检测
    static int lastMarker = 0;
    /**
     * One completion flag per location, indexed as applyEventFlags uses them: 0 home, 1 prison, 2
     * mill, 3 foreignHouse, 4 knifeGroup, 5 bund. Whichever visit sets the last of the six jumps
     * storyStep to 2.
     */
    static byte[] storyFlags = {0, 0, 0, 0, 0, 0};
    /**
     * storyStep values 1 to 20 keep play on the map; once a dialog ends with it outside that
     * range, the ending follows. eventCounter counts non-home dialogs finished this week, and the
     * seventh starts the week transition.
     */
    static int currentEventId = -2,            //事件id
            storyStep = 0,
            weekNumber = 1,
            eventCounter = 0;

    // game data and variables

    //地图大小为30行X30列

    int[][] groundTiles,    //下层地图数据
            objectTiles,    //上层地图数据
            collisionMap;        //碰撞地图数据

    //地图开始卷动时玩家所在的位置

    final int scrollLimitX = 80,
            scrollLimitY = 96;

    //地图上的玩家图像

    int facing = 2,        //面向
            animFrame = 0;        //帧数
    /**
     * Rows of walkMap are indexed by these facing values, and each row maps animFrame 0 to 3 to a
     * personFrames index.
     */
    final int dirUp = 0,
            dirRight = 1,
            dirDown = 2,
            dirLeft = 3;

    //地图上的玩家默认位置

    int playerX = 80,
            playerY = 80;
    /**
     * A negative offset shifts the map left or up: -280 puts the view's left edge at map pixel
     * 280. lastMapOffsetX/Y keep the offset from before the latest step, and setState puts it back
     * when a dialog closes.
     */
    int mapOffsetX = -280,
            mapOffsetY = 0,            //地图偏移量
            lastMapOffsetX = -280,
            lastMapOffsetY = 0;            //上次地图偏移量
    /**
     * Positions of the two buses inside the map area, recomputed by every drawGameMap call and
     * read by checkBusCollision on the game thread.
     */
    int busX1, busY1, busX2, busY2;
    /**
     * Each tick that a direction key is held moves either the player or the map by this many
     * pixels, half a tile.
     */
    final int moveStep = 8;        //每次移动8个像素点

    //地图上的人物行走数据

    int[][] walkMap;
    /**
     * Entry 2 is rewritten with the sound on or off label when the main menu opens and when sound
     * is toggled.
     */
    String[] menuItems = {"开始游戏", "读取进度", "音效：开", "游戏说明", "客服信息", "退出游戏"};    //主菜单
    /**
     * Entries 1 to 5 are copied from menuItems when the object is built; later assignments to
     * menuItems[2] do not reach this array, so setState and keyPressed relabel both arrays
     * separately.
     */
    String[] gameMenuItems = {"重新游戏", menuItems[1], menuItems[2], menuItems[3], menuItems[4], menuItems[5]};    //游戏菜单

    //游戏说明

    String introText = "        风云交会的1927年。第三次上海工人武装起义正在准备中。做为地下党联络员的你，正在为此四处奔走，同时还要小心敌人的镇压和叛徒的出卖。但你无所畏惧，因为你有坚定的信仰。一起来体验这历史的一刻吧，为了一个人人平等，没有剥削的世界！_      一周后，游戏将自动保存记录。__按键说明：_方向键或数字2、4、6、8键:控制移动方向_中间确认键/方向下键：对话_左软键:菜单/确定 _右软键：取消                                        ";    //游戏说明

    String[] aboutLines = {"『关于』：", "客服电话：", "4000000000", "Email：", "service@company.example"};

    /**
     * Filled from story.getEndingText() at ending tick 9 and drawn from tick 10 on.
     */
    String[] endingLines = null;
    String[] openingLines = {"风云交会的1927年。", "第三次上海工人武装", "起义正在准备中。你", "做为一名地下联络员", "，秘密来到了总工会",
            "报到。"};

    /**
     * Each screen's images are loaded in setState or run when it starts and set to null when it
     * ends, so only the current screen's images stay referenced.
     */
    Image splashImage,    //启动画面
            boxImage,
            menuBackground,    //主菜单的背景图片
            logoBar,    //logo条
            bottomBar,
            bottomImage;

    Image[] spareFrames1, spareFrames2, spareFrames3, spareFrames4;

    Image[] personFrames,    //地图主角
            headFrames,        //头像
            birdFrames,        //飞鸟
            arrowFrames,    //指针
            mapDownTiles,
            mapUpTiles,
            busFrames;

    /**
     * infoBoard is loaded once in the constructor and never released; its height is the top bar
     * height that map and dialog drawing translate by, and both bars are drawn with it.
     */
    Image infoBoard,
            board,
            placeImage,    //地点
            cloudImage,    //云
            dialogBoard;    //对话背景
    /**
     * Dialog text is cut into lines of 9 characters and shown lineStep (2) lines at a time;
     * pageIndex counts lines, not pages.
     */
    final int charsPerRow = 9,            //对话列
            lineStep = 2;

    /**
     * Index into the current ResourceTable, shared by names (the text) and data (portrait index or
     * end marker).
     */
    static int dialogIndex = 0;            //当前对话序号

    /**
     * Copied from dialog.data at the current line each time the portrait is drawn; it indexes
     * headFrames.
     */
    byte portraitIndex;            //对话多人物

    /**
     * Cursor of the name list; drawNameList moves nameScroll so the cursor row stays inside the
     * visible window.
     */
    static int selectedNameIndex = 0;

    int nameScroll = 0;
    /**
     * Selected option on a choice line: 0 or 1, or 0 to 4 at the bund while flagSet is 1.
     */
    static int choiceIndex = 0;

    int menuIndex;
    Vector wrappedLines = new Vector(), bufferLines = new Vector();            //自动换行
    /**
     * scrollMax and scrollOffset are zero or negative; a more negative offset shows text further
     * down. scrollMax is recomputed on every help paint from the wrapped line count.
     */
    int scrollMax = 0,    //游戏说明可卷动的最大距离
            scrollOffset = 0,    //游戏说明当前卷动距离
            scrollWidth = 166;    //游戏说明的裁剪宽度
    int pageCount,
            pageIndex = 0;


    /**
     * dialogState 0 pages text, 1 moves a choice cursor, 2 and 3 move a name-list cursor; dialog
     * exit and resetGame put it back to 0.
     */
    static int dialogState = 0,        //对话状态
            flagSet = 0;
    boolean showHint = false;        //是否显示提示
    /**
     * Counted up by drawDialog on each paint while the hint shows; the bubble closes after the
     * eleventh frame.
     */
    int hintTimer = 0;                //用来控制提示框显示的时间
    /**
     * The collisionMap value under the player after the last step; a dialog opens only when this
     * changes, so standing on an event tile does not reopen it.
     */
    static int lastTileValue = 0;
    int transitionTick = 0;
    /**
     * Encoded row*1000+column of the tile currently marked as a street event; setState and
     * resetGame clear that tile before the value changes.
     */
    static int spotIndex = 0;
    String[] nameList;        //角色名字列表
    String hintText = null,        //提示文本
            dialogLine1 = null,    //对话框1字符串
            dialogLine2 = null;    //对话框2字符串
    static int unusedA,
            unusedB;
    /**
     * scrollFrame is reset by setState and drives the bus, bird and cloud motion; animFrameIndex
     * cycles 0 to 2 every run() pass and picks the arrow frame.
     */
    int scrollFrame = 0,    //默认帧数
            animFrameIndex = 0;    //默认动画帧指数
    /**
     * Kept between 0 and 100 by the clamps that follow each change.
     */
    int stamina = 100;        //体力
    Player player;                // sound
    boolean soundOn = true;
    /**
     * Remembered by playMusic so keyPressed can restart the same track after a pause.
     */
    String currentSoundName = null;

    /**
     * Script for the current location, replaced by loadDialog; left null when the lookup throws.
     */
    ResourceTable dialog = null;    //获取场景对话
    /**
     * 1 when a street visit left stamina at or below 20 (left spots) or 30 (right spots); static,
     * so it carries into later script loads until the next street visit sets it again.
     */
    static byte caught = 0;
    byte talknum = 0;
    /**
     * Set on the UI thread when the script reaches an end marker and consumed by the next
     * stateDialog pass in run().
     */
    boolean dialogEnded = false;

    /**
     * Loads the map layers and the images used on every screen once, wraps the help text to
     * scrollWidth and collects spawn candidates; the game thread is started later by showNotify.
     */
    public GameCanvas(mainMIDlet midlet) {
        super();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        story = new Story();
        random = new Random();
        wrappedLines = wrapText(font, introText, scrollWidth);
        spawnPoints = new Vector();
        infoBoard = story.loadImage("infoboard");
        board = story.loadImage("board");


        //初始化箭头资源
        arrowFrames = story.loadImages("arrow", 12, 12);
        // getGameData builds the shared MapData on first use; these fields hold its arrays, so
        // writes to collisionMap change the shared data and last while the class stays loaded.
        groundTiles = getGameData().groundLayer;
        objectTiles = getGameData().objectLayer;
        collisionMap = getGameData().collisionLayer;
        walkMap = getGameData().walkFrames;

        // Only open tiles (value 0) become candidates; blocking and event tiles are skipped.
        for (int i = 0; i < collisionMap.length; i++) {
            for (int j = 0; j < collisionMap[1].length; j++) {
                if (collisionMap[i][j] == 0) {
                    spawnPoints.addElement(new Integer(i * 1000 + j));                    //记录空地坐标，编码为 行*1000+列
                }
            }
        }
    }

    /**
     * The thread is created on the first show only; later shows keep it running. Music stopped
     * here restarts on the first key press after a pause.
     */
    protected void showNotify() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        stopMusic();
        moveHeld = false;
    }

    /**
     * Held movement stops, and paused makes paint show the pause screen until a key is pressed.
     */
    protected void hideNotify() {
        moveHeld = false;
        paused = true;
        stopMusic();
    }

    /**
     * Exceptions from any screen are printed rather than thrown, so one failed frame does not stop
     * later painting.
     */
    protected void paint(Graphics g) {
    	try {
			if (paused) {
				drawPauseScreen(g);
				return;
			}
			switch (currentState) {
			case stateLoadingSplash:
				drawSplash(g);
				break;
			case stateBox:
				drawBox(g);
				break;
			case stateLogo:
				drawLogo(g);
				break;
			case stateMenu:
				drawMenu(g, menuItems);
				break;
			case stateHelp:
				drawScrollText(g, 3, wrappedLines);
				break;
			case stateAbout:
				drawCenteredList(g, aboutLines);
				g.setFont(font);
				break;
			case stateOpening: // 11，过场动画
				drawTitleList(g, openingLines);
				g.drawImage(infoBoard, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(infoBoard, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0x000000);
				g.drawString("按任意键继续", screenWidth / 2, screenHeight - 4,
						Graphics.HCENTER | Graphics.BOTTOM);
				break;

			case stateGameMenu:
				drawMenu(g, gameMenuItems);
				g.setColor(0x000000);
				g.setFont(font);
				g.drawString("回游戏", screenWidth - 3, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case stateMap: // 地图
				// run() frees the old images at tick 0 and loads the map set at tick 4, so ticks
				// below 5 show the loading screen instead of drawing with null arrays.
				if (stateTicks < 5) {
					drawLoading(g);
				} else {
					drawGameMap(g);
				}
				break;
			case stateDialog:
				if (stateTicks < 5) {
					drawLoading(g);
				} else {
					drawDialog(g, currentEventId);
				}
				break;
			case stateWeek:
				drawWeekTransition(g);
				break;
			case stateEnding:
				drawEnding(g);
				break;
			default:
				break;
			}
    	 } catch (Exception ex) {
			ex.printStackTrace();
    	 }
    }

    public void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (splashImage != null) {
            // Centred from the image size; before setState loads it, or after the splash ends and
            // nulls it, only the white fill is drawn.
            g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
                    (screenHeight - splashImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawBox(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (boxImage != null) {
            g.drawImage(boxImage, (screenWidth - boxImage.getWidth()) >> 1, topY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawLogo(Graphics g) {
        if (logoBar == null) return;
        g.drawImage(logoBar, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    // 暂停界面
    private void drawPauseScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        System.out.println("ok ==============================================84");
        g.drawString("暂停状态中", screenWidth / 2, 84, Graphics.HCENTER | Graphics.TOP);
        g.drawString("点击任意键返回游戏", screenWidth / 2, 124, Graphics.HCENTER | Graphics.TOP);

    }


    public void drawMenu(Graphics g, String[] s) {

        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The background is centred on the screen; text rows sit at (fontHeight+8)*(i+1), so item
        // 0 is one step below the top.
        g.drawImage(menuBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

        g.setColor(0xffdd63);
        g.setFont(font);
        for (int i = 0; i < s.length; i++) {
            g.drawString(s[i], screenWidth >> 1, (fontHeight + 8) * (i + 1), Graphics.TOP | Graphics.HCENTER);
        }
        // The arrow sits left of the text, at half of the screen width minus six glyph heights, on
        // the row of menuIndex, centred vertically against the font height.
        g.drawImage(arrowFrames[animFrameIndex], (screenWidth - 6 * fontHeight) / 2, (fontHeight + 8) * (menuIndex + 1) + (font.getHeight() - arrowFrames[animFrameIndex].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x000000);
        g.setFont(font);
        g.drawString("确定", 4, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void drawTextPage(Graphics g, String[] s) {

        g.drawImage(menuBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0x000000);
        g.setFont(font);
        for (int i = 0; i < s.length; i++) {

            // Lines are left-aligned at a fixed x and spaced fontHeight+6 apart, starting one step
            // down.
            g.drawString(s[i], (screenWidth - 4 * fontHeight) / 2, (fontHeight + 6) * (i + 1), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.drawString("返回", 3, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }


    public void drawMessageBox(Graphics g, String[] str) {
        // Width assumes 8 pixels per character of the first line: a 10-character first line gives
        // 80 pixels, placed at x (176-80)/2 = 48, with 20 pixels of height per line.
        int ww = str[0].length() * 16 / 2;
        int hh = 20 * str.length;
        System.out.println("ww = " + ww + "  hh = " + hh + "   str[0].length()" + str[0].length());
        g.setColor(0xd8d8d8);
        g.fillRect((176 - ww) >> 1, 25, ww + 4, hh + 4);
        g.setColor(0x8f8f8f);
        g.drawRect((176 - ww) >> 1, 25, ww + 4, hh + 4);
        g.setColor(0x0);

        g.setFont(font);
        for (int i = 0; i < str.length; i++) {
            g.drawString(str[i], (screenWidth - 4 * 16) / 2, 30 + 20 * i, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Splits str into display lines for the help screen. Tracing "ab_cd" with a wide limit: i=0
     * and 1 continue; at i=2 the "_" cuts "ab" and lastCut becomes 3; i=3 continues; i=4 is the
     * last character, so the cut moves to 5 and "cd" is added.
     */
    public Vector wrapText(Font f, String str, int wrapWidth) {
        Vector v = new Vector();
        String seperator = "_";

        v.removeAllElements();
        int lastCut = 0, cutIndex = 0;

        int lineChars = 0;
        // Lines break at "_" (which is dropped), at the last character, or when the width goes
        // past wrapWidth. The character that overflowed starts the next line, so lineChars
        // restarts at 1; after a "_" the next line starts past it, at 0.
        for (int i = 0; i < str.length(); i++) {
            lineChars++;
            cutIndex = i;

            // 在末尾、分隔符或超出宽度时断行
            if (!(i >= str.length() - 1 || str.substring(i, i + 1).equals(seperator))) {
                // substringWidth measures lineChars characters starting at lastCut, so the width
                // tested already includes character i.
                if ((i < str.length() - 1) && f.substringWidth(str,
                        lastCut, lineChars) <= wrapWidth) {
                    continue;
                }
            }
            // On the last character the cut moves past it, so the final line keeps that character.
            if (i >= str.length() - 1) {
                cutIndex = (i + 1);
            }
            v.addElement(str.substring(lastCut, cutIndex));

            if (str.substring(i, i + 1).equals(seperator)) {
                lastCut = i + 1;
            } else {
                lastCut = i;
            }

            lineChars = i + 1 - lastCut;
        }

        return v;
    }


    //drawScrollText

    public void drawScrollText(Graphics g, int startY, Vector text) {
        // The backdrop is centred at (88,104), 16 pixels below the screen centre.
        g.drawImage(menuBackground, 88, 88 + 16, Graphics.VCENTER | Graphics.HCENTER);

        int ht = g.getFont().getHeight();
        // With fontHeight 16 and startY 3, (208-3-16-2)/16 = 11 lines fit; 20 wrapped lines give
        // scrollMax -(20-11)*16 = -144, and keyPressed lets scrollOffset go 40 further, to -184.
        int linesPerPage = (screenHeight - startY - fontHeight - 2) / ht;
        scrollMax = -(text.size() - linesPerPage) * ht;

        // The clip keeps scrolled lines out of the bottom row where the back label goes; it is
        // reset before that label so the label is not cut off.
        g.setClip((screenWidth - scrollWidth) / 2, startY, scrollWidth, screenHeight - startY - fontHeight - 5);


        g.setFont(font);
        g.setColor(0xfff200);


        for (int i = 0; i < text.size(); i++) {
            // Baselines start one line below startY+2 and move up by scrollOffset, which is zero
            // or negative.
            g.drawString((String) text.elementAt(i), (screenWidth - scrollWidth) / 2, startY + 2 + scrollOffset + ht * (i + 1), Graphics.LEFT | Graphics.BASELINE);
        }


        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x0);
        g.drawString("返回", screenWidth - 3, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }


    //drawScrollText end

    //drawCenteredList
    public void drawCenteredList(Graphics g, String[] s) {

        g.drawImage(menuBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);


        g.setColor(0xfff200);
        g.setFont(font);
        for (int i = 0; i < s.length; i++) {
            // Rows start 15 pixels above the top bar's height and step down by fontHeight.
            g.drawString(s[i], screenWidth / 2, infoBoard.getHeight() + fontHeight * i - 15, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0x0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawString("返回", screenWidth - 3, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }


    //drawCenteredList end
    //drawTitleList
    public void drawTitleList(Graphics g, String[] s) {
        g.setColor(0x790000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xffdd63);
        g.setFont(font);
        for (int i = 0; i < s.length; i++) {
            // Centres the block in the 160-pixel map view and shifts it below the top bar; six
            // 16-pixel lines start (160-96)/2 = 32 pixels below the bar.
            g.drawString(s[i], screenWidth / 2, (mapViewHeight - s.length * font.getHeight()) / 2 + infoBoard.getHeight() + fontHeight * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    //drawTitleList end

    public void drawGameMap(Graphics g) {
        // Moves the origin below the top bar so tiles and sprites use map-view coordinates; the
        // matching translate back must run before the bars are drawn.
        g.translate(0, infoBoard.getHeight());

        // Integer division gives the first visible tile and the remainder of the offset gives the
        // sub-tile shift: at offset -280, column 17 is first and -280 % 16 = -8 draws it 8 pixels
        // left of the edge.
        int tileStartCol = -mapOffsetX / tileSize;
        int tileStartRow = -mapOffsetY / tileSize;

//计算公交车的图片显示位置
        busX1 = -tileStartCol * tileSize + 450 - ((scrollFrame * 12) % 454) + mapOffsetX % tileSize;
        // -tileStartCol*tileSize plus mapOffsetX % tileSize adds up to mapOffsetX, so each
        // position is map pixel plus offset. Bus 1 starts at map x 450 and drives left 12 pixels a
        // frame, wrapping every 454; bus 2 starts at 0 and drives right along map y 272.
        busY1 = -tileStartRow * tileSize + 112 + mapOffsetY % tileSize;
        busX2 = -tileStartCol * tileSize + 0 + (scrollFrame * 12) % 454 + mapOffsetX % tileSize;
        busY2 = -tileStartRow * tileSize + 272 + mapOffsetY % tileSize;
        byte onScreenCol = 0,
                onScreenRow = 0;
        // 176/16 = 11 columns and 160/16 = 10 rows fill the view when aligned; a partial offset
        // needs one more to cover the gap at the far edge.
        int maxCol = viewWidth / tileSize;
        int maxRow = mapViewHeight / tileSize;

//未对齐时多画一列/一行
        if ((mapOffsetX % tileSize) != 0) {
            maxCol++;
        }
        if ((mapOffsetY % tileSize) != 0) {
            maxRow++;
        }


// draw background layer
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                // Zero means no tile; value n draws image n-1.
                int tile = groundTiles[tileStartRow + row][tileStartCol + col];
                if (tile > 0) {
                    int onScreenX = tileSize * col + mapOffsetX % tileSize;
                    int onScreenY = tileSize * row + mapOffsetY % tileSize;
                    g.drawImage(mapDownTiles[tile - 1], onScreenX, onScreenY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Buses and the player are drawn between the ground and object layers, so object tiles
        // cover them. The bus frame advances every 6 frames through 3 images.
        g.drawImage(busFrames[(scrollFrame / 6) % 3], busX1, busY1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(busFrames[(scrollFrame / 6) % 3], busX2, busY2, Graphics.LEFT | Graphics.BOTTOM);
// draw player
        g.drawImage(personFrames[walkMap[facing][animFrame]], playerX - 6, playerY - 8, Graphics.BOTTOM | Graphics.LEFT);

//draw map objects layer
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                int tile = objectTiles[tileStartRow + row][tileStartCol + col];
                if (tile > 0) {
                    int onScreenX = tileSize * col + mapOffsetX % tileSize;
                    int onScreenY = tileSize * row + mapOffsetY % tileSize;
                    g.drawImage(mapUpTiles[tile - 1], onScreenX, onScreenY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }

//画鸟
        int birdX = -tileStartCol * tileSize + 64 + (scrollFrame * 3) % 324 + mapOffsetX % tileSize;
        // The bird starts at map (64,480) and flies up and right 3 pixels a frame, repeating every
        // 324, and is skipped once past the right edge or below the screen. Its two frames
        // alternate every 6.
        int birdY = -tileStartRow * tileSize + 480 - (scrollFrame * 3) % 324 + mapOffsetY % tileSize;
        if (birdX > viewWidth || birdY > screenHeight)
            ;
        else {
            g.drawImage(birdFrames[(scrollFrame / 6) % 2], birdX, birdY, Graphics.TOP | Graphics.LEFT);
        }
//画云
        int yunX = -tileStartCol * tileSize + 352 - (scrollFrame * 2) % 454 + mapOffsetX % tileSize;
        // The cloud drifts left 2 pixels a frame from map x 352 at map y 160, repeating every 454,
        // and is skipped while it starts right of the view.
        int yunY = -tileStartRow * tileSize + 160 + mapOffsetY % tileSize;
        if (yunX >= viewWidth) {
            ;
        } else {
            g.drawImage(cloudImage, yunX, yunY, Graphics.TOP | Graphics.LEFT);
        }

//恢复画布
        g.translate(0, -infoBoard.getHeight());
        // The same bar image covers the top and bottom edges of the map; stamina goes in the top
        // bar, the menu label and week in the bottom one.
        g.drawImage(infoBoard, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(infoBoard, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0x0);
        g.setFont(font);

        g.drawString("体力:" + stamina, screenWidth - 10, 3, Graphics.RIGHT | Graphics.TOP);
        g.drawString("菜单", 10, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("第" + weekNumber + "周", screenWidth - 10, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }


    public void drawDialog(Graphics g, int place) {
        // place is the event id; nothing at all is drawn when no script is loaded or the index ran
        // past its count.
        if (dialog == null || dialogIndex > dialog.count - 1) {
            System.out.println("talknum overflow!!11");
            return;
        }

        g.translate(0, infoBoard.getHeight());


        drawDialogPortrait(g);


        // Text errors are caught so the hint bubble and bars still draw this frame.
        try {
            drawDialogText(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


// 显示提示框，数帧后自动关闭
        if (showHint) {
            drawHintBubble(g);
            // hintTimer counts paints, not game ticks, so the bubble's lifetime follows how often
            // the screen is repainted.
            hintTimer++;
            if (hintTimer > 10) {
                hintTimer = 0;
                showHint = false;
            }
        }

//恢复画布
        g.translate(0, -infoBoard.getHeight());
        g.drawImage(infoBoard, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(infoBoard, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0);
        g.setFont(font);                //地点：

        // Place names come from the story by the same id; the week appears only once storyStep
        // passes 0, so not during the first dialog.
        g.drawString("地点:" + story.getPlaceName(place), 10, 5, Graphics.TOP | Graphics.LEFT);
        if (storyStep > 0) {
            g.drawString("第" + weekNumber + "周", 10, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
    }


    public void drawDialogPortrait(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, mapViewHeight);

        // Place image at the top centre, board at the bottom of the view, and the portrait in the
        // board's lower-left corner chosen by the script's data value for this line.
        g.drawImage(placeImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(dialogBoard, 0, mapViewHeight, Graphics.BOTTOM | Graphics.LEFT);
        portraitIndex = dialog.data[dialogIndex];
        g.drawImage(headFrames[portraitIndex], 3, 155, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void drawNameList(Graphics g, int maxRow) {
        g.setColor(0xd8d8d8);
        g.fillRect(40, 3, 86, 3 + font.getHeight() + 4 + fontHeight * maxRow);
        g.setColor(0xc7b299);
        g.drawRect(40, 3, 86, 3 + font.getHeight() + 4 + fontHeight * maxRow);
        g.drawLine(40, 3 + font.getHeight() + 2, 136, 3 + font.getHeight() + 2);

        // Keeps the cursor inside a window of maxRow rows: with maxRow 4 and selectedNameIndex 5,
        // nameScroll becomes 2, so rows 2 to 5 show.
        if (selectedNameIndex < nameScroll) {
            nameScroll = selectedNameIndex;
        } else if (nameScroll < selectedNameIndex - (maxRow - 1)) {
            nameScroll = selectedNameIndex - (maxRow - 1);
        }

        g.setColor(0);
        g.setFont(font);
        g.drawString("名称", 65, 5, Graphics.TOP | Graphics.LEFT);

        // Draws at most maxRow names, fewer when the list is shorter.
        for (int i = 0; i < (nameList.length < maxRow ? nameList.length : maxRow); i++) {
            g.drawString(nameList[i + nameScroll], 60, 3 + font.getHeight() + 4 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(arrowFrames[animFrameIndex], 52,
                3 + font.getHeight() + 4 + (font.getHeight() - arrowFrames[animFrameIndex].getHeight()) / 2 + (selectedNameIndex - nameScroll)
                        * fontHeight, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHintBubble(Graphics graphics) {
        int horizontalcharsPerRow = 6;
        // Six characters per row and one row more than length/6: a 20-character hint gets 4 rows,
        // each fontHeight+3 high, and the box is 6*(fontHeight+3) wide, centred in the map view.
        int verticalcharsPerRow = hintText.length() / horizontalcharsPerRow + 1;
        int hintWidth = (horizontalcharsPerRow) * (font.getHeight() + 3);
        int hintHeight = verticalcharsPerRow * (font.getHeight() + 3);

        graphics.setColor(0x790000);
        graphics.fillRect((viewWidth - hintWidth) >> 1, (mapViewHeight - hintHeight) >> 1, hintWidth, hintHeight);
        graphics.setColor(0x8f8f8f);
        graphics.drawRect((viewWidth - hintWidth) >> 1, (mapViewHeight - hintHeight) >> 1, hintWidth, hintHeight);

        graphics.setColor(0xffdd63);
        graphics.setFont(font);
        for (int tempY = 0, thisline = 0; tempY < verticalcharsPerRow; tempY++) {
            // Math.min keeps the last row's end inside the string.
            graphics.drawString(hintText.substring(thisline, Math.min(thisline + horizontalcharsPerRow, hintText.length())),
                    ((viewWidth - hintWidth) >> 1) + 3, ((mapViewHeight - hintHeight) >> 1) + 3 + tempY * (3 + font.getHeight()),
                    Graphics.TOP | Graphics.LEFT);
            thisline += horizontalcharsPerRow;
        }
    }


    public void drawDialogText(Graphics g) {
        // After an end marker nothing more is drawn while run() closes the dialog.
        if (dialogEnded) return;

        g.setFont(font);
        // Top of the first text line, 10 pixels below the board's top edge.
        int ysize = mapViewHeight - dialogBoard.getHeight() + 10;
        String seperator = "_";
        // 以"_"开头的是选项，选项之间也以"_"分隔
        if (seperator.equals(dialog.names[dialogIndex].substring(0, 1))) {
            // A choice line switches to mode 1 unless a name list (2) is already active, so
            // handleDialogInput moves choiceIndex instead of paging.
            if (dialogState != 2) {
                dialogState = 1;
            }
            int cutIndex = 0;
            // Finds the second "_"; without one cutIndex ends at the length. For "_Yes_No" it is
            // 4, giving "Yes" and "No".
            for (int i = 1; i < dialog.names[dialogIndex].length(); i++) {
                if (seperator.equals(dialog.names[dialogIndex].substring(i, i + 1))) {
                    cutIndex = i;
                    break;
                } else {
                    cutIndex = dialog.names[dialogIndex].length();
                }
            }

            g.setColor(0xfff200);
            if (cutIndex < dialog.names[dialogIndex].length()) {
                dialogLine1 = dialog.names[dialogIndex].substring(1, cutIndex);
                dialogLine2 = dialog.names[dialogIndex].substring(cutIndex + 1, dialog.names[dialogIndex].length());
                g.drawString(dialogLine1, 55, ysize, Graphics.TOP | Graphics.LEFT);
                g.drawString(dialogLine2, 55, ysize + font.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                // The arrow points at the option in choiceIndex, one fontHeight+2 step per option,
                // and is hidden once a name list is active.
                if (dialogState < 2)
                    g.drawImage(arrowFrames[animFrameIndex], 51, ysize - 2 + (font.getHeight() - arrowFrames[animFrameIndex].getHeight()) / 2 + choiceIndex * (font.getHeight() + 2), Graphics.TOP |
                            Graphics.LEFT);
                return;
            }

            // A line with only the leading "_" is a single option and is drawn as stored.
            g.drawString(dialog.names[dialogIndex], 55, ysize, Graphics.TOP | Graphics.LEFT);
            if (dialogState < 2)
                g.drawImage(arrowFrames[animFrameIndex], 51, ysize - 2 + (font.getHeight() - arrowFrames[animFrameIndex].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.setColor(0xfff200);
        // Continue arrow at the bottom right while text is paged.
        if (dialogState < 2)
            g.drawImage(arrowFrames[animFrameIndex], viewWidth - arrowFrames[animFrameIndex].getWidth(), 157, Graphics.HCENTER | Graphics.BOTTOM);

        // Number of 9-character lines, rounded up: 20 characters give 3, 18 give 2.
        if (0 < dialog.names[dialogIndex].length() % charsPerRow) {
            pageCount = (dialog.names[dialogIndex].length() / charsPerRow) + 1;
        } else {
            pageCount = (dialog.names[dialogIndex].length() / charsPerRow);
        }

        // With more than two lines left, two full lines are drawn; otherwise the rest goes out one
        // glyph at a time. A 20-character entry shows characters 0 to 17 first, then, after
        // pageIndex moves to 2, characters 18 and 19.
        if ((pageCount - pageIndex) > lineStep) {
            dialogLine1 = dialog.names[dialogIndex].substring(pageIndex * charsPerRow, (pageIndex + 1) * charsPerRow);
            dialogLine2 = dialog.names[dialogIndex].substring((pageIndex + 1) * charsPerRow, (pageIndex + lineStep) * charsPerRow);
            g.drawString(dialogLine1, 53, ysize, Graphics.TOP | Graphics.LEFT);
            g.drawString(dialogLine2, 53, ysize + font.getHeight() + 1,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            dialogLine1 = dialog.names[dialogIndex].substring(pageIndex * charsPerRow, dialog.names[dialogIndex].length());
            for (int i = 0; i < dialogLine1.length(); i++) {
                // Fixed 12-pixel advance and a wrap every 9 characters, independent of the font's
                // glyph widths.
                g.drawString(dialogLine1.substring(i, i + 1), 53 + 12 * (i % charsPerRow), ysize + i / charsPerRow * (font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    //周数切换画面效果
    public void drawWeekTransition(Graphics g) {
        // Driven from paint, so transitionTick advances once per paint. Ticks 0 to 8 grow a black
        // square 2t+1 pixels wide in every 16-pixel cell, and the 17-pixel squares at tick 8 cover
        // the screen; weekNumber goes up once, at tick 3, during steps 1 to 20.
        if (transitionTick < 9) {
            if (transitionTick == 3 && storyStep > 0 && storyStep <= 20) {
                weekNumber++;
                System.out.print("changeday ,date = " + weekNumber);
            }
            g.setColor(0);
            for (int i = 0; i < screenHeight / tileSize; i++) {
                for (int j = 0; j < viewWidth / tileSize; j++) {
                    g.fillRect(j * tileSize, i * tileSize, transitionTick * 2 + 1, transitionTick * 2 + 1);
                }
            }

            transitionTick++;
        } else if (transitionTick <= (17 + 8)) {
            // Progress is saved once, at tick 10, with currentState still stateWeek, so loading
            // this record replays the week screen.
            if (transitionTick == 10 && storyStep < 21) {
                try {
                    saveProgress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setFont(font);
            // Only steps 1 to 19 show the week number; otherwise transitionTick jumps to 26 and
            // the increment makes 27, which ends the hold on the next paint.
            if (storyStep > 0 && storyStep < 20) {
                g.drawString("第 " + weekNumber + "周", screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                transitionTick = 17 + 9;
            }

            transitionTick++;
        } else {
            // After the hold: clear the weekly count, put the player at the default spot with map
            // offset -80, then show the map, or the ending once storyStep passes 20.
            eventCounter = 0;
            if (storyStep <= 20) {
                scrollFrame = 0;
                busY1 = busX1 = busX2 = 0;
                mapOffsetX = -80;
                mapOffsetY = 0;
                lastMapOffsetX = -80;
                lastMapOffsetY = 0;
                playerX = 80;
                playerY = 80;
                facing = dirDown;
                animFrame = 0;
                setState(stateMap);
            } else {
                setState(stateEnding);
            }
        }
    }


    public void pickRandomSpot() {

        int randomSpot = Math.abs(random.nextInt()) % spawnPoints.size();
        // The random value reduced modulo the candidate count picks one entry; its Integer goes
        // through toString and parseInt back to the code, so 12007 marks row 12, column 7.
        spotIndex = Integer.parseInt(spawnPoints.elementAt(randomSpot).toString());
        // street (-7) keeps the tile walkable but negative, so stepping on it opens the talk
        // event in updatePlayer.
        collisionMap[spotIndex / 1000][spotIndex % 1000] = street;
    }

    //游戏结束过渡画面效果
    public void drawEnding(Graphics g) {
        // Ticks 0 to 7 free the previous images, fetch the end picture at tick 6 if none is held,
        // and grow squares t+1 pixels wide, so they cover only half of each cell. Tick 8 holds the
        // picture until a key; tick 9 fetches the text and steps to 10, which shows it.
        if (transitionTick < 8) {
            if (transitionTick == 0) {
                releaseImages();
            }

            if (transitionTick == 6 && menuBackground == null) {
                menuBackground = story.getEndImage();
            }
            g.setColor(0x0);
            for (int i = 0; i < screenHeight / tileSize; i++) {
                for (int j = 0; j < viewWidth / tileSize; j++) {
                    g.fillRect(j * tileSize, i * tileSize, transitionTick + 1, transitionTick + 1);
                }
            }


            transitionTick++;
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffff00);
            g.setFont(font);
            if (transitionTick == 8) {
                g.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawString("按任意键继续", screenWidth / 2, screenHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
            } else if (transitionTick == 9) {
                endingLines = story.getEndingText();
                transitionTick++;
            } else {
                int textStartX = screenWidth / 2;
                // Text starts at y 52 and moves higher only when the block would not fit above the
                // bottom row; with fontHeight 16 and 5 lines, 208-6*20-5 = 83, so 52 is used.
                int textStartY = Math.min(screenHeight - (endingLines.length + 1) * (fontHeight + 4) - 5, 52);
                for (int i = 0; i < endingLines.length; i++)
                    g.drawString(endingLines[i], textStartX, textStartY + (fontHeight + 4) * i, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("菜单", 4, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

//加载过渡画面效果
    public void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("读取中......", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Loops while gameThread still names this thread, so pointing gameThread elsewhere ends the
     * loop after the current pass. Each pass updates the current state, sleeps out the frame and
     * asks for a repaint.
     */
    public void run() {
        try {
            while (Thread.currentThread() == gameThread) {
                // Cycles 0, 1, 2 for the menu and dialog arrows.
                animFrameIndex++;
                if (animFrameIndex > 2)
                    animFrameIndex = 0;

                frameStartTime = System.currentTimeMillis();

// finite state machine execution	
                switch (currentState) {
                    case stateStart:
                        // resetGame on the UI thread sets -100 too: under setState's lock, go on only if
                        // its caller has not set the next state yet.
                        synchronized (this) {
                            if (currentState == stateStart)
                                setState(stateLoadingSplash);
                        }
                        break;

                    case stateLoadingSplash:
                        // Splash and box each last about 21 passes; setState resets stateTicks,
                        // and the ++ right after it makes the new state start at 1.
                        if (stateTicks > 20) {
                            setState(stateBox);
                        }
                        stateTicks++;
                        break;

                    case stateBox:
                        if (stateTicks > 20) {
                            setState(stateLogo);
                        }
                        stateTicks++;
                        break;

                    case stateLogo:
                        // The logo screen waits for any key; only scrollFrame advances.
                        scrollFrame++;
                        break;

                    case stateExit:
                        mainMIDlet.exit();
                        break;

                    case stateMap:
                        if (stateTicks < 5) {
                            if (stateTicks == 0) {
                                // Freeing the previous screen's images first leaves room for the
                                // map set loaded at tick 4.
                                releaseImages();
                            }
// 前几帧显示读取画面，第4帧加载地图资源
                            if (stateTicks == 4) {
                                mapDownTiles = story.loadImages("mapdown", 16, 16);
                                mapUpTiles = story.loadImages("mapup", 16, 16);
                                personFrames = story.loadImages("person", 17, 25);
                                cloudImage = story.loadImage("yun");
                                birdFrames = story.loadImages("bird", 86, 45);

                                busFrames = story.loadImages("bus", 48, 32);
                            }
                            stateTicks++;
                            break;
                        }
                        // Once loaded, each pass moves the player and checks the buses, either of
                        // which can switch to the dialog state.
                        scrollFrame++;
                        updatePlayer();
                        checkBusCollision();
                        break;

                    case stateDialog:
                        // There is no break after the loading ticks here, so the end check below
                        // also runs while loading.
                        if (stateTicks < 5) {
                            if (stateTicks == 0) {
                                releaseImages();
                            }
// 前几帧显示读取画面，第4帧加载对话资源
                            if (stateTicks == 4) {
                                headFrames = story.loadImages("head", 40, 40);
                                placeImage = story.getPlaceImage(currentEventId);
                                dialogBoard = story.loadImage("board");
                                System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                            }
                            stateTicks++;
                        }
                        try {
                            // dialogEnded is set on the UI thread by handleDialogInput and
                            // consumed here on the game thread. Home visits are not counted; with
                            // eventCounter at 6, the next finished non-home dialog makes it 7 and
                            // starts the week transition.
                            if (dialogEnded) {
                                dialogEnded = false;
                                applyEventFlags();
                                if (storyStep > 0 && storyStep < 21) {
                                    if (currentEventId != home) {
                                        eventCounter++;
                                    }
                                    if (eventCounter > 6) {
                                        setState(stateWeek);
                                    } else {
                                        setState(stateMap);
                                    }
                                } else {
                                    setState(stateEnding);
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println("happened error in exiting stage = " + currentEventId);
                            System.out.println("talknum = " + dialogIndex + "   dialogInfo.dialogLength = " +
                                    dialog.count);
                        }
                        break;

                    default:
                        break;
                }

// control frame rate
                if ((System.currentTimeMillis() - frameStartTime) < frameDelay) {
                    try {
                        // When the update already took frameDelay or longer, the sleep is skipped
                        // and the repaint follows at once.
                        Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStartTime));
                    } catch (Exception ex) {
                        System.out.println("sleep error");
                        ex.printStackTrace();
                    }
                }
// update the screen
                repaint();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

//setState切换游戏状态
    int stateTicks = 0;                    //帧数

    /**
     * Called from both threads; the lock keeps a switch from interleaving with the start-up check
     * in run(). Cleanup for currentState runs before setup for newState, and
     * setState(currentState) runs both for the same state, which loading a save relies on.
     */
    public synchronized void setState(int newState) {
        // reset some stuff to initial values as needed
        lastKeyCode = 0;
        // Every new state starts its tick count, animation clock and remembered key from zero.
        stateTicks = 0;
        scrollFrame = 0;            //在新状态中一切设置为0

// first clean up the previous state as needed
        switch (currentState) {
            case stateLoadingSplash:
                splashImage = null;
                break;

            case stateBox:
                boxImage = null;
                break;

            case stateLogo:
                logoBar = null;
                bottomBar = null;
                bottomImage = null;
                break;

            case stateMenu:
                menuBackground = null;
                break;

            case stateHelp:        //游戏说明
                menuBackground = null;
                break;

            case stateGameMenu:
                menuBackground = null;
                break;

            case stateEvent:
                menuBackground = null;
                break;

            case stateMap: //地图
                hintTimer = 0;
                showHint = false;
                break;

            case stateDialog:
                // Leaving a dialog restores the map offset from before the step onto the trigger,
                // resets the buses and dialog cursors and clears currentEventId.
                flagSet = 0;
                mapOffsetX = lastMapOffsetX;
                mapOffsetY = lastMapOffsetY;
                scrollFrame = 0;
                busX1 = 0;
                busY1 = 0;
                busX2 = 0;
                dialogIndex = 0;
                selectedNameIndex = 0;
                showHint = false;
                dialogState = 0;
                hintText = null;            //提示
                transitionTick = 0;
                choiceIndex = 0;
                currentEventId = 0;
                break;

            case stateWeek:
                // Cleared here, so re-entering the week screen through setState replays it from
                // tick 0.
                transitionTick = 0;
                break;

            default:
                break;
        }

// now we prepare for the new state
        switch (newState) {
            case stateLoadingSplash:                    //加载图像
                splashImage = story.loadImage("cmnet");
                break;

            case stateBox:
                boxImage = story.loadImage("box");
                break;

            case stateLogo:
                playMusic("menu", -1);
                logoBar = story.loadImage("logo");
                break;

            case stateMenu:
                if (soundOn)
                    menuItems[2] = "音效：开";
                else
                    menuItems[2] = "音效：关";

                menuBackground = story.loadImage("menuback");
                break;

            case stateHelp:
                menuBackground = story.loadImage("menuback");
                break;

            case stateAbout:
                menuBackground = story.loadImage("menuback");
                break;

            case stateExit:
                stopMusic();
                break;

            case stateOpening:
                try {
                    stopMusic();
                    playMusic("gamerun", -1);
                } catch (Exception ex) {
                } finally {
                    // Writes currentState even when music fails; the assignment after the switch
                    // sets it again.
                    currentState = stateOpening;
                }
                break;

            case stateGameMenu:
                // Frees the map images; the map reloads them when it is entered again.
                releaseImages();
                if (soundOn)
                    gameMenuItems[2] = "音效：开";
                else
                    gameMenuItems[2] = "音效：关";

                menuBackground = story.loadImage("menuback");
                break;

            case stateEvent:
                menuBackground = story.loadImage("menuback");
                break;

            case stateMap:
                // The previous talk spot is cleared before a new one is placed, so at most one
                // street tile exists at a time. spotIndex starts at 0, so the first entry
                // clears tile (0,0).
                collisionMap[spotIndex / 1000][spotIndex % 1000] = 0;
                pickRandomSpot();
                break;

            case stateDialog:
                // checkEventTrigger sets scriptedScene from the event id and story step before the
                // dialog opens. applyEventFlags applies the matching story change when the dialog
                // ends.
                checkEventTrigger();
                // A bus hit led here; the home dialog shows the crash hint, and on a scripted home
                // visit 30 stamina come back, up to 100.
                if (collided == 1) {
                    collided = 0;
                    showHint = true;
                    hintText = "你被车撞了，体力减少，需要回家休息一下";
                    if (scriptedScene) {
                        stamina += 30;
                        if (stamina > 100) stamina = 100;
                    }
                }

                if (currentEventId == street) {
                    // Street spots left of column 15 cost 20 stamina and those further right 30.
                    // caught is tested after the cost: 40 on the left drops to 20 and sets it, 100
                    // drops to 80 and clears it. Stamina below zero becomes 1.
                    if (spotIndex % 1000 < 15) {
                        damageLevel = 1;
                        stamina -= 20;
                        if (stamina > 20) caught = 0;
                        if (stamina <= 20) caught = 1;
                        if (stamina < 0) stamina = 1;
                    } else {
                        damageLevel = 2;
                        stamina -= 30;
                        if (stamina > 30) caught = 0;
                        if (stamina <= 30) caught = 1;
                        if (stamina < 0) stamina = 1;
                    }
                }
                // loadDialog keeps the caught flag, which picks the street scene's ending, and
                // sets dialogIndex back to 0. It picks the script by currentEventId, which the
                // caller sets before entering this state.
                loadDialog(caught, 0);
                triggerStoryEvent(currentEventId);
                break;

            case stateEnding:
                stopMusic();
                playMusic("ending", -1);
                break;

            default:
                break;
        }

        previousState = currentState;        //把当前状态移交给前一个状态
        // previousState records the state being left, which help, about and event screens go back
        // to on soft-right.
        currentState = newState;
    }

//释放图片

    public void releaseImages() {
        // This is called at tick 0 of the map, dialog and ending screens, so only one screen's
        // image set is held at a time.
// null out the images here, so the gc can clean them up (otherwise you just
// run into out of memory errors when you reload the images)
        busFrames = null;
        mapDownTiles = null;
        mapUpTiles = null;
        personFrames = null;
        cloudImage = null;
        birdFrames = null;
        headFrames = null;
        menuBackground = null;
        placeImage = null;
        dialogBoard = null;

// suggest the VM clean up memory
        System.gc();
    }

//reset a new game
    public void resetGame() {
        dialogEnded = false;
        stamina = 100;
        scriptedScene = false;
        // Set directly rather than via setState, so run() moves on to the splash unless the caller
        // installs another state first.
        currentState = stateStart;
        // A new game opens with the guild script once the opening screen is dismissed.
        currentEventId = guild;
        storyStep = 0;                // story number
        weekNumber = 1;               // game's date
        eventCounter = 0;

        //取消按键时的运动
        moveHeld = false;

// variables reset for the map
        playerX = 80;
        playerY = 80;
        mapOffsetX = -280;
        mapOffsetY = 0;
        lastMapOffsetX = -280;
        lastMapOffsetY = 0;
        facing = dirRight;
        animFrame = 0;

        for (int i = 0; i < storyFlags.length; i++) storyFlags[i] = 0;

        dialogIndex = 0;
        selectedNameIndex = 0;
        nameScroll = 0;
        choiceIndex = 0;
        scrollOffset = 0;
        pageIndex = 0;
        dialogState = 0;
        flagSet = 0;
// resets the bubble
        showHint = false;
        hintTimer = 0;
        lastTileValue = 0;
        transitionTick = 0;
        // Clears the marked street tile in the shared collision data before forgetting where it
        // was.
        collisionMap[spotIndex / 1000][spotIndex % 1000] = 0;
        spotIndex = 0;
    }

//loads the game data from file

    public void loadProgress() {
        try {
            // Reads fields in exactly the order saveProgress writes them: a boolean, nine ints,
            // then six bytes, from record 1. Opening with false throws when no store exists yet,
            // which ends in the catch.
            this.recordStore = RecordStore.openRecordStore("sht", false);
            byte[] data = this.recordStore.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data); //字节数组输入流
            DataInputStream ds = new DataInputStream(bis);
            scriptedScene = ds.readBoolean();
            transitionTick = ds.readInt();
            weekNumber = ds.readInt();
            playerX = ds.readInt();
            playerY = ds.readInt();
            mapOffsetX = ds.readInt();
            mapOffsetY = ds.readInt();
            storyStep = ds.readInt();
            // The saved state is installed directly; callers then run setState(currentState) so
            // its setup runs.
            currentState = ds.readInt();
            currentEventId = ds.readInt();
            for (int i = 0; i < storyFlags.length; i++) storyFlags[i] = ds.readByte();
        } catch (Exception ex) {
            // On any failure the state is re-entered through setState; fields read before the
            // failure keep their loaded values.
            setState(currentState);
            ex.printStackTrace();
        } finally {
            try {
                // Closing happens in finally whether or not the read worked, and the field is
                // cleared afterwards.
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
        }
    }

//saves the game data to file

    public void saveProgress() {
        try {
            // true creates the store on the first save.
            recordStore = RecordStore.openRecordStore("sht", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(); //字节数组输出流
            DataOutputStream ds = new DataOutputStream(bos);
            ds.writeBoolean(scriptedScene);
            ds.writeInt(transitionTick);
            ds.writeInt(weekNumber);
            ds.writeInt(playerX);
            ds.writeInt(playerY);
            ds.writeInt(mapOffsetX);
            ds.writeInt(mapOffsetY);
            ds.writeInt(storyStep);
            ds.writeInt(currentState);
            ds.writeInt(currentEventId);
            for (int i = 0; i < storyFlags.length; i++) ds.writeByte(storyFlags[i]);

            byte[] data = bos.toByteArray();
            // A new store has no records, and its first added record gets id 1, the id
            // loadProgress reads; later saves overwrite that record.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            ds.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            recordStore = null;
        }
    }

// keyboard handling
    boolean moveHeld = false;
    /**
     * Static, set on the UI thread and read by updatePlayer on the game thread each tick; while
     * moveHeld is true the player keeps walking in the direction of the last pressed key.
     */
    static int lastKeyCode, gameAction;

    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        gameAction = getGameAction(keyCode);

        // 如果当前是暂停状态，任意键恢复播放
        if (paused) {
            // 如果有保存的音乐，尝试重新播放
            if (currentSoundName != null && currentState != stateDialog) {
                // The remembered track restarts, except in dialogs, and the key that ends the
                // pause does nothing else.
                playMusic(currentSoundName, -1);
            }

            // 取消暂停状态
            paused = false;
            return; // 直接返回，不执行其他按键逻辑

        }


        switch (currentState) {
            case stateLogo:
                setState(stateMenu);
                break;

            case stateMenu:
                // Up and down wrap around the menu.
                if (gameAction == Canvas.UP) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = menuItems.length - 1;
                }
                if (gameAction == Canvas.DOWN) {
                    menuIndex++;
                    if (menuIndex > menuItems.length - 1) menuIndex = 0;
                }
                // Soft-left, the fire key and digit 5 all confirm.
                if (keyCode == keySoftLeft || keyCode == keyFire || keyCode == '5') {
                    switch (menuIndex) {
                        case 0:
                            setState(stateOpening);
                            break;

                        case 1:
                            // A record saved by the week screen restores stateWeek; setState then
                            // clears transitionTick and the screen replays, adding a week again at
                            // tick 3, so one week is taken off first, never below 1.
                            loadProgress();
                            weekNumber--;
                            if (weekNumber <= 0) weekNumber = 1;
                            System.out.print("MENU read ,date = " + weekNumber + "  state = " + currentState);
                            setState(currentState);
                            // The game track plays only when the restored state is part of play.
                            if (currentState == stateMap || currentState == stateDialog ||
                                    currentState == stateWeek) {
                                stopMusic();
                                playMusic("gamerun", -1);
                            }
                            break;

                        case 2:
                            soundOn = !soundOn;
                            if (soundOn)
                                menuItems[2] = "音效：开";
                            else
                                menuItems[2] = "音效：关";
                            // After the toggle, stopMusic stops the player only when sound is now
                            // on, and playMusic with sound off stops it instead, so turning sound
                            // on restarts the menu track and turning it off leaves silence.
                            stopMusic();
                            playMusic("menu", -1);
                            break;

                        case 3:
                            setState(stateHelp);
                            break;

                        case 4:
                            setState(stateAbout);
                            break;

                        case 5:
                            setState(stateExit);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case stateHelp:
                if (gameAction == Canvas.UP) {
                    // Each press scrolls 20 pixels; up stops at 0, and down works only when the
                    // text overflows and stops 40 pixels beyond scrollMax.
                    scrollOffset = Math.min(0, scrollOffset + 20);
                }

                if (gameAction == Canvas.DOWN) {
                    if (scrollMax < 0)
                        scrollOffset = Math.max(scrollMax - 40, scrollOffset - 20);
                }

                if (keyCode == keySoftRight) {
                    scrollOffset = 0;
                    // Returns to whichever menu opened the help.
                    setState(previousState);
                }
                break;

            case stateAbout:
                if (keyCode == keySoftRight) {
                    scrollOffset = 0;
                    setState(previousState);
                }
                break;

            case stateOpening:
                // Any key leaves the opening; currentEventId is guild after resetGame, so the
                // guild script loads.
                setState(stateDialog);
                break;

            case stateGameMenu:

                if (gameAction == Canvas.UP) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = gameMenuItems.length - 1;
                    // Each press does one thing, so a navigation key never also confirms.
                    break;
                }
                if (gameAction == Canvas.DOWN) {
                    menuIndex++;
                    if (menuIndex > gameMenuItems.length - 1) menuIndex = 0;
                    break;
                }

                if (keyCode == keySoftRight) {
                    lastKeyCode = 0;
                    // Soft-right goes back to the map, which reloads its images because entering
                    // the menu released them.
                    setState(stateMap);
                    stopMusic();
                    playMusic("gamerun", -1);
                    break;
                }

                if (keyCode == keySoftLeft || keyCode == keyFire || keyCode == '5') {
                    switch (menuIndex) {
                        case 0:
                            // New game: free images and reset all progress, then set currentState
                            // to stateOpening before saving so the stored record resumes at the
                            // opening.
                            releaseImages();
                            resetGame();
                            currentState = stateOpening;
                            saveProgress();
                            setState(stateOpening);
                            break;

                        case 1:
                            loadProgress();
                            weekNumber--;
                            if (weekNumber <= 0) weekNumber = 1;
                            System.out.print("gamemenu read ,date = " + weekNumber + "  state = " + currentState);
                            setState(currentState);
                            if (currentState == stateMap || currentState == stateDialog ||
                                    currentState == stateWeek) {
                                stopMusic();
                                playMusic("gamerun", -1);
                            }
                            break;

                        case 2:
                            soundOn = !soundOn;
                            if (soundOn)
                                gameMenuItems[2] = "音效：开";
                            else
                                gameMenuItems[2] = "音效：关";
                            stopMusic();
                            playMusic("menu", -1);
                            break;

                        case 3:
                            setState(stateHelp);
                            break;

                        case 4:
                            setState(stateAbout);
                            break;

                        case 5:
                            setState(stateExit);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case stateEvent:
                if (keyCode == keySoftRight) {
                    setState(previousState);
                }
                break;

            case stateMap:
                // Keys are ignored while the map is still loading.
                if (stateTicks < 5) {
                    break;
                }
// 方向键按下时开始行走，松开时停止
                if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                    // Only the flag is set; updatePlayer reads the direction from gameAction each
                    // tick until keyReleased clears the flag.
                    moveHeld = true;
                } else if (keyCode == keySoftLeft) {
                    lastKeyCode = 0;
                    setState(stateGameMenu);
                    stopMusic();
                    playMusic("menu", -1);
                }
                break;

            case stateDialog:
                if (stateTicks < 5) {
                    // A key during loading rewinds the script to its first line.
                    dialogIndex = 0;
                    break;
                }
// moves through the lists when keys pressed
                if ((gameAction == Canvas.UP || gameAction == Canvas.DOWN || keyCode == keyFire) && !showHint) {
                    handleDialogInput();
                }

                if(keyCode == keySoftLeft || keyCode == keyFire || keyCode == '5') {
                    if((dialogState > 0)) {
                        finishDialog();
                    }
                }

                break;

            case stateEnding:
                // Tick 8 is the still ending picture. The first key moves to 9, where drawEnding
                // loads the ending text. Soft-left after that returns to the main menu.
                if (transitionTick == 8) {
                    transitionTick++;
                } else if (transitionTick > 8 && keyCode == keySoftLeft) {
                    stopMusic();
                    playMusic("menu", -1);
                    releaseImages();
                    resetGame();
                    setState(stateMenu);
                }
                break;

            default:
                break;
        }
    }

    public void handleDialogInput() {
        // Name lists stop at both ends rather than wrapping.
        if((dialogState == 2) || (dialogState == 3)) {
            if (gameAction == Canvas.UP) {
                selectedNameIndex--;
                if (selectedNameIndex < 0) {
                    selectedNameIndex = 0;
                }
            }
            if(gameAction == Canvas.DOWN) {
                selectedNameIndex++;
                if (selectedNameIndex > nameList.length - 1) {
                    selectedNameIndex = nameList.length - 1;
                }
            }
        } else if (dialogState == 1) {
            // At the bund with flagSet 1 the choice has five options, 0 to 4; elsewhere two. Both
            // wrap around.
            if ((currentEventId == bund) && (flagSet == 1)) {
                dialogState = 1;
                if(gameAction == Canvas.UP) {
                    choiceIndex--;
                    if (choiceIndex < 0) {
                        choiceIndex = 4;
                    }
                } else if (gameAction == Canvas.DOWN) {
                    choiceIndex++;
                    if (choiceIndex > 4) {
                        choiceIndex = 0;
                    }
                }
            } else {
                if (gameAction == Canvas.UP) {
                    choiceIndex--;
                    if (choiceIndex < 0) {
                        choiceIndex = 1;
                    }
                }
                if (gameAction == Canvas.DOWN) {
                    choiceIndex++;
                    if (choiceIndex > 1) {
                        choiceIndex = 0;
                    }
                }
            }
        } else {
            // Fire or down shows two more lines while more than two remain; after the last lines
            // it resets pageIndex and steps to the next script entry.
            if ((pageCount - pageIndex) > lineStep && (lastKeyCode == keyFire || gameAction == Canvas.DOWN)) {
                pageIndex += lineStep;
            } else if (lastKeyCode == keyFire || gameAction == Canvas.DOWN) {
                pageIndex = 0;
                // The increment happens before Math.min, so on the last entry dialogIndex stays
                // put.
                dialogIndex = Math.min(++dialogIndex, dialog.data.length - 1);
                // 99和88标记对话结束，88同时结束整个剧情
                if (dialog.data[dialogIndex] == 99 || dialog.data[dialogIndex] == 88) {
                    dialogEnded = true;
                    if (dialog.data[dialogIndex] == 88) {
                        // 22 is above 21, so applyEventFlags sends the game to the ending once
                        // run() closes this dialog.
                        storyStep = 22;
                    }
                }
                // Rechecks hints for the newly reached line.
                triggerStoryEvent(currentEventId);
            }
        }
    }

    public void finishDialog() {
        if (dialogIndex >= dialog.count - 1 && dialogState != 2) {
            loadDialog(caught, 0);
        }
        lastKeyCode = 0;
    }

    public void updatePlayer() {
        // These hold the player's position in map pixels, y lifted by 16, for collisionMap
        // lookups: player (80,80) with offsets (-280,0) gives (360,64), tile column 22, row 4.
        int screenX = playerX - mapOffsetX;
        int screenY = (playerY - mapOffsetY) - 16;
        if (moveHeld) {
            // Saved before any move so leaving a dialog opened by this step can restore the
            // offset.
            lastMapOffsetX = mapOffsetX;
            lastMapOffsetY = mapOffsetY;
//按键事件时角色的向上运动
            if (gameAction == Canvas.UP) {
                facing = dirUp;
                animFrame = nextAnimFrame();
                if (isWalkable(screenX, screenY - moveStep)) {
// if the player is in the center of map AND there is more map
// to scroll, then scroll the map
                    if (mapOffsetY < 0 && playerY == scrollLimitY) {
                        // Scroll only while map remains above and the player stands on the scroll
                        // line y 96; otherwise the player moves while at or below the top bar's
                        // height.
                        mapOffsetY += moveStep;
                    }
// else move the player, but keep in bounds
                    else if (playerY >= infoBoard.getHeight()) {
                        playerY -= moveStep;
                    }
                }
            }
//按键事件时角色的向下运动
            if (gameAction == Canvas.DOWN) {
                facing = dirDown;
                animFrame = nextAnimFrame();
                if (isWalkable(screenX, screenY + moveStep)) {
// if the player is in the center of map AND there is more map
// to scroll, then scroll the map
                    if (mapOffsetY > -(mapPixelHeight - mapViewHeight) && playerY == (scrollLimitY)) {
                        // The map scrolls down until offset -(480-160) = -320, where its bottom
                        // edge meets the view's.
                        mapOffsetY -= moveStep;
                    }
// else move the player, but keep in bounds
                    else if (playerY <= infoBoard.getHeight() + mapViewHeight) {
                        playerY += moveStep;
                    }
                }
            }
//按键事件时角色的向左运动
            if (gameAction == Canvas.LEFT) {
                facing = dirLeft;
                animFrame = nextAnimFrame();
                if (isWalkable(screenX - moveStep, screenY)) {
// if the player is in the center of map AND there is more map
// to scroll, then scroll the map
                    if (mapOffsetX < 0 && playerX <= scrollLimitX) {
                        // Scroll while map remains to the left and the player is at or left of x
                        // 80.
                        mapOffsetX += moveStep;
                    }
// else move the player, but keep in bounds
                    else if (playerX >= 0) {
                        playerX -= moveStep;
                    }
                }
            }
//按键事件时角色的向右运动
            if (gameAction == Canvas.RIGHT) {
                facing = dirRight;
                animFrame = nextAnimFrame();
                if (isWalkable(screenX + moveStep, screenY)) {
// if the player is in the center of map AND there is more map
// to scroll, then scroll the map
                    if (mapOffsetX > -(mapPixelWidth - viewWidth) && playerX == (scrollLimitX)) {
                        // The map stops at -(480-176) = -304, where its right edge meets the
                        // view's.
                        mapOffsetX -= moveStep;
                    }
// else move the player, but keep in bounds
                    else if (playerX <= viewWidth) {
                        playerX += moveStep;
                    }
                }
            }

            // Reads the tile under the player after this step, with the same conversion as screenX
            // and screenY.
            int thisTile = collisionMap[(playerY - mapOffsetY - 16) / tileSize][(playerX - mapOffsetX) / tileSize];
//触发剧情

            if (thisTile < 0) {
                if (thisTile != lastTileValue) {
                    // The tile value doubles as the event id.
                    currentEventId = thisTile;
                    setState(stateDialog);
                }
            }
            lastTileValue = thisTile;
        }
    }

    private void triggerStoryEvent(int eventKey) {
        switch (eventKey) {
            case prison:
                if (scriptedScene && storyStep == 18 && dialogIndex == 10) {
                    showHint = true;
                    hintText = "看守动手打了张德发，并将一张字条塞到他手里";
                }
                break;
            case foreignHouse:
                if (scriptedScene && storyStep == 5 && dialogIndex == 9) {
                    showHint = true;
                    hintText = "冯程程将情报交给张德发";
                }
                break;
            case knifeGroup:
                if (scriptedScene && storyStep == 10 && dialogIndex == 8) {
                    showHint = true;
                    hintText = "1小时后 ……";
                }
                if (scriptedScene && storyStep == 10 && dialogIndex == 10) {
                    showHint = true;
                    hintText = "2小时后 ……";
                }
                if (scriptedScene && storyStep == 10 && dialogIndex == 13) {
                    showHint = true;
                    hintText = "4小时后 ，邓伯方终于出来了";
                }
                break;
            case mill:
                if (scriptedScene && storyStep == 7 && dialogIndex == 13) {
                    showHint = true;
                    hintText = "张德刚把要注意的事项转告了阿刚";
                }
                if (scriptedScene && storyStep == 12 && dialogIndex == 0) {
                    showHint = true;
                    hintText = "张德发来到纱厂工会，和阿刚确认了起义的准备情况。";
                }
                break;
            case guild:
                if (scriptedScene && storyStep == 4 && dialogIndex == 5) {
                    showHint = true;
                    hintText = "蒲志高离开总工会";
                }
                if (scriptedScene && storyStep == 15 && dialogIndex == 4) {
                    showHint = true;
                    hintText = "有人冲进了总工会";
                }
                break;
            case home:
                if (scriptedScene && storyStep == 17 && dialogIndex == 10) {
                    showHint = true;
                    hintText = "邓伯方将接头办法告诉张德发 。";
                }
                if (!scriptedScene && storyStep < 16 && dialogIndex == 1) {
                    showHint = true;
                    hintText = "体力恢复30";
                    stamina += 30;
                    if (stamina > 100) stamina = 100;
                }
                if (!scriptedScene && storyStep >= 16 && storyStep < 19 && dialogIndex == 1) {
                    showHint = true;
                    hintText = "体力恢复30";
                    stamina += 30;
                    if (stamina > 100) stamina = 100;
                }
                break;
            default:
                break;
        }
    }


//验证公交车碰撞
    private void checkBusCollision() {
        // The player box is 17 by 13 from (playerX-6, playerY-8); each bus box is 48 by 32, raised
        // 16 or 18 pixels from its draw point. A hit sends the player home at (80,96) with offset
        // -40, costs 50 stamina down to 0 and opens the home dialog with collided set.
        if (rectsOverlap(playerX - 6, playerY - 8, 17, 13, busX1, busY1 - 16, 48, 32)
                || rectsOverlap(playerX - 6, playerY - 8, 17, 13, busX2, busY2 - 18, 48, 32)) {
            playerX = 80;
            playerY = 96;
            mapOffsetX = -40;
            mapOffsetY = 0;
            lastMapOffsetX = -40;
            lastMapOffsetY = 0;
            facing = dirDown;
            animFrame = 0;
            scrollFrame = 0;
            busX1 = 0;
            busY1 = 0;
            busX2 = 0;
            collided = 1;
            stamina -= 50;
            if (stamina < 0) stamina = 0;
            currentEventId = home;
            setState(stateDialog);
        }
    }


//验证两个矩形是否重叠
    private boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Doubled centres are compared with summed sizes, which avoids halving. The boxes overlap
        // when |(2ax+aw)-(2bx+bw)| < aw+bw on both axes. Boxes at x 0 and 8, both 10 wide, give
        // |10-26| = 16 < 20, so they overlap. At 0 and 10 the result is 20, so edges that only
        // touch do not count.
        if (Math.abs((ax << 1) + aw - ((bx << 1) + bw)) < aw + bw
                && Math.abs((ay << 1) + ah - ((by << 1) + bh)) < ah + bh) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isWalkable(int x, int y) {
        // Division truncates toward zero, so x from -15 to -1 would give column 0; the x >= 0 test
        // keeps those out. Positive tiles block; open and event tiles are walkable; anything
        // outside the 30 by 30 grid is not.
        int col = x / tileSize;
        int row = y / tileSize;
        if (x >= 0 && col >= 0 && col < mapPixelWidth / tileSize && row >= 0 && row < mapPixelHeight / tileSize) {
            if (collisionMap[row][col] > 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

//stop the walking animation on any key release

    public void keyReleased(int keyCode) {
        // Any key release stops walking and resets the walk frame.
        moveHeld = false;
        animFrame = 0;
    }

    public int nextAnimFrame() {
        // Cycles 0 to 3, one step per tick of movement.
        animFrame++;
        animFrame %= 4;
        return animFrame;
    }

    /**
     * Static and created on first call, so every canvas shares one MapData and its collision data.
     */
    static MapData gameData;

    public static MapData getGameData() {
        if (gameData == null) {
            gameData = new MapData();
        }
        return gameData;
    }

    private void loadDialog(byte caughtFlag, int firstLine) {
        // Cleared first, so a failed lookup leaves null and drawDialog draws nothing for this
        // scene.
        dialog = null;
        caught = caughtFlag;
        try {
            dialog = story.getSceneDialogue(currentEventId);
        } catch (Exception ex) {
        }
        dialogIndex = firstLine;
    }

    /**
     * Runs when a dialog ends, mirroring checkEventTrigger's conditions: a location's first
     * finished visit sets its flag, and a visit at one of its listed steps advances storyStep by
     * one. Finishing the mill at step 7 makes it 8; the guild advances at steps 0, 2, 4, 6, 8, 9,
     * 11, 13 and 15.
     */
    private void applyEventFlags() {
        switch (currentEventId) {
            case prison:
                if (storyFlags[1] == 0) {
                    storyFlags[1] = 1;
                    if (storyFlags[4] == 1 && storyFlags[0] == 1 && storyFlags[2] == 1 && storyFlags[3] == 1 && storyFlags[5] == 1) {
                        storyStep = 2;
                    }
                }
                if (storyStep == 18) storyStep++;
                break;
            case bund:
                if (storyFlags[5] == 0) {
                    storyFlags[5] = 1;
                    if (storyFlags[0] == 1 && storyFlags[1] == 1 && storyFlags[2] == 1 && storyFlags[3] == 1 && storyFlags[4] == 1) {
                        storyStep = 2;
                    }
                }
                if (storyStep == 20) storyStep++;
                break;
            case foreignHouse:
                if (storyFlags[3] == 0) {
                    storyFlags[3] = 1;
                    if (storyFlags[0] == 1 && storyFlags[1] == 1 && storyFlags[2] == 1 && storyFlags[4] == 1 && storyFlags[5] == 1) {
                        storyStep = 2;
                    }
                }
                if (storyStep == 5 || storyStep == 16) storyStep++;
                break;
            case knifeGroup:
                if (storyFlags[4] == 0) {
                    storyFlags[4] = 1;
                    if (storyFlags[0] == 1 && storyFlags[1] == 1 && storyFlags[2] == 1 && storyFlags[3] == 1 && storyFlags[5] == 1) {
                        storyStep = 2;
                    }
                }
                if (storyStep == 10 || storyStep == 14) storyStep++;
                break;
            case mill:
                if (storyFlags[2] == 0) {
                    storyFlags[2] = 1;
                    if (storyFlags[1] == 1 && storyFlags[0] == 1 && storyFlags[3] == 1 && storyFlags[4] == 1 && storyFlags[5] == 1) {
                        storyStep = 2;
                    }
                }
                if (storyStep == 3 || storyStep == 7 || storyStep == 12) storyStep++;
                break;
            case guild:
                if (storyStep == 0 || storyStep == 2 || storyStep == 4 || storyStep == 6 || storyStep == 8
                        || storyStep == 9 || storyStep == 11 || storyStep == 13 || storyStep == 15) {
                    storyStep++;
                }
                break;
            case home:
                // Event -1 records its flag only when scriptedScene was set on entry.
                if (storyFlags[0] == 0 && scriptedScene) {
                    if (storyFlags[1] == 1 && storyFlags[2] == 1 && storyFlags[3] == 1 && storyFlags[4] == 1
                            && storyFlags[5] == 1) {
                        storyStep = 2;
                    }
                    storyFlags[0] = 1;
                }
                if ((storyStep == 17 || storyStep == 19) && scriptedScene) storyStep++;
                break;
            default:
                break;
        }
        // scriptedScene lasts for one dialog. Above step 21 the game goes to the ending.
        scriptedScene = false;
        if (storyStep > 21) setState(stateEnding);
        System.out.println("gameflownum = " + storyStep);
    }

//check if any flag needs to be set during triggers

    private void checkEventTrigger() {
        // scriptedScene marks a visit that will change the story. It gates the hints in
        // triggerStoryEvent and the stamina bonus after a crash.
        switch (currentEventId) {
            // Sets scriptedScene on a location's first visit or at the steps where applyEventFlags
            // will advance it; otherwise it keeps its value.
            case prison:
                if (storyFlags[1] == 0) {
                    scriptedScene = true;
                } else {
                    if (storyStep == 18)
                        scriptedScene = true;
                }
                break;
            case bund:
                if (storyFlags[5] == 0) {
                    scriptedScene = true;
                }
                if (storyStep == 20)
                    scriptedScene = true;
                break;
            case foreignHouse:
                if (storyFlags[3] == 0) {
                    scriptedScene = true;
                }
                if (storyStep == 5 || storyStep == 16)
                    scriptedScene = true;
                break;
            case knifeGroup:
                if (storyFlags[4] == 0) {
                    scriptedScene = true;
                }
                if (storyStep == 10 || storyStep == 14)
                    scriptedScene = true;
                break;
            case mill:
                if (storyFlags[2] == 0) {
                    scriptedScene = true;
                }
                if (storyStep == 3 || storyStep == 7 || storyStep == 12)
                    scriptedScene = true;
                break;
            case guild:
                if (storyStep == 0 || storyStep == 2 || storyStep == 4 || storyStep == 6 || storyStep == 8 ||
                        storyStep == 9 || storyStep == 11 || storyStep == 13 || storyStep == 15) {
                    scriptedScene = true;
                }
                break;
            case home:
                if (storyFlags[0] == 0) {
                    scriptedScene = true;
                }
                if (storyStep == 17 || storyStep == 19)
                    scriptedScene = true;
                break;
            default:
                break;
        }
    }

    /**
     * looping -1 makes the player repeat without end. The track is read from /res/<name>.mid, and
     * any failure is swallowed, leaving silence. With sound off only the current player is
     * stopped.
     */
    public void playMusic(String soundName, int looping) {
        if (soundOn) {
            try {
                this.player = null;
                currentSoundName = soundName;//保存当前播放音乐的文件名
                InputStream is = getClass().getResourceAsStream("/res/" + soundName + ".mid");
                System.out.println("soundname = " + soundName);
                while (player == null) {
                    player = Manager.createPlayer(is, "audio/midi");
                }
                // realize and prefetch come before start as the Player lifecycle requires, and the
                // loop count must be set before the player starts.
                player.realize();
                player.prefetch();
                player.setLoopCount(looping);
                player.start();
            } catch (Exception e) {
            }
        } else {
            try {
                if (player != null) {
                    player.stop();
                }
            } catch (Exception ex
            ) {
            }
            System.gc();
        }
    }

    public void stopMusic() {
        // With sound on the player is stopped and closed, so the next playMusic builds a new one;
        // with sound off only a collection is suggested.
        if (soundOn) {
            try {
                if (player != null) {
                    player.stop();
                    player.close();
                }
            } catch (Exception ex) {
            }
        } else {
            System.gc();
        }
    }
    //sound variable end

}
