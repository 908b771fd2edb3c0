package unnamed;

public final class WanderAction extends MoveController {
    public WanderAction(ScriptScene scene) {
        super(scene);
    }

    public final void onIdle(MapObject sprite) {
        // Alternates between a pause (direction 4) and a random direction 0 to 3.
        sprite.direction = (byte) (sprite.direction == 4 ? Util.randomInt(4) : 4);
        sprite.moving = true;
        sprite.stepsLeft = (byte) (Util.randomInt(4) + 1);

        if (sprite.direction == 4) {
            sprite.stepsLeft *= 2;
            sprite.setMotion((byte) 0);
        } else {
            sprite.setFacing(sprite.direction);

            int slack = 0;
            if (sprite.direction == 1 || sprite.direction == 3) {
                int sign = sprite.direction == 1 ? 1 : -1;
                // wanderRange minus the distance from the home cell after the step. Example: range 3
                // with a distance of 5 gives -2, shortening the step by 2.
                slack = sprite.wanderRange - Math.abs((sprite.cellX + (sign * sprite.stepsLeft)) - sprite.homeX);
            } else {
                int sign = sprite.direction == 0 ? -1 : 1;
                slack = sprite.wanderRange - Math.abs((sprite.cellY + (sign * sprite.stepsLeft))
                        - sprite.homeY);
            }

            if (slack < 0)
                sprite.stepsLeft += slack;

            sprite.setMotion((byte) 1);
        }
    }
}
