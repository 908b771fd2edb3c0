package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One combatant. Each action is a command of four ints in commandQueue, which update() advances
 * one tick at a time. The stat, status and slot arrays are what save() and load() keep.
 */
public final class Actor {
    public String spriteName;
    public boolean enemy;
    /**
     * Each entry is a short[5]. Field 0 is the current value, field 2 starts at 100, and
     * equip recomputes field 3 as field 1 * field 2 / 100.
     */
    public Object[] stats;
    /**
     * Negative entries are timed effects that count up toward 0 in decayStatus. Items and skills
     * store them as -duration.
     */
    public short[] statusEffects;
    public short[] skills;
    public short[] equipment;
    public short[] drops;
    public boolean dead;
    public boolean visible;
    public int unitIndex;
    public int rank;
    public int unitId;
    public String name;
    public int pose;
    public int idleIndex;
    public int command;
    public int argument;
    public int argument2;
    public Vector targets;
    public boolean fled;
    public int screenX;
    public int screenY;
    public int phaseTick;
    public boolean actionActive;
    /**
     * A double-ended queue. pushCommand grows down from index 40 to put a command in front, and
     * enqueueCommand grows up from 40 to append one. Each side holds 10 four-int commands before
     * it runs off the array.
     */
    public int[] commandQueue;
    public int queueFront;
    public int queueBack;
    public boolean counted;
    public String loadedEffect;
    public boolean effectVisible;
    public String effectName;
    public int effectIndex;
    public int effectX;
    public int effectY;
    public boolean showDamageText;
    public int hitCount;
    public int maxHp;
    public boolean idleOnMiss;
    public boolean highlighted;
    private short[] damageScale;
    private byte[] shakeSteps;
    private byte[] idleStatuses;
    public int itemEffectFrames;
    public int skillEffectFrames;
    private int hpChange;
    private int mpChange;
    public boolean acting;
    /** Index of the next entry of equipSlots that an acting enemy uses. */
    public int nextSkill;
    /** Set by a level-up in battle, so hp and mp are refilled when the battle ends. */
    public boolean leveledUp;
    /** The sub-list that MenuNavigator opens beneath this actor. */
    public int subList;

    public Actor(int unitId, boolean enemy) {
        equipment = new short[5];
        commandQueue = new int[80];
        queueFront = 40;
        queueBack = this.queueFront;
        targets = new Vector();
        loadedEffect = "";
        visible = true;
        idleOnMiss = true;
        // Percent multipliers for receiveSkill, picked by a status value of 1..4 (1 → 200, 2 →
        // 50, 3 → 100, 4 → 0). Index 0 is never chosen there.
        damageScale = new short[]{
                -100, 200, 50, 100, 0
        };
        // Per-tick x offsets for command 7. Ticks 1..5 sum to 4 - 7 + 5 - 3 + 1 = 0, so the shake
        // ends where it began.
        shakeSteps = new byte[]{
                0, 4, -7, 5, -3, 1
        };
        // Status indices cycled while idle in draw(). They match the 10..19 and 40..49 ranges that
        // items and skills set as timed statuses.
        idleStatuses = new byte[]{
                10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 40, 41, 42, 43, 44, 45, 46,
                47, 48, 49
        };
        char[] statusGlyphs = {
                '\u6162', '\u9ebb', '\u9ed8', '\u76f2', '\u7720', ' ', ' ', ' ', ' ', ' ', '\u901f',
                '\u7269', '\u9b54', ' ', ' ', ' ', ' ', ' ', ' ', ' '
        };
        skillEffectFrames = itemEffectFrames = 0;
        screenX = screenY = 0;
        hpChange = mpChange = 0;
        counted = false;
        Recipe recipe = ResourceCache.getRecipe(unitId);
        // stats[0] picks the sprite and [1] is the rank. Every entry from [2] on becomes one
        // stat.
        spriteName = "fighter_" + recipe.stats[0];
        this.enemy = enemy;
        rank = recipe.stats[1];
        this.unitId = unitId;
        name = recipe.name;
        stats = new Object[recipe.stats.length - 2];
        for (int idx = 2; idx < recipe.stats.length; idx++) {
            int stat = idx - 2;
            // Stats 6..10 start with field 3 at 0. All others copy the base value into it.
            short total = stat < 6 || stat > 10 ? recipe.stats[idx] : 0;
            stats[idx - 2] = (new short[]{recipe.stats[idx], 0, 100, total, 0});
        }

        statusEffects = new short[70];
        if (recipe.statuses != null) {
            // statuses is read as (status index, value) pairs, so an odd length would throw.
            for (int idx = 0; idx < recipe.statuses.length; idx += 2)
                statusEffects[recipe.statuses[idx]] = recipe.statuses[idx + 1];

        }
        if (recipe.skills != null) {
            // Enemies keep exactly the recipe's slots and others always get 64. save() and
            // load() use this length, so a save only reads back into an actor built the same way.
            skills = enemy ? (new short[recipe.skills.length]) : (new short[64]);
            for (int idx = 0; idx < recipe.skills.length; idx++)
                skills[idx] = recipe.skills[idx];

        } else {
            skills = new short[64];
        }
        drops = recipe.drops;
        loadedEffect = "";
    }

    /**
     * Timeline by phaseTick: pose 1 at 2, the hit at 4, pose 3 at 5, pose 1 again at 7, done at 9.
     * Follow-up commands go to the front of each target's own queue.
     */
    private boolean performAttack(Vector targets) {
        if (phaseTick == 2)
            pose = 1;
        if (phaseTick == 4) {
            pose = 2;
            for (int idx = 0; idx < targets.size(); idx++) {
                Actor actor = (Actor) targets.elementAt(idx);
                if (actor.receiveAttack(this)) {
                    actor.queueChangeNumbers();
                    // The shake (7) is pushed after the numbers, so it runs before them.
                    actor.pushCommand(7, 0, 0, 0);
                } else {
                    actor.pushCommand(8, 0, 0, 0);
                }
            }

        }
        if (phaseTick == 5)
            pose = 3;
        if (phaseTick == 7)
            pose = 1;
        if (phaseTick == 9)
            return true;
        return false;
    }

    /**
     * Runs once per tick over all targets. Frames advance every 2 ticks, hide at tick
     * itemEffectFrames * 2 and finish at itemEffectFrames * 2 + 8. For example, effect 25 gives
     * 3 frames, hidden at 6, done at 14. One unit of the item is used up only on the finishing
     * tick.
     */
    private boolean useItem(Vector targets, Item item) {
        boolean done = false;
        pose = 1;
        int idx = 0;
        do {
            if (idx >= targets.size()) {
                if (done)
                    ResourceCache.addItemCount(item.id, -1);
                return done;
            }
            Actor actor = (Actor) targets.elementAt(idx);
            if (phaseTick == 1)
                pose = 1;
            if (phaseTick == 2) {
                actor.effectVisible = true;
                actor.effectName = "effect_" + item.params[1];
                // Effect ids in blocks of 20 map to frame counts 2..5, and any other id to a
                // single frame.
                if (item.params[1] >= 0 && item.params[1] <= 19) {
                    itemEffectFrames = 2;
                } else if (item.params[1] >= 20 && item.params[1] <= 39) {
                    itemEffectFrames = 3;
                } else if (item.params[1] >= 40 && item.params[1] <= 59) {
                    itemEffectFrames = 4;
                } else if (item.params[1] >= 60 && item.params[1] <= 79) {
                    itemEffectFrames = 5;
                } else {
                    itemEffectFrames = 1;
                }
                // Frames load only when not cached. The target's previous effect frames are
                // released first, so each target keeps one effect set loaded.
                if (ResourceCache.getFrames(actor.effectName) == null) {
                    ResourceCache.removeFrames(actor.loadedEffect);
                    ResourceCache.loadAnimatedFrames(actor.effectName, itemEffectFrames);
                    actor.loadedEffect = actor.effectName;
                }
                actor.effectIndex = 0;
            }
            if (phaseTick % 2 == 0 && ++actor.effectIndex >= itemEffectFrames - 1)
                actor.effectIndex = itemEffectFrames - 1;
            actor.effectX = actor.screenX + 1;
            actor.effectY = actor.screenY - 2;
            if (phaseTick == itemEffectFrames * 2)
                actor.effectVisible = false;
            if (phaseTick >= itemEffectFrames * 2 + 8) {
                done = true;
                pose = 0;
            }
            if (done) {
                actor.applyItem(item);
                actor.queueChangeNumbers();
            }
            idx++;
        } while (true);
    }

    /**
     * Same flow as useItem, but frames advance every 4 ticks. Effect 45 gives 4 frames, hidden at
     * tick 16, done at 24. The caster pays params[2] from stat 5 once, after all targets are
     * resolved.
     */
    private boolean castSkill(Vector targets, Item item) {
        boolean done = false;
        int idx = 0;
        do {
            if (idx >= targets.size()) {
                if (done)
                    setStat(5, 0, -item.params[2], false);
                return done;
            }
            Actor actor = (Actor) targets.elementAt(idx);
            if (phaseTick == 1)
                pose = 1;
            if (phaseTick == 2) {
                // A negative params[3] marks a damaging skill. Only those reset the target pose
                // and add the shake.
                if (item.params[3] < 0)
                    actor.pose = 0;
                actor.effectVisible = true;
                actor.effectName = "effect_" + item.params[1];
                if (item.params[1] >= 0 && item.params[1] <= 19) {
                    skillEffectFrames = 2;
                } else if (item.params[1] >= 20 && item.params[1] <= 39) {
                    skillEffectFrames = 3;
                } else if (item.params[1] >= 40 && item.params[1] <= 59) {
                    skillEffectFrames = 4;
                } else if (item.params[1] >= 60 && item.params[1] <= 79) {
                    skillEffectFrames = 5;
                } else {
                    skillEffectFrames = 1;
                }
                if (ResourceCache.getFrames(actor.effectName) == null) {
                    ResourceCache.removeFrames(actor.loadedEffect);
                    ResourceCache.loadAnimatedFrames(actor.effectName, skillEffectFrames);
                    actor.loadedEffect = actor.effectName;
                }
                actor.effectIndex = 0;
            }
            if (phaseTick % 4 == 0 && ++actor.effectIndex >= skillEffectFrames - 1)
                actor.effectIndex = skillEffectFrames - 1;
            actor.effectX = actor.screenX;
            actor.effectY = actor.screenY;
            if (phaseTick == skillEffectFrames * 4)
                actor.effectVisible = false;
            if (phaseTick >= skillEffectFrames * 4 + 8) {
                done = true;
                pose = 0;
            }
            if (done)
                if (actor.receiveSkill(this, item)) {
                    actor.queueChangeNumbers();
                    if (item.params[3] < 0)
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
        if (queueFront >= queueBack)
            return true;
        return false;
    }

    /**
     * Heal is pushed after damage, so it sits in front and shows first. Zero amounts push nothing.
     */
    private void queueChangeNumbers() {
        if (hpChange != 0)
            pushCommand(4, hpChange, 0, 0);
        if (mpChange != 0)
            pushCommand(4, mpChange, 1, 0);
    }

    /**
     * target -1 selects the party, -2 the enemies, and any other value an exact unitIndex.
     * Only units whose dead flag equals wantDead become targets. The action is wrapped in a step
     * out and back (command 5 with +1, then -1), and any exception, including overrunning
     * commandQueue, is swallowed.
     */
    public final void startAction(int command, RingBuffer units, int target, boolean wantDead, int param) {
        try {
            targets.removeAllElements();
            for (int idx = 0; idx < units.count; idx++) {
                Actor unit = (Actor) units.peekAt(idx);
                if (((target == -1 && !unit.enemy) || 
                	(target == -2 && unit.enemy)
                	|| target == unit.unitIndex) && unit.dead == wantDead) {
                	targets.addElement(unit);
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
     * Example: a party attacker with stat 6 fields 0/3 = 20/5 against stat 7 field 0 = 15
     * gives 20/2 + 5*2 - 15 = 5, so hpChange is -5. Every hit does at least 1.
     */
    private boolean receiveAttack(Actor attacker) {
        mpChange = 0;
        hpChange = 0;
        int multiplier = 100;
        if (attacker.enemy)
            hpChange = -(attacker.getStat(6, 0) - getStat(7, 0) - getStat(7, 3));
        else
            hpChange = -(attacker.getStat(6, 0) / 2 + attacker.getStat(6, 3) * 2 - getStat(7, 0));
        if (hpChange >= 0)
            hpChange = -1;
        // Only party attackers can double, with a chance of Util.doubleHitChance in 100.
        if (!attacker.enemy && Util.randomInt(100) < Util.doubleHitChance)
            multiplier = 200;
        hpChange = hpChange * multiplier / 100;
        // Division truncates toward zero, so -5 / 2 gives -2.
        if (statusEffects[41] != 0)
            hpChange /= 2;
        if (statusEffects[14] < 0)
            statusEffects[14] = 0;
        int hp;
        // Stat 3 field 0 holds hp and stat 2 field 3 its cap. A clamped result of 0 marks the
        // actor dead.
        if ((hp = Util.clamp(getStat(3, 0) + hpChange, getStat(2, 3))) == 0)
            dead = true;
        setStat(3, 0, hp, true);
        return true;
    }

    /**
     * The slot is item.kind - 10, so kind must be 10..14. Equipping first unequips the item id
     * the slot holds, leaving it holding exactly this id. params from index 2 are (stat, amount,
     * field) triples, and each triple then sets field 3 = field 1 * field 2 / 100, e.g. 30 * 100 /
     * 100 = 30. statuses are (status, amount) pairs applied with the same sign.
     */
    public final void equip(Item item, boolean equip) {
        if (item == null)
            return;
        int sign = -1;
        if (equip) {
            if (equipment[item.kind - 10] > 0)
                equip(ResourceCache.getItemInfo(equipment[item.kind - 10]), false);
            sign = 1;
        }
        item.equipped += sign;
        equipment[item.kind - 10] += sign * item.id;
        short[] bonuses = item.params;
        for (int idx = 2; bonuses != null && idx < bonuses.length; idx += 3) {
            setStat(bonuses[idx], bonuses[idx + 2], bonuses[idx + 1] * sign, false);
            setStat(bonuses[idx], 3, getStat(bonuses[idx], 1) * getStat(bonuses[idx], 2) / 100, true);
        }

        for (int idx = 0; item.statuses != null && idx < item.statuses.length; idx += 2)
            statusEffects[item.statuses[idx]] += item.statuses[idx + 1] * sign;

    }

    /**
     * stat picks the entry in stats and field its slot, 0..4.
     */
    public final short getStat(int stat, int field) {
        return ((short[]) stats[stat])[field];
    }

    // Pushes a command in front of the queue so it runs next.
    private void pushCommand(int op, int arg1, int arg2, int arg3) {
        // Written in reverse so popCommand reads op first.
        commandQueue[--queueFront] = arg3;
        commandQueue[--queueFront] = arg2;
        commandQueue[--queueFront] = arg1;
        commandQueue[--queueFront] = op;
    }

    /**
     * Reads the layout save() writes: every stat array, statusEffects, skills, equipment,
     * then dead. A failed read is not reported, and unread entries keep their values.
     */
    public final void load(DataInputStream stream) {
        try {
            for (int idx = 0; idx < stats.length; idx++)
                readShorts(stream, (short[]) stats[idx]);

            readShorts(stream, statusEffects);
            readShorts(stream, skills);
            readShorts(stream, equipment);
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
            // Any exception, such as a missing sprite, silently ends drawing for this frame.
            SpriteSheet sprite = ResourceCache.getFrames(spriteName);
            if (acting) {
                graphics.setClip(0, 0, 240, 320);
                SpriteSheet overlay = ResourceCache.getFrames("system_9");
                // The overlay sits left of the sprite and jitters by 0, 2 or 4 px.
                overlay.drawImage(graphics, screenX - sprite.getTileWidth() / 2 - overlay.getTileWidth() + phaseTick % 3 * 2, screenY - 20);
            }
            int drawX = screenX - sprite.getTileWidth() / 2;
            int drawY = screenY - sprite.getTileHeight();
            // Enemies draw the whole image, and party members pick the frame by pose.
            if (enemy)
                sprite.drawImage(graphics, drawX, drawY);
            else
                sprite.drawTile(graphics, pose, drawX, drawY);
            if (showDamageText) {
                int textX = screenX;
                // The number rises 1 px per tick while command 4 runs.
                int textY = screenY - phaseTick - 12;
                if (argument2 == 0) {
                    graphics.setColor(255, 0, 0);
                    Util.drawNumber(graphics, "system_6", textX, textY, argument, true);
                } else {
                    graphics.setColor(0, 255, 0);
                	Util.drawNumber(graphics, "system_7", textX, textY, argument, true);
                }
            }
            if (highlighted) {
                graphics.setClip(0, 0, 240, 320);
                ResourceCache.getFrames("system_8").drawImage(graphics,
                        enemy ? screenX - 4 : screenX + 4, screenY - sprite.getTileHeight() + phaseTick % 4);
            }
            SpriteSheet effect;
            if (effectVisible && (effect = ResourceCache.getFrames(effectName)) != null) {
                drawX = enemy ? effectX - effect.getTileWidth() / 2 : effectX - effect.getTileWidth()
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
                    idleIndex = (idleIndex + 1) % idleStatuses.length;
                if (statusEffects[idleStatuses[idleIndex]] >= 0) {
                    for (int idx = 0; idx < idleStatuses.length
                            && statusEffects[idleStatuses[idleIndex]] >= 0; idx++)
                        idleIndex = (idleIndex + 1) % idleStatuses.length;

                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // The fourth slot of a command is skipped.
    private void popCommand() {
        command = commandQueue[queueFront++];
        argument = commandQueue[queueFront++];
        argument2 = commandQueue[queueFront++];
        queueFront++;
    }

    public final void enqueueCommand(int op, int arg1, int arg2, int arg3) {
        commandQueue[queueBack++] = op;
        commandQueue[queueBack++] = arg1;
        commandQueue[queueBack++] = arg2;
        commandQueue[queueBack++] = arg3;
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
            for (int idx = 0; idx < stats.length; idx++)
                writeShorts(stream, (short[]) stats[idx]);

            writeShorts(stream, statusEffects);
            writeShorts(stream, skills);
            writeShorts(stream, equipment);
            stream.writeBoolean(dead);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Adding narrows to short, so totals past 32767 wrap around.
     */
    public final void setStat(int stat, int field, int value, boolean assign) {
        short[] values = (short[]) stats[stat];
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
            queueBack = queueFront = 40;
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
            pose = idleOnMiss ? 0 : 6;
        if (actionActive)
            switch (command) {
                default:
                    break;
                case 1:
                    if (performAttack(targets))
                        nextCommand();
                    break;
                case 5:
                    if (phaseTick < 5) {
                        // Four ticks of 4 px each move 16 px for argument 1. The sign of argument
                        // picks the direction, flipped for enemies.
                        screenX -= 4 * (enemy ? -1 : 1) * argument;
                        pose = 0;
                    } else {
                        nextCommand();
                    }
                    break;

                case 6:
                    if (phaseTick < 5) {
                        screenY -= 4 * (enemy ? -1 : 1) * argument;
                        pose = 0;
                    } else {
                        nextCommand();
                    }
                    break;

                case 7:
                    if (phaseTick < 6) {
                        screenX += shakeSteps[phaseTick] * (enemy ? -1 : 1);
                        pose = 4;
                    } else {
                        nextCommand();
                    }
                    break;

                case 8:
                    if (phaseTick < 6) {
                        if (phaseTick == 1) {
                            // Jumps 20 px at tick 1, then moves 4 px back on each other tick.
                            screenX += 20 * (enemy ? -1 : 1);
                            pose = 0;
                        } else {
                            screenX -= 4 * (enemy ? -1 : 1);
                        }
                    } else {
                        nextCommand();
                    }
                    break;

                case 9:
                    if (phaseTick < 8) {
                        screenX += 12 * (enemy ? -1 : 1);
                        pose = 0;
                    } else {
                        fled = true;
                        nextCommand();
                    }
                    break;

                case 3:
                    if (useItem(targets, ResourceCache.getItemInfo(argument)))
                        nextCommand();
                    break;

                case 2:
                    if (castSkill(targets, ResourceCache.getItemInfo(argument)))
                        nextCommand();
                    break;

                case 4:
                    // Shows the number through tick 16. argument holds the amount, and argument2
                    // 0 means red, anything else green.
                    if (phaseTick < 17) {
                        pose = 0;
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
     * params[2] changes stat 3, capped by stat 2 field 3, and params[3] changes stat 5, capped
     * by stat 4 field 3. Zero entries are skipped. Timed statuses in 10..19 and 40..49 are set as
     * -value only when not already positive.
     */
    public final void applyItem(Item item) {
        mpChange = hpChange = 0;
        for (int idx = 0; item.statuses != null && idx < item.statuses.length; idx += 2) {
            short status = item.statuses[idx];
            short value = item.statuses[idx + 1];
            if (((status >= 10 && status <= 19) || (status >= 40 && status <= 49))
                    && statusEffects[status] < 1)
                statusEffects[status] = (short) -value;
        }

        for (int idx = 2; idx < 4; idx++) {
            int statIndex = idx == 2 ? 3 : 5;
            if (item.params[idx] == 0)
                continue;
            int capIndex = statIndex == 3 ? 2 : 4;
            int value;
            if ((value = getStat(statIndex, 0) + item.params[idx]) > getStat(capIndex, 3))
                value = getStat(capIndex, 3);
            // kind % 4 of 2 or 3 revives before the value is written. Otherwise a dead target
            // keeps its stats.
            if (item.kind % 4 > 1) {
                dead = false;
                if (idleOnMiss)
                    pose = 0;
            }
            if (!dead)
                setStat(statIndex, 0, value, true);
            if (getStat(3, 0) == 0) {
                dead = true;
                if (idleOnMiss)
                    pose = 6;
            }
            // These feed queueChangeNumbers: the stat 3 change shows red and the stat 5 change
            // green.
            if (statIndex == 3)
                hpChange = item.params[idx];
            else
                mpChange = item.params[idx];
        }
    }

    /**
     * A positive params[3] adds that amount. Otherwise damage scales with the caster's stat 8:
     * with params[3] = -3 and fields 0/3 = 40/5, 3 * (45/9) + 45/2 = 15 + 22 = 37, so
     * hpChange is -37.
     */
    private boolean receiveSkill(Actor caster, Item item) {
        mpChange = hpChange = 0;
        short scale = 100;
        short status;
        if (item.params[3] > 0) {
            hpChange = item.params[3];
        } else {
            hpChange = -item.params[3] *
                    ((caster.getStat(8, 0) + caster.getStat(8, 3)) / 9) +
                    ((caster.getStat(8, 3) + caster.getStat(8, 0)) / 2);
            hpChange *= -1;
            if (hpChange >= 0)
                hpChange = -1;
        }
        for (int idx = 0; item.statuses != null
                && idx < item.statuses.length; idx += 2) {
            short amount;
            status = item.statuses[idx];
            amount = item.statuses[idx + 1];
            if (((status >= 10 && status <= 19) || (status >= 40 && status <= 49))
                    && statusEffects[status] < 1)
                statusEffects[status] = (short) -amount;
            // A positive status in 30..39 picks the damageScale multiplier. It must be 1..4, and
            // the last match wins.
            if (status >= 30 && status <= 39 &&
                    statusEffects[status] > 0)
                scale = damageScale[statusEffects[status]];
        }
        hpChange = hpChange * scale / 100;
        // Halving applies only to damage, not to positive amounts.
        if (hpChange < 0 && statusEffects[42] != 0)
            hpChange /= 2;
        if (hpChange < 0 && statusEffects[14] < 0) {
            statusEffects[14] = 0;
        }
        int hp = Util.clamp(hpChange + getStat(3, 0), getStat(2, 3));
        // The revive test uses (kind - 20) % 4 here, unlike kind % 4 for items.
        if ((item.kind - 20) % 4 >= 2) {
            dead = false;
            if (idleOnMiss)
                pose = 0;
        }
        if (!dead)
            setStat(3, 0, hp, true);
        if (getStat(3, 0) == 0) {
            dead = true;
            if (idleOnMiss)
                pose = 6;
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
