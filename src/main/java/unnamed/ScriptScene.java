/*
 * Runs the game from a queue of script commands, where each command is a String array that starts
 * with its command name, and switches between the five stage screens built in onEnter. onEnter
 * must run first, because it creates the fader, the dialog box and the stage list, and it queues
 * "init". After that, each update call runs the script only when blockers is zero and the delay
 * has run out, then updates the active stage. Paint and key events also go to the active stage.
 * runCommands feeds the queue from scene data, map triggers, events and the scripts themselves,
 * and runScript takes commands off the queue until one of them has to wait. saveGame and loadGame
 * write and read the party, money, chapter and player position in the record store "record", in
 * the same field order.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ScriptScene extends Screen {
	/**
	 * Holds the stage screens in the order that changeStage indexes them.
	 */
	public Vector stages;//场景
	/**
	 * Receives update, paint and key calls. It stays null until the first changeStage.
	 */
	public Screen activeStage;//当前场景
	/**
	 * Stays -1 until a stage is entered. Update, paint and the key handlers do nothing for the
	 * stage while it is -1.
	 */
	public int currentStage;//当前场景标记
	/**
	 * changeStage sets this to the requested stage before anything can fail, so it can differ from
	 * currentStage after an exception.
	 */
	public int stageId;
	private boolean switchingStage;//是否切换场景
	/**
	 * Set by the ftextwait command. While it is set, runScript only checks whether the dialog has
	 * finished and returns without running any command.
	 */
	public boolean waitingText;//等待文本
	/**
	 * update recomputes this every frame from blockers, so a value set elsewhere lasts at most
	 * until the next frame.
	 */
	private boolean busy;//繁忙状态
	public  DialogBox dialog;
	/**
	 * Stops talkTo from starting a second conversation before the script has run again.
	 */
	private boolean talkLocked;
	public ScreenFader fader;//效果
	public boolean shaking;//震动
	public int shakeOffsetX;
	public int shakeOffsetY;
	/**
	 * Records that update has switched the map off for open overlays, so setActive is called only
	 * when the overlay count crosses zero.
	 */
	private boolean mapFrozen;//遮蔽
	/**
	 * Cleared by runTriggerAt and set by runScript for each real command, so it reports whether a
	 * trigger did anything.
	 */
	private boolean actionTaken;//动作执行
	public int arrowRed=0;
	/**
	 * Holds the commands still to run, with room for 120 entries.
	 */
	private RingBuffer scriptQueue;//脚本队列
	/**
	 * In this class it is only ever cleared, in onEnter.
	 */
	private RingBuffer pendingQueue;//待命脚本队列 
	//事件变量
	public String spriteName;
	/**
	 * Ten slots indexed by script number. cevent fills a slot with a parsed table and cserial
	 * fills one with a RingBuffer; csprite and sserial read them back by index.
	 */
	private Object[] eventVariables;
	//地图
	public int fightMode;
	public int lossEndsGame;
	//主角
	public Vector onstageActors;
	/**
	 * Reserve actors that aplayer can bring back into the party with their stats kept.
	 */
	public Vector offstageActors;
	/**
	 * Starts at 2. Saved with the game and restored when a game is loaded.
	 */
	public byte chapterIndex;
	public int arrowGreen;
	public int arrowBlue;
	//短信
	public int messageState;
	/**
	 * While this is above zero, update does not run the script.
	 */
	public int blockers;
	private ConditionEvaluator conditions;
	public int delayFrames;//等待持续时间
	/**
	 * While this is above zero, the map is kept inactive.
	 */
	public int openOverlays;
	/**
	 * update clamps this to the range 0..999999 once per frame.
	 */
	public int money;
	public int choice;
	/**
	 * A one-slot wrapper that runCommands reuses on every call, so a single command can be queued
	 * the same way as a list of commands.
	 */
	private Object[] singleCommandBuffer;
	public int blinkFrame;//闪烁

	/**
	 * The -1 values for stageId and currentStage mean no stage has been entered yet. The queues
	 * are allocated here but are only filled after onEnter.
	 */
	public ScriptScene() {
		onstageActors = new Vector();
		offstageActors = new Vector();
		eventVariables = new Object[10];
		//脚本
		scriptQueue = new RingBuffer(120);
		pendingQueue = new RingBuffer(120);
		singleCommandBuffer = new Object[1];
		//初始化参数
		stageId=-1;
		currentStage=-1;
		chapterIndex=2;
		arrowGreen=0;
		arrowBlue=0;
		blinkFrame=0;
		shakeOffsetX=0;
		shakeOffsetY=0;
		switchingStage=false;
		shaking=false;
		waitingText=false;
	}

	/**
	 * Wraps setup in the busy state. It builds the helpers, creates the five stage screens, links
	 * each one to the shared canvas and registers them in stage order. It then empties both queues
	 * and queues the "init" command.
	 */
	public final void onEnter() {
		super.canvas.setBusy(true);
		conditions = new ConditionEvaluator(super.canvas);//判定
		fader=new ScreenFader(super.canvas);//渲染
		dialog=new DialogBox(this);//相关控制
		stages = new Vector();//场景

		super.canvas.mainMenu = new MainMenuScreen();
		super.canvas.battle = new BattleScreen();//战斗界面
		super.canvas.shop = new ShopScreen();//商店
		super.canvas.map = new OptionsPanel();//地图座位渲染界面
		super.canvas.gameMenu = new GameMenuScreen();

		super.canvas.map.canvas = super.canvas;
		super.canvas.mainMenu.canvas = super.canvas;
		super.canvas.gameMenu.canvas = super.canvas;
		super.canvas.battle.canvas = super.canvas;
		super.canvas.shop.canvas = super.canvas;
		
		// The order of these five calls sets the stage numbers used by changeStage, the stage
		// command and the other methods of this class.
		stages.addElement(super.canvas.mainMenu);
		stages.addElement(super.canvas.gameMenu);
		stages.addElement(super.canvas.shop);
		stages.addElement(super.canvas.battle);
		stages.addElement(super.canvas.map);
		
		activeStage = null;
		scriptQueue.clear();
		pendingQueue.clear();//置空
		// On the first update, runScript picks this up and calls initGame, which loads resources
		// and opens stage 0.
		scriptQueue.offer(new String[] { "init" });
		Util.loadSetting(false, super.canvas, -1);
		// The stored sound level is multiplied by 10 to give the volume.
		super.canvas.sound.setVolume(Util.soundLevel * 10);
		super.canvas.setBusy(false);
	}

	/**
	 * Does one frame of work in a fixed order: clamp money, count down the delay, maybe run the
	 * script, freeze or unfreeze the map, shake, update the stage, then tick the fader and dialog.
	 */
	public final void update() {
		if (money>999999) { money=999999; }
		if (money<0) { money=0; }

		busy = blockers > 0;

		// The countdown comes before the script check, so "delay 3" holds the script for three
		// update calls. The values go 2, 1, 0, and the script runs on the call where the value
		// reaches 0.
		if (delayFrames > 0) {
			delayFrames--;
		}
		// The click latch is released right before the script runs, which allows
		// talkTo to act again.
		if (!busy && delayFrames == 0 && scriptQueue.count>0 ) {
			talkLocked = false;
			runScript();
		}
		// The map is switched off only on the change from no overlays to some overlays, and back
		// on at the reverse change. This keeps setActive from being called every frame.
		if (openOverlays > 0 && !mapFrozen) {
			super.canvas.map.setActive(false);
			mapFrozen = true;
		}
		if (openOverlays == 0 && mapFrozen) {
			super.canvas.map.setActive(true);
			mapFrozen = false;
		}
		// New random offsets are drawn every frame while shaking. paint applies them only to the
		// stage drawing.
		if (shaking) {
			shakeOffsetX = Util.randomMod(4);
			shakeOffsetY = Util.randomMod(4);
		}
		// The stage is not updated while changeStage is in progress or before any stage exists.
		if ( currentStage != -1 && !switchingStage && activeStage!=null ) {
			activeStage.update();
		}
	    // The fader and dialog are updated every frame, even during a stage switch, so effects and
	    // text keep animating.
	    fader.tick();
	    dialog.update();
	}
	
	/**
	 * Reads /set.prm field by field in a fixed order. Any exception inside the try block stops the
	 * read and leaves the remaining settings as they were. It then reads /property.bin and
	 * /item.bin outside the try, so failures there reach the caller. Finally it loads the save
	 * data.
	 */
	public final void loadData() {
		//脚本
		try{ 
			Util.openResource("/set.prm");
			// Fills rows 1 to 3, columns 0 and 1. Row 0 is never read from the file.
			for (int i = 0; i < 2; i++) {
				for (int j = 1; j < 4; j++) {
					Util.levelUpGains[j][i] = Util.inputStream.readUnsignedByte();
				}
			}
			// The value of this byte is read and dropped so that the next field lines up.
			Util.inputStream.readUnsignedByte();
			Util.enemyFleeChance = Util.inputStream.readUnsignedByte();
			arrowRed = Util.inputStream.readUnsignedByte();
			arrowGreen = Util.inputStream.readUnsignedByte();
			arrowBlue = Util.inputStream.readUnsignedByte();
			Util.escapeChance = Util.inputStream.readUnsignedByte();
			// Five strings are always read, which keeps later fields aligned. Only as many as
			// equipCategories can hold are stored.
			for(int i=0;i<5;i++){
				if(i<Util.equipCategories.length){Util.equipCategories[i]=Util.inputStream.readUTF();}else{Util.inputStream.readUTF();}
			}
			Util.playerLayout= null;
			Util.playerLayout=Util.inputStream.readUTF();
			for(int i=0;i<3;i++){
				for(int j=0;j<3;j++){Util.panelColors[i][j]=Util.inputStream.readUnsignedByte();}
			}
			Util.colorTitle = Util.inputStream.readInt();
			Util.colorSelect = Util.inputStream.readInt();
			Util.cursorRowColor = Util.inputStream.readInt();
			Util.inputStream.readUnsignedByte();
			Util.magicLabel =Util.inputStream.readUTF();
			Util.inputStream.readUTF();
			 Util.inputStream.readUTF();
			 Util.spacing = Util.inputStream.readUnsignedByte();
			 Util.rows = Util.inputStream.readUnsignedByte();
			 Util.middleOffset = Util.inputStream.readUnsignedByte();
			 Util.titleCursorX=Util.inputStream.readShort();
			 Util.titleCursorY=Util.inputStream.readShort();
			 Util.titleMenuX=Util.inputStream.readShort();
			 Util.titleMenuY=Util.inputStream.readShort();
			 Util.titleRowStep=Util.inputStream.readShort();
			 Util.dialogDelay = Util.inputStream.readUnsignedByte();
			 Util.spriteHeight = (byte)Util.inputStream.readUnsignedByte();
			 Util.battlePortraits=Util.inputStream.readUnsignedByte()==1;
			 Util.loadingFrames = (byte)Util.inputStream.readUnsignedByte();
			 Util.bigFontFrames = (byte)Util.inputStream.readUnsignedByte();
			 Util.doubleHitChance = (byte)Util.inputStream.readUnsignedByte();
			 for (int i = 0; i < Util.slotCounts.length; i++) {
				 Util.slotCounts[i] = Util.inputStream.readInt();
			 }
			 Util.menuTextColor = Util.inputStream.readInt();
			 for(int i=0;i<Util.levelUpStats.length;i++){Util.levelUpStats[i] =Util.inputStream.readUnsignedByte();}
			 Util.arrowColor = Util.inputStream.readInt();
			 Util.barColor = Util.inputStream.readInt();
			 Util.thumbColor = Util.inputStream.readInt();
			 Util.cellSize = Util.inputStream.readUnsignedByte();
			 // Sprite width always follows the cell size. spawnSprite and pcenter use both values.
			 Util.spriteWidth=Util.cellSize;
			 Util.baseLine = Util.inputStream.readUnsignedByte();
			 int z=0;
			 // Each reward is one count byte followed by four bytes read in the order k, b
			 // (signed), j, k1. It is stored reordered as {j, b, k, k1}. For example, the bytes 5,
			 // -1, 2, 9 are stored as {2, -1, 5, 9}.
			 int len = Util.inputStream.readUnsignedByte();
			 Util.levelRewards.removeAllElements();
			 for (int i = 0; i < len; i++) {
				 int k=Util.inputStream.readUnsignedByte();
				 byte b=Util.inputStream.readByte();
				 int j=Util.inputStream.readUnsignedByte();
				 int k1=Util.inputStream.readUnsignedByte();
				 int[] arr=new int[4];
				 arr[0] = j;
				 arr[1] = b;
				 arr[2] = k;
				 arr[3] = k1;
				 Util.levelRewards.addElement(arr);
			 }
		     // Exactly 18 strings are read, whatever their content.
		     Util.messages = new String[18];
		     for (int i = 0; i < Util.messages.length; i++) {
		            Util.messages[i] = Util.inputStream.readUTF();
		     }
		     Util.maxSlots = Util.inputStream.readUnsignedByte();
			 Util.soundOn = Util.inputStream.readBoolean();
		} catch(Exception e){}
		Util.openResource("/property.bin");
		ResourceCache.readRecipes(Util.inputStream);
		// The shared stream is dropped and gc is run after each file to keep peak memory low.
		Util.inputStream = null;
		System.gc();
		Util.openResource("/item.bin");//道具
		ResourceCache.readItemInfos(Util.inputStream);
		Util.inputStream = null;
		System.gc();
		Util.loadSave(false);
		
	}

	/**
	 * Returns false for null or empty input. Otherwise it queues the commands and returns true.
	 * With preserve set, everything already queued is drained first and queued again after the new
	 * commands, so the new commands run next. For example, a queue of [a, b] given [scene X]
	 * becomes [effect 0, scene X, a, b]. Without preserve, the new commands go after the existing
	 * ones.
	 */
	public final boolean runCommands(Object[] commands, boolean preserve) {
		if (commands == null || commands.length < 1) {
			return false;
		}
		// A String[] is also an Object[], so this check is what tells a single command apart from
		// a list of commands.
		if(commands instanceof String[]){
			singleCommandBuffer[0] = commands;
			commands = singleCommandBuffer;
		}
		Object[] saved = null;
		if (preserve && scriptQueue.count > 0) {
			 saved = new Object[scriptQueue.count];
			 for (int i = 0; i < saved.length; i++) {
				 saved[i] = scriptQueue.poll();
			 }
		}
		for (int i = 0; i < commands.length; i++) {
			 String[] cmd = (String[]) commands[i];
			 // Scene changes get effect 0 and fights get effect 2, queued just before them. The
			 // effect command makes runScript return, so the transition starts before the change
			 // itself.
			 if (cmd[0].equals("scene")) {
				 scriptQueue.offer(new String[] { "effect",String.valueOf(0)});
			 }
			 if (cmd[0].equals("fight")) {
				 scriptQueue.offer(new String[] { "effect",String.valueOf(2)});
			 }
			 scriptQueue.offer(cmd);
		}
		if (saved != null) {
			for (int i = 0; i < saved.length; i++) {
	            scriptQueue.offer((String[]) saved[i]);
	       }
		}
		return true;
	}

	public final void redrawMap() {
		super.canvas.map.markDirty();
	}

	/**
	 * Queues whatever the map trigger at the cell holds and runs the script at once. It returns
	 * true if any command other than if/end ran, and commands that were already queued also count.
	 */
	public final boolean runTriggerAt(int x, int y) {
		runCommands(super.canvas.map.triggerAt(x, y), false);
		actionTaken = false;
		runScript();
		if (actionTaken) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Argument layout: [1] id, [2] name, [3] x, [4] y, [5] direction, [6] motion, [7] speed, [8]
	 * delay, [9] animation key, [10] frame suffix, [11] controller key, [12] path slot or -1, [13]
	 * range, [14] command slot or -1, [15] optional frame size. Any parse error, missing argument
	 * or bad cast abandons the spawn without a message.
	 */
	private void spawnSprite(String[] args) {
		try {
			int id = Integer.parseInt(args[1]);
			String name = (args[2]);
			int x = Integer.parseInt(args[3]);
			int y = Integer.parseInt(args[4]);
			byte direction = (byte) Integer.parseInt(args[5]);
			byte motion = (byte) Integer.parseInt(args[6]);
			byte speed = (byte) Integer.parseInt(args[7]);
			byte delay = (byte) Integer.parseInt(args[8]);
			Animation animation = ResourceCache.getAnimation(args[9]);
			// For example, "3" in args[10] gives the frame key "sprite_3".
			String spriteKey = "sprite_" + args[10];
			MoveController controller = ResourceCache.getController(args[11]);
			RingBuffer path;
			// A slot of -1, or a slot that is still empty, gives a sprite with no path. The same
			// rule applies to the command slot below.
			if (Integer.parseInt(args[12]) != -1 && eventVariables[Integer.parseInt(args[12])] != null) {
				path = (RingBuffer) eventVariables[Integer.parseInt(args[12])];
			} else {
				path = null;
			}

			byte range = (byte) Integer.parseInt(args[13]);
			Object[] commands;
			if (Integer.parseInt(args[14]) != -1 && eventVariables[Integer.parseInt(args[14])] != null) {
				commands = (Object[]) eventVariables[Integer.parseInt(args[14])];
			} else {
				commands = null;
			}

			// The frame size defaults to 24 and is replaced only when the command has exactly 16
			// elements.
			byte frameSize = 24;
			if (args.length == 16 && args[15] != null) {
				frameSize = (byte) Integer.parseInt(args[15]);
			}
			// The key is registered with the map and its frames are loaded before the MapObject is
			// built, so the sprite can find them.
			super.canvas.map.spriteNames.addElement(spriteKey);
			ResourceCache.loadFramesSized(spriteKey, Util.spriteWidth,frameSize);
			MapObject sprite = new MapObject(id, name, x, y,direction, motion, speed, delay, animation, spriteKey,controller, path, range, commands, frameSize);
			// Passes the current map size and cells so the sprite can check its moves against
			// them.
			sprite.setMapData(super.canvas.map.mapWidth, super.canvas.map.mapHeight, super.canvas.map.cells);
			super.canvas.map.addObject(sprite);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Effects 0 and 1 are centred on the player's cell in screen coordinates. For example, with
	 * cellSize 16, offsetX -32 and cellX 5, the centre x is -32 + 80 + 8 = 56. If there is no
	 * player, nothing happens. Effects 2, 3 and 6 start at the origin and effect 4 at x 24. Any
	 * other id does nothing here.
	 */
	private void showEffect(int id) {
		if (id == 0 || id == 1) {
			MapObject player = null;
			 if (super.canvas.map != null) {
				 player = super.canvas.map.getObject(0);
			 }
			 if (player != null) {
				 int cell = Util.cellSize;
				 fader.start(id, super.canvas.map.offsetX + player.cellX * cell + cell / 2,super.canvas.map.offsetY + player.cellY * cell + cell / 2);
			 }
		}
		if (id == 2 || id == 3) {
			fader.start(id, 0, 0);
		}
		if (id == 4) {
			fader.start(id, 24, 0);
		}
		if (id == 6) {
			fader.start(id, 0, 0);
		}
	}

	/**
	 * Command layout is [1] fight mode, [2] whether a loss ends the game, [3] map id and [4] enemy
	 * count, followed by that many enemy ids. The map id's absolute value selects the resource,
	 * while the signed value is kept as mapPicId.
	 */
	private void startFight(String[] cmd) {
		// For example, fight 0 1 -7 2 10 11 loads map resource 7, keeps -7 as mapPicId and adds
		// enemies 10 and 11 after the party.
		fightMode = Integer.parseInt(cmd[1]);
		lossEndsGame = Integer.parseInt(cmd[2]);
		Util.openIndexedResource("/mapdata", Math.abs(Integer.parseInt(cmd[3])));
		super.canvas.battle.mapPicId =Integer.parseInt(cmd[3]);
		// The battle reuses the tile sheet that the map has already loaded.
		super.canvas.battle.tileSheet = super.canvas.map.tileSheet;
		super.canvas.battle.loadMap(Util.inputStream);
		Util.inputStream = null;
		Actor actor;
		// Party members are added first, with their phase counter reset. Enemies are then created
		// with the second constructor argument true.
		for (int i = 0; i < onstageActors.size(); i++) {
			actor =(Actor) onstageActors.elementAt(i);
			actor.phaseTick = 0;
			super.canvas.battle.addUnit(actor);
		}
		int count = Integer.parseInt(cmd[4]);
		for (int i = 0; i < count; i++) {
			actor = new Actor(Integer.parseInt(cmd[i + 5]), true);
			super.canvas.battle.addUnit(actor);
		}
		// Holds the script for 12 frames so the battle stage can settle before the next command.
		delayFrames = 12;
		changeStage(3);
	}
	/**
	 * A first argument of 0 opens buying mode, with the stock rebuilt from the item ids that
	 * follow. Any other value opens selling mode and leaves the stock list untouched. The shop
	 * stage is entered either way.
	 */
	private void runShop(String[] args) {
		if (Integer.parseInt(args[1]) == 0) {
			ShopScreen.buying = true;
			super.canvas.shop.items.removeAllElements();
			for (int i = 2; i < args.length; i++) {
				Item item = ResourceCache.getItemInfo(Integer.parseInt(args[i]));
				// Each listed item has subList set to 2 before the shop shows it.
				item.subList = 2;
				super.canvas.shop.items.addElement(item);
			}
		} else {
			ShopScreen.buying = false;
		}
		changeStage(2);
	}

	/**
	 * Registers six animations and four movement controllers under the keys that csprite, control
	 * and ftext look up. It loads the optional loading icon and big font only when their frame
	 * counts are positive, reads the event flags and loads the system frames. The switch to the
	 * main menu happens only if every load succeeds.
	 */
	private void initGame() {
		super.canvas.setBusy(true);
		try {
			ResourceCache.putAnimation("1*1*1", new Animation("1*1*1"));
			ResourceCache.putAnimation("1*2*2", new Animation("1*2*2"));
			ResourceCache.putAnimation("4*1*1", new Animation("4*1*1"));
			ResourceCache.putAnimation("4*2*2", new Animation("4*2*2"));
			ResourceCache.putAnimation("4*2*3", new Animation("4*2*3"));
			ResourceCache.putAnimation("4*2*4", new Animation("4*2*4"));
			ResourceCache.putController("still", new MoveController(this));
			ResourceCache.putController("manual", new PlayerController(this));
			ResourceCache.putController("auto", new WanderAction(this));
			ResourceCache.putController("serial", new SerialMode(this));
			// loadingIcon is only assigned when the count is positive, so draw never takes the
			// modulo by zero.
			if(Util.loadingFrames>0){
				ResourceCache.loadAnimatedFrames("system_18", Util.loadingFrames);
				Util.loadingIcon = ResourceCache.getFrames("system_18");
			}
			if(Util.bigFontFrames>0){
				ResourceCache.loadAnimatedFrames("system_19", Util.bigFontFrames);
	            Util.bigFont = ResourceCache.getFrames("system_19");
			}
			Util.openResource("/event.bin");
			ResourceCache.readEventFlags(Util.inputStream);
			Util.inputStream = null;
			System.gc();
			ResourceCache.loadFramesSized("system_10", 12, 12);
			ResourceCache.loadFramesSized("system_11", 7, 11);
			ResourceCache.loadAnimatedFrames("system_12", 4);
			ResourceCache.loadFrames("system_14");
			ResourceCache.loadFrames("system_15");
			ResourceCache.loadAnimatedFrames("system_16", 3);
			ResourceCache.loadFrames("system_1");
			ResourceCache.loadFrames("system_8");
			ResourceCache.loadFrames("system_9");
			ResourceCache.loadAnimatedFrames("system_5", 11);
			super.canvas.setBusy(false);
			changeStage(0);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Puts the skill into the first slot that holds 0. If every slot is taken, or no party member
	 * has that id, the skill is dropped.
	 */
	public final void addMagic(int actorId, int skillId) {
		Actor actor;
		for (int i = 0; i < onstageActors.size(); i++) {
			actor = (Actor) onstageActors.elementAt(i);
			if (actor.unitId == actorId) {
				// put the command into the first free slot
				for (int j = 0; j < actor.skills.length; j++) {
					if (actor.skills[j] == 0) {
						actor.skills[j] = (short) skillId;
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Reads the record back in the order saveGame writes it, up to the two layout bytes; the sound
	 * bytes written after them are not read. Any failure returns false and resets savedValue to 0.
	 */
	public final boolean loadGame(int record) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("record", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(record));
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < Util.panelColors.length; i++) {
				Util.panelColors[i][0] = dis.readInt();
				Util.panelColors[i][1] = dis.readInt();
				Util.panelColors[i][2] = dis.readInt();
			}
			int count;
			Actor actor;
			// A stored count of zero leaves the current list unchanged. Only a positive count
			// replaces it.
			if ((count = dis.readInt()) > 0) {
				System.gc();
				onstageActors.removeAllElements();
				for (int i = 0; i < count; i++) {
					actor = new Actor(dis.readInt(), false);
					actor.load(dis);
					onstageActors.addElement(actor);
				}
			}
			if ((count = dis.readInt()) > 0) {
				System.gc();
				offstageActors.removeAllElements();
				for (int i = 0; i < count; i++) {
					actor = new Actor(dis.readInt(), false);
					actor.load(dis);
					offstageActors.addElement(actor);
				}
			}
			ResourceCache.updateEventFlags(dis);
			ResourceCache.readItemCounts(dis);
			money = dis.readInt();
			Util.playerLayout = null;
			Util.playerLayout = dis.readUTF();
			spriteName = dis.readUTF();
			// The player sprite is set before the scene is loaded, so the map builds the player
			// with it.
			super.canvas.map.setPlayerSprite(spriteName);
			chapterIndex = dis.readByte();
			int sceneId=dis.readInt();
			int x=dis.readInt();
			int y=dis.readInt();
			int dir=dis.readInt();
			int value =dis.readInt();
			Util.spacing = dis.readByte();
			Util.rows = dis.readByte();
			bais.close();
			store.closeRecordStore();
			System.gc();
			// The saved values map to loadScene as sceneId, then cellX, cellY and direction of the
			// player.
			loadScene(sceneId,x, y, dir);
			System.gc();
			changeStage(4);
			 // savedValue is assigned only after the map stage has been entered.
			 super.canvas.map.savedValue = value;
			 return true;
		} catch (Exception ex) {
			 // store is still null if opening the store failed. The inner catch absorbs that case
			 // together with close errors.
			 try { store.closeRecordStore(); } catch (Exception e) {}
			 super.canvas.map.savedValue = 0;
			 return false;
		}
	}

	/**
	 * Refuses to save when the map is inactive (unless force is set) or when the player stands on
	 * a blocked cell. blockedCells holds x, y pairs, so {3, 4, 7, 2} blocks cells (3, 4) and (7,
	 * 2). It writes the party, flags, items, money, appearance, position and layout, then the
	 * sound track and loop count.
	 */
	public final boolean saveGame(int index, boolean force) {
		MapObject player = super.canvas.map.getObject(0);
		if (!super.canvas.map.active && !force) {
			return false;
		}
		for (int i = 0; i < super.canvas.map.blockedCells.length / 2; i++) {
			if (player.cellX == super.canvas.map.blockedCells[i * 2]
					&& player.cellY == super.canvas.map.blockedCells[i * 2 + 1]) {
				return false;
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("record", true);
			int i;
			for (i = 0; i < Util.panelColors.length; i++) {
				dos.writeInt(Util.panelColors[i][0]);
				dos.writeInt(Util.panelColors[i][1]);
				dos.writeInt(Util.panelColors[i][2]);
			}
			dos.writeInt(onstageActors.size());
			Actor actor;
			for (i = 0; i < onstageActors.size(); i++) {
				actor = (Actor) onstageActors.elementAt(i);
				dos.writeInt(actor.unitId);
				actor.save(dos);
			}
			dos.writeInt(offstageActors.size());
			for (i = 0; i < offstageActors.size(); i++) {
				actor = (Actor) offstageActors.elementAt(i);
				dos.writeInt(actor.unitId);
				actor.save(dos);
			}
			ResourceCache.saveEventFlags(dos);
			ResourceCache.saveItemCounts(dos);
			dos.writeInt(money);
			dos.writeUTF(Util.playerLayout);
			dos.writeUTF(spriteName);
			dos.writeByte(chapterIndex);
			dos.writeInt(super.canvas.map.sceneId);
			dos.writeInt(player.cellX);
			dos.writeInt(player.cellY);
			dos.writeInt(player.direction);
			dos.writeInt(super.canvas.map.savedValue);
			dos.writeByte(Util.spacing);
			dos.writeByte(Util.rows);
			dos.writeByte(super.canvas.sound.trackId);
			dos.writeByte(super.canvas.sound.loopCount);
			// When the store has at most two records, three records are appended. The record at
			// position index gets the data and the others get four zero bytes. Otherwise slot
			// index is overwritten in place.
			if (store.getNumRecords() <= 2) {
				for (i = 1; i < 4; i++) {
					if (i == index) {
						store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
					} else {
						store.addRecord(new byte[] { 0, 0, 0, 0 }, 0, 4);
					}
				}
			} else {
				store.setRecord(index, baos.toByteArray(), 0, baos.toByteArray().length);
			}
			baos.close();
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			try { store.closeRecordStore(); } catch (Exception e) {}
		}
		// A failed write is reported as not saved.
		return false;
	}

	/**
	 * Shows the busy state, loads the scene map with the player placed at x, y facing dir, and
	 * puts the scene's own commands ahead of everything already queued. Pending input is then
	 * dropped. Exceptions are absorbed.
	 */
	private void loadScene(int sceneId, int x, int y, int dir) {
		try {
			 super.canvas.setBusy(true);
			 Util.openIndexedResource("scene", sceneId);
			 super.canvas.map.loadMap(Util.inputStream, sceneId, x, y, dir);
			 mapFrozen = false;
			if (super.canvas.map.sceneCommands != null) {
				 runCommands(super.canvas.map.sceneCommands, true);
			 }
			Util.inputStream = null;
			Input.clear();
			System.gc();
			Thread.yield();
			super.canvas.setBusy(false);
		} catch (Exception ex) {
		}
	}
	/**
	 * While switchingStage is set, update, paint and key handling skip the current stage.
	 * Transitions to or from stages 1 and 2 do not show the busy state. The old scene is released
	 * before the new one starts.
	 */
	public final void changeStage(int stage) {
		switchingStage = true;
		try {
			stageId=stage;
			// Remembered so the map-to-battle transition can be detected after currentStage
			// changes.
			int previous = currentStage;
			boolean menuSwitch = stageId == 1 || stageId == 2 || currentStage==1 || currentStage ==2;
			if (!menuSwitch){ super.canvas.setBusy(true); }
			// The pause gives other threads a chance to run, since they check switchingStage
			// before touching the stage.
			Thread.sleep(30L);
			if (currentStage != -1 && activeStage != null) {
				activeStage.release();
			}
			// If stage is out of range, elementAt throws after currentStage has changed. The catch
			// absorbs it, and finally still clears the flags.
			currentStage = stage;
			// The stage number indexes stages in the order built by onEnter(): 0 main menu, 1 game
			// menu, 2 shop, 3 battle, 4 map.
			activeStage = (Screen) stages.elementAt(stage);
			if (activeStage != null) { activeStage.onEnter(); }
			// Only the change from the map to battle plays effect 3.
			if ( (previous == 4) && (stage == 3) ) {
				showEffect(3);
			}
		} catch (Exception e) {
		} finally {
			switchingStage = false;
			super.canvas.setBusy(false);
		}
	}
	/**
	 * Applies the values to every party member. Stat 3 is current hp and stat 5 is current mp. A
	 * value of -1 copies the maximum from getStat(2, 3) or getStat(4, 3), so "state -1 -1" fully
	 * heals the party and revives anyone dead.
	 */
	private void setPartyHpMp(int hp, int mp) {
		for (int i = 0; i < onstageActors.size(); i++) {
			Actor actor = (Actor) onstageActors.elementAt(i);
			// An hp or mp of -1 restores the value from the actor's maximum; other
			// negative values leave it unchanged.
			if (hp >= 0) {
			    actor.setStat(3, 0, hp, true);
				if (hp >= 0) {
					actor.dead = false;
				} else {
					actor.dead = true;
				}
			}
			if (hp == -1) {
				actor.setStat(3, 0, actor.getStat(2, 3), true);
				actor.dead = false;
			}
			if (mp >= 0) {
				actor.setStat(5, 0, mp, true);
			}
			if (mp== -1) {
				actor.setStat(5, 0, actor.getStat(4, 3), true);
			}
		}
	}
	
	/**
	 * A speaker name is looked up only for an id of 0 or above that matches a map object. The ids
	 * -1 and -2 show no name, and the flag computed from actorId is false only for -2. Setting
	 * busy here lasts only until update recomputes it.
	 */
	private void showDialog(int actorId, String body, String footer, boolean isInfo, int size) {
		MapObject speaker;
		String speakerName = (speaker = super.canvas.map.getObject(actorId)) == null || actorId < 0 ? null : speaker.name;
		dialog.show(speakerName, actorId, body, footer, isInfo, actorId != -2, size);
		busy = true;
	}


	/**
	 * Uses the default dialog delay from the settings as the size argument.
	 */
	public final void showMessage(int actor, String body, String footer,boolean isInfo) {
		showDialog(actor, body, footer, isInfo, Util.dialogDelay);
	}

	/**
	 * Once any pending text wait has cleared, it takes commands off the queue until one of them
	 * returns. Dialogs, effects, fights, shops, delays and similar commands return so that later
	 * frames can wait on them. Commands that continue or just fall through let the loop go
	 * straight to the next command. Unknown names are skipped silently.
	 */
	private void runScript() {
		 if (waitingText) {
			 if ((!dialog.queued) || (dialog.isFinished())) {
				 waitingText = false;
			 }
		     return;
		 }
		String[] cmd;
		while(true){
			if(scriptQueue.count<1){
				return;
			}
			if (( cmd = (String[]) scriptQueue.poll())[0].equals("if")) {
				int depth = 1;
				// A false condition skips ahead to the matching end, counting nested ifs. For
				// example, with if A, if B, x, end, y, end, z and A false, the depth goes 1, 2, 1,
				// 0 and z runs next.
				if (!conditions.evaluate(cmd[1])) {
					// skip commands up to the matching "end"
					do {
						if ((cmd = (String[]) scriptQueue.poll())[0].equals("if")) {
							++depth;
						}
						if (cmd[0].equals("end")) {
							--depth;
						}
					} while (!(cmd == null || depth == 0));
					continue;
				}
			}
			// When a condition was true, its closing end simply falls away here.
			if (cmd[0].equals("end")) {
				continue;
			}
			// This is set for every command past the if/end handling, so runTriggerAt can report
			// whether the tap actually ran something.
			actionTaken = true;
			if(cmd[0].equals("say")){showMessage(Integer.parseInt(cmd[1]), cmd[2], null,false); return;}
			if(cmd[0].equals("choose")){showMessage(Integer.parseInt(cmd[1]), cmd[2], cmd[3],false); return;}
			// With 2 elements this is an info box from speaker -1. With 3 elements, element 2 sets
			// the size for speaker -2. With 4 elements, element 3 equal to 1 also sets the info
			// flag.
			if (cmd[0].equals("info")) {
		            if (cmd.length <= 2) {
		                 showMessage(-1, cmd[1], null,true);
		            } else if (cmd.length <= 3) {
		                showDialog(-2, cmd[1], null, true, Integer.parseInt(cmd[2]));
		            } else if (cmd.length <= 4) {
		                showDialog(-2, cmd[1], null, Integer.parseInt(cmd[3]) == 1, Integer.parseInt(cmd[2]));
		            }
		            return;
		     }else if (cmd[0].equals("fight")) {
				 startFight(cmd);
				 return;
		  }else if (cmd[0].equals("trigger")) {
				int eventId;
	            // Event 0 starts with an empty party and reserve. The event's commands run before
	            // whatever is still queued.
	            if ((eventId = Integer.parseInt(cmd[1])) == 0) {
	                onstageActors.removeAllElements();
	                offstageActors.removeAllElements();
	            }
	            runCommands(ResourceCache.triggerEvent(eventId), true);
	       } else if (cmd[0].equals("cevent")) {
	            // The slot gets a table parsed with '/' and ',' as the two separators.
	            eventVariables[Integer.parseInt(cmd[1])] = Util.parseTable(cmd[2], '/', ',');
	            continue;
	       } else if (cmd[0].equals("halt")) {
				scriptQueue.clear();
				return;
			}else if (cmd[0].equals("setbefall")||cmd[0].equals("setBefall")) {
				Util.spacing = Integer.parseInt(cmd[1]);
	            Util.rows = Integer.parseInt(cmd[2]);
			}else if (cmd[0].equals("setAnimation")||cmd[0].equals("sanimation")) {
				Util.playerLayout = cmd[1];
				Animation animation = ResourceCache.getAnimation(Util.playerLayout);
                if (animation != null) {
			        MapObject player = super.canvas.map.getObject(0);
			        player.setAnimation(animation);
                }
			}else if (cmd[0].equals("item")) {
				ResourceCache.addItemCount(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
			}else if (cmd[0].equals("money")) {
	            money += Integer.parseInt(cmd[1]);
	        }else if (cmd[0].equals("backward")) {
	            super.canvas.map.getObject(Integer.parseInt(cmd[1])).turnAround();
	            return;
	       }else if (cmd[0].equals("map")) {
				super.canvas.map.setCell(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]),
                  Integer.parseInt(cmd[3]), Integer.parseInt(cmd[4]));
			}else if (cmd[0].equals("cserial")) {
	            // Same parsing as cevent, but the result is wrapped as a path for sserial and
	            // csprite to use.
	            eventVariables[Integer.parseInt(cmd[1])] = new RingBuffer(Util.parseTable(cmd[2], '/', ','));
	        }else if (cmd[0].equals("sserial")) {
	            super.canvas.map.getObject(Integer.parseInt(cmd[1])).
	               setPath((RingBuffer) eventVariables[Integer.parseInt(cmd[2])]);
	            return;
	       }else if (cmd[0].equals("scenter")) {
				super.canvas.map.cameraTarget = super.canvas.map.getObject(Integer.parseInt(cmd[1]));
			 }else if (cmd[0].equals("pcenter")) {
				int id = Integer.parseInt(cmd[1]);
				int gx = Integer.parseInt(cmd[2]);
				int gy = Integer.parseInt(cmd[3]);
				// The centre x is cmd[1] * cellSize + spriteWidth / 2 and the centre y is cmd[2] *
				// cellSize + spriteHeight / 2. cmd[3] is passed through unchanged. For example,
				// cells 5, 3 with sizes 16, 16, 24 give 88, 60.
				super.canvas.map.setCenter(id * Util.cellSize + Util.spriteWidth / 2,
				gx * Util.cellSize + Util.spriteHeight / 2, gy);
				return;
	        } else if (cmd[0].equals("csprite")) {
				 spawnSprite(cmd);
			} else if (cmd[0].equals("dsprite")) {
				super.canvas.map.removeSprite(Integer.parseInt(cmd[1]));
			} else if (cmd[0].equals("control")) {
				super.canvas.map.getObject(Integer.parseInt(cmd[1])).setController(ResourceCache.getController(cmd[2]));
				continue;
			}else if (cmd[0].equals("msprite")) {
				int spriteId = Integer.parseInt(cmd[1]);
				int x = Integer.parseInt(cmd[2]);
				int y = Integer.parseInt(cmd[3]);
				byte dir = (byte) Integer.parseInt(cmd[4]);
				super.canvas.map.getObject(spriteId).moveTo(x, y, dir);
			}else if (cmd[0].equals("aplayer")) {
				// Brings a reserve member back with their saved state if one has this id.
				// Otherwise a fresh actor joins the party.
				int found = 0;
				int actorId = Integer.parseInt(cmd[1]);
				for (int i = 0; i < offstageActors.size(); i++) {
					if (((Actor) offstageActors.elementAt(i)).unitId == actorId) {
						onstageActors.addElement(offstageActors.elementAt(i));
						offstageActors.removeElementAt(i);
						found = 1;
						break;
					}
				}
				if (found == 0) {
					onstageActors.addElement(new Actor(actorId, false));
				}
			}else if (cmd[0].equals("sethead")) {
				// The cached portrait is dropped when there is one or when the argument is -1. Any
				// other number then loads /system/4_<n>.png under "say_head"; for example, "7"
				// loads /system/4_7.png.
				if ( cmd[1] != null ) {
					if ( (ResourceCache.getFrames("say_head") != null) || (Integer.parseInt(cmd[1]) == -1) ) {
						ResourceCache.removeFrames("say_head");
					}
					if ( Integer.parseInt(cmd[1]) != -1 ) {
						ResourceCache.putImage(Util.loadImage("/system/4_" + cmd[1] + ".png"),"say_head");
					}
				}
			}else if (cmd[0].equals("baplayer")) {
				int actorId = Integer.parseInt(cmd[1]);
				for (int i = 0; i < onstageActors.size(); i++) {
					if (((Actor) onstageActors.elementAt(i)).unitId == actorId) {
						offstageActors.addElement(onstageActors.elementAt(i));
						break;
					}
				}
			} else if (cmd[0].equals("dplayer")) {
				int actorId = Integer.parseInt(cmd[1]);
				for (int i = 0; i < onstageActors.size(); i++) {
					if (((Actor) onstageActors.elementAt(i)).unitId == actorId) {
						onstageActors.removeElementAt(i);
						break;
					}
				}
			}else if (cmd[0].equals("bdplayer")) {
				int actorId = Integer.parseInt(cmd[1]);
				for (int i = 0; i < offstageActors.size(); i++) {
					if (((Actor) offstageActors.elementAt(i)).unitId == actorId) {
						offstageActors.removeElementAt(i);
						break;
					}
				}
			}else if (cmd[0].equals("splayer")) {
				spriteName = "sprite_" + cmd[1];
	            super.canvas.map.setPlayerSprite(spriteName);
	        }else if (cmd[0].equals("state")) {
				setPartyHpMp(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
			}else if (cmd[0].equals("init")) {
				initGame();
				return;
			}else if (cmd[0].equals("stage")) {
				super.canvas.sound.stop();
	            int stage = Integer.parseInt(cmd[1]);
	            Integer.parseInt(cmd[2]);
	            changeStage(stage);
	            continue;
	       } else if (cmd[0].equals("scene")) {
				super.canvas.sound.stop();
				int sceneId = Integer.parseInt(cmd[1]);
				int x = Integer.parseInt(cmd[2]);
				int y = Integer.parseInt(cmd[3]);
				int dir = Integer.parseInt(cmd[4]);
				loadScene(sceneId, x, y, dir);
			} else if (cmd[0].equals("effect")) {
				int effectId = Integer.parseInt(cmd[1]);
	            showEffect(effectId);
	            return;
	        } else if(cmd[0].equals("save")) {
	            // Script saves and loads always use slot 1. The save is forced even when the map
	            // is inactive.
	            saveGame(1,true);
	            continue;
	        } else if(cmd[0].equals("load")) {
	            loadGame(1);
	            continue;
	        } else if(cmd[0].equals("reset")) {
			    super.canvas.restartGame();
			    return;
	        } else if(cmd[0].equals("shop")) {
	            runShop(cmd);
	            return;
	        } else if (cmd[0].equals("magic")) {
				addMagic(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
				continue;
			}else if (cmd[0].equals("equip")) {
				equipItem(Integer.parseInt(cmd[2]), Integer.parseInt(cmd[1]));
			} else if (cmd[0].equals("playsound")) {
				super.canvas.sound.play(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
				continue;
			} else if (cmd[0].equals("stopsound")) {
				super.canvas.sound.stop();
				continue;
			}else if (cmd[0].equals("setwide")) {
	            if (cmd[1] != null) {
	                 // Starts fader effect 5 with the first argument as its x parameter. The
	                 // script returns either way.
	                 fader.start(5, Integer.parseInt(cmd[1]), 0);
	                 return;
	            }

	            return;
	       }else if (cmd[0].equals("setSprite")) {
				super.canvas.map.setSpriteVisible(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]) != 0);
				continue;
			}else if (cmd[0].equals("setcolor")) {
				Util.panelColors[Integer.parseInt(cmd[1])][0] = Integer.parseInt(cmd[2]);
				Util.panelColors[Integer.parseInt(cmd[1])][1] = Integer.parseInt(cmd[3]);
				Util.panelColors[Integer.parseInt(cmd[1])][2] = Integer.parseInt(cmd[4]);
			} else if (cmd[0].equals("uface")) {
				MapObject sprite;
				if ((sprite = super.canvas.map.getObject(Integer.parseInt(cmd[1]))) != null) {
					sprite.cooldown = (byte) Integer.parseInt(cmd[2]);
				}
			}else if (cmd[0].equals("vibra")) {
				shaking = Integer.parseInt(cmd[1]) != 0;
				continue;
			} else if (cmd[0].equals("ftextwait")) {
				waitingText = true;
				return;
			} else if (cmd[0].equals("ftext")) {
				// Element 1 sets the borderless flag, element 2 (if present) sets the text shadow,
				// and element 3 (if present) sets the queued flag. A command with fewer than three
				// elements turns both shadow and queueing off.
				dialog.borderless = Integer.parseInt(cmd[1]) != 0;
				if ( cmd.length >= 3 &&cmd[2] != null ) {
					Util.shadowEnabled = Integer.parseInt(cmd[2]) != 0;
				}
				if ( cmd.length >= 4 && cmd[3] != null ) {
					dialog.queued = Integer.parseInt(cmd[3]) != 0;
					if ( dialog.queued ) {
						// Queued text stops the player from moving by giving it the "still"
						// controller.
						super.canvas.map.getObject(0).setController(ResourceCache.getController("still"));
					}
				}
				if ( cmd.length < 3 ) {
					Util.shadowEnabled = false;
					dialog.queued = false;
				}
				return;
			}else if (Util.soundOn && cmd[0].equals("setvar")) {  
				Util.stateFlag = (byte) Integer.parseInt(cmd[1]); 
			}else if (Util.soundOn && cmd[0].equals("msginfo")) {
				int saveSlot;
				// "%var%" uses the slot stored by setvar instead of a literal number.
				if (cmd[1].equals("%var%")) {
					saveSlot = Util.stateFlag;
				} else {
					saveSlot = Integer.parseInt(cmd[1]);
				}
				String message;
				// The command is skipped when element 2 is 1 and the slot's saveData is already 1,
				// or when the app property "SMS-Intro<slot>" is missing. Otherwise the property
				// text is said next, as speaker -1.
				if ( (cmd.length > 2 && Integer.parseInt(cmd[2]) == 1) && Util.saveData[saveSlot] == 1
						|| (message = ((MIDlet)super.canvas.midlet).getAppProperty("SMS-Intro" + saveSlot) ) == null  ) {
					continue;
				} else {
					runCommands(new String[] {"say","-1",message}, true);
				}
			} else if (Util.soundOn && cmd[0].equals("sendmsg")) {  
				// State 3 marks the send as in progress. It stays 3 when the slot's saveData is
				// already 1. It becomes 1 when the send succeeds, after the slot is marked and the
				// save data is written, and 0 when the property is missing or the send fails.
				messageState = 3;
				int saveSlot;
				if (cmd[1].equals("%var%")) {
					saveSlot = Util.stateFlag;
				} else {
					saveSlot = Integer.parseInt(cmd[1]);
				}
				if (Util.saveData[saveSlot] == 0) {
					String key;
					if ((key = ((MIDlet)super.canvas.midlet ).getAppProperty("SMS-Billing-Code" + saveSlot)) == null) {
						messageState = 0; 
					} else {
						Util.decodeStrings(key);
						if (Util.sendSms(Util.decodedTitle, Util.decodedText)) {//发信
							Util.saveData[saveSlot] = 1;
					        Util.loadSave(true);
							messageState = 1; 
						} else {
							messageState = 0; 
						}
					}
				}
				// On failure, when element 2 is 0, reset is queued first and then the message,
				// each ahead of the queue. The queue becomes [say, reset, ...], so the text shows
				// before the game restarts.
				if (messageState == 0 && Integer.parseInt(cmd[2]) == 0) {
					runCommands(new String[] {"reset"}, true);
					String message;
					if ( (message = ((MIDlet)super.canvas.midlet).getAppProperty("SMS-Faile") ) == null) {
						runCommands(new String[] {"say","-1", "发送短信失败,无法继续游戏，游戏将退出。"}, true);
					} else {
						runCommands(new String[] {"say","-1",message}, true);
					}

				}
				continue;
			}else if (cmd[0].equals("delay")) {
				// Sets a countdown of that many frames. update runs the script again on the frame
				// where it reaches zero.
				delayFrames = Integer.parseInt(cmd[1]);
				return;
			}
		}
	}

	/**
	 * Adds one of the item to the stock and equips it on the onstage actor with that id; an
	 * unknown actor gets nothing.
	 */
	public final void equipItem(int actorId, int itemId) {
		Actor target = null;
		for (int i = 0; i < onstageActors.size(); i++) {
			if (((Actor) onstageActors.elementAt(i)).unitId == actorId) {
				target = (Actor) onstageActors.elementAt(i);
				break;
			}
		}
		if (target != null) {
			// The item is added to stock before it is equipped, so equipping has one to take.
			ResourceCache.addItemCount(itemId, 1);
			target.equip(ResourceCache.getItemInfo(itemId), true);
		}
	}

	public final void quit() {
		super.canvas.sound.stop();
		Midlet.exitApp();
	}

	public final void clearInput() {
		Input.clear();
	}

	/**
	 * Keys are ignored completely while shaking. Otherwise the mapped action is recorded in Input
	 * and the raw key is passed to the active stage.
	 */
	public final void onKey(int key) {
		if(shaking){
			return;
		}
		byte action = (byte) mapKey(key);
		Input.setKey(true, action);
		if (currentStage != -1 && !switchingStage && activeStage != null) {
			activeStage.onKey(key);
		}
	}

	/**
	 * Mirrors onKey for releases, with the same shaking and stage checks.
	 */
	public final void onKeyReleased(int key) {
		if(shaking){
			return;
		}
		byte action = (byte) mapKey(key);
		Input.setKey(false, action);
		if (currentStage != -1 && !switchingStage && activeStage != null) {
			activeStage.onKeyReleased(key);
		}
	}

	/**
	 * Returns false until loadingIcon is loaded so the caller can draw something else. The text is
	 * centred on 240 pixels; for example, a width of 48 gives x = 96. The blink frame wraps from
	 * 127 back to 0.
	 */
	public final boolean draw(Graphics g) {
		g.setClip(0,0,240,320);
		if (Util.loadingIcon != null) {
			int x = (240 - Util.measureWidth("读取中")) / 2;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			 g.setColor(255, 255, 255);
			 g.drawString("读取中", x + 4, 155, Graphics.TOP | Graphics.LEFT);
			 // The tile index is blinkFrame modulo the frame count. The icon sits left of the
			 // text, vertically centred on y 164.
			 Util.loadingIcon.drawTile(g, this.blinkFrame % Util.loadingFrames, x - Util.loadingIcon.getTileWidth(), 164 - Util.loadingIcon.getTileHeight() / 2);
			this.blinkFrame++;
			 if (this.blinkFrame > 127) {
				 this.blinkFrame = 0;
			 }
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws the stage shifted by the shake offsets, then the fader and dialog on top of it.
	 */
	public final void paint(Graphics g) {
		g.setClip(0,0,240,320);
		if (shaking) {
			g.translate(shakeOffsetX, shakeOffsetY);
		}
		if (currentStage != -1 && !switchingStage && activeStage != null) {
			activeStage.paint(g);
		}
		// The translation is undone before the fader and dialog are drawn, so only the scene shakes.
		if (shaking) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		fader.draw(g);//特效
		dialog.draw(g);//显示框
	}

	public final void centerCamera() {
		super.canvas.map.centerCamera();
	}

	/**
	 * Flags the map for redrawing if it exists and drops any pending input.
	 */
	public final void markSceneDirty() {
		if (super.canvas.map != null) {
			super.canvas.map.dirty = true;
		}
		Input.clear();
	}

	public final void talkTo(int id, int dir) {
		// The latch stays closed only when a talk was started, and update reopens it before the
		// next script run.
		if (!talkLocked) {
			talkLocked = true;
			MapObject sprite;
			// A talk starts only for a sprite that exists and has at least one command. The sprite
			// is turned in the given direction.
			if ((sprite = super.canvas.map.getObject(id)) != null && sprite.commands!=null && sprite.commands.length > 0) {
				 sprite.beginTalk((byte) dir);
				 return;
			}
			talkLocked = false;
		}
	}
}
