/*
 * Draws one rectangle of an image at a screen position: it clips to the destination rectangle,
 * draws the whole image shifted so the chosen source corner lands there, then puts the caller's
 * clip back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
	public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		drawRegionClipped(g, image, x, y, srcX, srcY, width, height, 0);
	}

	private static void drawRegionClipped(Graphics g, Image image, int x, int y,
			int srcX, int srcY, int width, int height,
			int transform)
	{
		if (image == null)
		{
			return;
		}

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		
		g.setClip(x, y, width, height);
		// The shift puts the source corner on x, y. For example, srcY 60 and y 280 put the image
		// top at 220, so the clip shows source rows 60 to 60 + height - 1.
		drawImageRegion(g, image, x - srcX, y - srcY, transform);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	private static void drawImageRegion(Graphics g, Image image, int x, int y,
			int transform)
	{
		if (transform == 0)
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
					transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
