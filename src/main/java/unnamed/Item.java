package unnamed;

/**
 * Menu and inventory entry. GameMenuScreen treats an odd kind as "applies to the whole
 * party".
 */
public final class Item {
   public int id = 0;
   public byte kind = 0;
   public String name = null;
   public String desc = null;
   /**
    * subList, equipped and count are set by neither constructor and start at 0.
    */
   public byte subList;
   public byte equipped;
   public byte count;
   public short price = 0;
   public short[] statuses = null;
   public short[] params = null;

   public Item(int id, byte kind, String name, String desc, short price, short[] statuses, short[] params) {
      this.id = id;
      this.kind = kind;
      this.name = name;
      this.desc = desc;
      this.price = price;
      this.statuses = statuses;
      this.params = params;
   }

   public Item() {
   }
}
