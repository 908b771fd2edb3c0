package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Frame tables for a named layout. Each short[7] holds row, column, frame count, first frame, a
 * bounce flag and x/y offsets, keyed by row * 100 + column.
 */
public final class Animation {

    private Hashtable frames = new Hashtable();
    public String layoutName;

    public Animation(String layoutName) {
        this.layoutName = layoutName;
        // Names are compared by reference, so only the identical string constant selects a layout.
        // Any other name leaves the table empty.
        if (layoutName == "1*1*1") {
            putFrame((new short[] {
                    0, 0, 1, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 0, 1, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 0, 1, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 0, 1, 0, 0, 0, 0
            }));
        } else if (layoutName == "1*2*2") {
            putFrame((new short[] {
                    0, 0, 2, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 0, 2, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 0, 2, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 0, 2, 0, 0, 0, 0
            }));
        } else if (layoutName == "4*1*1") {
            putFrame((new short[] {
                    0, 0, 1, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 0, 1, 1, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 0, 1, 2, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 0, 1, 3, 0, 0, 0
            }));
        } else if (layoutName == "4*2*2") {
            // Column-1 entries have 2 frames, so key 301 draws frames 6 and 7 in turn.
            putFrame((new short[] {
                    0, 0, 2, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 0, 2, 2, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 0, 2, 4, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 0, 2, 6, 0, 0, 0
            }));
            putFrame((new short[] {
                    0, 1, 2, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 1, 2, 2, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 1, 2, 4, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 1, 2, 6, 0, 0, 0
            }));
        } else if (layoutName == "4*2*3") {
            putFrame((new short[] {
                    0, 0, 1, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 0, 1, 3, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 0, 1, 6, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 0, 1, 9, 0, 0, 0
            }));
            putFrame((new short[] {
                    0, 1, 2, 1, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 1, 2, 4, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 1, 2, 7, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 1, 2, 10, 0, 0, 0
            }));
        } else if (layoutName == "4*2*4") {
            putFrame((new short[] {
                    0, 0, 1, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 0, 1, 4, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 0, 1, 8, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 0, 1, 12, 0, 0, 0
            }));
            putFrame((new short[] {
                    0, 1, 4, 0, 0, 0, 0
            }));
            putFrame((new short[] {
                    1, 1, 4, 4, 0, 0, 0
            }));
            putFrame((new short[] {
                    2, 1, 4, 8, 0, 0, 0
            }));
            putFrame((new short[] {
                    3, 1, 4, 12, 0, 0, 0
            }));
        }
    }

    private void putFrame(short[] frameData) {
        // Columns must stay below 100 or keys collide. {3, 1, ...} is key 301.
        IntKey key = new IntKey(frameData[0] * 100 + frameData[1]);
        frames.put(key, frameData);
    }

    public final void drawFrame(Graphics canvas, int x, int y,
            MapObject mapObject) {
        short[] frameData = (short[]) frames
                .get(mapObject.key);
        SpriteSheet sprite = ResourceCache
                .getFrames(mapObject.label);
        // The byte cast wraps offsets outside -128..127.
        byte offset = (byte) (Util.baseLine - mapObject.group);
        // Nothing is drawn without a table entry and loaded frames. Layout 1*1*1 draws frame
        // shadowIndex - 1, and the others draw the first frame plus mana.
        if (frameData != null && sprite != null)
            sprite.drawTile(canvas,
                    layoutName != "1*1*1" ? frameData[3]
                            + mapObject.mana
                            : mapObject.shadowIndex - 1, x + frameData[5], y
                            + frameData[6] + offset);
    }

    /**
     * Only entries with more than one frame animate. energy counts ticks up to shadowIndex, then
     * mana steps by stage: with 2 frames and shadowIndex 3, the frame flips every 3 ticks.
     */
    public final void advanceFrame(MapObject mapObject) {
        short[] frameData;
        if ((frameData = (short[]) frames.get(mapObject.key)) != null
                && frameData[2] > 1 && ++mapObject.energy >= mapObject.shadowIndex) {
            mapObject.energy = 0;
            mapObject.mana += mapObject.stage;
            // A nonzero bounce flag runs mana back and forth between 0 and count - 1. Otherwise it
            // wraps to 0.
            if (frameData[4] != 0) {
                if (mapObject.mana >= frameData[2] - 1) {
                    mapObject.mana = (byte) (frameData[2] - 1);
                    mapObject.stage = -1;
                }
                if (mapObject.mana <= 0) {
                    mapObject.mana = 0;
                    mapObject.stage = 1;
                }
            } else {
                if (mapObject.mana >= frameData[2])
                    mapObject.mana = 0;
                mapObject.stage = 1;
            }
        }
    }
}
