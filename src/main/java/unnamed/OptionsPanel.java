package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map screen (stage 4). Tiles are drawn into the shared 240x320 buffer buffer[0], which
 * the battle screen also draws on, and the MapObjects are drawn over it every frame. Screen
 * position is offset + map pixel.
 */
public final class OptionsPanel extends Screen {
    public Image[] buffer;
    public Graphics[] bufferGraphics;
    public Vector spriteNames;
    private Vector objects;
    // Map width and height in cells, and the collision codes every sprite is handed.
    public int mapWidth;
    public int mapHeight;
    public byte[] cells;
    private byte[] tiles;
    public String tileSheet;
    private PairTable[] triggers;
    public int[] blockedCells;
    public Object[] sceneCommands;
    public int sceneId;
    public int savedValue;
    public MapObject cameraTarget;
    public int offsetX;
    public int offsetY;
    public boolean dirty;
    public boolean barsShown;
    public boolean bufferReused;
    public boolean active;
    private String playerSprite;
    // Camera centre in map pixels, the pan target and the frames left to reach it.
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int panFrames;
    // The offsets the buffer was last drawn with.
    private int drawnX;
    private int drawnY;

    public OptionsPanel() {
        super();
        buffer = new Image[] { Image.createImage(240, 320) };
        bufferGraphics = new Graphics[] { buffer[0].getGraphics() };
        spriteNames = new Vector();
        objects = new Vector();
        blockedCells = new int[0];
        triggers = new PairTable[0];
        active = true;
        dirty = true;
    }

    /**
     * Reads a /scene/n.sce stream: tile key, width and height, tile and collision bytes, the
     * triggers, the cells where saving is refused and the scene's own commands. The player is
     * created at (x, y) facing dir.
     */
    public final void loadMap(DataInputStream in, int id, int x, int y, int dir) {
        for (int i = 0; i < spriteNames.size(); i++) {
            ResourceCache.removeFrames((String) spriteNames.elementAt(i));
        }
        spriteNames.removeAllElements();
        if (tileSheet != null) {
            ResourceCache.removeFrames(tileSheet);
        }
        objects.removeAllElements();
        cameraTarget = null;
        panFrames = 0;
        try {
            tileSheet = in.readUTF();
            mapWidth = in.readInt();
            mapHeight = in.readInt();
            tiles = new byte[mapWidth * mapHeight];
            in.readFully(tiles);
            cells = new byte[mapWidth * mapHeight];
            in.readFully(cells);
            int count = in.readInt();
            triggers = new PairTable[count];
            for (int i = 0; i < count; i++) {
                Object[] keys = new Object[in.readInt()];
                for (int j = 0; j < keys.length; j++) {
                    short cx = in.readShort();
                    short cy = in.readShort();
                    keys[j] = new short[] { cx, cy };
                }
                triggers[i] = new PairTable(keys, Util.readArray(in));
            }
            blockedCells = new int[in.readInt() * 2];
            for (int i = 0; i < blockedCells.length; i++) {
                blockedCells[i] = in.readShort();
            }
            sceneCommands = Util.readArray(in);

            ResourceCache.loadFramesSized(tileSheet, Util.cellSize, Util.cellSize);
            ResourceCache.loadFramesSized(playerSprite, Util.spriteWidth, Util.spriteHeight);
            // Step and delay come from Tables index 1, and the frame height is Util.spriteHeight.
            MapObject player = new MapObject(0, null, x, y, (byte) dir, (byte) 0, (byte) 1, (byte) 1,
                    ResourceCache.getAnimation(Util.playerLayout), playerSprite, ResourceCache.getController("manual"),
                    null, (byte) 0, null, Util.spriteHeight);
            cameraTarget = player;
            player.setMapData(mapWidth, mapHeight, cells);
            addObject(player);
            centerCamera();
        } catch (Exception e) {
        }
        sceneId = id;
        // A new map starts active: ScriptScene.loadScene clears its mapFrozen flag to match.
        active = true;
        dirty = true;
    }

    public final void addObject(MapObject o) {
        objects.addElement(o);
    }

    public final MapObject getObject(int entityId) {
        MapObject o;
        for (int i = 0; i < objects.size(); i++) {
            if ((o = (MapObject) objects.elementAt(i)).entityId == entityId) {
                return o;
            }
        }
        return null;
    }

    /**
     * The sprite's cell gets back the code it stood on.
     */
    public final void removeSprite(int entityId) {
        MapObject o;
        if ((o = getObject(entityId)) == null) {
            return;
        }
        o.restoreCell();
        objects.removeElement(o);
        if (cameraTarget == o) {
            cameraTarget = null;
        }
    }

    public final void setSpriteVisible(int entityId, boolean b) {
        MapObject o;
        if ((o = getObject(entityId)) != null) {
            o.visible = b;
        }
    }

    /**
     * Sets the player's frames key. An existing player switches to it at once.
     */
    public final void setPlayerSprite(String name) {
        if (playerSprite != null && !playerSprite.equals(name) && !spriteNames.contains(playerSprite)) {
            ResourceCache.removeFrames(playerSprite);
        }
        playerSprite = name;
        MapObject player;
        if ((player = getObject(0)) != null) {
            ResourceCache.loadFramesSized(name, Util.spriteWidth, Util.spriteHeight);
            player.spriteName = name;
        }
    }

    /**
     * Moves the camera centre to the map pixel (px, py) over n frames, at once when n is 0 or
     * less. The camera stops following cameraTarget.
     */
    public final void setCenter(int px, int py, int n) {
        cameraTarget = null;
        targetX = px;
        targetY = py;
        panFrames = n;
        if (n <= 0) {
            centerOn(px, py);
        }
    }

    /**
     * A cell someone stands on holds entityId + 10, so there the new code goes to the code the
     * sprite restores when it leaves.
     */
    public final void setCell(int x, int y, int tile, int code) {
        if (tiles == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return;
        }
        int index = y * mapWidth + x;
        tiles[index] = (byte) tile;
        MapObject o;
        if (cells[index] >= 10 && (o = getObject(cells[index] - 10)) != null) {
            o.coveredCode = (short) code;
        } else {
            cells[index] = (byte) code;
        }
        dirty = true;
    }

    public final Object[] triggerAt(int x, int y) {
        Object[] commands;
        for (int i = 0; i < triggers.length; i++) {
            if ((commands = triggers[i].lookup(x, y)) != null) {
                return commands;
            }
        }
        return null;
    }

    public final void markDirty() {
        dirty = true;
    }

    public final void centerCamera() {
        if (cameraTarget != null) {
            centerOn(cameraTarget.pixelX + Util.spriteWidth / 2, cameraTarget.pixelY + Util.spriteHeight / 2);
        }
    }

    public final void setActive(boolean b) {
        active = b;
    }

    public final void onEnter() {
        dirty = true;
    }

    /**
     * While not active nothing moves, neither the sprites nor the camera.
     */
    public final void update() {
        if (!active) {
            return;
        }
        for (int i = 0; i < objects.size(); i++) {
            ((MapObject) objects.elementAt(i)).update();
        }
        if (cameraTarget != null) {
            panFrames = 0;
            centerCamera();
        } else if (panFrames > 0) {
            centerOn(cameraX + (targetX - cameraX) / panFrames, cameraY + (targetY - cameraY) / panFrames);
            panFrames--;
        }
    }

    /**
     * A map smaller than the screen is centred; a larger one is clamped so its edge never
     * leaves the screen.
     */
    private void centerOn(int px, int py) {
        cameraX = px;
        cameraY = py;
        offsetX = clampOffset(120 - px, mapWidth * Util.cellSize, 240);
        offsetY = clampOffset(160 - py, mapHeight * Util.cellSize, 320);
    }

    private static int clampOffset(int offset, int size, int screen) {
        if (size <= screen) {
            return (screen - size) / 2;
        }
        if (offset > 0) {
            return 0;
        }
        if (offset < screen - size) {
            return screen - size;
        }
        return offset;
    }

    /**
     * Draws the visible cells into the buffer; everything outside the map is black.
     */
    private void drawMap() {
        Graphics g = bufferGraphics[0];
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        SpriteSheet sheet = ResourceCache.getFrames(tileSheet);
        if (tiles == null || sheet == null) {
            return;
        }
        int cell = Util.cellSize;
        int firstX = Math.max(0, -offsetX / cell);
        int firstY = Math.max(0, -offsetY / cell);
        int lastX = Math.min(mapWidth, (240 - offsetX) / cell + 1);
        int lastY = Math.min(mapHeight, (320 - offsetY) / cell + 1);
        for (int y = firstY; y < lastY; y++) {
            for (int x = firstX; x < lastX; x++) {
                sheet.drawTile(g, tiles[y * mapWidth + x] & 0xff, offsetX + x * cell, offsetY + y * cell);
            }
        }
    }

    public final void paint(Graphics g) {
        if (dirty || bufferReused || offsetX != drawnX || offsetY != drawnY) {
            drawMap();
            dirty = false;
            bufferReused = false;
            drawnX = offsetX;
            drawnY = offsetY;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(buffer[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Insertion sort by pixelY, so lower sprites are drawn over higher ones.
        for (int i = 1; i < objects.size(); i++) {
            MapObject o = (MapObject) objects.elementAt(i);
            int j = i;
            while (j > 0 && ((MapObject) objects.elementAt(j - 1)).pixelY > o.pixelY) {
                objects.setElementAt(objects.elementAt(j - 1), j);
                j--;
            }
            objects.setElementAt(o, j);
        }
        for (int i = 0; i < objects.size(); i++) {
            ((MapObject) objects.elementAt(i)).draw(g, offsetX, offsetY);
        }
        g.setClip(0, 0, 240, 320);
        if (barsShown) {
            // The wide-screen bar height, computed as ScreenFader kind 5 does.
            int h = 320 / Util.cellSize / 2 - 1;
            if (h <= 1) {
                h = 2;
            }
            h = h / 2 * Util.cellSize;
            g.setColor(0);
            g.fillRect(0, 0, 240, h);
            g.fillRect(0, 320 - h, 240, h);
        }
    }
}
