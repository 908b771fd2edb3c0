/*
 * Shows the logo images /logo1.png onward, up to four, centred on white one at a time, then
 * switches the canvas to its scene. onEnter loads images until the first failure and counts them
 * in logoCount. update counts alpha down by fadeStep to advance frames, and any key skips to the
 * next logo. paint never reads alpha, so it serves only as a per-logo countdown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
    private Image[] frames;

    private byte frameIndex;

    public int logoCount = 0;

    private int alpha = 255;

    private short fadeStep = 30;

    public boolean finished = false;

    public long lastTick;

    public SplashScreen() {
    }

    public final void onEnter() {
        try {
            this.lastTick = 0;
            this.frameIndex = 0;

            this.frames = new Image[4];

            try {
                int i = 0;
                // A missing image ends loading, so logoCount covers only the consecutive images
                // that loaded.
                for (i = 0; i < 4; i++) {
                    this.frames[i] = null;
                    this.frames[i] = Image.createImage("/logo" + (i + 1) + ".png");
                    this.logoCount++;
                }
            } catch (Exception e) {
            }

            this.finished = false;
        } catch (Exception e) {
        }
    }

    public final void update() {
        if (this.finished)
            super.canvas.switchTo(super.canvas.scene);

        // Above alpha 50 each step waits at least 10 ms; at alpha 10 or less it waits 500 ms.
        if (System.currentTimeMillis() - this.lastTick < 10 && (this.alpha > 50))
            return;
        if (System.currentTimeMillis() - this.lastTick < 500 && (this.alpha <= 10))
            return;
        this.lastTick = System.currentTimeMillis();

        this.alpha -= this.fadeStep;

        // Example: 255 falls by 30 to 15, then to -15, so each logo lasts nine steps.
        if (this.alpha <= 0) {
            this.frameIndex++;

            if (this.frameIndex >= this.logoCount) {
                this.finished = true;
                return;
            }

            this.alpha = 255;
        }
    }

    public final void release() {
        this.frames = null;
    }

    public final void onKey(int keyCode) {
        this.frameIndex++;
        this.alpha = 255;

        if (this.frameIndex >= this.logoCount) {
            this.finished = true;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);

        if (this.frameIndex < this.logoCount) {
            g.drawImage(this.frames[this.frameIndex], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
