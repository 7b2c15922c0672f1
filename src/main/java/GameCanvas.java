/*
 * Runs the whole game on one full-screen canvas: a thread calls updateState and a synchronous
 * repaint about every 100 ms, and the int field state selects both the per-frame logic in
 * updateState and the drawing in render. Key events only record the latest code, and the loop
 * turns it into a row index of keyTable, which the states read as directions, confirm, back and
 * other actions. Map play moves between player-turn states, an enemy phase and a battle sequence
 * driven by battleLogic, and map triggers can interrupt any of these through runTriggerAction,
 * parking the current state in returnState. Resources must load in order: the logo pack in the
 * constructor, the second image pack in state 90, then scripts, unit tables and the saved roster
 * in state 91. Progress is stored as one record holding the next stage and the player roster.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	public MainMIDlet midlet;

	public Thread runthread;

	public Display display;

	public boolean running = true;

	/**
	 * Screen size, set once in the constructor and read by all layout code.
	 */
	public static int SCR_W;

	public static int SCR_H;

	/**
	 * Last key code from keyPressed, or 0 once consumed; written on the UI thread and read by the
	 * game loop.
	 */
	public int pressedKey = 0;

	public boolean isHolding = false;

	/**
	 * Frames a held key has been suppressed in the repeat-delay states; repeat resumes when it
	 * exceeds tickMax.
	 */
	public int ticker = 0;

	public int tickMax = 1;

	/**
	 * Milliseconds the last update and repaint took, at least 1.
	 */
	public int frameStep = 0;

	public static ResourceFile pakMain;

	public static ResourceFile pakImages;

	public static ResourceFile pakData;

	public ImageBank sprites;

	public Camera camera;

	public TileMap level;

	/**
	 * Current screen and phase: 1 to 6 the player turn, 20 and 21 the enemy phase, 40 the pause
	 * menu, 60 a fight, 61 the status view, 80 to 83 trigger-driven panels and effects, 90 to 95
	 * logos, title, save and help.
	 */
	public int state = -1;

	/**
	 * State to resume after a dialogue, message, scripted move, flash, scripted fight or result
	 * message.
	 */
	public int returnState = -1;

	/**
	 * -1 while playing; trigger action 7 sets 1 for a win or 0 for a loss, and updateState
	 * consumes it the same frame.
	 */
	public int battleResult = -1;

	/**
	 * Counted from 1 on each map and raised when the enemy phase ends; trigger condition 3
	 * compares against it.
	 */
	public int turnCount = 1;

	/**
	 * Current stage, 1 to 5; it names the map file.
	 */
	public int stageID = 1;

	/**
	 * Whether the save record exists; it enables or disables the continue entry.
	 */
	public boolean hasSave = false;

	public boolean destroyed = false;

	/**
	 * Unit acting now: the player's selected unit, the enemy taking its turn, or a unit named by a
	 * trigger.
	 */
	public Unit attacker;

	public Unit defender;

	/**
	 * Tile the acting unit walks to; states 4, 21 and 82 wait until it stands there.
	 */
	public int targetX = 0;

	public int targetY = 0;

	/**
	 * Tile the player's unit left from, restored by placeUnit.
	 */
	public int originX = 0;

	public int originY = 0;

	/**
	 * Position in allyUnits of the last unit reached by selectNextUnit.
	 */
	public int unitIndex = 0;

	/**
	 * Cursor tile; the on-screen glide between tiles is held in cursorOffsetX and cursorOffsetY.
	 */
	public int cursorX;

	public int cursorY;

	/**
	 * Tiles of margin between cursor and view edge before the view scrolls; also passed to
	 * Unit.setup.
	 */
	public int spanCount = 3;

	public int cursorTileID = 1;

	public Animation cursor;

	/**
	 * Pixel offset of the cursor during a one-tile slide, reset to 0 when the tile is reached.
	 */
	public int cursorOffsetX;

	public int cursorOffsetY;

	public int cursorSpeed = 8;

	/**
	 * Direction of the slide in progress, -1, 0 or 1.
	 */
	public int cursorDirX;

	public int cursorDirY;

	public boolean cursorMoving = false;

	/**
	 * Roster of side-1 units, kept across stages and saved; deployment adds the same objects to
	 * allyUnits.
	 */
	public Vector playerUnits;

	/**
	 * Roster of side-2 units created by triggers; cleared on every map load.
	 */
	public Vector otherUnits;

	/**
	 * Side-1 units deployed on the current map.
	 */
	public Vector allyUnits;

	/**
	 * Side-2 units deployed on the current map.
	 */
	public Vector enemyList;

	/**
	 * int[2] tiles, x then y, that the selected unit may move to.
	 */
	public Vector moveCells;

	public Vector attackCells;

	/**
	 * Frame counter shared by move cells, target marks and the event flash; blinkOn flips when it
	 * passes blinkSpan.
	 */
	public int blinkTimer;

	public int blinkSpan = 1;

	public boolean blinkOn;

	public int moveCellImage = 1;

	public int moveCellSid = 8;

	public int targetImage = 1;

	public int targetSid = 9;

	/**
	 * Top-left tile, size and image of the flashing rectangle set by trigger action 9.
	 */
	public int evtStartX;

	public int evtStartY;

	public int evtWidth;

	public int evtHeight;

	public int evtImage;

	public int evtSid;

	/**
	 * Frames the flash lasts, counted by evtTimer.
	 */
	public int evtTime;

	public int evtTimer;

	public ListMenu actionMenu;

	public ListMenu menuPause;

	public TextPanel stringBox;

	public TextPanel dlgBox;

	/**
	 * Phase of the current fight, 0 to 5, read by both battleLogic and renderBattle.
	 */
	public int battleStage;

	/**
	 * Opposing units standing on the actor's attack cells, rebuilt by collectTargets.
	 */
	public Vector targets = new Vector();

	/**
	 * Left-hand fighter, drawn at unitAX; unitB is the right-hand one.
	 */
	public Unit unitA;

	public Unit unitB;

	/**
	 * Position in targets of the current defender.
	 */
	public int targetIndex;

	/**
	 * Which side opened the fight: 1 means unitA attacked, 2 means unitB did.
	 */
	public int initiator = 1;

	/**
	 * Side currently striking, 1 for unitA and 2 for unitB, or 0 when chooseAttack finds no
	 * follow-up.
	 */
	public int focus = 1;

	public Animation battleAnimA;

	public Animation battleAnimB;

	public Animation spriteA;

	public Animation spriteB;

	public int unitAX;

	public int unitAY;

	public int unitBX;

	public int unitBY;

	public int fightWaitTime = 5;

	public int fightWaitTimer = 0;

	public int waitCount = 20;

	public int waitTimer = 0;

	/**
	 * Rolled before each strike and applied when its animation ends, together with strikeHits.
	 */
	public boolean critical;

	public boolean strikeHits;

	/**
	 * Whether the defender can strike back.
	 */
	public boolean inAtkRange;

	/**
	 * Damage from each of unitA's hits in this fight, summed and handed to settleBattle.
	 */
	public int dmgA;

	public int dmgB;

	public int hpBoxX;

	public int hpBoxY;

	public Widget hpBoxA;

	public Widget hpBoxB;

	public int hpBarAX;

	public int hpBarAY;

	public int hpBarBX;

	public int hpBarBY;

	public int hpWidth;

	public int hpHeight;

	public int hpNameAX;

	public int hpNameAY;

	public int hpNameBX;

	public int hpNameBY;

	/**
	 * Frame of the strike animation at which shaking and the hit effect begin.
	 */
	public int hitFrameA;

	public int hitFrameB;

	/**
	 * Frames since the current strike began.
	 */
	public int atkTimer;

	/**
	 * Gains returned by unitA.levelUp, shown in stage 4.
	 */
	public int[] levelGains;

	public Widget levelUpBox;

	/**
	 * Horizontal shake of a struck sprite, flipping sign each frame.
	 */
	public int shakeX = 2;

	public int dodgeMax = 5;

	public int dodgeX;

	public int dodgeY;

	public int hitEffectID = 50;

	public Animation hitEffect;

	public boolean showHitEffect = false;

	public int idleCount = 10;

	public int idleTimer = 0;

	public Unit statusUnit;

	public Widget statusBox;

	public int statusX;

	public int statusY;

	/**
	 * Map triggers in order; a slot is nulled once its trigger starts.
	 */
	public Trigger[] triggers;

	/**
	 * Trigger whose actions are being run, or null.
	 */
	public Trigger curTrg;

	/**
	 * True when trigger actions may run; cleared while a dialogue, message, scripted move, flash
	 * or fight is in progress.
	 */
	public boolean noevent = true;

	/**
	 * Set by trigger action 6 so afterFighting returns to returnState instead of a turn state.
	 */
	public boolean pairCombat = false;

	/**
	 * Per script, its id and its row in dialogIndex.
	 */
	public short[][] scriptIndex;

	/**
	 * Per script, the scriptList line number of each of its lines.
	 */
	public short[][] dialogIndex;

	public char[][] scriptList;

	public int classCount;

	public int attrCount = 17;

	/**
	 * Per class, 17 values: 16 base stats passed to Unit and one targeting weight.
	 */
	public int[][] attrTable;

	public int nameCount;

	public String[] nameList;

	public int terrCount;

	public int terrCellCount = 6;

	public int[][] terrTable;

	/* 每个方向/动作对应的按键码 */
	public int[][] keyTable = { { -1, KEY_NUM2 }, { -2, KEY_NUM8 }, { -3, KEY_NUM4 }, { -4, KEY_NUM6 },
			{ KEY_NUM1, -6, KEY_NUM5 }, { KEY_NUM3, -7 }, new int[1], { KEY_STAR }, { KEY_POUND },
			{ KEY_NUM0 }, new int[1], new int[1] };

	/**
	 * Logo frames shown in state 90 and released when that state ends.
	 */
	public Image[] logoIcon = new Image[3];

	public Image logoE;

	public Image smLogo;

	public int logoTimerMax = 30;

	public int logoTimer = 0;

	public int logoIndex = 0;

	public String logoStr = "任意键开始";

	public ListMenu titleMenu;

	public Image gameLogo;

	public ListMenu helpMenu;

	public TextPanel helpText;

	public char[][] helpPages = new char[4][];

	public ListMenu menuSave;

	public static Random random = new Random(System.currentTimeMillis());

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Whether the next held key may pass the repeat filter in updateState.
	 */
	public boolean keyReady = true;

	public static final int[][] BOX_FRAME = {
			{ 1, 0 },
			{ 1, 2 },
			{ 1, 5 },
			{ 1, 7 },
			{ 1, 1 },
			{ 1, 3 },
			{ 1, 6 },
			{ 1, 4 },
	};

	/**
	 * 被攻击部分图片的id
	 */
	public static final int[] IDS_ATTACK = { 0, 2, 3, 4, 5, 6, 8, 11, 12, 13 };

	/**
	 * Leaves the canvas in state 90 with only the logo images loaded; an IOException while opening
	 * the pack or reading a logo is swallowed. SCR_W and SCR_H are static and are set here, so all
	 * layout computed later in loadGameRes depends on this constructor having run first.
	 */
	public GameCanvas(MainMIDlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		pakMain = new ResourceFile();
		pakMain.mode = 2;
		pakImages = new ResourceFile();
		pakImages.mode = 2;
		pakData = new ResourceFile();
		pakData.mode = 3;
		SCR_W = getWidth();
		SCR_H = getHeight();
		sprites = new ImageBank(pakImages, pakData);
		try {
			pakImages.open("/pak_img.pak");
			logoIcon[0] = (pakImages.loadImage("/logo_0.png"));
			logoIcon[1] = (pakImages.loadImage("/logo_1.png"));
			logoIcon[2] = (pakImages.loadImage("/logo_2.png"));
			smLogo = (pakImages.loadImage("/logo_3.png"));
		} catch (IOException ex) {
		}
		returnState = 90;
		state = 90;
	}

	/**
	 * Called once from state 90 after the logos. It opens the second image pack, loads the sprite
	 * sheet and animations, then builds every list, menu and panel at positions derived from SCR_W
	 * and SCR_H. Each menu's listener is this canvas, so confirming an entry reaches onMenuAction.
	 * pakData must be opened here before loadData reads the unit, name and terrain tables from it.
	 */
	private void loadGameRes() throws IOException {
		pakData.open("/pak_img_d.pak");
		sprites.load("/A.bid", true);
		sprites.loadAnimations("/amt.amt");
		this.cursor = new Animation(this.cursorTileID, this.sprites);
		this.playerUnits = new Vector();
		this.otherUnits = new Vector();
		this.allyUnits = new Vector();
		this.enemyList = new Vector();
		this.moveCells = new Vector();
		this.attackCells = new Vector();
		this.actionMenu = new ListMenu(this.sprites, BOX_FRAME, SCR_W / 5, SCR_H / 5, 0xdfc4a1,
				3, 0, 4);
		actionMenu.listener = this;
		this.menuPause = new ListMenu(this.sprites, BOX_FRAME, SCR_W / 5, SCR_H / 5, 0xdfc4a1,
				3, 0, 4);
		this.menuPause.listener = this;
		/* menuPause选项 */
		this.menuPause.add("结束回合", new Integer(1));
		this.menuPause.add("主菜单", new Integer(2));
		// stringBox is a 32-pixel strip centred vertically, used for one-line messages in state
		// 81.
		this.stringBox = new TextPanel(this.sprites, BOX_FRAME, 0, SCR_H / 2 - 16, SCR_W, 32,
				0xdfc4a1, 2, 0, 2, 20);
		// Battle sprites sit 43 pixels either side of the centre. For example, with a 176-wide
		// screen unitAX is 33 and unitBX is 119.
		this.unitAX = SCR_W / 2 - 43 - 12;
		this.unitAY = SCR_H / 2 - 16;
		this.unitBX = SCR_W / 2 + 43 - 12;
		this.unitBY = this.unitAY;
		this.hpBoxX = 0;
		// The HP boxes are two half-width panels 20 pixels below the centre; bars sit 22 pixels
		// into a box, inset 10 pixels each side, so on a 176 by 208 screen each bar is 68 pixels
		// wide at y 146.
		this.hpBoxY = SCR_H / 2 + 20;
		this.hpBoxA = new Widget(BOX_FRAME, this.hpBoxX, this.hpBoxY, SCR_W / 2, 34,
				0xdfc4a1);
		this.hpBoxB = new Widget(BOX_FRAME, this.hpBoxX + SCR_W / 2, this.hpBoxY,
				SCR_W / 2, 34, 0xdfc4a1);
		this.hpBarAX = this.hpBoxX + 10;
		this.hpBarAY = this.hpBoxY + 22;
		this.hpBarBY = this.hpBarAY;
		this.hpBarBX = SCR_W / 2 + 10;
		this.hpWidth = SCR_W / 2 - 20;
		this.hpHeight = 4;
		// Names are centred on each half, at a quarter and three quarters of the width.
		this.hpNameAX = SCR_W / 4;
		this.hpNameAY = this.hpBoxY + 4;
		this.hpNameBX = SCR_W - this.hpNameAX;
		this.hpNameBY = this.hpNameAY;
		this.levelUpBox = new Widget(BOX_FRAME, 0, SCR_H / 2 - 32, SCR_W, 64, 0xdfc4a1);
		this.hitEffect = new Animation(this.hitEffectID, this.sprites);
		this.statusBox = new Widget(BOX_FRAME, 0, 0, SCR_W, SCR_H, 0xdfc4a1);
		// The status content is a 128 by 116 block centred on screen, starting at 24, 46 on a 176
		// by 208 screen.
		this.statusX = (SCR_W - 128) / 2;
		this.statusY = (SCR_H - 116) / 2;
		this.titleMenu = new ListMenu(this.sprites, BOX_FRAME, 0, 0, SCR_W, SCR_H, 0xdfc4a1, 3,
				0, 0xff00ff, 4);
		this.titleMenu.add("新游戏", new Integer(1));
		this.titleMenu.add("继续游戏", new Integer(2));
		this.titleMenu.add("帮助", new Integer(3));
		this.titleMenu.add("退出", new Integer(4));
		this.titleMenu.listener = this;
		this.helpMenu = new ListMenu(this.sprites, BOX_FRAME, 0, 0, SCR_W, SCR_H, 0xdfc4a1, 3, 0,
				0xff00ff, 4);
		this.helpMenu.add("游戏介绍", new Integer(1));
		this.helpMenu.add("操作说明", new Integer(2));
		this.helpMenu.add("玩法指南", new Integer(3));
		this.helpMenu.add("关于", new Integer(4));
		this.helpMenu.listener = this;
		this.helpText = new TextPanel(this.sprites, BOX_FRAME, 0, 0, SCR_W, SCR_H, 0xdfc4a1, 2,
				0, 1, 20);
		this.menuSave = new ListMenu(this.sprites, BOX_FRAME, 0, 0, SCR_W, SCR_H, 0xdfc4a1, 3,
				0, 0xff00ff, 4);
		this.menuSave.listener = this;
		this.menuSave.add("保存进度", new Integer(1));
		this.menuSave.add("不保存进度", new Integer(2));
		this.dlgBox = new TextPanel(this.sprites, BOX_FRAME, 0, SCR_H / 2, SCR_W, SCR_H / 2,
				0xdfc4a1, 2, 0, 1, 20);
	}

	/**
	 * Runs in state 91 after loadGameRes: scripts come from the main pack and the unit, name and
	 * terrain tables from pakData, after which the static pakData reference is dropped. loadGame
	 * then sets hasSave, which showTitleMenu uses for the continue entry.
	 */
	private void loadData() throws IOException {
		pakMain.open("/pak_data.pak");
		sprites.loadImages(new int[] { 1 });
		loadScript("/scripts.txt");
		loadAttr("/unitInfo.unt");
		loadNames("/name.nam");
		loadTerr("/floor.fld");
		pakData = null;
		loadGame();
	}

	/**
	 * A new game thread starts only when none exists or the previous one has ended, so calling
	 * start while the loop runs only makes the canvas current.
	 */
	public final void start() {
		if (this.runthread == null) {
			this.runthread = new Thread(this);
			this.runthread.start();
		} else if (!this.runthread.isAlive()) {
			this.runthread = new Thread(this);
			this.runthread.start();
		}
		this.display.setCurrent(this);
	}

	/**
	 * Runs update and a synchronous repaint, then sleeps so a frame lasts about 101 ms: if the
	 * work took 30 ms it sleeps 71 ms, and work of 100 ms or more skips the sleep. Clearing
	 * running ends the loop, and the MIDlet ends only when destroyed is also set.
	 */
	public final void run() {
		while (this.running) {
			long begin = System.currentTimeMillis();
			this.updateState(this.pollKey());
			this.repaintCanvas();
			this.frameStep = ((int) (System.currentTimeMillis() - begin));
			// The clamp keeps the sleep at no more than 100 ms.
			if (this.frameStep < 1) {
				this.frameStep = 1;
			}
			if (this.frameStep < 100) {
				try {
					Thread.sleep(100 - this.frameStep + 1);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (this.destroyed) {
			this.midlet.notifyDestroyed();
		}
	}

	/**
	 * Runs once per frame. Triggers are checked before key handling, so a trigger can switch state
	 * before this frame's key is used. The filter below lets held keys other than 4, 5, 7 and 8
	 * through every frame on the map, so the cursor keeps moving. Keys 4, 5, 7 and 8 pass only on
	 * the first frame of a press. In the menu and target-pick states, a held key repeats every
	 * third frame: it passes, then two frames become -1 (ticker passes tickMax=1), then keyReady
	 * is set again.
	 */
	private void updateState(int key) {
		this.runTriggers();
		// States 5, 6, 40, 92, 93 and 94 use the repeat-delay filter; every other state uses the
		// map filter.
		if (this.state != 5 && this.state != 40 && this.state != 92
				&& this.state != 93 && this.state != 94 && this.state != 6) {
			if (key != 4 && key != 5 && key != 7 && key != 8) {
				this.keyReady = true;
			} else {
				if (this.keyReady) {
					this.keyReady = false;
				} else {
					key = -1;
				}
			}
		} else if (key != -1) {
			if (this.keyReady) {
				this.keyReady = false;
			} else {
				if (key != 4 && key != 5 && key != 7
						&& key != 8) {
					this.ticker++;
					if (this.ticker > this.tickMax) {
						this.ticker = 0;
						this.keyReady = true;
					}
				}
				key = -1;
			}
		} else {
			this.keyReady = true;
			this.ticker = 0;
		}
		// A win or loss set by trigger action 7 during runTriggers above is consumed here in the
		// same frame, before any key is handled.
		if (this.battleResult != -1) {
			if (this.battleResult == 1) {
				if (this.stageID == 5) {
					this.stringBox.setText("恭喜通关".toCharArray());
				} else {
					this.stringBox.setText("游戏胜利".toCharArray());
				}
				// The result is handled once before any state logic and then reset. The message is
				// shown in state 81, and returnState sends a win to the save menu and a loss to the
				// title menu. On a loss, the state set by showTitleMenu is overwritten right away,
				// and only its menu refresh is kept.
				this.returnState = 93;
			} else if (this.battleResult == 0) {
				this.stringBox.setText("游戏失败".toCharArray());
				this.showTitleMenu();
				this.returnState = 92;
			}
			// Clearing noevent stops runTriggers from running further actions while the message is
			// up; state 81 sets it again.
			this.noevent = false;
			this.state = 81;
			this.battleResult = -1;
			return;
		}
		switch (this.state) {
		// Cursor state of the player's turn. Key 4 on a side-1 unit that has not acted opens its
		// move range, on one that has acted does nothing, and with no side-1 unit there opens the
		// pause menu. Key 7 jumps to the next ready unit and key 8 opens the status view for any
		// unit under the cursor.
		case 1: {
			this.handleFlags(key, 11);
			if (key == 4) {
				this.attacker = this.level.getUnitOfSide(this.cursorX, this.cursorY, 1);
				if (this.attacker != null) {
					if (!this.attacker.hasActed()) {
						this.moveCells = this.attacker.getMoveCells();
						this.state = 3;
					}
				} else {
					this.menuPause.selectFirst();
					this.state = 40;
				}
				return;
			}
			if (key == 7) {
				this.selectNextUnit();
				return;
			}
			if (key == 8) {
				this.statusUnit = this.level.getUnit(this.cursorX, this.cursorY);
				if (this.statusUnit != null) {
					this.state = 61;
				}
				return;
			}
			break;
		}
		// Picking a destination: key 4 is accepted only on a cell from moveCells. The start tile
		// is kept in originX and originY so the action menu can send the unit back, and the camera
		// centres on the start before the walk.
		case 3: {
			this.handleFlags(key, 27);
			if (key == 4) {
				if (!this.isMoveCell(this.cursorX, this.cursorY)) {
					return;
				}
				this.targetX = this.cursorX;
				this.targetY = this.cursorY;
				this.originX = this.attacker.tileX;
				this.originY = this.attacker.tileY;
				this.camera.centerOn(this.attacker.tileX, this.attacker.tileY);
				this.attacker.moveTo(this.targetX, this.targetY);
				this.state = 4;
				return;
			}
			if (key == 5) {
				this.state = 1;
				return;
			}
			break;
		}
		// The walk is advanced by updateUnits through flag 8; this state only waits until the
		// unit's tile equals the target, then lists enemies in reach and builds the action menu.
		case 4: {
			this.handleFlags(key, 9);
			if (this.attacker.tileX != this.targetX
					|| this.attacker.tileY != this.targetY) {
				return;
			}
			this.collectTargets(this.attacker, 1);
			this.showAttackMenu();
			this.state = 5;
			return;
		}
		// Back (key 5) in the action menu undoes the move through placeUnit, which returns to
		// destination picking.
		case 5: {
			this.handleFlags(key, 8);
			this.actionMenu.handleKey(key);
			if (key != 5) {
				return;
			}
			this.placeUnit();
			return;
		}
		// Target picking: key 3 steps to the previous target and key 2 to the next, wrapping at
		// both ends, with the cursor following; key 4 starts a fight with the player as initiator.
		case 6: {
			this.handleFlags(key, 41);
			if (key == 3) {
				this.stepTarget(1, true);
				return;
			}
			if (key == 2) {
				this.stepTarget(0, true);
				return;
			}
			if (key == 4) {
				this.initiator = 1;
				this.prepareCombat();
				this.state = 60;
				return;
			}
			if (key == 5) {
				this.returnToActionMenu();
				return;
			}
			break;
		}
		// Enemy phase: each frame enemyTurn handles at most one enemy, starting a fight, starting
		// a walk or marking it acted, until none remain and the turn passes back.
		case 20: {
			this.handleFlags(key, 9);
			try {
				this.enemyTurn();
			} catch (InterruptedException ex) {
			}
			return;
		}
		// Once the enemy stands on its path end, it looks again for a player unit in reach from
		// the new tile; with none it is marked acted and the phase continues with the next enemy.
		case 21: {
			this.handleFlags(key, 9);
			if (this.attacker.tileX != this.targetX
					|| this.attacker.tileY != this.targetY) {
				return;
			}
			this.attacker.finishMove();
			this.refreshUnits();
			this.defender = this.findEnemy();
			if (this.defender != null) {
				this.initiator = 2;
				this.prepareCombat();
				this.state = 60;
				return;
			}
			this.attacker.markActed();
			this.state = 20;
			return;
		}
		case 40: {
			this.handleFlags(key, 9);
			this.menuPause.handleKey(key);
			if (key != 5) {
				return;
			}
			this.state = 1;
			return;
		}
		case 60: {
			this.battleLogic(key);
			return;
		}
		case 61: {
			this.checkStatus(key);
			return;
		}
		// Dialogue from trigger action 3. When the panel reports finished, releaseKey drops the
		// key that closed it so the resumed state does not act on it too, and noevent lets the
		// trigger's next action run.
		case 80: {
			this.handleFlags(key, 8);
			this.dlgBox.handleKey(key);
			if (!this.dlgBox.finished) {
				return;
			}
			this.releaseKey();
			this.noevent = true;
			this.state = this.returnState;
			return;
		}
		case 81: {
			this.handleFlags(key, 0);
			this.stringBox.handleKey(key);
			if (!this.stringBox.finished) {
				return;
			}
			this.releaseKey();
			if (this.battleResult == -1) {
				this.noevent = true;
			}
			this.state = this.returnState;
			return;
		}
		// Scripted walk from trigger action 8; this state advances the unit itself and resumes
		// returnState when it arrives, with the camera back on the cursor.
		case 82: {
			this.handleFlags(key, 9);
			this.attacker.updateMove(this.camera);
			if (this.attacker.tileX != this.targetX
					|| this.attacker.tileY != this.targetY) {
				return;
			}
			this.camera.centerOn(this.cursorX, this.cursorY);
			this.attacker.finishMove();
			this.refreshUnits();
			this.state = this.returnState;
			this.noevent = true;
			return;
		}
		// Flashing rectangle from trigger action 9. It lasts evtTime + 1 frames, then the camera
		// returns to the cursor; with blinkSpan 1, blinkOn flips every second frame.
		case 83: {
			this.handleFlags(key, 9);
			this.evtTimer = (this.evtTimer + 1);
			if (this.evtTimer > this.evtTime) {
				this.blinkTimer = 0;
				this.evtTimer = 0;
				this.camera.centerOn(this.cursorX, this.cursorY);
				this.noevent = true;
				this.state = this.returnState;
			}
			this.blinkTimer = (this.blinkTimer + 1);
			if (this.blinkTimer <= this.blinkSpan) {
				return;
			}
			this.blinkTimer = 0;
			this.blinkOn = (!this.blinkOn);
			return;
		}
		// Each of the three logos stays logoTimerMax + 1 frames, 31 frames or about 3 s at the
		// loop's pace. After the last, the logo images are released and the title images and game
		// resources load; an IOException there is ignored.
		case 90: {
			this.logoTimer = (this.logoTimer + 1);
			if (this.logoTimer <= this.logoTimerMax) {
				return;
			}
			this.logoTimer = 0;
			this.logoIndex = (this.logoIndex + 1);
			if (this.logoIndex < this.logoIcon.length) {
				return;
			}
			this.logoIndex = 0;
			this.logoIcon = null;
			this.smLogo = null;
			System.gc();
			try {
				this.gameLogo = pakImages
						.loadImage("/logo_game.png");
				this.logoE = pakImages
						.loadImage("/greatelsoft.png");
				this.loadGameRes();
			} catch (IOException ex) {
			}
			this.state = 91;
			return;
		}
		// Waits for any key. The loading text is painted at once with repaintCanvas because
		// loadData blocks this thread; afterwards the title images are dropped and the title menu
		// shown.
		case 91: {
			if (key == -1) {
				return;
			}
			try {
				this.logoStr = "读取中";
				this.repaintCanvas();
				this.loadData();
			} catch (IOException ex) {
			}
			this.gameLogo = null;
			this.logoE = null;
			System.gc();
			this.showTitleMenu();
			return;
		}
		case 92: {
			this.titleMenu.handleKey(key);
			return;
		}
		case 93: {
			this.menuSave.handleKey(key);
			return;
		}
		// Back in the help list returns to the title, and back in a help page returns to the list;
		// other keys go to the menus, whose choices arrive in onMenuAction.
		case 94: {
			this.helpMenu.handleKey(key);
			if (key == 5) {
				this.state = 92;
			}
			return;
		}
		case 95: {
			this.helpText.handleKey(key);
			if (key == 5) {
				this.state = 94;
			}
			return;
		}
		}
	}

	/**
	 * Clears to white, then draws by state. Map states pass a renderLayers bit set: 14 is map,
	 * units and cursor, 30 adds move cells, 46 adds target marks, and 12 is map and units only,
	 * used while units walk or panels are open.
	 */
	private void render(Graphics g) {
		ImageBank.fillRect(g, 0, 0, SCR_W, SCR_H, 0xffffff);
		switch (this.state) {
		case 1: {
			this.renderLayers(g, 14);
			break;
		}
		case 3: {
			this.renderLayers(g, 30);
			break;
		}
		case 4: {
			this.renderLayers(g, 12);
			break;
		}
		case 5: {
			this.renderLayers(g, 12);
			this.actionMenu.paint(g, sprites);
			break;
		}
		case 6: {
			this.renderLayers(g, 46);
			break;
		}
		case 20: {
			this.renderLayers(g, 14);
			break;
		}
		case 21: {
			this.renderLayers(g, 12);
			break;
		}
		case 40: {
			this.renderLayers(g, 14);
			this.menuPause.paint(g, sprites);
			break;
		}
		case 60: {
			this.renderBattle(g);
			break;
		}
		case 61: {
			this.renderStatus(g);
			break;
		}
		case 80: {
			this.renderLayers(g, 12);
			this.dlgBox.paint(g, sprites);
			break;
		}
		case 81: {
			this.renderLayers(g, 12);
			this.stringBox.paint(g, sprites);
			break;
		}
		case 82: {
			this.renderLayers(g, 12);
			break;
		}
		case 83: {
			this.renderLayers(g, 12);
			if (!this.blinkOn) {
				return;
			}
			// The event rectangle is drawn tile by tile only on frames where blinkOn is set,
			// skipping tiles outside the camera view.
			int x = this.evtStartX;
			int y = this.evtStartY;
			for (int row = 0; row < this.evtHeight; ++row) {
				for (int col = 0; col < this.evtWidth; ++col) {
					if (this.camera.isVisible(x, y)) {
						this.sprites.draw(this.evtImage,
								this.evtSid,
								g,
								this.camera
										.toScreenX(x),
								this.camera
										.toScreenY(y));
					}
					++x;
				}
				x = this.evtStartX;
				++y;
			}
			break;
		}
		case 90: {
			g.drawImage(this.logoIcon[this.logoIndex], SCR_W / 2, SCR_H / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			// The small logo appears only together with the second logo.
			if (this.logoIndex != 1) {
				return;
			}
			g.drawImage(this.smLogo, 5, 5, Graphics.LEFT | Graphics.TOP);
			return;
		}
		case 91: {
			g.drawImage(this.gameLogo, SCR_W / 2, SCR_H / 2 - 15,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0);
			g.drawString(this.logoStr, SCR_W / 2, SCR_H / 2 + 25, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(this.logoE, SCR_W / 2, SCR_H - 10, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		case 92: {
			this.titleMenu.paint(g, sprites);
			return;
		}
		case 93: {
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0);
			this.menuSave.paint(g, sprites);
			return;
		}
		case 94: {
			this.helpMenu.paint(g, sprites);
			return;
		}
		case 95: {
			this.helpText.paint(g, sprites);
		}
		}
	}

	/* 按位选择本帧要执行的更新 */
	private void handleFlags(int key, int bitfield) {
		// Bits: 2 moves the cursor, 8 advances walking units, 16 and 32 each step the shared blink
		// timer, and 1 updates the camera after the others. State 1 passes 11, which is 1, 2 and
		// 8.
		if ((bitfield & 2) != 0) {
			this.moveCursor(key);
		}
		if ((bitfield & 8) != 0) {
			this.updateUnits();
		}
		if ((bitfield & 16) != 0) {
			this.refreshAnimation();
		}
		if ((bitfield & 32) != 0) {
			this.refreshBlink();
		}
		if ((bitfield & 1) == 0) {
			return;
		}
		this.camera.update();
	}

	/**
	 * Moves the cursor one tile at a time with a pixel slide: a new direction is taken only when
	 * the cursor is at rest, then the offset grows by cursorSpeed each frame until it reaches a
	 * full tile, when cursorX or cursorY changes and the offset resets. With 16-pixel tiles and
	 * speed 8 a step takes two frames. The view scrolls one tile at the start of a step when the
	 * cursor is in view but fewer than spanCount tiles from the edge it heads for: with
	 * camera.left 4 and cursorX 6, a left step scrolls.
	 */
	private void moveCursor(int dir) {
		// The cursor animation advances on every call, moving or not.
		this.cursor.advance();
		int camX = 0;
		int camY = 0;
		if (!this.cursorMoving) {
			this.cursorMoving = true;
			// At a map border, or with no direction key, no direction is set, so cursorMoving
			// drops back to false later in this same call.
			if (dir == 2 && this.cursorX > 0) {
				this.cursorDirX = -1;
				if (this.cursorX > this.camera.left
						&& this.cursorX - this.camera.left < this.spanCount) {
					camX = -1;
				}
			} else if (dir == 3 && this.cursorX < this.level.width - 1) {
				this.cursorDirX = 1;
				if (this.cursorX < this.camera.right
						&& this.camera.right - this.cursorX < this.spanCount) {
					camX = 1;
				}
			}
			if (dir == 0 && this.cursorY > 0) {
				this.cursorDirY = -1;
				if (this.cursorY > this.camera.top
						&& this.cursorY - this.camera.top < this.spanCount) {
					camY = -1;
				}
			} else if (dir == 1
					&& this.cursorY < this.level.height - 1) {
				this.cursorDirY = 1;
				if (this.cursorY < this.camera.bottom
						&& this.camera.bottom - this.cursorY < this.spanCount) {
					camY = 1;
				}
			}
			if (camX != 0 || camY != 0) {
				this.camera.scroll(camX, camY);
			}
		}
		if (this.cursorMoving) {
			if (this.cursorDirX < 0) {
				this.cursorOffsetX -= this.cursorSpeed;
				if (this.cursorOffsetX <= this.cursorDirX
						* this.level.tileWidth) {
					this.cursorOffsetX = 0;
					this.cursorX += this.cursorDirX;
					this.cursorDirX = 0;
				}
			} else if (this.cursorDirX > 0) {
				this.cursorOffsetX += this.cursorSpeed;
				if (this.cursorOffsetX >= this.cursorDirX
						* this.level.tileWidth) {
					this.cursorOffsetX = 0;
					this.cursorX += this.cursorDirX;
					this.cursorDirX = 0;
				}
			}
			if (this.cursorDirY < 0) {
				this.cursorOffsetY -= this.cursorSpeed;
				if (this.cursorOffsetY <= this.cursorDirY
						* this.level.tileHeight) {
					this.cursorOffsetY = 0;
					this.cursorY += this.cursorDirY;
					this.cursorDirY = 0;
				}
			} else if (this.cursorDirY > 0) {
				this.cursorOffsetY += this.cursorSpeed;
				if (this.cursorOffsetY >= this.cursorDirY
						* this.level.tileHeight) {
					this.cursorOffsetY = 0;
					this.cursorY += this.cursorDirY;
					this.cursorDirY = 0;
				}
			}
			if (this.cursorDirX == 0 && this.cursorDirY == 0) {
				this.cursorMoving = false;
			}
		}
	}

	/**
	 * Flips blinkOn once the shared blinkTimer exceeds blinkSpan; with blinkSpan 1 each look holds
	 * for two frames. refreshBlink works on the same fields the same way.
	 */
	private void refreshAnimation() {
		this.blinkTimer = (this.blinkTimer + 1);
		if (this.blinkTimer <= this.blinkSpan) {
			return;
		}
		this.blinkTimer = 0;
		this.blinkOn = (!this.blinkOn);
	}

	private void refreshBlink() {
		this.blinkTimer = (this.blinkTimer + 1);
		if (this.blinkTimer <= this.blinkSpan) {
			return;
		}
		this.blinkTimer = 0;
		this.blinkOn = (!this.blinkOn);
	}

	/**
	 * Advances the movement of every deployed unit, allies first; roster units that are not
	 * deployed are not touched.
	 */
	private void updateUnits() {
		int i = 0;
		while (i < this.allyUnits.size()) {
			((Unit) this.allyUnits.elementAt(i)).updateMove(this.camera);
			++i;
		}
		int j = 0;
		while (j < this.enemyList.size()) {
			((Unit) this.enemyList.elementAt(j)).updateMove(this.camera);
			++j;
		}
	}

	/**
	 * Drives one exchange through battleStage: 0 the initiator's first strike, 1 the counter, 2 a
	 * follow-up by the faster side, 3 a pause after a kill, 4 the level-up panel and 5 a short
	 * stand before the map. Stages 0 to 2 wait for the striking side's animation to finish, apply
	 * damage only if the pre-rolled strikeHits is set, then roll the next strike before switching
	 * focus.
	 */
	private void battleLogic(int key) {
		boolean animDone = false;
		if (this.battleStage == 0 || this.battleStage == 1
				|| this.battleStage == 2) {
			int hitAt = 0;
			this.atkTimer = (this.atkTimer + 1);
			if (this.focus == 1) {
				hitAt = this.hitFrameA;
				this.battleAnimA.advance();
				if (this.battleAnimA.finished) {
					animDone = true;
					this.battleAnimA.reset();
				}
			} else if (this.focus == 2) {
				hitAt = this.hitFrameB;
				this.battleAnimB.advance();
				if (this.battleAnimB.finished) {
					animDone = true;
					this.battleAnimB.reset();
				}
			}
			// Shaking starts once the strike's animation reaches the unit's hitFrame (hitFrameA or
			// hitFrameB), not at the start of the animation.
			if (this.atkTimer >= hitAt) {
				this.hitEffect.advance();
				if (this.strikeHits) {
					this.showHitEffect = true;
				} else {
					this.showHitEffect = false;
				}
				// shakeX flips sign every frame, so the struck sprite jumps 2 pixels each way;
				// dodgeY steps 0, 2, 4, 6 and stops there because 6 is not below dodgeMax 5.
				if (this.shakeX == 0) {
					this.shakeX = 2;
				}
				this.shakeX = -this.shakeX;
				if (this.dodgeY < this.dodgeMax) {
					this.dodgeY = (this.dodgeY + 2);
				}
			}
		}
		switch (this.battleStage) {
		// After the first strike a kill goes straight to the pause; otherwise the defender's
		// strike is rolled and played as a counter only when inAtkRange, and without a counter
		// chooseAttack decides whether a follow-up happens.
		case 0: {
			if (!animDone) {
				return;
			}
			this.atkTimer = 0;
			this.showHitEffect = false;
			this.shakeX = 0;
			this.dodgeX = 0;
			this.dodgeY = 0;
			if (this.focus == 1) {
				if (this.strikeHits) {
					this.dmgA = (this.dmgA + this.unitA.attackDamage(this.unitB,
							this.strikeHits,
							this.critical));
				}
				if (this.unitB.isDead()) {
					this.fightWaitTimer = 0;
					this.battleStage = 3;
					return;
				}
				this.critical = this.unitB.rollCritical();
				this.strikeHits = this.unitB.rollHit(this.unitA);
				this.focus = 2;
				if (this.inAtkRange) {
					this.battleStage = 1;
					return;
				}
				this.chooseAttack();
				return;
			}
			if (this.focus == 2) {
				if (this.strikeHits) {
					this.dmgB = (this.dmgB + this.unitB.attackDamage(this.unitA,
							this.strikeHits,
							this.critical));
				}
				if (this.unitA.isDead()) {
					this.fightWaitTimer = 0;
					this.battleStage = 3;
					return;
				}
				this.critical = this.unitA.rollCritical();
				this.strikeHits = this.unitA.rollHit(this.unitB);
				this.focus = 1;
				if (this.inAtkRange) {
					this.battleStage = 1;
					return;
				}
				this.chooseAttack();
				return;
			}
			break;
		}
		// After the counter, a kill on either side goes to the pause; otherwise chooseAttack picks
		// a follow-up.
		case 1: {
			if (!animDone) {
				return;
			}
			this.atkTimer = 0;
			this.showHitEffect = false;
			this.shakeX = 0;
			this.dodgeX = 0;
			this.dodgeY = 0;
			boolean ended = false;
			if (this.focus == 1) {
				if (this.strikeHits) {
					this.dmgA = (this.dmgA + this.unitA.attackDamage(this.unitB,
							this.strikeHits,
							this.critical));
				}
				if (this.unitB.isDead()) {
					this.fightWaitTimer = 0;
					ended = true;
					this.battleStage = 3;
				}
			} else if (this.focus == 2) {
				if (this.strikeHits) {
					this.dmgB = (this.dmgB + this.unitB.attackDamage(this.unitA,
							true,
							this.critical));
				}
				if (this.unitA.isDead()) {
					ended = true;
					this.fightWaitTimer = 0;
					this.battleStage = 3;
				}
			}
			if (!ended) {
				this.chooseAttack();
				return;
			}
			break;
		}
		// The follow-up is the last strike of an exchange: unless it kills, endFighting runs at
		// once.
		case 2: {
			if (!animDone) {
				return;
			}
			this.shakeX = 0;
			this.dodgeX = 0;
			this.dodgeY = 0;
			this.atkTimer = 0;
			this.showHitEffect = false;
			if (this.focus == 1) {
				if (this.strikeHits) {
					this.dmgA = (this.dmgA + this.unitA.attackDamage(this.unitB,
							this.strikeHits,
							this.critical));
				}
				if (this.unitB.isDead()) {
					this.fightWaitTimer = 0;
					this.battleStage = 3;
					return;
				}
				this.endFighting();
				return;
			}
			if (this.focus == 2) {
				if (this.strikeHits) {
					this.dmgB = (this.dmgB + this.unitB.attackDamage(this.unitA,
							this.strikeHits,
							this.critical));
				}
				if (this.unitA.isDead()) {
					this.fightWaitTimer = 0;
					this.battleStage = 3;
					return;
				}
				this.endFighting();
				return;
			}
			break;
		}
		// After a kill the survivor stands alone for fightWaitTime + 1 frames, six with the
		// default, before results are settled.
		case 3: {
			this.fightWaitTimer = (this.fightWaitTimer + 1);
			if (this.fightWaitTimer > this.fightWaitTime) {
				this.fightWaitTimer = 0;
				this.endFighting();
				return;
			}
			break;
		}
		// The level-up panel closes on any key or after waitCount + 1 frames.
		case 4: {
			if (key != -1) {
				this.afterFighting();
				return;
			}
			this.waitTimer = (this.waitTimer + 1);
			if (this.waitTimer > this.waitCount) {
				this.waitTimer = 0;
				this.afterFighting();
				return;
			}
			break;
		}
		// With no level-up and no removal, both sprites stand for idleCount + 1 frames.
		case 5: {
			this.idleTimer = (this.idleTimer + 1);
			if (this.idleTimer > this.idleCount) {
				this.idleTimer = 0;
				this.afterFighting();
			}
			break;
		}
		}
	}

	private void checkStatus(int key) {
		if (key != 5) {
			return;
		}
		this.state = 1;
	}

	/**
	 * Draws layers in a fixed order, each chosen by a bit: 4 the map, 16 move cells, 32 target
	 * marks, 8 units and 2 the cursor, so units cover the highlights and the cursor covers
	 * everything.
	 */
	private void renderLayers(Graphics g, int bitfield) {
		if ((bitfield & 4) != 0) {
			this.level.draw(g, this.sprites, this.camera);
		}
		if ((bitfield & 16) != 0) {
			this.drawMoveCells(g);
		}
		if ((bitfield & 32) != 0) {
			this.drawTargets(g);
		}
		if ((bitfield & 8) != 0) {
			this.drawMapUnits(g);
		}
		if ((bitfield & 2) == 0) {
			return;
		}
		this.drawCursor(g);
	}

	/**
	 * Highlights are drawn only while blinkOn is set, which makes them flash.
	 */
	private void drawMoveCells(Graphics g) {
		if (!this.blinkOn) {
			return;
		}
		if (this.moveCells == null) {
			return;
		}
		int i = 0;
		while (i < this.moveCells.size()) {
			int[] cell = (int[]) this.moveCells.elementAt(i);
			if (this.camera.isVisible(cell[0], cell[1])) {
				this.sprites.draw(this.moveCellImage, this.moveCellSid, g,
						this.camera.toScreenX(cell[0]),
						this.camera.toScreenY(cell[1]));
			}
			++i;
		}
	}

	/**
	 * Marks the tile of each unit in targets, flashing with the same flag as the move cells.
	 */
	private void drawTargets(Graphics g) {
		if (!this.blinkOn) {
			return;
		}
		if (this.targets == null) {
			return;
		}
		int i = 0;
		while (i < this.targets.size()) {
			Unit u = (Unit) this.targets
					.elementAt(i);
			if (this.camera.isVisible(u.tileX, u.tileY)) {
				this.sprites.draw(this.targetImage, this.targetSid,
						g,
						this.camera
								.toScreenX(u.tileX),
						this.camera
								.toScreenY(u.tileY));
			}
			++i;
		}
	}

	/**
	 * Adds the slide offset from moveCursor to the cursor's tile position, so it glides between
	 * tiles.
	 */
	private void drawCursor(Graphics g) {
		this.cursor.draw(this.sprites, g, this.camera.toScreenX(this.cursorX)
				+ this.cursorOffsetX, this.camera.toScreenY(this.cursorY)
				+ this.cursorOffsetY);
	}

	private void drawMapUnits(Graphics g) {
		int i = 0;
		while (i < this.allyUnits.size()) {
			((Unit) this.allyUnits.elementAt(i)).draw(g,
					this.sprites,
					this.camera);
			++i;
		}
		int j = 0;
		while (j < this.enemyList.size()) {
			((Unit) this.enemyList.elementAt(j)).draw(g,
					this.sprites,
					this.camera);
			++j;
		}
	}

	/**
	 * Draws both HP panels, then the sprites for the current battleStage. During strikes the
	 * striker plays its battle animation while the other side stands, shaken when the strike hits
	 * or shifted down by dodgeY when it misses, with a miss label in the centre. A striker of
	 * class index 3 never shows the hit effect.
	 */
	private void renderBattle(Graphics g) {
		ImageBank.fillRect(g, 0, 0, SCR_W, SCR_H, 0);
		this.hpBoxA.drawBackground(g, this.sprites);
		this.drawHp(g, this.hpBarAX, this.hpBarAY, this.unitA);
		drawName(g, this.hpNameAX, this.hpNameAY, this.unitA);
		this.hpBoxB.drawBackground(g, this.sprites);
		this.drawHp(g, this.hpBarBX, this.hpBarBY, this.unitB);
		drawName(g, this.hpNameBX, this.hpNameBY, this.unitB);
		if (this.battleStage == 0
				|| this.battleStage == 1
				|| this.battleStage == 2) {
			if (this.focus == 1) {
				if (this.strikeHits) {
					this.spriteB
							.drawStatic(this.sprites, g,
									this.unitBX
											+ this.shakeX,
									this.unitBY);
				} else {
					this.spriteB
							.drawStatic(this.sprites, g,
									this.unitBX
											+ this.dodgeX,
									this.unitBY
											+ this.dodgeY);
				}
				this.battleAnimA.draw(this.sprites, g, this.unitAX,
						this.unitAY);
				if (this.showHitEffect
						&& this.unitA.classIndex != 3) {
					this.hitEffect.draw(this.sprites, g, this.unitBX,
							this.unitBY);
				}
			} else if (this.focus == 2) {
				if (this.strikeHits) {
					this.spriteA
							.drawStatic(this.sprites, g, this.unitAX
									- this.shakeX, this.unitAY);
				} else {
					this.spriteA
							.drawStatic(this.sprites, g, this.unitAX
									- this.dodgeX, this.unitAY
									+ this.dodgeY);
				}
				this.battleAnimB.draw(this.sprites, g, this.unitBX,
						this.unitBY);
				if (this.showHitEffect
						&& this.unitB.classIndex != 3) {
					this.hitEffect.draw(this.sprites, g, this.unitAX,
							this.unitAY);
				}
			}
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0xFFFFFF);
			if (this.strikeHits) {
				return;
			}
			g.drawString("闪避", SCR_W / 2, SCR_H / 2, Graphics.HCENTER | Graphics.TOP);
		} else if (this.battleStage == 3) {
			if (this.focus == 1) {
				this.spriteA.drawStatic(this.sprites, g, this.unitAX,
						this.unitAY);
				return;
			}
			if (this.focus == 2) {
				this.spriteB.drawStatic(this.sprites, g, this.unitBX,
						this.unitBY);
			}
		} else if (this.battleStage == 4) {
			// The panel shows unitA's new level and levelGains in the order of its four labels:
			// attack, agility, HP and magic.
			this.levelUpBox.drawBackground(g, this.sprites);
			g.setClip(0, 0, SCR_W, SCR_H);
			g.setColor(0);
			g.drawString(new StringBuffer("升级:等级").append(this.unitA.level).toString(),
					SCR_W / 2, SCR_H / 2 - 32 + 5, Graphics.HCENTER | Graphics.TOP);
			g.drawString(new StringBuffer("攻+").append(this.levelGains[0]).append(" 敏+")
					.append(this.levelGains[1]).toString(), SCR_W / 2, SCR_H / 2 - 32 + 23,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString(new StringBuffer(" 体+").append(this.levelGains[2])
					.append(" 魔+").append(this.levelGains[3]).toString(), SCR_W / 2, SCR_H / 2 - 32 + 42,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			if (this.battleStage != 5) {
				return;
			}
			this.spriteA
					.drawStatic(this.sprites, g, this.unitAX, this.unitAY);
			this.spriteB.drawStatic(this.sprites, g, this.unitBX,
					this.unitBY);
		}
	}

	/**
	 * Fills the red part in proportion to remaining HP with integer division, rounding down: a
	 * 68-pixel bar at 15 of 30 HP fills 34 pixels. maxHp must not be zero.
	 */
	private void drawHp(Graphics g, int offX, int offY, Unit u) {
		g.setClip(0, 0, SCR_W, SCR_H);
		g.setColor(0xFF0000);
		g.fillRect(offX, offY,
				this.hpWidth
						* u.hp
						/ u.maxHp,
				this.hpHeight);
		g.setColor(0);
		g.drawRect(offX, offY, this.hpWidth, this.hpHeight);
	}

	private static void drawName(Graphics g, int offX, int offY, Unit u) {
		g.setClip(0, 0, SCR_W, SCR_H);
		g.setColor(0);
		g.drawString(u.name, offX, offY, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Lays out the unit's portrait and figures in a two-column grid inside the centred 128 by 116
	 * block, 17 pixels per row from 30 pixels down, with the right column 66 pixels in.
	 */
	private void renderStatus(Graphics g) {
		ImageBank.fillRect(g, 0, 0, SCR_W, SCR_H, 0xffffff);
		this.statusBox.drawBackground(g, this.sprites);
		if (this.statusUnit == null) {
			return;
		}
		this.statusUnit.sprite.drawStatic(this.sprites, g, this.statusX + 6, this.statusY + 6);
		g.setColor(0);
		g.setClip(0, 0, SCR_W, SCR_H);
		g.setFont(font);
		g.drawString(new StringBuffer(this.statusUnit.name).append("  ")
				.append(this.statusUnit.level).append("级").toString(), this.statusX
				+ 33, this.statusY
				+ 6, Graphics.LEFT | Graphics.TOP);
		int top = this.statusY + 30;
		StringBuffer text = new StringBuffer("体:").append(this.statusUnit.hp);
		text.append("/").append(this.statusUnit.maxHp);
		g.drawString(text.toString(), this.statusX + 5,
				top,
				Graphics.LEFT | Graphics.TOP);
		text = new StringBuffer("经验:").append(this.statusUnit.exp);
		text.append("/").append(this.statusUnit.maxExp);
		g.drawString(text.toString(), this.statusX + 5,
				top + 17, Graphics.LEFT | Graphics.TOP);
		g.drawString("攻:" + this.statusUnit.attack, this.statusX + 6,
				top + 34, Graphics.LEFT | Graphics.TOP);
		g.drawString("魔:" + this.statusUnit.magic, this.statusX + 66 + 6,
				top + 34, Graphics.LEFT | Graphics.TOP);
		g.drawString("敏:" + this.statusUnit.agility, this.statusX + 6,
				top + 51, Graphics.LEFT | Graphics.TOP);
		g.drawString("运:" + this.statusUnit.luck, this.statusX + 66 + 6,
				top + 51, Graphics.LEFT | Graphics.TOP);
		g.drawString("移:" + this.statusUnit.move, this.statusX + 6,
				top + 68, Graphics.LEFT | Graphics.TOP);
	}

	public final void paint(Graphics g) {
		this.render(g);
	}

	private void repaintCanvas() {
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Called on the UI thread; it only records the code for the game loop, and a newer press
	 * replaces an unread one.
	 */
	public final void keyPressed(int code) {
		this.pressedKey = code;
		this.isHolding = true;
	}

	public final void keyReleased(int code) {
		this.isHolding = false;
	}

	/**
	 * Returns the stored code on every frame while the key is held; after release it is returned
	 * one last time and then cleared, so a tap shorter than a frame still counts once.
	 */
	private int readKey() {
		int code = this.pressedKey;
		if (!this.isHolding) {
			this.pressedKey = 0;
		}
		return code;
	}

	private int pollKey() {
		return this.keyToDirection(this.readKey());
	}

	/**
	 * Forgets the current key even while it is held, so no key is read until a new press.
	 */
	private void releaseKey() {
		this.pressedKey = 0;
		this.isHolding = false;
	}

	private void stopGame() {
		this.running = false;
		this.destroyed = true;
	}

	private boolean isMoveCell(int x, int y) {
		int i = 0;
		while (i < this.moveCells.size()) {
			int[] cell = (int[]) this.moveCells.elementAt(i);
			if (cell[0] == x && cell[1] == y) {
				return true;
			}
			++i;
		}
		return false;
	}

	/**
	 * Called by a ListMenu when an entry is chosen; the menu is told apart by identity and the
	 * entry by its Integer value.
	 */
	public final void onMenuAction(ListMenu menu)
			throws IOException {
		if (menu == this.titleMenu) {
			int choice;
			switch (choice = ((Integer) menu.getSelected()).intValue()) {
			// A new game clears the roster, runs the initial triggers with noevent set, then loads
			// stage 1. loadMapData clears curTrg and replaces triggers, so the initial triggers
			// take effect only through actions run inside loadInitTriggers itself.
			case 1: {
				this.stageID = 1;
				this.helpText.text = null;
				this.helpPages = null;
				this.playerUnits.removeAllElements();
				this.noevent = true;
				this.loadInitTriggers();
				this.loadMapData(this.stageID);
				this.state = 1;
				return;
			}
			// Continue restores stage and roster from the save; trigger action 2 on the loaded map
			// looks units up by id in that roster.
			case 2: {
				this.helpText.text = null;
				this.helpPages = null;
				this.noevent = true;
				this.loadGame();
				this.loadMapData(this.stageID);
				this.state = 1;
				return;
			}
			// help.txt holds one page per line, and exactly four lines are read, one per help
			// entry.
			case 3: {
				DataReader reader = new DataReader(pakMain
						.openStream("/help.txt"));
				this.helpPages = new char[4][];
				choice = 0;
				while (choice < 4) {
					this.helpPages[choice] = reader.nextLine().toCharArray();
					++choice;
				}
				reader.close();
				this.state = 94;
				return;
			}
			case 4: {
				this.stopGame();
				return;
			}
			}
		} else if (menu == this.helpMenu) {
			switch (((Integer) menu.getSelected())
					.intValue()) {
			case 1: {
				this.helpText.setText(this.helpPages[0]);
				break;
			}
			case 2: {
				this.helpText.setText(this.helpPages[1]);
				break;
			}
			case 3: {
				this.helpText.setText(this.helpPages[2]);
				break;
			}
			case 4: {
				this.helpText.setText(this.helpPages[3]);
				break;
			}
			}
			this.state = 95;
		} else if (menu == this.actionMenu) {
			switch (((Integer) menu.getSelected())
					.intValue()) {
			case 1: {
				this.startTargeting();
				break;
			}
			case 4: {
				this.endAction();
				break;
			}
			}
		} else if (menu == this.menuPause) {
			switch (((Integer) menu.getSelected())
					.intValue()) {
			case 1: {
				this.endTurn(1);
				break;
			}
			case 2: {
				this.showTitleMenu();
				break;
			}
			case 3: {
				this.saveGame();
				this.state = 1;
				break;
			}
			case 4: {
				this.nextStage();
				break;
			}
			}
		} else if (menu == this.menuSave) {
			if (((Integer) menu.getSelected()).intValue() == 1) {
				this.saveGame();
			}
			if (this.stageID == 5) {
				this.showTitleMenu();
			} else {
				this.nextStage();
			}
		}
	}

	/**
	 * Clears the level's unit placement and sets every deployed unit, allies then enemies, at its
	 * current tile; it runs after moves, deployments and fights so the level's per-tile units
	 * follow the lists. Does nothing before a level is loaded.
	 */
	private void refreshUnits() {
		if (this.level == null) {
			return;
		}
		this.level.clearUnits();
		int i = 0;
		while (i < this.allyUnits.size()) {
			Unit u = (Unit) this.allyUnits.elementAt(i);
			this.level.setUnit(u.tileX, u.tileY, u);
			++i;
		}
		int j = 0;
		while (j < this.enemyList.size()) {
			Unit u = (Unit) this.enemyList.elementAt(j);
			this.level.setUnit(u.tileX, u.tileY, u);
			++j;
		}
	}

	/**
	 * Finishes the walk on the current tile, marks the unit done and rebuilds placement before
	 * returning to the map.
	 */
	private void endAction() {
		this.attacker.finishMove();
		this.attacker.markActed();
		this.refreshUnits();
		this.state = 1;
	}

	/**
	 * Undoes a move by putting the unit back on its start tile; coordinates are stored as bytes,
	 * so tiles must be below 128.
	 */
	private void placeUnit() {
		this.attacker.tileX = ((byte) this.originX);
		this.attacker.tileY = ((byte) this.originY);
		this.state = 3;
	}

	private void startTargeting() {
		this.focusUnit(this.defender);
		this.state = 6;
	}

	private void returnToActionMenu() {
		this.state = 5;
	}

	/**
	 * Scans from the entry after unitIndex, wrapping, so the current unit is checked last: with
	 * three allies, unitIndex 0 and ally 1 already acted, ally 2 is chosen. If every ally has
	 * acted nothing changes.
	 */
	private void selectNextUnit() {
		if (this.allyUnits.isEmpty()) {
			return;
		}
		if (this.unitIndex < 0 || this.unitIndex >= this.allyUnits.size()) {
			this.unitIndex = 0;
		}
		Unit found = null;
		int index = this.unitIndex;
		int i = 0;
		while (i < this.allyUnits.size()) {
			++index;
			if (index >= this.allyUnits.size()) {
				index = 0;
			}
			Unit u = (Unit) this.allyUnits.elementAt(index);
			if (!u.hasActed()) {
				this.unitIndex = index;
				found = u;
				break;
			}
			++i;
		}
		if (found == null) {
			return;
		}
		this.focusUnit(found);
	}

	private void focusUnit(Unit u) {
		this.camera.centerOn(u.tileX, u.tileY);
		this.cursorX = u.tileX;
		this.cursorY = u.tileY;
	}

	/**
	 * Fills targets with the opposing deployed units standing on one of u's attack cells: unitType
	 * 1 looks at enemyList and any other value at allyUnits. For the player it also picks the
	 * first defender; for an enemy, findEnemy chooses among targets itself.
	 */
	private void collectTargets(Unit u, int unitType) {
		this.targets.removeAllElements();
		this.attackCells = u.getAttackCells();
		if (this.attackCells != null) {
			int[] pos = new int[2];
			Vector candidates = unitType == 1 ? this.enemyList
					: this.allyUnits;
			int i = 0;
			while (i < candidates.size()) {
				Unit other = (Unit) candidates.elementAt(i);
				pos[0] = other.tileX;
				pos[1] = other.tileY;
				int j = 0;
				while (j < this.attackCells.size()) {
					int[] cell = (int[]) this.attackCells.elementAt(j);
					if (cell[0] == pos[0]
							&& cell[1] == pos[1]) {
						this.targets.addElement(other);
					}
					++j;
				}
				++i;
			}
		}
		if (unitType != 1) {
			return;
		}
		if (!this.hasTargets()) {
			return;
		}
		// Starting at 0 and stepping once makes the first pick targets[1] when there are two or
		// more, and targets[0] when there is one.
		this.targetIndex = 0;
		this.stepTarget(0, false);
	}

	/**
	 * selectType 0 moves forward and 1 back, wrapping: with three targets, index 2 forward becomes
	 * 0 and index 0 back becomes 2. Any other selectType re-reads the current index. The list must
	 * not be empty.
	 */
	private void stepTarget(int selectType, boolean moveCursor) {
		if (this.targetIndex < 0
				|| this.targetIndex >= this.targets.size()) {
			this.targetIndex = 0;
		}
		if (selectType == 0) {
			this.targetIndex = (this.targetIndex + 1);
		} else if (selectType == 1) {
			this.targetIndex = (this.targetIndex - 1);
		}
		if (this.targetIndex >= this.targets.size()) {
			this.targetIndex = 0;
		} else if (this.targetIndex < 0) {
			this.targetIndex = (this.targets.size() - 1);
		}
		this.defender = (Unit) this.targets
				.elementAt(this.targetIndex);
		if (!moveCursor) {
			return;
		}
		this.focusUnit(this.defender);
	}

	private boolean hasTargets() {
		if (this.targets == null) {
			return false;
		}
		if (this.targets.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * The attack entry is offered only when collectTargets found someone; waiting is always
	 * offered.
	 */
	private void showAttackMenu() {
		this.actionMenu.clear();
		if (this.hasTargets()) {
			this.actionMenu.add("攻击", new Integer(1));
		}
		this.actionMenu.add("待机", new Integer(4));
	}

	/**
	 * True when enemy can reach attacker with its own attackRange, measured from enemy to
	 * attacker.
	 */
	private static boolean canCounter(Unit attacker, Unit enemy) {
		if (enemy.distanceTo(attacker) <= enemy.attackRange) {
			return true;
		}
		return false;
	}

	/**
	 * 选择先攻方
	 */
	private void prepareCombat() {
		// Resets every per-fight field, then assigns sides: with initiator 1 the attacker is
		// unitA, with initiator 2 it is unitB, and focus starts on the attacker either way. The
		// first strike's hit and critical rolls are made here, and inAtkRange records whether the
		// defender can reply.
		this.battleStage = 0;
		this.noevent = false;
		this.focus = this.initiator;
		this.dmgA = 0;
		this.dmgB = 0;
		this.inAtkRange = false;
		this.atkTimer = 0;
		this.showHitEffect = false;
		this.shakeX = 0;
		this.dodgeX = 0;
		this.dodgeY = 0;
		if (this.initiator == 1) {
			this.unitA = this.attacker;
			this.unitB = this.defender;
			this.critical = this.unitA.rollCritical();
			this.strikeHits = this.unitA.rollHit(this.unitB);
			if (canCounter(this.unitA, this.unitB)) {
				this.inAtkRange = true;
			}
		} else if (this.initiator == 2) {
			this.unitA = this.defender;
			this.unitB = this.attacker;
			this.critical = this.unitB.rollCritical();
			this.strikeHits = this.unitB.rollHit(this.unitA);
			if (canCounter(this.unitB, this.unitA)) {
				this.inAtkRange = true;
			}
		}
		this.hitFrameA = hitFrameOf(this.unitA);
		this.hitFrameB = hitFrameOf(this.unitB);
		this.battleAnimA = new Animation(this.unitA.battleAnimId, this.sprites, 2);
		this.battleAnimB = new Animation(this.unitB.battleAnimId, this.sprites, 2);
		// Images listed in IDS_ATTACK are unloaded before the two battle animations load theirs;
		// afterFighting and loadMapData load map images back. A load failure is ignored.
		try {
			this.sprites.unloadImages(IDS_ATTACK);
			this.sprites.loadFor(this.battleAnimA);
			this.sprites.loadFor(this.battleAnimB);
		} catch (IOException ex) {
		}
		this.spriteA = this.unitA.sprite;
		this.spriteB = this.unitB.sprite;
	}

	private static int hitFrameOf(Unit u) {
		return u.hitFrame;
	}

	/**
	 * Column 16 of the class table is the one column not passed to the Unit constructor;
	 * targetScore weights targets by it.
	 */
	private int unitBonus(Unit u) {
		return this.attrTable[u.classIndex][16];
	}

	/**
	 * 单回合战斗结束
	 */
	private void endFighting() {
		// Both units settle their summed damage. A surviving unitA that can level up gets the
		// gains panel in stage 4 and the return to the map waits for it; a dead unit has hp reset
		// to maxHp and leaves its deployed list but stays in its roster. Without a level-up, a
		// removal returns to the map at once, otherwise stage 5 plays first.
		int leveled = 0;
		int removed = 0;
		this.unitA.settleBattle(this.dmgA, this.unitB);
		this.unitB.settleBattle(this.dmgB, this.unitA);
		if (!this.unitA.isDead()) {
			if (this.unitA.canLevelUp()) {
				leveled = 1;
				this.levelGains = this.unitA.levelUp();
				this.battleStage = 4;
			}
		} else {
			this.unitA.hp = (this.unitA.maxHp);
			removed = 1;
			this.allyUnits.removeElement(this.unitA);
		}
		if (!this.unitB.isDead()) {
			// For a surviving unitB, levelUp is called but its gains are neither kept nor shown.
			this.unitB.levelUp();
		} else {
			this.unitB.hp = (this.unitB.maxHp);
			removed = 1;
			this.enemyList.removeElement(this.unitB);
		}
		if (leveled != 0) {
			return;
		}
		if (removed != 0) {
			this.afterFighting();
			return;
		}
		this.idleTimer = 0;
		this.battleStage = 5;
	}

	/**
	 * 战斗结束后，切换回地图画面
	 */
	private void afterFighting() {
		this.refreshUnits();
		// A scripted fight returns to the state the trigger saved. Otherwise both units' aiMode
		// becomes 0, the attacker is marked acted and play returns to the phase it came from:
		// state 1 for the player, 20 for the enemies.
		if (this.pairCombat) {
			this.pairCombat = false;
			this.state = this.returnState;
		} else {
			this.unitA.aiMode = (0);
			this.unitB.aiMode = (0);
			if (this.initiator == 1) {
				this.unitA.markActed();
				this.state = 1;
			} else if (this.initiator == 2) {
				this.unitB.markActed();
				this.state = 20;
			}
		}
		// Battle images are swapped back for map image 0, and noevent lets triggers resume.
		this.sprites.unloadImages(IDS_ATTACK);
		try {
			this.sprites.loadImage(0);
		} catch (IOException ex) {
		}
		this.noevent = true;
	}

	/**
	 * Gives a follow-up strike to the side whose agility share is at least 60 percent. If that
	 * side is the defender that could not counter because the attacker is out of its range, or
	 * neither side is fast enough, the exchange ends.
	 */
	private void chooseAttack() {
		this.focus = extraStrikeSide(this.unitA, this.unitB);
		if (this.focus != 0) {
			if (this.focus == 1) {
				this.critical = this.unitA.rollCritical();
				this.strikeHits = this.unitA.rollHit(this.unitB);
			} else if (this.focus == 2) {
				this.critical = this.unitB.rollCritical();
				this.strikeHits = this.unitB.rollHit(this.unitA);
			}
			if (this.initiator == 1 && !this.inAtkRange && this.focus == 2) {
				this.endFighting();
				return;
			}
			if (this.initiator == 2 && !this.inAtkRange && this.focus == 1) {
				this.endFighting();
				return;
			}
			this.battleStage = 2;
			return;
		}
		this.endFighting();
	}

	/**
	 * Returns which side is fast enough for a follow-up: agility 12 against 6 gives 1200 / 18 =
	 * 66, side 1; 6 against 12 gives 33, side 2; equal agility gives 50, no one. Both agilities
	 * must not be zero.
	 */
	private static int extraStrikeSide(Unit a, Unit b) {
		int ratio = a.agility * 100 / (a.agility + b.agility);
		if (ratio >= 60) {
			return 1;
		}
		if (ratio <= 40) {
			return 2;
		}
		return 0;
	}

	/**
	 * 敌人回合, 寻找敌人单位
	 * @throws InterruptedException
	 */
	private void enemyTurn() throws InterruptedException {
		// Picks the first enemy not yet acted; with none left the turn passes to the player. The
		// frame is repainted before an 800 ms sleep on this thread, so the focused enemy stays on
		// screen. An enemy with a player unit already in reach fights at once; otherwise it walks
		// toward its chosen goal and state 21 finishes the move, or it is marked acted when it has
		// no goal or no path end.
		this.attacker = this.findEnemyUnit();
		if (this.attacker != null) {
			this.focusUnit(this.attacker);
			this.repaintCanvas();
			this.defender = this.findEnemy();
			Thread.sleep(800L);
			if (this.defender != null) {
				this.initiator = 2;
				this.prepareCombat();
				this.state = 60;
				return;
			}
			Unit target = this.selectEnemiesToAttack(
					this.attacker);
			if (target != null) {
				this.attacker.planPathTo(target.tileX, target.tileY);
				int[] dest = this.attacker.getPathEnd();
				if (dest != null) {
					this.targetX = dest[0];
					this.targetY = dest[1];
					this.state = 21;
				} else {
					this.attacker.markActed();
				}
			} else {
				this.attacker.markActed();
			}
		} else {
			this.enemyEnd();
		}
	}

	/**
	 * Returns the first enemy in list order that has not acted, or null.
	 */
	private Unit findEnemyUnit() {
		int i = 0;
		while (i < this.enemyList.size()) {
			Unit u = (Unit) this.enemyList.elementAt(i);
			if (!u.hasActed()) {
				return u;
			}
			++i;
		}
		return null;
	}

	/**
	 * 寻找可供攻击的玩家对象
	 * @return Unit
	 */
	private Unit findEnemy() {
		this.collectTargets(this.attacker, 2);
		// Empty targets mean no player unit is in reach from the attacker's current tile.
		if (this.targets.isEmpty()) {
			return null;
		}
		return this.selectEnemy(this.attacker,
				this.targets);
	}

	/**
	 * aiMode 0 considers every deployed ally and aiMode 1 only allies within the enemy's move
	 * value by distanceTo; any other mode yields no candidates, so selectEnemy returns null and
	 * the enemy stays put.
	 */
	private Unit selectEnemiesToAttack(Unit e) {
		Vector candidates = new Vector();
		if (e.aiMode == 0) {
			int i = 0;
			while (i < this.allyUnits.size()) {
				candidates.addElement(this.allyUnits
						.elementAt(i));
				++i;
			}
		} else if (e.aiMode == 1) {
			int i = 0;
			while (i < this.allyUnits.size()) {
				Unit u = (Unit) this.allyUnits
						.elementAt(i);
				if (e.distanceTo(u) <= e.move) {
					candidates.addElement(u);
				}
				++i;
			}
		}
		return this.selectEnemy(e, candidates);
	}

	private void enemyEnd() {
		this.endTurn(2);
	}

	/**
	 * Damage relative to the defender's maxHp, weighted by the class column and doubled when the
	 * hit would kill: 8 damage, weight 3, maxHp 20 scores 24 / 20 = 1 at full hp, but 48 / 20 = 2
	 * when the defender has 6 hp left.
	 */
	private int targetScore(Unit attacker, Unit defender) {
		int damage = attacker.estimateDamage(defender, false);
		int factor = 1;
		if (defender.hp - damage <= 0) {
			factor = 2;
		}
		return damage * this.unitBonus(defender) * factor / defender.maxHp;
	}

	/**
	 * 选择造成伤害最大的敌人进行攻击
	 * @param att
	 * 攻击者
	 * @param en
	 * 待选的防御者
	 */
	private Unit selectEnemy(Unit att, Vector en) {
		if (en == null) {
			return null;
		}
		Unit best = null;
		int bestScore = 0;
		int i = 0;
		while (i < en.size()) {
			Unit u = (Unit) en.elementAt(i);
			int score = this.targetScore(att, u);
			// With bestScore starting at 0 and the test being >=, ties go to the later unit and a
			// zero score is still chosen; null comes back only for an empty list.
			if (score >= bestScore) {
				bestScore = score;
				best = u;
			}
			++i;
		}
		return best;
	}

	/**
	 * turn 1 ends the player's phase by refreshing the enemies and entering state 20; turn 2 ends
	 * the enemy phase, counts a new turn, refreshes allies and moves the cursor to a ready ally.
	 * Each side is reset only as its own phase begins, together with applyTerrain for the tile it
	 * stands on.
	 */
	private void endTurn(int turn) {
		if (turn == 1) {
			this.applyUnitState(2);
			this.state = 20;
			return;
		}
		if (turn != 2) {
			return;
		}
		this.turnCount = (this.turnCount + 1);
		this.applyUnitState(1);
		this.selectNextUnit();
		this.state = 1;
	}

	/**
	 * side 1 refreshes allies and side 2 enemies; other values do nothing.
	 */
	private void applyUnitState(int side) {
		if (side == 1) {
			int i = 0;
			while (i < this.allyUnits.size()) {
				Unit u = (Unit) this.allyUnits
						.elementAt(i);
				u.resetTurn();
				u.applyTerrain(this.level.getTileValue(u.tileX,
						u.tileY));
				++i;
			}
		}
		if (side == 2) {
			int i = 0;
			while (i < this.enemyList.size()) {
				Unit u = (Unit) this.enemyList
						.elementAt(i);
				u.resetTurn();
				u.applyTerrain(this.level.getTileValue(
						u.tileX, u.tileY));
				++i;
			}
			return;
		}
	}

	/**
	 * Evaluates one condition from its type and argument bytes: 1 always; 2 when battleResult
	 * equals b[0]; 3 once turnCount reaches b[0]; 4 when no deployed living unit has id b[0], also
	 * true if it was never deployed; 5 a unit's settled tile inside a rectangle; 6 a unit's maxHp
	 * at most b[1]. Unknown types are false.
	 */
	private boolean checkTrigger(byte type, byte[] b) {
		switch (type) {
		case 1: {
			return true;
		}
		case 2: {
			if (this.battleResult == b[0]) {
				return true;
			}
			return false;
		}
		case 3: {
			if (this.turnCount >= b[0]) {
				return true;
			}
			return false;
		}
		case 4: {
			int i = 0;
			while (i < this.allyUnits.size()) {
				Unit u = (Unit) this.allyUnits
						.elementAt(i);
				if (u.id == b[0]
						&& !u.isDead()) {
					return false;
				}
				++i;
			}
			int j = 0;
			while (j < this.enemyList.size()) {
				Unit u = (Unit) this.enemyList
						.elementAt(j);
				if (u.id == b[0]
						&& !u.isDead()) {
					return false;
				}
				++j;
			}
			return true;
		}
		case 5: {
			// The rectangle has its corner at b[1], b[2] and size b[3] by b[4], exclusive at the
			// far edges: b = {-1, 3, 4, 2, 2} matches any ally settled at x 3 or 4 and y 4 or 5.
			// With another b[0], only the first unit with that id, allies before enemies, is
			// tested.
			if (b[0] == -1) {
				int i = 0;
				while (i < this.allyUnits.size()) {
					Unit u = (Unit) this.allyUnits
							.elementAt(i);
					if (u.settledX >= b[1]
							&& u.settledY >= b[2]
							&& u.settledX < b[1] + b[3]
							&& u.settledY < b[2] + b[4]) {
						return true;
					}
					++i;
				}
				return false;
			}
			int i = 0;
			while (i < this.allyUnits.size()) {
				Unit u = (Unit) this.allyUnits
						.elementAt(i);
				if (u.id == b[0]) {
					if (u.settledX >= b[1]
							&& u.settledY >= b[2]
							&& u.settledX < b[1] + b[3]
							&& u.settledY < b[2] + b[4]) {
						return true;
					}
					return false;
				}
				++i;
			}
			int j = 0;
			while (j < this.enemyList.size()) {
				Unit u = (Unit) this.enemyList
						.elementAt(j);
				if (u.id == b[0]) {
					if (u.settledX >= b[1]
							&& u.settledY >= b[2]
							&& u.settledX < b[1] + b[3]
							&& u.settledY < b[2] + b[4]) {
						return true;
					}
					return false;
				}
				++j;
			}
			return false;
		}
		// Only the first unit with id b[0], allies before enemies, is tested; a missing id is
		// false.
		case 6: {
			int i = 0;
			while (i < this.allyUnits.size()) {
				Unit u = (Unit) this.allyUnits
						.elementAt(i);
				if (u.id == b[0]) {
					if (u.maxHp <= b[1]) {
						return true;
					}
					return false;
				}
				++i;
			}
			int j = 0;
			while (j < this.enemyList.size()) {
				Unit u = (Unit) this.enemyList
						.elementAt(j);
				if (u.id == b[0]) {
					if (u.maxHp <= b[1]) {
						return true;
					}
					return false;
				}
				++j;
			}
			return false;
		}
		}
		return false;
	}

	/**
	 * Every condition must hold; a trigger with no conditions passes, and a null slot, a trigger
	 * already used, never does.
	 */
	private boolean allConditionsMet(Trigger e) {
		if (e == null) {
			return false;
		}
		int i = 0;
		while (i < e.conditionTypes.length) {
			if (!this.checkTrigger(e.conditionTypes[i],
					e.conditionArgs[i])) {
				return false;
			}
			++i;
		}
		return true;
	}

	/**
	 * With no active trigger, the first whose conditions hold becomes curTrg and its slot is
	 * nulled so it fires once; the recursive call starts its actions in the same frame. With an
	 * active trigger, actions run one by one in array order, each marked -1 once run, for as long
	 * as noevent stays true. An action that opens a dialogue, message, move, flash or fight clears
	 * noevent, pausing the loop until that state hands control back; the trigger ends when
	 * isFinished reports it.
	 */
	private void runTriggers() {
		if (this.triggers == null) {
			return;
		}
		if (this.curTrg == null) {
			int i = 0;
			while (i < this.triggers.length) {
				if (this.allConditionsMet(this.triggers[i])) {
					this.curTrg = this.triggers[i];
					this.triggers[i] = null;
					this.runTriggers();
					return;
				}
				++i;
			}
		} else {
			while (this.noevent) {
				if (this.curTrg.isFinished()) {
					this.curTrg = null;
					return;
				}
				int i = 0;
				while (i < this.curTrg.actionTypes.length) {
					if (this.curTrg.actionTypes[i] != -1) {
						this.runTriggerAction(this.curTrg.actionTypes[i],
								this.curTrg.actionArgs[i]);
						this.curTrg.actionTypes[i] = -1;
						break;
					}
					++i;
				}
			}
		}
	}

	/**
	 * Carries out one action from its type and argument bytes. Actions 3, 5, 8 and 9 save the
	 * current state in returnState, clear noevent and switch to a state that later restores both;
	 * 6 does the same through a scripted fight. Type -2 only sets noevent.
	 */
	private void runTriggerAction(byte type, byte[] b) {
		switch (type) {
		case 1: {
			// The argument bytes are not in parameter order: b[9] is the hit frame, and b[6],
			// b[7], b[8] are aiMode, level and side.
			this.addUnit(b[0], b[1], b[2],
					b[3], b[4], b[5], b[9],
					b[6], b[7], b[8], this.sprites);
			return;
		}
		case 2: {
			this.deployUnit(b[0], b[1],
					b[2], b[3]);
			this.refreshUnits();
			return;
		}
		case 3: {
			char[] cs = this.findScriptLine(b[0],
					b[1]);
			this.dlgBox.setText(cs);
			this.noevent = false;
			this.returnState = this.state;
			this.state = 80;
			return;
		}
		case 4: {
			Unit u = this.findUnit(b[0]);
			if (u != null) {
				u.aiMode = (b[1]);
				return;
			}
			break;
		}
		case 5: {
			// Adds signed byte deltas to the unit's stats, b[3] raising both maxHp and current hp;
			// b[8] of 1 or 0 sets abilityOn and other values leave it. A message naming the unit
			// is then shown in state 81.
			Unit u = this.findUnit(b[0]);
			u.rank += b[1];
			u.luck += b[2];
			u.maxHp += b[3];
			u.hp += b[3];
			u.attack += b[4];
			u.magic += b[5];
			u.agility += b[6];
			u.exp += b[7];
			if (b[8] == 1) {
				u.abilityOn = (true);
			} else if (b[8] == 0) {
				u.abilityOn = (false);
			}
			u.refreshAttributes(false);
			this.stringBox.setText(new StringBuffer(u.name).append("能力增加").toString()
					.toCharArray());
			this.noevent = false;
			this.returnState = this.state;
			this.state = 81;
			return;
		}
		case 6: {
			this.returnState = this.state;
			this.state = 60;
			this.pairCombat = true;
			Unit first = this.findUnit(b[0]);
			// The first unit's side decides who started: rosters hold only sides 1 and 2. The second
			// id names the other party.
			this.initiator = first.side;
			this.attacker = first;
			this.defender = this.findUnit(b[1]);
			this.prepareCombat();
			return;
		}
		case 7: {
			if (b[0] == 1) {
				this.battleResult = 1;
				return;
			}
			if (b[0] == 0) {
				this.battleResult = 0;
				return;
			}
			break;
		}
		case 8: {
			// Walks the named unit to b[1], b[2] with the camera on it; state 82 waits for the
			// arrival.
			this.attacker = this.findUnit(b[0]);
			this.focusUnit(this.attacker);
			this.targetX = b[1];
			this.targetY = b[2];
			this.attacker.configureMove(1000, false);
			this.attacker.moveTo(this.targetX, this.targetY);
			this.noevent = false;
			this.returnState = this.state;
			this.state = 82;
			return;
		}
		case 9: {
			this.evtStartX = b[0];
			this.evtStartY = b[1];
			this.evtWidth = b[2];
			this.evtHeight = b[3];
			// evtTime is b[4] times 10 frames; at about 100 ms per frame, b[4] of 3 gives 30
			// frames, roughly 3 seconds. The camera centres on the rectangle's middle: start 4
			// with width 3 centres on tile 5.
			this.evtTime = (b[4] * 1000 / 100);
			this.evtImage = b[5];
			this.evtSid = b[6];
			this.camera.centerOn(this.evtStartX
					+ this.evtWidth / 2, this.evtStartY
					+ this.evtHeight / 2);
			this.blinkOn = true;
			this.evtTimer = 0;
			this.blinkTimer = 0;
			this.noevent = false;
			this.returnState = this.state;
			this.state = 83;
			return;
		}
		case -2: {
			this.noevent = true;
			return;
		}
		}
	}

	/**
	 * Loads the initial trigger list and runs it at once, starting from no active trigger.
	 */
	private void loadInitTriggers() throws IOException {
		this.curTrg = null;
		this.triggers = Trigger.loadAll("/initTrg.trg");
		this.runTriggers();
	}

	private void loadScript(String path) throws IOException {
		InputStream stream = pakMain.openStream(path);
		DataReader reader = new DataReader(stream);
		int lineCount = Integer.parseInt(reader.nextLine());
		int scriptCount = Integer.parseInt(reader.nextLine());
		this.scriptIndex = new short[scriptCount][];
		this.dialogIndex = new short[scriptCount][];
		this.scriptList = new char[lineCount][];
		int line = 0;
		int i = 0;
		while (i < scriptCount) {
			String[] parts = DataReader.split(reader.nextLine(), ',');
			int scriptId = Integer.parseInt(parts[0]);
			int count = Integer.parseInt(parts[1]);
			this.scriptIndex[i] = new short[2];
			this.scriptIndex[i][0] = ((short) scriptId);
			this.scriptIndex[i][1] = ((short) i);
			this.dialogIndex[i] = new short[count];
			int j = 0;
			while (j < count) {
				this.dialogIndex[i][j] = ((short) line);
				this.scriptList[line] = reader.nextLine().toCharArray();
				++j;
				++line;
			}
			++i;
		}
		reader.close();
	}

	/**
	 * Creates a roster unit: side 1 joins playerUnits and side 2 otherUnits, and any other side is
	 * created and dropped. Roster units do not appear on the map until deployUnit places them.
	 */
	private void addUnit(int id, int nameIndex,
			int classIndex, int luck, int kind, int battleAnimId,
			int hitFrame, int aiMode, int unitLevel,
			int side, ImageBank icon) {
		Unit u = this.createUnit(id,
				nameIndex, classIndex, luck, kind, battleAnimId,
				hitFrame, aiMode, unitLevel, side, icon,
				true);
		if (u.side == 1) {
			this.playerUnits.addElement(u);
			return;
		}
		if (u.side == 2) {
			this.otherUnits.addElement(u);
		}
	}

	/**
	 * The unit's position, stats and turn are reset even when its tile is already taken, but it is
	 * added to the active list only if the tile is free. Unit id 1 also pulls the view to itself.
	 */
	private void deployUnit(int id, int x,
			int y, int warNum) {
		Unit u = this.findRosterUnit(id);
		if (u == null) {
			return;
		}
		u.tileX = ((byte) x);
		u.tileY = ((byte) y);
		u.settledX = (u.tileX);
		u.settledY = (u.tileY);
		u.warValue = warNum;
		u.warValueMax = warNum;
		u.hp = (u.maxHp);
		u.resetTurn();
		if (this.level.getUnit(u.tileX,
				u.tileY) != null) {
			return;
		}
		if (u.side == 1) {
			this.allyUnits.addElement(u);
		} else if (u.side == 2) {
			this.enemyList.addElement(u);
		}
		if (u.id != 1) {
			return;
		}
		this.focusUnit(u);
	}

	/**
	 * Searches the player roster, then the other roster, and returns the first id match or null;
	 * deployed units are the same objects taken from these rosters.
	 */
	private Unit findRosterUnit(int id) {
		int i = 0;
		while (i < this.playerUnits.size()) {
			Unit u = (Unit) this.playerUnits
					.elementAt(i);
			if (u.id == id) {
				return u;
			}
			++i;
		}
		int j = 0;
		while (j < this.otherUnits.size()) {
			Unit u = (Unit) this.otherUnits
					.elementAt(j);
			if (u.id == id) {
				return u;
			}
			++j;
		}
		return null;
	}

	/**
	 * Same lookup as findRosterUnit: player roster first, then the other roster, first id match or
	 * null.
	 */
	private Unit findUnit(int id) {
		int i = 0;
		while (i < this.playerUnits.size()) {
			Unit u = (Unit) this.playerUnits
					.elementAt(i);
			if (u.id == id) {
				return u;
			}
			++i;
		}
		int j = 0;
		while (j < this.otherUnits.size()) {
			Unit u = (Unit) this.otherUnits
					.elementAt(j);
			if (u.id == id) {
				return u;
			}
			++j;
		}
		return null;
	}

	/**
	 * Reads a class count, then one comma-separated row per class of attrCount integers; columns 0
	 * to 15 feed the Unit constructor in newUnit and column 16 is the weight read by unitBonus. A
	 * row with fewer fields throws.
	 */
	private void loadAttr(String path) throws IOException {
		InputStream stream = pakData.openStream(path);
		DataReader reader = new DataReader(stream);
		this.classCount = Integer.parseInt(reader.nextLine());
		this.attrTable = new int[this.classCount][];
		int i = 0;
		while (i < this.classCount) {
			String[] parts = DataReader.split(reader.nextLine(), ',');
			this.attrTable[i] = new int[this.attrCount];
			int j = 0;
			while (j < this.attrCount) {
				this.attrTable[i][j] = Integer
						.parseInt(parts[j]);
				++j;
			}
			++i;
		}
		reader.close();
	}

	/**
	 * One name per line after the count; a unit's nameIndex indexes this array.
	 */
	private void loadNames(String path) throws IOException {
		InputStream stream = pakData.openStream(path);
		DataReader reader = new DataReader(stream);
		this.nameCount = Integer.parseInt(reader.nextLine());
		this.nameList = new String[this.nameCount];
		int i = 0;
		while (i < this.nameCount) {
			this.nameList[i] = reader.nextLine();
			++i;
		}
		reader.close();
	}

	/**
	 * The first field of each row is skipped and the next terrCellCount fields are stored, so a
	 * row needs at least seven fields.
	 */
	private void loadTerr(String path) throws IOException {
		InputStream stream = pakData.openStream(path);
		DataReader reader = new DataReader(stream);
		this.terrCount = Integer.parseInt(reader.nextLine());
		this.terrTable = new int[this.terrCount][];
		int i = 0;
		while (i < this.terrCount) {
			String[] parts = DataReader.split(reader.nextLine(), ',');
			this.terrTable[i] = new int[this.terrCellCount];
			int j = 0;
			while (j < this.terrCellCount) {
				this.terrTable[i][j] = Integer
						.parseInt(parts[j + 1]);
				++j;
			}
			++i;
		}
		reader.close();
	}

	/**
	 * Newly created units start with zero war values.
	 */
	private Unit createUnit(int id, int nameIndex, int classIndex,
			int luck, int kind, int battleAnimId, int hitFrame,
			int aiMode, int unitLevel, int side, ImageBank icon,
			boolean autoCombat) {
		return this.newUnit(id,
				nameIndex, classIndex, luck, kind, battleAnimId, hitFrame,
				aiMode, unitLevel, side, icon, 0,
				0, autoCombat);
	}

	/**
	 * Takes the name from nameList and the 16 base values from the class row, so both indexes must
	 * be within the loaded tables.
	 */
	private Unit newUnit(int id, int nameIndex, int classIndex,
			int luck, int kind, int battleAnimId, int hitFrame,
			int aiMode, int unitLevel, int side,
			ImageBank icon, int warValue, int warValueMax,
			boolean autoCombat) {
		return new Unit(id, nameIndex, this.nameList[nameIndex],
				classIndex, luck, kind, battleAnimId, aiMode,
				unitLevel, side, icon, this.attrTable[classIndex][0],
				this.attrTable[classIndex][1], this.attrTable[classIndex][2],
				this.attrTable[classIndex][3], this.attrTable[classIndex][4],
				this.attrTable[classIndex][5], this.attrTable[classIndex][6],
				this.attrTable[classIndex][7], this.attrTable[classIndex][8],
				this.attrTable[classIndex][9], this.attrTable[classIndex][10],
				this.attrTable[classIndex][11], this.attrTable[classIndex][12],
				this.attrTable[classIndex][13], this.attrTable[classIndex][14],
				this.attrTable[classIndex][15], warValue, warValueMax,
				hitFrame, autoCombat);
	}

	/**
	 * Rebuilds a saved player unit as side 1 with aiMode 0 and autoCombat off, overwrites the
	 * class defaults with the saved attack, agility, maxHp, magic and exp, starts it at full hp
	 * and sets both rank and level to the saved level before refreshStats.
	 */
	private Unit createUnitWithStats(int id, int nameIndex,
			int classIndex, int luck, int kind, int battleAnimId,
			int hitFrame, int unitLevel, ImageBank icon, int attack,
			int agility, int maxHp, int magic, int exp) {
		Unit u = this.createUnit(id,
				nameIndex, classIndex, luck, kind, battleAnimId, hitFrame,
				0, unitLevel, 1, icon, false);
		u.attack = ((short) attack);
		u.agility = ((short) agility);
		u.maxHp = ((short) maxHp);
		u.hp = ((short) maxHp);
		u.magic = ((short) magic);
		u.rank = ((byte) unitLevel);
		u.level = ((byte) unitLevel);
		u.exp = ((short) exp);
		u.refreshStats();
		return u;
	}

	private char[] findScriptLine(int index, int rowIndex) {
		int i = 0;
		while (i < this.scriptIndex.length) {
			if (this.scriptIndex[i][0] == index) {
				return this.scriptList[this.dialogIndex[this.scriptIndex[i][1]][rowIndex]];
			}
			++i;
		}
		return null;
	}

	/**
	 * Maps a key code to the index of the first keyTable row listing it, or -1. The states read
	 * rows 0 to 3 as up, down, left and right, 4 as confirm and 5 as back. Code 0 returns early,
	 * so the rows holding only 0 never match.
	 */
	private int keyToDirection(int keyCode) {
		if (keyCode == 0) {
			return -1;
		}
		int row = 0;
		while (row < this.keyTable.length) {
			int col = 0;
			while (col < this.keyTable[row].length) {
				if (this.keyTable[row][col] == keyCode) {
					return row;
				}
				col = (col + 1);
			}
			row = (row + 1);
		}
		return -1;
	}

	/**
	 * 写入玩家单位信息
	 * @param u
	 * 待写入的玩家单位对象
	 * @param out
	 * 数据出口流
	 * @throws IOException
	 */
	private static void writeUnit(Unit u, DataOutputStream out)
			throws IOException {
		// Each unit takes 8 single bytes and 5 shorts, 18 bytes in all, in the order readUnit
		// reads them, so both must change together. writeByte keeps the low 8 bits and readByte
		// sign-extends, so byte fields round-trip only within -128 to 127.
		out.writeByte(u.id);
		out.writeByte(u.nameIndex);
		out.writeByte(u.classIndex);
		out.writeByte(u.luck);
		out.writeByte(u.kind);
		out.writeByte(u.battleAnimId);
		out.writeByte(u.hitFrame);
		out.writeByte(u.level);
		out.writeShort(u.attack);
		out.writeShort(u.agility);
		out.writeShort(u.maxHp);
		out.writeShort(u.magic);
		out.writeShort(u.exp);
	}

	/**
	 * values[7] is the saved level and becomes unitLevel; values[8] to [12] are the saved stats.
	 */
	private Unit readUnit(DataInputStream input) throws IOException {
		int[] values = new int[13];
		int index = 0;
		int i = 0;
		while (i < 8) {
			values[index] = input.readByte();
			++i;
			++index;
		}
		int j = 0;
		while (j < 5) {
			values[index] = input.readShort();
			++j;
			++index;
		}
		return this.createUnitWithStats(values[0],
				values[1], values[2], values[3], values[4], values[5], values[6], values[7], sprites,
				values[8], values[9], values[10], values[11], values[12]);
	}

	/**
	 * 将游戏资料存档
	 * @throws IOException
	 */
	private void saveGame() throws IOException {
		this.hasSave = true;
		// The size is only an initial capacity; the stream grows as needed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(
				2 + this.playerUnits.size() * 16);
		DataOutputStream out = new DataOutputStream(bytes);
		// The stored stage is the one after the current, capped at 5, because saving is offered
		// after a win: saving after stage 3 stores 4.
		int nextStage = this.stageID + 1;
		if (nextStage > 5) {
			nextStage = 5;
		}
		out.writeByte(nextStage);
		out.writeByte(this.playerUnits.size());
		int i = 0;
		while (i < this.playerUnits.size()) {
			writeUnit(
					(Unit) this.playerUnits
							.elementAt(i),
					out);
			++i;
		}
		out.close();
		byte[] data = bytes.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore(
					"author_s", true);
			// The first record is added when the store is empty and overwritten afterwards, so
			// only one save exists. Record store errors are printed and ignored, with hasSave
			// already set.
			if (store.getNumRecords() < 1) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * With no record, hasSave becomes false and the stage and roster are left as they were.
	 * Otherwise the stage byte and unit count are read and the roster is replaced by the saved
	 * units.
	 */
	private void loadGame() throws IOException {
		byte[] data = null;
		try {
			RecordStore store = RecordStore
					.openRecordStore("author_s", true);
			if (store.getNumRecords() < 1) {
				this.hasSave = false;
				store.closeRecordStore();
				return;
			}
			this.hasSave = true;
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bytes);
		this.stageID = input.readByte();
		byte count = input.readByte();
		this.playerUnits.removeAllElements();
		int i = 0;
		while (i < count) {
			this.playerUnits.addElement(this
					.readUnit(input));
			++i;
		}
		input.close();
	}

	/**
	 * Builds the level for a stage from "/m_<stage>.map", so stage 3 reads "/m_3.map". Deployed
	 * lists, the enemy roster, the active trigger and turn data are reset while the player roster
	 * survives. The level's triggers are moved here and its own field cleared, and the camera is
	 * rebuilt for the map size with the cursor at 0, 0.
	 */
	private void loadMapData(int stageID) throws IOException {
		/* 恢复初始化sprite id */
		this.sprites.unloadImages(IDS_ATTACK);
		this.sprites.loadImages(new int[] { 0, 7, 9, 10 });
		this.allyUnits.removeAllElements();
		this.otherUnits.removeAllElements();
		this.enemyList.removeAllElements();
		this.curTrg = null;
		this.returnState = this.state = 1;
		String path = new StringBuffer("/m_").append(stageID)
				.append(".map").toString();
		this.battleResult = -1;
		this.turnCount = 1;
		this.level = new TileMap(pakMain, this);
		this.level.load(path);
		this.level.initUnits();
		this.triggers = this.level.triggers;
		this.level.triggers = null;
		// Unit.setup receives the loaded level, so it must follow level.load.
		Unit.setup(this.level, this.spanCount, 8);
		this.refreshUnits();
		this.camera = new Camera(this.level.width,
				this.level.height,
				this.level.tileWidth,
				this.level.tileHeight, 0, 0, SCR_W, SCR_H, 8);
		this.cursorX = 0;
		this.cursorY = 0;
	}

	/**
	 * Advances and loads the next map; past stage 5 it stays on 5 and reloads it.
	 */
	private void nextStage() throws IOException {
		++this.stageID;
		if (this.stageID > 5) {
			this.stageID = 5;
		}
		this.loadMapData(this.stageID);
		this.returnState = (this.state = 1);
	}

	/**
	 * Entry index 1, continue, is flagged from hasSave, and the selection returns to the first
	 * entry.
	 */
	private void showTitleMenu() {
		if (this.hasSave) {
			this.titleMenu.setFlag(1, true);
		} else {
			this.titleMenu.setFlag(1, false);
		}
		this.titleMenu.selectFirst();
		this.state = 92;
	}
}
