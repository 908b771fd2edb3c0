/*
 * Shows a scrolling, selectable list of Item or Actor entries. setItems binds a Vector and
 * measures it, handleInput turns key state into cursor moves and a result code, and paintList
 * draws the panel, scrollbar and visible rows. The cursor, the selected entry and the visible
 * window firstVisible to lastVisible are shared state. moveCursor and clampScroll keep the cursor
 * inside that window, whose span lastIndex is set by paintList from the row count. A Screen can
 * take over drawing through paintDialog and paintItemCell.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListView {
   public Object selected;
   public int cursor = 0;
   private Vector items;
   public int firstVisible = 0;
   public int lastVisible = 0;
   /**
    * Holds rows minus one from the last paint, the span clampScroll keeps between firstVisible and
    * lastVisible; it is -1 until the first paint.
    */
   public int lastIndex = -1;
   private int frameCount;
   private int defaultWidth;
   private int minWidth;
   private boolean showIcon;
   public boolean highlightAll;
   private int downHoldCount;
   private int upHoldCount;
   public int posX;
   public int posY;

   public ListView() {
      this.posX = this.posY = this.defaultWidth = this.frameCount = this.minWidth = 0;
      this.highlightAll = false;
      this.showIcon = true;
      this.reset();
   }

   public final void reset() {
      this.cursor = this.firstVisible = this.lastVisible = 0;
      this.lastIndex = -1;
      this.downHoldCount = this.upHoldCount = 0;
      this.posX = this.posY = 0;
      this.frameCount = this.minWidth = 0;
      this.highlightAll = false;
      this.selected = null;
      this.showIcon = true;
   }

   public final void setItems(Vector list) {
      // reset clears minWidth, so the width is measured afresh for each list; every entry must be
      // an Item or an Actor or the name cast fails.
      this.reset();
      if (this.items != null) {
         this.items = null;
      }

      this.items = list;
      this.firstVisible = 0;
      this.lastVisible = list.size();
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < this.items.size(); ++i) {
         Object entry = this.items.elementAt(i);
         buffer.delete(0, buffer.length());
         buffer.append(entry instanceof Item ? ((Item)entry).name : ((Actor)entry).name);
         int width;
         if (this.minWidth < (width = Util.measureWidth(buffer.toString()))) {
            this.minWidth = width;
         }
      }

      // Adds 12 px of padding to the widest name; a result over 240 becomes 236, keeping the panel
      // on the 240 px screen.
      this.minWidth += 12;
      if (this.minWidth > 240) {
         this.minWidth = 236;
      }

      if (this.items != null && this.lastVisible > 0) {
         this.selected = this.items.elementAt(0);
      }

      this.clampScroll();
   }

   public final void moveCursor(int step) {
      if (this.items != null) {
         int size;
         if ((size = this.items.size()) != 0) {
            // Adding size keeps the sum non-negative, so the cursor wraps: size 4, cursor 0 and
            // step -1 give (0 - 1 + 4) % 4 = 3.
            this.cursor = (this.cursor + step + size) % size;
            this.selected = this.items.elementAt(this.cursor);
            this.clampScroll();
         }
      }
   }

   public int handleInput() {
      if (Input.isPressed(0, true)) {
         // The hold counter cycles 1, 2, 0, so a held key moves the cursor on its first frame and
         // then on every third frame.
         this.upHoldCount = ++this.upHoldCount % 3;
         if (this.upHoldCount == 1) {
            this.moveCursor(-1);
            return 1;
         }
      } else {
         this.upHoldCount = 0;
      }

      if (Input.isPressed(2, true)) {
         this.downHoldCount = ++this.downHoldCount % 3;
         if (this.downHoldCount == 1) {
            this.moveCursor(1);
            return 1;
         }
      } else {
         this.downHoldCount = 0;
      }

      // Returns 2 when key 4 or 5 is pressed on a non-empty list, 3 for key 6 and 0 otherwise;
      // GameMenuScreen treats 2 as choose and 3 as go back.
      if (!Input.isPressed(4, false) && !Input.isPressed(5, false) || this.items.size() <= 0) {
         if (Input.isPressed(6, false)) {
            Input.consume();
            return 3;
         } else {
            return 0;
         }
      } else {
         Input.consume();
         return 2;
      }
   }

   public final void paintList(Screen screen, Graphics g, int rows, int x, int y, int width, int height) {
      ++this.frameCount;
      this.defaultWidth = width < this.minWidth ? this.minWidth : width;
      g.setClip(0, 0, 240, 320);
      int listHeight = height;
      // rows 0 means one row per entry, and height -1 gives 20 px per row, so five rows are 100 px
      // tall.
      if (rows == 0) {
         rows = this.items.size();
      }

      if (listHeight == -1) {
         listHeight = rows * 20;
      }

      // A changed row count resets the window to rows 0 through rows - 1, then clampScroll slides
      // it to show the cursor.
      if (this.lastIndex != rows - 1) {
         this.lastIndex = rows - 1;
         this.firstVisible = 0;
         this.lastVisible = rows - 1;
         this.clampScroll();
      }

      this.posX = x;
      // -1 centres the list: width 180 gives posX (240 - 180) / 2 = 30; y is centred within 312 px
      // the same way.
      if (x == -1) {
         this.posX = (240 - this.defaultWidth) / 2;
      }

      this.posY = y;
      if (y == -1) {
         this.posY = (312 - listHeight) / 2;
      }

      // A screen whose paintDialog returns true draws instead of the panel, scrollbar and rows.
      if (!screen.paintDialog(g)) {
         Util.drawPanel(g, this.posX - 4, this.posY - 4, this.defaultWidth + 8, listHeight + 8, Util.panelColors);
         this.paintScrollbar(g, this.posX, this.posY, this.defaultWidth, listHeight);
         this.paintItems(screen, g, this.items, this.posX, this.posY, this.defaultWidth);
      }

      // highlightAll lasts for one paint only, so a caller must set it again before each paint.
      this.highlightAll = false;
   }

   public final void paintScrollbar(Graphics g, int x, int y, int width, int height) {
      g.setColor(Util.getBlue(Util.arrowColor), Util.getGreen(Util.arrowColor), Util.getRed(Util.arrowColor));
      if (height == -1) {
         height = (this.lastIndex + 1) * 20;
      }

      if (width == -1) {
         width = this.defaultWidth;
      }

      Util.drawTriangle(g, x + width - 4, y + 2, 8, 8, 1);
      Util.drawTriangle(g, x + width - 4, y + height - 1, 8, 8, 2);
      int barX = x + width - 8;
      int barY = y + 9;
      int barHeight = height - 16;
      // A count of at least 1 avoids dividing by zero on an empty list. The thumb is one slot tall
      // plus the remainder: height 100 gives a bar of 84, and 5 entries give slots of 16 and a
      // thumb of 20, so cursor 4 spans 64 to 84, flush with the bar's end.
      int count = this.items.size() > 0 ? this.items.size() : 1;
      g.setColor(Util.getBlue(Util.barColor), Util.getGreen(Util.barColor), Util.getRed(Util.barColor));
      g.fillRect(barX, barY, 9, barHeight);
      g.setColor(Util.getBlue(Util.thumbColor), Util.getGreen(Util.thumbColor), Util.getRed(Util.thumbColor));
      g.fillRect(barX, barY + barHeight / count * this.cursor, 9, barHeight / count + barHeight % count);
   }

   public final void paintItems(Screen screen, Graphics g, Vector list, int x, int y, int width) {
      g.setClip(0, 0, 240, 320);
      if (width == -1) {
         width = this.defaultWidth;
      }

      if (list.size() == 0) {
         g.setColor(Util.getBlue(Util.menuTextColor), Util.getGreen(Util.menuTextColor), Util.getRed(Util.menuTextColor));
         // The centring assumes 18 px per character.
         Util.drawText(g, "没有物品", x + (width - "没有物品".length() * 18) / 2, y + 20);

      } else {
         int row = 0;

         // Rows run from firstVisible to lastVisible inclusive, 20 px apart from the top of the
         // list.
         for(int index = this.firstVisible; index < list.size() && index <= this.lastVisible; ++index) {
            int rowY = row * 20;
            // highlightAll highlights every row, not just the cursor row.
            if (this.cursor == index || this.highlightAll) {
               g.setColor(Util.cursorRowColor);
               // The fill stops 10 px short of the right edge, where the scrollbar is drawn.
               g.fillRect(x, y + rowY + 1, width - 10, 19);
            }

            g.setColor(Util.getBlue(Util.menuTextColor), Util.getGreen(Util.menuTextColor), Util.getRed(Util.menuTextColor));
            Object entry = list.elementAt(index);
            String label = entry instanceof Item ? ((Item)entry).name : ((Actor)entry).name;
            String desc = entry instanceof Item ? ((Item)entry).desc : null;
            g.setClip(0, 0, 240, 320);
            // The screen gets the first chance at each row; false falls back to the icon-and-label
            // drawing.
            if (!screen.paintItemCell(g, index, entry, x + 3, y + rowY + 1)) {
               this.paintItemLabel(g, entry, label, x, y + rowY + 1, width);
            }

            if (this.cursor == index && desc != null && desc.length() > 0) {
               g.setClip(0, 0, 240, 320);
               // The cursor row's description goes to the title bar unless a modal screen is up.
               if (!Screen.isModal()) {
                  Util.drawTitleBar(g, desc);
               }
            }

            ++row;
         }

      }
   }

   public final void clampScroll() {
      // Keeps the cursor in a window of lastIndex + 1 rows: with lastIndex 4 and cursor 7,
      // lastVisible becomes 7 and firstVisible 3.
      if (this.cursor < this.firstVisible) {
         this.firstVisible = this.cursor;
         this.lastVisible = this.firstVisible + this.lastIndex;
      }

      if (this.cursor > this.lastVisible) {
         this.lastVisible = this.cursor;
         this.firstVisible = this.lastVisible - this.lastIndex;
      }

      this.items.size();
   }

   public final void paintItemLabel(Graphics g, Object entry, String label, int x, int y, int width) {
      g.setClip(0, 0, 240, 320);
      int[] iconBounds = new int[]{0, 0, 0};
      if (width == -1) {
         width = this.defaultWidth;
      }

      if (this.showIcon && entry instanceof Item) {
         iconBounds = Util.drawItemIcon(g, x, y, (Item)entry);
      }

      // Centres the label in the space right of the icon, at 18 px per character and leaving 10 px
      // at the right.
      Util.drawText(g, label, x + (width - iconBounds[2] - 10 - label.length() * 18) / 2, y);
      // showIcon goes back to true after each label is drawn.
      this.showIcon = true;
   }
}
