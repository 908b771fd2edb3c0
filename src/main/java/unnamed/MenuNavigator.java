/*
 * Navigates a tree of lists, held in an array of Vectors indexed by list number, on top of the
 * ListView cursor. A descent pushes the current list index and cursor as a pair on indexStack and
 * the chosen entry on history. A return pops them and restores the old cursor. handleInput first
 * carries out what the previous call or pendingReturns scheduled, then reads one input through
 * ListView.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuNavigator extends ListView
{
	private Vector[] lists;
	public int listIndex;
	public int depth;
	public int pendingAction;
	private Stack history;
	private boolean ready;
	public int pendingReturns;
	public int scroll;
	private IntStack indexStack = new IntStack(20);
	
	public MenuNavigator(Vector[] sourceLists)
	{
		super();
		history = new Stack();
		this.ready = false;
		lists = sourceLists;
		this.init();
	}
	
	public final int listAt(int level)
	{
		// Level 0 is the current list, and level n reads the pair saved n descents up. Example:
		// one descent from list 1 at cursor 3 leaves the pairs 0,0 and 1,3, size 4. listAt(1) then
		// reads position 2, value 1, and cursorAt(1) reads position 3, value 3.
		return level == 0 ? this.listIndex : indexStack.get(indexStack.size - level * 2);
	}
	
	public final Object entryAt(int level)
	{
		// entryAt(1) is the entry the current list was entered through. At the root it is the null
		// sentinel.
		return level == 0 ? this.selected : history.elementAt(history.size() - level);
	}
	
	public final int cursorAt(int level)
	{
		return level == 0 ? this.cursor : indexStack.get(indexStack.size - level * 2 + 1);
	}
	
	private void init()
	{
		// The sentinel pair and the null entry keep both stacks non-empty, so the size > 2 check
		// in handleInput stops returns at the root.
		indexStack.push(0);
		indexStack.push(0);
		history.push(null);
		this.listIndex = 1;
		this.depth = 1;
		pendingAction = 0;
		pendingReturns = 0;
		super.setItems(lists[this.listIndex]);
		this.ready = true;
	}
	
	public final void paint(Screen screen, Graphics g, int rows, int width)
	{
		super.paintList(screen, g, rows, -1, -1, width, -1);
	}
	
	public final void resetNavigation()
	{
		super.reset();
		
		// ready is set only at the end of init, so a call made before construction finishes resets
		// only the ListView.
		if (!this.ready)
			return;
		
		indexStack.clear();
		indexStack.push(0);
		indexStack.push(0);
		history.removeAllElements();
		history.push(null);
		this.selected = null;
		this.listIndex = 1;
		this.depth = 1;
		pendingAction = 0;
		pendingReturns = 0;
		super.setItems(lists[this.listIndex]);
	}
	
	private void clampIndex()
	{
		// An empty or missing list clears selected and leaves the cursor alone. Otherwise a cursor
		// past the end moves to the last row.
		if (lists[this.listIndex] == null || lists[this.listIndex].size() <= 0)
		{
			this.selected = null;
		}
		else if (this.cursor >= lists[this.listIndex].size())
		{
			this.cursor = lists[this.listIndex].size() - 1;
		}
	}
	
	public final int handleInput()
	{
		try
		{
			// Descend into the selected entry's sub-list
			if (pendingAction == 1)
			{
				pendingAction = 0;
				
				Object obj = lists[this.listIndex].elementAt(this.cursor);
				// The sub-list index comes from Item.subList or Actor.subList, and 0 means no
				// descent. Any other entry type throws, and the catch turns that into 0.
				int subList = obj instanceof Item ? ((Item) obj).subList : ((Actor) obj).subList;
				
				if (subList > 0)
				{
					indexStack.push(this.listIndex);
					indexStack.push(this.cursor);
					history.addElement(obj);
					++this.depth;
					this.listIndex = subList;
					this.cursor = 0;
					super.setItems(lists[this.listIndex]);
					this.clampIndex();
					this.firstVisible = 0;
					super.lastVisible = super.lastIndex;
					super.clampScroll();
				}
			}
			
			// Each pendingReturns unit schedules one more return to the parent, so pendingReturns 2
			// climbs two levels in a single call.
			do
			{
				// Return to the parent list
				if (pendingAction == -1)
				{
					pendingAction = 0;
					
					if (indexStack.size > 2)
					{
						--this.depth;
						int savedCursor = indexStack.pop();
						this.listIndex = indexStack.pop();
						history.pop();
						super.setItems(lists[this.listIndex]);
						this.clampIndex();
						
						if (savedCursor < 0 || savedCursor > lists[this.listIndex].size())
							this.cursor = lists[this.listIndex].size() - 1;
						else
							this.cursor = savedCursor;
						// setItems selected row 0; the screens read selected, so select the restored row again.
						super.moveCursor(0);
						this.firstVisible = 0;
						super.lastVisible = super.lastIndex;
						super.clampScroll();
					}
				}

				if (this.pendingReturns > 0)
				{
					pendingAction = -1;
					--this.pendingReturns;
				}
			}
			while (this.pendingReturns > 0 || pendingAction == -1);
			
			int result = super.handleInput();
			
			// Results 2 and 3 only schedule the descent or return. Both are carried out at the
			// start of the next call, so callers still see the old list for the rest of this one.
			if (result == 1)
			{
				return 1;
			}
			else if (result == 2)
			{
				pendingAction = 1;
				return 2;
			}
			else if (result == 3)
			{
				pendingAction = -1;
				return 3;
			}
			else
			{
				return 0;
			}
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
