/*
 * Holds one event's id, its triggered and repeatable state, and its data; equality and hash use
 * the id alone, so two flags with the same id match whatever their state.
 */
package unnamed;

public final class EventFlag{
    public int id;
    public boolean triggered, repeatable;    
    public Object[] data;

    public EventFlag(int id, boolean repeatable, boolean triggered, Object[] data){
        this.id = id;
        this.repeatable = repeatable;
        this.triggered = triggered;
        this.data = data;
    }
    
    public final boolean equals(Object o){
        if(o instanceof EventFlag){
            if(((EventFlag)o).id == id)
                return true;
            return false;
        }
        return false;
    }

    public final int hashCode(){
        return id;
    }
}
