package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One combatant. Each action is a command of four ints in commandStack, which update() advances
 * one tick at a time. The stat, status and slot arrays are what save() and load() keep.
 */
public final class Actor {
    public String spriteName;
    public boolean mirrored;
    /**
     * Each entry is a short[5]. Field 0 is the current value, field 2 starts at 100, and
     * applySkill recomputes field 3 as field 1 * field 2 / 100.
     */
    public Object[] statLevels;
    /**
     * Negative entries are timed effects that count up toward 0 in decayStatus. Items and skills
     * store them as -duration.
     */
    public short[] statusEffects;
    public short[] equipSlots;
    public short[] skillCounts;
    public short[] products;
    public boolean dead;
    public boolean visible;
    public int teamId;
    public int rank;
    public int unitId;
    public String groupName;
    public int animState;
    public int idleIndex;
    public int actionKind;
    public int moveStep;
    public int damageKind;
    public Vector actors;
    public boolean finished;
    public int screenX;
    public int screenY;
    public int phaseTick;
    public boolean actionActive;
    /**
     * A double-ended queue. pushCommand grows down from index 40 to put a command in front, and
     * enqueueCommand grows up from 40 to append one. Each side holds 10 four-int commands before
     * it runs off the array.
     */
    public int[] commandStack;
    public int stackTop;
    public int stackBase;
    public boolean selected;
    public String currentEffect;
    public boolean effectVisible;
    public String effectName;
    public int effectIndex;
    public int effectX;
    public int effectY;
    public boolean showDamageText;
    public int hitCount;
    public int maxHp;
    public boolean idleOnMiss;
    public boolean showAura;
    private short[] scaleTable;
    private byte[] moveSteps;
    private byte[] idleFrames;
    public int effectSpan;
    public int altEffectSpan;
    private int pendingDamage;
    private int pendingHeal;
    public boolean showHud;
    /** Index of the next entry of equipSlots that an acting enemy uses. */
    public int cursor;
    /** Set by a level-up in battle, so hp and mp are refilled when the battle ends. */
    public boolean statsChanged;
    /** The sub-list that MenuNavigator opens beneath this actor. */
    public int subCount;

    public Actor(int unitId, boolean mirrored) {
        skillCounts = new short[5];
        commandStack = new int[80];
        stackTop = 40;
        stackBase = this.stackTop;
        actors = new Vector();
        currentEffect = "";
        visible = true;
        idleOnMiss = true;
        // Percent multipliers for attackWithSkill, picked by a status value of 1..4 (1 → 200, 2 →
        // 50, 3 → 100, 4 → 0). Index 0 is never chosen there.
        scaleTable = new short[]{
                -100, 200, 50, 100, 0
        };
        // Per-tick x offsets for command 7. Ticks 1..5 sum to 4 - 7 + 5 - 3 + 1 = 0, so the shake
        // ends where it began.
        moveSteps = new byte[]{
                0, 4, -7, 5, -3, 1
        };
        // Status indices cycled while idle in draw(). They match the 10..19 and 40..49 ranges that
        // items and skills set as timed statuses.
        idleFrames = new byte[]{
                10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 40, 41, 42, 43, 44, 45, 46,
                47, 48, 49
        };
        char[] statusGlyphs = {
                '\u6162', '\u9ebb', '\u9ed8', '\u76f2', '\u7720', ' ', ' ', ' ', ' ', ' ', '\u901f',
                '\u7269', '\u9b54', ' ', ' ', ' ', ' ', ' ', ' ', ' '
        };
        altEffectSpan = effectSpan = 0;
        screenX = screenY = 0;
        pendingDamage = pendingHeal = 0;
        selected = false;
        Recipe recipe = ResourceCache.getRecipe(unitId);
        // requirements[0] picks the sprite and [1] is the rank. Every entry from [2] on becomes
        // one stat level.
        spriteName = (new StringBuffer()).append("fighter_").append(recipe.requirements[0]).toString();
        this.mirrored = mirrored;
        rank = recipe.requirements[1];
        this.unitId = unitId;
        groupName = recipe.label;
        statLevels = new Object[recipe.requirements.length - 2];
        for (int idx = 2; idx < recipe.requirements.length; idx++) {
            int uLimit = idx - 2;
            // Stats 6..10 start with field 3 at 0. All others copy the base value into it.
            short tmp = uLimit < 6 || uLimit > 10 ? recipe.requirements[idx] : 0;
            statLevels[idx - 2] = (new short[]{recipe.requirements[idx], 0, 100, tmp, 0});
        }

        statusEffects = new short[70];
        if (recipe.ingredients != null) {
            // ingredients is read as (status index, value) pairs, so an odd length would throw.
            for (int idx = 0; idx < recipe.ingredients.length; idx += 2)
                statusEffects[recipe.ingredients[idx]] = recipe.ingredients[idx + 1];

        }
        if (recipe.byproducts != null) {
            // Mirrored actors keep exactly the recipe's slots and others always get 64. save() and
            // load() use this length, so a save only reads back into an actor built the same way.
            equipSlots = mirrored ? (new short[recipe.byproducts.length]) : (new short[64]);
            for (int idx = 0; idx < recipe.byproducts.length; idx++)
                equipSlots[idx] = recipe.byproducts[idx];

        } else {
            equipSlots = new short[64];
        }
        products = recipe.products;
        currentEffect = "";
    }

    /**
     * Timeline by phaseTick: pose 1 at 2, the hit at 4, pose 3 at 5, pose 1 again at 7, done at 9.
     * Follow-up commands go to the front of each target's own queue.
     */
    private boolean performAttack(Vector vector) {
        if (phaseTick == 2)
            animState = 1;
        if (phaseTick == 4) {
            animState = 2;
            for (int idx = 0; idx < vector.size(); idx++) {
                Actor actor;
                if ((actor = (Actor) vector.elementAt(idx)).receiveAttack(this)) {
                    actor.queueStatusCommands();
                    // The shake (7) is pushed after the numbers, so it runs before them.
                    actor.pushCommand(7, 0, 0, 0);
                } else {
                    actor.pushCommand(8, 0, 0, 0);
                }
            }

        }
        if (phaseTick == 5)
            animState = 3;
        if (phaseTick == 7)
            animState = 1;
        if (phaseTick == 9)
            return true;
        return false;
    }

    /**
     * Runs once per tick over all targets. Frames advance every 2 ticks, hide at tick effectSpan *
     * 2 and finish at effectSpan * 2 + 8. For example, effect 25 gives span 3, hidden at 6, done
     * at 14. One unit of the item is used up only on the finishing tick.
     */
    private boolean useItem(Vector vector, Item item) {
        boolean done = false;
        animState = 1;
        int idx = 0;
        do {
            if (idx >= vector.size()) {
                if (done)
                    ResourceCache.addItemCount(item.id, -1);
                return done;
            }
            Actor actor;
            actor = (Actor) vector.elementAt(idx);
            if (phaseTick == 1)
                animState = 1;
            if (phaseTick == 2) {
                actor.effectVisible = true;
                actor.effectName = (new StringBuffer())
                        .append("effect_")
                        .append(item.bonuses[1])
                        .toString();
                // Effect ids in blocks of 20 map to frame counts 2..5, and any other id to a
                // single frame.
                if (item.bonuses[1] >= 0 && item.bonuses[1] <= 19) {
                    effectSpan = 2;
                } else if (item.bonuses[1] >= 20 && item.bonuses[1] <= 39) {
                    effectSpan = 3;
                } else if (item.bonuses[1] >= 40 && item.bonuses[1] <= 59) {
                    effectSpan = 4;
                } else if (item.bonuses[1] >= 60 && item.bonuses[1] <= 79) {
                    effectSpan = 5;
                } else {
                    effectSpan = 1;
                }
                // Frames load only when not cached. The target's previous effect frames are
                // released first, so each target keeps one effect set loaded.
                if (ResourceCache.getFrames(actor.effectName) == null) {
                    ResourceCache.removeFrames(actor.currentEffect);
                    ResourceCache.loadAnimatedFrames(actor.effectName, effectSpan);
                    actor.currentEffect = actor.effectName;
                }
                actor.effectIndex = 0;
            }
            if (phaseTick % 2 == 0 && ++actor.effectIndex >= effectSpan - 1)
                actor.effectIndex = effectSpan - 1;
            actor.effectX = actor.screenX + 1;
            actor.effectY = actor.screenY - 2;
            if (phaseTick == effectSpan * 2)
                actor.effectVisible = false;
            if (phaseTick >= effectSpan * 2 + 8) {
                done = true;
                animState = 0;
            }
            if (done) {
                actor.applyTargetEffects(item);
                actor.queueStatusCommands();
            }
            idx++;
        } while (true);
    }

    /**
     * Same flow as useItem, but frames advance every 4 ticks. Effect 45 gives span 4, hidden at
     * tick 16, done at 24. The caster pays bonuses[2] from stat 5 once, after all targets are
     * resolved.
     */
    private boolean castSkill(Vector vector, Item item) {
        boolean done = false;
        int idx = 0;
        do {
            if (idx >= vector.size()) {
                if (done)
                    setStat(5, 0, -item.bonuses[2], false);
                return done;
            }
            Actor actor;
            actor = (Actor) vector.elementAt(idx);
            if (phaseTick == 1)
                animState = 1;
            if (phaseTick == 2) {
                // A negative bonuses[3] marks a damaging skill. Only those reset the target pose
                // and add the shake.
                if (item.bonuses[3] < 0)
                    actor.animState = 0;
                actor.effectVisible = true;
                actor.effectName = (new StringBuffer())
                        .append("effect_")
                        .append(item.bonuses[1])
                        .toString();
                if (item.bonuses[1] >= 0 && item.bonuses[1] <= 19) {
                    altEffectSpan = 2;
                } else if (item.bonuses[1] >= 20 && item.bonuses[1] <= 39) {
                    altEffectSpan = 3;
                } else if (item.bonuses[1] >= 40 && item.bonuses[1] <= 59) {
                    altEffectSpan = 4;
                } else if (item.bonuses[1] >= 60 && item.bonuses[1] <= 79) {
                    altEffectSpan = 5;
                } else {
                    altEffectSpan = 1;
                }
                if (ResourceCache.getFrames(actor.effectName) == null) {
                    ResourceCache.removeFrames(actor.currentEffect);
                    ResourceCache.loadAnimatedFrames(actor.effectName, altEffectSpan);
                    actor.currentEffect = actor.effectName;
                }
                actor.effectIndex = 0;
            }
            if (phaseTick % 4 == 0 && ++actor.effectIndex >= altEffectSpan - 1)
                actor.effectIndex = altEffectSpan - 1;
            actor.effectX = actor.screenX;
            actor.effectY = actor.screenY;
            if (phaseTick == altEffectSpan * 4)
                actor.effectVisible = false;
            if (phaseTick >= altEffectSpan * 4 + 8) {
                done = true;
                animState = 0;
            }
            if (done)
                if (actor.attackWithSkill(this, item)) {
                    actor.queueStatusCommands();
                    if (item.bonuses[3] < 0)
                        actor.pushCommand(7, 0, 0, 0);
                } else {
                    actor.pushCommand(8, 0, 0, 0);
                }
            idx++;
        } while (true);
    }

    /**
     * The queue is empty once the front index has caught up with the back.
     */
    private boolean isQueueEmpty() {
        if (stackTop >= stackBase)
            return true;
        return false;
    }

    /**
     * Heal is pushed after damage, so it sits in front and shows first. Zero amounts push nothing.
     */
    private void queueStatusCommands() {
        if (pendingDamage != 0)
            pushCommand(4, pendingDamage, 0, 0);
        if (pendingHeal != 0)
            pushCommand(4, pendingHeal, 1, 0);
    }

    /**
     * team -1 selects non-mirrored units, -2 mirrored ones, and any other value an exact teamId.
     * Only units whose dead flag equals wantDead become targets. The action is wrapped in a step
     * out and back (command 5 with +1, then -1), and any exception, including overrunning
     * commandStack, is swallowed.
     */
    public final void startSkill(int command, RingBuffer units, int team, boolean wantDead, int param) {
        try {
            actors.removeAllElements();
            for (int idx = 0; idx < units.count; idx++) {
                Actor unit = (Actor) units.peekAt(idx);
                if (((team == -1 && !unit.mirrored) || 
                	(team == -2 && unit.mirrored)
                	|| team == unit.teamId) && unit.dead == wantDead) {
                	actors.addElement(unit);
                }
            }

            enqueueCommand(5, 1, 0, 0);
            enqueueCommand(command, param, 0, 0);
            enqueueCommand(5, -1, 0, 0);
            // Starts the first command now instead of waiting for update().
            nextCommand();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Example: a non-mirrored attacker with stat 6 fields 0/3 = 20/5 against stat 7 field 0 = 15
     * gives 20/2 + 5*2 - 15 = 5, so pendingDamage is -5. Every hit does at least 1.
     */
    private boolean receiveAttack(Actor attacker) {
        pendingHeal = 0;
        pendingDamage = 0;
        int multiplier = 100;
        if (attacker.mirrored)
            pendingDamage = -(attacker.getStat(6, 0) - getStat(7, 0) - getStat(7, 3));
        else
            pendingDamage = -(attacker.getStat(6, 0) / 2 + attacker.getStat(6, 3) * 2 - getStat(7, 0));
        if (pendingDamage >= 0)
            pendingDamage = -1;
        // Only non-mirrored attackers can double, with a chance of Util.doubleHitChance in 100.
        if (!attacker.mirrored && Util.randomInt(100) < Util.doubleHitChance)
            multiplier = 200;
        pendingDamage = pendingDamage * multiplier / 100;
        // Division truncates toward zero, so -5 / 2 gives -2.
        if (statusEffects[41] != 0)
            pendingDamage /= 2;
        if (statusEffects[14] < 0)
            statusEffects[14] = 0;
        int rawHp;
        int hp;
        // Stat 3 field 0 holds hp and stat 2 field 3 its cap. A clamped result of 0 marks the
        // actor dead.
        if ((hp = Util.clamp(rawHp = getStat(3, 0) + pendingDamage, getStat(2, 3))) == 0)
            dead = true;
        setStat(3, 0, hp, true);
        return true;
    }

    /**
     * The slot is item.flags - 10, so flags must be 10..14. Equipping first unequips the item id
     * the slot holds, leaving it holding exactly this id. bonuses from index 2 are (stat, amount,
     * field) triples, and each triple then sets field 3 = field 1 * field 2 / 100, e.g. 30 * 100 /
     * 100 = 30. requirements are (status, amount) pairs applied with the same sign.
     */
    public final void applySkill(Item item, boolean equip) {
        if (item == null)
            return;
        int sign = -1;
        if (equip) {
            if (skillCounts[item.flags - 10] > 0)
                applySkill(ResourceCache.getItemInfo(skillCounts[item.flags - 10]), false);
            sign = 1;
        }
        item.total += sign;
        skillCounts[item.flags - 10] += sign * item.id;
        short[] bonuses = item.bonuses;
        for (int idx = 2; bonuses != null && idx < bonuses.length; idx += 3) {
            setStat(bonuses[idx], bonuses[idx + 2], bonuses[idx + 1] * sign, false);
            setStat(bonuses[idx], 3, getStat(bonuses[idx], 1) * getStat(bonuses[idx], 2) / 100, true);
        }

        for (int idx = 0; item.requirements != null && idx < item.requirements.length; idx += 2)
            statusEffects[item.requirements[idx]] += item.requirements[idx + 1] * sign;

    }

    /**
     * level picks the entry in statLevels and field its slot, 0..4.
     */
    public final short getStat(int level, int field) {
        return ((short[]) statLevels[level])[field];
    }

    // Pushes a command in front of the queue so it runs next.
    private void pushCommand(int op, int arg1, int arg2, int arg3) {
        // Written in reverse so popCommand reads op first.
        commandStack[--stackTop] = arg3;
        commandStack[--stackTop] = arg2;
        commandStack[--stackTop] = arg1;
        commandStack[--stackTop] = op;
    }

    /**
     * Reads the layout save() writes: every stat array, statusEffects, equipSlots, skillCounts,
     * then dead. A failed read is not reported, and unread entries keep their values.
     */
    public final void load(DataInputStream stream) {
        try {
            for (int idx = 0; idx < statLevels.length; idx++)
                readShorts(stream, (short[]) statLevels[idx]);

            readShorts(stream, statusEffects);
            readShorts(stream, equipSlots);
            readShorts(stream, skillCounts);
            dead = stream.readBoolean();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void draw(Graphics graphics) {
        try {
            if (!visible)
                return;
            int tmp = 0;
            int tmp2 = 0;
            // Any exception, such as a missing sprite, silently ends drawing for this frame.
            SpriteSheet sprite = ResourceCache.getFrames(spriteName);
            if (showHud) {
                graphics.setClip(0, 0, 240, 320);
                SpriteSheet overlay = ResourceCache.getFrames("system_9");
                // The overlay sits left of the sprite and jitters by 0, 2 or 4 px.
                overlay.drawImage(graphics, screenX - sprite.getTileWidth() / 2 - overlay.getTileWidth() + phaseTick % 3 * 2, screenY - 20);
            }
            int drawX = screenX - sprite.getTileWidth() / 2;
            int drawY = screenY - sprite.getTileHeight();
            // Mirrored actors draw the whole image, and others pick the frame by animState.
            if (mirrored)
                sprite.drawImage(graphics, drawX, drawY);
            else
                sprite.drawTile(graphics, animState, drawX, drawY);
            if (showDamageText) {
                int textX = screenX;
                // The number rises 1 px per tick while command 4 runs.
                int textY = screenY - phaseTick - 12;
                if (damageKind == 0) {
                    graphics.setColor(255, 0, 0);
                    Util.drawNumber(graphics, "system_6", textX, textY, moveStep, true);
                } else {
                    graphics.setColor(0, 255, 0);
                	Util.drawNumber(graphics, "system_7", textX, textY, moveStep, true);
                }
            }
            if (showAura) {
                graphics.setClip(0, 0, 240, 320);
                (ResourceCache.getFrames("system_8")).drawImage(graphics,
                        mirrored ? screenX - 4 : screenX + 4, screenY - sprite.getTileHeight() + phaseTick % 4);
            }
            SpriteSheet effect;
            if (effectVisible && (effect = ResourceCache.getFrames(effectName)) != null) {
                drawX = mirrored ? effectX - effect.getTileWidth() / 2 : effectX - effect.getTileWidth()
                        / 2 + 4;
                // Centers the effect on the sprite body. A 40 px sprite and a 20 px effect give
                // effectY - 30, spanning 30 to 10 px above the feet.
                drawY = effectY - effect.getTileHeight() - (sprite.getTileHeight() - effect.getTileHeight()) / 2;
                effect.drawTile(graphics, effectIndex, drawX, drawY);
            }
            // Every 12 ticks the idle index moves on, then skips to the next idle status that is
            // active (negative). The loop is bounded to one full pass.
            if (isQueueEmpty()) {
                if (phaseTick % 12 == 11)
                    idleIndex = (idleIndex + 1) % idleFrames.length;
                if (statusEffects[idleFrames[idleIndex]] >= 0) {
                    for (int idx = 0; idx < idleFrames.length
                            && statusEffects[idleFrames[idleIndex]] >= 0; idx++)
                        idleIndex = (idleIndex + 1) % idleFrames.length;

                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // The fourth slot of a command is skipped.
    private void popCommand() {
        actionKind = commandStack[stackTop++];
        moveStep = commandStack[stackTop++];
        damageKind = commandStack[stackTop++];
        stackTop++;
    }

    public final void enqueueCommand(int op, int arg1, int arg2, int arg3) {
        commandStack[stackBase++] = op;
        commandStack[stackBase++] = arg1;
        commandStack[stackBase++] = arg2;
        commandStack[stackBase++] = arg3;
    }

    private static void readShorts(DataInputStream stream, short[] values) {
        try {
            for (int idx = 0; idx < values.length; idx++)
                values[idx] = stream.readShort();

            return;
        } catch (Exception exception) {
            return;
        }
    }

    public final void save(DataOutputStream stream) {
        try {
            for (int idx = 0; idx < statLevels.length; idx++)
                writeShorts(stream, (short[]) statLevels[idx]);

            writeShorts(stream, statusEffects);
            writeShorts(stream, equipSlots);
            writeShorts(stream, skillCounts);
            stream.writeBoolean(dead);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Adding narrows to short, so totals past 32767 wrap around.
     */
    public final void setStat(int level, int field, int value, boolean assign) {
        short[] values = (short[]) statLevels[level];
        if (assign)
            values[field] = (short) value;
        else
            values[field] += (short) value;
    }

    /**
     * An empty queue resets both ends to 40, which restores full capacity on each side.
     */
    public final boolean nextCommand() {
        if (isQueueEmpty()) {
            stackBase = stackTop = 40;
            actionActive = false;
            return false;
        }
        popCommand();
        effectX = effectY = 0;
        phaseTick = 0;
        actionActive = true;
        idleIndex = 0;
        return true;
    }

    /**
     * A command taken from idle here first runs at tick 0. One started by nextCommand() inside a
     * case first runs at tick 1.
     */
    public final void update() {
        phaseTick++;
        if (!actionActive && !nextCommand())
            animState = idleOnMiss ? 0 : 6;
        if (actionActive)
            switch (actionKind) {
                default:
                    break;
                case 1:
                    if (performAttack(actors))
                        nextCommand();
                    break;
                case 5:
                    if (phaseTick < 5) {
                        // Four ticks of 4 px each move 16 px for moveStep 1. The sign of moveStep
                        // picks the direction, flipped for mirrored actors.
                        screenX -= 4 * (mirrored ? -1 : 1) * moveStep;
                        animState = 0;
                    } else {
                        nextCommand();
                    }
                    break;

                case 6:
                    if (phaseTick < 5) {
                        screenY -= 4 * (mirrored ? -1 : 1) * moveStep;
                        animState = 0;
                    } else {
                        nextCommand();
                    }
                    break;

                case 7:
                    if (phaseTick < 6) {
                        screenX += moveSteps[phaseTick] * (mirrored ? -1 : 1);
                        animState = 4;
                    } else {
                        nextCommand();
                    }
                    break;

                case 8:
                    if (phaseTick < 6) {
                        if (phaseTick == 1) {
                            // Jumps 20 px at tick 1, then moves 4 px back on each other tick.
                            screenX += 20 * (mirrored ? -1 : 1);
                            animState = 0;
                        } else {
                            screenX -= 4 * (mirrored ? -1 : 1);
                        }
                    } else {
                        nextCommand();
                    }
                    break;

                case 9:
                    if (phaseTick < 8) {
                        screenX += 12 * (mirrored ? -1 : 1);
                        animState = 0;
                    } else {
                        finished = true;
                        nextCommand();
                    }
                    break;

                case 3:
                    if (useItem(actors, ResourceCache.getItemInfo(moveStep)))
                        nextCommand();
                    break;

                case 2:
                    if (castSkill(actors, ResourceCache.getItemInfo(moveStep)))
                        nextCommand();
                    break;

                case 4:
                    // Shows the number through tick 16. moveStep holds the amount, and damageKind
                    // 0 means red, anything else green.
                    if (phaseTick < 17) {
                        animState = 0;
                        showDamageText = true;
                    } else {
                        showDamageText = false;
                        nextCommand();
                    }
                    break;
            }
    }

    /**
     * With clear false, -3 lasts three calls before reaching 0. Positive entries are never
     * touched.
     */
    public final void decayStatus(boolean clear) {
        for (int idx = 0; idx < statusEffects.length; idx++)
            if (statusEffects[idx] < 0)
                statusEffects[idx] = (short) (clear ? 0 : statusEffects[idx] + 1);

    }

    /**
     * bonuses[2] changes stat 3, capped by stat 2 field 3, and bonuses[3] changes stat 5, capped
     * by stat 4 field 3. Zero entries are skipped. Timed statuses in 10..19 and 40..49 are set as
     * -value only when not already positive.
     */
    public final void applyTargetEffects(Item item) {
        pendingHeal = pendingDamage = 0;
        for (int idx = 0; item.requirements != null && idx < item.requirements.length; idx += 2) {
            short key = item.requirements[idx];
            short value = item.requirements[idx + 1];
            if (((key >= 10 && key <= 19) || (key >= 40 && key <= 49))
                    && statusEffects[key] < 1)
                statusEffects[key] = (short) -value;
        }

        for (int idx = 2; idx < 4; idx++) {
            int statIndex = idx == 2 ? 3 : 5;
            if (item.bonuses[idx] == 0)
                continue;
            int capIndex = statIndex == 3 ? 2 : 4;
            int value;
            if ((value = getStat(statIndex, 0) + item.bonuses[idx]) > getStat(capIndex, 3))
                value = getStat(capIndex, 3);
            // flags % 4 of 2 or 3 revives before the value is written. Otherwise a dead target
            // keeps its stats.
            if (item.flags % 4 > 1) {
                dead = false;
                if (idleOnMiss)
                    animState = 0;
            }
            if (!dead)
                setStat(statIndex, 0, value, true);
            if (getStat(3, 0) == 0) {
                dead = true;
                if (idleOnMiss)
                    animState = 6;
            }
            // These feed queueStatusCommands: the stat 3 change shows red and the stat 5 change
            // green.
            if (statIndex == 3)
                pendingDamage = item.bonuses[idx];
            else
                pendingHeal = item.bonuses[idx];
        }
    }

    /**
     * A positive bonuses[3] adds that amount. Otherwise damage scales with the caster's stat 8:
     * with bonuses[3] = -3 and fields 0/3 = 40/5, 3 * (45/9) + 45/2 = 15 + 22 = 37, so
     * pendingDamage is -37.
     */
    private boolean attackWithSkill(Actor actor, Item item) {
        pendingHeal = pendingDamage = 0;
        short value = 100;
        short bonus;
        if (item.bonuses[3] > 0) {
            pendingDamage = item.bonuses[3];
        } else {
            pendingDamage = -item.bonuses[3] *
                    ((actor.getStat(8, 0) + actor.getStat(8, 3)) / 9) +
                    ((actor.getStat(8, 3) + actor.getStat(8, 0)) / 2);
            pendingDamage *= -1;
            if (pendingDamage >= 0)
                pendingDamage = -1;
        }
        for (int idx = 0; item.requirements != null
                && idx < item.requirements.length; idx += 2) {
            short key;
            bonus = item.requirements[idx];
            key = item.requirements[idx + 1];
            if (((bonus >= 10 && bonus <= 19) || (bonus >= 40 && bonus <= 49))
                    && statusEffects[bonus] < 1)
                statusEffects[bonus] = (short) -key;
            // A positive status in 30..39 picks the scaleTable multiplier. It must be 1..4, and
            // the last match wins.
            if (bonus >= 30 && bonus <= 39 &&
                    statusEffects[bonus] > 0)
                value = scaleTable[statusEffects[bonus]];
        }
        pendingDamage = pendingDamage * value / 100;
        // Halving applies only to damage, not to positive amounts.
        if (pendingDamage < 0 && statusEffects[42] != 0)
            pendingDamage /= 2;
        if (pendingDamage < 0 && statusEffects[14] < 0) {
            statusEffects[14] = 0;
        }
        int rawHp;
        int hp = Util.clamp(rawHp = pendingDamage + getStat(3, 0), getStat(
                2, 3));
        // The revive test uses (flags - 20) % 4 here, unlike flags % 4 for items.
        if ((item.flags - 20) % 4 >= 2) {
            dead = false;
            if (idleOnMiss)
                animState = 0;
        }
        if (!dead)
            setStat(3, 0, hp, true);
        if (getStat(3, 0) == 0) {
            dead = true;
            if (idleOnMiss)
                animState = 6;
        }
        return true;
    }

    private static void writeShorts(DataOutputStream stream, short[] values) {
        try {
            for (int idx = 0; idx < values.length; idx++)
                stream.writeShort(values[idx]);

            return;
        } catch (Exception exception) {
            return;
        }
    }
}
