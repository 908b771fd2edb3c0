/*
 * Runs one full-screen black transition at a time. start raises the scene's blockers and
 * openOverlays counts. tick moves the edges each frame and clears active once a minimum frame
 * count has passed and the end condition holds. The next draw paints a last frame, resets kind and
 * lowers both counts. Kinds 0 and 1 close or open a window, 2 and 3 paint a band, 4 shows
 * messages[0], and 5 moves bars.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenFader
{
	private int frameCounter;
	private int centerX;
	private int centerY;
	private int radius;
	public GameCanvas host;
	public boolean active;
	private int[] durations;
	public int savedTrack;
	public int savedLoops;
	private int kind;

	public ScreenFader(GameCanvas canvas)
	{
		int[] durationTable = new int[7];
		durationTable[0] = 10;
		durationTable[1] = 10;
		durationTable[2] = 8;
		durationTable[3] = 8;
		durationTable[4] = 24;
		durationTable[5] = 1;
		durationTable[6] = 1;
		durations = durationTable;
		savedTrack = -1;
		savedLoops = -1;
		host = canvas;
		frameCounter = 0;
		kind = -1;
	}

	public final void draw(Graphics g)
	{
		if (kind == -1)
		{
			return;
		}

		g.setColor(0);

		switch (kind)
		{
		case 0:
		case 1:
			// Four rectangles leave a clear square of side 2 * radius around the centre.
			g.fillRect(0, 0, centerX - radius, 320);
			g.fillRect(centerX + radius, 0, 240 - centerX - radius, 320);
			g.fillRect(centerX - radius, 0, radius * 2, centerY - radius);
			g.fillRect(centerX - radius, centerY + radius, radius * 2, 320 - centerY - radius);
			break;
		case 2:
		case 3:
			// Here centerX is the band's top edge and centerY its bottom edge.
			g.fillRect(0, centerX, 240, centerY - centerX);
			break;
		case 4:
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.drawString(Util.messages[0], (240 - Util.measureWidth(Util.messages[0])) / 2, 151, 0);
			break;
		case 5:
			g.fillRect(0, 0, 240, radius);
			g.fillRect(0, 320 - radius, 240, radius);
		}

		if (active)
		{
			return;
		}

		kind = -1;
		host.scene.blockers = host.scene.blockers - 1;
		--host.scene.openOverlays;
	}

	public final void start(int fadeKind, int x, int y)
	{
		if (active)
		{
			return;
		}

		active = true;
		host.scene.blockers = host.scene.blockers + 1;
		++host.scene.openOverlays;
		frameCounter = 0;
		kind = fadeKind;

		switch (fadeKind)
		{
		case 0:
		case 1:
			centerX = x;
			centerY = y;
			// Kind 0 starts at 320 and loses 16 each tick. Its frame minimum passes on the 11th
			// tick, but it runs until radius drops below 16, reaching 0 on the 20th tick.
			radius = (fadeKind == 0) ? 320 : 0;
			break;
		case 2:
		case 3:
			centerX = 0;
			centerY = fadeKind == 2 ? 0 : 320;
			break;
		case 4:
			if (host.sound.isPlaying())
			{
				savedTrack = host.sound.trackId;
				savedLoops = host.sound.loopCount;
			}
			host.sound.play(2, 1);
			break;
		case 5:
			centerX = x;
			// With cellSize 16: 320/16/2 - 1 = 9, halved to 4, times 16 gives a bar target of 64
			// pixels.
			centerY = 320 / Util.cellSize / 2 - 1;

			if (centerY <= 1)
			{
				centerY = 2;
			}

			centerY /= 2;
			centerY *= Util.cellSize;

			// For kind 5, x == 1 grows the bars from 0 towards the target in centerY. Any other x
			// starts them at the target so they shrink.
			if (centerX == 1)
			{
				radius = 0;
			}
			else
			{
				radius = centerY;
				host.map.barsShown = false;
			}
			break;
		case 6:
			break;
		}
	}

	public final void tick()
	{
		if (!active)
		{
			return;
		}

		switch (kind)
		{
		case 0:
			radius -= 16;
			break;
		case 1:
			radius += 16;
			break;
		case 2:
			centerY += 24;
			break;
		case 3:
			centerX += 24;
			break;
		case 5:
			if (centerX == 1)
			{
				if (radius <= centerY)
				{
					radius += 4;
				}
			}
			else if (radius >= 0)
			{
				radius -= 4;
			}
		}

		// frameCounter is compared with the kind's minimum duration. With duration 10, the first
		// 11 ticks return here.
		if ((kind == -1) || (frameCounter++ < durations[kind]))
		{
			return;
		}
		else
		{
			if (kind == 0 && radius >= 16)
			{
				return;
			}

			if (kind == 5)
			{
				if ((radius < centerY) && (centerX == 1))
				{
					return;
				}

				if ((radius >= centerY) && (centerX == 1))
				{
					host.map.barsShown = true;
				}

				if ((radius > 0) && (centerX == 0))
				{
					return;
				}
			}

			if (kind == 4)
			{
				// Restores what was playing when the kind 4 fade started, or -1 and -1 if nothing
				// was playing.
				host.sound.play(savedTrack, savedLoops);
			}

			active = false;
		}
	}
}
