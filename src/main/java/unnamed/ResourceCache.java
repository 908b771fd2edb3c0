/*
 * Holds static caches for the whole program: sprite sheets and images by name or path, animations
 * and move controllers by name, and item definitions, recipes, event flags and owned item stacks
 * by IntKey. The name-based loaders skip names already cached, so the first entry stored under a
 * name stays. The read methods replace a table from a DataInputStream, and the save methods write
 * event states and item counts back out. Owned stacks share the Item objects held in itemInfos, so
 * a count changed through one table shows in the other. Int lookups reuse the single lookupKey,
 * while every stored key is a new IntKey.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache{
    private static Hashtable frames = new Hashtable();
    private static Hashtable animations = new Hashtable();
    private static Hashtable controllers = new Hashtable();
    private static Hashtable itemInfos = new Hashtable();
    private static Hashtable recipes = new Hashtable();
    /**
     * Initial capacity 179; values are EventFlag objects keyed by their id.
     */
    private static Hashtable eventFlags = new Hashtable(179);
    private static Hashtable itemStacks = new Hashtable();
    /**
     * Its value changes with every lookup, so it must never be put into a table as a key.
     */
    private static IntKey lookupKey = new IntKey(); // Reusable key for faster lookup.
    private static Hashtable images = new Hashtable();
    
    public static void putAnimation(String name, Animation animation){
        if(!animations.containsKey(name))
            animations.put(name, animation);
    }
    
    public static void putController(String name, MoveController controller){
        if(!controllers.containsKey(name))
            controllers.put(name, controller);
    }
    
    /**
     * findPngPath gets the name plus the number after its first underscore, and SpriteSheet is
     * told frameCount.
     */
    public static void loadAnimatedFrames(String name, int frameCount){
        if(!frames.containsKey(name))
            frames.put(name, new SpriteSheet(Util.findPngPath(name, parseFrameIndex(name)), frameCount));
    }
    
    public static void putImage(Image frame, String name){
        if(!frames.containsKey(name))
            frames.put(name, new SpriteSheet(frame, 1));
    }
    
    private static int parseFrameIndex(String name){
        //"xyz_123"
        int pos = name.indexOf('_', 0);
        // For a name without an underscore, -1 is passed on as the index.
        if(pos < 0)
            return -1;
        return Util.parseInt(name, pos + 1, name.length());
    }
    
    public static void loadFramesSized(String name, int width, int height){
        // A load failure is swallowed and leaves the name uncached, so a later call tries again.
        try{
            if(!frames.containsKey(name)){
                frames.put(name, new SpriteSheet(Util.findPngPath(name, parseFrameIndex(name)), width, height));
                System.gc();
            }
        } catch(Exception e){}
    }
    
    public static void loadFrames(String name){
        if(!frames.containsKey(name)){
            frames.put(name, new SpriteSheet(Util.findPngPath(name, parseFrameIndex(name))));
        }
    }
    
    private static void cacheImage(String path){
        try{
            Image frame = null;
            // A failed load stores nothing, so getImage returns null and retries on its next call.
            if(!images.containsKey(path) && (frame = Image.createImage(path)) != null)
                images.put(path, frame);
        } catch(Exception e){
        }
    }
    
    private static void clearImageCache(){
        frames.clear();
        images.clear();
        System.gc();
    }
    
    public static boolean hasItem(int id, int count){
        lookupKey.value = id;
        // A missing stack counts as zero, so any positive count fails.
        if(!itemStacks.containsKey(lookupKey) || ((Item)itemStacks.get(lookupKey)).count < count)
            return false;
        
        return true;
    }
    
    public static Animation getAnimation(String name){
        return (Animation)animations.get(name);
    }
    
    public static MoveController getController(String name){
        return (MoveController)controllers.get(name);
    }
    
    public static boolean isEventSet(int eventId){
        lookupKey.value = eventId;
        EventFlag flag;
        // Unknown ids read as not set.
        if((flag = (EventFlag)eventFlags.get(lookupKey)) != null){
            return flag.triggered;
        }
        return false;
    }
    
    /**
     * Order follows Hashtable enumeration, not insertion. The subList is written on the shared Item
     * object, so getItemInfo for that id sees it too.
     */
    public static void selectItems(short[] kinds, Vector list, int subList){
        list.removeAllElements();
        for(Enumeration en = itemStacks.elements(); en.hasMoreElements();){
            Item item = (Item)en.nextElement();
            for(int i = 0; i < kinds.length; i++){
                if(item.kind == kinds[i]){
                    item.subList = (byte)subList;
                    list.addElement(item);
                    break;
                }
            }
        }
    }
    
    public static SpriteSheet getFrames(String name){
        try{
            if(name == null)
                return null;

            return (SpriteSheet)frames.get(name);
        } catch(Exception e){
            return null;
        }
    }
    
    public static Image getImage(String path){
        try{
            if(images.get(path) == null)
                cacheImage(path);
            return (Image)images.get(path);
        } catch(Exception e){
        }
        return null;
    }

    public static Item getItemInfo(int id){
        lookupKey.value = id;
        return (Item)itemInfos.get(lookupKey);
    }
    
    public static void selectItemList(short[] ids, Vector list, int subList){
        list.removeAllElements();
        // Ids are taken until the first one of zero or below, and ids without a definition are
        // skipped; for {4, 9, 0, 7} with no item 9, only item 4 is listed.
        for(int i = 0; i < ids.length; i++){
            if(ids[i] > 0){
                Item item;
                if((item = getItemInfo(ids[i])) != null){
                    item.subList = (byte)subList;
                    list.addElement(item);
                }
            } else{
                break;
            }
        }
    }
    
    public static Recipe getRecipe(int id){
        lookupKey.value = id;
        return (Recipe)recipes.get(lookupKey);
    }
    
    /**
     * Applies the id and triggered pairs written by saveEventFlags onto flags already loaded by
     * readEventFlags; an id that was not loaded throws inside the try and ends the update there.
     */
    public static void updateEventFlags(DataInputStream in){
        try{
            int numOfFlags = in.readInt();
            for(int i = 0; i < numOfFlags; i++){
                lookupKey.value = in.readInt();
                EventFlag flag = (EventFlag)eventFlags.get(lookupKey);
                flag.triggered = in.readBoolean();
            }
        } catch(Exception e){}
    }
    
    /**
     * Each record is an int id, repeatable, triggered, then the array read by Util.readArray; a
     * read error keeps the flags read so far.
     */
    public static void readEventFlags(DataInputStream in){
        eventFlags.clear();
        try{
            int count = in.readInt();
            for(int i = 0; i < count; i++){
                int nextId = in.readInt();
                IntKey key = new IntKey(nextId);
                boolean repeatable = in.readBoolean();
                boolean triggered = in.readBoolean();
                Object[] data = Util.readArray(in);
                eventFlags.put(key, new EventFlag(nextId, repeatable, triggered, data));
            }
        } catch(Exception e){}
    }
    
    /**
     * Writes only id and triggered per flag, which is the layout updateEventFlags reads, not the
     * full records that readEventFlags expects.
     */
    public static void saveEventFlags(DataOutputStream out){
        try{
            Enumeration en = eventFlags.elements();
            EventFlag flag;
            out.writeInt(eventFlags.size());
            while(en.hasMoreElements()){
                flag = (EventFlag)en.nextElement();
                out.writeInt(flag.id);
                out.writeBoolean(flag.triggered);
            }
        } catch(Exception e){}
    }
    
    /**
     * Each record is an int id, a byte count and a byte equipped count. Stacks reuse the Item objects
     * from itemInfos, so readItemInfos must run first.
     */
    public static void readItemCounts(DataInputStream in){
        itemStacks.clear();
        try{
            int numberOfItems = in.readInt();
            for(int i = 0; i < numberOfItems; i++){
                // An id missing from itemInfos makes item null and ends the read, keeping the
                // stacks added so far.
                Item item = getItemInfo(in.readInt());
                item.count = in.readByte();
                item.equipped = in.readByte();
                itemStacks.put(new IntKey(item.id), item);
            }
        } catch(Exception e){}
    }
    
    /**
     * Each record is an int id, a byte kind, two strings, a short price, then the statuses and
     * params arrays; a read error keeps the items read so far.
     */
    public static void readItemInfos(DataInputStream in){
        itemInfos.clear();
        try{
            int numOfItems = in.readInt();
            for(int i = 0; i < numOfItems; i++){
                int nextId = in.readInt();
                byte kind = in.readByte();
                String name = Util.readUtfString(in);
                String description = Util.readUtfString(in);
                short price = in.readShort();
                short[] statuses = Util.readShortArray(in);
                short[] params = Util.readShortArray(in);
                itemInfos.put(new IntKey(nextId), new Item(nextId, kind, name, description, price, statuses, params));
            }
        } catch(Exception e){}
    }
    
    public static void readRecipes(DataInputStream in){
        // Each record is an int id, a name, then four short arrays in the order the Recipe
        // constructor takes them.
        recipes.clear();
        try{
            int numRecipes = in.readInt();
            for(int i = 0; i < numRecipes; i++){
                int nextId = in.readInt();
                String name = Util.readUtfString(in);
                short[] stats = Util.readShortArray(in);
                short[] statuses = Util.readShortArray(in);
                short[] skills = Util.readShortArray(in);
                short[] drops = Util.readShortArray(in);
                recipes.put(new IntKey(nextId), new Recipe(name, stats, statuses, skills, drops));
            }
        } catch(Exception e){}
    }

    public static void removeFrames(String name){
        if(name == null) return;
        frames.remove(name);
        System.gc();
    }
    
    /**
     * clearGlobals also drops item definitions and recipes; every other table is cleared in all
     * cases, and the run ends with a garbage collection call.
     */
    public static void reset(boolean clearGlobals){
        frames.clear();
        animations.clear();
        controllers.clear();
        if(clearGlobals){
            itemInfos.clear();
            recipes.clear();
        }
        eventFlags.clear();
        itemStacks.clear();
        images.clear();
        clearImageCache();
    }
   
    /**
     * Uses the same per-item layout as readItemCounts, in Hashtable enumeration order.
     */
    public static void saveItemCounts(DataOutputStream out){
        try{
            out.writeInt(itemStacks.size());
            for(Enumeration en = itemStacks.elements(); en.hasMoreElements();){
                Item item = (Item)en.nextElement();
                out.writeInt(item.id);
                out.writeByte(item.count);
                out.writeByte(item.equipped);
            }
        } catch(Exception e){}
    }
    
    /**
     * count may be negative; for example, 97 plus 5 becomes 102, is stored as 99 and returns true,
     * while 3 minus 5 drops below 1, sets the count to 0 and removes the stack.
     */
    public static boolean addItemCount(int id, int count){
        lookupKey.value = id;
        Item item = getItemInfo(id);
        if(item == null)
            return false;
        // A new stack starts from 0 only when items are added, so a negative count never creates
        // one.
        if(!itemStacks.containsKey(lookupKey) && count > 0){
            item.count = 0;
            item.equipped = 0;
            itemStacks.put(new IntKey(id), item);
        }
        item.count += count;
        if(item.count < 1){
            item.count = 0;
            itemStacks.remove(lookupKey);
        }
        
        if(item.count >= 99){
            item.count = 99;
            return true;
        }

        return false;
    }
 
    /**
     * A non-repeatable flag fires once and then gives null; a repeatable one always returns its
     * data and flips triggered on each call, so isEventSet alternates for it.
     */
    public static Object[] triggerEvent(int id){
        lookupKey.value = id;
        EventFlag eventFlag = (EventFlag)eventFlags.get(lookupKey);
        if(eventFlag != null && (eventFlag.repeatable || !eventFlag.triggered)){
            eventFlag.triggered = eventFlag.repeatable ? !eventFlag.triggered : true;
            return eventFlag.data;
        }
        return null;
    }
}
