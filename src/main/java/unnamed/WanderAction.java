package unnamed;

public final class WanderAction extends MoveController {
    public WanderAction(ScriptScene scene) {
        super(scene);
    }

    public final void onIdle(MapObject sprite) {
        // Alternates between a pause (rank 4) and a random direction 0 to 3.
        sprite.rank = (byte) (sprite.rank == 4 ? Util.randomInt(4) : 4);
        sprite.moved = true;
        sprite.step = (byte) (Util.randomInt(4) + 1);

        if (sprite.rank == 4) {
            sprite.step *= 2;
            sprite.setVariant((byte) 0);
        } else {
            sprite.setLane(sprite.rank);

            int boundsCheck = 0;
            if (sprite.rank == 1 || sprite.rank == 3) {
                int limitDir = sprite.rank == 1 ? 1 : -1;
                // team minus the distance from the home tile after the step. Example: team 3 with
                // a distance of 5 gives -2, shortening the step by 2.
                boundsCheck = sprite.team - Math.abs((sprite.cellX + (limitDir * sprite.step)) - sprite.tileX);
            } else {
                int limitDir = sprite.rank == 0 ? -1 : 1;
                boundsCheck = sprite.team - Math.abs((sprite.cellY + (limitDir * sprite.step))
                        - sprite.tileY);
            }

            if (boundsCheck < 0)
                sprite.step += boundsCheck;

            sprite.setVariant((byte) 1);
        }
    }
}
