package unnamed;

/**
 * Key state for the whole game, by action: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 left soft
 * key, 6 right soft key. A press stays pending while its key is down, and a tap released before
 * anyone polled it stays pending until the first poll, so no press is lost between ticks; if
 * nothing polls it, the second tick end after it drops it (endTick), so it does not reach a later
 * screen or dialog. consume() ends the pending presses; a held poll still sees a key that is down.
 */
public final class Input {
    private static boolean[] down = new boolean[7];
    private static boolean[] pending = new boolean[7];
    private static boolean[] polled = new boolean[7];
    private static boolean[] unread = new boolean[7];

    /**
     * action is a MIDP game action from Screen.mapKey (UP 1, RIGHT 5, DOWN 6, LEFT 2, FIRE 8),
     * or -6 and -7 for the soft keys. Other keys are ignored.
     */
    public static synchronized void setKey(boolean pressed, byte action) {
        int index = "\u0001\u0005\u0006\u0002\u0008".indexOf(action);
        if (action == -6) {
            index = 5;
        } else if (action == -7) {
            index = 6;
        }
        if (index < 0) {
            return;
        }
        down[index] = pressed;
        if (pressed) {
            pending[index] = true;
            polled[index] = false;
            unread[index] = false;
        } else if (polled[index]) {
            pending[index] = false;
        }
    }

    public static boolean isPressed(int action, boolean held) {
        boolean result = pending[action] || (held && down[action]);
        polled[action] = true;
        if (!down[action]) {
            pending[action] = false;
        }
        return result;
    }

    /**
     * Called once a game tick has run. A tap that was already pending when the tick before ended,
     * and that nothing has polled since, is dropped once its key is up.
     */
    public static synchronized void endTick() {
        for (int i = 0; i < pending.length; i++) {
            if (unread[i] && !down[i]) {
                pending[i] = false;
            }
            unread[i] = pending[i];
        }
    }

    public static void consume() {
        for (int i = 0; i < pending.length; i++) {
            pending[i] = false;
        }
    }

    public static void clear() {
        consume();
        for (int i = 0; i < down.length; i++) {
            down[i] = false;
        }
    }
}
