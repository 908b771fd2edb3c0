/*
 * Treats an image as a grid of equal tiles and draws one tile at a time by clipping. Each
 * constructor fixes the tile size, then buildOffsets records every tile's top-left pixel in
 * row-major order, so tile indexes run across each row and then down. drawTile uses those offsets,
 * and drawImage draws the whole image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private Image image;
    /**
     * When false, the size getters report the image's own size.
     */
    private boolean multiTile;
    private short tileWidth;
    private short tileHeight;
    /**
     * Per-tile pixel offsets, indexed by tile number and filled by buildOffsets.
     */
    private short[] offsetX;
    private short[] offsetY;
    
    // 构造函数1: 从文件加载
    public SpriteSheet(String fileName, int count) {
        this.image = loadImageSimple(fileName);
        setupFrames(this.image, count);
    }

    // 构造函数2: 直接指定瓦片尺寸
    public SpriteSheet(String fileName, int width, int height) {
        multiTile = true;
        this.tileWidth = (short) width;
        this.tileHeight = (short) height;
        this.image = loadImageSimple(fileName);
        buildOffsets();
    }
    
    public SpriteSheet(final Image image, final int count) {
        super();
        this.image = image;
        setupFrames(image, count);
    }
    
    public SpriteSheet(final String fileName) {
        super();
        // A null name leaves the image and offsets unset.
        if (fileName != null) {
            this.image = loadImageSimple(fileName);
            setupFrames(this.image, 1);
        }
    }
    
    /**
     * 初始化帧参数
     */
    private void setupFrames(Image img, int count) {
        try {
            // A count of 0 or 1 makes one tile the size of the image. A positive count splits the
            // width into that many columns, a negative one splits the height into -count rows; for
            // a 96x32 image, count 3 gives 32x32 tiles and count -2 gives 96x16.
            if (count == 1 || count == 0) {
                this.tileWidth = (short) img.getWidth();
                this.tileHeight = (short) img.getHeight();
                multiTile = false;
                buildOffsets();
                return;
            }
            multiTile = true;
            // 支持横向/纵向分帧
            if (count > 0) {
                // 横向分帧
                this.tileWidth = (short) (img.getWidth() / count);
                this.tileHeight = (short) img.getHeight();
            } else {
                // 纵向分帧
                this.tileWidth = (short) img.getWidth();
                this.tileHeight = (short) (img.getHeight() / (-count));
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
            // Integer division drops partial tiles at the right and bottom; a 100x64 image with
            // 32x32 tiles gives 3 columns and 2 rows, and tile 4 sits at (32,32).
            final int cols = this.image.getWidth() / this.tileWidth;
            final int rows = this.image.getHeight() / this.tileHeight;
            this.offsetX = new short[cols * rows];
            this.offsetY = new short[cols * rows];
            int tile = 0;
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    this.offsetX[tile] = (short)(j * this.tileWidth);
                    this.offsetY[tile++] = (short)(i * this.tileHeight);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public final void drawTile(final Graphics graphics, final int tile, final int x, final int y) {
        // Clipping to the tile and shifting the image by the tile's offset shows only that tile.
        // The clip is then reset to the full 240x320 screen.
        graphics.setClip(x, y, this.tileWidth, this.tileHeight);
        if (this.image != null) {
            graphics.drawImage(this.image, x - this.offsetX[tile], y - this.offsetY[tile], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    public final void drawImage(final Graphics graphics, final int x, final int y) {
        // The clip is reset first so the whole image shows whatever clip the caller left.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
