/*
 * Runs a turn-based fight on a 240 by 320 canvas. addUnit fills a ring of actors. onEnter then
 * loads sprite sheets, takes over the playing sound, places each side's actors and draws the
 * bottom panel into the map buffer, and loadMap draws the background tiles into that same buffer.
 * Each update recounts both sides and moves to the next able actor: an enemy picks its own action
 * in chooseEnemyAction, while a party member is handed to the menu that handleMenuAction reads.
 * When one side's count reaches zero, finishBattle runs scene commands for escape, rewards or
 * loss, and release frees the resources and restarts the saved track.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen
{

	/**
	 * Row count read by loadMap; mapData is mapWidth by mapHeight bytes, stored row by row.
	 */
	private int mapHeight;
	/**
	 * Set to 0 whenever a new actor takes its turn in update, and raised by one on each paint.
	 */
	private int  actionCounter;
	/**
	 * Set by release. While it is true, update only advances animations and paint fills the screen
	 * black.
	 */
	private boolean finished;
	/**
	 * Makes finishBattle run once per battle even though update keeps reaching the end check.
	 * release clears it.
	 */
	private boolean resultShown;
	/**
	 * Set by a successful escape. It makes drawPanel redraw the full panel and sends finishBattle
	 * down the escape path.
	 */
	private boolean escaped;
	/**
	 * True while any actor reports actionActive, and set straight after an enemy picks an action,
	 * so update waits for it.
	 */
	private boolean animating;
	/**
	 * -1 means no track was saved. onEnter fills these from the playing sound and release plays
	 * with them, then resets them.
	 */
	public  int  savedTrack;
	public  int  savedLoops;
	/**
	 * A negative value makes loadMap load a dedicated picture, after which it holds the positive
	 * id. 0 means release has no picture to remove.
	 */
	public  int mapPicId;
	private int mapWidth;
	private int panelTop;
	/**
	 * Cycles 1, 2, 3, 0 in paint and shifts the command cursor's x by that much, which makes it
	 * move back and forth.
	 */
	private int   animTick;
	/**
	 * One entry per party slot, holding the recipe's stats[0]. It is used both to build the
	 * portrait image key and to remove it again.
	 */
	private int[] portraitIds;
	private byte[] mapData;
	/**
	 * The party member whose command menu is open. null means no menu, and update may then move on
	 * to the next turn.
	 */
	private Actor actingUnit;
	/**
	 * Frame key used by loadMap when mapPicId is not negative.
	 */
	public  String tileSheet;
	/**
	 * Turn order: next() rotates through the actors, and meeting peekAt(0) again marks the start
	 * of a new round.
	 */
	private RingBuffer units;
	private SpriteSheet tiles;
	/**
	 * Number of actors on each side that are counted, meaning neither dead nor fled. update
	 * adjusts these counts and the end check reads them.
	 */
	private int partyCount;
	/**
	 * Item kinds passed to selectItems when the item command fills itemList.
	 */
	public  final short[] usableKinds;
	private Vector targetList;
	private int enemyCount;
	private Vector itemList;
	private Vector magicList;
	private Vector commandList;
	private MenuNavigator menu;

	
	/**
	 * Only sets defaults. The lists and the menu are built in onEnter and dropped in release.
	 */
	public BattleScreen()
	{
		mapData        = null;
		portraitIds       = null;
		mapPicId       = 0;
		usableKinds      = new short[]{0, 1, 2, 3, 4, 5};
		units          = new RingBuffer(10);
		commandList    = null;
		magicList     = null;
		itemList    = null;
		targetList       = null;
		menu           = null;
		savedTrack         = -1;
		savedLoops         = -1;
	}

	/**
	 * Actors must be added before this runs, because it reads units and divides the layout width
	 * by the side counts.
	 */
	public final void onEnter()
	{
		portraitIds    = new int[Util.maxParty];
		commandList = new Vector(4);
		magicList  = new Vector();
		itemList = new Vector();
		targetList    = new Vector(6);
		// Menu list positions: 1 commands, 2 magicList, 3 itemList, 4 targetList (actors).
		// handleMenuAction and paintItemCell test listIndex against these.
		menu 		= new MenuNavigator(new Vector[] { null, commandList, magicList, itemList, targetList });
		// Four command entries, in the order of the cursor values 0 to 3 that handleMenuAction
		// tests.
		Util.addItems(commandList, new String[]{"\u653b\u51fb"
		                                             , "\u9b54\u6cd5"
		                                             , "\u7269\u54c1"
		                                             , "\u9003\u8dd1"
                                                    }, null, new int[]{ 4, 2, 3, 0 });
		// The sound position is taken over and cleared here. release hands it back.
		if (canvas.sound.isPlaying())
		{
			savedTrack = canvas.sound.trackId;
			savedLoops = canvas.sound.loopCount;
			canvas.sound.stop();
		}
		ResourceCache.loadAnimatedFrames("system_2", -4);
		ResourceCache.loadFrames("system_0");
		ResourceCache.loadFrames("system_1");
		ResourceCache.loadAnimatedFrames("system_5", 11);
		ResourceCache.loadAnimatedFrames("system_6", 12);
		ResourceCache.loadAnimatedFrames("system_7", 12);
		ResourceCache.loadFrames("system_8");
		ResourceCache.loadFrames("system_9");
		int portraitCount = 0;
		if(Util.battlePortraits)
		{
			// With battlePortraits, unused slots stay -1 so release skips them when removing images.
			for (int k = 0; k < Util.maxParty; k++)
			{
				portraitIds[k] = -1;
			}
		}
		for (int j = 0; j < units.count; j++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(j)).enemy)
			{
				ResourceCache.loadFrames(actor.spriteName);
			}
			else
			{
				ResourceCache.loadAnimatedFrames(actor.spriteName, 7);
				// The recipe's stats[0] is the portrait number, used here for the file name and
				// the cache key.
				Recipe recipe  = ResourceCache.getRecipe(actor.unitId);
				// One slot per party member, so their number must stay within Util.maxParty.
				portraitIds [portraitCount++] = recipe.stats[0]; 
				if (Util.battlePortraits)
				{
					String key = "system_4_" + recipe.stats[0];
					ResourceCache.putImage(Util.loadImage("/system/4_" + recipe.stats[0] + ".png"), key);
				}
			}
		}

		// Raised for the whole fight. finishBattle lowers it again.
		canvas.scene.blockers++;
		int y = 0;
		int enemyIndex = 0;
		int partyIndex = 0;
		for (int k = 0; k < units.count; k++)
		{
			Actor actor;
			// The tile height is used as the sprite's size when spacing the sprites across the
			// row.
			int size = ResourceCache.getFrames((actor = (Actor)units.peekAt(k)).spriteName).getTileHeight();
			if (actor.enemy)
			{
				y = 36;
				// Only the middle of three is shifted, by Util.middleOffset.
				if (enemyCount == 3 && enemyIndex == 1)
				{
					y += Util.middleOffset;
				}
				// 218 px is shared equally between the actors of a side. A sprite narrower than
				// its column is centred. With two enemies and height 40, the column is 109, the
				// offset is 34 and screenX is 106, then 215.
				int offset = 218 / enemyCount > size ? (218 / enemyCount - size) / 2 : 218 / enemyCount - size;
				actor.screenX = (12 + 20) + 218 / enemyCount * enemyIndex + offset + size;
				actor.screenY = y;
				enemyIndex++;
			}
			else
			{
				// Party members stand in the row at y 190, enemies in the row at y 36. In a side
				// of three, the middle actor is pulled toward the centre.
				y = 190;
				if (partyCount == 3 && partyIndex == 1)
				{
					y -= Util.middleOffset;
				}
				int offset = 218 / partyCount > size ? (218 / partyCount - size) / 2 : 218 / partyCount - size;
				actor.screenX = (12 + 20) + 218 / partyCount * partyIndex + offset + size;
				actor.screenY = y;
				partyIndex++;
			}
		}

		// The full panel is painted once into the map buffer, so paint only has to redraw the
		// changing values over it.
		drawPanel(canvas.map.bufferGraphics[0], false);
		canvas.sound.play(1, -1);
	}

	/**
	 * With valuesOnly false it draws the panel frame, each member's portrait or sprite, the labels
	 * and the right-hand numbers. With valuesOnly true it draws only the left-hand numbers.
	 * escaped forces both. It also sets panelTop, which paint relies on after the first call from
	 * onEnter.
	 */
	private void drawPanel(Graphics graphics, boolean valuesOnly)
	{
		if (!valuesOnly || escaped)
		{
			SpriteSheet panel = ResourceCache.getFrames("system_0");
			panelTop = 320 - panel.getTileHeight();
			panel.drawImage(graphics, 0, panelTop);
		}
		int slot  = 0;
		int x = 3;
		for (int i = 0; i < units.count; i++)
		{
			Actor actor;
			if (!(actor = (Actor)units.peekAt(i)).enemy)
			{
				if (!valuesOnly || escaped)
				{
					if (!Util.battlePortraits)
					{
						graphics.setColor(110, 50, 24);
						graphics.setClip(0, 0, 240, 320);
						SpriteSheet sprite = ResourceCache.getFrames(actor.spriteName);
						sprite.drawTile(graphics, 0, x - 2, panelTop + 45 - sprite.getTileHeight());
					}
					else
					{
						SpriteSheet portrait = ResourceCache.getFrames("system_4_" + portraitIds[slot]);
						portrait.drawImage(graphics, x + (66 - portrait.getTileWidth()) / 2, panelTop + 12);
					}
					SpriteSheet labels = ResourceCache.getFrames("system_1");
					labels.drawImage(graphics, x, panelTop + 45);
					// For each member, stats 2 and 4 (index 3) go on the right, after separator
					// tile 10, and stats 3 and 5 (index 0) go on the left in the block below.
					Util.drawNumber(graphics, "system_5", x + 41, panelTop + 45, actor.getStat(2, 3), false);
					ResourceCache.getFrames("system_5").drawTile(graphics, 10, x + 23, panelTop + 45 + 1);
					Util.drawNumber(graphics, "system_5", x + 41, panelTop + 56, actor.getStat(4, 3), false);
					ResourceCache.getFrames("system_5").drawTile(graphics, 10, x + 23, panelTop + 56 + 1);
				}
				if (escaped || valuesOnly)
				{
					Util.drawNumber(graphics, "system_5", x + 23, panelTop + 45, actor.getStat(3, 0), false);
					Util.drawNumber(graphics, "system_5", x + 23, panelTop + 56, actor.getStat(5, 0), false);
				}
				slot++;
				// Each party member gets a 66 px slot. The first starts at x 3 and later ones at 1 +
				// 66 × slot.
				x = 1 + 66 * slot;
			}
		}
	}

	public final void update()
	{
		// While the battle is finished, a menu is open or an actor is still animating, only
		// animations advance. animating stays set until no actor is busy, so the next turn
		// waits for every animation.
		if (finished || actingUnit != null || animating)
		{
			if (actingUnit != null)
			{
				handleMenuAction();
			}
			animating = false;
			for (int i = 0; i < units.count; i++)
			{
				Actor actor;
				(actor = (Actor)units.peekAt(i)).update();
				if (actor.actionActive)
				{
					animating = true;
				}
			}

			return;
		}
		// Recount both sides: an actor that has died or fled is removed once, and one that is
		// alive again and not fled is counted again. This lets a revived actor rejoin and makes a
		// revived enemy visible again.
		Actor actor;
		for (int j = 0; j < units.count; j++)
		{
			if ((actor = (Actor)units.peekAt(j)).counted && (actor.dead || actor.fled))
			{
				actor.counted = false;
				actor.decayStatus(true);
				if (actor.enemy)
				{
					actor.visible = false;
					enemyCount--;
				}
				else
				{
					actor.pose = 6;
					partyCount--;
				}
			}
			if (!actor.dead && !actor.counted && !actor.fled)
			{
				actor.counted  = true;
				if (actor.enemy)
				{
					actor.visible = true;
					enemyCount++;
				}
				else
				{
					partyCount++;
				}
			}
		}

		// Once either side is empty the battle ends. resultShown keeps later updates from running
		// finishBattle again before release.
		if (partyCount <= 0 || enemyCount <= 0)
		{
			if (!resultShown)
			{
				resultShown = true;
				finishBattle();
			}
			return;
		}
		// Advance the ring to the next actor, skipping the dead, the fled and any with
		// statusEffects[11] negative. Every time the ring comes back to the first actor, each
		// actor's statuses decay once.
		do
		{
			if ((actor = (Actor)units.next()) == units.peekAt(0))
			{
				for (int k = 0; k < units.count; k++)
				{
					((Actor)units.peekAt(k)).decayStatus(false);
				}

			}
		} while (actor.dead || actor.fled || actor.statusEffects[11] < 0);
		// Enemies act on their own; party members open the command menu.
		if (actor.enemy)
		{
			chooseEnemyAction(actor);
		}
		else
		{
			menu.resetNavigation();
			actingUnit = actor;
			actingUnit.acting = true;
		}
		actionCounter = 0;
	}

	/**
	 * Sets finished, restarts the saved track, frees the battle's sheets and clears the ring. It
	 * also resets the counts and flags, so the next battle starts again from addUnit.
	 */
	public final void release()
	{
		animTick = 0;
		finished = true;
		commandList = null;
		magicList = null;
		itemList = null;
		targetList = null;
		menu = null;
		canvas.map.bufferReused = true;
		canvas.sound.stop();
		canvas.sound.play(savedTrack, savedLoops);
		mapData = null;
		savedTrack = -1;
		savedLoops = -1;
		ResourceCache.removeFrames("system_2");
		ResourceCache.removeFrames("system_4");
		ResourceCache.removeFrames("system_1");
		ResourceCache.removeFrames("system_8");
		ResourceCache.removeFrames("system_0");
		ResourceCache.removeFrames("system_6");
		ResourceCache.removeFrames("system_7");
		for (int i = 0; i < units.count; i++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(i)).leveledUp)
			{
				// A member who levelled up in finishBattle has stat 3 rewritten from stat 2 and
				// stat 5 from stat 4 (index 3).
				actor.setStat(3, 0, actor.getStat(2, 3), true);
				actor.setStat(5, 0, actor.getStat(4, 3), true);
				actor.leveledUp = false;
			}
			ResourceCache.removeFrames(actor.spriteName);
			ResourceCache.removeFrames(actor.loadedEffect);
		}

		if (Util.battlePortraits)
		{
			for (int j = 0; j < Util.maxParty; j++)
			{
				if(portraitIds[j] != -1)
				{
					ResourceCache.removeFrames("system_4_" + portraitIds[j]);
				}
			}
		}
		if(mapPicId != 0)
		{
			ResourceCache.removeFrames("/mappic_" + mapPicId);
		}
		portraitIds    = null;
		// Clearing the ring and zeroing both counts means addUnit sets unitIndex again from 0 for
		// the next battle.
		units.clear();
		partyCount   = 0;
		enemyCount   = 0;
		escaped     = false;
		resultShown = false;
		finished    = false;
	}

	/**
	 * unitIndex is the actor's position in the ring when it is added. markTargets, pickRandomUnit
	 * and startAction targets all identify actors by it. Setting counted here stops update from
	 * counting the actor a second time.
	 */
	public final void addUnit(Actor actor)
	{
		actor.counted = true;
		actor.unitIndex  = units.count;
		if(actor.enemy)
		{
			enemyCount++;
		}
		else
		{
			partyCount++;
		}
		actor.decayStatus(true);
		actor.counted = true;
		actor.fled   = false;
		units.offer(actor);
	}

	/**
	 * Does nothing until the dialog has finished. A result of 2 is acted on as a choice in each
	 * list. In the target list, values below 2 only refresh the highlights and 3 clears them.
	 */
	private void handleMenuAction()
	{
		if (!(canvas.scene.dialog.isFinished()))
		{
			return;
		}
		int result;
		if ((result = menu.handleInput()) == 2 && menu.listIndex == 1)
		{
			if (menu.cursor == 0)
			{
				collectTargets(targetList, true, false);
			}
			if (menu.cursor == 1 || menu.cursor == 2)
			{
				if (menu.cursor == 1)
				{
					// A negative statusEffects[12] blocks magic with message 9. pendingAction is
					// set to 0 in every case where the next list would be blocked or empty.
					if (actingUnit.statusEffects[12] < 0)
					{
						canvas.scene.showMessage(-1, Util.messages[9], null, true);
						menu.pendingAction = 0;
					}
					else if (actingUnit.skills.length >= 1)
					{
						ResourceCache.selectItemList(actingUnit.skills, magicList, 4);
						// Skills whose params[2] is above the actor's stat 5 are dropped. k--
						// revisits the index after a removal, so removing entry 1 then checks the
						// element that moved up into position 1.
						for (int k = 0; k < magicList.size(); k++)
						{
							if (((Item)magicList.elementAt(k)).params[2] > actingUnit.getStat(5, 0))
							{
								magicList.removeElementAt(k--);
							}
						}

						if (magicList.size() < 1)
						{
							canvas.scene.showMessage(-1, Util.messages[11], null, true);
							menu.pendingAction = 0;
						}
					}
					else
					{
						canvas.scene.showMessage(-1, Util.messages[10] + Util.magicLabel, null, true);
						menu.pendingAction = 0;
					}
				}
				else
				{
					ResourceCache.selectItems(usableKinds, itemList, 4);
				}
			}
			if (menu.cursor == 3)
			{
				// Escape is possible only in mode 1 and is chance-based. On success every living
				// party member is forced to action 9, running away.
				if (canvas.scene.fightMode == 1 && Util.randomInt(100) <= Util.escapeChance)
				{
					actingUnit.acting = false;
					actingUnit = null;
					escaped = true;
					for (int k1 = 0; k1 < units.count; k1++)
					{
						Actor unit;
						if (!(unit = (Actor)units.peekAt(k1)).enemy && !unit.dead)
						{
							unit.enqueueCommand(9, 0, 0, 0);
							unit.nextCommand();
						}
					}

				}
				else
				{
					// A failed escape closes the menu and clears actingUnit, so the next update
					// moves on to the next turn.
					actingUnit.acting = false;
					actingUnit = null;
					canvas.scene.showMessage(-1, Util.messages[12], null, true);
				}
			}
		}
		if ((menu.listIndex == 2 || menu.listIndex == 3) && result == 2)
		{
			Item item = (Item)menu.selected;
			int code = menu.listIndex == 2 ? item.kind - 20 : item.kind;
			// The normalised code packs the target filter. Above 3 lists enemies,
			// otherwise the party. A value of 2 or 3 mod 4 lists defeated actors. So 2 gives
			// defeated party members and 5 gives living enemies.
			boolean found = collectTargets(targetList, code > 3, code % 4 > 1);
			if (found == false)
			{
				canvas.scene.showMessage(-1, Util.messages[11], null, true);
				menu.pendingAction = 0;
			}
		}
		if (menu.listIndex == 4)
		{
			// source 0 is treated as the plain attack. Larger values take their magic or item
			// entry from entryAt(1).
			int source = menu.listAt(1);
			if (result < 2)
			{
				if (source == 0)
				{
					markTargets(((Actor)menu.selected).unitIndex, false);
				}
				if (source > 0)
				{
					Item item = (Item)menu.entryAt(1);
					// listIndex is 4 here, so code is the raw kind. That is why the checks below
					// list both raw magic kinds (21, 23, 25) and item kinds.
					int code = menu.listIndex == 2 ? item.kind - 20 : item.kind;
					int target = ((Actor)menu.selected).unitIndex;
					// Odd codes target a whole side. markTargets reads -1 as the whole party and -2
					// as every enemy.
					if (code == 1 || code == 3 || code == 21 || code == 23)
					{
						target = -1;
					}
					else if (code == 5 || code == 25)
					{
						target = -2;
					}
					markTargets(target, code % 4 > 1);
				}
			}
			if (result == 2)
			{
				// The highlights are cleared before acting. For an entry, the command is source +
				// 1: magic (source 1) gives 2 and an item (source 2) gives 3.
				markTargets(-3, false);
				if ((source = menu.cursorAt(2)) == 0)
				{
					actingUnit.startAction(1, units, ((Actor)menu.selected).unitIndex, false, 0);
				}
				if (source > 0)
				{
					Item item = (Item)menu.entryAt(1);
					// Example: magic of kind 23 gives code 3. The code is odd and not above 3, so
					// the target is -1, the whole party, and since 3 % 4 > 1 the dead flag is set.
					int code = source == 1 ? item.kind - 20 : item.kind;
					int target = ((Actor)menu.selected).unitIndex;
					if (code % 2 == 1)
					{
						target = code > 3 ? -2 : -1;
					}
					actingUnit.startAction(source + 1, units, target, code % 4 > 1, item.id);
				}
				actingUnit.acting = false;
				actingUnit = null;
			}
			if (result == 3)
			{
				markTargets(-3, false);
			}
		}
	}

	/**
	 * Returns true while the dialog is still running or the menu is at depth 1. Otherwise it
	 * scrolls the menu up by 15 and returns false.
	 */
	public final boolean paintDialog(Graphics graphics)
	{
		if (!(canvas.scene.dialog.isFinished()))
		{
			return true;
		}
		if (menu.depth == 1)
		{
			return true;
		}
		menu.scroll -= 15;
		return false;
	}

	/**
	 * Returns true for every row in lists 2 and 3, drawing the rows that hold an Item, and returns
	 * false for the other lists.
	 */
	public final boolean paintItemCell(Graphics graphics,int index, Object entry, int x, int y)
	{
		if (menu.listIndex == 2 || menu.listIndex == 3)
		{
			if (!(entry instanceof Item))
			{
				return true;
			}
			Item item = (Item)entry;
			int iconBounds[] = Util.drawItemIcon(graphics, x, y, item);
			// The vertical offsets of the number and icon.
			int numberOffset = 5;
			int iconOffset = 4;
			int left = iconBounds[0];
			int iconWidth = iconBounds[2];
			String name = item.name;
			int width = Util.measureWidth(name);
			// The name is centred in the 154 px left after the icon and a 12 px margin. With an
			// icon 20 wide and a name 60 wide, textX is left + 20 + 31.
			int textX = left + iconWidth + (154 - iconWidth - 12 - width) / 2;
			Util.drawText(graphics, name, textX, y);
			if (menu.listIndex == 2)
			{
				Util.drawNumber(graphics, "system_11", x + 154, y + numberOffset, item.params[2], false);
				ResourceCache.getFrames("system_12").drawTile(graphics, 1, x + 180 - 25, y + iconOffset);
			}
			if (menu.listIndex == 3)
			{
				byte count;
				// A count of 0 or less is shown as 1.
				if ((count = item.count) <= 0)
				{
					count = 1;
				}
				Util.drawNumber(graphics, "system_11", x + 165, y + numberOffset, count, false);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Otherwise the enemy walks its skills in a cycle through nextSkill. A skill id of 0 means
	 * plain action 1 on a random living party member.
	 */
	private void chooseEnemyAction(Actor actor)
	{
		// In mode 1 the actor takes action 9 with a percent chance of Util.enemyFleeChance.
		if (canvas.scene.fightMode == 1 && Util.randomInt(100) < Util.enemyFleeChance)
		{
			actor.enqueueCommand(9, 0, 0, 0);
			actor.nextCommand();
		}
		else
		{
			short skillId = actor.skills[actor.nextSkill];
			int command = skillId == 0 ? 1 : 2;
			int target = pickRandomUnit(false);
			if (command == 2)
			{
				Item item;
				// Skill use needs known info, a cost below stat 5 and statusEffects[12] not negative.
				// Otherwise it falls back to action 1 on the random target.
				if ((item = ResourceCache.getItemInfo(skillId)) != null && item.params[2] < actor.getStat(5, 0) && actor.statusEffects[12] >= 0)
				{
					// Odd codes hit a whole side: above 21 the party (-1), otherwise the enemies (-2).
					if (item.kind > 21)
					{
						target = item.kind % 2 == 1 ? -1 : pickRandomUnit(false);
					}
					else
					{
						target = item.kind % 2 == 1 ? -2 : pickRandomUnit(true);
					}
				}
				else
				{
					command = 1;
				}
			}
			// Wraps around, so with three skills the index goes 0, 1, 2, 0.
			actor.nextSkill = ++actor.nextSkill % actor.skills.length;
			actor.startAction(command, units, target, false, skillId);
		}
		// Set on every path, so update lets the chosen action play out before it picks another
		// actor.
		animating = true;
	}

	/**
	 * Lowers the blocker count raised in onEnter, then queues the scene commands for the outcome.
	 */
	private void finishBattle()
	{
		canvas.scene.blockers--;
		if (escaped || partyCount > 0 || canvas.scene.lossEndsGame == 0)
		{
			canvas.scene.runCommands(new String[]{ "stage", String.valueOf(4), "0" }, true);
		}
		// A lost fight ends the game, unless the fight's stage is 0: then the script goes on and
		// reads the loss through "result".
		if (escaped == false && partyCount == 0 && canvas.scene.lossEndsGame != 0)
		{
			canvas.scene.runCommands(new String[]{ "reset" }, true);
		}
		if (escaped)
		{
			canvas.scene.messageState = 0;
			canvas.scene.runCommands(new String[]{ "info", Util.messages[1] }, true);
			return;
		}
		if (partyCount > 0)
		{
			canvas.scene.messageState = 1;
			int expGain = 0;
			int coinGain = 0;
			int enemiesLeft = 0;
			int enemyLevels = 0;
			IntStack drops = new IntStack(20);
			int expMultiplier = 1;
			int coinMultiplier = 1;
			// Every enemy that has not fled adds its stats 0, 1 and 11 to the totals, and defeated
			// enemies count as well.
			for (int i = 0; i < units.count; i++)
			{
				Actor actor;
				if ((actor = (Actor)units.peekAt(i)).enemy && !actor.fled)
				{
					enemiesLeft++;
					enemyLevels += actor.getStat(0, 0);
					expGain += actor.getStat(1, 0);
					coinGain += actor.getStat(11, 0);
					// drops holds pairs of item id and percent chance. Each pair gets one roll,
					// and each hit pushes the id once.
					for (int d = 0; actor.drops != null && d < actor.drops.length; d += 2)
					{
						if (Util.randomInt(100) < actor.drops[d + 1])
						{
							drops.push(actor.drops[d]);
						}
					}
				}
				if (!actor.enemy && !actor.dead)
				{
					// One surviving party member with statusEffects[50] doubles exp, and one with
					// statusEffects[51] doubles the coin gain. They do not stack beyond 2.
					if (actor.statusEffects[50] > 0)
					{
						expMultiplier = 2;
					}
					if (actor.statusEffects[51] > 0)
					{
						coinMultiplier = 2;
					}
				}
			}

			for (int j = 0; j < drops.size; j++)
			{
				Item item = ResourceCache.getItemInfo(drops.get(j));
				ResourceCache.addItemCount(item.id, 1);
				canvas.scene.runCommands(new String[]{ "info", Util.messages[2] + item.name }, true);
			}

			int coinsGained = coinGain * coinMultiplier;
			canvas.scene.money = canvas.scene.money + coinsGained;
			canvas.scene.runCommands(new String[]{ "info", Util.messages[3] + coinsGained + "\\d" }, true);
			int exp = expGain * expMultiplier;
			// exp > 0 requires at least one enemy that has not fled, so enemiesLeft is never 0 at
			// the division below.
			for (int k1 = 0; k1 < units.count; k1++)
			{
				Actor member;
				if (!(member = (Actor)units.peekAt(k1)).enemy && exp > 0 && !member.dead)
				{
					int gain = exp;
					// When Util.maxSlots is positive and this unit's stat 0 differs from the enemies'
					// average by more than maxSlots, the gain drops to 1. With exp 30, stat 0 of
					// 12, an average of 5 and maxSlots 4, the gap is 7, so gain is 1.
					if (Util.maxSlots > 0 && Math.abs(member.getStat(0, 0) - enemyLevels / enemiesLeft) > Util.maxSlots)
					{
						gain = 1;
					}
					member.setStat(1, 0, gain, false);
					int expLeft;
					
					// Only one level-up is checked per battle, however large the gain. The
					// magnitude of the leftover value is written back into stat 1.
					if ((expLeft = Util.expToNextLevel(member))<= 0)
					{
						member.setStat(0, 0, 1, false);
						member.setStat(1, 0, Math.abs(expLeft), true);
						member.setStat(2, 3, Util.levelUpGains[member.rank][0], false);
						member.setStat(4, 3, Util.levelUpGains[member.rank][1], false);
						// The four stat gains per level are read from a flat table, four per rank.
						// Rank 1 reads entries 0 to 3 and rank 2 reads entries 4 to 7.
						member.setStat(6, 0, Util.levelUpStats[(member.rank - 1) * 4 + 0], false);
						member.setStat(7, 0, Util.levelUpStats[(member.rank - 1) * 4 + 1], false);
						member.setStat(8, 0, Util.levelUpStats[(member.rank - 1) * 4 + 2], false);
						member.setStat(9, 0, Util.levelUpStats[(member.rank - 1) * 4 + 3], false);
						for (int i2 = 0; i2 < Util.levelRewards.size(); i2++)
						{
							// Each row is {item id, kind, level, unitId}. Kind 0 equips the
							// item and kind 1 adds it to the inventory.
							int[] reward = (int[])Util.levelRewards.elementAt(i2);
							if (member.getStat(0, 0) == reward[2] && member.unitId == reward[3])
							{
								String itemName = ResourceCache.getItemInfo(reward[0]).name;
								switch (reward[1])
								{
								default:
									break;

								case 0: 
									canvas.scene.runCommands(new String[] {"info"
											, member.name + Util.messages[4] + "\n" + itemName
											}, true);
									canvas.scene.equipItem(member.unitId, reward[0]);
									break;

								case 1: 
									canvas.scene.runCommands(new String[]{ "info", member.name + Util.messages[5] + "\n" + itemName }, true);
									ResourceCache.addItemCount(reward[0], 1);
									break;
								}
							}
						}

						// release reads this flag to rewrite stats 3 and 5 once the battle is
						// over.
						member.leveledUp = true;
						canvas.scene.runCommands(new String[]{ "info", member.name + Util.messages[6] }, true);
					}
					canvas.scene.runCommands(new String[]{ "info", member.name + Util.messages[7] + gain }, true);
				}
			}

			return;
		}
		else
		{
			canvas.scene.messageState = 0;
			canvas.scene.runCommands(new String[] {"info", Util.messages[8]}, true);
			return;
		}
	}

	/**
	 * Rebuilds the list with the actors of the chosen side and dead state that have not fled,
	 * resetting each one's hitCount. It reports whether any actor matched.
	 */
	private boolean collectTargets(Vector list, boolean enemies, boolean dead)
	{
		list.removeAllElements();
		for (int i = 0; i < units.count; i++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(i)).enemy == enemies && actor.dead == dead && !actor.fled)
			{
				actor.hitCount = 0;
				list.addElement(actor);
			}
		}

		if (list.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Draws n below the side's count and returns the n-th living actor of that side in ring order.
	 * With n 1 and living members A and B, A lowers n to 0 and B is returned. If no actor
	 * qualifies it returns -1.
	 */
	private int pickRandomUnit(boolean enemies)
	{
		int n = Util.randomInt(enemies ? enemyCount : partyCount);
		for (int j = 0; j < units.count; j++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(j)).enemy == enemies && !actor.dead && n-- <= 0)
			{
				return actor.unitIndex;
			}
		}

		return -1;
	}

	/**
	 * Keys act only while the command list is showing.
	 */
	public final void onKey(int keyCode)
	{
		if (menu.listIndex != 1)
		{
			return;
		}
		int action;
		// Left moves the command cursor back one and right moves it forward.
		if ((action = mapKey(keyCode)) == Canvas.LEFT)
		{
			menu.moveCursor(-1);
			return;
		}
		if (action == Canvas.RIGHT)
		{
			menu.moveCursor(1);
		}
	}

	/**
	 * Reads the width, the height and one skipped byte, then width times height tile bytes. At
	 * most 240 columns and 320 rows of tiles are drawn into the buffer, and a tile byte of 0 or
	 * less is left blank.
	 */
	public final void loadMap(DataInputStream in)
	{
		try
		{
			mapWidth = in.readInt();
			mapHeight = in.readInt();
			in.readByte();
			int cols = mapWidth;
			int rows = mapHeight;
			if (mapWidth > 240)
			{
				cols = 240;
			}
			if (mapHeight > 320)
			{
				rows = 320;
			}
			int size = mapHeight * mapWidth;
			mapData = null;
			mapData = new byte[size];
			in.read(mapData, 0, mapWidth * mapHeight);
			tiles = null;
			// A negative id requests a dedicated picture. It is stored positive so release can remove
			// it.
			if (mapPicId < 0)
			{
				mapPicId = -mapPicId;
				ResourceCache.loadFramesSized("/mappic_" + mapPicId, Util.cellSize, Util.cellSize);
				tiles = ResourceCache.getFrames("/mappic_" + mapPicId);
			}
			else
			{
				tiles = ResourceCache.getFrames(tileSheet);
			}
			int y = 0;
			int x = 0;
			for (int row = 0; row < rows; row++)
			{
				x = 0;
				int rowStart = row * mapWidth;
				for (int col = 0; col < cols; col++)
				{
					byte tile;
					if ((tile = mapData[rowStart + col]) > 0)
					{
						tiles.drawTile(canvas.map.bufferGraphics[0], tile, x, y);
					}
					x += Util.cellSize;
				}

				y += Util.cellSize;
			}

			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}

	/**
	 * If finished is set it paints black. Otherwise it draws the buffered background, the actors,
	 * the panel values, the four command icons and, while a member is choosing, the menu.
	 */
	public final void paint(Graphics graphics)
	{
		try
		{
			animTick++;
			if (animTick % 4 == 0)
			{
				animTick = 0;
			}
			graphics.setColor(0, 0, 0);
			graphics.setClip(0, 0, 240, 320);
			if (finished)
			{
				graphics.fillRect(0, 0, 240, 320);
				return;
			}
			graphics.drawImage(canvas.map.buffer[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			for (int j = 0; j < units.count; j++)
			{
				((Actor)units.peekAt(j)).draw(graphics);
			}

			drawPanel(graphics, true);
			int cursor = menu.cursorAt(menu.depth - 1);
			for (int k = 0; k < 4; k++)
			{
				ResourceCache.getFrames("system_2").drawTile(graphics, k, 195, panelTop + 3 + k * 20);
				if (k == cursor)
				{
					ResourceCache.getFrames("system_9").drawImage(graphics, 177 + animTick, panelTop + 8 + k* 20);
				}
			}

			graphics.setClip(0, 0, 240, 320);
			if (actingUnit != null)
			{
				Item item;
				// An odd normalised code marks an entry that targets a whole side, so the menu
				// highlights every target.
				if (menu.listIndex == 4 && ((item = (Item)menu.entryAt(1)).kind > 20 ? item.kind - 20
						: item.kind) % 2 == 1)
				{
					menu.highlightAll = true;
				}
				if (menu.listIndex == 2 || menu.listIndex == 3)
				{
					menu.paint(this, graphics, 5, 180);
				}
				else
				{
					menu.paint(this, graphics, 3, -1);
				}
			}

			actionCounter++;
			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}

	// -1 marks every party member, -2 every enemy, any other value the unit with that index
	private void markTargets(int target, boolean dead)
	{
		for (int j = 0; j < units.count; j++)
		{
			Actor actor = (Actor)units.peekAt(j);
			// -3 matches no actor, because every unitIndex is 0 or more, so passing it clears
			// every highlight.
			if (target == -1 && !actor.enemy || target == -2 && actor.enemy || target == actor.unitIndex)
			{
				// An actor that matches the target but not the dead state keeps its previous
				// highlight.
				if (actor.dead == dead)
				{
					actor.highlighted = true;
				}
			}
			else
			{
				actor.highlighted = false;
			}
		}

	}

}
