/*
 * Tests of battles played through the harness. Each battle test starts a new story, runs a script
 * whose "fight" command opens stage 3, and waits for the first party turn. It then changes unit
 * stats and fields by reflection and steers the menus with key taps. The command, magic, item and
 * target lists are told apart by battle.menu.listIndex values 1, 2, 3 and 4. The game and phone
 * fields are shared by the helpers and set by start, or by Game.title in the last test.
 */
package harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** Job 11: battles set up by the script's "fight" and played with the keys. */
public class BattleTest {
    private Game game;
    private Phone phone;

    @After
    public void stop() {
        // game stays null if a test failed before starting one, so there is nothing to stop.
        if (game != null) game.stop();
    }

    /** A new story, the script, then the first turn of the battle it starts. */
    private void start(String script) {
        game = Game.newStory();
        phone = game.phone;
        // Set to 2 before the fight, so the 1 asserted after a victory and the 0 after an escape
        // or a lost boss fight must have been written by the battle.
        phone.set("scene.messageState", 2);
        game.run(script);
        game.waitStage(3);
        Phone.waitFor("the first turn", 15000, this::partyTurn);
    }

    private Object unit(int i) {
        // Units are read by position: the party members first, then the enemies, as every test
        // indexes them.
        return Phone.call(phone.get("battle.units"), "peekAt", i);
    }


    private void setStat(Object actor, int level, int field, int value) {
        Phone.call(actor, "setStat", level, field, value, true);
    }

    /** Hit points that no hit of this game ends. */
    private void tough(Object actor) {
        // Raises both the hp cap (stat 2 field 3) and hp itself (stat 3 field 0), so the actor
        // survives the whole fight.
        setStat(actor, 2, 3, 999);
        setStat(actor, 3, 0, 999);
    }

    private int listIndex() {
        return ((Number) phone.get("battle.menu.listIndex")).intValue();
    }

    /** A party member waits at the command list. */
    private boolean partyTurn() {
        // The dialog must also be finished, or the next key would go to a message instead of the
        // command list.
        return phone.get("battle.actingUnit") != null && listIndex() == 1
                && (Boolean) Phone.call(phone.get("scene.dialog"), "isFinished");
    }

    private void down(int n) {
        for (int i = 0; i < n; i++) phone.key(Phone.DOWN);
    }

    /** Command 0 attack, 1 magic (entry: row of the spell), 2 item (row), 3 escape; then row of the target. */
    private void act(int command, int entry, int target) {
        // Each command row is reached with that many DOWN taps. For example act(1, 2, 0) taps DOWN
        // once, FIRE, waits for list 2, taps DOWN twice to the third spell, FIRE, waits for list 4
        // and fires on the first target.
        Phone.waitFor("a party turn", 20000, this::partyTurn);
        down(command);
        phone.key(Phone.FIRE);
        // Escape has no list or target to choose.
        if (command == 3) return;
        if (command > 0) {
            Phone.waitFor("the list", 5000, () -> listIndex() == command + 1);
            down(entry);
            phone.key(Phone.FIRE);
        }
        Phone.waitFor("the targets", 5000, () -> listIndex() == 4);
        down(target);
        phone.key(Phone.FIRE);
    }

    /** With the cursor on the item command: opens the bag, picks the item and waits for the targets. */
    private void pickItem(int id) {
        phone.key(Phone.FIRE);
        Phone.waitFor("the items", 5000, () -> listIndex() == 3);
        Vector<?> items = (Vector<?>) phone.get("battle.itemList");
        // The row is the item's position in battle.itemList, so the test does not rely on the
        // order of the bag.
        int row = 0;
        while (((Number) Phone.get(items.get(row), "id")).intValue() != id) row++;
        down(row);
        phone.key(Phone.FIRE);
        Phone.waitFor("the targets", 5000, () -> listIndex() == 4);
    }

    /** Attacks the first enemy on every party turn until the result is decided. */
    private void fightToTheEnd() {
        // A wall-clock limit of 60 seconds; between party turns one tick at a time lets the enemy
        // turns and animations run.
        long end = System.currentTimeMillis() + 60000;
        while (!(Boolean) phone.get("battle.resultShown")) {
            assertTrue("the battle ends", System.currentTimeMillis() < end);
            if (partyTurn()) act(0, 0, 0); else phone.ticks(1);
        }
    }

    /** Dismisses the messages that end the battle until it has left stage 3; returns them. */
    private List<String> messages() {
        List<String> texts = new ArrayList<>();
        // Each pass waits for a fully shown dialog, records it and dismisses it; three ticks give
        // the next message time to appear.
        while (game.stage() == 3) {
            texts.add(game.dialog());
            game.confirm();
            phone.ticks(3);
        }
        return texts;
    }

    private int messageState() {
        return ((Number) phone.get("scene.messageState")).intValue();
    }

    @Test
    public void aVictoryGivesCoinsDropsAndExperienceAndReturnsToTheMap() throws Exception {
        start("fight 1 1 1 2 5 6;");
        ImageIO.write(phone.screenshot(), "png", new File("target/battle.png"));
        assertEquals("the battle music", 1, phone.get("sound.trackId"));
        Object hero = unit(0), slime = unit(1), bat = unit(2);
        for (Object enemy : new Object[] {slime, bat}) {
            // Hp 1 lets the first attack on each enemy end it.
            setStat(enemy, 3, 0, 1);
            setStat(enemy, 1, 0, 5); // experience 5 + 5: below the 14 of a level up
        }
        Phone.set(bat, "drops", null);
        Phone.set(slime, "drops", new short[] {2, 100}); // drops a 还魂丹 for sure
        int money = game.money(), elixirs = game.count(2);
        fightToTheEnd();
        List<String> texts = messages();
        // Lets the script that follows the battle finish before the map state is checked.
        game.idle();
        assertEquals(4, game.stage());
        assertEquals(1, messageState());
        assertEquals("the map music is back", 3, phone.get("sound.trackId"));
        assertEquals("coins 20 + 25", money + 45, game.money());
        assertEquals("the drop", elixirs + 1, game.count(2));
        // Experience is 5 + 5 = 10 and the level stays 1.
        assertEquals(10, Game.stat(hero, 1, 0));
        assertEquals(1, Game.stat(hero, 0, 0));
        assertTrue(texts.toString(), texts.contains("阿明获得经验：10") && texts.contains("获得金钱：45\\d")
                && texts.contains("获得物品：还魂丹"));
    }

    @Test
    public void enoughExperienceRaisesTheLevel() {
        start("fight 1 1 1 1 5;");
        Object hero = unit(0), slime = unit(1);
        setStat(slime, 3, 0, 1);
        Phone.set(slime, "drops", null);
        setStat(hero, 3, 0, 50);
        int herbs = game.count(1);
        fightToTheEnd();
        List<String> texts = messages();
        game.idle();
        // Level 1 needs 14 of the slime's 15; level 2 gives 阿明 +12 max hp, +3 attack, a 草药,
        // and hp refilled after the battle.
        assertEquals(2, Game.stat(hero, 0, 0));
        // 15 gained minus the 14 spent on the level leaves 1.
        assertEquals(1, Game.stat(hero, 1, 0));
        assertEquals(19, Game.stat(hero, 6, 0));
        assertEquals("the reward of level 2 (Util.itemList)", herbs + 1, game.count(1));
        // The cap was 80, and 80 + 12 = 92, so the hp of 50 set earlier was refilled.
        assertEquals(92, Game.stat(hero, 3, 0));
        assertTrue(texts.toString(), texts.contains("阿明升级了！") && texts.contains("阿明获得经验：15"));
    }

    @Test
    public void escapingInModeOneReturnsToTheMapWithResultZero() {
        start("fight 1 1 1 2 5 6;");
        // Set to 100 so the escape succeeds, as the expected "逃跑成功" needs.
        phone.setStatic("unnamed.Util", "escapeChance", 100);
        int money = game.money();
        act(3, 0, 0);
        assertEquals("[逃跑成功]", messages().toString());
        game.idle();
        assertEquals(4, game.stage());
        assertEquals(0, messageState());
        // An escape pays no coins.
        assertEquals(money, game.money());
    }

    @Test
    public void losingAnOrdinaryFightEndsTheGame() {
        start("fight 1 1 1 2 5 6;");
        Object scene = phone.get("scene");
        // Hp 1 for the hero against two tough enemies makes the party lose.
        setStat(unit(0), 3, 0, 1);
        tough(unit(1));
        tough(unit(2));
        fightToTheEnd();
        assertEquals("战斗失败……", game.dialog());
        game.confirm();
        // The loss resets the game: a new scene object is active again at title stage 0.
        Phone.waitFor("the title after the reset", 30000, () -> phone.get("scene") != scene
                && phone.get("activePanel") == phone.get("scene") && game.stage() == 0);
        assertNotSame(scene, phone.get("scene"));
    }

    @Test
    public void theBossRefusesEscapeAndItsLossGoesOnToTheScript() {
        // Boss fight: the script goes on after it, and only a result of 0 shows "再接再厉", so its
        // line proves the loss was handed back to the script.
        start("fight 0 0 1 1 7;if result=0;info 再接再厉;end;");
        act(3, 0, 0);
        game.expectDialog("逃跑失败");
        Phone.waitFor("a party turn", 20000, this::partyTurn);
        setStat(unit(0), 3, 0, 1);
        tough(unit(1));
        fightToTheEnd();
        assertEquals("[战斗失败……]", messages().toString());
        game.expectDialog("再接再厉");
        assertEquals(4, game.stage());
        assertEquals(0, messageState());
    }

    @Test
    public void magicOnOneAndOnAllAndAnItemInBattle() {
        // "aplayer 2" adds the second party member, and "magic 2 11" gives it spell 11.
        start("aplayer 2;magic 2 11;fight 1 1 1 2 5 6;");
        Object ming = unit(0), qing = unit(1), slime = unit(2), bat = unit(3);
        tough(slime);
        tough(bat);
        act(1, 0, 0); // 阿明: 火球术 (4 mp) on the slime: 3 * (10 / 9) + 10 / 2 = 8
        Phone.waitFor("阿青's turn", 20000, () -> phone.get("battle.actingUnit") == qing && partyTurn());
        // Mp is stat 5: 20 - 4 = 16.
        assertEquals(16, Game.stat(ming, 5, 0));
        // 999 - 8 = 991 for the slime, while the bat is untouched.
        assertEquals(991, Game.stat(slime, 3, 0));
        assertEquals(999, Game.stat(bat, 3, 0));
        act(1, 2, 0); // 阿青: 雷暴 (8 mp) on every enemy: 2 * (20 / 9) + 20 / 2 = 14
        Phone.waitFor("阿明's turn", 20000, () -> phone.get("battle.actingUnit") == ming && partyTurn());
        // 40 - 8 = 32 mp.
        assertEquals(32, Game.stat(qing, 5, 0));
        // Both enemies lose 14: 991 - 14 = 977 and 999 - 14 = 985.
        assertEquals(977, Game.stat(slime, 3, 0));
        assertEquals(985, Game.stat(bat, 3, 0));
        setStat(ming, 3, 0, 10);
        int herbs = game.count(1);
        // Two DOWN taps move the cursor from attack to the item command, where pickItem expects
        // it.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        pickItem(1);
        phone.key(Phone.FIRE); // 草药 on 阿明
        Phone.waitFor("the herb to be used", 10000, () -> game.count(1) == herbs - 1);
        // The herb raised hp from 10 to 40.
        assertEquals(40, Game.stat(ming, 3, 0));
    }

    @Test
    public void paralysisSkipsTheEnemysTurnForTwoRounds() {
        start("magic 1 12;fight 1 1 1 1 5;");
        Object hero = unit(0), slime = unit(1);
        tough(slime);
        act(1, 1, 0); // 麻痹术
        for (int round = 2; round <= 3; round++) {
            Phone.waitFor("round " + round, 20000, this::partyTurn);
            // nextSkill still 0 shows the slime took no action in that round.
            assertEquals("round " + round + ": the slime has not acted", 0, Phone.get(slime, "nextSkill"));
            assertEquals(80, Game.stat(hero, 3, 0));
            act(0, 0, 0);
        }
        Phone.waitFor("round 4", 20000, this::partyTurn);
        assertEquals("the slime acts again", 1, Phone.get(slime, "nextSkill"));
        assertTrue(Game.stat(hero, 3, 0) < 80);
    }

    @Test
    public void anEnemySpellOnAllHitsTheWholePartyAndOneOnItsSideHitsOnlyThatOne() {
        start("aplayer 2;fight 1 1 1 1 5;");
        Object ming = unit(0), qing = unit(1), slime = unit(2);
        tough(slime);
        Phone.set(slime, "nextSkill", 2); // its next action is 毒液 (item 13, kind 25: all enemies)
        act(0, 0, 0);
        act(0, 0, 0);
        Phone.waitFor("the next round", 20000, () -> phone.get("battle.actingUnit") == ming && partyTurn());
        // The slime's mp dropped to 8 after casting.
        assertEquals(8, Game.stat(slime, 5, 0));
        // 2 * (9 / 9) + 9 / 2 = 6 for each
        assertEquals(74, Game.stat(ming, 3, 0));
        assertEquals(54, Game.stat(qing, 3, 0));
        Phone.set(slime, "skills", new short[] {9}); // 治疗术: one of its own side
        Phone.set(slime, "nextSkill", 0);
        // Every roll comes out 1: of two living party members the second would be picked.
        phone.setStatic("unnamed.Util", "random", new Random() {
            @Override
            public int nextInt() {
                return 1;
            }
        });
        act(0, 0, 0);
        act(0, 0, 0);
        Phone.waitFor("the next round", 20000, () -> phone.get("battle.actingUnit") == ming && partyTurn());
        // 8 - 5 = 3 mp, so the spell was cast.
        assertEquals("the slime cast it", 3, Game.stat(slime, 5, 0));
        // Neither party member's hp moved, so the spell went to the slime's side.
        assertEquals(74, Game.stat(ming, 3, 0));
        assertEquals(54, Game.stat(qing, 3, 0));
    }

    @Test
    public void aSilencedMemberKeepsTheCommandListAndAReviveOnAllRaisesTheFallen() {
        start("aplayer 2;item 3 1;fight 1 1 1 1 5;");
        Object ming = unit(0), qing = unit(1), slime = unit(2);
        tough(slime);
        ((short[]) Phone.get(ming, "statusEffects"))[12] = -2; // silenced
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE); // 魔法
        // Dismisses the message shown when the silenced member picks magic.
        game.confirm();
        phone.ticks(3);
        assertEquals("no magic list opens", 1, listIndex());
        setStat(qing, 3, 0, 0);
        Phone.set(qing, "dead", true);
        Object potion = Phone.call(phone.type("unnamed.ResourceCache"), "getItemInfo", 3);
        Phone.set(potion, "kind", (byte) 3); // 回春散 as a revive on the whole party
        // One DOWN from the magic row reaches the item row.
        phone.key(Phone.DOWN);
        pickItem(3);
        phone.key(Phone.FIRE);
        Phone.waitFor("the item to be used", 10000, () -> game.count(3) == 0);
        phone.ticks(5);
        assertEquals(false, Phone.get(qing, "dead"));
        // The revive left the fallen member with 20 hp.
        assertEquals(20, Game.stat(qing, 3, 0));
    }

    @Test
    public void aHitDoesAtLeastOneAndZeroHpIsDefeat() throws Exception {
        // No battle here: two Actors are built directly by reflection, one with false and one with
        // true as the second argument.
        game = Game.title();
        Class<?> type = game.phone.type("unnamed.Actor");
        Object hero = type.getConstructor(int.class, boolean.class).newInstance(1, false);
        Object slime = type.getConstructor(int.class, boolean.class).newInstance(5, true);
        setStat(hero, 7, 0, 50);
        Phone.call(hero, "receiveAttack", slime);
        // Even with defense 50 the hit takes 1: 80 - 1 = 79.
        assertEquals(79, Game.stat(hero, 3, 0));
        setStat(hero, 7, 0, 6);
        Phone.call(hero, "receiveAttack", slime); // 10 - 6
        assertEquals(75, Game.stat(hero, 3, 0));
        setStat(hero, 3, 0, 3);
        Phone.call(hero, "receiveAttack", slime);
        // 3 - 4 is clamped at 0 hp, and the actor is marked dead.
        assertEquals(0, Game.stat(hero, 3, 0));
        assertTrue((Boolean) Phone.get(hero, "dead"));
    }
}
