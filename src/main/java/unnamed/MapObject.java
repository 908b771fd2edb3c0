package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map entity whose position is stored in pixels, as tile coordinate times Util.cellSize.
 */
public final class MapObject
{
    private MoveController controller;
    public byte[] cells;
    public int mapWidth;
    public int mapHeight;
    public int pixelX;
    public int pixelY;
    public byte direction;
    public short homeX;
    public short homeY;
    public short stepX;
    public short stepY;
    public short cellX;
    public short cellY;
    public short stepFrames;
    public boolean moving;
    public byte stepsLeft;
    public byte restoreFacing;
    private byte motion;
    private byte layoutType;
    public byte frameHeight;
    public byte frameStep;
    public byte speed;
    public byte frameDelay;
    public String name;
    public String spriteName;
    public byte facing;
    public byte cooldown;
    public short occupiedX;
    public short occupiedY;
    public byte frame;
    public byte frameTicks;
    public byte wanderRange;
    public byte talkFacing;
    public boolean stepDone;
    private Animation animation;
    public RingBuffer path;
    public boolean talking;
    public boolean animating;
    public boolean active;
    public Object[] commands;
    public boolean turnPending;
    public short coveredCode;
    public boolean throughWalls;
    public IntKey frameKey;
    public boolean enabled;
    public int entityId;
    public boolean visible;
    
    /**
     * facing, motion and animation are applied while layoutType is still 0, so the frame key is
     * always computed once here.
     */
    public MapObject(final int entityId, final String name, final int x, final int y, final byte direction, final byte motion, final byte speed, final byte frameDelay, final Animation animation, final String spriteName, final MoveController controller, final RingBuffer path, final byte wanderRange, final Object[] commands, final byte frameHeight) {
        super();
        this.visible = true;
        this.enabled = true;
        this.active = true;
        this.frameStep = 1;
        this.layoutType = 0;
        this.cooldown = -1;
        this.frameKey = new IntKey();
        this.entityId = entityId;
        this.name = name;
        this.pixelX = x * Util.cellSize;
        this.pixelY = y * Util.cellSize;
        this.direction = direction;
        this.setFacing(direction);
        this.setMotion(motion);
        this.setAnimation(animation);
        // == compares references, so this matches only when layoutName is that same literal instance.
        if (animation.layoutName == "1*1*1") {
            this.speed = speed;
            this.frameDelay = frameDelay;
            this.layoutType = 2;
        }
        else {
            // In the other layouts, speed and frameDelay are indexes into Tables and are
            // replaced by the table entries.
            this.speed = Tables.stepSizes[speed];
            this.frameDelay = Tables.frameDelays[frameDelay];
            this.layoutType = 1;
        }
        if (animation.layoutName == "4*1*1") {
            this.layoutType = 2;
        }
        this.spriteName = spriteName;
        this.frameHeight = frameHeight;
        this.setController(controller);
        this.setPath(path);
        this.wanderRange = wanderRange;
        this.commands = commands;
        this.controller = controller;
        this.cooldown = -1;
    }
    
    public final void turnAround() {
        this.turnPending = true;
    }
    
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        if (!this.visible) {
            return;
        }
        if (this.animation == null) {
            return;
        }
        this.animation.drawFrame(graphics, offsetX + this.pixelX, offsetY + this.pixelY, this);
    }
    
    /**
     * The key is facing * 100 + motion, so facing 3 with motion 1 gives 301. It is left unchanged
     * at layoutType 2 with motion 1.
     */
    private void updateFrameKey() {
        if (this.layoutType < 2 || (this.layoutType == 2 && this.motion != 1)) {
            this.frameKey.value = this.facing * 100 + this.motion;
        }
        this.frame = 0;
        this.frameStep = 1;
    }
    
    public final void restoreCell() {
        // cells is row-major and mapWidth wide, so setMapData must have been called. coveredCode is
        // truncated to a byte.
        this.cells[this.cellY * this.mapWidth + this.cellX] = (byte)this.coveredCode;
    }
    
    public final void setAnimation(final Animation animation) {
        this.animation = animation;
        this.updateFrameKey();
    }
    
    public final void setController(final MoveController controller) {
        this.controller = controller;
        this.homeX = (short)(this.pixelX / Util.cellSize);
        this.homeY = (short)(this.pixelY / Util.cellSize);
        this.stepsLeft = 0;
    }
    
    public final void setMapData(final int width, final int height, final byte[] cells) {
        this.mapWidth = width;
        this.mapHeight = height;
        this.cells = cells;
        this.controller.place(this);
    }
    
    public final void moveTo(final int x, final int y, final byte direction) {
        // The current cell is written from the old cellX and cellY before the position changes.
        this.restoreCell();
        this.pixelX = x * Util.cellSize;
        this.pixelY = y * Util.cellSize;
        this.controller.place(this);
        this.direction = direction;
        this.setFacing(direction);
    }
    
    public final void setPath(final RingBuffer path) {
        this.path = path;
        this.animating = false;
    }
    
    public final void setMotion(final byte motion) {
        // Only motions 0 and 1 are accepted. Other values, or the current one, cause no refresh.
        if (motion != this.motion && motion >= 0 && motion < 2) {
            this.motion = motion;
            this.updateFrameKey();
        }
    }
    
    public final void setFacing(final byte facing) {
        // Facings 0 to 3 only. Other values, or the current one, are ignored.
        if (facing != this.facing && facing >= 0 && facing < 4) {
            this.facing = facing;
            this.updateFrameKey();
        }
    }

    public final void beginTalk(int facing) {
        this.talking = true;
        this.talkFacing = (byte) facing;
        this.restoreFacing = this.direction;
    }

    /**
     * The controller is asked only while the object is active.
     */
    public final void update() {
        if (this.active && this.controller != null) {
            this.controller.update(this);
        }
        if (this.animation != null) {
            this.animation.advanceFrame(this);
        }
    }
}
