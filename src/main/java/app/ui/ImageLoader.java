package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * static class 为图片的加载做优化，优化内存使用。
 *
 */
public class ImageLoader {
    /**
     * 从res/目录中加载单张图片<br/>
     * Load the whole Image into memory
     */
    public static Image loadImage(String name) {
        // Stays null when the image cannot be created.
        Image image = null;
        try {
            image = Image.createImage("/res/" + name + ".png");
        } catch (IOException e) {
            System.out.println("create image error!" + name);
            e.printStackTrace();
        }
        return image;
    }

    /**
    * 切割图片,返回单个切割小图片数组<br/>
    * Split an image, use the image temporarily and passing garbage collection.
    */
    public static Image[] splitImage(String imgPath, int cellW, int cellH) {
        Image img = loadImage(imgPath);
        // Like loadImage, a missing image gives null rather than a crash.
        if (img == null) return null;
        int imageWidth = img.getWidth();// 获取图片的宽度
        int imageHeight = img.getHeight();// 获取图片的高度
        // Cell count assumes width and height divide evenly by the cell size; 64x32 with 16x16
        // cells gives 8.
        Image[] imageArray = new Image[imageWidth * imageHeight / cellW
                / cellH];
        // 依次遍历小图的数组
        for (int y = 0; y < imageHeight; y += cellH) {
            for (int x = 0; x < imageWidth; x += cellW) {
                // Row number times cells per row, plus column; for a 64-wide image with 16x16
                // cells, y=16 and x=32 give index 4+2=6.
                imageArray[(y * imageWidth / cellW / cellH) + x / cellW] = Image.createImage(img, x, y, cellW, cellH,
                        Sprite.TRANS_NONE);
            }
        }
        img = null;
        // 强制系统垃圾回收
        System.gc();
        // 返回图片数组
        return imageArray;
    }
}
