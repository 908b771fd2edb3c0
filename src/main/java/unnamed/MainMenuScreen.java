/*
 * A title menu with two states. In state 1, update feeds keys to a MenuNavigator over six labels,
 * and handleSelection acts on a chosen entry. In state 2, onKey adjusts the sound level and paint
 * shows the sound settings. paintDialog marks the selected row either with a strip cut from
 * menu.png or, when Util sets title positions, with system_9 frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Screen
{
	private Image background;
	private MenuNavigator navigator;
	private int menuX;
	private int menuY;
	private Image menuImage;
	private int rowHeight;
	private int state;
	private boolean useHighlight;
	private Vector menuLabels = new Vector();

	public MainMenuScreen()
	{
		state = 1;
		menuX = 0;
		menuY = 0;
		useHighlight = false;
		
		// Only slot 1 holds a list. MenuNavigator starts at list index 1, so the labels are the
		// root list, which is the only case paintDialog draws.
		navigator = new MenuNavigator(new Vector[] {null, menuLabels, null, null, null});
			
		menuLabels.removeAllElements();

		String[] labels = {"新的故事", "继续游戏", "帮助", "关于", "声音设置", "退出游戏"};
		// The label order fixes the cursor values 0 to 5 that handleSelection switches on.
		Util.addItems(menuLabels, labels, null, new int[] {0,0,0,0,0,0});
	}

	public final void onEnter()
	{
		try
		{
			background = Util.loadImage("/logoback.png");
			menuImage = Util.loadImage("/menu.png");
			super.canvas.sound.play(0, -1);			
			// menu.png holds six stacked rows, one per label. A 180-pixel-high image gives
			// 30-pixel rows, and paintDialog clips out row cursor * rowHeight.
			rowHeight = menuImage.getHeight() / 6;
			
			// Centres the menu on the 240 by 320 screen and puts one row 10 pixels above the
			// bottom edge. With 30-pixel rows, menuY is 280.
			menuX = (240 - menuImage.getWidth()) / 2;
			menuY = 320 - rowHeight - 10;
			
			// A nonzero titleMenuX and titleMenuY switch to the system_9 highlight frames
			// instead of the image rows.
			if (Util.titleMenuX != 0 && Util.titleMenuY != 0)
			{
				useHighlight = true;
				ResourceCache.loadFrames("system_9");
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final void update()
	{
		switch (state)
		{
		case 1:
			handleSelection();
			break;
		}
	}

	public final void release()
	{
		background = null;
		menuImage = null;
		super.canvas.sound.stop();
		Input.consume();
	}

	public final boolean paintDialog(Graphics g)
	{
		g.setClip(0, 0, 240, 320);

		int selected = navigator.cursor;
		// Nonzero titleCursorX and titleCursorY override the computed cursor position.
		int x = Util.titleCursorX != 0 ? Util.titleCursorX : menuX;
		int y = Util.titleCursorY != 0 ? Util.titleCursorY : menuY;

		// The arrows sit 6 pixels above the row and 6 pixels below its bottom, centred on the menu
		// image width.
		if (Util.titleRowStep != 0 && !useHighlight)
		{
			g.setColor(super.canvas.scene.arrowRed, super.canvas.scene.arrowGreen, super.canvas.scene.arrowBlue);
			Util.drawTriangle(g, x + menuImage.getWidth() / 2, y - 6, 8, 8, 1);
			Util.drawTriangle(g, x + menuImage.getWidth() / 2, y + menuImage.getHeight() / 6 + 6, 8, 8, 2);
		}

		switch (navigator.listIndex)
		{
		case 1:
			if (!useHighlight)
			{
				ImageUtil.drawClippedImage(g, menuImage, x, y, 0, selected * rowHeight, menuImage.getWidth(), rowHeight);
			}
			else
			{
				SpriteSheet frames = ResourceCache.getFrames("system_9");
				// Each row moves the frames down by titleRowStep, so cursor 3 with a step of 20
				// draws at y + 60.
				frames.drawImage(g, x, y + selected * Util.titleRowStep);
			}

			break;
		}

		return true;
	}

	public final void onKey(int keyCode)
	{
		int action = mapKey(keyCode);

		// Only the sound settings state reacts here. Menu keys are read through the navigator in
		// update.
		if (state == 2)
		{
			switch (action)
			{
			case Canvas.RIGHT:
				// Levels run from 0 to 9 and the volume is ten times the level, so 0 to 90.
				if (Util.soundLevel < 9)
				{
					++Util.soundLevel;
					super.canvas.sound.setVolume(Util.soundLevel * 10);
				}

				if (super.canvas.sound.muted)
				{
					super.canvas.sound.setMuted(false);
					super.canvas.sound.play(0, -1);
					return;
				}

				break;
			case Canvas.FIRE:
			case -6:
				// Confirm calls loadSetting with 0 when the level is 0 and with 1 otherwise, then
				// goes back to the menu.
				if (Util.soundLevel == 0)
				{
					Util.loadSetting(true, super.canvas, 0);
				}
				else
				{
					Util.loadSetting(true, super.canvas, 1);
				}

				Input.consume();
				state = 1;
				break;
			case Canvas.LEFT:
				if (Util.soundLevel > 0)
				{
					--Util.soundLevel;
					super.canvas.sound.setVolume(Util.soundLevel * 10);
				}

				// Reaching 0 mutes and stops the music and calls loadSetting with 0 at once, which
				// is why cancel below has to undo it.
				if (Util.soundLevel <= 0 && !super.canvas.sound.muted)
				{
					super.canvas.sound.setMuted(true);
					super.canvas.sound.stop();
					Util.loadSetting(true, super.canvas, 0);
				}
				
				break;
			case -7:
				// Cancel restores the level saved in savedSoundLevel when the sound settings were
				// opened, and the setting and music that going down to 0 turned off.
				Util.soundLevel = Util.savedSoundLevel;
				super.canvas.sound.setVolume(Util.savedSoundLevel * 10);
				if (Util.soundLevel > 0 && super.canvas.sound.muted)
				{
					Util.loadSetting(true, super.canvas, 1);
					super.canvas.sound.play(0, -1);
				}
				Input.consume();
				state = 1;
				break;
			}
		}
	}

	private void handleSelection()
	{
		// No menu input is taken while the scene dialog is unfinished, for example while the
		// message entry 1 shows on a failed load is up.
		if (!super.canvas.scene.dialog.isFinished())
		{
			return;
		}
		
		int result = navigator.handleInput();

		// MenuNavigator passes on 2 when the list reports a choice, so this acts on the row under
		// the cursor in the root list.
		if (result == 2 && navigator.listIndex == 1)
		{
			switch (navigator.cursor)
			{
			case 0:
				super.canvas.scene.runCommands(new String[] {"trigger", "0"}, false);
				break;
			case 1:
				if (!super.canvas.scene.loadGame(1))
				{
					super.canvas.scene.showMessage(-1, "无效存档", null, true);
				}
				break;
			case 2:
				// Entries 2 and 3 both open the help screen. Only the showHelp flag tells them apart.
				super.canvas.helpScreen.showHelp = true;
				super.canvas.switchTo(super.canvas.helpScreen);
				break;
			case 3:
				super.canvas.helpScreen.showHelp = false;
				super.canvas.switchTo(super.canvas.helpScreen);
				break;
			case 4:
				state = 2;
				// The level is saved here so that cancel in onKey can restore it.
				Util.savedSoundLevel = Util.soundLevel;
				break;
			case 5:
				super.canvas.scene.quit();
				break;
			}
		}
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);

		// State 1 draws the background, then the whole menu image in highlight mode, then the
		// navigator. State 2 draws only the sound settings.
		switch (state)
		{
		case 1:
			g.setClip(0, 0, 240, 320);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (useHighlight)
			{
				int x = Util.titleMenuX != 0 ? Util.titleMenuX : menuX - 2;
				int y = Util.titleMenuY != 0 ? Util.titleMenuY : menuY - 2;
				g.drawImage(menuImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
				
			navigator.paint(this, g, 0, 0);
			return;
		case 2:
			Util.drawSoundSettings(g);
			return;
		}
	}
}
