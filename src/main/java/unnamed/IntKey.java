/*
 * Mutable int wrapper for use as a hash-table key: equals compares value and hashCode returns it,
 * so a reused instance can be updated and looked up again.
 */
package unnamed;

public final class IntKey
{
    public int value;
    
    public IntKey() {
        super();
    }
    
    public IntKey(final int value) {
        super();
        this.value = value;
    }
    
    public final boolean equals(final Object o) {
        if (o instanceof IntKey) {
            if (((IntKey)o).value == this.value) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public final int hashCode() {
        return this.value;
    }
}
