package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * In-game menu. The navigator switches between lists 1 to 8 (see onEnter), and update, paint and
 * paintDialog branch on navigator.listIndex.
 */
public final class GameMenuScreen extends Screen {
   private MenuNavigator navigator;
   private int[] portraitIds;
   public int savedTrack;
   public int savedLoops;
   private Item allItem = null;
   private Item noneItem = null;
   private Item unequipItem = null;
   private Vector equippedItems;
   private Vector mainMenu;
   private Vector systemMenu;
   private Vector bagItems;
   private Vector partyItems;
   private Vector categoryItems;
   private Vector statusItems;
   private Vector soundItems;
   /**
    * Passed to ResourceCache.selectItems with 4 to refill bagItems for the item-use list.
    */
   private static final short[] usableKinds = new short[]{0, 1, 2, 3};
   private static final short[][] equipKinds;
   private static final short[] viewableKinds = new short[]{0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30};

   static {
      // One row per equipment category, indexed by the list-5 cursor, so the category list
      // must not have more than five rows.
      equipKinds = new short[][]{{10}, {11}, {12}, {13}, {14}};
   }

   public GameMenuScreen() {
      this.allItem = null;
      this.equippedItems = null;
      this.mainMenu = null;
      this.systemMenu = null;
      this.bagItems = null;
      this.partyItems = null;
      this.categoryItems = null;
      this.statusItems = null;
      this.soundItems = null;
      this.navigator = null;
      this.savedTrack = -1;
      this.savedLoops = -1;
      // Sized by Util.maxParty. loadParty writes one entry per party actor, so the party must
      // not outgrow this array.
      this.portraitIds = new int[Util.maxParty];
   }

   public final void onEnter() {
      for(int i = 0; i < Util.maxParty; ++i) {
         // -1 means no portrait was loaded for that entry, and release skips it.
         this.portraitIds[i] = -1;
      }

      this.mainMenu = new Vector();
      this.systemMenu = new Vector();
      this.bagItems = new Vector();
      this.partyItems = new Vector();
      this.categoryItems = new Vector();
      this.equippedItems = new Vector();
      this.statusItems = new Vector();
      this.soundItems = new Vector();
      Vector[] lists = new Vector[9];
      lists[1] = this.mainMenu;
      lists[2] = this.systemMenu;
      lists[3] = this.bagItems;
      lists[4] = this.partyItems;
      lists[5] = this.categoryItems;
      lists[6] = this.equippedItems;
      lists[7] = this.statusItems;
      lists[8] = this.soundItems;
      this.navigator = new MenuNavigator(lists);
      this.allItem = new Item(0, (byte)0, "全体使用", "", (short)0, null, null);
      this.noneItem = new Item(0, (byte)0, "无", "", (short)0, null, null);
      this.unequipItem = new Item(0, (byte)0, "卸下装备", "", (short)0, null, null);
      // Each number is the list the entry opens, matching update: entries 0 and 1 fill partyItems
      // (4), entry 2 fills bagItems (3), and entry 4 opens systemMenu (2).
      Util.addItems(this.mainMenu, new String[]{"角色属性", "角色装备", "使用物品", "道具查看", "系统菜单"}, null, new int[]{4, 4, 3, 3, 2});
      // Sound settings open list 8, which paintDialog and onKey handle separately.
      Util.addItems(this.systemMenu, new String[]{"保存进度", "读取进度", "声音设置", "返回主菜单"}, null, new int[]{0, 0, 8, 0});
      int[] categoryTargets;
      int slot = 0;

      // Every equipment category row leads to list 3, the bag.
      for(categoryTargets = new int[Util.maxSlots]; slot < Util.maxSlots; ++slot) {
         categoryTargets[slot] = 3;
      }

      Util.addItems(this.categoryItems, Util.equipCategories, null, categoryTargets);
      ResourceCache.loadAnimatedFrames("system_14", 3);
      this.statusItems.addElement(this.noneItem);
      this.statusItems.addElement(this.noneItem);
      this.navigator.resetNavigation();
   }

   public final void update() {
      // Input is ignored while a dialog is active, so a message from showMessage blocks the menu
      // until it finishes.
      if (this.canvas.scene.dialog.isFinished()) {
         int action = this.navigator.handleInput();
         if (this.navigator.listIndex == 1) {
            if (action == 2) {
               if (this.navigator.cursor == 0) {
                  this.loadParty(this.partyItems, 6);
               }

               if (this.navigator.cursor == 1) {
                  this.loadParty(this.partyItems, 5);
               }

               if (this.navigator.cursor == 2) {
                  ResourceCache.selectItems(usableKinds, this.bagItems, 4);
               }

               if (this.navigator.cursor == 3) {
                  ResourceCache.selectItems(viewableKinds, this.bagItems, 0);
               }
            }

            // Backing out of the top-level list closes the whole menu to screen 4.
            if (action == 3) {
               this.canvas.scene.changeStage(4);
               return;
            }
         }

         if (this.navigator.listIndex == 2 && action == 2) {
            switch (this.navigator.cursor) {
               case 0:
                  // Only a successful save closes the menu; a failed save shows a message and
                  // keeps it open.
                  if (this.canvas.scene.saveGame(1, false)) {
                     this.canvas.scene.showMessage(-1, "存档完成", null, true);
                     this.canvas.scene.changeStage(4);
                     return;
                  }

                  this.canvas.scene.showMessage(-1, "此处不行", null, true);
                  break;
               case 1:
                  if (!this.canvas.scene.loadGame(1)) {
                     this.canvas.scene.showMessage(-1, "无效存档", null, true);
                  }
                  break;
               case 2:
                  // Stores the current track, its loop count and the sound level, so onKey can
                  // restart the same music and restore the level on case -7.
                  this.savedTrack = this.canvas.sound.trackId;
                  this.savedLoops = this.canvas.sound.loopCount;
                  Util.savedSoundLevel = Util.soundLevel;
                  break;
               case 3:
                  this.canvas.sound.reset();
                  this.canvas.restartGame();
                  break;
               default:
                  break;
            }
         }

         if (this.navigator.listIndex == 3 && action == 2) {
            // listAt(1) and cursorAt(1) give the list and row chosen one level up. Source
            // 1, row 2 means the "use item" entry of the main menu.
            int source = this.navigator.listAt(1);
            int position = this.navigator.cursorAt(1);
            if (source == 1 && position == 2) {
               Item item = (Item)this.navigator.selected;
               // An odd kind marks an item for the whole party, so the single "all" target
               // replaces the actor list.
               if (item.kind % 2 > 0) {
                  this.partyItems.removeAllElements();
                  this.partyItems.addElement(this.allItem);
               } else {
                  this.loadParty(this.partyItems, 0);
               }
            }

            // Row 0 is always unequipItem, inserted by the list-5 branch below. Any other row
            // equips the chosen item; row 0 unequips whatever sits in the category picked one
            // level up.
            if (source == 5) {
               Actor actor = (Actor)this.navigator.entryAt(2);
               Item item = (Item)this.navigator.selected;
               if (this.navigator.cursor > 0) {
                  actor.equip(item, true);
               } else {
                  actor.equip(ResourceCache.getItemInfo(actor.equipment[this.navigator.cursorAt(1)]), false);
               }

               // Rebuilds the slot names shown beside the bag in list 5.
               this.listEquippedItems(this.equippedItems, actor, 0);
               this.navigator.pendingReturns = 1;
            }
         }

         if (this.navigator.listIndex == 4 && action == 2) {
            int source = this.navigator.listAt(1);
            int position = this.navigator.cursorAt(1);
            if (source == 1 && position == 0) {
               this.loadParty(this.partyItems, 7);
            }

            if (source == 1 && position == 1) {
               this.listEquippedItems(this.equippedItems, (Actor)this.navigator.selected, 0);
            }

            if (source == 3) {
               Item item = (Item)this.navigator.entryAt(1);
               // Items of an odd kind go to every actor, yet the stock still drops by
               // only one.
               if (item.kind % 2 > 0) {
                  for(int i = 0; i < this.canvas.scene.onstageActors.size(); ++i) {
                     ((Actor)this.canvas.scene.onstageActors.elementAt(i)).applyItem(item);
                  }
               } else {
                  ((Actor)this.navigator.selected).applyItem(item);
               }

               ResourceCache.addItemCount(item.id, -1);
               // Refreshes the bag so a used-up count shows at once.
               ResourceCache.selectItems(usableKinds, this.bagItems, 4);
               this.navigator.pendingReturns = 1;
            }
         }

         if (this.navigator.listIndex == 5 && action == 2) {
            ResourceCache.selectItems(equipKinds[this.navigator.cursor], this.bagItems, 0);
            Actor actor = (Actor)this.navigator.entryAt(1);

            for(int i = 0; i < this.bagItems.size(); ++i) {
               Item item = (Item)this.bagItems.elementAt(i);
               short requiredCategory = item.params[1];
               // Drops items whose params[1] category (0 means any) differs from the actor's, and
               // items whose count equals equipped. Bag items need a non-null params array. The
               // index steps back because the removal shifts later entries down.
               if (requiredCategory != 0 && requiredCategory != actor.rank || item.count == item.equipped) {
                  this.bagItems.removeElementAt(i);
                  --i;
               }
            }

            // Inserted after filtering, so it is always row 0 and never removed.
            this.bagItems.insertElementAt(this.unequipItem, 0);
            return;
         }
      }

   }

   public final void release() {
      this.mainMenu = null;
      this.systemMenu = null;
      this.bagItems = null;
      this.partyItems = null;
      this.categoryItems = null;
      this.equippedItems = null;
      this.statusItems = null;
      this.soundItems = null;
      this.navigator = null;
      this.allItem = null;
      this.noneItem = null;
      this.unequipItem = null;

      // Frees the portrait images cached by loadParty under "system_17_<id>".
      for(int i = 0; i < Util.maxParty; ++i) {
         if (this.portraitIds[i] != -1) {
            ResourceCache.removeFrames("system_17_" + this.portraitIds[i]);
         }
      }

   }

   public final boolean draw(Graphics g) {
      return true;
   }

   public final void paint(Graphics g) {
      try {
         // Clip to the full 240x320 screen.
         g.setClip(0, 0, 240, 320);
         this.canvas.map.paint(g);
         // The bag (3) and category (5) lists show a few rows in a 180 px wide list. All others
         // show every row, at least 50 px wide.
         if (this.navigator.listIndex != 3 && this.navigator.listIndex != 5) {
            this.navigator.paint(this, g, 0, 50);
            return;
         }

         if (this.navigator.listIndex != 5) {
            this.navigator.paint(this, g, 5, 180);
            return;
         }

         this.navigator.paint(this, g, Util.maxSlots, 180);
         return;
      } catch (Exception e) {
         return;
      }
   }

   public final boolean paintItemCell(Graphics g, int index, Object item, int x, int y) {
      g.setClip(0, 0, 240, 320);
      // A list-5 row shows the item name and, beside it, the item in the same slot of equippedItems.
      // equippedItems therefore needs at least as many entries as the list has rows.
      if (this.navigator.listIndex == 5) {
         Util.drawText(g, ((Item)item).name, x, y);
         String slotName = ((Item)this.equippedItems.elementAt(index)).name;
         Util.drawText(g, slotName, x + 36 + 5 + (120 - Util.measureWidth(slotName)) / 2, y);
         return true;
      } else if (this.navigator.listIndex == 3) {
         Item entry = (Item)item;
         int numberOffset = 5;
         int[] iconBounds = Util.drawItemIcon(g, x, y, entry);
         int left = iconBounds[0];
         int iconWidth = iconBounds[2];
         int count;
         // Coming from the category list, the count is count minus equipped; otherwise it is
         // count. Values of zero or less show as 1. For example, count 3 and equipped 1 shows 2.
         if ((count = this.navigator.listAt(1) == 5 ? entry.count - entry.equipped : entry.count) <= 0) {
            count = 1;
         }

         String name = entry.name;
         // Row 0 of the equip bag is the unequip entry, which is centred across 180 px with no
         // count.
         if (this.navigator.listAt(1) == 5 && index == 0) {
            if (index == 0) {
               Util.drawText(g, name, left + (180 - Util.measureWidth(name)) / 2, y);
            } else {
               Util.drawText(g, name, left + iconWidth + (120 - Util.measureWidth(name)) / 2, y);
               Util.drawNumber(g, "system_11", left + iconWidth + 180 - 36 - 10, y + numberOffset, count, true);
            }
         } else {
            Util.drawText(g, name, left + iconWidth + (120 - Util.measureWidth(name)) / 2, y);
            Util.drawNumber(g, "system_11", left + iconWidth + 180 - 36 - 10, y + numberOffset, count, true);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * noneItem is one shared object, so every empty slot gets the same instance and writing subList
    * applies to all of them.
    */
   private void listEquippedItems(Vector list, Actor actor, int subList) {
      list.removeAllElements();

      for(int slot = 0; slot < Util.maxSlots; ++slot) {
         Item item = this.noneItem;
         // An id of zero or less marks an empty slot.
         if (actor.equipment[slot] > 0) {
            item = ResourceCache.getItemInfo(actor.equipment[slot]);
         }

         item.subList = (byte)subList;
         list.addElement(item);
      }

   }

   /**
    * Sets subList (the sub-list to open) on every party actor and loads each portrait from the
    * recipe's stats[0].
    * paintDialog and release later use the same "system_17_<id>" key.
    */
   private void loadParty(Vector list, int mode) {
      list.removeAllElements();

      for(int i = 0; i < this.canvas.scene.onstageActors.size(); ++i) {
         Actor actor = (Actor)this.canvas.scene.onstageActors.elementAt(i);
         actor.subList = mode;
         list.addElement(actor);
         Recipe recipe = ResourceCache.getRecipe(actor.unitId);
         // Writes portraitIds[i] for each actor i, which sets the size rule noted at the
         // constructor.
         this.portraitIds[i] = recipe.stats[0];
         String key = "system_17_" + this.portraitIds[i];
         ResourceCache.putImage(Util.loadImage("/system/17_" + this.portraitIds[i] + ".png"), key);
      }

   }

   public final boolean paintDialog(Graphics g) {
      if (this.navigator.listIndex == 8) {
         Util.drawSoundSettings(g);
      } else {
         if (this.navigator.listIndex != 7) {
            return false;
         }

         Actor actor = (Actor)this.navigator.entryAt(1);
         // Status panel at (32,56). The translate makes later coordinates panel-relative and must
         // be undone at the end.
         Util.drawPanel(g, 32, 56, 176, 208, Util.panelColors);
         g.translate(32, 56);
         // Name box allows 18 px per character plus 6 px of padding.
         Util.drawPanel(g, 0, 0, 18 * actor.name.length() + 6, 26, Util.panelColors);
         g.setColor(255, 255, 255);
         Util.drawText(g, actor.name, 4, 3);
         ResourceCache.getFrames("system_14").drawImage(g, 56, 18);
         ResourceCache.getFrames("system_15").drawImage(g, 9, 73);
         SpriteSheet sheet = ResourceCache.getFrames("system_16");
         // actor.rank is 1-based, while tile indices start at 0.
         sheet.drawTile(g, actor.rank - 1, 80 - sheet.getTileWidth(), 20);
         Util.drawNumber(g, "system_11", 148, 19, actor.getStat(0, 0), false);
         Util.drawNumber(g, "system_11", 112, 35, actor.getStat(3, 0), false);
         Util.drawNumber(g, "system_11", 150, 35, actor.getStat(2, 3), false);
         Util.drawNumber(g, "system_11", 112, 52, actor.getStat(5, 0), false);
         Util.drawNumber(g, "system_11", 150, 52, actor.getStat(4, 3), false);
         Util.drawNumber(g, "system_11", 61, 72, actor.getStat(6, 0) + actor.getStat(6, 3), false);
         Util.drawNumber(g, "system_11", 61, 91, actor.getStat(8, 0) + actor.getStat(8, 3), false);
         Util.drawNumber(g, "system_11", 150, 81, actor.getStat(7, 0) + actor.getStat(7, 3), false);
         Util.drawNumber(g, "system_11", 150, 100, actor.getStat(9, 0) + actor.getStat(9, 3), false);
         Util.drawNumber(g, "system_11", 128, 147, actor.getStat(1, 0), false);
         Util.drawNumber(g, "system_11", 128, 166, this.canvas.scene.money, false);
         // Portrait of the actor at the row chosen one level up.
         ResourceCache.getFrames("system_17_" + this.portraitIds[this.navigator.cursorAt(1)]).drawImage(g, 20, 40);
         g.translate(-32, -56);
      }

      return true;
   }

   /**
    * Only the sound-settings list (8) reacts to keys here.
    */
   public final void onKey(int key) {
      int action = mapKey(key);
      switch(this.navigator.listIndex) {
      case 8:
         switch(action) {
         // Restores the level stored when the sound menu was opened, and the setting and music
         // that going down to 0 turned off.
         case -7:
            Util.soundLevel = Util.savedSoundLevel;
            this.canvas.sound.setVolume(Util.savedSoundLevel * 10);
            if (Util.soundLevel > 0 && this.canvas.sound.muted) {
               Util.loadSetting(true, this.canvas, 1);
               this.canvas.sound.play(this.savedTrack, this.savedLoops);
            }
            Input.consume();
            this.navigator.pendingReturns = 1;
            break;
         case -6:
         // Keeps the current level, storing setting 0 when the level is 0 and 1 otherwise.
         case Canvas.FIRE:
            if (Util.soundLevel == 0) {
               Util.loadSetting(true, this.canvas, 0);
            } else {
               Util.loadSetting(true, this.canvas, 1);
            }

            Input.consume();
            this.navigator.pendingReturns = 1;
            break;
         case Canvas.LEFT:
            // The level stays within 0 to 9, and the volume is the level times 10, from 0 to 90.
            if (Util.soundLevel > 0) {
               --Util.soundLevel;
               this.canvas.sound.setVolume(Util.soundLevel * 10);
            }

            // Reaching level 0 mutes and stops the music.
            if (Util.soundLevel <= 0 && !this.canvas.sound.muted) {
               this.canvas.sound.setMuted(true);
               this.canvas.sound.stop();
               Util.loadSetting(true, this.canvas, 0);
               return;
            }
            break;
         case Canvas.RIGHT:
            if (Util.soundLevel < 9) {
               ++Util.soundLevel;
               this.canvas.sound.setVolume(Util.soundLevel * 10);
            }

            // Raising the level while muted unmutes and replays the track stored in savedTrack and
            // savedLoops.
            if (this.canvas.sound.muted) {
               this.canvas.sound.setMuted(false);
               this.canvas.sound.play(this.savedTrack, this.savedLoops);
            }
         }
      default:
      }
   }
}
