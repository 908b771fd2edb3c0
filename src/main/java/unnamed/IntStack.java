/*
 * Fixed-capacity stack of ints: push silently drops values once full, and pop or peek on an empty
 * stack return 0 instead of failing; size counts the values held.
 */
package unnamed;

public final class IntStack{
    public int size;
    private int[] values;
    
    public IntStack(int size){
        values = new int[size];
    }
    
    public final int get(int i){
        return values[i];
    }
    
    public final void clear(){
        size = 0;
    }
    
    public final int peek(){
        if(size > 0)
            return values[size - 1];
        return 0;
    }
    
    public final int pop(){
        if(size > 0)
            return values[--size];
        return 0;
    }

    public final void push(int i){
        if(size < values.length)
            values[size++] = i;
    }
}
