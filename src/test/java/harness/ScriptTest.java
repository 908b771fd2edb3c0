/*
 * Feeds command strings to the game's script engine with Game.run, each command ending in a
 * semicolon, and checks the effects through dialogs, money, item counts, party members, map state
 * and sprite cells. The tests cover a choice that adds a party member, paged and self-closing
 * text, nested if blocks with and, or and negation, party and item commands, delay and halt,
 * screen effects, a scene change, and a failed message purchase that restarts the game.
 */
package harness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Jobs 9, 10 and 16: dialogs, the script engine's commands and conditions, the SMS purchase. */
public class ScriptTest {
    private Game game;

    @After
    public void stop() {
        if (game != null) game.stop();
    }



    @Test
    public void chooseHandsTheChoiceToTheScriptAndTheNpcJoinsTheParty() {
        game = Game.newStory();
        // The portrait frames are already cached by the time the new story has begun.
        assertNotNull("sethead loaded the portrait", Phone.call(game.phone.type("unnamed.ResourceCache"), "getFrames", "say_head"));
        game.walk(Phone.UP, 4);
        game.walk(Phone.LEFT, 1);
        game.phone.key(Phone.LEFT);
        assertEquals("我也想去山洞历练，带上我吗？", game.dialog());
        // RIGHT then LEFT moves the choice away and back, so FIRE picks option 0.
        game.phone.keys(Phone.RIGHT, Phone.LEFT, Phone.FIRE);
        assertEquals(0, game.phone.get("scene.choice"));
        assertTrue(game.dialog().startsWith("阿青加入了队伍"));
        game.idle();
        assertEquals(2, ((Vector<?>) game.phone.get("scene.onstageActors")).size());
        // The NPC's sprite 2 is removed once it joins the party.
        assertEquals(null, game.sprite(2));
    }

    @Test
    public void sayPagesThroughLongTextAndInfoClosesByItself() {
        game = Game.newStory();
        String text = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        game.run("say 0 " + text + ";info 好;");
        game.dialog();
        // The text is 50 characters long, so a first page showing fewer proves that it was split.
        int shown = (Integer) game.phone.get("scene.dialog.visibleChars");
        assertTrue("the first page holds part of the text", shown < text.length());
        game.phone.key(Phone.FIRE);
        // The next page starts one character before the last one shown, e.g. 30 shown gives a
        // revealFrom of 29.
        assertEquals(shown - 1, game.phone.get("scene.dialog.revealFrom"));
        game.dialog();
        assertEquals(text.length(), game.phone.get("scene.dialog.visibleChars"));
        game.phone.key(Phone.FIRE);
        assertEquals("好", game.dialog());
        game.idle();
    }

    @Test
    public void ifRunsOrSkipsUpToItsEndOverEventItemMoneyStatusAndChoice() {
        game = Game.newStory();
        assertEquals(100, game.money());
        // Traced: event 4 is unset, so only the negated block runs (+2); three of item 1 and money
        // 100 pass the and (+4) while item[1,4] fails; the or adds 16; the inner money<0 fails but
        // its end closes only the inner block, so the outer adds 64; choice and result compare
        // with or without parentheses (+128, +256).
        game.run("if event[4];money 1;end;if !event[4];money 2;end;if item[1,3]&money>99;money 4;end;"
                + "if item[1,4];money 8;end;if (status[3]=9)|money<0;money 16;end;"
                + "if (money>0);if money<0;money 32;end;money 64;end;if (choice=0)&(result=0);money 128;end;"
                + "if choice=0&result=0;money 256;end;");
        game.idle();
        assertEquals(100 + 2 + 4 + 16 + 64 + 128 + 256, game.money());
    }

    @Test
    public void partyItemMoneyEquipMagicAndStateCommands() {
        game = Game.newStory();
        // money -150 from 100 would give -50, and the result is held at 0.
        game.run("aplayer 2;item 2 2;money -150;magic 2 11;equip 5 2;state 1 -1;");
        game.idle();
        assertEquals(2, ((Vector<?>) game.phone.get("scene.onstageActors")).size());
        assertEquals(2, game.count(2));
        assertEquals("money never falls below 0", 0, game.money());
        Object qing = game.actor(1);
        assertTrue(java.util.Arrays.toString((short[]) Phone.get(qing, "skills")).contains("11"));
        assertEquals(5, ((short[]) Phone.get(qing, "equipment"))[1]);
        // state 1 -1 leaves stat 3 at 1; state -1 -1 below then makes it equal to the stat read
        // with (2, 3).
        assertEquals(1, Game.stat(qing, 3, 0));
        game.run("state -1 -1;dplayer 1;");
        game.idle();
        assertEquals(Game.stat(qing, 2, 3), Game.stat(qing, 3, 0));
        assertEquals(1, ((Vector<?>) game.phone.get("scene.onstageActors")).size());
    }

    @Test
    public void delayHaltShakeWideBarsSpritesAndSceneChange() {
        game = Game.newStory();
        // A delay of 20 lasts longer than the 5 ticks waited, so money is still 100 until idle().
        game.run("delay 20;money 1;");
        game.phone.ticks(5);
        assertEquals("delay holds the queue", 100, game.money());
        game.idle();
        assertEquals(101, game.money());
        // halt clears the commands queued after it, so this money 1 never runs.
        game.run("halt;money 1;");
        game.idle();
        assertEquals("halt drops the rest", 101, game.money());
        game.run("vibra 1;");
        game.idle();
        // While the screen shakes, a DOWN tap must not move the player from (9,12).
        game.phone.key(Phone.DOWN);
        assertArrayEquals("keys are dropped while the screen shakes", new int[] {9, 12}, game.cell(0));
        game.run("vibra 0;setwide 1;");
        game.idle();
        assertEquals(true, game.phone.get("map.barsShown"));
        // msprite moves sprite 1 to (10,10) and dsprite removes sprite 8.
        game.run("setwide 0;msprite 1 10 10 2;dsprite 8;");
        game.idle();
        assertArrayEquals(new int[] {10, 10}, game.cell(1));
        assertEquals(null, game.sprite(8));
        // Switches to map 2 with the player on (7,20); the step that follows checks that walking
        // still works there.
        game.run("scene 2 7 20 0;");
        game.idle();
        assertEquals(2, game.phone.get("map.sceneId"));
        assertArrayEquals(new int[] {7, 20}, game.cell(0));
        game.walk(Phone.UP, 1);
        assertArrayEquals("the new map takes the player's steps", new int[] {7, 19}, game.cell(0));
    }

    @Test
    public void anSmsPurchaseAnswersUnpaidSaysSoAndResetsTheGame() {
        game = Game.newStory();
        Object scene = game.phone.get("scene");
        // %var% takes the value set by setvar; the send fails, result is not 1, and no item 3 is
        // given, as the final count of 0 shows.
        game.run("setvar 0;msginfo %var% 1;sendmsg %var% 0;if result=1;item 3 5;end;");
        assertEquals("发送短信失败,无法继续游戏，游戏将退出。", game.dialog());
        assertEquals(0, game.phone.get("scene.messageState"));
        game.confirm();
        // Confirming the failure message must rebuild the scene at the title stage 0 within 20 s.
        Phone.waitFor("the game to restart at the title", 20000, () -> game.phone.get("scene") != scene
                && game.stage() == 0);
        assertNotSame(scene, game.phone.get("scene"));
        assertEquals(0, game.count(3));
    }
}
