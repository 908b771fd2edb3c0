import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game data into src/main/resources, in the formats that the game's readers expect:
 * ScriptScene.loadData (set.prm), ResourceCache.readItemInfos (item.bin), readRecipes
 * (property.bin), readEventFlags (event.bin), HelpScreen (help.bin), OptionsPanel.loadMap
 * (scene/n.sce), BattleScreen.loadMap (mapdata/n.map), MidiPlayer (n.mid) and every image.
 * Images are flat placeholders in the sizes their callers cut them to.
 *
 * Run from the project root: javac -d /tmp/datagen tools/DataGen.java && java -cp /tmp/datagen DataGen
 */
public final class DataGen {
	private static String root = "src/main/resources";

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			root = args[0];
		}
		writeSettings();
		writeItems();
		writeRecipes();
		writeEvents();
		writeHelp();
		writeScenes();
		writeBattleMap();
		for (int i = 0; i < 7; i++) {
			save("/" + i + ".mid", midi(60 + i * 2));
		}
		writeImages();
	}

	// ---------------------------------------------------------------- set.prm (ScriptScene.loadData)

	private static void writeSettings() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Util.levelUpGains[tier][0] (max hp gain) for tiers 1..3, then [tier][1] (max mp gain).
		bytesOf(out, new int[] { 12, 10, 8, 3, 5, 7 });
		out.writeByte(0);
		out.writeByte(0);   // Util.enemyFleeChance: chance in 100 that an enemy runs away
		bytesOf(out, new int[] { 255, 255, 0 }); // arrowRed, arrowGreen, arrowBlue: menu arrow colour
		out.writeByte(70);  // Util.escapeChance: escape chance
		String[] slots = { "武器", "头盔", "铠甲", "手部", "饰品" };
		for (int i = 0; i < slots.length; i++) {
			out.writeUTF(slots[i]);
		}
		out.writeUTF("4*2*4"); // Util.playerLayout: the player's layout
		bytesOf(out, new int[] { 0, 0, 0, 32, 48, 128, 255, 255, 255 }); // Util.panelColors
		out.writeInt(0xe6e6e6); // colorTitle
		out.writeInt(0xffff00); // colorSelect
		out.writeInt(0x795f3c); // cursorRowColor (highlighted list row)
		out.writeByte(0);
		out.writeUTF("魔法");
		out.writeUTF("");
		out.writeUTF("");
		bytesOf(out, new int[] { 15, 5, 0 }); // spacing, rows, middleOffset
		// titleCursorX, titleCursorY, titleMenuX, titleMenuY: 0 keeps the computed menu position
		// and the six-row menu.png; titleRowStep draws the arrows.
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(30);
		// dialogDelay (frames a centred box stays), spriteHeight, battlePortraits, loadingFrames
		// (system_18 frames), bigFontFrames (system_19 frames, none), doubleHitChance
		bytesOf(out, new int[] { 24, 24, 0, 4, 0, 10 });
		for (int i = 0; i < 5; i++) {
			out.writeInt(0); // Util.slotCounts
		}
		out.writeInt(0xffffff); // menuTextColor (list text)
		// Util.levelUpStats: attack, defence, magic, agility gained per level, tiers 1..3
		bytesOf(out, new int[] { 3, 2, 1, 1, 1, 1, 3, 2, 2, 2, 2, 2 });
		out.writeInt(0xffffff); // arrowColor (scroll arrows)
		out.writeInt(0x404040); // barColor
		out.writeInt(0x00ffff); // thumbColor
		out.writeByte(16);      // Util.cellSize
		out.writeByte(16);      // Util.baseLine: a 24 px sprite stands 8 px above its cell
		// Util.levelRewards rows, stored as {level, kind, item id, actor id}: kind 1 gives the item,
		// kind 0 equips it.
		int[][] rewards = { { 2, 1, 1, 1 }, { 3, 0, 8, 2 } };
		out.writeByte(rewards.length);
		for (int i = 0; i < rewards.length; i++) {
			bytesOf(out, rewards[i]);
		}
		String[] messages = {
			"片刻之后……", "逃跑成功", "获得物品：", "获得金钱：", "获得装备：",
			"获得物品：", "升级了！", "获得经验：", "战斗失败……", "被封印了，无法使用魔法",
			"不会使用", "无法使用", "逃跑失败", "卖出价格：", "确定",
			"取消", "物品已满", "金钱不足"
		};
		for (int i = 0; i < messages.length; i++) {
			out.writeUTF(messages[i]);
		}
		out.writeByte(5);        // Util.maxSlots: equipment slots
		out.writeBoolean(true);  // Util.soundOn: the SMS commands run
		save("/set.prm", bytes.toByteArray());
	}

	// ---------------------------------------------------------------- item.bin (readItemInfos)

	// {id, kind, price, icon, effect or category, amounts...}; kinds 0..3 usable (odd: whole
	// party, %4>1: revive), 10..14 equipment slot, 20..25 magic (24 one enemy, 25 all enemies).
	private static final Object[][] ITEMS = {
		{ "1 0 20", "草药", "恢复30点体力", null, "0 1 30 0" },
		{ "2 2 100", "还魂丹", "使倒下的同伴复活", null, "1 1 20 0" },
		{ "3 1 60", "回春散", "全体恢复体力与魔法", null, "2 41 20 10" },
		{ "4 10 80", "铁剑", "攻击+6", null, "3 0 6 6 1" },
		{ "5 11 40", "皮帽", "防御+2", null, "4 0 7 2 1" },
		{ "6 12 60", "皮甲", "防御+4", null, "5 0 7 4 1" },
		{ "7 13 30", "皮手套", "敏捷+2", null, "6 0 9 2 1" },
		{ "8 14 50", "护身符", "魔力+3", null, "7 0 8 3 1" },
		{ "9 20 0", "治疗术", "恢复一名同伴40点体力", null, "1 41 5 40" },
		{ "10 24 0", "火球术", "攻击一个敌人", null, "2 21 4 -3" },
		{ "11 25 0", "雷暴", "攻击全体敌人", null, "2 21 8 -2" },
		{ "12 24 0", "麻痹术", "使一个敌人麻痹两回合", "11 2", "2 1 3 -1" },
		{ "13 25 0", "毒液", "敌人的魔法", null, "2 1 2 -2" },
	};

	private static void writeItems() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(ITEMS.length);
		for (int i = 0; i < ITEMS.length; i++) {
			int[] head = ints((String) ITEMS[i][0]);
			out.writeInt(head[0]);
			out.writeByte(head[1]);
			text(out, (String) ITEMS[i][1]);
			text(out, (String) ITEMS[i][2]);
			out.writeShort(head[2]);
			row(out, (String) ITEMS[i][3]); // statuses: (status, turns) pairs
			row(out, (String) ITEMS[i][4]); // params
		}
		save("/item.bin", bytes.toByteArray());
	}

	// ---------------------------------------------------------------- property.bin (readRecipes)

	// stats: sprite id, category, then stats 0 level, 1 exp (enemy: exp given), 2 max hp,
	// 3 hp, 4 max mp, 5 mp, 6 attack, 7 defence, 8 magic, 9 agility, 10, 11 coins given.
	private static final String[][] RECIPES = {
		{ "1", "阿明", "1 1 1 0 80 80 20 20 16 6 10 8 0 0", null, "10", null },
		{ "2", "阿青", "2 2 1 0 60 60 40 40 10 4 20 10 0 0", null, "9 12", null },
		{ "5", "史莱姆", "5 1 1 15 30 30 10 10 10 2 9 3 0 20", null, "0 0 13", "1 50" },
		{ "6", "蝙蝠", "6 1 2 20 24 24 0 0 14 1 2 12 0 25", null, null, "2 20" },
		{ "7", "强盗头目", "7 1 5 60 100 100 30 30 18 6 10 6 0 200", null, "0 0 13", "3 100" },
	};

	private static void writeRecipes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(RECIPES.length);
		for (int i = 0; i < RECIPES.length; i++) {
			out.writeInt(Integer.parseInt(RECIPES[i][0]));
			text(out, RECIPES[i][1]);
			for (int j = 2; j < 6; j++) {
				row(out, RECIPES[i][j]); // stats, statuses, skills, drops
			}
		}
		save("/property.bin", bytes.toByteArray());
	}

	// ---------------------------------------------------------------- event.bin (readEventFlags)

	// {id, repeatable, commands}; rows end with ';' and Util.parseTable splits them.
	private static final String[][] EVENTS = {
		{ "0", "1", "aplayer 1;equip 4 1;item 1 3;money 100;sethead 1;splayer 1;scene 1 9 12 2;"
			+ "stage 4 0;playsound 3 -1;say 0 又是平静的一天……先去村长家看看吧。;" },
		{ "2", "0", "info 接受委托：\\n赶走强盗头目 48;" },
		{ "3", "0", "aplayer 2;magic 2 11;dsprite 2;info 阿青加入了队伍！;" },
		{ "4", "0", "info 前方是山洞，\\n魔物出没，务必小心。 48 1;" },
		{ "5", "0", "playsound 6 1;" },
		{ "6", "0", "dsprite 1;map 7 2 2 0;info 击败了强盗头目！;item 8 1;money 300;" },
		{ "9", "0", "" },
	};

	private static void writeEvents() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(EVENTS.length);
		for (int i = 0; i < EVENTS.length; i++) {
			out.writeInt(Integer.parseInt(EVENTS[i][0]));
			out.writeBoolean(EVENTS[i][1].equals("1"));
			out.writeBoolean(false);
			text(out, EVENTS[i][2]);
		}
		save("/event.bin", bytes.toByteArray());
	}

	private static void writeHelp() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("【操作说明】\n方向键：行走、选择\n确定键：对话、确认\n左软键：打开菜单\n右软键：返回\n\n"
			+ "【游戏说明】\n与村民交谈获得情报，商店可以买卖物品。山洞中有魔物出没，战斗胜利可获得经验与金钱，"
			+ "经验足够即可升级。存档点可以记录进度，菜单的系统选项也能存档，但有些地方不能存档。\n\n"
			+ "【战斗】\n攻击：普通攻击\n魔法：消耗魔法值\n物品：使用药品\n逃跑：有一定几率成功\n\n"
			+ "【菜单】\n角色属性：查看队伍\n角色装备：更换装备\n使用物品：使用药品\n道具查看：查看物品\n系统菜单：存档、读档、声音");
		out.writeUTF("【关于】\n一个小小的角色扮演游戏。\n\n所有图片与音乐均为占位素材。");
		save("/help.bin", bytes.toByteArray());
	}

	// ---------------------------------------------------------------- scenes (OptionsPanel.loadMap)

	private static final int WALL = 7;

	private static void writeScenes() throws IOException {
		// Scene 1, the village: 20 x 24 cells, tiles 0 grass, 1 wall, 2 path, 3 water.
		Scene s = new Scene("tile_1", 20, 24);
		s.fill(0, 0, 20, 24, 0, 0);
		s.border();
		s.fill(9, 6, 1, 18, 2, 0);          // the path down to the exit
		s.fill(2, 2, 6, 4, 1, WALL);        // chief's house
		s.fill(11, 2, 4, 3, 1, WALL);       // shop stall
		s.fill(2, 12, 4, 3, 3, WALL);       // pond
		s.fill(17, 16, 1, 1, 1, WALL);      // the save point's nook
		s.fill(18, 16, 1, 2, 1, WALL);
		s.trigger("9 23", "if !event[2];say 0 还是先去村长那里看看吧。;backward 0;end;"
			+ "if event[2];scene 2 7 20 0;end;");
		s.trigger("9 16", "trigger 4;");
		s.trigger("2 21", "if event[2]&!event[5];effect 1;info 发现了宝箱！;item 2 1;money 150;"
			+ "info 获得还魂丹和150金 36;trigger 5;end;");
		s.blocked = new int[] { 16, 17 };
		s.commands = "playsound 3 -1;"
			+ npc(0, "if,!event[2]/say,1,年轻人，山洞里的强盗头目常来骚扰村子。/say,0,交给我吧！/"
				+ "say,1,阿青懂些法术，可以找她帮忙。/trigger,2/end/if,event[6]/say,1,多谢你赶走了强盗！/end/"
				+ "if,!event[6]/say,1,路上小心。/end/", "1 村长 4 7 2 0", "3 still -1 0")
			+ "if !event[3];"
			+ npc(1, "choose,2,我也想去山洞历练，带上我吗？,带上她|再想想/if,choice=0/trigger,3/end/"
				+ "if,choice=1/say,2,那我在这里等你。/end/", "2 阿青 7 8 2 0", "2 still -1 0")
			+ "end;"
			+ npc(2, "control,3,still/say,3,嘻嘻，你抓不到我！/control,3,auto/", "3 小孩 12 14 2 1", "4 auto -1 3")
			+ "cserial 3 1,4/2,2/3,4/0,2/;"
			+ npc(4, "say,4,巡逻中，闲人回避！/sserial,4,3/", "4 巡逻兵 3 17 1 1", "5 serial 3 0")
			+ npc(5, "say,5,欢迎光临！/if,money<20/say,5,看来你手头很紧啊。/end/"
				+ "choose,5,要买还是要卖？,买|卖|离开/if,choice=0/shop,0,1,2,3,4,5,6,7,8/end/"
				+ "if,choice=1/shop,1/end/", "5 商人 12 5 2 0", "4 still -1 0")
			+ npc(6, "setvar,0/msginfo,%var%,1/choose,6,发一条短信就能得到大礼包，要试试吗？,发送|不要/"
				+ "if,choice=0/sendmsg,%var%,0/if,result=1/item,3,5/info,获得回春散x5/end/end/"
				+ "if,choice=1/say,6,随时欢迎。/end/", "6 神秘人 16 9 3 0", "5 still -1 0")
			+ npc(7, "if,status[3]=16/info,这里不能存档,24,1/end/if,status[3]>16/"
				+ "choose,7,要做什么？,记录|读取|取消/if,choice=0/save/info,进度已记录/end/"
				+ "if,choice=1/load/end/end/", "7 存档点 17 17 2 0", "6 still -1 0")
			+ npc(8, "say,8,孩子，累了吧？让我为你们恢复体力。/effect,4/state,-1,-1/info,全员已完全恢复/",
				"8 老婆婆 2 8 2 0", "3 still -1 0")
			+ npc(9, "say,9,看好了！/vibra,1/delay,10/vibra,0/setwide,1/info,风云变色,24,1/setwide,0/"
				+ "setSprite,9,0/delay,6/setSprite,9,1/uface,9,2/msprite,9,13,10,2/"
				+ "setcolor,1,128,32,32/say,9,换个颜色看看。/setcolor,1,32,48,128/"
				+ "stopsound/playsound,4,1/delay,12/playsound,3,-1/"
				+ "pcenter,9,4,8/delay,16/scenter,0/ftext,1/say,-1,天地玄黄，宇宙洪荒。/ftext,0/ftextwait/"
				+ "sanimation,4*2*4/setbefall,15,5/if,event[3]/baplayer,2/dplayer,2/info,阿青暂时离队/"
				+ "aplayer,2/bdplayer,2/info,阿青回来了/end/say,9,戏法结束！/halt/", "9 艺人 13 9 2 0", "4 still -1 0")
			+ "effect 1;"; // the iris opens again (and the map screen turns active again)
		s.save(1);

		// Scene 2, the cave: 16 x 22 cells, tiles 0 floor, 1 rock, 2 light floor, 3 lava.
		s = new Scene("tile_2", 16, 22);
		s.fill(0, 0, 16, 22, 0, 0);
		s.border();
		s.fill(7, 21, 1, 1, 2, 0);           // the way out
		s.fill(1, 10, 5, 1, 1, WALL);        // a rock wall with a gap in the middle
		s.fill(10, 10, 5, 1, 1, WALL);
		s.fill(6, 1, 1, 2, 1, WALL);         // the treasure nook behind the boss
		s.fill(8, 1, 1, 2, 1, WALL);
		s.fill(7, 2, 1, 1, 1, WALL);
		s.fill(1, 16, 4, 1, 3, WALL);        // lava pools
		s.fill(11, 16, 4, 1, 3, WALL);
		s.trigger("7 21", "scene 1 9 22 0;");
		s.trigger("3 15 12 15", "fight 1 1 1 2 5 6;");
		s.trigger("7 7", "if !item[2,1]&!event[6];say 0 还是先准备一颗还魂丹吧。;end;");
		s.trigger("7 1", "if !event[9];effect 1;info 找到了强盗的宝藏！;item 4 1;money 500;trigger 9;end;");
		s.blocked = new int[0];
		s.commands = "playsound 5 -1;if !event[6];"
			+ npc(0, "say,1,哪来的毛头小子？/choose,1,要和我较量吗？,动手吧|撤退/if,choice=0/"
				+ "fight,0,0,1,1,7/if,result=1/trigger,6/end/if,result=0/say,1,哼，不自量力。/end/end/",
				"1 强盗头目 7 4 2 0", "5 still -1 0")
			+ "end;if event[6];map 7 2 2 0;end;effect 1;";
		s.save(2);
	}

	/**
	 * A "cevent" holding the NPC's talk, then its "csprite": id name x y dir motion, speed 1 and
	 * frame delay 1 (Tables), layout 4*2*4, then sprite serial range and the cevent slot.
	 */
	private static String npc(int slot, String talk, String head, String tail) {
		String[] t = split(tail);
		return "cevent " + slot + " " + talk + ";csprite " + head + " 1 1 4*2*4 " + t[0] + " " + t[1]
			+ " " + t[2] + " " + t[3] + " " + slot + ";";
	}

	private static final class Scene {
		String tiles;
		int width;
		int height;
		byte[] tile;
		byte[] code;
		String[] triggerCells = new String[8];
		String[] triggerCommands = new String[8];
		int triggers;
		int[] blocked;
		String commands;

		Scene(String tiles, int width, int height) {
			this.tiles = tiles;
			this.width = width;
			this.height = height;
			tile = new byte[width * height];
			code = new byte[width * height];
		}

		void fill(int x, int y, int w, int h, int t, int c) {
			for (int j = y; j < y + h; j++) {
				for (int i = x; i < x + w; i++) {
					tile[j * width + i] = (byte) t;
					code[j * width + i] = (byte) c;
				}
			}
		}

		void border() {
			fill(0, 0, width, 1, 1, WALL);
			fill(0, height - 1, width, 1, 1, WALL);
			fill(0, 0, 1, height, 1, WALL);
			fill(width - 1, 0, 1, height, 1, WALL);
		}

		void trigger(String cells, String script) {
			triggerCells[triggers] = cells;
			triggerCommands[triggers++] = script;
		}

		void save(int n) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(tiles);
			out.writeInt(width);
			out.writeInt(height);
			out.write(tile);
			out.write(code);
			out.writeInt(triggers);
			for (int i = 0; i < triggers; i++) {
				int[] xy = ints(triggerCells[i]);
				out.writeInt(xy.length / 2);
				for (int j = 0; j < xy.length; j++) {
					out.writeShort(xy[j]);
				}
				text(out, triggerCommands[i]);
			}
			out.writeInt(blocked.length / 2);
			for (int i = 0; i < blocked.length; i++) {
				out.writeShort(blocked[i]);
			}
			text(out, commands);
			DataGen.save("/scene/" + n + ".sce", bytes.toByteArray());
		}
	}

	// The battle background: width, height, one unused byte, then tile bytes (0 is not drawn).
	private static void writeBattleMap() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(15);
		out.writeInt(20);
		out.writeByte(0);
		for (int i = 0; i < 15 * 20; i++) {
			out.writeByte(i < 15 * 6 ? 1 : 2); // a back wall, then floor
		}
		save("/mapdata/1.map", bytes.toByteArray());
	}

	// ---------------------------------------------------------------- images

	private static void writeImages() throws IOException {
		png("/logo1.png", 120, 60, 0xc03030);
		png("/logo2.png", 120, 60, 0x3050c0);
		png("/logoback.png", 240, 320, 0x203060);
		png("/menu.png", 96, 180, 0xd0a040);   // six stacked 30 px rows
		png("/c.png", 24, 24, 0xffffff);
		png("/system/0.png", 240, 88, 0x402818); // battle panel at the bottom
		png("/system/1.png", 20, 22, 0x80c080);
		png("/system/2.png", 40, 80, 0x8080c0);  // four commands stacked
		png("/system/4_1.png", 48, 48, 0xe0a080); // "sethead" portraits
		png("/system/4_2.png", 48, 48, 0x80c0e0);
		png("/system/5.png", 77, 11, 0xffffff);  // 11 digits of 7 x 11
		png("/system/6.png", 96, 12, 0xff4040);  // 12 digits of 8 x 12
		png("/system/7.png", 96, 12, 0x40ff40);
		png("/system/8.png", 8, 8, 0xffff00);
		png("/system/9.png", 10, 10, 0xffff00);
		png("/system/10.png", 48, 24, 0xc0c0c0); // item icons, 12 x 12
		png("/system/11.png", 84, 11, 0xffffff); // 12 digits of 7 x 11
		png("/system/12.png", 48, 12, 0xffd000); // coin and point icons, 12 x 12
		png("/system/14.png", 100, 50, 0x606080);
		png("/system/15.png", 160, 70, 0x606080);
		png("/system/16.png", 48, 16, 0xa0a0ff); // three categories
		png("/system/17_1.png", 32, 32, 0xe0a080);
		png("/system/17_2.png", 32, 32, 0x80c0e0);
		png("/system/18.png", 64, 16, 0xffffff); // the loading animation, four frames
		png("/fighter/1.png", 224, 40, 0xe0a080); // party: seven poses of 32 x 40
		png("/fighter/2.png", 224, 40, 0x80c0e0);
		png("/fighter/5.png", 40, 32, 0x40c040);  // enemies: one image each
		png("/fighter/6.png", 40, 32, 0x604080);
		png("/fighter/7.png", 48, 56, 0xa02020);
		png("/effect/1.png", 64, 32, 0xffffa0);   // effect ids 0..19: two frames
		png("/effect/21.png", 96, 32, 0xff8000);  // 20..39: three frames
		png("/effect/41.png", 128, 32, 0x80ff80); // 40..59: four frames
		int[] sprites = { 0xe0a080, 0x80c0e0, 0xc0a060, 0x60c060, 0x806040, 0x4080ff };
		for (int i = 0; i < sprites.length; i++) {
			png("/sprite/" + (i + 1) + ".png", 64, 96, sprites[i]); // 16 frames of 16 x 24
		}
		tiles("/tile/1.png", new int[] { 0x50a040, 0x707070, 0xc0a070, 0x3060c0 });
		tiles("/tile/2.png", new int[] { 0x383028, 0x585050, 0x6a5a48, 0xc04010 });
	}

	private static void png(String path, int w, int h, int rgb) throws IOException {
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = rgb;
		}
		save(path, encode(w, h, pixels));
	}

	// A row of 16 x 16 tiles, each one flat colour.
	private static void tiles(String path, int[] colours) throws IOException {
		int w = colours.length * 16;
		int[] pixels = new int[w * 16];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = colours[(i % w) / 16];
		}
		save(path, encode(w, 16, pixels));
	}

	private static byte[] encode(int w, int h, int[] pixels) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int p = pixels[y * w + x];
				raw.write(p >> 16);
				raw.write(p >> 8);
				raw.write(p);
			}
		}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("ISO-8859-1");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// A format-0 MIDI file with one note.
	private static byte[] midi(int note) {
		return new byte[] {
			'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, (byte) note, 100,
			96, (byte) 0x80, (byte) note, 0,
			0, (byte) 0xff, 0x2f, 0
		};
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Util.readUtfString: a length byte (0 means none), or 0xff and a little-endian short, then
	 * UTF-8 bytes.
	 */
	private static void text(DataOutputStream out, String s) throws IOException {
		byte[] b = s == null ? new byte[0] : s.getBytes("UTF-8");
		if (b.length < 0xff) {
			out.writeByte(b.length);
		} else {
			out.writeByte(0xff);
			out.writeByte(b.length & 0xff);
			out.writeByte(b.length >> 8);
		}
		out.write(b);
	}

	// Util.readShortArray: one row of numbers, so "1 2 3" is written as "1 2 3;".
	private static void row(DataOutputStream out, String numbers) throws IOException {
		text(out, numbers == null ? null : numbers + ";");
	}

	private static void bytesOf(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeByte(values[i]);
		}
	}

	private static String[] split(String s) {
		return s.trim().split(" +");
	}

	private static int[] ints(String s) {
		String[] parts = split(s);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	private static void save(String path, byte[] data) throws IOException {
		File file = new File(root + path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
