package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen
{

	private int mapHeight;
	private int  actionCounter;
	private boolean finished;
	private boolean resultShown;
	private boolean escaped;
	private boolean pendingRefresh;
	public  int  savedTrack;
	public  int  savedLoops;
	public  int mapPicId;
	private int mapWidth;
	private int mapTop;
	private int   animTick;
	private int[] imageIds;
	private byte[] mapData;
	private Actor selectedUnit;
	public  String mapPath;
	private RingBuffer units;
	private SpriteSheet mapImage;
	private int unitCount;
	public  final short[] turnOrder;
	private Vector itemList;
	private int heroCount;
	private Vector abilityList;
	private Vector targetList;
	private Vector commandList;
	private MenuNavigator menu;

	
	public BattleScreen()
	{
		mapData        = null;
		imageIds       = null;
		mapPicId       = 0;
		turnOrder      = new short[]{0, 1, 2, 3, 4, 5};
		units          = new RingBuffer(10);
		commandList    = null;
		targetList     = null;
		abilityList    = null;
		itemList       = null;
		menu           = null;
		savedTrack         = -1;
		savedLoops         = -1;
	}

	public final void onEnter()
	{
		imageIds    = new int[Util.maxParty];
		commandList = new Vector(4);
		targetList  = new Vector();
		abilityList = new Vector();
		itemList    = new Vector(6);
		// Menu list positions: 1 commands, 2 targetList, 3 abilityList, 4 itemList (actors).
		// handleMenuAction and paintItemCell test listIndex against these.
		menu 		= new MenuNavigator(new Vector[] { null, commandList, targetList, abilityList, itemList });
		// Four commands with ids 4, 2, 3, 0. Their positions 0 to 3 are the subIndex values
		// handled in handleMenuAction.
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
		int i = 0;
		if(Util.battlePortraits)
		{
			// With battlePortraits, unused slots stay -1 so release skips them when removing images.
			for (int k = 0; k < Util.maxParty; k++)
			{
				imageIds[k] = -1;
			}
		}
		for (int j = 0; j < units.count; j++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(j)).mirrored)
			{
				ResourceCache.loadFrames(actor.spriteName);
			}
			else
			{
				ResourceCache.loadAnimatedFrames(actor.spriteName, 7);
				Recipe recipe  = ResourceCache.getRecipe(actor.unitId);
				// One slot per non-hero actor, so their number must stay within Util.maxParty.
				imageIds [i++] = recipe.requirements[0]; 
				if (Util.battlePortraits)
				{
					String s = new StringBuffer().append("system_4_").append(recipe.requirements[0]).toString();
					ResourceCache.putImage(Util.loadImage(new StringBuffer().append("/system/4_").append(recipe.requirements[0]).append(".png").toString()), s);
				}
			}
		}

		// Decremented again in finishBattle.
		canvas.scene.blockers++;
		int curWidth = 0;
		int curPlayer = 0;
		int unitIndex = 0;
		for (int k = 0; k < units.count; k++)
		{
			Actor actor;
			int textWidth = ResourceCache.getFrames((actor = (Actor)units.peekAt(k)).spriteName).getTileHeight();
			if (actor.mirrored)
			{
				curWidth = 36;
				// Only the middle of three is shifted, by Util.middleOffset.
				if (heroCount == 3 && curPlayer == 1)
				{
					curWidth += Util.middleOffset;
				}
				// 218 px is shared equally between the actors of a side. A sprite narrower than
				// its column is centred. With two heroes and height 40, the column is 109, the
				// offset is 34 and labelX is 106, then 215.
				int offset = 218 / heroCount > textWidth ? (218 / heroCount - textWidth) / 2 : 218 / heroCount - textWidth;
				actor.screenX = (12 + 20) + 218 / heroCount * curPlayer + offset + textWidth;
				actor.screenY = curWidth;
				curPlayer++;
			}
			else
			{
				curWidth = 190;
				if (unitCount == 3 && unitIndex == 1)
				{
					curWidth -= Util.middleOffset;
				}
				int j2 = 218 / unitCount > textWidth ? (218 / unitCount - textWidth) / 2 : 218 / unitCount - textWidth;
				actor.screenX = (12 + 20) + 218 / unitCount * unitIndex + j2 + textWidth;
				actor.screenY = curWidth;
				unitIndex++;
			}
		}

		// Static parts are baked into the offscreen tile image once. paint then overlays only the
		// changing values.
		drawUnits(canvas.map.bufferGraphics[0], false);
		canvas.sound.play(1, -1);
	}

	private void drawUnits(Graphics graphics, boolean flag)
	{
		// The full panel is drawn on the first call and after an escape. Otherwise only the
		// current values are redrawn.
		if (!flag || escaped)
		{
			SpriteSheet spritesheet = ResourceCache.getFrames("system_0");
			// The panel is anchored to the bottom of the 320 px screen.
			mapTop = 320 - spritesheet.getTileHeight();
			spritesheet.drawImage(graphics, 0, mapTop);
		}
		int idx  = 0;
		int xStart = 3;
		for (int i = 0; i < units.count; i++)
		{
			Actor actor;
			if (!(actor = (Actor)units.peekAt(i)).mirrored)
			{
				if (!flag || escaped)
				{
					if (!Util.battlePortraits)
					{
						graphics.setColor(110, 50, 24);
						graphics.setClip(0, 0, 240, 320);
						SpriteSheet spritesheet1;
						(spritesheet1 = ResourceCache.getFrames(actor.spriteName)).
						drawTile(graphics, 0, xStart - 2, mapTop + 45 - spritesheet1.getTileHeight());
					}
					else
					{
						SpriteSheet spritesheet2;
						(spritesheet2 = ResourceCache.getFrames(new StringBuffer().append("system_4_").append(imageIds[idx]).toString())).
						drawImage(graphics, xStart + (66 - spritesheet2.getTileWidth()) / 2, mapTop + 12);
					}
					SpriteSheet sprite1 = ResourceCache.getFrames("system_1");
					sprite1.drawImage(graphics, xStart, mapTop + 45);
					Util.drawNumber(graphics, "system_5", xStart + 41, mapTop + 45, actor.getStat(2, 3), false);
					ResourceCache.getFrames("system_5").drawTile(graphics, 10, xStart + 23, mapTop + 45 + 1);
					Util.drawNumber(graphics, "system_5", xStart + 41, mapTop + 56, actor.getStat(4, 3), false);
					ResourceCache.getFrames("system_5").drawTile(graphics, 10, xStart + 23, mapTop + 56 + 1);
				}
				if (escaped || flag)
				{
					Util.drawNumber(graphics, "system_5", xStart + 23, mapTop + 45, actor.getStat(3, 0), false);
					Util.drawNumber(graphics, "system_5", xStart + 23, mapTop + 56, actor.getStat(5, 0), false);
				}
				idx++;
				// Each non-hero gets a 66 px slot. The first starts at x 3 and later ones at 1 +
				// 66 × slot.
				xStart = 1 + 66 * idx;
			}
		}
	}

	public final void update()
	{
		// While the battle is finished, a menu is open or an actor is still animating, only
		// animations advance. pendingRefresh stays set until no actor is busy, so the next turn
		// waits for every animation.
		if (finished || selectedUnit != null || pendingRefresh)
		{
			if (selectedUnit != null)
			{
				handleMenuAction();
			}
			pendingRefresh = false;
			for (int i = 0; i < units.count; i++)
			{
				Actor actor;
				(actor = (Actor)units.peekAt(i)).update();
				if (actor.actionActive)
				{
					pendingRefresh = true;
				}
			}

			return;
		}
		Actor actor;
		// Reconciles the side counts. Actors that became defeated or fled leave the count, and
		// ones no longer defeated or fled rejoin it.
		for (int j = 0; j < units.count; j++)
		{
			if ((actor = (Actor)units.peekAt(j)).selected && (actor.dead || actor.finished))
			{
				actor.selected = false;
				actor.decayStatus(true);
				if (actor.mirrored)
				{
					actor.visible = false;
					heroCount--;
				}
				else
				{
					actor.animState = 6;
					unitCount--;
				}
			}
			if (!actor.dead && !actor.selected && !actor.finished)
			{
				actor.selected  = true;
				if (actor.mirrored)
				{
					actor.visible = true;
					heroCount++;
				}
				else
				{
					unitCount++;
				}
			}
		}

		// Either side at zero ends the battle. resultShown keeps finishBattle to a single call.
		if (unitCount <= 0 || heroCount <= 0)
		{
			if (!resultShown)
			{
				resultShown = true;
				finishBattle();
			}
			return;
		}
		do
		{
			// Wrapping back to the first actor starts a new round, so every actor is reset first.
			if ((actor = (Actor)units.next()) == units.peekAt(0))
			{
				for (int k = 0; k < units.count; k++)
				{
					Actor actor1;
					(actor1 = (Actor)units.peekAt(k)).decayStatus(false);
				}

			}
		} while (actor.dead || actor.finished || actor.statusEffects[11] < 0);
		// Hero-flagged actors act on their own; the others open the command menu.
		if (actor.mirrored)
		{
			chooseEnemyAction(actor);
		}
		else
		{
			menu.resetNavigation();
			selectedUnit = actor;
			selectedUnit.showHud = true;
		}
		actionCounter = 0;
	}

	public final void release()
	{
		animTick = 0;
		finished = true;
		commandList = null;
		targetList = null;
		abilityList = null;
		itemList = null;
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
			if ((actor = (Actor)units.peekAt(i)).statsChanged)
			{
				// Actors whose stats changed get stats 3 and 5 refilled from stats 2 and 4 before
				// leaving.
				actor.setStat(3, 0, actor.getStat(2, 3), true);
				actor.setStat(5, 0, actor.getStat(4, 3), true);
				actor.statsChanged = false;
			}
			ResourceCache.removeFrames(actor.spriteName);
			ResourceCache.removeFrames(actor.currentEffect);
		}

		if (Util.battlePortraits)
		{
			for (int j = 0; j < Util.maxParty; j++)
			{
				if(imageIds[j] != -1)
				{
					ResourceCache.removeFrames(new StringBuffer().append("system_4_").append(imageIds[j]).toString());
				}
			}
		}
		// A nonzero id means loadMap loaded a dedicated picture that has to be released.
		if(mapPicId != 0)
		{
			ResourceCache.removeFrames(new StringBuffer().append("/mappic_").append(mapPicId).toString());
		}
		imageIds    = null;
		units.clear();
		unitCount   = 0;
		heroCount   = 0;
		escaped     = false;
		resultShown = false;
		finished    = false;
	}

	public final void addUnit(Actor actor)
	{
		actor.selected = true;
		// The index is the actor's position in units. Targets, markTargets and pickRandomUnit
		// refer to actors by it. The ring buffer holds 10.
		actor.teamId  = units.count;
		if(actor.mirrored)
		{
			heroCount++;
		}
		else
		{
			unitCount++;
		}
		actor.decayStatus(true);
		actor.selected = true;
		actor.finished   = false;
		units.offer(actor);
	}

	private void handleMenuAction()
	{
		// Input is ignored until the transition finishes.
		if (!(canvas.scene.dialog.isFinished()))
		{
			return;
		}
		int i;
		if ((i = menu.handleInput()) == 2 && menu.listIndex == 1)
		{
			if (menu.cursor == 0)
			{
				collectUnits(itemList, true, false);
			}
			if (menu.cursor == 1 || menu.cursor == 2)
			{
				if (menu.cursor == 1)
				{
					if (selectedUnit.statusEffects[12] < 0)
					{
						canvas.scene.showMessage(-1, Util.messages[9], null, true);
						menu.pendingAction = 0;
					}
					else if (selectedUnit.equipSlots.length >= 1)
					{
						ResourceCache.selectItemList(selectedUnit.equipSlots, targetList, 4);
						for (int k = 0; k < targetList.size(); k++)
						{
							// Skills costing more than the current stat 5 are dropped. k--
							// rechecks the element shifted into place.
							if (((Item)targetList.elementAt(k)).bonuses[2] > selectedUnit.getStat(5, 0))
							{
								targetList.removeElementAt(k--);
							}
						}

						if (targetList.size() < 1)
						{
							canvas.scene.showMessage(-1, Util.messages[11], null, true);
							// Zero is set whenever the submenu would be empty or unavailable.
							menu.pendingAction = 0;
						}
					}
					else
					{
						canvas.scene.showMessage(-1, new StringBuffer().append(Util.messages[10]).append(Util.magicLabel).toString(), null, true);
						menu.pendingAction = 0;
					}
				}
				else
				{
					ResourceCache.selectItems(turnOrder, abilityList, 4);
				}
			}
			if (menu.cursor == 3)
			{
				// Escape is possible only in mode 1 and is chance-based. On success every living
				// hero-flagged actor is forced to action 9.
				if (canvas.scene.fightMode == 1 && Util.randomInt(100) <= Util.escapeChance)
				{
					selectedUnit.showHud = false;
					selectedUnit = null;
					escaped = true;
					for (int k1 = 0; k1 < units.count; k1++)
					{
						Actor actor4;
						if (!(actor4 = (Actor)units.peekAt(k1)).mirrored && !actor4.dead)
						{
							actor4.enqueueCommand(9, 0, 0, 0);
							actor4.nextCommand();
						}
					}

				}
				else
				{
					selectedUnit.showHud = false;
					selectedUnit = null;
					canvas.scene.showMessage(-1, Util.messages[12], null, true);
				}
			}
		}
		if ((menu.listIndex == 2 || menu.listIndex == 3) && i == 2)
		{
			Item item2 = (Item)menu.selected;
			int j = menu.listIndex == 2 ? item2.flags - 20 : item2.flags;
			// The normalised code packs the target filter. Above 3 lists hero-flagged actors,
			// otherwise the others. A value of 2 or 3 mod 4 lists defeated actors. So 2 gives
			// defeated non-heroes and 5 gives living heroes.
			boolean flag = collectUnits(itemList, j > 3, j % 4 > 1);
			if (flag == false)
			{
				canvas.scene.showMessage(-1, Util.messages[11], null, true);
				menu.pendingAction = 0;
			}
		}
		if (menu.listIndex == 4)
		{
			int l2 = menu.savedIndex(1);
			// A code below 2 only moves the cursor, so only the highlight is updated. 2 executes
			// and 3 cancels.
			if (i < 2)
			{
				if (l2 == 0)
				{
					markTargets(((Actor)menu.selected).teamId, false);
				}
				if (l2 > 0)
				{
					Item actor2 = (Item)menu.getHistoryEntry(1);
					int l = menu.listIndex == 2 ? actor2.flags - 20 : actor2.flags;
					int k3 = ((Actor)menu.selected).teamId;
					// Odd codes target a whole side. markTargets reads -1 as every non-hero and -2
					// as every hero.
					if (l == 1 || l == 3 || l == 21 || l == 23)
					{
						k3 = -1;
					}
					else if (l == 5 || l == 25)
					{
						k3 = -2;
					}
					markTargets(k3, l % 4 > 1);
				}
			}
			if (i == 2)
			{
				// No actor has index -3, so this clears every highlight.
				markTargets(-3, false);
				if ((l2 = menu.savedPosition(2)) == 0)
				{
					// Command position 0 uses action 1 on the chosen actor. The others use
					// position + 1.
					selectedUnit.startSkill(1, units, ((Actor)menu.selected).teamId, false, 0);
				}
				if (l2 > 0)
				{
					Item actor3 = (Item)menu.getHistoryEntry(1);
					int i1 = l2 == 1 ? actor3.flags - 20 : actor3.flags;
					int l1 = ((Actor)menu.selected).teamId;
					// Odd codes hit a whole side rather than the picked actor.
					if (i1 % 2 == 1)
					{
						l1 = i1 > 3 ? -2 : -1;
					}
					selectedUnit.startSkill(l2 + 1, units, l1, i1 % 4 > 1, actor3.id);
				}
				selectedUnit.showHud = false;
				selectedUnit = null;
			}
			if (i == 3)
			{
				markTargets(-3, false);
			}
		}
	}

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
		// Scrolls 15 px per call while the menu is nested.
		menu.scroll -= 15;
		return false;
	}

	public final boolean paintItemCell(Graphics graphics,int i, Object item, int j, int k)
	{
		if (menu.listIndex == 2 || menu.listIndex == 3)
		{
			if (!(item instanceof Item))
			{
				// Returning true here still counts the row as handled for lists 2 and 3.
				return true;
			}
			Item item1 = (Item)item;
			int ai[] = Util.drawItemIcon(graphics, j, k, item1);
			// These are 5 and 4, the vertical offsets of the number and icon.
			int l = Math.abs(10) / 2; 
			int i1 = Math.abs(6) / 2 + 1;
			int j1 = ai[0];
			int k1 = ai[2];
			String s = item1.name;
			int l1 = Util.measureWidth(s);
			int i2 = j1 + k1 + (154 - k1 - 12 - l1) / 2;
			Util.drawText(graphics, s, i2, k);
			if (menu.listIndex == 2)
			{
				Util.drawNumber(graphics, "system_11", j + 154, k + l, item1.bonuses[2], false);
				ResourceCache.getFrames("system_12").drawTile(graphics, 1, j + 180 - 25, k + i1);
			}
			if (menu.listIndex == 3)
			{
				byte byte0;
				// A quantity of zero or less is shown as 1.
				if ((byte0 = item1.current) <= 0)
				{
					byte0 = 1;
				}
				Util.drawNumber(graphics, "system_11", j + 165, k + l, byte0, false);
			}
			return true;
		}
		else
		{
			return false;
		}
	}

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
			short word0 = actor.equipSlots[actor.cursor];
			// Skill 0 means a plain action 1. Any other id is a skill.
			int i = word0 == 0 ? 1 : 2;
			int j = pickRandomUnit(false);
			if (i == 2)
			{
				Item item;
				// Skill use needs known info, a cost below stat 5 and stats[12] not negative.
				// Otherwise it falls back to action 1 on the random target.
				if ((item = ResourceCache.getItemInfo(word0)) != null && item.bonuses[2] < actor.getStat(5, 0) && actor.statusEffects[12] >= 0)
				{
					// Odd codes hit a whole side: above 21 the party (-1), otherwise the enemies (-2).
					if (item.flags > 21)
					{
						j = item.flags % 2 == 1 ? -1 : pickRandomUnit(false);
					}
					else
					{
						j = item.flags % 2 == 1 ? -2 : pickRandomUnit(true);
					}
				}
				else
				{
					i = 1;
				}
			}
			// The cursor advances even when the skill fell back.
			actor.cursor = ++actor.cursor % actor.equipSlots.length;
			actor.startSkill(i, units, j, false, word0);
		}
		// Makes update wait for this action's animation.
		pendingRefresh = true;
	}

	private void finishBattle()
	{
		// Balances the increment made in onEnter. It runs once per battle because of resultShown.
		canvas.scene.blockers--;
		if (escaped || unitCount > 0 || canvas.scene.lossEndsGame == 0)
		{
			canvas.scene.runCommands(new String[]{ "stage", String.valueOf(4), "0" }, true);
		}
		// A lost fight ends the game, unless the fight's stage is 0: then the script goes on and
		// reads the loss through "result".
		if (escaped == false && unitCount == 0 && canvas.scene.lossEndsGame != 0)
		{
			canvas.scene.runCommands(new String[]{ "reset" }, true);
		}
		if (escaped)
		{
			canvas.scene.messageState = 0;
			canvas.scene.runCommands(new String[]{ "info", Util.messages[1] }, true);
			return;
		}
		if (unitCount > 0)
		{
			canvas.scene.messageState = 1;
			int expRate = 0;
			int expCount = 0;
			int heroAlive = 0;
			int heroTotalExp = 0;
			IntStack itemDrops = new IntStack(20);
			int expMultiplier = 1;
			int itemMultiplier = 1;
			for (int i = 0; i < units.count; i++)
			{
				Actor actor;
				if ((actor = (Actor)units.peekAt(i)).mirrored && !actor.finished)
				{
					heroAlive++;
					heroTotalExp += actor.getStat(0, 0);
					expRate += actor.getStat(1, 0);
					expCount += actor.getStat(11, 0);
					// drops holds pairs of {item id, percent chance}, so the step is 2.
					for (int k2 = 0; actor.products != null && k2 < actor.products.length; k2 += 2)
					{
						if (Util.randomInt(100) < actor.products[k2 + 1])
						{
							itemDrops.push(actor.products[k2]);
						}
					}
				}
				if (!actor.mirrored && !actor.dead)
				{
					// One surviving non-hero with stats[50] doubles levelUp, and one with
					// stats[51] doubles the coin gain. They do not stack beyond 2.
					if (actor.statusEffects[50] > 0)
					{
						expMultiplier = 2;
					}
					if (actor.statusEffects[51] > 0)
					{
						itemMultiplier = 2;
					}
				}
			}

			for (int j = 0; j < itemDrops.size; j++)
			{
				Item item1 = ResourceCache.getItemInfo(itemDrops.get(j));
				ResourceCache.addItemCount(item1.id, 1);
				canvas.scene.runCommands(new String[]{ "info", new StringBuffer().append(Util.messages[2]).append(item1.name).toString() }, true);
			}

			int expGained = expCount * itemMultiplier;
			canvas.scene.money = canvas.scene.money + expGained;
			canvas.scene.runCommands(new String[]{ "info", new StringBuffer().append(Util.messages[3]).append(expGained).append("\\d").toString() }, true);
			int levelUp = expRate * expMultiplier;
			for (int k1 = 0; k1 < units.count; k1++)
			{
				Actor actor1;
				if (!(actor1 = (Actor)units.peekAt(k1)).mirrored && levelUp > 0 && !actor1.dead)
				{
					int k = levelUp;
					// When Util.maxSlots is positive and this unit's stat 0 differs from the hero
					// average by more than maxSlots, the gain drops to 1. With levelUp 30, stat 0
					// of 12, an average of 5 and maxSlots 4, the gap is 7, so k is 1.
					if (Util.maxSlots > 0 && Math.abs(actor1.getStat(0, 0) - heroTotalExp / heroAlive) > Util.maxSlots)
					{
						k = 1;
					}
					actor1.setStat(1, 0, k, false);
					int l1;
					
					// A result of zero or below triggers the tier reset. The overshoot, made
					// positive, is carried into stat 1.
					if ((l1 = Util.expToNextLevel(actor1))<= 0)
					{
						actor1.setStat(0, 0, 1, false);
						actor1.setStat(1, 0, Math.abs(l1), true);
						actor1.setStat(2, 3, Util.levelUpGains[actor1.rank][0], false);
						actor1.setStat(4, 3, Util.levelUpGains[actor1.rank][1], false);
						// The tables hold four entries per tier, starting at tier 1. Tier 2 reads
						// indices 4 to 7.
						actor1.setStat(6, 0, Util.levelUpStats[(actor1.rank - 1) * 4 + 0], false);
						actor1.setStat(7, 0, Util.levelUpStats[(actor1.rank - 1) * 4 + 1], false);
						actor1.setStat(8, 0, Util.levelUpStats[(actor1.rank - 1) * 4 + 2], false);
						actor1.setStat(9, 0, Util.levelUpStats[(actor1.rank - 1) * 4 + 3], false);
						for (int i2 = 0; i2 < Util.levelRewards.size(); i2++)
						{
							// Each row is {item id, kind, stat 0 value, typeId}. Kind 0 equips the
							// item and kind 1 adds it to the inventory.
							int[] ai1 = (int[])Util.levelRewards.elementAt(i2);
							if (actor1.getStat(0, 0) == ai1[2] && actor1.unitId == ai1[3])
							{
								Object obj = null;
								String s = ResourceCache.getItemInfo(ai1[0]).name;
								switch (ai1[1])
								{
								default:
									break;

								case 0: 
									canvas.scene.runCommands(new String[] {"info"
											, new StringBuffer().append(actor1.groupName).append(Util.messages[4]).append("\n").append(s).toString()
											}, true);
									canvas.scene.equipItem(actor1.unitId, ai1[0]);
									break;

								case 1: 
									canvas.scene.runCommands(new String[]{ "info", new StringBuffer().append(actor1.groupName).append(Util.messages[5]).append("\n").append(s).toString() }, true);
									ResourceCache.addItemCount(ai1[0], 1);
									break;
								}
							}
						}

						actor1.statsChanged = true;
						canvas.scene.runCommands(new String[]{ "info", new StringBuffer().append(actor1.groupName).append(Util.messages[6]).toString() }, true);
					}
					canvas.scene.runCommands(new String[]{ "info", new StringBuffer().append(actor1.groupName).append(Util.messages[7]).append(k).toString() }, true);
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

	private boolean collectUnits(Vector vector, boolean flag, boolean flag1)
	{
		// Previous contents are discarded. Returns whether any actor matched.
		vector.removeAllElements();
		for (int i = 0; i < units.count; i++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(i)).mirrored == flag && actor.dead == flag1 && !actor.finished)
			{
				actor.hitCount = 0;
				vector.addElement(actor);
			}
		}

		if (vector.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private int pickRandomUnit(boolean flag)
	{
		// The n-th matching living actor is chosen. -1 means the loop ran out.
		int i = Util.randomInt(flag ? heroCount : unitCount);
		for (int j = 0; j < units.count; j++)
		{
			Actor actor;
			if ((actor = (Actor)units.peekAt(j)).mirrored == flag && !actor.dead && i-- <= 0)
			{
				return actor.teamId;
			}
		}

		return -1;
	}

	public final void onKey(int i)
	{
		if (menu.listIndex != 1)
		{
			return;
		}
		int j;
		// A code of 2 moves the command cursor back one and 5 moves it forward.
		if ((j = mapKey(i)) == 2)
		{
			menu.moveCursor(-1);
			return;
		}
		if (j == 5)
		{
			menu.moveCursor(1);
		}
	}

	public final void loadMap(DataInputStream datainputstream)
	{
		try
		{
			// Layout: width int, height int, one ignored byte, then width × height tile bytes row
			// by row.
			mapWidth = datainputstream.readInt();
			mapHeight = datainputstream.readInt();
			datainputstream.readByte();
			int i = mapWidth;
			int j = mapHeight;
			// Tile counts are capped at 240 and 320.
			if (mapWidth > 240)
			{
				i = 240;
			}
			if (mapHeight > 320)
			{
				j = 320;
			}
			int k = mapHeight * mapWidth;
			mapData = null;
			mapData = new byte[k];
			datainputstream.read(mapData, 0, mapWidth * mapHeight);
			mapImage = null;
			// A negative id requests a dedicated picture. It is stored positive so release can remove
			// it.
			if (mapPicId < 0)
			{
				mapPicId = -mapPicId;
				ResourceCache.loadFramesSized(new StringBuffer().append("/mappic_").append(mapPicId).toString(), Util.cellSize, Util.cellSize);
				mapImage = ResourceCache.getFrames(new StringBuffer().append("/mappic_").append(mapPicId).toString());
			}
			else
			{
				mapImage = ResourceCache.getFrames(mapPath);
			}
			int l = 0;
			int i1 = 0;
			int j1 = 0;
			int k1 = 0;
			for (int l1 = 0; l1 < j; l1++)
			{
				k1 = 0;
				int i2 = l1 * mapWidth;
				for (int j2 = 0; j2 < i; j2++)
				{
					byte byte0;
					// Bytes are signed, so zero and values above 127 are left undrawn.
					if ((byte0 = mapData[i2 + j2]) > 0)
					{
						mapImage.drawTile(canvas.map.bufferGraphics[0], byte0, k1, l);
					}
					k1 += Util.cellSize;
				}

				l += Util.cellSize;
			}

			return;
		}
		catch (Exception exception)
		{
			return;
		}
	}

	public final void paint(Graphics graphics)
	{
		try
		{
			animTick++;
			int i = 0;
			// animTick cycles 1, 2, 3, 0 and bobs the cursor arrow.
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
			graphics.drawImage(canvas.map.buffer[0], 0, 0, 20);
			for (int j = 0; j < units.count; j++)
			{
				Actor actor;
				(actor = (Actor)units.peekAt(j)).draw(graphics);
			}

			drawUnits(graphics, true);
			int idx = menu.savedPosition(menu.depth - 1);
			for (int k = 0; k < 4; k++)
			{
				ResourceCache.getFrames("system_2").drawTile(graphics, k, 195, mapTop + 3 + k * 20);
				if (k == idx)
				{
					ResourceCache.getFrames("system_9").drawImage(graphics, 177 + animTick, mapTop + 8 + k* 20);
				}
			}

			graphics.setClip(0, 0, 240, 320);
			if (selectedUnit != null)
			{
				int l;
				Item item;
				if (menu.listIndex == 4 && (l = (item = (Item)menu.getHistoryEntry(1)).flags > 20 ? item.flags - 20
						: item.flags) % 2 == 1)
				{
					((ListView)menu).needsRedraw = true;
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

	// -1 marks every non-hero unit, -2 every hero, any other value the unit with that index
	private void markTargets(int i, boolean flag)
	{
		for (int j = 0; j < units.count; j++)
		{
			Actor actor = (Actor)units.peekAt(j);
			if (i == -1 && !actor.mirrored || i == -2 && actor.mirrored || i == actor.teamId)
			{
				if (actor.dead == flag)
				{
					actor.showAura = true;
				}
			}
			else
			{
				actor.showAura = false;
			}
		}

	}

}
