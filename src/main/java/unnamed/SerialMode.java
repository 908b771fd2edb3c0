package unnamed;

/**
 * Walks a sprite along the path that "cserial" builds and "sserial" hands it (MapObject.path).
 * Each entry is {direction, steps}, with direction 4 standing still; the path repeats.
 */
public final class SerialMode extends MoveController {
    public SerialMode(ScriptScene scene) {
        super(scene);
    }

    public final void onIdle(MapObject sprite) {
        if (sprite.path == null || sprite.path.count < 1) {
            return;
        }
        String[] entry = (String[]) sprite.path.next();
        sprite.direction = (byte) Integer.parseInt(entry[0]);
        sprite.stepsLeft = (byte) Integer.parseInt(entry[1]);
        if (sprite.direction == 4) {
            sprite.setMotion((byte) 0);
        } else {
            sprite.setFacing(sprite.direction);
            sprite.setMotion((byte) 1);
        }
    }
}
