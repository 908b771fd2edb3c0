/*
 * Builds a per-layout table of seven-short frame rows and uses it to draw and step a MapObject's
 * sprite. The constructor fills the table once from layoutName, keyed by the row's first two
 * shorts. drawFrame and advanceFrame both look a row up by mapObject.frameKey and do nothing when
 * no row matches. In each row, index 2 is the frame count, 3 the first tile, 4 a bounce flag, and
 * 5 and 6 x and y offsets. The MapObject holds all changing state (frame, frameStep, frameTicks),
 * so one Animation can serve many objects.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Maps IntKey to short[7] rows. It is empty for any layoutName not listed in the constructor,
     * and then nothing is ever drawn.
     */
    private Hashtable frames = new Hashtable();
    public String layoutName;

    public Animation(String layoutName) {
        this.layoutName = layoutName;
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
            // Here index 3 follows index 0, so keys 0, 100, 200 and 300 each draw their own single
            // tile, 0 to 3.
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
            // Rows with a second short of 1 (keys 1, 101, 201, 301) have two frames each, starting
            // at the same tiles 0, 2, 4 and 6 as their single-frame partners above.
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
            // With a second short of 1, each key animates two tiles from 1, 4, 7 or 10. For
            // example, key 201 draws tile 7 or 8. With a second short of 0, keys draw the single
            // tiles 0, 3, 6 or 9.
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
            // These rows have four frames from 0, 4, 8 or 12, so key 301 cycles tiles 12 to 15.
            // The rows with a second short of 0 show only the first tile of each group.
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
        // For example, frameData 3, 1 gives key 301. Two rows with the same pair would overwrite
        // each other.
        IntKey key = new IntKey(frameData[0] * 100 + frameData[1]);
        frames.put(key, frameData);
    }

    public final void drawFrame(Graphics g, int x, int y,
            MapObject mapObject) {
        short[] frameData = (short[]) frames
                .get(mapObject.frameKey);
        SpriteSheet sprite = ResourceCache
                .getFrames(mapObject.spriteName);
        // Lifts objects shorter than Util.baseLine down by the difference. The value is cast to
        // byte, so it must stay within -128..127.
        byte offset = (byte) (Util.baseLine - mapObject.frameHeight);
        // Nothing is drawn without a table entry and loaded frames. Layout 1*1*1 draws frame
        // frameDelay - 1, and the others draw the first frame plus frame.
        if (frameData != null && sprite != null)
            sprite.drawTile(g,
                    layoutName != "1*1*1" ? frameData[3]
                            + mapObject.frame
                            : mapObject.frameDelay - 1, x + frameData[5], y
                            + frameData[6] + offset);
    }

    /**
     * Only entries with more than one frame animate. frameTicks counts ticks up to frameDelay, then
     * frame steps by frameStep: with 2 frames and frameDelay 3, the frame flips every 3 ticks.
     */
    public final void advanceFrame(MapObject mapObject) {
        short[] frameData;
        if ((frameData = (short[]) frames.get(mapObject.frameKey)) != null
                && frameData[2] > 1 && ++mapObject.frameTicks >= mapObject.frameDelay) {
            mapObject.frameTicks = 0;
            mapObject.frame += mapObject.frameStep;
            // A nonzero bounce flag runs frame back and forth between 0 and count - 1. Otherwise it
            // wraps to 0.
            if (frameData[4] != 0) {
                if (mapObject.frame >= frameData[2] - 1) {
                    mapObject.frame = (byte) (frameData[2] - 1);
                    mapObject.frameStep = -1;
                }
                if (mapObject.frame <= 0) {
                    mapObject.frame = 0;
                    mapObject.frameStep = 1;
                }
            } else {
                // Without bounce, a four-frame row runs frame 0, 1, 2, 3 and then wraps to 0 on
                // the next step. frameStep is forced back to 1 each time.
                if (mapObject.frame >= frameData[2])
                    mapObject.frame = 0;
                mapObject.frameStep = 1;
            }
        }
    }
}
