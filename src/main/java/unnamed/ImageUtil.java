package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
	public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		drawRegionClipped(g, image, x, y, srcX, srcY, width, height, 0);
	}

	private static void drawRegionClipped(Graphics screen, Image source, int x, int y,
			int transformX, int transformY, int clipWidth, int clipHeight,
			int transform)
	{
		if (source == null)
		{
			return;
		}

		int oldClipX = screen.getClipX();
		int oldClipY = screen.getClipY();
		int oldClipWidth = screen.getClipWidth();
		int oldClipHeight = screen.getClipHeight();
		
		screen.setClip(x, y, clipWidth, clipHeight);
		// The whole image is shifted so that source point (srcX, srcY) lands at (x, y). The clip
		// then trims it to the requested region, and the caller's clip is restored afterwards. A
		// null image draws nothing.
		drawImageRegion(screen, source, x - transformX, y - transformY, transform);
		screen.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	private static void drawImageRegion(Graphics g, Image source, int x, int y,
			int transform)
	{
		if (transform == 0)
			g.drawImage(source, x, y, 20);
		else
			g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(),
					transform, x, y, 20);
	}
}
