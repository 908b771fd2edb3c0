/*
 * Pairs a key array with a value array; lookup compares the first two entries of each short[] key
 * with its two arguments, and gives null when no key matches.
 */
package unnamed;

public final class PairTable{
    private Object[] values, keys;
    
    public PairTable(Object[] keys, Object[] values){
        this.keys = keys;
        this.values = values;
    }
    
    public final Object[] lookup(int first, int second){
        short[] key;
        for(int i = 0; i < keys.length; i++){
            if((key = (short[])keys[i])[0] == first && key[1] == second){
                return values;
            }
        }
        
        return null;
    }
}
