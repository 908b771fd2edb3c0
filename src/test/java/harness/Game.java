package harness;

import static org.junit.Assert.assertEquals;

/**
 * The game as a player reaches it: {@link #title} waits for the title menu, {@link #newStory}
 * picks "新的故事" and waits until the first map takes keys. {@link #run} queues script commands
 * the way the game's own events do (ScriptScene.runCommands over Util.parseTable rows).
 */
public final class Game {
    public final Phone phone;

    private Game(Phone phone) {
        this.phone = phone;
    }

    public static Game title() {
        Phone phone = Phone.start();
        Game game = new Game(phone);
        Phone.waitFor("the title menu", 30000, () -> phone.get("activePanel") == phone.get("scene")
                && game.stage() == 0 && ((Number) phone.get("scene.delayFrames")).intValue() == 0);
        phone.ticks(2);
        return game;
    }

    /** Title menu, "新的故事": event 0 sets up the party and shows the village with its first line. */
    public static Game newStory() {
        Game game = title();
        game.phone.key(Phone.FIRE);
        game.waitStage(4);
        game.confirm();
        game.idle();
        return game;
    }

    public int stage() {
        return ((Number) phone.get("scene.currentStage")).intValue();
    }

    public void waitStage(int stage) {
        Phone.waitFor("stage " + stage, 15000, () -> stage() == stage && !(Boolean) phone.get("busy"));
    }

    /** Queues commands, rows ending with ';', as an event does. */
    public void run(String script) {
        Object commands = Phone.call(phone.type("unnamed.Util"), "parseTable", script, ';', ' ');
        Phone.call(phone.get("scene"), "runCommands", commands, false);
    }

    /** Waits until, for three ticks in a row, no command is queued and nothing holds the script. */
    public void idle() {
        for (int quietTicks = 0; quietTicks < 3; ) {
            Phone.waitFor("the script to finish", 20000, this::quiet);
            quietTicks = phone.ticks(1) && quiet() ? quietTicks + 1 : 0;
        }
    }

    private boolean quiet() {
        return ((Number) phone.get("scene.scriptQueue.count")).intValue() == 0
                && ((Number) phone.get("scene.blockers")).intValue() == 0
                && ((Number) phone.get("scene.delayFrames")).intValue() == 0
                && !(Boolean) phone.get("scene.dialog.active")
                && !(Boolean) phone.get("scene.fader.active")
                && !(Boolean) phone.get("switching");
    }

    /** The text of the dialog box once it is fully shown. */
    public String dialog() {
        Phone.waitFor("a dialog", 15000, () -> (Boolean) phone.get("scene.dialog.active")
                && !(Boolean) phone.get("scene.dialog.typing"));
        return (String) phone.get("scene.dialog.text");
    }

    /** Dismisses the dialog (every page of it) with the fire key. */
    public void confirm() {
        Object text = dialog();
        while ((Boolean) phone.get("scene.dialog.active") && text == phone.get("scene.dialog.text")) {
            if (!(Boolean) phone.get("scene.dialog.typing")) {
                phone.key(Phone.FIRE);
            } else {
                phone.ticks(1);
            }
        }
    }

    public void expectDialog(String text) {
        assertEquals(text, dialog());
        confirm();
    }

    public Object map() {
        return phone.get("map");
    }

    public Object sprite(int id) {
        return Phone.call(map(), "getObject", id);
    }

    /** {cellX, cellY} of a map sprite; 0 is the player. */
    public int[] cell(int id) {
        Object o = sprite(id);
        return new int[] {((Number) Phone.get(o, "cellX")).intValue(), ((Number) Phone.get(o, "cellY")).intValue()};
    }

    /** Walks the player: taps the arrow n times, each tap one cell, waiting for each step to end. */
    public void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            phone.key(key);
            Phone.waitFor("the step to end", 5000, () -> !(Boolean) Phone.get(sprite(0), "moving"));
            phone.ticks(1);
        }
    }

    /** The i-th member of the party (ScriptScene.onstageActors). */
    public Object actor(int i) {
        return ((java.util.Vector<?>) phone.get("scene.onstageActors")).elementAt(i);
    }

    /** Actor.getStat: stat 3 field 0 is hp, stat 2 field 3 its cap, and so on. */
    public static int stat(Object actor, int stat, int field) {
        return ((Number) Phone.call(actor, "getStat", stat, field)).intValue();
    }

    public int money() {
        return ((Number) phone.get("scene.money")).intValue();
    }

    /** How many of the item the party holds (0 when none). */
    public int count(int item) {
        Class<?> cache = phone.type("unnamed.ResourceCache");
        if (!(Boolean) Phone.call(cache, "hasItem", item, 0)) {
            return 0;
        }
        return ((Number) Phone.get(Phone.call(cache, "getItemInfo", item), "count")).intValue();
    }

    public void stop() {
        phone.stop();
    }
}
