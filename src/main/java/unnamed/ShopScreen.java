/*
 * A buy and sell screen on a MenuNavigator whose list 1 is the item list and list 2 a two-entry
 * confirm list. Choosing the first confirm entry acts on the item reached through entryAt(1):
 * buying adds one and charges its price, and selling pays half and removes one. Either answer then
 * sets pendingReturns so the navigator climbs back. Cancelling at the item list leaves through
 * changeStage(4).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Screen
{
	private SpriteSheet coinIcon;
	private MenuNavigator navigator = null; 
	private Vector confirmItems = null;
	public Vector items = new Vector();
	public static boolean buying = true;
	
	private static final short[] sellableKinds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14};

	public final void onEnter() 
	{
		try
		{
			confirmItems = new Vector();
			navigator = new MenuNavigator(new Vector[] { null, items, confirmItems });
			Util.addItems(confirmItems, new String[] { Util.messages[14], Util.messages[15] }, null, null);
			coinIcon = ResourceCache.getFrames("system_12");
			navigator.resetNavigation();
			
			// In buy mode, items keeps whatever entries it was given. Only sell mode rebuilds it.
			if (!buying)
				refreshStock();
		}
		catch (Exception ex)
		{
			return;
		}
	}

	public final void update()
	{
		int result = navigator.handleInput();
		
		// Result 3 at the root list acts as a cancel, since the navigator's return has no parent
		// to go to there.
		if (navigator.listIndex == 1 && result == 3)
		{
			super.canvas.scene.changeStage(4);
		}
		else
		{
			if (navigator.listIndex == 2 && result == 2)
			{
				int index = navigator.cursor;

				// Only entry 0 acts. Entry 1 just falls through to the return below.
				if (index == 0)
				{
					Item item = (Item) navigator.entryAt(1);

					if (buying)
					{
						if (super.canvas.scene.money >= item.price)
						{
							// A stack already at 99 shows messages[16] and keeps the money;
							// otherwise the item is added and paid for, the 99th included.
							if (!ResourceCache.hasItem(item.id, 99))
							{
								ResourceCache.addItemCount(item.id, 1);
								super.canvas.scene.money -= item.price;
							}
							else
							{
								super.canvas.scene.showMessage(-1, Util.messages[16], null, true);
							}
						}
						else
						{
							super.canvas.scene.showMessage(-1, Util.messages[17], null, true);
						}
					}
					else
					{
						// Selling pays half the price, rounded down, so price 7 pays 3. This
						// matches the price shown in paintItemCell.
						super.canvas.scene.money += item.price / 2;
						ResourceCache.addItemCount(item.id, -1);
						refreshStock();
					}
				}

				// The next handleInput call uses this one pending return to pop back to the item
				// list with the item's row restored.
				navigator.pendingReturns = 1;
			}
		}
	}

	public final void release() 
	{
		confirmItems = null;
		navigator = null;
		coinIcon = null;
	}

	public final boolean paintItemCell(Graphics g, int index, Object entry, int x, int y)
	{
		g.setClip(0, 0, 240, 320);
		int numberOffset = 5;

		if (navigator.listIndex == 1)
		{
			Item item = (Item) entry;
			int[] iconBounds = Util.drawItemIcon(g, x, y, item);
			Util.drawText(g, item.name, iconBounds[0] + iconBounds[2] + (127 - Util.measureWidth(item.name)) / 2, y);

			// In sell mode the number shown is count minus equipped, floored at 0.
			int price = buying ? item.price : item.count - item.equipped;

			if (price < 0)
				price = 0;

			// With a 10-pixel coin tile, the number starts at x + 156 and, in buy mode, the coin
			// at x + 157.
			int priceX = x + 180 - 10 - this.coinIcon.getTileWidth() - 4;

			if (buying)
			{
				coinIcon.drawTile(g, 0, x + 180 - 10 - 1 - 2 - this.coinIcon.getTileWidth(), y + numberOffset);
			}

			Util.drawNumber(g, "system_11", priceX, y + numberOffset, price, !buying);

			return true;
		}

		if (navigator.listIndex == 2 && !buying)
		{
			Item item = (Item) navigator.entryAt(1);
			String text = Util.messages[13] + (item.price / 2);
			Util.drawTitleBar(g, text);
			ResourceCache.getFrames("system_12").drawTile(g, 0, Util.measureWidth(text) + 5, 300 + 3);
		}

		return false;
	}

	public final boolean draw(Graphics g)
	{
		return true;
	}

	private void refreshStock()
	{
		ResourceCache.selectItems(sellableKinds, items, 2);

		for (int i = 0; i < items.size(); i++)
		{
			Item item = (Item) items.elementAt(i);

			if (item.count == item.equipped)
			{
				// Stepping i back keeps the element that shifts into slot i from being skipped.
				items.removeElementAt(i--);
			}
		}
	}

	public final void paint(Graphics g)
	{
		super.canvas.map.paint(g);

		if (navigator.listIndex != 2)
		{
			navigator.paint(this, g, 5, 180);
		}
		else
		{
			navigator.paint(this, g, 2, -1);
		}

		Util.drawPanel(g, 156, 5, 66, 16, Util.panelColors);
		g.setColor(0xFFFFFF);
		Util.drawNumber(g, "system_11", 200, 7, super.canvas.scene.money, false);
		coinIcon.drawTile(g, 0, 200 + 6, 8);
	}

}
