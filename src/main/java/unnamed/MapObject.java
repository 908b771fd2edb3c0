package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map entity whose position is stored in pixels, as tile coordinate times Util.cellSize.
 */
public final class MapObject
{
    private MoveController layer;
    public byte[] cells;
    public int mapWidth;
    public int mapHeight;
    public int pixelX;
    public int pixelY;
    public byte rank;
    public short tileX;
    public short tileY;
    public short targetX;
    public short targetY;
    public short cellX;
    public short cellY;
    public short cellIndexX;
    public boolean moved;
    public byte step;
    public byte facing;
    private byte variant;
    private byte level;
    public byte group;
    public byte stage;
    public byte baseType;
    public byte shadowIndex;
    public String name;
    public String label;
    public byte lane;
    public byte cooldown;
    public short spriteX;
    public short spriteY;
    public byte mana;
    public byte energy;
    public byte team;
    public byte power;
    public boolean dead;
    private Animation type;
    public RingBuffer view;
    public boolean attacking;
    public boolean animating;
    public boolean active;
    public Object[] data;
    public boolean updateNeeded;
    public short tileCode;
    public boolean selected;
    public IntKey key;
    public boolean enabled;
    public int entityId;
    public boolean drawn;
    
    /**
     * lane, variant and type are applied while level is still 0, so the key is always computed
     * once here.
     */
    public MapObject(final int entityId, final String name, final int n, final int n2, final byte rank, final byte variant, final byte baseType, final byte shadowIndex, final Animation type, final String label, final MoveController layer, final RingBuffer view, final byte team, final Object[] data, final byte group) {
        super();
        this.drawn = true;
        this.enabled = true;
        this.active = true;
        this.stage = 1;
        this.level = 0;
        this.cooldown = -1;
        this.key = new IntKey();
        this.entityId = entityId;
        this.name = name;
        this.pixelX = n * Util.cellSize;
        this.pixelY = n2 * Util.cellSize;
        this.rank = rank;
        this.setLane(rank);
        this.setVariant(variant);
        this.setType(type);
        // == compares references, so this matches only when layoutName is that same literal instance.
        if (type.layoutName == "1*1*1") {
            this.baseType = baseType;
            this.shadowIndex = shadowIndex;
            this.level = 2;
        }
        else {
            // In the other layouts, baseType and shadowIndex are indexes into Tables and are
            // replaced by the table entries.
            this.baseType = Tables.baseTable[baseType];
            this.shadowIndex = Tables.shadowTable[shadowIndex];
            this.level = 1;
        }
        if (type.layoutName == "4*1*1") {
            this.level = 2;
        }
        this.label = label;
        this.group = group;
        this.setLayer(layer);
        this.setView(view);
        this.team = team;
        this.data = data;
        this.layer = layer;
        this.cooldown = -1;
    }
    
    public final void markDirty() {
        this.updateNeeded = true;
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2) {
        if (!this.drawn) {
            return;
        }
        if (this.type == null) {
            return;
        }
        this.type.drawFrame(graphics, n + this.pixelX, n2 + this.pixelY, this);
    }
    
    /**
     * Key is lane * 100 + variant, so lane 3 with variant 1 gives 301. It is left unchanged at
     * level 2 with variant 1.
     */
    private void refreshState() {
        if (this.level < 2 || (this.level == 2 && this.variant != 1)) {
            this.key.value = this.lane * 100 + this.variant;
        }
        this.mana = 0;
        this.stage = 1;
    }
    
    public final void writeCell() {
        // cells is row-major and mapWidth wide, so setMapData must have been called. tileCode is
        // truncated to a byte.
        this.cells[this.cellY * this.mapWidth + this.cellX] = (byte)this.tileCode;
    }
    
    public final void setType(final Animation type) {
        this.type = type;
        this.refreshState();
    }
    
    public final void setLayer(final MoveController layer) {
        this.layer = layer;
        this.tileX = (short)(this.pixelX / Util.cellSize);
        this.tileY = (short)(this.pixelY / Util.cellSize);
        this.step = 0;
    }
    
    public final void setMapData(final int n, final int n2, final byte[] cells) {
        this.mapWidth = n;
        this.mapHeight = n2;
        this.cells = cells;
        this.layer.beginMove(this);
    }
    
    public final void moveTo(final int n, final int n2, final byte rank) {
        // The current cell is written from the old cellX and cellY before the position changes.
        this.writeCell();
        this.pixelX = n * Util.cellSize;
        this.pixelY = n2 * Util.cellSize;
        this.layer.beginMove(this);
        this.rank = rank;
        this.setLane(rank);
    }
    
    public final void setView(final RingBuffer view) {
        this.view = view;
        this.animating = false;
    }
    
    public final void setVariant(final byte b) {
        // Only variants 0 and 1 are accepted. Other values, or the current one, cause no refresh.
        if (b != this.variant && b >= 0 && b < 2) {
            this.variant = b;
            this.refreshState();
        }
    }
    
    public final void setLane(final byte b) {
        // Lanes 0 to 3 only. Other values, or the current one, are ignored.
        if (b != this.lane && b >= 0 && b < 4) {
            this.lane = b;
            this.refreshState();
        }
    }

    public final void setPower(int i) {
        this.attacking = true;
        this.power = (byte) i;
        this.facing = this.rank;
    }

    /**
     * The layer is notified only while the object is active.
     */
    public final void release() {
        if (this.active && this.layer != null) {
            this.layer.updateMove(this);
        }
        if (this.type != null) {
            this.type.advanceFrame(this);
        }
    }
}
