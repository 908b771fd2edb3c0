package unnamed;

/**
 * Walks a sprite along the path that "cserial" builds and "sserial" hands it (MapObject.view).
 * Each entry is {direction, steps}, with direction 4 standing still; the path repeats.
 */
public final class SerialMode extends MoveController {
    public SerialMode(ScriptScene scene) {
        super(scene);
    }

    public final void onIdle(MapObject sprite) {
        if (sprite.view == null || sprite.view.count < 1) {
            return;
        }
        String[] entry = (String[]) sprite.view.next();
        sprite.rank = (byte) Integer.parseInt(entry[0]);
        sprite.step = (byte) Integer.parseInt(entry[1]);
        if (sprite.rank == 4) {
            sprite.setVariant((byte) 0);
        } else {
            sprite.setLane(sprite.rank);
            sprite.setVariant((byte) 1);
        }
    }
}
