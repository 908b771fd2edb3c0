package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splits one image into equal tiles numbered row by row. offsetX and offsetY hold each tile's
 * top-left corner in the image.
 */
public final class SpriteSheet
{
    private Image image;
    private boolean multiTile;
    private short tileWidth;
    private short tileHeight;
    private short[] offsetX;
    private short[] offsetY;
    
    // 构造函数1: 从文件加载
    public SpriteSheet(String filename, int cols) {
        this.image = loadImageSimple(filename);
        setupFrames(this.image, cols);
    }

    // 构造函数2: 直接指定瓦片尺寸
    public SpriteSheet(String filePath, int width, int height) {
        multiTile = true;
        this.tileWidth = (short) width;
        this.tileHeight = (short) height;
        this.image = loadImageSimple(filePath);
        buildOffsets();
    }
    
    public SpriteSheet(final Image image, final int n) {
        super();
        this.image = image;
        setupFrames(image, n);
    }
    
    public SpriteSheet(final String s) {
        super();
        if (s != null) {
            this.image = loadImageSimple(s);
            setupFrames(this.image, 1);
        }
    }
    
    /**
     * 初始化帧参数
     */
    private void setupFrames(Image img, int n) {
        try {
            // n of 0 or 1 makes the whole image one tile. A negative n splits vertically, so a 96
            // px tall image with n = -3 gives 32 px tiles.
            if (n == 1 || n == 0) {
                this.tileWidth = (short) img.getWidth();
                this.tileHeight = (short) img.getHeight();
                multiTile = false;
                buildOffsets();
                return;
            }
            multiTile = true;
            // 支持横向/纵向分帧
            if (n > 0) {
                // 横向分帧
                this.tileWidth = (short) (img.getWidth() / n);
                this.tileHeight = (short) img.getHeight();
            } else {
                // 纵向分帧
                this.tileWidth = (short) img.getWidth();
                this.tileHeight = (short) (img.getHeight() / (-n));
            }
            buildOffsets();
        } catch (Exception e) {
        }
    }
    
    /**
     * 加载图像
     */
    private static Image loadImageSimple(String s){
        return Util.loadImage(s);
    }
    
    /**
     * Single-tile sheets report the image's own size.
     */
    public final int getTileHeight() {
        if (this.multiTile) {
            return this.tileHeight;
        }
        return this.image.getHeight();
    }
    
    public final int getTileWidth() {
        if (this.multiTile) {
            return this.tileWidth;
        }
        return this.image.getWidth();
    }
    
    private void buildOffsets() {
        try {
            // Counts whole tiles only. A 100x40 image with 32x20 tiles gives 3 columns by 2 rows,
            // 6 tiles, and the leftover 4 px are unused.
            final int n = this.image.getWidth() / this.tileWidth;
            final int n2 = this.image.getHeight() / this.tileHeight;
            this.offsetX = new short[n * n2];
            this.offsetY = new short[n * n2];
            int n3 = 0;
            for (int i = 0; i < n2; ++i) {
                for (int j = 0; j < n; ++j) {
                    this.offsetX[n3] = (short)(j * this.tileWidth);
                    this.offsetY[n3++] = (short)(i * this.tileHeight);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void drawTile(final Graphics graphics, final int n, final int n2, final int n3) {
        // Clipping to the tile and shifting the image by the tile's offset shows only that tile.
        // The clip is then reset to the full 240x320 screen. Anchor 20 is TOP|LEFT.
        graphics.setClip(n2, n3, this.tileWidth, this.tileHeight);
        if (this.image != null) {
            graphics.drawImage(this.image, n2 - this.offsetX[n], n3 - this.offsetY[n], 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    public final void drawImage(final Graphics graphics, final int n, final int n2) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.image, n, n2, 20);
    }
}
