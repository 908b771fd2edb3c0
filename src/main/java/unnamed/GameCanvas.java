/*
 * Drives the game's screen panels on a Canvas. A timer task ticks every 83 ms, a second thread
 * repaints every 100 ms while repaintNeeded is set, and key and show/hide events go to the active
 * panel and the optional top panel. Panels live in a ten-slot array and take their slot index as
 * their id. switchTo releases the current panel and runs the new one's onEnter on a fresh thread,
 * holding busy until it returns. The byte state gates everything: 0 makes the first tick build the
 * panels, 3 marks a game hidden while not paused, and 2 or 4 allow normal ticking. start must be
 * called before any tick happens.
 */
package unnamed;

import Engine.Midlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    /**
     * Small plain system font, set on the Graphics at every paint.
     */
    public static final Font FONT;
    public GameMenuScreen gameMenu;
    private Screen topPanel;
    private Screen activePanel;
    private Thread repaintThread;
    /**
     * Lifecycle: 0 before panels exist, 1 while initPanels runs, 2 running, 3 hidden while not
     * paused, 4 after a key press resumed from 3.
     */
    private byte state;
    /**
     * Panel id whose switch was deferred because a tick held locked; -1 means none is pending.
     */
    private byte queuedId;
    /**
     * Panel being entered during a switch; paint tries its draw() when no other panel draws.
     */
    private Screen enteringPanel;
    public TimerTask tickTask;
    private Timer timer;
    /**
     * Ten slots, each panel's id being its slot index as assigned in addPanel.
     */
    private Screen[] panels;
    /**
     * Cleared by stop so the repaint thread's loop exits.
     */
    private boolean running;
    /**
     * While set, the repaint thread repaints every 100 ms; switchTo and setBusy(true) set it, and
     * the onEnter thread and setBusy(false) clear it.
     */
    private boolean repaintNeeded;
    private boolean switching;
    // Incremented once per elapsed second of ticking
    private byte secondCount;
    public MainMenuScreen mainMenu;
    private boolean visible;
    private boolean paused;
    /**
     * True from the start of a performed switchTo until the new panel's onEnter returns; ticks,
     * input and further switches back off while it is set.
     */
    private boolean busy;
    /**
     * Held across a tick's panel updates, so a switchTo called from inside an update is queued
     * instead of run.
     */
    private boolean locked;
    /**
     * Guards paint against reentry; the tick also skips while it is set.
     */
    private boolean painting;
    public Midlet midlet;
    private long lastSecondTime;
    /**
     * Ticks since the last one-second mark.
     */
    private long tickCounter;
    /**
     * Key code of the press not yet released, or 0, so a second key is ignored until the first is
     * released.
     */
    private int heldKey = 0;
    public MidiPlayer sound;
    public ShopScreen shop;
    public SplashScreen splash;
    public OptionsPanel map;
    public HelpScreen helpScreen;
    public BattleScreen battle;
    public ScriptScene scene;
    private long lastTickTime;
    
    /**
     * Called from the first tick while locked is false, so the switch to the splash runs at once.
     * The three panels take the first three free slots.
     */
    private void initPanels() {
        this.splash = new SplashScreen();
        this.scene = new ScriptScene();
        this.helpScreen = new HelpScreen();
        addPanel(this.splash);
        addPanel(this.scene);
        addPanel(this.helpScreen);
        this.scene.loadData();
        switchTo(this.splash);
    }
    
    /**
     * Only builds the repaint thread and tick task; neither runs until start(), and the panels are
     * created on the first tick rather than here.
     */
    public GameCanvas(final Midlet midlet) {
        super();
        this.secondCount = 0;
        this.queuedId = (byte) -1;
        this.lastTickTime = 0L;
        this.tickCounter = 0L;
        this.lastSecondTime = 0L;
        this.panels = new Screen[10];
        this.activePanel = null;
        this.enteringPanel = null;
        this.visible = true;
        this.locked = false;
        this.busy = false;
        this.painting = false;
        this.paused = false;
        this.state = 0;
        this.switching = false;
        this.running = true;
        this.repaintNeeded = false;
        this.repaintThread = new Thread() {
            public final void run()
            {
                // Exceptions, including interruption, are swallowed, so the loop ends only when
                // running is cleared.
                while (GameCanvas.this.running) {
                    try {
                        if (GameCanvas.this.repaintNeeded) {
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                        }
                        Thread.sleep(100L);
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                }
            }
        };
        // Main tick: lazy panel setup, queued switches, panel updates and frame counting
        this.tickTask = new TimerTask() {
            public final void run()
            {
                try {
                    // First tick only: builds the panels and returns, so updating begins on the
                    // next tick.
                    if (GameCanvas.this.state == 0) {
                        GameCanvas.this.state = 1;
                        GameCanvas.this.initPanels();
                        GameCanvas.this.state = 2;
                        return;
                    }
                    // Any state other than 2, 3 or 4 makes the tick do nothing.
                    if (GameCanvas.this.state != 2 && GameCanvas.this.state != 4 && GameCanvas.this.state != 3) {
                        return;
                    }
                    if (!GameCanvas.this.visible) {
                        return;
                    }
                    if (GameCanvas.this.painting) {
                        return;
                    }
                    // With no active panel, a switch running, or state 3, the tick only repaints
                    // so the loading text or continue prompt stays on screen.
                    if (GameCanvas.this.activePanel == null || GameCanvas.this.busy || GameCanvas.this.state == 3) {
                        GameCanvas.this.repaint();
                        GameCanvas.this.serviceRepaints();
                        return;
                    }
                    // A switch deferred while locked is performed here, outside the lock, and the
                    // tick ends.
                    if (GameCanvas.this.queuedId != (byte) -1) {
                        GameCanvas.this.switchTo(GameCanvas.this.queuedId);
                        GameCanvas.this.queuedId = (byte) -1;
                        return;
                    }
                    // locked makes any switchTo called from an update only set queuedId; the next
                    // tick performs it.
                    GameCanvas.this.locked = true;
                    GameCanvas.this.lastTickTime = System.currentTimeMillis();
                    GameCanvas.this.updateActive();
                    Input.endTick();
                    // When the repaint thread is already repainting, the tick leaves painting to
                    // it.
                    if (!GameCanvas.this.repaintNeeded) {
                        GameCanvas.this.repaint();
                        GameCanvas.this.serviceRepaints();
                    }
                    GameCanvas.this.locked = false;
                    GameCanvas.this.tickCounter++;
                    // On the first tick lastSecondTime is 0, so this fires at once; afterwards the
                    // 83 ms period puts about 12 or 13 ticks in each window before the count
                    // resets and secondCount goes up.
                    if (GameCanvas.this.lastTickTime - GameCanvas.this.lastSecondTime > 1000L) {
                        GameCanvas.this.tickCounter = 0L;
                        GameCanvas.this.lastSecondTime = GameCanvas.this.lastTickTime;
                        GameCanvas.this.secondCount++;
                    }
                } catch (Exception ex) {
                }
            }
        };
        // paint and SpriteSheet work on a fixed 240x320 area.
        this.setFullScreenMode(true);
        for (byte i = 0; i < 10; ++i) {
            this.panels[i] = null;
        }
        this.topPanel = null;
        this.midlet = midlet;
        this.state = 0;
        this.painting = false;
        this.sound = new MidiPlayer();
    }
    
    /**
     * Key codes -6 and -7 are returned unchanged instead of being mapped to a game action; every
     * other code goes through Canvas's mapping.
     */
    public final int getGameAction(final int keyCode) {
        int action = keyCode;
        if (keyCode != -6 && keyCode != -7) {
            action = super.getGameAction(keyCode);
        }
        return action;
    }
    
    /**
     * The top panel updates before the active one, and state 3 freezes both. Exceptions are
     * swallowed so a failing update ends only this tick.
     */
    private void updateActive() {
        try {
            if (this.activePanel == null) {
                return;
            }
            if (this.state == 3) {
                return;
            }
            if (this.topPanel != null) {
                this.topPanel.update();
            }
            this.activePanel.update();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Finds the slot holding the screen's id, releases that panel and clears the slot so addPanel
     * can reuse it.
     */
    private void removePanel(final Screen screen) {
        final byte id = screen.id;
        try {
            if (id > this.panels.length) {
                return;
            }
            int i;
            for (i = 0; i < 10 && (this.panels[i] == null || this.panels[i].id != id); ++i) {}
            if (this.panels[i] != null) {
                this.panels[i].release();
                this.panels[i] = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Acts only on the visible-to-hidden change. Unless paused, it enters state 3 and stops sound,
     * which makes paint show the continue prompt.
     */
    public final void hideNotify() {
        if (!this.visible) {
            return;
        }
        this.visible = false;
        if (!this.paused) {
            this.state = 3;
            if (this.sound != null) {
                this.sound.stop();
            }
        }
        // The held key goes through keyReleased, which clears heldKey; panels receive that release
        // only when state is not 3.
        if (this.heldKey != 0) {
            this.keyReleased(this.heldKey);
        }
        if (this.topPanel != null) {
            this.topPanel.onHide();
        }
        if (this.activePanel != null) {
            this.activePanel.onHide();
        }
    }
    
    /**
     * Acts only on the hidden-to-visible change and leaves state 3 in place, so the continue
     * prompt stays until a key press.
     */
    public final void showNotify() {
        if (this.visible) {
            return;
        }
        this.visible = true;
        if (this.topPanel != null) {
            this.topPanel.onShow();
        }
        if (this.activePanel != null) {
            this.activePanel.onShow();
        }
        this.heldKey = 0;
    }
    
    public final void keyPressed(int keyCode) {
        try {
            // A press is dropped while another key is held, or while no panel is active or a
            // switch is pending or running.
            if (this.heldKey != 0) {
                return;
            }
            if (this.activePanel == null || this.busy || this.queuedId != (byte) -1 || this.switching) {
                return;
            }
            this.heldKey = keyCode;
            // In state 3 the first press only resumes sound and moves to state 4; panels never see
            // that press, though its release reaches them because the state is no longer 3.
            if (this.state == 3) {
                this.sound.resume();
                this.state = 4;
                return;
            }
            if (this.topPanel != null) {
                this.topPanel.onKey(keyCode);
            }
            this.activePanel.onKey(keyCode);
        } catch (Exception ex) {
        }
    }
    
    public final void keyReleased(int keyCode) {
        try {
            // Cleared before any check, so a release that is otherwise ignored still unblocks
            // later presses.
            this.heldKey = 0;
            if (this.activePanel == null || this.busy || this.queuedId != (byte) -1 || this.switching) {
                return;
            }
            if (this.state == 3) {
                return;
            }
            if (this.topPanel != null) {
                this.topPanel.onKeyReleased(keyCode);
            }
            this.activePanel.onKeyReleased(keyCode);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Ignored while busy, queued while a tick holds locked, and otherwise performed. The old panel
     * is released before the new one enters, and onEnter runs on its own thread so the caller is
     * not blocked; busy stays set until onEnter returns.
     */
    private void switchTo(final byte id) {
        try {
            if (this.busy) {
                return;
            }
            if (this.locked) {
                this.queuedId = id;
                return;
            }
            this.busy = true;
            int index = 0;
            for (int i = 0; i < 10; ++i) {
                if (this.panels[i] != null) {
                    if (this.panels[i].id == id) {
                        index = i;
                        this.enteringPanel = this.panels[i];
                        // Turning on repaintNeeded lets the repaint thread draw the entering panel
                        // or the loading text during the switch.
                        this.repaintNeeded = true;
                        Thread.sleep(30L);
                        break;
                    }
                }
            }
            if (this.activePanel != null) {
                this.activePanel.release();
                this.activePanel = null;
                System.gc();
            }
            if (this.panels[index] == null) {
                throw new NullPointerException("UI's ID is Null");
            }
            this.activePanel = this.panels[index];
            // Clears the switch flags only after onEnter returns, which ends the loading display.
            new Thread() {
                public final void run()
                {
                    GameCanvas.this.enteringPanel = GameCanvas.this.activePanel;
                    GameCanvas.this.activePanel.onEnter();
                    GameCanvas.this.busy = false;
                    GameCanvas.this.queuedId = (byte) -1;
                    GameCanvas.this.repaintNeeded = false;
                    GameCanvas.this.enteringPanel = null;
                }
            }.start();
            // A key held across the switch is forgotten so the new panel can take presses.
            this.heldKey = 0;
        } catch (Exception ex) {}
        System.gc();
    }
    
    public final void paint(final Graphics graphics) {
        if (this.painting) {
            return;
        }
        // Cleared in finally, so a panel that throws does not block later paints.
        this.painting = true;
        try {
            graphics.setFont(GameCanvas.FONT);
            // The normal path draws the active panel, then the top panel. During a switch, the
            // first of active, top or entering panel whose draw() returns true is used, and otherwise
            // the loading text is shown, centred on a fixed 240x320 area.
            if (this.queuedId == (byte) -1 && !this.busy && this.activePanel != null && !this.switching) {
                // State 3 replaces the panels with a black screen and a centred continue prompt.
                if (this.state == 3) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("按任意键继续", 120, 151, Graphics.HCENTER | Graphics.TOP);
                } else {
                    this.activePanel.paint(graphics);
                    if (this.topPanel != null) {
                        this.topPanel.paint(graphics);
                    }
                }
            } else if ((!this.switching || this.activePanel == null || !this.activePanel.draw(graphics)) && (this.topPanel == null || !this.topPanel.draw(graphics))) {
                if (this.enteringPanel == null || !this.enteringPanel.draw(graphics)) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("读取中...", 120, 151, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } catch (Exception ex) {
        } finally {
            this.painting = false;
        }
    }
    
    /**
     * switching blocks input and sends paint down its draw() path, while repaintNeeded keeps the
     * repaint thread drawing it.
     */
    public final void setBusy(final boolean busy) {
        if (busy) {
            this.repaintNeeded = true;
            this.switching = true;
            return;
        }
        this.repaintNeeded = false;
        this.switching = false;
    }
    
    /**
     * The script scene's slot is freed and a fresh ScriptScene takes the first free slot. Lock and
     * busy are cleared first so switchTo neither returns early nor queues.
     */
    public final void restartGame() {
        try {
            // switching and repaintNeeded keep the loading display up while the scene is rebuilt.
            this.setBusy(true);
            Thread.sleep(30L);
            this.removePanel(this.scene);
            // activePanel is cleared so switchTo releases nothing before entering the new scene.
            this.activePanel = null;
            this.queuedId = (byte) -1;
            this.locked = false;
            this.busy = false;
            this.enteringPanel = null;
            ResourceCache.reset(false);
            System.gc();
            Thread.sleep(10L);
            this.scene = new ScriptScene();
            this.addPanel(this.scene);
            this.scene.loadData();
            this.switchTo(this.scene);
            this.setBusy(false);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Only records the flag; hideNotify reads it to decide whether to enter state 3.
     */
    public final void setPaused(final boolean paused) {
        if (this.paused == paused) {
            return;
        }
        this.paused = paused;
    }
    
    /**
     * Places the screen in the first free slot, sets its id to that index and links it to this
     * canvas. With all ten slots full the screen is not added, and the exception is caught here.
     */
    private void addPanel(final Screen screen) {
        int i = 0;
        try {
            for (i = 0; i < this.panels.length; ++i) {
                if (this.panels[i] == null) {
                    this.panels[i] = screen;
                    this.panels[i].id = (byte)i;
                    this.panels[i].canvas = this;
                    break;
                }
            }
            if (i >= this.panels.length) {
                throw new IndexOutOfBoundsException("UI's Index Error " + i);
            }
        } catch (Exception ex) {
        }
    }
    
    public final void switchTo(final Screen screen) {
        this.switchTo(screen.id);
    }
    
    public final void start() {
        this.timer = new Timer();
        // First tick after 1 ms, then every 83 ms, about 12 ticks a second.
        this.timer.schedule(this.tickTask, 1L, 83L);
        this.repaintThread.start();
    }
    
    public final void stop() {
        this.visible = false;
        // Cancelling the timer stops ticks, and clearing running lets the repaint thread exit
        // after its current sleep.
        this.timer.cancel();
        this.timer = null;
        this.tickTask.cancel();
        this.tickTask = null;
        this.running = false;
        this.repaintThread = null;
        this.sound.reset();
        this.sound = null;
    }
    
    static {
        FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
