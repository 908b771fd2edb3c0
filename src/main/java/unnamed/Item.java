package unnamed;

/**
 * Menu and inventory entry. GameMenuScreen treats an odd flags value as "applies to the whole
 * party".
 */
public final class Item {
   public int id = 0;
   public byte flags = 0;
   public String name = null;
   public String desc = null;
   /**
    * slot, total and current are set by neither constructor and start at 0.
    */
   public byte slot;
   public byte total;
   public byte current;
   public short level = 0;
   public short[] requirements = null;
   public short[] bonuses = null;

   public Item(int id, byte flags, String name, String desc, short level, short[] requirements, short[] bonuses) {
      this.id = id;
      this.flags = flags;
      this.name = name;
      this.desc = desc;
      this.level = level;
      this.requirements = requirements;
      this.bonuses = bonuses;
   }

   public Item() {
   }
}
