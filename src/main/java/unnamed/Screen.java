/*
 * Abstract base for screens driven by a GameCanvas. Every hook is empty or returns false, so a
 * subclass overrides only what it handles. mapKey turns a raw key code into the canvas game
 * action, and drawGlyph draws one character anchored at its top-left. canvas must be set before
 * mapKey is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public GameCanvas canvas;
    public byte id;

    public Screen() {
        // id stays -1 until a subclass or owner assigns one.
        id = -1;
    }

    public void update() {
    }

    public boolean paintItemCell(Graphics graphics, int index, Object entry,
            int x, int y) {
        return false;
    }

    public boolean draw(Graphics graphics) {
        return false;
    }

    public void paint(Graphics graphics) {
    }

    public boolean paintDialog(Graphics graphics) {
        return false;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onPause() {
    }

    public final int mapKey(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    public void onKey(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onEnter() {
    }

    public void release() {
    }

    public static final void drawGlyph(Graphics graphics, char ch, int x, int y) {
        graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean isModal() {
        return false;
    }
}
