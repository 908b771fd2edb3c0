package unnamed;

/**
 * Lookup tables for map sprites, indexed by the speed and delay numbers of a "csprite" command.
 * Step sizes are in pixels per tick and each divides the cell size, so a step ends exactly on a
 * cell. Delays are ticks per animation frame.
 */
public final class Tables {
    public static final byte[] stepSizes = { 1, 2, 4, 8 };
    public static final byte[] frameDelays = { 8, 4, 2, 1 };
}
