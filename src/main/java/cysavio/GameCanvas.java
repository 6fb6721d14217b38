/*
 * Runs a single-screen action game: a worker thread started by beginGame calls tick whenever more
 * than 100 ms have passed, tick steps gameState through loading (0 to 3), play (4, 9, 10), scoring
 * (6) and end screens (7, 8), and paint draws each state and itself moves state 5 on. enterLevel
 * expands the levelActors triples into parallel per-actor arrays that the update, attack and
 * drawing methods share. Keys only record the held action; updatePlayer acts on it in the next
 * tick, moveTowards picks per-tick deltas, and moveSprite applies and clamps them. STATE_TEXT
 * stops ticking while the soft keys page through text.
 */
package cysavio;

import app.scores.PagedTextCanvas;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Gates keyPressed: while false, every key is ignored. beginGame, showStoryText and showText
	 * set it. finishLevel, drawLevelComplete, the end screens and an inactive player in drawScene
	 * clear it.
	 */
	private boolean inputEnabled;
	/**
	 * Counts contacts from kind 1 groups in attackGroup. Damage is applied only once it reaches 4,
	 * and then it restarts at 0, so a swarm hurts the player on every fourth contact.
	 */
	private byte shotStreak;
	private byte weaponSlot = 9;
	/**
	 * Text pager state: showText splits a text into pageLines[page][line] and sets pageCount and
	 * lineHeight; paint draws page pageIndex, and keyPressed moves it forward.
	 */
	private int pageIndex;
	private int pageCount;
	private int lineHeight;
	private String[][] pageLines;
	/**
	 * Slot in players last started by playTrack. setPaused prefetches it again on resume, and
	 * drawScene restarts it when it falls back to PREFETCHED. Because it is static, every canvas
	 * instance shares it.
	 */
	public static int currentTrack;
	public static final int VIEW_WIDTH = 128;
	public static final int VIEW_HEIGHT = 128;
	private static final int TEN = 10;
	private static final int ONE_A = 1;
	private static final int ONE_B = 1;
	public static final int ZERO = 0;
	public static final int COLOR_WHITE = 0xFFFFFF;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_MENU = 2;
	public static final int STATE_TEXT = 3;
	/**
	 * commandAction tells commands apart by identity, so commands with the same label, such as the
	 * several built from GameStrings.emptyText, still lead to different actions.
	 */
	public static final Command okCommand = new Command(GameStrings.emptyText, Command.OK, 0);
	public static final Command backCommand = new Command(GameStrings.selectLabel, Command.OK, 0);
	public static final Command weiterCommand = new Command("Weiter", Command.OK, 1);
	public static final Command emptyCommand = new Command("", Command.OK, 0);
	public static final Command skipCommand = new Command(GameStrings.skipLabel, Command.SCREEN, 0);
	public static final Command continueCommand = new Command(GameStrings.nextLabel, Command.OK, 0);
	public static final Command hideCommand = new Command(GameStrings.pauseLabel, Command.OK, 0);
	public static final Command restoreCommand = new Command(GameStrings.continueLabel, Command.OK, 0);
	public static final Command exitCommand = new Command(GameStrings.endLabel, Command.OK, 0);
	public static final Command startCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
	public static final Command retryCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
	public static final Command pauseCommand = new Command(GameStrings.doneLabel, Command.OK, 1);
	public static final Command nextLevelCommand = new Command(GameStrings.emptyText, Command.SCREEN, 1);
	public static final Command menuCommand = new Command(GameStrings.emptyText, Command.SCREEN, 1);
	public static final String ratPath = "/rat.png";
	public static final String batPath = "/bat.png";
	public static final String hydeLeftPath = "/hyde_L.png";
	public static final String hydeRightPath = "/hyde_R.png";
	public static final String wolfLeftPath = "/wolf_L.png";
	public static final String wolfRightPath = "/wolf_R.png";
	public static final String blastPath = "/blast.png";
	public static final String splatPath = "/splat.png";
	public static final String brideLeftPath = "/bride_L.png";
	public static final String brideRightPath = "/bride_R.png";
	public static final String pigmyLeftPath = "/pigmy_L.png";
	public static final String pigmyRightPath = "/pigmy_R.png";
	public static final String draculaLeftPath = "/dracula_L.png";
	public static final String draculaRightPath = "/dracula_R.png";
	public static final String vhPath = "/vh.png";
	public static final String healthPath = "/health.png";
	public static final String pistolPath = "/pistol.png";
	public static final String bowPath = "/bow.png";
	public static final String bowIconPath = "/bow.png";
	/**
	 * Indexed by levelIndex (0 to 34). Each entry picks a 56-byte block of /levels that holds a 7
	 * by 8 tile map, and loadLevelImages skips entry times 56 bytes to reach it. Several levels
	 * share a block; for example, levels 17 to 26 all read block 5 at offset 280.
	 */
	public static final int[] levelImageOffsets = {0, 10, 11, 1, 12, 13, 2, 14, 15, 3, 4, 16, 4, 17, 18, 4, 17, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 6, 19, 20, 19, 21, 8, 9, 9};
	public static final String moonPath = "/moon.png";
	public static final String cloudPath = "/cloud.png";
	public static final String finalPath = "/final.png";
	public static final int DELAY_MS_250 = 250;
	public static final int ZERO_B = 0;
	public static final byte LEVEL_LAST = 34;
	public static final byte ACTOR_0 = 0;
	public static final byte ACTOR_1 = 1;
	public static final byte ACTOR_2 = 2;
	public static final byte ACTOR_3 = 3;
	public static final byte ACTOR_4 = 4;
	public static final byte ACTOR_5 = 5;
	public static final byte ACTOR_6 = 6;
	public static final byte ACTOR_7 = 7;
	public static final byte ACTOR_8 = 8;
	public static final byte ACTOR_9 = 9;
	public static final byte ACTOR_10 = 10;
	public static final byte ANIM_0 = 0;
	public static final byte ANIM_1 = 1;
	public static final byte ANIM_2 = 2;
	public static final byte ANIM_3 = 3;
	public static final byte ANIM_4 = 4;
	public static final byte ANIM_5 = 5;
	public static final byte ANIM_6 = 6;
	public static final byte ANIM_7 = 7;
	public static final byte ANIM_8 = 8;
	public static final byte ANIM_9 = 9;
	public static final byte ANIM_10 = 10;
	public static final byte ANIM_11 = 11;
	public static final byte ANIM_12 = 12;
	public static final byte ANIM_13 = 13;
	public static final byte ANIM_14 = 14;
	public static final byte ANIM_15 = 15;
	public static final byte ANIM_16 = 16;
	public static final byte ANIM_17 = 17;
	public static final byte ANIM_18 = 18;
	public static final byte ANIM_19 = 19;
	public static final byte ANIM_20 = 20;
	public static final byte ANIM_21 = 21;
	public static final byte ANIM_22 = 22;
	public static final byte ANIM_23 = 23;
	public static final byte ANIM_24 = 24;
	public static final byte ANIM_25 = 25;
	public static final byte ANIM_26 = 26;
	public static final byte ANIM_27 = 27;
	public static final byte ANIM_28 = 28;
	public static final byte ANIM_29 = 29;
	public static final byte ANIM_30 = 30;
	public static final byte ANIM_31 = 31;
	public static final byte ANIM_32 = 32;
	public static final byte ANIM_33 = 33;
	public static final byte ANIM_34 = 34;
	public static final byte DIR_ONE = 1;
	public static final byte DIR_TWO = 2;
	public static final byte DIR_MINUS_ONE = -1;
	public static final byte SUB_0 = 0;
	public static final byte SUB_1 = 1;
	public static final byte SUB_2 = 2;
	public static final byte SUB_3 = 3;
	public static final byte SUB_4 = 4;
	public static final byte SUB_5 = 5;
	public static final byte SUB_6 = 6;
	public static final byte SUB_7 = 7;
	public static final byte SUB_8 = 8;
	public static final byte FRAME_0 = 0;
	public static final byte FRAME_1 = 1;
	public static final byte FRAME_2 = 2;
	public static final byte FRAME_3 = 3;
	public static final byte FRAME_MINUS_1 = -1;
	public static final byte TILE_0 = 0;
	public static final byte TILE_1 = 1;
	public static final byte TILE_2 = 2;
	public static final byte TILE_3 = 3;
	public static final byte TILE_4 = 4;
	public static final byte TILE_5 = 5;
	public static final byte TILE_6 = 6;
	public static final byte TILE_7 = 7;
	public static final byte TILE_8 = 8;
	public static final byte TILE_9 = 9;
	public static final byte TILE_10 = 10;
	public static final byte TILE_11 = 11;
	public static final byte TILE_12 = 12;
	public static final byte TILE_13 = 13;
	public static final byte TILE_14 = 14;
	public static final byte TILE_15 = 15;
	public static final byte TILE_16 = 16;
	public static final byte TILE_17 = 17;
	public static final byte TILE_18 = 18;
	public static final byte TILE_19 = 19;
	public static final byte ZERO_CS = 0;
	public static final byte ZERO_AH = 0;
	public static final byte CODE_1 = 1;
	public static final byte CODE_3 = 3;
	public static final byte CODE_2 = 2;
	public static final short SHORT_120 = 120;
	public static final int timeLimitMs = 10000;
	public static final int BIG_NUMBER = 9999999;
	// Each level row holds triples: actor kind, actor count, index of the first actor.
	public static final byte[][] levelActors = {{8, 1, 0, 8, 1, 1, 8, 1, 2}, {8, 1, 0, 8, 1, 1, 1, 5, 2},
			{0, 1, 0, 8, 1, 1, 8, 1, 2, 1, 5, 3}, {8, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 8, 1, 4},
			{0, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 1, 5, 4}, {8, 1, 0, 1, 5, 1, 1, 5, 6, 8, 1, 11, 8, 1, 12},
			{0, 1, 0, 8, 1, 1, 1, 5, 2, 1, 5, 7}, {8, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 8, 1, 4},
			{8, 1, 0, 1, 5, 1, 1, 5, 6, 8, 1, 11, 8, 1, 12, 8, 1, 13},
			{0, 1, 0, 1, 5, 1, 1, 5, 6, 8, 1, 11, 8, 1, 12, 8, 1, 13, 8, 1, 14}, {5, 1, 0, 1, 5, 1},
			{5, 1, 0, 5, 1, 1, 1, 5, 2}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3}, {2, 1, 0, 5, 1, 1},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 1, 5, 4}, {5, 1, 0, 5, 1, 1, 1, 5, 2, 1, 5, 7},
			{3, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 5, 1, 4}, {5, 1, 0, 1, 5, 1}, {5, 1, 0, 1, 5, 1, 1, 5, 6},
			{6, 1, 0, 1, 5, 1, 1, 5, 6}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3}, {5, 1, 0, 5, 1, 1, 1, 5, 2, 1, 5, 7},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8, 1, 5, 13},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8, 1, 5, 13}, {6, 1, 0, 1, 5, 1}, {4, 1, 0, 5, 1, 1, 5, 1, 2},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3}, {5, 1, 0, 5, 1, 1, 5, 1, 2, 1, 5, 3, 1, 5, 8},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 1, 5, 4, 1, 5, 9},
			{5, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 1, 5, 4, 1, 5, 9}, {4, 1, 0, 5, 1, 1, 5, 1, 2, 5, 1, 3, 5, 1, 4},
			{7, 1, 0}, {6, 1, 0, 8, 1, 1, 8, 1, 2, 8, 1, 3, 8, 1, 4, 8, 1, 5, 7, 1, 6}};
	public static final byte BYTE_12 = 12;
	public static final byte BYTE_30 = 30;
	/**
	 * Player animation sequences for AnimatedSprite. In each row the first entry's absolute value
	 * equals the number of frame entries after it; for example, {-4, 10, 9, 8, 9} has four.
	 * Methods pick rows by index, such as 0 and 11 in the resting branch of updatePlayer.
	 * reloadSprites puts this table back when the player turns back from the wolf sheets.
	 */
	public static final byte[][] vhMoves = {{1, 0}, {4, 1, 2, 3, 2}, {3, 4, 5, 0}, {5, 8, 8, 8, 9, 0}, {1, 9}, {1, 10},
			{4, 0, 6, 6, 0}, {1, 7}, {0}, {0}, {1, 11}, {-1, 11}, {-4, 10, 9, 8, 9}, {-3, 7, 6, 11},
			{-5, 3, 3, 3, 2, 11}, {-1, 2}, {-4, 11, 5, 5, 11}, {0}, {0}, {-1, 0}, {-1, 4}, {5, 8, 8, 8, 9, 0}, {1, 9},
			{1, 10}, {5, 6, 0, 6, 0, 7}, {-5, 3, 3, 3, 2, 11}, {-1, 2}, {-5, 5, 11, 5, 11, 4}, {2, 7, -1}, {-2, 4, -1}};
	public static final byte BYTE_10 = 10;
	public static final byte BYTE_16 = 16;
	/**
	 * enterLevel gives this table to kind 0 actors, together with the hyde sheets.
	 */
	public static final byte[][] hydeMoves = {{-1, 9}, {-4, 8, 9, 7, 9}, {-3, 6, 5, 9}, {-1, 2}, {-4, 9, 4, 4, 9},
			{-1, 3}, {-2, 1, 9}, {-3, 9, 0, 9}, {1, 0}, {4, 1, 0, 2, 0}, {3, 3, 4, 0}, {1, 7}, {4, 0, 5, 5, 0}, {1, 6},
			{2, 8, 9}, {3, 0, 9, 0}};
	public static final byte ANIM_DELAY_NONE = 4;
	public static final byte ANIM_DELAY_FAST = 4;
	/**
	 * enterLevel gives this table to kind 1 actors, which draw with the rat sheet.
	 */
	public static final byte[][] marishkaMoves = {{1, 2}, {2, 2, 3}, {1, 0}, {2, 0, 1}};
	public static final byte BYTE_3 = 3;
	public static final byte BYTE_1 = 1;
	/**
	 * Kind 8 actors, which use the bat sheet, have this single sequence.
	 */
	public static final byte[][] batMoves = {{5, 0, 1, 0, 2, 0}};
	public static final byte BYTE_7 = 7;
	public static final byte BYTE_9 = 9;
	/**
	 * This is enterLevel's default table, so kinds 2 to 4, which use the bride sheets, animate
	 * with it.
	 */
	public static final byte[][] pigmyMoves = {{-2, 6, 5}, {-2, 4, 3}, {-3, 2, 2, 6}, {-1, 1}, {-1, 0}, {2, 0, 1},
			{2, 2, 3}, {3, 4, 4, 0}, {1, 5}};
	public static final byte BYTE_5 = 5;
	public static final byte BYTE_7_B = 7;
	/**
	 * enterLevel gives this table to kind 5 actors, which draw with the pigmy sheets.
	 */
	public static final byte[][] wolfMoves = {{-2, 4, 3}, {-2, 2, 1}, {-2, 3, 3}, {2, 4, 4}, {2, 0, 1}, {2, 2, 3},
			{2, 1, 1}};
	public static final byte BYTE_6 = 6;
	public static final byte BYTE_16_B = 16;
	/**
	 * enterLevel gives this table to kind 6 actors with the wolf sheets, and reloadSprites gives
	 * it to the player when transformed.
	 */
	public static final byte[][] bridePathMoves = {{-4, 2, 1, 0, 2}, {-1, 5}, {-2, 3, 3}, {-1, 4}, {-1, 4},
			{4, 3, 4, 5, 3}, {1, 0}, {2, 2, 2}, {1, 1}, {1, 1}, {-1, 0}, {-5, 3, 0, 3, 0, 4}, {1, 5},
			{5, 2, 5, 2, 5, 1}, {-2, 4, -1}, {2, 1, -1}};
	public static final byte BYTE_11 = 11;
	public static final byte BYTE_10_B = 10;
	/**
	 * Sequences for kind 7 actors.
	 */
	public static final byte[][] draculaMoves = {{-4, 10, 9, 8, 7}, {-2, 6, 5}, {-1, 0}, {-2, 4, 4}, {4, 2, 2, 1, 1},
			{1, 3}, {4, 0, 1, 2, 3}, {2, 4, 5}, {1, 10}, {2, 6, 6}};
	/**
	 * Player spawn point that placePlayer uses on the first placement and on level 10.
	 */
	public static final short[] startX = {10};
	public static final short[] startY = {81};
	/**
	 * Twelve clock positions clockwise from straight up, about 5 px long; longHandOffsets is the same
	 * at about 6 px.
	 */
	public static final byte[][] shortHandOffsets = {{0, -5}, {2, -4}, {4, -2}, {5, 0}, {4, 2}, {2, 4}, {0, 5}, {-2, 4},
			{-4, 2}, {-5, 0}, {-4, -2}, {-2, -4}};
	public static final byte[][] longHandOffsets = {{0, -6}, {3, -5}, {5, -3}, {6, 0}, {5, 3}, {3, 5}, {0, 6}, {-3, 5},
			{-5, 3}, {-6, 0}, {-5, -3}, {-3, -5}};
	public static final int INT_0 = 0;
	public static final int INT_1 = 1;
	public static final int INT_2 = 2;
	public static final int INT_3 = 3;
	public static final int INT_4 = 4;
	public static final int INT_5 = 5;
	public static final int INT_6 = 6;
	public static final int INT_7 = 7;

	CysaVioMidlet midlet = null;
	private Display display = null;
	private Timer timer = null;
	/**
	 * Decides what keys and paint do: STATE_TEXT pages text and stops ticking, STATE_PLAY lets
	 * keys drive the player, and STATE_MENU is set by keyPressed when the closing text of a game
	 * is dismissed.
	 */
	byte screenState = STATE_IDLE;
	Command endCommand = null;
	Command resumeCommand = null;
	/**
	 * Loop flag for run. endGame, shutdown and the exit paths clear it, which ends the worker
	 * thread after its current pass.
	 */
	boolean running = true;
	boolean paused = false;
	private PagedTextCanvas loadingScreen;
	/**
	 * Seven track slots filled by loadCoreImages. Slots 1, 3 and 6 hold the same Player objects as
	 * slots 0, 2 and 4, so stopping one slot also stops its alias.
	 */
	Player[] players = null;
	boolean continueRequested = false;
	boolean skipRequested = false;
	boolean commandPending = false;
	/**
	 * Set on a key press during play. It is cleared on release or after one-shot actions, so
	 * updatePlayer keeps walking while a direction is held but fires only once per press.
	 */
	boolean keyHeld = false;
	/**
	 * Latest result of getGameAction: a Canvas game action, or the raw key code for the digit
	 * keys.
	 */
	int gameAction = 0;
	long keyDownTime = 0L;
	long keyHeldTime = 0L;
	long keyRepeatDelay;
	long keyRepeatTimer;
	public Image ratImage;
	public Image batImage;
	public Image hydeLeftImage;
	public Image hydeRightImage;
	public Image wolfLeftImage;
	public Image wolfRightImage;
	public Image pigmyLeftImage;
	public Image pigmyRightImage;
	public Image brideLeftImage;
	public Image brideRightImage;
	public Image draculaLeftImage;
	public Image draculaRightImage;
	private Image moonImage;
	private Image cloudImage;
	public Image vhLeftImage;
	public Image vhRightImage;
	private Image blastImage;
	private Image splatImage;
	private Image bowImage;
	/**
	 * Indexed by pickup slot: 0 health, 1 pistol, 2 bow. panels, panelOn and panelTimers use the
	 * same slot numbers.
	 */
	private Image[] pickupImages;
	/**
	 * 128 by 112 background that holds the level's 8 by 7 tiles of 16 px. drawScene draws it below
	 * the 16-px HUD strip.
	 */
	public Image buffer;
	/**
	 * Hit flash that hitTarget places on the first actor of the struck row.
	 */
	private AnimatedSprite splatSprite;
	/**
	 * Per-actor sprites. They and every actor array below are rebuilt together in enterLevel with
	 * actorCount entries, indexed by actor number.
	 */
	public AnimatedSprite[] actors;
	public AnimatedSprite player;
	private ImageWindow blastWindow;
	private ImageWindow bowIcon;
	private ImageWindow pistolIcon;
	private ImageWindow[] panels;
	private ImageWindow moonWindow;
	private ImageWindow cloudWindow;
	private ImageWindow cloudWidget;
	/**
	 * Which GameStrings.loadingFrames entry the loading screen shows; nextLevelCommand cycles it
	 * through 0 to 3.
	 */
	private int loadingIndex = 0;
	private Random random = new Random();
	/**
	 * Starts at -1, and tick adds 1 after each tick, so the first tick sees 0. It paces blinking
	 * and the every-nth-tick updates.
	 */
	private int tickCount;
	private byte levelIndex;
	/**
	 * Row index into the GameConfig tables livesByDifficulty, pickupModes, enemyDamage and
	 * healAmount.
	 */
	private byte difficulty;
	private long levelScore;
	private long totalScore;
	/**
	 * Level time per level index. updateGame adds the tick's elapsed value, which run always
	 * passes as 10, so each tick counts 10 whatever the real interval. finishLevel reads it as
	 * milliseconds.
	 */
	private long[] levelTimes = new long[35];
	/**
	 * Phase driven by tick and paint: 0 reset, 1 load, 2 place player, 3 start, 4 play, 5 level
	 * done, 6 score, 7 end, 8 final banner, 9 enemies cleared with the right edge open, 10 set in
	 * the boss sequence.
	 */
	private byte gameState = 0;
	private byte nextState;
	/**
	 * View rectangle. The constructor makes it the whole screen, so viewLeft and viewTop are 0.
	 */
	private int viewLeft;
	private int viewTop;
	private int viewW;
	private int viewH;
	private int halfW;
	private int halfH;
	private int screenW;
	private int screenH;
	private int centerX;
	private int centerY;
	/**
	 * Becomes false when the last life is gone or the boss sequence starts. From then on,
	 * updatePlayer only drives the fade-out through scrollOut.
	 */
	private boolean playerActive;
	private byte animSeq;
	/**
	 * Remaining extra lives. It can go below 0 when the last one is spent, and drawHud shows
	 * negative values as 0.
	 */
	private byte lives;
	private int playerX;
	private int playerY;
	private byte lastAction;
	/**
	 * X goal for the player's state-13 slide. setLastX sets it 20 px along the attacker's facing,
	 * and moveSprite moves it along when the player is clamped at a side.
	 */
	private int throwTargetX;
	/**
	 * Player movement per tick in px. moveSprite applies it when called with type -1.
	 */
	private short moveDX;
	private short moveDY;
	/**
	 * Player state for updatePlayer: 0 idle, 1 walking, 2 and 3 hit reaction, 5 after an attack, 9
	 * and 11 diagonal bow shots, 10 idle with lastAction 0 or 2, 13 knockback slide, 14 death
	 * animation, 15 transformation, 16 recovery after a slide.
	 */
	private byte playerState;
	/**
	 * Tick counters for player states 3, 16, 14 and 15. raiseTicks starts at 1 and goes back to 1
	 * after each transformation.
	 */
	private byte stepCounter;
	private byte hitTicks;
	private byte dieTicks;
	private byte raiseTicks;
	/**
	 * Counts paint calls while drawLevelComplete shows its banner.
	 */
	private byte levelCompleteTicks;
	/**
	 * Blink phase of the exit arrow in drawScene.
	 */
	private byte pulseFrame;
	/**
	 * Player health, 100 at full. Falling below 0 costs a life.
	 */
	private short health;
	private int healthBlocks;
	/**
	 * Consecutive enemy hits on the player. The third causes a knockback and resets it.
	 */
	private byte comboCount;
	/**
	 * Shots left for the weapon in pickupSlot. collectPickup fills it to 6 or 8, and throwWeapon
	 * spends one per shot.
	 */
	private byte ammo;
	/**
	 * 1 for the pistol and 2 for the bow. updateProjectile also passes it to hitTarget as the
	 * weapon index.
	 */
	private byte pickupSlot;
	/**
	 * Respawn counters per pickup slot, where -1 means idle. Slot 0 starts counting at once;
	 * throwWeapon starts slots 1 and 2 when ammo runs out.
	 */
	private int[] panelTimers = {0, -1, -1};
	/**
	 * True while the player uses the wolf sheets. It blocks shooting and weapon pickups and turns
	 * the melee weapon index into 3.
	 */
	private boolean transformed;
	private boolean[] panelOn = new boolean[3];
	/**
	 * Actors not yet killed or fled. enterLevel adds one per actor; deaths, escapes and
	 * whole-group kills subtract. Reaching 0 clears the level.
	 */
	private boolean[] actorAlive;
	private byte aliveEnemies;
	/**
	 * actorFlags hold 1 or 9 at random, and updateSwarm gives the leader's value to its followers
	 * as their variant.
	 */
	private byte[] actorFlags;
	/**
	 * actorCounters2 counts waiting ticks in state 4 and actorCounters counts recoil ticks in
	 * state 3. Both start at -1.
	 */
	private byte[] actorCounters2;
	private byte[] actorCounters;
	/**
	 * Respawn countdown for hidden actors in updateEnemyGroupB.
	 */
	private byte[] actorTimers;
	/**
	 * Leap phase counter for updateMonster state 7; it starts at -1.
	 */
	private byte[] actorHits;
	private byte[] actorKinds;
	/**
	 * Actor positions as set on the sprite offsets. updateProjectile and hitTarget aim at the
	 * point half a frame above actorY.
	 */
	private int[] actorX;
	private int[] actorY;
	/**
	 * Where each actor is heading. moveTowards compares against it, and moveSprite resets it to
	 * the clamped position at the edges.
	 */
	private int[] actorTargetX;
	private int[] actorTargetY;
	/**
	 * activeActor is the first actor of the row last struck, and activeIndex is that row's base
	 * index in levelActors. drawHud shows that enemy's name and health bar.
	 */
	private int activeActor;
	private int activeIndex;
	/**
	 * Per-tick movement of each actor. moveTowards sets it and moveSprite applies it.
	 */
	private short[] actorDX;
	private short[] actorDY;
	/**
	 * Per-actor behaviour state. -1 means absent (hidden, fled or waiting to respawn) and 14 means
	 * dead and already counted.
	 */
	private byte[] actorStates;
	private byte[] actorHealth;
	/**
	 * Starting health for kind 0, 5 and 6 actors. A fleeing kind 0 or 6 actor stores what it had
	 * left here, so the value carries into the next level.
	 */
	private byte savedHealth;
	private byte actorCount;
	/**
	 * The single shot in flight: [0] is -1 for none, 0 for pistol, 1 for bow; [1] and [2] hold its
	 * position; [3] and [4] hold its step per tick.
	 */
	private int[] projectile;
	/**
	 * hitCount and totalShots give the accuracy in hitPercent; killCount counts collected pickups
	 * (see collectPickup).
	 */
	private int hitCount;
	private int totalShots;
	private int hitPercent;
	private int killCount;
	/**
	 * Diagonal bow direction chosen on the first fire press; keyReleased clears it.
	 */
	private byte pendingAttack = 0;
	/**
	 * Set when the HUD must be redrawn; drawHud clears it after painting.
	 */
	private boolean dirtyFlag;
	private boolean levelStarted;
	private boolean needRedraw;
	/**
	 * Every assignment in this class stores false, so enterLevel always loads and updateGame
	 * always takes its main branch.
	 */
	private boolean levelReady;
	private byte longHandPos;
	private byte shortHandPos;
	private boolean finalTriggered;
	/**
	 * When true, actors past index 5 start hidden, and updateGame brings in actors 6, 7 and 8 as
	 * the count of living enemies falls.
	 */
	private boolean lowDetail;
	/**
	 * Set when the kind 7 actor escapes; drawGameOverPrompt then shows the game-over text.
	 */
	private boolean levelWon;
	/**
	 * Lets updateCloud switch the player between the normal and wolf sheets on levels 33 and 34.
	 */
	private boolean autoTransform;
	/**
	 * Fade-out bars: fadeStep is each bar's height and fadeY is where the lower bar starts.
	 * scrollOut grows them and drawBlackBars paints them.
	 */
	private int fadeStep;
	private int fadeY;
	/**
	 * bossDefeated is set when the kind 7 actor starts dying, cutsceneOn after pauseBriefly's
	 * wait, and cutsceneDone when the death animation ends or once drawScene sees cutsceneOn.
	 * Together they slow updates and lead to the fade-out.
	 */
	private boolean bossDefeated = false;
	private boolean cutsceneOn = false;
	private boolean cutsceneDone = false;
	private boolean textBlink = true;
	/**
	 * drawGameOverPrompt draws nothing until endGame sets this.
	 */
	private boolean gameOverFlag;
	private boolean unusedFlag = false;
	private boolean musicStopped = false;
	/**
	 * Counts drawTextLines calls so the banner can blink; setPaused and enterLevel reset it to 1.
	 */
	private int textFrame = 1;
	/**
	 * Story texts for showText. Each ends in a space, which showText needs to keep the last word.
	 */
	String introText = "Paris 1892...Mr. Hyde terrorisiert Paris...es ist Draculas Werk. Van Helsing, bring Dracula zur Strecke, aber stoppe zuvor Hyde! ";
	String winText = "Du hast Mr. Hyde besiegt. Nun musst Du Dracula finden und besiegen. Draculas Br\u00e4ute bringen Transylvanien in Unruhe, stoppe die Br\u00e4ute. Carl hat etwas, das Dir helfen k\u00f6nnte. Eine Armbrust mit Bolzen die in Weihwasser getaucht wurde...verwende sie \u00fcberlegt. ";
	String hintShoot = "... Du feuerst in die Richtung, die Du siehst - Carl. ";
	String hintRotate = "... Du kannst auch 1 oder 3 verwenden um dich zu drehen und zu schiessen - Carl. ";
	String marishkaText = "Du hast Marishka, aber Achtung, I rieche einen Hund, grossen Hund... WolfMan! ";
	String revolverHint = "... Verwende den Revolver, er feuert direkt in die Richtung in die du siehst - Carl. ";
	String biteText = "Mutig..... Hat er dich gebissen ?? Van Helsing, hat er dich gebissen ?? Du kommst Dracula n\u00e4her, aber vorsicht! ";
	String bittenText = "Du wurdest gebissen!WolfMan hat dich gebissen, Du musst das Gegenmittel vor dem 12ten Glockenschlag um Mitternacht finden. Das ist die einzige Heilung! ";
	String finalWinText = "Geschafft! Du hast die Welt vom \u00fcbelsten Teufel der Welt befreit...  Prinzessin Anna hat Dir das Gegenmittel verabreicht und Du bist wieder Mensch. Du hast Deine Alptr\u00e4ume besiegt und Deine Gedanken sind nun frei. ";
	String gameOverText = "Van Helsing! Du wurdest besiegt. Deine Alptr\u00e4ume gehen weiter .. Vielleicht sehen wir uns wieder. ";
	/**
	 * End-of-game flags read by keyPressed and endGame across calls. lastAttemptWon marks that the
	 * game-over text is showing, and finalFlag that the win text is. Being static, they outlive
	 * this canvas.
	 */
	static boolean lastAttemptWon = false;
	static boolean finalFlag = false;
	/**
	 * Key codes treated as the left and right soft keys.
	 */
	int softKeyLeftCode = -6;
	int softKeyRightCode = -7;
	/**
	 * updatePlayer sets this on transformation ticks without a frame step, and drawScene then
	 * shows "Umwandlung".
	 */
	private boolean transforming = false;
	/**
	 * Progress marker in placePlayer; it ends at 5.
	 */
	int stage = 0;

	/**
	 * Only stores settings and starting values. Images, windows and music come later from
	 * startLevel and from the loading states of tick. When ending is set, the game starts at level
	 * 34.
	 */
	public GameCanvas(CysaVioMidlet midlet, Display display, Command endCommand, Command resumeCommand, byte level,
			byte difficulty, boolean ending) {
		this.midlet = midlet;
		this.display = display;
		this.endCommand = endCommand;
		this.resumeCommand = resumeCommand;
		this.timer = new Timer();
		this.screenW = getWidth();
		this.screenH = getHeight();
		// The view is the whole screen, and centerX minus halfW is half the width minus half the
		// width, so viewLeft and viewTop come out 0.
		this.centerX = this.screenW / 2;
		this.centerY = this.screenH / 2;
		this.viewW = this.screenW;
		this.viewH = this.screenH;
		this.halfW = this.viewW / 2;
		this.halfH = this.viewH / 2;
		this.viewLeft = this.centerX - this.halfW;
		this.viewTop = this.centerY - this.halfH;
		// -1 marks a player that has never been placed; placePlayer then uses startX and startY.
		this.playerX = -1;
		this.playerY = -1;
		this.playerState = 0;
		this.animSeq = 9;
		this.stepCounter = 0;
		this.hitTicks = 0;
		this.dieTicks = 0;
		this.raiseTicks = 1;
		this.levelCompleteTicks = 0;
		if (ending) {
			this.levelIndex = 34;
		} else {
			this.levelIndex = level;
		}
		this.difficulty = difficulty;
		this.pulseFrame = 0;
		this.ammo = 0;
		this.savedHealth = 100;
		this.tickCount = -1;
		this.lastAction = -1;
		this.lowDetail = false;
		// resetLevel replaces this with GameConfig.livesByDifficulty.
		this.lives = 3;
		this.autoTransform = true;
		setCommandListener(this);
	}

	/**
	 * Runs when the system hides the canvas. Outside text screens it swaps the pause command for
	 * resume and exit and pauses the game, which stops the music.
	 */
	public void hideNotify() {
		if (this.screenState != STATE_TEXT) {
			removeCommand(hideCommand);
			addCommand(restoreCommand);
			addCommand(exitCommand);
			this.needRedraw = true;
			setPaused(true);
		}
	}

	/**
	 * Must run before beginGame starts ticking. It shows a loading screen, loads the shared images
	 * through loadCoreImages, and builds the windows that enterLevel, drawScene and drawHud use.
	 */
	public void startLevel() throws Exception {
		this.gameOverFlag = false;
		this.fadeStep = 0;
		this.fadeY = this.viewH;
		this.health = 100;
		this.loadingScreen = new PagedTextCanvas(null, null, null, null, GameStrings.loadingFrames[this.loadingIndex], false, null,
				null);
		this.loadingScreen.backgroundColor = 0;
		this.loadingScreen.foregroundColor = GameConfig.colorLight;
		this.display.setCurrent(this.loadingScreen);
		// The windows below are built from these images, so the images must be loaded first.
		loadCoreImages();
		this.playerActive = true;
		this.panels = new ImageWindow[3];
		byte[][] splatFrames = {{2, 0, 1}};
		this.splatSprite = new AnimatedSprite(this.splatImage, this.splatImage, 2, (byte) 1, splatFrames, this.viewLeft,
				this.viewTop + 16, this.viewW, this.viewH - 16);
		this.blastWindow = new ImageWindow(this.blastImage, this.viewLeft, this.viewTop + 16, this.viewW, this.viewH - 16);
		// The health pickup window sits 3 px higher than the other two.
		this.panels[0] = new ImageWindow(this.pickupImages[0], this.viewLeft, this.viewTop + 16 - 3, this.viewW,
				this.viewH - 16);
		this.panels[1] = new ImageWindow(this.pickupImages[1], this.viewLeft, this.viewTop + 16, this.viewW,
				this.viewH - 16);
		this.panels[2] = new ImageWindow(this.pickupImages[2], this.viewLeft, this.viewTop + 16, this.viewW,
				this.viewH - 16);
		this.bowIcon = new ImageWindow(this.bowImage, this.viewLeft, this.viewTop, this.viewW, this.viewH - 16);
		this.pistolIcon = new ImageWindow(this.pickupImages[1], this.viewLeft, this.viewTop, this.viewW, this.viewH - 16);
	}

	public Displayable asDisplayable() {
		return this;
	}

	/**
	 * finishLevel calls this with levelIndex already moved to the next level. Levels 10, 11, 13,
	 * 17, 18, 27 and 33 have a text; any other level goes straight to STATE_PLAY.
	 */
	void showStoryText() {
		String text = null;
		switch (levelIndex) {
		case 0:
			text = introText;
			break;
		case 10:
			text = winText;
			break;
		case 11:
			text = hintShoot;
			break;
		case 13:
			text = hintRotate;
			break;
		case 17:
			text = marishkaText;
			break;
		case 18:
			text = revolverHint;
			break;
		case 27:
			text = biteText;
			break;
		case 33:
			text = bittenText;
			break;
		default:
			break;
		}

		// Paints once more and waits 300 ms before the text replaces the screen.
		repaint();
		serviceRepaints();

		System.gc();

		try {
			Thread.sleep(300L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (text != null) {
			removeCommand(hideCommand);
			showText(text);
		} else {
			screenState = STATE_PLAY;
		}

		// Input is allowed from here on, whether the text or play comes next.
		inputEnabled = true;
	}

	/**
	 * Drops the menu screen, shows either play or the next story text, makes this canvas current
	 * and starts the worker thread that drives every tick.
	 */
	public void beginGame() {
		this.midlet.menuScreen = null;
		System.gc();

		if (levelIndex == 0) {
			screenState = STATE_PLAY;
			inputEnabled = true;
		} else {
			showStoryText();
		}

		this.display.setCurrent(this);

		new Thread(this).start();
	}

	@Override
	public void run() {
		this.running = true;
		this.paused = false;

		long timeSinceLast = System.currentTimeMillis();
		long pauseStart = 0L;

		while (this.running) {
			long now = System.currentTimeMillis();

			// STATE_TEXT stops ticking but does not count as a pause, so no pauseStart is recorded
			// for it.
			if (!this.paused && screenState != STATE_TEXT) {
				try {
					// elapsed is taken before the pause reset below, so the first pass after a
					// pause still ticks at once.
					long elapsed = now - timeSinceLast;

					// After a pause the next tick interval starts now.
					if (pauseStart != 0L) {
						timeSinceLast = now;
						pauseStart = 0L;
					}

					// The tick always receives 10, not the real elapsed time.
					if (elapsed > 100L) {
						tick(10L);
						this.dirtyFlag = true;
						timeSinceLast = now;
					}
					repaint();
					serviceRepaints();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				// Records only the first paused pass, so the whole pause is treated as one.
				if (pauseStart == 0L && screenState != STATE_TEXT) {
					pauseStart = now;
				}

				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void commandAction(Command command, Displayable displayable) {
		if (command == restoreCommand) {
			removeCommand(restoreCommand);
			removeCommand(exitCommand);
			addCommand(hideCommand);
			setPaused(false);
		} else if (command == exitCommand) {
			removeCommand(restoreCommand);
			removeCommand(exitCommand);
			System.out.println("jjjjjjj");
			this.running = false;
			shutdown();
			this.midlet.commandAction(CysaVioMidlet.statsCommand, null);
		} else if (command == backCommand || command == weiterCommand) {
			removeCommand(backCommand);
			removeCommand(weiterCommand);
			removeCommand(emptyCommand);
			// Acts as the left soft key, which turns the page or closes the text.
			keyPressed(softKeyLeftCode);
		} else if (command == startCommand) {
			this.screenState = STATE_IDLE;
		} else if (command == retryCommand) {
			this.screenState = STATE_PLAY;
			run();
		} else if (command == pauseCommand) {
			this.screenState = STATE_MENU;
		} else if (command == skipCommand) {
			removeCommand(skipCommand);
			removeCommand(continueCommand);
			this.commandPending = true;
			this.skipRequested = true;
			// Acts as the right soft key, which closes a text that still has pages left.
			keyPressed(softKeyRightCode);
		} else if (command == continueCommand) {
			this.commandPending = true;
			this.continueRequested = true;
			keyPressed(softKeyLeftCode);
		} else if (command == hideCommand) {
			removeCommand(hideCommand);
			addCommand(restoreCommand);
			addCommand(exitCommand);
			this.needRedraw = true;
			setPaused(true);
		} else if (command == nextLevelCommand) {
			// Only while gameState is 0: steps through the four loading frames, wrapping from 3
			// back to 0.
			if (this.gameState == 0) {
				++this.loadingIndex;
				this.loadingIndex %= 4;
				this.loadingScreen.setItems(GameStrings.loadingFrames[this.loadingIndex]);
				this.loadingScreen.repaint();
				this.loadingScreen.serviceRepaints();
			}
		} else if (command == menuCommand) {
			this.loadingIndex = 0;
			this.display.setCurrent(this);
		}
	}

	/**
	 * Pausing stops all players without deallocating them. Resuming prefetches the current track
	 * and lets playLevelMusic choose and start the level's track again, which does nothing when
	 * sound is off.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (this.paused) {
			stopAllMusic(0);
			repaint();
			serviceRepaints();
		} else {
			try {
				this.players[currentTrack].prefetch();
				playLevelMusic();
			} catch (Exception e) {
				System.out.println("dsfsadfsadfasdf" + e);
			}
			this.levelStarted = true;
		}
		// Restarts the banner blink count.
		this.textFrame = 1;
	}

	/**
	 * Clears running first so the loop stops, then drops images and level data. releaseLevel also
	 * drops random and levelTimes, so the canvas cannot be played again afterwards.
	 */
	public void shutdown() {
		this.running = false;

		releaseImages();
		releaseLevel();
		System.gc();

		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Drops the previous level's sprites and sheets, draws the level's tile map into buffer, then
	 * loads only the sheets that the level's actor kinds need and rebuilds the player sprite.
	 */
	public void loadLevelImages() throws Exception {
		if (this.actors != null) {
			for (int index = 0; index < this.actors.length; ++index) {
				this.actors[index] = null;
			}
			this.actors = null;
		}

		this.player = null;
		this.ratImage = null;
		this.batImage = null;
		this.wolfLeftImage = null;
		this.wolfRightImage = null;
		this.brideLeftImage = null;
		this.brideRightImage = null;
		this.pigmyLeftImage = null;
		this.pigmyRightImage = null;
		this.draculaLeftImage = null;
		this.draculaRightImage = null;
		this.hydeLeftImage = null;
		this.hydeRightImage = null;
		System.gc();

		try {
			Image tileset = Image.createImage("/tiles.png");
			// Tiles are 16 px squares; tileCols is how many fit across the sheet.
			int tileCols = tileset.getWidth() / 16;
			Graphics bufferGraphics = this.buffer.getGraphics();
			byte[][] tileData = new byte[7][8];
			InputStream levelData = CysaVioMidlet.instance.getClass().getResourceAsStream("/levels");
			// Each level's map is 56 bytes: 7 rows of 8 tile ids. For example, level 3 maps to
			// block 1 and skips 56 bytes.
			levelData.skip(levelImageOffsets[this.levelIndex] * 56);
			for (int row = 0; row < 7; row++) {
				levelData.read(tileData[row], 0, 8);
			}

			for (int row = 0; row < 7; ++row) {
				for (int col = 0; col < 8; ++col) {
					byte tileId = tileData[row][col];
					// For a sheet 4 tiles wide, id 6 is column 2, row 1. The whole sheet is drawn
					// shifted by 32 and 16 px, so only that tile shows through the 16 by 16 clip
					// at (col*16, row*16).
					int srcCol = tileId % tileCols;
					int srcRow = tileId / tileCols;
					bufferGraphics.setClip(col * 16, row * 16, 16, 16);
					bufferGraphics.drawImage(tileset, col * 16 - srcCol * 16, row * 16 - srcRow * 16, Graphics.TOP | Graphics.LEFT);
				}
			}

			levelData.close();
		} catch (Throwable e) {
		}

		// Walks the level's triples (slot 0, 3, 6, and so on) and loads each needed sheet once.
		// Kinds 2 to 4 share the bride sheets.
		for (int slot = 0; slot / 3 < levelActors[this.levelIndex].length / 3; slot += 3) {
			switch (levelActors[this.levelIndex][slot]) {
			case 0:
				if (this.hydeLeftImage == null) {
					this.hydeLeftImage = Image.createImage(hydeLeftPath);
				}
				if (this.hydeRightImage == null) {
					this.hydeRightImage = Image.createImage(hydeRightPath);
				}
				break;
			case 1:
				if (this.ratImage == null) {
					this.ratImage = Image.createImage(ratPath);
				}
				break;
			case 2:
			case 3:
			case 4:
				if (this.brideLeftImage == null) {
					this.brideLeftImage = Image.createImage(brideLeftPath);
				}
				if (this.brideRightImage == null) {
					this.brideRightImage = Image.createImage(brideRightPath);
				}
				break;
			case 5:
				if (this.pigmyLeftImage == null) {
					this.pigmyLeftImage = Image.createImage(pigmyLeftPath);
				}
				if (this.pigmyRightImage == null) {
					this.pigmyRightImage = Image.createImage(pigmyRightPath);
				}
				break;
			case 6:
				if (this.wolfLeftImage == null) {
					this.wolfLeftImage = Image.createImage(wolfLeftPath);
				}
				if (this.wolfRightImage == null) {
					this.wolfRightImage = Image.createImage(wolfRightPath);
				}
				break;
			case 7:
				if (this.draculaLeftImage == null) {
					this.draculaLeftImage = Image.createImage(draculaLeftPath);
				}
				if (this.draculaRightImage == null) {
					this.draculaRightImage = Image.createImage(draculaRightPath);
				}
				break;
			case 8:
				if (this.batImage == null) {
					this.batImage = Image.createImage(batPath);
				}
				break;
			default:
				break;
			}
		}

		// Levels 33 and 34 also need the wolf sheets for the player's transformation, and the moon
		// and cloud images for drawScene.
		if (this.levelIndex == 33 || this.levelIndex == 34) {
			if (this.wolfLeftImage == null) {
				this.wolfLeftImage = Image.createImage(wolfLeftPath);
			}
			if (this.wolfRightImage == null) {
				this.wolfRightImage = Image.createImage(wolfRightPath);
			}
			this.moonImage = Image.createImage(moonPath);
			this.cloudImage = Image.createImage(cloudPath);
		}

		// Uses the same sheet arguments that reloadSprites uses to turn the player back from the
		// wolf.
		this.player = new AnimatedSprite(Image.createImage("/vh_L.png"), Image.createImage("/vh_R.png"), 12, (byte) 30,
				vhMoves, this.viewLeft, this.viewTop + 16, this.viewW, this.viewH - 16);
	}

	/**
	 * Loads the images shared by every level and, once per canvas, the music players.
	 */
	public void loadCoreImages() throws Exception {
		try {
			blastImage = Image.createImage(blastPath);
			splatImage = Image.createImage(splatPath);
			pickupImages = new Image[3];
			pickupImages[0] = Image.createImage(healthPath);
			pickupImages[1] = Image.createImage(pistolPath);
			pickupImages[2] = Image.createImage(bowPath);
			bowImage = Image.createImage(bowPath);
			// Sized for the 8 by 7 map of 16-px tiles.
			buffer = Image.createImage(128, 112);

			if (this.players == null) {
				this.players = new Player[7];
				InputStream[] streams = new InputStream[7];
				streams[0] = getClass().getResourceAsStream("/paris_village.mid");
				this.players[0] = Manager.createPlayer(streams[0], "audio/midi");
				streams[2] = getClass().getResourceAsStream("/carriage_forest.mid");
				this.players[2] = Manager.createPlayer(streams[2], "audio/midi");
				streams[4] = getClass().getResourceAsStream("/castle.mid");
				this.players[4] = Manager.createPlayer(streams[4], "audio/midi");
				streams[5] = getClass().getResourceAsStream("/dracula.mid");
				this.players[5] = Manager.createPlayer(streams[5], "audio/midi");
				// Level bands share files: 1 plays like 0, 3 like 2, and 6 like 4 (see
				// playLevelMusic).
				this.players[3] = this.players[2];
				this.players[6] = this.players[4];
				this.players[1] = this.players[0];
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Records the slot as currentTrack before starting it, so setPaused and drawScene know which
	 * track to resume.
	 */
	public void playTrack(int track) {
		try {
			currentTrack = track;
			this.players[track].prefetch();
			this.players[track].start();
		} catch (Exception e) {
			System.out.println("Sound Eception " + e);
		}
	}

	/**
	 * Drops image references so they can be collected, clearing pickupImages entry by entry before
	 * dropping the array.
	 */
	private void releaseImages() {
		this.ratImage = null;
		this.batImage = null;
		this.hydeLeftImage = null;
		this.hydeRightImage = null;
		this.buffer = null;
		this.wolfLeftImage = null;
		this.wolfRightImage = null;
		this.pigmyLeftImage = null;
		this.pigmyRightImage = null;
		this.brideLeftImage = null;
		this.brideRightImage = null;
		this.draculaLeftImage = null;
		this.draculaRightImage = null;
		this.blastImage = null;
		this.splatImage = null;
		this.bowImage = null;
		this.vhLeftImage = null;
		this.vhRightImage = null;
		this.cloudImage = null;
		this.moonImage = null;
		if (this.pickupImages != null) {
			for (int index = 0; index < 3; ++index) {
				this.pickupImages[index] = null;
			}
			this.pickupImages = null;
			return;
		}
	}

	/**
	 * Needs panels to exist, as startLevel makes it. Afterwards random, levelTimes and the actor
	 * arrays are gone, so no level code may run again.
	 */
	private void releaseLevel() {
		this.splatSprite = null;
		this.blastWindow = null;
		this.player = null;
		this.bowIcon = null;
		this.panels[0] = null;
		this.panels[1] = null;
		this.panels[2] = null;
		this.pistolIcon = null;
		if (this.actors != null) {
			for (int index = 0; index < this.actorCount; ++index) {
				this.actors[index] = null;
			}
			this.actors = null;
		}

		this.random = null;
		this.actorAlive = null;
		this.actorFlags = null;
		this.actorStates = null;
		this.actorHealth = null;
		this.actorX = null;
		this.actorY = null;
		this.actorTargetX = null;
		this.actorTargetY = null;
		this.levelTimes = null;
		this.actorHits = null;
		this.actorDX = null;
		this.actorDY = null;
		this.actorCounters2 = null;
		this.actorCounters = null;
		this.actorTimers = null;
		this.loadingScreen = null;
		this.projectile = null;
	}

	/**
	 * Key handling depends on screenState. On text screens the soft keys page through or close the
	 * text. During play they pause, resume or leave, and any other key is stored for updatePlayer
	 * to act on during the next tick.
	 */
	protected void keyPressed(int keyCode) {
		if (!this.inputEnabled) {
			return;
		}

		// '*' jumps straight to the level-complete state.
		if (keyCode == Canvas.KEY_STAR) {
			this.gameState = 5;
			System.out.println("yes");
			return;
		}

		if (this.screenState == STATE_TEXT) {
			// The left soft key pages forward. On the last page it closes the text, and the static
			// end flags choose the next step.
			if (keyCode == softKeyLeftCode) {
				if (this.pageIndex < this.pageCount - 1) {
					++this.pageIndex;
					if (this.pageIndex + 1 == this.pageCount) {
						removeCommand(continueCommand);
						removeCommand(skipCommand);
						addCommand(emptyCommand);
						addCommand(weiterCommand);
					}
					repaint();
				} else {
					// Closing the game-over text: endGame is called again and shows the end
					// banner.
					if (lastAttemptWon && !finalFlag) {
						this.pageLines = null;
						inputEnabled = false;
						this.gameState = 7;
						this.screenState = STATE_MENU;
						repaint();
						serviceRepaints();
						endGame();
						return;
					}
					// An ordinary story text: play resumes.
					if (!lastAttemptWon && !finalFlag) {
						this.pageLines = null;
						this.screenState = STATE_PLAY;
					} else if (!lastAttemptWon && finalFlag) {
						this.pageLines = null;
						finalFlag = false;
						lastAttemptWon = true;
						this.gameState = 7;
						this.screenState = STATE_MENU;
						repaint();
						serviceRepaints();
						endGame();
					}
				}
				return;
			}
			// The right soft key closes the text early, only while pages remain, with the same
			// outcomes as closing from the last page.
			if (keyCode == softKeyRightCode && this.pageIndex < this.pageCount - 1) {
				if (lastAttemptWon && !finalFlag) {
					this.pageLines = null;
					inputEnabled = false;
					this.gameState = 7;
					this.screenState = STATE_MENU;
					repaint();
					serviceRepaints();
					endGame();
					return;
				}
				if (!lastAttemptWon && !finalFlag) {
					this.pageLines = null;
					this.screenState = STATE_PLAY;
				} else if (!lastAttemptWon && finalFlag) {
					this.pageLines = null;
					finalFlag = false;
					lastAttemptWon = true;
					this.gameState = 7;
					this.screenState = STATE_MENU;
					repaint();
					serviceRepaints();
					endGame();
					return;
				}
				return;
			}
			return;
		}
		if (this.screenState == STATE_PLAY) {
			if (this.paused) {
				if (keyCode == softKeyLeftCode) {
					setPaused(false);
					return;
				}
				if (keyCode == softKeyRightCode) {
					this.running = false;
					shutdown();
					this.midlet.commandAction(CysaVioMidlet.statsCommand, null);
					return;
				}
			}

			// During play the left soft key pauses.
			if (keyCode == softKeyLeftCode) {
				this.needRedraw = true;
				setPaused(true);
				repaint();
				serviceRepaints();
				return;
			}

			// A new press restarts the held-key state; updatePlayer reads gameAction while keyHeld
			// stays true.
			this.gameAction = getGameAction(keyCode);
			this.keyHeld = true;
			this.keyDownTime = System.currentTimeMillis();
			this.keyHeldTime = 0L;
			this.keyRepeatDelay = 250L;
			this.keyRepeatTimer = 0L;
		}
	}

	/**
	 * Clears pendingAttack, so the next bow press takes its direction from the facing at that
	 * moment.
	 */
	protected void keyReleased(int keyCode) {
		this.keyHeld = false;

		if (this.screenState == STATE_PLAY) {
			this.pendingAttack = 0;
			this.keyHeldTime = 0L;
			this.keyDownTime = 0L;
		}
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * Digit keys return their raw key codes, so the switch in updatePlayer can tell 2, 4, 6, 8 and
	 * 5 apart from the directional game actions they share cases with. These codes never equal a
	 * Canvas game action value.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM0:
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM7:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM9:
			return keyCode;
		default:
			return super.getGameAction(keyCode);
		}
	}

	/**
	 * Runs one step of the gameState machine. Loading states repaint before doing their work so
	 * their screen shows first. State 5 has no case here because paint moves it on.
	 */
	public void tick(long elapsed) {
		System.gc();

		switch (this.gameState) {
		case 0:
			repaint();
			serviceRepaints();
			resetLevel();
			break;
		case 1:
			repaint();
			serviceRepaints();
			enterLevel();
			break;
		case 2:
			repaint();
			serviceRepaints();
			placePlayer();
			break;
		case 3:
			repaint();
			serviceRepaints();
			startPlay();
			break;
		// States 4, 9 and 10 share the game update.
		case 4:
		case 9:
		case 10:
			updateGame(elapsed);
			break;
		case 6:
			repaint();
			serviceRepaints();
			finishLevel();
			break;
		case 7:
			repaint();
			serviceRepaints();
			endGame();
			break;
		case 8:
			repaint();
			serviceRepaints();
			break;
		default:
			break;
		}

		++this.tickCount;
	}

	/**
	 * Text screens and the pause screen take priority over the game state. Otherwise each state
	 * draws its own screen, and state 5 also chooses between the section banner and direct
	 * scoring.
	 */
	public void paint(Graphics g) {
		if (this.screenState == STATE_TEXT) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xF0F0F0);
			g.setFont(Font.getDefaultFont());
			for (int i = 0; i < this.pageLines[this.pageIndex].length; ++i) {
				g.drawString(this.pageLines[this.pageIndex][i], 4, 4 + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		if (this.paused) {
			drawLoading(g);
			return;
		}
		switch (this.gameState) {
		case 0:
			g.setColor(0);
			g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
			break;
		case 1:
			g.setColor(0);
			g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
			g.setColor(COLOR_WHITE);
			g.drawString("Laden...", this.viewW / 2, this.viewH / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
			g.setColor(COLOR_WHITE);
			g.drawString("Laden...", this.viewW / 2, this.viewH / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			g.setColor(0);
			g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
			g.setColor(COLOR_WHITE);
			g.drawString("Laden...", this.viewW / 2, this.viewH / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		case 4:
		case 9:
			drawScene(g);
			break;
		case 5:
			g.setColor(0);
			g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
			g.setColor(COLOR_WHITE);
			g.drawString("Laden...", this.viewW / 2, this.viewH / 2, Graphics.TOP | Graphics.HCENTER);
			// Levels 9, 16, 26 and 32 end a section and get the banner; any other level goes
			// straight to scoring.
			switch (this.levelIndex + 1) {
			case 10:
			case 17:
			case 27:
			case 33:
				drawLevelComplete(g);
				return;
			default:
				this.nextState = 6;
				this.gameState = 6;
				return;
			}
		case 7:
		case 8:
			g.setColor(0);
			g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
			// Reaching the end screens turns off input.
			this.inputEnabled = false;
			drawGameOverPrompt(g);
			break;
		case 10:
			drawScene(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps text into lines narrower than 120 px at spaces, splits them into pages that fit the
	 * screen, shows the first page and offers commands according to the page count.
	 */
	public void showText(String text) {
		this.screenState = STATE_TEXT;
		this.pageIndex = 0;

		Font defaultFont = Font.getDefaultFont();
		Vector lines = new Vector();
		int maxWidth = 120;
		int lineStart = 0;
		int searchFrom = 0;

		while (true) {
			int spaceAt = text.indexOf(' ', searchFrom);
			// With no space left, the rest up to searchFrom becomes the last line. That is the
			// whole tail only when the text ends with a space, as every text here does.
			if (spaceAt == -1) {
				lines.addElement(text.substring(lineStart, searchFrom));
			}
			if (spaceAt == -1) {
				Enumeration enumeration = lines.elements();
				int size = lines.size();
				this.lineHeight = defaultFont.getHeight();
				// Lines per page: a lineHeight of 13 gives (124 - 13) / 13 = 8, so 19 lines make
				// pages of 8, 8 and 3.
				int perPage = (124 - 1 * this.lineHeight) / this.lineHeight;
				int pages;
				this.pageCount = pages = size / perPage + (size % perPage != 0 ? 1 : 0);
				this.pageLines = new String[pages][];
				int pageNo = 0;

				while (enumeration.hasMoreElements()) {
					// Shrinks the last page to the lines that are left.
					if (size < perPage) {
						perPage = size;
					}

					this.pageLines[pageNo] = new String[perPage];

					for (int lineNo = 0; lineNo < perPage; ++lineNo) {
						this.pageLines[pageNo][lineNo] = (String) enumeration.nextElement();
					}

					++pageNo;
					size -= perPage;
				}

				repaint();
				serviceRepaints();
				this.inputEnabled = true;
				// More than one page offers continue and skip; a single page offers only the
				// closing command.
				if (this.pageCount - 1 > this.pageIndex) {
					removeCommand(backCommand);
					addCommand(continueCommand);
					addCommand(skipCommand);
				} else {
					addCommand(emptyCommand);
					addCommand(weiterCommand);
				}
				return;
			}

			// If the text up to this space fits, the break point moves past the space.
			if (defaultFont.stringWidth(text.substring(lineStart, spaceAt)) < maxWidth) {
				searchFrom = spaceAt + 1;
			}

			// Otherwise the line ends at the last break that fit. A single word too wide for a
			// line is cut one character at a time, at about the point where it stops fitting.
			if (defaultFont.stringWidth(text.substring(lineStart, spaceAt)) >= maxWidth) {
				if (searchFrom == lineStart) {
					for (searchFrom = spaceAt; defaultFont.stringWidth(text.substring(lineStart,
							searchFrom)) > maxWidth; --searchFrom) {
					}
					++searchFrom;
				}

				lines.addElement(text.substring(lineStart, searchFrom));
				lineStart = searchFrom;
			}
		}
	}

	public void drawScene(Graphics g) {
		// A track that has stopped at its end is PREFETCHED again and is restarted, so level music
		// loops.
		if (players[currentTrack].getState() == Player.PREFETCHED) {
			playLevelMusic();
		}
		try {
			if (finalFlag) {
				showText(finalWinText);
				return;
			}

			if (cutsceneOn) {
				cutsceneDone = true;
			} else {
				// The background buffer is centred horizontally below the 16-px HUD strip.
				g.drawImage(this.buffer, this.halfW, this.viewTop + 16, Graphics.TOP | Graphics.HCENTER);

				// Levels 33 and 34 add the moon, the cloud and a framed grid until the cutscene has
				// played.
				if ((this.levelIndex == 33 || this.levelIndex == 34) && !cutsceneDone) {
					this.moonWindow.setDirty(true);
					this.cloudWindow.setDirty(true);
					this.moonWindow.paint(g);
					this.cloudWindow.paint(g);

					g.setColor(0x909BAA);
					g.drawLine(47, 32, 78, 32);
					g.drawLine(47, 48, 78, 48);
					g.setColor(0x4C5276);
					g.drawLine(47, 16, 78, 16);
					g.drawLine(47, 16, 47, 64);
					g.drawLine(47, 64, 78, 64);
					g.drawLine(78, 16, 78, 64);
					g.setColor(0x909BAA);
					g.drawLine(57, 16, 57, 64);
					g.drawLine(67, 16, 67, 64);
				}
			}

			if (!cutsceneOn) {
				drawHud(g);
			}

			// Once the boss cutscene has run, pickups, actors, the player and the shot are no
			// longer drawn.
			if (!cutsceneDone) {
				for (int panelIndex = 0; panelIndex < 3; ++panelIndex) {
					if (this.panelOn[panelIndex]) {
						this.panels[panelIndex].setDirty(true);
						this.panels[panelIndex].paint(g);
					}
				}

				// Actors higher on screen (smaller y) are drawn before the player and the rest
				// after, so lower figures overlap higher ones.
				for (int actorIndex = 0; actorIndex < this.actorCount; ++actorIndex) {
					this.actors[actorIndex].setDirty(true);
					if (this.actorY[actorIndex] < this.playerY) {
						this.actors[actorIndex].draw(g);
					}
				}

				this.player.setDirty(true);
				this.player.draw(g);

				for (int actorIndex = 0; actorIndex < this.actorCount; ++actorIndex) {
					if (this.actorY[actorIndex] >= this.playerY) {
						this.actors[actorIndex].draw(g);
					}
				}

				this.blastWindow.setDirty(true);
				this.blastWindow.paint(g);

				// splatSprite is drawn only while its state is 2. "Umwandlung" shows on ticks where the
				// player is mid-transformation.
				if (splatSprite.getState() != AnimatedSprite.STATE_RUNNING) {
					this.splatSprite.setVisible(false);
					if (transforming) {
						g.setColor(255, 255, 255);
						g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						g.drawString("Umwandlung", 30, 30, 0);
					}
				} else {
					this.splatSprite.advanceFrame(false);
					this.splatSprite.setDirty(true);
					this.splatSprite.draw(g);
				}

				// The clip is reset before the shot's line is drawn. A spent shot stays outside
				// the view, so its line is clipped away.
				g.setClip(0, 0, 128, 128);
				drawProjectile(g);
			}

			// In state 9 an arrow at the right edge points off screen. It is drawn while
			// pulseFrame is 0 to 2 and skipped for 3 to 7, so it shows on 3 of every 8 paints.
			if (this.gameState == 9) {
				int arrowX = this.viewW - 2;
				int arrowY = this.viewH / 2;
				int arrowDir = 3;
				if (this.pulseFrame < 3) {
					drawArrow(g, arrowX, arrowY, (byte) arrowDir);
					++this.pulseFrame;
				} else if (this.pulseFrame > 6) {
					this.pulseFrame = 0;
				} else {
					++this.pulseFrame;
				}
			}

			// Once play has stopped, the fade bars close in: black before the cutscene, white
			// after it.
			if (!this.playerActive) {
				this.inputEnabled = false;
				if (!this.cutsceneDone) {
					drawBlackBars(g, 0);
				} else {
					drawBlackBars(g, COLOR_WHITE);
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Runs only when dirtyFlag is set, which run does on every tick. The left half shows the
	 * player's health, lives and ammo. The right half shows the health and name of the enemy last
	 * struck, except for kinds 1 and 8.
	 */
	public void drawHud(Graphics g) {
		if (this.dirtyFlag) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int left = this.viewLeft;
			int top = 0;
			int margin = 1;
			int barColor = 0x26D78C;
			int emptyColor = 0;
			int enemyBarColor = barColor;
			int enemyEmptyColor = emptyColor;
			ImageWindow ammoIcon = null;
			g.setClip(left, top, 64, 16);
			g.setColor(0);
			g.fillRect(left, top, 64, 16);
			String enemyName = "";
			switch (levelActors[this.levelIndex][this.activeIndex]) {
			case 0:
				enemyName = "Hyde";
				break;
			case 2:
				enemyName = "Marishka";
				break;
			case 3:
				enemyName = "Aleera";
				break;
			case 4:
				enemyName = "Verona";
				break;
			case 5:
				enemyName = "Pigmy";
				break;
			case 6:
				enemyName = "Wolf Man";
				break;
			case 7:
				enemyName = "Dracula";
				break;
			default:
				break;
			}

			int block = 0;
			// Ten blocks of 6 px, one per 10 health. For example, 37 health gives 3 coloured
			// blocks and 7 empty ones, in amber since it is between 25 and 50.
			this.healthBlocks = this.health / 10;
			if (this.health < 50 && this.health > 25) {
				barColor = 0xD7A726;
			} else if (this.health <= 25) {
				barColor = 0xD74326;
			}

			// A low health bar blinks.
			if (this.health > 25 || this.health <= 0 || this.tickCount % 2 == 0) {
				g.setColor(barColor);
				for (; block < this.healthBlocks; block++) {
					g.fillRect(1 + block * 6, 1, 6, 3);
				}
				g.setColor(emptyColor);
				for (; block < 10; block++) {
					g.fillRect(1 + block * 6, 1, 6, 3);
				}
				g.setColor(barColor);
				g.drawRect(1, 1, 60, 3);
			}

			// The ammo icon matches the loaded weapon, and the count is drawn right-aligned beside
			// it.
			if (this.ammo > 0) {
				int iconX = 0;
				int iconY = 0;
				if (this.pickupSlot == 1) {
					iconX = 43;
					iconY = 12;
					ammoIcon = this.pistolIcon;
				} else if (this.pickupSlot == 2) {
					iconX = 47;
					iconY = 11;
					ammoIcon = this.bowIcon;
				}

				if (ammoIcon != null) {
					ammoIcon.setOffset(iconX, iconY);
					ammoIcon.setVisible(true);
					ammoIcon.setDirty(true);
					ammoIcon.paint(g);
				}

				g.setColor(0xEBEE8C);
				g.drawString("" + this.ammo, 61, 8, Graphics.TOP | Graphics.RIGHT);
			}

			g.setColor(0xEBEE8C);
			byte shownLives = this.lives >= 0 ? this.lives : (byte) 0;
			g.drawString("x" + shownLives, 1, 7, Graphics.TOP | Graphics.LEFT);
			int enemyBlock = 0;
			// The enemy side shows activeActor, the first actor of the last row struck.
			byte enemyBlocks = (byte) (actorHealth[activeActor] / 10);
			if (actorHealth[activeActor] < 50 && actorHealth[activeActor] > 25) {
				enemyBarColor = 0xD7A726;
			} else if (actorHealth[activeActor] < 25) {
				enemyBarColor = 0xD74326;
			}

			// Kinds 8 and 1 get no enemy bar or name.
			if (levelActors[this.levelIndex][this.activeIndex] == 8
					|| levelActors[this.levelIndex][this.activeIndex] == 1) {
				return;
			}

			g.setClip(left + 64, top, 64, 16);
			g.setColor(0);
			g.fillRect(left + 64, top, 64, 16);

			if (actorHealth[activeActor] > 25 || actorHealth[activeActor] <= 0 || this.tickCount % 2 == 0) {
				g.setColor(enemyBarColor);
				for (; enemyBlock < enemyBlocks; enemyBlock++) {
					// Blocks run right to left. With viewW 128, block 0 is at x 120 and block 9 at
					// x 66. After the loops enemyBlock is 10, so the outline starts at 66 and
					// spans 60 px.
					g.fillRect(this.viewLeft + this.viewW - margin - 6 - enemyBlock * 6 - 1, 1, 6, 3);
				}
				g.setColor(enemyEmptyColor);
				for (; enemyBlock < 10; enemyBlock++) {
					g.fillRect(this.viewLeft + this.viewW - margin - 6 - enemyBlock * 6 - 1, 1, 6, 3);
				}
				g.setColor(enemyBarColor);
				g.drawRect(this.viewLeft + this.viewW - margin - 6 - (enemyBlock - 1) * 6 - 1, 1, 60, 3);
			}

			g.setColor(0xEBEE8C);
			g.drawString(enemyName, this.viewLeft + this.viewW - margin, 7, Graphics.TOP | Graphics.RIGHT);
			this.dirtyFlag = false;
		}
	}

	// Draws the two hands of the level clock.
	public void drawClockHands(Graphics graphics) {
		byte longHand = (byte) (levelTimes[levelIndex] / GameConfig.clockStep % 12L);
		// The long hand steps once per GameConfig.clockStep of level time, twelve positions a turn;
		// each time it comes back to 0 the short hand moves on one step.
		if (longHand != longHandPos) {
			longHandPos = longHand;
			if (longHandPos <= 0) {
				longHandPos = 0;
				shortHandPos = (byte) ((shortHandPos + 1) % 12);
			}
		}
		byte longDx = longHandOffsets[longHandPos][0];
		byte longDy = longHandOffsets[longHandPos][1];
		byte shortDx = shortHandOffsets[shortHandPos][0];
		byte shortDy = shortHandOffsets[shortHandPos][1];
		graphics.setClip(viewLeft, viewTop, viewLeft + viewW, viewTop + viewH);
		graphics.setColor(COLOR_WHITE);
		graphics.drawLine(GameConfig.clockCenterX, GameConfig.clockCenterY, GameConfig.clockCenterX + longDx, GameConfig.clockCenterY + longDy);
		graphics.drawLine(GameConfig.clockCenterX, GameConfig.clockCenterY, GameConfig.clockCenterX + shortDx, GameConfig.clockCenterY + shortDy);
	}

	/**
	 * Draws a filled triangle from 8 lines, 7 px deep. Direction 3, which drawScene uses, stacks
	 * vertical lines from x cx-7 (15 px tall) to cx (1 px), so the tip points right at cx;
	 * direction 1 mirrors it. Directions 0 and 2 stack horizontal lines shifted 7 px left.
	 */
	public void drawArrow(Graphics graphics, int cx, int cy, byte direction) {
		graphics.setColor(GameConfig.colorRed);
		graphics.setClip(viewLeft, viewTop + 16, viewW, viewH - 16);
		int size = 7;

		switch (direction) {
		case 0:
			for (int line = size; line >= 0; --line) {
				graphics.drawLine(cx - line - size, cy + line, cx + line - size, cy + line);
			}
			break;
		case 1:
			for (int line = size; line >= 0; --line) {
				graphics.drawLine(cx + line, cy - line, cx + line, cy + line);
			}
			break;
		case 2:
			for (int line = size; line >= 0; --line) {
				graphics.drawLine(cx - line - size, cy - line, cx + line - size, cy - line);
			}
			break;
		case 3:
			for (int line = size; line >= 0; --line) {
				graphics.drawLine(cx - line, cy - line, cx - line, cy + line);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The white tail trails behind the shot. Moving left gives a 4-px tail to the right, and
	 * moving up-right gives one down and to the left. Any other step, including none, draws 5 px
	 * to the right.
	 */
	public void drawProjectile(Graphics graphics) {
		int tailX = 5;
		int tailY = 0;
		if (projectile[3] < 0 && projectile[4] == 0) {
			tailX = 4;
			tailY = 0;
		} else if (projectile[3] < 0 && projectile[4] < 0) {
			tailX = 4;
			tailY = 4;
		} else if (projectile[3] == 0 && projectile[4] < 0) {
			tailX = 0;
			tailY = 4;
		} else if (projectile[3] > 0 && projectile[4] < 0) {
			tailX = -4;
			tailY = 4;
		} else if (projectile[3] > 0 && projectile[4] == 0) {
			tailX = -4;
			tailY = 0;
		}

		graphics.setColor(COLOR_WHITE);
		graphics.drawLine(projectile[1], projectile[2], projectile[1] + tailX, projectile[2] + tailY);
	}

	/**
	 * Runs once per game from state 0. It clears the scores and sets lives from the difficulty
	 * before state 1 loads the level; later levels re-enter at state 1, so these values last the
	 * whole game.
	 */
	public void resetLevel() {
		this.totalScore = 0L;
		this.levelScore = 0L;
		this.levelTimes[this.levelIndex] = 0L;
		this.lives = GameConfig.livesByDifficulty[this.difficulty];
		this.moveDX = 0;
		this.moveDY = 0;
		this.levelReady = false;
		this.levelStarted = false;
		this.keyHeld = false;

		System.gc();
		gameState = 1;
		nextState = 1;
	}

	/**
	 * Builds the level: loads its sheets, places the pickups that start visible, sizes every
	 * per-actor array from levelActors and spawns each actor at a random spot. It then moves to
	 * state 2 and starts the level music.
	 */
	public void enterLevel() {
		this.textFrame = 1;
		// levelReady is false on every path, so this block runs each time state 1 ticks.
		if (!this.levelReady) {
			try {
				loadLevelImages();
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.gc();
			this.levelScore = 0L;
			this.levelTimes[levelIndex] = 0L;
			this.actorCount = 0;
			this.activeActor = 0;
			this.activeIndex = 0;
			this.comboCount = 0;
			this.finalTriggered = false;
			this.transformed = false;
			this.lastAction = -1;
			this.blastWindow.setVisible(false);
			this.splatSprite.setVisible(false);
			// No shot in flight; -100 keeps its position off screen.
			this.projectile = new int[] {-1, -100, -100, 0, 0};
			if (levelIndex == 33 || levelIndex == 34) {
				moonWindow = new ImageWindow(moonImage, viewLeft, viewTop + 16, viewW, viewH - 16);
				cloudWindow = new ImageWindow(cloudImage, viewLeft + 5 + 53 - 10, viewTop + 16, 30, viewH - 16);
				moonWindow.setOffset(70, 22);
				cloudWindow.setOffset(25, 22);
				moonWindow.setVisible(true);
				cloudWindow.setVisible(true);
				levelWon = false;
			}

			// A panel shows at start when its mode is 1, or when its mode is 2 and either ammo is
			// 0 or, for the health panel, health is under 100. Mode 3 panels wait until the level
			// is cleared.
			for (int panelIndex = 0; panelIndex < 3; ++panelIndex) {
				if (GameConfig.pickupModes[this.difficulty][this.levelIndex][panelIndex] != 1
						&& (GameConfig.pickupModes[this.difficulty][this.levelIndex][panelIndex] != 2
								|| (panelIndex != 0 || this.health >= 100) && this.ammo > 0)) {
					this.panels[panelIndex].setVisible(false);
					this.panelOn[panelIndex] = false;
				} else {
					switch (panelIndex) {
					case 0:
						this.panels[panelIndex].setOffset(this.viewLeft + this.viewW - 20, this.viewTop + this.viewH - 40);
						break;
					case 1:
						this.panels[panelIndex].setOffset(this.viewLeft + this.viewW / 2, this.viewTop + this.viewH - 40);
						break;
					case 2:
						this.panels[panelIndex].setOffset(this.viewLeft + 10, this.viewTop + this.viewH - 40);
						break;
					default:
						break;
					}
					this.panels[panelIndex].setVisible(true);
					this.panelOn[panelIndex] = true;
				}
			}

			// For example, level 2, {0,1,0, 8,1,1, 8,1,2, 1,5,3}, gives 1+1+1+5 = 8 actors, with
			// actors 3 to 7 forming the kind 1 group.
			for (int rowIndex = 0; rowIndex < levelActors[this.levelIndex].length / 3; ++rowIndex) {
				this.actorCount += levelActors[this.levelIndex][rowIndex * 3 + 1];
			}

			this.actorX = new int[this.actorCount];
			this.actorY = new int[this.actorCount];
			this.actorTargetX = new int[this.actorCount];
			this.actorTargetY = new int[this.actorCount];
			this.actorFlags = new byte[this.actorCount];
			this.actorCounters2 = new byte[this.actorCount];
			this.actorCounters = new byte[this.actorCount];
			this.actorHits = new byte[this.actorCount];
			this.actorKinds = new byte[this.actorCount];
			this.actorTimers = new byte[this.actorCount];
			this.actorStates = new byte[this.actorCount];
			this.actorHealth = new byte[this.actorCount];
			this.actorDX = new short[this.actorCount];
			this.actorDY = new short[this.actorCount];
			this.actorAlive = new boolean[this.actorCount];
			this.actors = new AnimatedSprite[this.actorCount];

			System.gc();
			// rowIdx points at the count of the current triple, so rowIdx - 1 is the kind and
			// rowIdx + 1 is the first actor.
			int rowIdx = 1;

			for (int actor = 0; actor < this.actorCount; ++actor) {
				int frameCount = 9;
				int frameCols = 7;
				byte[][] moves = pigmyMoves;
				int startState = 5;
				Image image = null;
				Image image2 = null;
				this.actorDX[actor] = 0;
				this.actorDY[actor] = 0;
				this.actorAlive[actor] = true;
				// Steps to the next triple once the actor index passes the current group's end.
				// Groups are contiguous and non-empty, so one step per actor is enough. On level
				// 2, actor 1 moves to the second triple, actor 3 to the fourth, and actors 4 to 7
				// stay.
				if (actor >= levelActors[levelIndex][rowIdx + 1] + levelActors[levelIndex][rowIdx]) {
					rowIdx += 3;
				}

				// Health comes from GameConfig by kind; kinds 0, 5 and 6 take savedHealth instead.
				byte startHealth = GameConfig.enemyHealth[levelActors[this.levelIndex][rowIdx - 1]];
				this.actorKinds[actor] = levelActors[levelIndex][rowIdx - 1];
				switch (this.actorKinds[actor]) {
				case 0:
					frameCount = 16;
					frameCols = 10;
					moves = hydeMoves;
					image = this.hydeLeftImage;
					image2 = this.hydeRightImage;
					startHealth = this.savedHealth;
					++this.aliveEnemies;
					break;
				case 1:
					frameCount = 4;
					frameCols = 4;
					moves = marishkaMoves;
					image = this.ratImage;
					image2 = this.ratImage;
					++this.aliveEnemies;
					break;
				case 2:
				case 3:
				case 4:
					image = this.brideLeftImage;
					image2 = this.brideRightImage;
					startState = 0;
					++this.aliveEnemies;
					break;
				case 5:
					frameCount = 7;
					frameCols = 5;
					moves = wolfMoves;
					image = this.pigmyLeftImage;
					image2 = this.pigmyRightImage;
					startHealth = this.savedHealth;
					++this.aliveEnemies;
					break;
				case 6:
					frameCount = 16;
					frameCols = 6;
					moves = bridePathMoves;
					image = this.wolfLeftImage;
					image2 = this.wolfRightImage;
					startHealth = this.savedHealth;
					++this.aliveEnemies;
					break;
				case 7:
					frameCount = 10;
					frameCols = 11;
					moves = draculaMoves;
					image = this.draculaLeftImage;
					image2 = this.draculaRightImage;
					++this.aliveEnemies;
					break;
				case 8:
					frameCount = 1;
					frameCols = 3;
					moves = batMoves;
					image = this.batImage;
					image2 = this.batImage;
					++this.aliveEnemies;
					break;
				default:
					break;
				}

				this.actors[actor] = new AnimatedSprite(image, image2, frameCols, (byte) frameCount, moves,
						this.viewLeft, this.viewTop + 16, this.viewW, this.viewH - 16);
				// Spawn spots are random. sizeOf gives 2 for ground kinds, placed between the
				// floor line and 20 px above the bottom, and 1 for the others, placed above the
				// floor line.
				this.actorX[actor] = randomXFor(this.actors[actor], sizeOf(actorKinds[actor]));
				this.actorY[actor] = randomYFor(this.actors[actor], sizeOf(actorKinds[actor]));
				this.actorTargetX[actor] = this.actorX[actor];
				this.actorTargetY[actor] = this.actorY[actor];
				this.actorHealth[actor] = startHealth;
				int flagValue;
				// The result is 0 or 1 for every int, including Integer.MIN_VALUE, whose remainder
				// by 2 is 0, so the flag is always 1 or 9.
				switch (Math.abs(Math.abs(this.random.nextInt()) % 2)) {
				case 0:
					flagValue = 1;
					break;
				case 1:
					flagValue = 9;
					break;
				default:
					flagValue = 0;
					break;
				}

				this.actorFlags[actor] = (byte) flagValue;
				this.actorHits[actor] = -1;
				this.actorCounters2[actor] = -1;
				this.actorCounters[actor] = -1;
				this.actors[actor].setOffsetX(this.actorX[actor]);
				this.actors[actor].setOffsetY(this.actorY[actor]);
				// In low detail, actors past index 5 wait hidden until updateGame brings them in.
				if (this.lowDetail && actor > 5) {
					this.actorStates[actor] = -1;
					this.actors[actor].setVisible(false);
				} else {
					this.actorStates[actor] = (byte) startState;
				}

				// Kind 5 actors start on frame 4.
				if (this.actorKinds[actor] == 5) {
					this.actors[actor].setFrameIndex((byte) 4);
				}
			}

			this.display.setCurrent(this);
			// The next tick places the player; the music starts now.
			this.gameState = 2;
			playLevelMusic();
			System.gc();
			this.levelReady = false;
			return;
		}
	}

	/**
	 * Track by level band: levels 0 to 9 play slot 0, 10 to 16 slot 1 (same player as 0), 17 to 26
	 * slot 3 (same as 2), 27 to 32 slot 4, level 33 slot 5, and level 34 slot 6 (same as 4).
	 * Nothing plays with sound off.
	 */
	public void playLevelMusic() {
		if (this.midlet.soundOn) {
			if (this.levelIndex < 10) {
				playTrack(0);
			} else if (this.levelIndex < 17) {
				playTrack(1);
			} else if (this.levelIndex < 27) {
				playTrack(3);
			} else if (this.levelIndex < 33) {
				playTrack(4);
			} else if (this.levelIndex == 33) {
				playTrack(5);
			} else if (this.levelIndex == 34) {
				playTrack(6);
			}
		}
	}

	/**
	 * Resets the player's state and animation. A returning player keeps its y and restarts 16 px
	 * from the left edge, while the first placement and level 10 use startX and startY. Then moves
	 * to state 3.
	 */
	public void placePlayer() {
		this.stage = 10;
		this.stage = 1;
		this.transforming = false;
		this.shotStreak = 0;
		this.playerActive = true;
		this.animSeq = 9;
		this.stage = 2;
		this.player.reset();
		this.stage = 3;
		this.player.setVariant(this.animSeq);
		this.stage = 4;
		this.moveDX = 0;
		this.moveDY = 0;
		if (this.playerX != -1 && this.playerY != -1 && this.levelIndex != 10) {
			this.playerX = this.viewLeft + 16;
		} else {
			this.playerX = startX[0];
			this.playerY = startY[0];
		}

		this.stage = 4;
		this.player.setOffsetX(this.playerX);
		this.player.setOffsetY(this.playerY);
		this.stage = 5;
		this.gameState = 3;
	}

	/**
	 * Shows the HUD on the next paint, offers the pause command and starts play in state 4.
	 */
	public void startPlay() {
		this.dirtyFlag = true;
		this.levelStarted = true;
		this.levelReady = false;
		System.gc();
		addCommand(hideCommand);
		gameState = 4;
	}

	/**
	 * One play tick: the player, the cloud on levels 33 and 34, the enemies and the shot, then
	 * movement, pickup respawns, low-detail arrivals and the level-clear check, followed by the
	 * boss sequence.
	 */
	public void updateGame(long elapsed) {
		if (!this.levelReady) {
			// Before the boss falls this runs every tick, and after that only every 10th tick. If
			// cutsceneDone is set while bossDefeated is not, it does not run at all.
			if (!this.cutsceneDone && !this.bossDefeated || this.bossDefeated && this.tickCount % 10L == 0L) {
				updatePlayer();
				// Nothing else updates once the last life is spent.
				if (this.lives < 0) {
					return;
				}
				// On level 33, and on 34 once two or fewer enemies remain, the cloud moves every
				// 5th tick, except during a transformation.
				if ((this.levelIndex == 33 || this.levelIndex == 34 && this.aliveEnemies <= 2)
						&& this.tickCount % 5L == 0L && this.playerState != 15 && this.autoTransform) {
					updateCloud();
				}
				// States 15 and 14 freeze the level clock, the enemies and the shot.
				if (this.playerState != 15 && this.playerState != 14) {
					this.levelTimes[this.levelIndex] += elapsed;
					updateEnemies();
					updateProjectile();
				}
				// Applies the movement that updatePlayer chose.
				moveSprite(this.player, (byte) -1, -1);
				if (this.gameState == 4) {
					for (int panelIndex = 0; panelIndex < 3; ++panelIndex) {
						// Timers at -1 are idle; throwWeapon sets the two ammo timers to 0 when
						// ammo runs out. Once a timer reaches GameConfig.pickupRespawnTicks, a mode
						// 2 pickup respawns at one of six fixed spots. Timer 0 is never reset
						// after it fills, so the health pickup can return whenever it is gone and
						// the condition holds.
						if (this.panelTimers[panelIndex] >= 0
								&& this.panelTimers[panelIndex] < GameConfig.pickupRespawnTicks[panelIndex]) {
							++this.panelTimers[panelIndex];
						} else if (this.panelTimers[panelIndex] >= GameConfig.pickupRespawnTicks[panelIndex]
								&& !this.panelOn[panelIndex]
								&& GameConfig.pickupModes[this.difficulty][this.levelIndex][panelIndex] == 2
								&& (panelIndex == 0 && this.health < 100 || this.ammo <= 0)) {
							int spawnX;
							int spawnY;
							switch (Math.abs(this.random.nextInt() % 6)) {
							case 0:
								spawnX = this.viewLeft + 10;
								spawnY = GameConfig.floorTop[this.levelIndex];
								break;
							case 1:
								spawnX = this.viewLeft + 30;
								spawnY = GameConfig.floorTop[this.levelIndex];
								break;
							case 2:
								spawnX = this.viewLeft + this.viewW - 30;
								spawnY = GameConfig.floorTop[this.levelIndex];
								break;
							case 3:
								spawnX = this.viewLeft + this.viewW - 10;
								spawnY = this.viewTop + this.viewH - 25;
								break;
							case 4:
								spawnX = this.viewLeft + 10;
								spawnY = this.viewTop + this.viewH - 25;
								break;
							case 5:
								spawnX = this.viewLeft + this.viewW - 10;
								spawnY = this.viewTop + this.viewH - 25;
								break;
							default:
								spawnX = this.viewLeft + this.halfW;
								spawnY = GameConfig.floorTop[this.levelIndex] + 10;
								break;
							}

							this.panels[panelIndex].setOffset(spawnX, spawnY);
							this.panels[panelIndex].setVisible(true);
							this.panelOn[panelIndex] = true;
						}
					}
				}

				// As the living-enemy count falls to 4, 3 and 2, hidden actors 6, 7 and 8 appear
				// in turn.
				if (this.lowDetail) {
					switch (this.aliveEnemies) {
					case 2:
						if (this.actorStates[8] == -1) {
							this.actorStates[8] = 0;
							this.actors[8].setVisible(true);
						}
						break;
					case 3:
						if (this.actorStates[7] == -1) {
							this.actorStates[7] = 0;
							this.actors[7].setVisible(true);
						}
						break;
					case 4:
						if (this.actorStates[6] == -1) {
							this.actorStates[6] = 5;
							this.actors[6].setVisible(true);
						}
						break;
					default:
						break;
					}
				}

				// All enemies gone: mode 3 pickups appear stacked 8 px apart near the right edge,
				// and state 9 opens the right side so the player can walk off and finish the
				// level.
				if (this.aliveEnemies <= 0 && !this.finalTriggered && !this.cutsceneDone) {
					for (int panelIndex = 0; panelIndex < 3; ++panelIndex) {
						if (GameConfig.pickupModes[this.difficulty][this.levelIndex][panelIndex] == 3
								&& (panelIndex != 0 || this.health < 100)) {
							this.panelOn[panelIndex] = true;
							this.panels[panelIndex].setVisible(true);
							this.panels[panelIndex].setOffset(this.viewLeft + this.viewW - 25,
									GameConfig.floorTop[this.levelIndex] + panelIndex * 8);
						}
					}

					this.finalTriggered = true;
					this.gameState = 9;
					this.nextState = 9;
				}
			}

			// Boss sequence, one step per qualifying tick: first pauseBriefly waits, then state 10
			// stops the player, then the fade-out runs until scrollOut sets state 7.
			if (this.bossDefeated) {
				if (!this.cutsceneOn && this.tickCount % 10L == 0L) {
					pauseBriefly();
				} else if (this.cutsceneOn && this.playerActive) {
					this.nextState = 10;
					this.gameState = 10;
					this.playerActive = false;
				} else if (!this.playerActive) {
					removeCommand(hideCommand);
					scrollOut();
				}
			}
		} else if (this.keyHeld) {
			this.levelReady = false;
			this.keyHeld = false;
		}
	}

	/**
	 * Scores the finished level and either loads the next one with its story text or ends the
	 * game. Without lives left it goes straight to the end state.
	 */
	public void finishLevel() {
		inputEnabled = false;
		removeCommand(skipCommand);
		if (this.lives >= 0) {
			this.needRedraw = true;
			// Time bonus: 45 s of level time gives (120 - 45) * 100 + 1000 = 8500, and at 120 s or
			// more the level scores 0. Level time grows by 10 per tick, so 45 s is 4500 ticks.
			if (120L > this.levelTimes[this.levelIndex] / 1000L) {
				this.levelScore = (120L - this.levelTimes[this.levelIndex] / 1000L) * 100L + 1000L;
			} else {
				this.levelScore = 0L;
			}

			// Completing level 33 or later ends the game instead of loading another level.
			if (++this.levelIndex < 34) {
				this.levelReady = false;
				this.gameState = 1;
				this.nextState = 1;
				showStoryText();
			} else {
				this.gameState = 7;
				this.nextState = 7;
				this.levelScore += 5000L;
				// health / 100 * 100 is 100 only at full health and 0 otherwise, by integer
				// division.
				this.levelScore += this.health / 100 * 100;
				this.levelReady = false;
			}

			this.totalScore += this.levelScore;
		} else {
			this.levelReady = false;
			this.needRedraw = true;
			this.gameState = 7;
		}
	}

	/**
	 * Leads the end of the game through the closing text and then the end banner. keyPressed calls
	 * it again when that text is closed, and the static flags tell which call this is.
	 */
	public void endGame() {
		// The game loop stops on every call, so later screens advance only through keyPressed and
		// the scheduled endCommand.
		this.running = false;
		this.dirtyFlag = false;
		// levelReady is false on every path, so this early return is skipped.
		if (this.levelReady && !this.needRedraw) {
			if (this.lives >= 0
					&& (this.levelIndex != 33 || this.levelTimes[this.levelIndex] < GameConfig.level33TimeLimit)
					&& (this.levelIndex != 34 || this.levelTimes[this.levelIndex] < GameConfig.level34TimeLimit)
					&& this.cutsceneDone) {
				this.levelReady = false;
			}
			return;
		}

		// Second call, after the closing text has been read: show the end banner (state 8) and
		// send endCommand after 3 s.
		if (lastAttemptWon) {
			lastAttemptWon = false;
			this.levelReady = false;
			this.needRedraw = true;
			this.gameState = 8;
			this.nextState = 8;
			this.midlet.scheduleCommand(this.endCommand, null, 3000L);
		} else if (cutsceneDone) {
			removeCommand(hideCommand);
			lastAttemptWon = false;
			finalFlag = true;
			showText(finalWinText);
		} else {
			removeCommand(hideCommand);
			finalFlag = false;
			lastAttemptWon = true;
			showText(gameOverText);
		}
		this.gameOverFlag = true;
	}

	/**
	 * Applies the stored per-tick delta to the player (type -1) or to an actor, then clamps ground
	 * movers to the play area. edgeFlags gives 0 for types other than -1 and 2, and actors in
	 * state 19 skip the check, so they can leave the screen.
	 */
	public void moveSprite(AnimatedSprite sprite, byte movementType, int actorIndex) {
		int margin = 5;
		int unusedOffset = 0;
		int newX;
		int newY;
		if (movementType == -1) {
			newX = this.playerX += this.moveDX;
			newY = this.playerY += this.moveDY;
		} else {
			newX = this.actorX[actorIndex] += this.actorDX[actorIndex];
			newY = this.actorY[actorIndex] += this.actorDY[actorIndex];
		}

		sprite.setOffsetX(newX);
		sprite.setOffsetY(newY);
		int edges = -1;
		if (movementType == -1 || movementType != -1 && this.actorStates[actorIndex] != 19) {
			edges = edgeFlags(newX, newY, sprite.getHalfWidth(), movementType, (short) margin, (short) unusedOffset);
		}

		// Clamped coordinates are written back to both position and target, so the next
		// moveTowards sees the target as reached. With margin 5 and half width 10, the left limit
		// is x 5.
		if (edges > 0) {
			if ((edges & 1) == 1) {
				sprite.setOffsetX(this.viewLeft + sprite.getHalfWidth() - margin);
			} else if ((edges & 2) == 2) {
				sprite.setOffsetX(this.viewLeft + this.viewW - sprite.getHalfWidth() + margin);
			}

			if ((edges & 4) == 4) {
				sprite.setOffsetY(GameConfig.floorTop[this.levelIndex]);
			} else if ((edges & 8) == 8) {
				sprite.setOffsetY(this.viewTop + this.viewH - 16);
			}

			if (movementType == -1) {
				if ((edges & 1) == 1 || (edges & 2) == 2) {
					// throwTargetX follows the clamp, so a knockback slide into a wall ends there.
					this.throwTargetX = this.playerX = sprite.getOffsetX();
				}
				if ((edges & 4) == 4 || (edges & 8) == 8) {
					this.playerY = sprite.getOffsetY();
				}
			} else {
				if ((edges & 1) == 1 || (edges & 2) == 2) {
					this.actorTargetX[actorIndex] = this.actorX[actorIndex] = sprite.getOffsetX();
				}
				if ((edges & 4) == 4 || (edges & 8) == 8) {
					this.actorTargetY[actorIndex] = this.actorY[actorIndex] = sprite.getOffsetY();
				}
			}
		}
	}

	/**
	 * Tests the box swept by this step, widened by 15 px, against the point half a frame above
	 * each row's first actor, and the first match gets hitTarget with pickupSlot as the weapon. A
	 * hit does not stop the shot; it flies on until it leaves the view by more than 5 px, and then
	 * [0] becomes -1.
	 */
	public void updateProjectile() {
		if (this.projectile[0] == -1) {
			return;
		}
		int stepX = this.projectile[3];
		int stepY = this.projectile[4];
		int minX = Math.min(this.projectile[1], this.projectile[1] + stepX);
		int minY = Math.min(this.projectile[2], this.projectile[2] + stepY);
		int maxX = Math.max(this.projectile[1], this.projectile[1] + stepX);
		int maxY = Math.max(this.projectile[2], this.projectile[2] + stepY);

		for (int row = 0; row < levelActors[this.levelIndex].length / 3; ++row) {
			byte firstActor = levelActors[this.levelIndex][row * 3 + 2];
			int targetX = this.actorX[firstActor];
			int targetY = this.actorY[firstActor] - this.actors[firstActor].getHalfHeight();
			if (targetX >= minX - 15 && targetX <= maxX + 15 && targetY >= minY - 15 && targetY <= maxY + 15) {
				hitTarget(row, this.pickupSlot);
				break;
			}
		}

		if (this.projectile[1] > this.viewLeft - 5 && this.projectile[1] < this.viewLeft + this.viewW + 5
				&& this.projectile[2] > this.viewTop - 5 && this.projectile[2] < this.viewTop + this.viewH + 5) {
			this.projectile[1] += this.projectile[3];
			this.projectile[2] += this.projectile[4];
		} else {
			this.projectile[0] = -1;
		}
	}

	/**
	 * Player state machine for one tick. Timed states run first, then held keys are turned into
	 * moves or attacks, then touched pickups are collected and the animation advances. An inactive
	 * player only fades the screen.
	 */
	public void updatePlayer() {
		this.blastWindow.setVisible(false);
		if (this.playerActive) {
			switch (this.playerState) {
			case 2: {
				int seqRight = 6;
				int seqLeft = 16;
				if (this.transformed) {
					seqRight = 2;
					seqLeft = 7;
				}
				setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight, (byte) seqLeft,
						(byte) 2);
				this.playerState = 3;
				break;
			}
			case 3:
				// Leaves state 3 on the 5th tick: stepCounter counts 0 to 4 and then resets.
				if (this.stepCounter > 3) {
					this.stepCounter = 0;
					this.playerState = 0;
					break;
				}
				++this.stepCounter;
				break;
			case 9:
				this.moveDX = 0;
				this.moveDY = 0;
				this.player.setState(AnimatedSprite.STATE_RUNNING);
				break;
			case 10:
				this.moveDX = 0;
				this.moveDY = 0;
				setAnimIf(this.player, (byte) 1, (byte) 2, this.pickupSlot, (byte) 5, (byte) 23, (byte) 2);
				break;
			case 11:
				this.moveDX = 0;
				this.moveDY = 0;
				this.player.setState(AnimatedSprite.STATE_RUNNING);
				break;
			case 13: {
				int runRight = 10;
				int runLeft = 19;
				int landRight = 7;
				int landLeft = 20;
				if (this.transformed) {
					runRight = 3;
					runLeft = 8;
					landRight = 4;
					landLeft = 9;
				}
				// State 13 slides the player toward throwTargetX at up to 10 px per tick, then
				// plays the landing sequence and enters state 16.
				if (moveTowards(this.player, (byte) -1, this.playerX, this.playerY, this.throwTargetX, this.playerY,
						(short) 10, (short) 0, 0, 0, (byte) runRight, (byte) runLeft, -1)) {
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) landRight,
							(byte) landLeft, (byte) 2);
					this.playerState = 16;
				}
				this.player.advanceFrame(false);
				return;
			}
			case 14:
				// The death animation runs for 17 ticks, and health is restored only if a life
				// remains.
				if (this.dieTicks > 16) {
					if (this.lives >= 0) {
						this.health = 100;
					}
					this.playerState = 0;
					this.dieTicks = 0;
				} else {
					int seqRight = 28;
					int seqLeft = 29;
					if (this.transformed) {
						seqRight = 14;
						seqLeft = 15;
					}
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight,
							(byte) seqLeft, (byte) 2);
					++this.dieTicks;
					this.player.advanceFrame(true);
				}
				return;
			case 15:
				this.moveDX = 0;
				this.moveDY = 0;
				// The transformation lasts 36 ticks from raiseTicks 1. Frames advance on the 9
				// ticks where raiseTicks is a multiple of 4, the other ticks set transforming for
				// drawScene's message, and on the 37th the sheets are swapped.
				if (this.raiseTicks > 36) {
					this.raiseTicks = 1;
					reloadSprites(this.transformed);
					this.playerState = 0;
				} else if (this.raiseTicks++ % 4 == 0) {
					this.player.advanceFrame(false);
					this.transforming = false;
				} else {
					this.transforming = true;
				}
				return;
			case 16:
				// A hit that left health below 0 costs a life. With lives at 0 the test still
				// passes and leaves -1, so the death animation plays. The next resting-branch
				// check then fails the test, decrements again and ends play.
				if (this.health < 0 && this.lives-- >= 0) {
					this.playerState = 14;
					return;
				}
				// Stays in state 16 for 11 ticks and leaves on the 12th.
				if (this.hitTicks > 10) {
					this.hitTicks = 0;
					this.playerState = 0;
					break;
				}
				++this.hitTicks;
				break;
			default:
				break;
			}

			// Held keys act unless the player is dying, in hit recoil, sliding or recovering.
			if (this.keyHeld && this.playerState != 14 && this.playerState != 3 && this.playerState != 13
					&& this.playerState != 16) {
				switch (this.gameAction) {
				case Canvas.UP:
				case Canvas.KEY_NUM2: {
					int seqRight = 1;
					int seqLeft = 12;
					if (this.transformed) {
						seqRight = 0;
						seqLeft = 5;
					}
					this.moveDX = 0;
					int targetIdx = findTarget((byte) 2);
					// isWalkable is true for kinds 0 and 6 (and any unlisted kind), so only those
					// enemies, when in reach ahead, stop the step; the player just turns to face
					// them.
					if (targetIdx != -1 && isWalkable(levelActors[this.levelIndex][targetIdx * 3])) {
						this.moveDY = 0;
						this.moveDX = 0;
						setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight,
								(byte) seqLeft, (byte) 1);
						this.playerState = 0;
						this.keyHeld = false;
						return;
					}
					// Moves 5 px per tick while the key stays held.
					this.moveDY = -5;
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight,
							(byte) seqLeft, (byte) 2);
					this.playerState = 1;
					break;
				}
				case Canvas.LEFT:
				case Canvas.KEY_NUM4: {
					int seq = 12;
					if (this.transformed) {
						seq = 5;
					}
					int targetIdx = findTarget((byte) 1);
					if (targetIdx != -1 && isWalkable(levelActors[this.levelIndex][targetIdx * 3])) {
						this.moveDX = 0;
						this.moveDY = 0;
						this.player.setVariant((byte) 1);
						setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seq, (byte) seq,
								(byte) 1);
						this.playerState = 0;
						this.keyHeld = false;
						return;
					}
					this.moveDX = -5;
					this.moveDY = 0;
					this.player.setVariant((byte) 1);
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seq, (byte) seq,
							(byte) 2);
					this.playerState = 1;
					break;
				}
				case Canvas.RIGHT:
				case Canvas.KEY_NUM6: {
					int seq = 1;
					if (this.transformed) {
						seq = 0;
					}
					int targetIdx = findTarget((byte) 9);
					if (targetIdx != -1 && isWalkable(levelActors[this.levelIndex][targetIdx * 3])) {
						this.moveDX = 0;
						this.moveDY = 0;
						this.player.setVariant((byte) 9);
						setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seq, (byte) seq,
								(byte) 1);
						this.playerState = 0;
						this.keyHeld = false;
						return;
					}
					this.moveDX = 5;
					this.moveDY = 0;
					this.player.setVariant((byte) 9);
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seq, (byte) seq,
							(byte) 2);
					this.playerState = 1;
					break;
				}
				case Canvas.DOWN:
				case Canvas.KEY_NUM8: {
					int seqRight = 1;
					int seqLeft = 12;
					if (this.transformed) {
						seqRight = 0;
						seqLeft = 5;
					}
					this.moveDX = 0;
					int targetIdx = findTarget((byte) 6);
					if (targetIdx != -1 && isWalkable(levelActors[this.levelIndex][targetIdx * 3])) {
						this.moveDY = 0;
						this.moveDX = 0;
						setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight,
								(byte) seqLeft, (byte) 1);
						this.playerState = 0;
						this.keyHeld = false;
						return;
					}
					this.moveDY = 5;
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight,
							(byte) seqLeft, (byte) 2);
					this.playerState = 1;
					break;
				}
				case Canvas.FIRE:
				case Canvas.KEY_NUM5: {
					byte facing = this.player.getVariant();
					// Diagonal facings 3 and 11 fold into left (1) and right (9) for the reach
					// search and the straight attack.
					if (facing == 3) {
						facing = 1;
					}
					if (facing == 11) {
						facing = 9;
					}
					// With the bow loaded and no enemy in reach ahead, the player fires diagonally
					// upward: up-left when facing left (variant 1), up-right otherwise.
					if (this.ammo > 0 && findTarget(facing) == -1 && this.pickupSlot == 2) {
						if (this.pendingAttack == 0) {
							this.pendingAttack = this.player.getVariant();
							switch (this.pendingAttack) {
							case 1:
								this.playerState = 9;
								this.pendingAttack = 3;
								break;
							default:
								this.playerState = 11;
								this.pendingAttack = 11;
								break;
							}
						}
						throwWeapon(this.pendingAttack);
						this.keyHeld = false;
						break;
					}
					// Otherwise the player strikes or shoots straight ahead.
					this.playerState = 0;
					this.player.setVariant(facing);
					throwWeapon(this.player.getVariant());
					this.keyHeld = false;
					break;
				}
				case Canvas.KEY_NUM1:
					// Keys 1 and 3 turn and fire: diagonally upward with a loaded bow, straight
					// otherwise. Both are skipped while lastAction is 0 or 2, and key 3 also while
					// it is 4.
					if (this.lastAction != 0 && this.lastAction != 2) {
						this.player.setVariant((byte) 1);
						if (!this.transformed && this.pickupSlot == 2 && this.ammo > 0) {
							this.playerState = 9;
							throwWeapon((byte) 3);
						} else {
							throwWeapon((byte) 1);
						}
					}
					this.keyHeld = false;
					break;
				case Canvas.KEY_NUM3:
					if (this.lastAction != 0 && this.lastAction != 2 && this.lastAction != 4) {
						this.player.setVariant((byte) 9);
						if (!this.transformed && this.pickupSlot == 2 && this.ammo > 0) {
							this.playerState = 11;
							throwWeapon((byte) 11);
						} else {
							throwWeapon((byte) 9);
						}
					}
					this.keyHeld = false;
					break;
				// Keys 7 and 9 turn and attack straight, never diagonally.
				case Canvas.KEY_NUM7:
					this.player.setVariant((byte) 1);
					throwWeapon((byte) 1);
					this.keyHeld = false;
					break;
				case Canvas.KEY_NUM9:
					this.player.setVariant((byte) 9);
					throwWeapon((byte) 9);
					this.keyHeld = false;
					break;
				default:
					break;
				}
				// Passing the right edge is only possible in state 9, where edgeFlags stops
				// clamping on the right, so this ends the level.
				if (this.playerX > this.viewW) {
					removeCommand(hideCommand);
					this.gameState = 5;
					this.nextState = 5;
				}
			} else if (this.playerState != 3 && this.playerState != 16
					&& (this.playerState == 1 || this.player.getState() != AnimatedSprite.STATE_RUNNING)) {
				if (this.health < 0 && this.lives-- >= 0) {
					this.playerState = 14;
				} else if (this.lives < 0) {
					this.playerActive = false;
				} else {
					int seqRight = 0;
					int seqLeft = 11;
					if (this.transformed) {
						seqRight = 10;
						seqLeft = 12;
					}
					setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight,
							(byte) seqLeft, (byte) 2);
					this.playerState = 0;
					this.moveDX = 0;
					this.moveDY = 0;
				}
			}

			// Collects every visible pickup within reach.
			for (int panelIndex = 0; panelIndex < 3; ++panelIndex) {
				if (this.panelOn[panelIndex] && panelTouched((byte) panelIndex)) {
					collectPickup((byte) panelIndex);
				}
			}

			if (this.playerState == 0 && (this.lastAction == 0 || this.lastAction == 2)) {
				this.playerState = 10;
			}

			this.player.advanceFrame(this.playerState == 1);
			return;
		}
		// An inactive player, out of lives or in the boss sequence, only fades the screen.
		removeCommand(hideCommand);
		scrollOut();
	}

	/**
	 * Each call stops and deallocates all music and grows both bars by 2 px. With viewH 128, after
	 * 10 calls the bars cover rows 0 to 19 and 108 to 127; after 32 calls fadeY reaches 64, and
	 * the next call moves to state 7.
	 */
	protected void scrollOut() {
		stopAllMusic(1);
		if (this.fadeY <= this.halfH) {
			this.keyHeld = false;
			this.tickCount = 0;
			this.fadeY = this.viewH;
			this.levelStarted = true;
			this.levelReady = false;
			this.keyHeld = false;
			this.gameState = 7;
			this.nextState = 7;
		} else {
			this.fadeStep += 2;
			this.fadeY = this.viewH - this.fadeStep;
		}
	}

	/**
	 * For each level row, runs the behaviour for its kind, then moves the row's present actors.
	 * Kinds 0 and 6 go to updateMonster, 1 to updateSwarm, 2 to 4 (as 2) and 7 to
	 * updateEnemyGroupC, and 5 and 8 to updateEnemyGroupB.
	 */
	public void updateEnemies() {
		int moveType = 2;

		for (int rowIdx = 0; rowIdx < levelActors[this.levelIndex].length / 3; ++rowIdx) {
			switch (levelActors[this.levelIndex][rowIdx * 3]) {
			case 0:
				moveType = 2;
				updateMonster(rowIdx, (byte) 0);
				break;
			case 1:
				moveType = 2;
				updateSwarm(rowIdx, (byte) 1);
				break;
			case 2:
			case 3:
			case 4:
				moveType = 1;
				updateEnemyGroupC(rowIdx, (byte) 2);
				break;
			case 5:
				moveType = 1;
				updateEnemyGroupB(rowIdx, (byte) 5);
				break;
			case 6:
				// Kind 6 keeps moveType from the previous row, or 2 when it comes first, as on
				// levels 19, 26 and 34.
				updateMonster(rowIdx, (byte) 6);
				break;
			case 7:
				moveType = 1;
				updateEnemyGroupC(rowIdx, (byte) 7);
				break;
			case 8:
				moveType = 1;
				updateEnemyGroupB(rowIdx, (byte) 8);
				break;
			default:
				break;
			}

			// Moves every present actor of the row by the delta its update chose.
			int rowBase = rowIdx * 3;
			byte firstActor = levelActors[this.levelIndex][rowBase + 2];
			int actorEnd = firstActor + levelActors[this.levelIndex][rowBase + 1];

			for (int actor = firstActor; actor < actorEnd; ++actor) {
				if (this.actorStates[actor] != -1) {
					moveSprite(this.actors[actor], (byte) moveType, actor);
				}
			}
		}
	}

	/**
	 * Behaviour of kinds 0 and 6, whose rows in levelActors hold one actor each; the early return
	 * on state -1 relies on that. States: 0 face, 3 recoil, 4 wait after a dodge, 5 after an
	 * attack, 6 wander, 7 leap (kind 0), 18 chase, 19 flee.
	 */
	public void updateMonster(int groupIdx, byte kind) {
		int rowBase = groupIdx * 3;
		byte firstActor = levelActors[this.levelIndex][rowBase + 2];
		int actorEnd = firstActor + levelActors[this.levelIndex][rowBase + 1];

		for (int actor = firstActor; actor < actorEnd; ++actor) {
			if (this.actorStates[actor] == -1) {
				return;
			}

			if (this.actorAlive[actor]) {
				switch (this.actorStates[actor]) {
				case 0: {
					int seqRight = 0;
					int seqLeft = 8;
					if (kind == 6) {
						seqLeft = 5;
					}
					faceTarget(actor, (byte) seqRight, (byte) seqLeft);
					break;
				}
				case 3:
					// Recoil: actorCounters starts at -1, so an actor's first recoil pushes it 10
					// px away from the player on its second tick, and later recoils (counter reset
					// to 0) push on the first. After the count passes 4 and the hit animation
					// ends, the actor wanders again, or starts dying at zero health.
					if (this.actorCounters[actor] == 0) {
						if (this.actorX[actor] > this.playerX) {
							this.actorX[actor] += 10;
						} else {
							this.actorX[actor] -= 10;
						}
					}
					if (this.actorCounters[actor] > 4 && this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING) {
						this.actorCounters[actor] = 0;
						this.actorStates[actor] = 6;
						if (this.actorHealth[actor] <= 0) {
							int seqRight = 5;
							int seqLeft = 13;
							if (kind == 6) {
								seqRight = 4;
								seqLeft = 9;
							}
							setAnimIf(this.actors[actor], (byte) 9, (byte) 1, this.actors[actor].getVariant(),
									(byte) seqRight, (byte) seqLeft, (byte) 2);
							this.actorAlive[actor] = false;
						}
						break;
					}
					++this.actorCounters[actor];
					break;
				case 4:
					// Kind 0 waits 6 ticks after a dodge, then leaps (state 7) or wanders. The
					// roll accepts 0 up to the chance, so a chance of 30 means 31 in 100.
					if (kind == 0) {
						if (this.actorCounters2[actor] > 5) {
							int leapChance;
							if (levelIndex == 9) {
								leapChance = 90;
							} else if (levelIndex == 34) {
								leapChance = 50;
							} else {
								leapChance = 30;
							}
							if (Math.abs(this.random.nextInt()) % 100 <= leapChance) {
								this.actorStates[actor] = 7;
							} else {
								this.actorStates[actor] = 6;
							}
							this.actorCounters2[actor] = -1;
							break;
						}
						++this.actorCounters2[actor];
					}
					break;
				case 5:
					// After an attack animation ends, with rolls 0 to 4: kind 0 wanders on 0 to 2
					// (3 in 5), kind 6 on 0 to 3 (4 in 5), and otherwise the actor chases.
					if (this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING) {
						int wanderChance = 2;
						if (kind == 6) {
							wanderChance = 3;
						}
						if (Math.abs(this.random.nextInt()) % 5 <= wanderChance) {
							this.actorStates[actor] = 6;
						} else {
							this.actorStates[actor] = 18;
						}
					}
					if (kind == 5 && this.splatSprite.getVariant() == 5) {
						this.splatSprite.setSequence((byte) 0, false);
					}
					break;
				case 6: {
					// Wanders between the floor line and the bottom at 2 px per tick (kind 6 at
					// 7). On arrival, kind 6 chases; kind 0 leaps if it is within 10 px of the
					// player on both axes, and otherwise chases.
					int minX = this.viewLeft + this.actors[actor].getHalfWidth();
					int minY = GameConfig.floorTop[this.levelIndex];
					int maxX = this.viewLeft + this.viewW - this.actors[actor].getHalfWidth();
					int maxY = this.viewTop + this.viewH - 16;
					int seqRight = 1;
					int seqLeft = 9;
					int speed = 2;
					if (kind == 6) {
						seqRight = 0;
						seqLeft = 5;
						speed = 7;
					}
					if (moveWithAim(this.actors[actor], (byte) 2, this.actorX[actor], this.actorY[actor],
							this.actorTargetX[actor], this.actorTargetY[actor], minX, minY, maxX, maxY, (short) speed,
							0, 0, (byte) seqRight, (byte) seqLeft, actor)) {
						if (kind == 6) {
							this.actorStates[actor] = 18;
							break;
						}
						if (kind == 0) {
							if (Math.abs(this.actorX[actor] - this.playerX) < 10
									&& Math.abs(this.actorY[actor] - this.playerY) < 10) {
								this.actorStates[actor] = 7;
								break;
							}
							this.actorStates[actor] = 18;
						}
					}
					break;
				}
				case 7:
					if (kind == 0) {
						// Leap phases via actorHits: up 5 px while it is below 2, down 5 px while
						// below 4, one still tick, then landing. From 0 that is up, up, down,
						// down, wait, land; the first leap starts at -1 and rises once more. On
						// landing the player takes 10 damage and a knockback if within 24 px (576
						// is 24 squared).
						if (this.actorHits[actor] <= 0) {
							setAnimIf(this.actors[actor], (byte) 9, (byte) 1, this.actors[actor].getVariant(),
									(byte) 6, (byte) 14, (byte) 2);
						}
						if (this.actorHits[actor] < 2) {
							this.actorY[actor] -= 5;
							++this.actorHits[actor];
							break;
						}
						if (this.actorHits[actor] < 4) {
							this.actorY[actor] += 5;
							++this.actorHits[actor];
							break;
						}
						if (this.actorHits[actor] > 4) {
							this.actorHits[actor] = 0;
							this.actorStates[actor] = 18;
							playAnimIf(this.actors[actor], (byte) 9, (byte) 1, this.actors[actor].getVariant(),
									(byte) 19, (byte) 16, (byte) 1);
							int dx = this.actorX[actor] - this.playerX;
							int dy = this.actorY[actor] - this.playerY;
							if (dx * dx + dy * dy < 576) {
								applyHit(actor, (byte) 10, (byte) 13, true, true, true);
							}
							break;
						}
						++this.actorHits[actor];
						break;
					}
					this.actorStates[actor] = 18;
					break;
				case 18: {
					// Chases to the player's side. Once there, if the player is not recoiling or
					// recovering and the last animation has finished, it attacks with the next
					// sequence and waits in state 5.
					int speed = 1;
					int seqRight = 1;
					int seqLeft = 9;
					if (kind == 6) {
						speed = 6;
						seqRight = 0;
						seqLeft = 5;
					}
					if (approachPlayer(this.actors[actor], (byte) 0, this.actorX[actor], this.actorY[actor],
							(short) speed, (byte) seqRight, (byte) seqLeft, actor) && this.playerState != 3
							&& this.playerState != 16 && this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING) {
						attackGroup(actor, kind, (byte) (seqRight + 1), (byte) (seqLeft + 1), false);
						this.actorStates[actor] = 5;
					}
					break;
				}
				case 19: {
					int seqRight = 1;
					int seqLeft = 9;
					if (kind == 6) {
						seqRight = 0;
						seqLeft = 5;
					}
					// Flees off the right side at 7 px per tick and leaves its health in
					// savedHealth for the next level's kind 0, 5 or 6 actor.
					if (moveTowards(this.actors[actor], (byte) 2, this.actorX[actor], this.actorY[actor],
							this.viewLeft + this.viewW + 50, this.actorY[actor], (short) 7, (short) 0, 7, 0,
							(byte) seqRight, (byte) seqLeft, actor)) {
						this.savedHealth = this.actorHealth[actor];
						this.actorStates[actor] = -1;
						--this.aliveEnemies;
					}
					break;
				}
				default:
					break;
				}

				// Hyde and the wolf run away once they are hurt enough on certain levels.
				if (kind == 0
						&& (levelIndex == 4 || levelIndex == 2 && actorHealth[actor] < 75
								|| levelIndex == 6 && actorHealth[actor] < 50)
						&& actorStates[actor] != 19 && actorStates[actor] != 3 && actorStates[actor] != -1) {
					actorStates[actor] = 19;
				} else if (kind == 6 && levelIndex == 19 && actorHealth[actor] < 75 && actorStates[actor] != 19
						&& actorStates[actor] != 3 && actorStates[actor] != -1) {
					actorStates[actor] = 19;
				}

				this.actors[actor].advanceFrame(false);
			}

			// Death runs only in gameState 4. When the animation ends, the actor is counted out
			// and marked 14; beating kind 0 on level 9 resets savedHealth to 100.
			if (!this.actorAlive[actor] && this.gameState == 4 && this.actorStates[actor] != 14) {
				this.actors[actor].advanceFrame(false);
				if (this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING) {
					--this.aliveEnemies;
					this.actorStates[actor] = 14;
					if (kind == 0 && this.levelIndex == 9) {
						this.savedHealth = 100;
					}
				}
			} else if (this.lowDetail && this.actorStates[actor] == 14) {
				this.actorStates[actor] = -1;
				this.actors[actor].setVisible(false);
			}
		}
	}

	/**
	 * Kind 1 rows: the first actor leads and the rest follow in formation. Followers copy the
	 * leader's position with a jitter of -2 to 2 px per axis (nextInt() % 3) plus a fixed offset,
	 * and take its sequence and flag. A dead leader is hidden and the method returns, leaving the
	 * followers as they were.
	 */
	public void updateSwarm(int groupIdx, byte kind) {
		byte firstActor = levelActors[this.levelIndex][groupIdx * 3 + 2];
		int actorEnd = firstActor + levelActors[this.levelIndex][groupIdx * 3 + 1];

		for (int actor = firstActor; actor < actorEnd; ++actor) {
			if (actor == firstActor) {
				if (!this.actorAlive[actor]) {
					this.actors[actor].setVisible(false);
					return;
				}

				int seqRight = 0;
				int seqLeft = 3;
				byte roll = (byte) (Math.abs(this.random.nextInt()) % 4);
				// Speed 1 to 3: rolls 0 and 1 both give 1, so 1 is twice as likely.
				short speed = roll == 0 ? (short) 1 : (short) roll;
				int halfWidth = this.actors[actor].getHalfWidth();
				int playerReach = this.player.getFrameWidth();
				switch (this.actorStates[actor]) {
				case 0:
					if (kind == 1) {
						faceTarget(actor, (byte) 0, (byte) 2);
					}
					break;
				case 3:
				case 4:
				case 5: {
					switch ((byte) (Math.abs(this.random.nextInt()) % 2)) {
					// The side of the player the leader aims for is rolled again on every tick.
					case 0:
						this.actorTargetX[actor] = this.playerX + (playerReach + halfWidth)
								- (GameConfig.reachMargin + GameConfig.enemyReach[kind][0] + 5);
						break;
					case 1:
						this.actorTargetX[actor] = this.playerX - (playerReach + halfWidth)
								+ (GameConfig.reachMargin + GameConfig.enemyReach[kind][0] + 5);
						break;
					default:
						break;
					}
					this.actorTargetY[actor] = this.playerY - 2;
					moveTowards(this.actors[actor], (byte) 2, this.actorX[actor], this.actorY[actor],
							this.actorTargetX[actor], this.actorTargetY[actor], speed, (short) 0, 1, 1,
							(byte) seqRight, (byte) seqLeft, actor);
					if (kind == 1) {
						faceTarget(actor, (byte) 0, (byte) 2);
					}
					// In range of the player, the leader attacks; attackGroup lets only every
					// fourth contact hurt.
					if (isInRange(actor, this.player.getHalfWidth(), this.actors[actor].getHalfWidth(),
							GameConfig.reachMargin, GameConfig.enemyReach[kind][0])) {
						attackGroup(actor, kind, (byte) seqRight, (byte) seqLeft, false);
					}
					if (kind == 5 && this.splatSprite.getVariant() == 5) {
						this.splatSprite.setSequence((byte) 0, false);
					}
					break;
				}
				default:
					break;
				}
			} else if (this.actorAlive[actor]) {
				int jitterX = this.random.nextInt() % 3;
				int jitterY = this.random.nextInt() % 3;
				this.actorX[actor] = this.actorX[firstActor] + jitterX;
				this.actorY[actor] = this.actorY[firstActor] + jitterY;
				this.actors[actor].setSequence(this.actors[firstActor].getSequenceIndex(), false);
				this.actors[actor].setVariant(this.actorFlags[firstActor]);
				this.actors[actor].setState(AnimatedSprite.STATE_RUNNING);
				int offsetX = 0;
				int offsetY = 0;
				// Formation offsets for followers 1 to 4; any later follower gets none.
				switch (actor - firstActor) {
				case 1:
					offsetX = 3;
					offsetY = -3;
					break;
				case 2:
					offsetX = 5;
					offsetY = 5;
					break;
				case 3:
					offsetX = -5;
					offsetY = 5;
					break;
				case 4:
					offsetX = -3;
					offsetY = -3;
					break;
				default:
					break;
				}
				this.actorX[actor] += offsetX;
				this.actorY[actor] += offsetY;
			} else {
				this.actors[actor].setVisible(false);
			}
			this.actors[actor].advanceFrame(false);
		}
	}

	/**
	 * Kinds 5 and 8, whose rows hold one actor each, which the early return relies on. A hidden
	 * actor counts up and reappears chasing on its 52nd tick from a fresh timer. Otherwise: 0
	 * face, 3 hit, 5 after an attack, 6 wander, 18 chase.
	 */
	public void updateEnemyGroupB(int groupIdx, byte kind) {
		byte firstActor = levelActors[this.levelIndex][groupIdx * 3 + 2];
		int actorEnd = firstActor + levelActors[this.levelIndex][groupIdx * 3 + 1];

		for (int actor = firstActor; actor < actorEnd; ++actor) {
			if (this.actorStates[actor] == -1) {
				if (this.actorTimers[actor] > 50) {
					this.actors[actor].setVisible(true);
					this.actorAlive[actor] = true;
					this.actorStates[actor] = 18;
					this.actorTimers[actor] = 0;
					this.actorHealth[actor] = levelActors[this.levelIndex][kind];
				} else {
					++this.actorTimers[actor];
				}
				return;
			}

			if (this.actorAlive[actor]) {
				int speed = 3;
				int seqRight = 0;
				int seqLeft = 4;
				switch (this.actorStates[actor]) {
				case 0:
					if (kind == 8) {
						seqLeft = seqRight;
					}
					faceTarget(actor, (byte) seqRight, (byte) seqLeft);
					break;
				// Hit: at zero health the actor starts dying (kind 5 plays sequence 3); otherwise
				// it flies off to wander.
				case 3:
					if (this.actorHealth[actor] <= 0) {
						this.actorAlive[actor] = false;
						if (kind == 5) {
							this.actors[actor].setSequence((byte) 3, false);
							this.actors[actor].setState(AnimatedSprite.STATE_RUNNING);
						}
						break;
					}
					this.actorStates[actor] = 6;
					break;
				case 5:
					// Waits for the attack animation, except kind 8, then wanders.
					if (kind != 8 && this.actors[actor].getState() == AnimatedSprite.STATE_RUNNING) {
						break;
					}
					this.actorStates[actor] = 6;
					break;
				case 6: {
					if (kind == 8) {
						speed = 5;
						seqLeft = seqRight;
					}
					// The wander band sets only the random targets: y runs between one and two
					// frame heights from the top. Type-1 moves are not clamped by moveSprite.
					int minX = this.viewTop + this.actors[actor].getHalfWidth();
					int minY = this.viewTop + this.actors[actor].getFrameHeight();
					int maxX = this.viewLeft + this.viewW - this.actors[actor].getHalfWidth();
					int maxY = minY + this.actors[actor].getFrameHeight();
					if (moveWithAim(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
							this.actorTargetX[actor], this.actorTargetY[actor], minX, minY, maxX, maxY, (short) speed,
							0, 0, (byte) seqRight, (byte) seqLeft, actor)) {
						this.actorStates[actor] = 18;
					}
					break;
				}
				case 18:
					if (kind == 8) {
						speed = 5;
						seqLeft = seqRight;
					}
					// On reaching the player it attacks and waits in state 5, unless the player is
					// recoiling or recovering, in which case it wanders instead.
					if (approachPlayer(this.actors[actor], kind, this.actorX[actor], this.actorY[actor],
							(short) speed, (byte) seqRight, (byte) seqLeft, actor)) {
						if (this.playerState != 3 && this.playerState != 16) {
							if (kind == 8) {
								attackGroup(actor, kind, (byte) seqRight, (byte) seqLeft, false);
							} else {
								attackGroup(actor, kind, (byte) (seqRight + 1), (byte) (seqLeft + 1), false);
							}
							this.actorStates[actor] = 5;
							break;
						}
						this.actorStates[actor] = 6;
					}
					break;
				default:
					break;
				}
				this.actors[actor].advanceFrame(kind == 8);
			} else if (this.actorStates[actor] != 14) {
				this.actors[actor].setVisible(false);
				this.actorStates[actor] = 14;
				--this.aliveEnemies;
			}
		}
	}

	/**
	 * Kinds 2 to 4 (passed as 2) and 7. Cycle: 0 hover, 8 dash to the player's height, 5 close in
	 * and strike, 6 fly to a target (re-entering from a side if off screen), back to 0. Also 17
	 * dive at the player, 3 hit reaction, 13 fall when dead, 19 flee.
	 */
	public void updateEnemyGroupC(int groupIdx, byte kind) {
		byte firstActor = levelActors[this.levelIndex][groupIdx * 3 + 2];
		int actorEnd = firstActor + levelActors[this.levelIndex][groupIdx * 3 + 1];

		for (int actor = firstActor; actor < actorEnd; ++actor) {
			if (this.actorStates[actor] == -1) {
				return;
			}

			if (this.actorAlive[actor]) {
				int speed = 15;
				switch (this.actorStates[actor]) {
				case 0: {
					int seqRight = 0;
					int seqLeft = 6;
					if (kind == 2) {
						seqLeft = 5;
					}
					int minX = this.viewTop + this.actors[actor].getHalfWidth();
					int minY = this.viewTop + this.actors[actor].getFrameHeight();
					int maxX = this.viewLeft + this.viewW - this.actors[actor].getHalfWidth();
					int maxY = minY + this.actors[actor].getFrameHeight();
					if (moveWithAim(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
							this.actorTargetX[actor], this.actorTargetY[actor], minX, minY, maxX, maxY, (short) 3, 0,
							0, (byte) seqRight, (byte) seqLeft, actor)) {
						// On arrival, roll 0 to 99. Kind 7 dives on 0 to 30 against an
						// untransformed player and dashes below 50: 31% dive and 19% dash, or 50%
						// dash against a transformed player. Kind 2 dives on 0 to 15 and dashes up
						// to 60. Otherwise it keeps hovering toward the next target from
						// moveWithAim.
						int roll = Math.abs(this.random.nextInt()) % 100;
						faceTarget(actor, (byte) seqRight, (byte) seqLeft);
						if (kind == 7) {
							if (roll <= 30 && !this.transformed) {
								this.actorStates[actor] = 17;
								break;
							}
							if (roll < 50) {
								this.actorTargetX[actor] = this.actorX[actor];
								this.actorTargetY[actor] = this.playerY;
								this.actorStates[actor] = 8;
							}
							break;
						}
						if (kind == 2) {
							if (roll <= 15 && !this.transformed) {
								this.actorStates[actor] = 17;
								break;
							}
							if (roll <= 60) {
								this.actorTargetX[actor] = this.actorX[actor];
								this.actorTargetY[actor] = this.playerY;
								this.actorStates[actor] = 8;
							}
						}
					}
					break;
				}
				case 3:
					// Hit reaction counted as in updateMonster, from -1; kind 2 is also knocked 10
					// px away. After the count passes 4 it aims 300 px beyond a side: behind it
					// when within 5 px of the player's height, ahead otherwise. It then falls
					// toward 26 px above the bottom (state 13) at zero health, or flies off (state
					// 6).
					if (this.actorCounters[actor] == 0) {
						playAnimIf(this.actors[actor], (byte) 9, (byte) 1, this.actors[actor].getVariant(), (byte) 4,
								(byte) 6, (byte) 1);
						if (kind == 2) {
							if (this.actorX[actor] > this.playerX) {
								this.actorX[actor] += 10;
							} else {
								this.actorX[actor] -= 10;
							}
						}
					}
					if (this.actorCounters[actor] > 4) {
						int seqRight = 3;
						int seqLeft = 9;
						if (kind == 2) {
							seqRight = 2;
							seqLeft = 7;
						}
						setAnimIf(this.actors[actor], (byte) 9, (byte) 1, this.actors[actor].getVariant(),
								(byte) seqRight, (byte) seqLeft, (byte) 2);
						if (this.actors[actor].getVariant() == 9) {
							if (Math.abs(this.actorY[actor] - this.playerY) < 5) {
								this.actorTargetX[actor] = -300;
							} else {
								this.actorTargetX[actor] = this.viewW + 300;
							}
						}
						if (this.actors[actor].getVariant() == 1) {
							if (Math.abs(this.actorY[actor] - this.playerY) < 5) {
								this.actorTargetX[actor] = this.viewW + 300;
							} else {
								this.actorTargetX[actor] = -300;
							}
						}
						if (this.actorHealth[actor] <= 0) {
							this.actorTargetX[actor] = this.actorX[actor];
							this.actorTargetY[actor] = this.viewTop + this.viewH - 16 - 10;
							this.actorStates[actor] = 13;
						} else {
							this.actorTargetY[actor] = this.actorY[actor];
							this.actorStates[actor] = 6;
						}
						this.actorCounters[actor] = 0;
						break;
					}
					++this.actorCounters[actor];
					break;
				case 4:
					// Kind 7 waits 6 ticks after a dodge, then dashes to the player's height.
					if (kind == 7) {
						if (this.actorCounters2[actor] > 5) {
							this.actorTargetX[actor] = this.actorX[actor];
							this.actorTargetY[actor] = this.playerY;
							this.actorStates[actor] = 8;
							this.actorCounters2[actor] = -1;
							break;
						}
						++this.actorCounters2[actor];
					}
					break;
				case 5: {
					int seqRight = 0;
					int seqLeft = 6;
					if (kind == 2) {
						seqLeft = 5;
					}
					int retreat = 0;
					int inReach = 0;
					int goalX = 0;
					// Closes to touching distance (the sum of half widths) on the player's nearer
					// side at 10 px per tick, led by the player's own step. Once there it strikes
					// within 14 px of the player's height, lunges 15 px in its facing direction
					// this tick, then flies to its target.
					int reach = this.player.getHalfWidth() + this.actors[actor].getHalfWidth();
					if (this.playerX + reach < this.actorX[actor]) {
						goalX = this.playerX + reach;
					} else if (this.playerX - reach > this.actorX[actor]) {
						goalX = this.playerX - reach;
					} else {
						inReach = 1;
					}
					if (retreat != 0) {
						this.actorTargetY[actor] = this.actorY[actor];
						this.actorStates[actor] = 6;
						break;
					}
					if (inReach == 0 && !moveTowards(this.actors[actor], (byte) 1, this.actorX[actor],
							this.actorY[actor], goalX, this.actorTargetY[actor], (short) 10, this.moveDX, 0, 0,
							(byte) seqRight, (byte) seqLeft, actor)) {
						break;
					}
					if (Math.abs(this.playerY - this.actorY[actor]) < 5 && this.playerState != 16) {
						attackGroup(actor, kind, (byte) (seqRight + 1), (byte) (seqLeft + 1), true);
					} else if ((this.lastAction != 3 || this.playerState != 12)
							&& Math.abs(this.playerY - this.actorY[actor]) < 14 && this.playerState != 16) {
						attackGroup(actor, kind, (byte) (seqRight + 1), (byte) (seqLeft + 1), true);
					}
					if (this.actors[actor].getVariant() == 9) {
						this.actorDX[actor] = 15;
					} else if (this.actors[actor].getVariant() == 1) {
						this.actorDX[actor] = -15;
					}
					this.actorTargetY[actor] = this.actorY[actor];
					this.actorStates[actor] = 6;
					break;
				}
				case 6: {
					byte sequence = this.actors[actor].getSequenceIndex();
					int attackSeqA = 1;
					int attackSeqB = 3;
					int attackSeqC = 7;
					int attackSeqD = 9;
					int seqRight = 0;
					int seqLeft = 6;
					if (kind == 2) {
						attackSeqB = 2;
						attackSeqC = 6;
						attackSeqD = 7;
						seqLeft = 5;
					}
					// Waits while one of its attack sequences is still running, then flies to its
					// target at 15 px per tick.
					if ((sequence != attackSeqA && sequence != attackSeqB && sequence != attackSeqC
							&& sequence != attackSeqD || this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING)
							&& moveTowards(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
									this.actorTargetX[actor], this.actorTargetY[actor], (short) speed, (short) 0, 0, 0,
									(byte) seqRight, (byte) seqLeft, actor)) {
						// Off-screen enemies re-enter from one of the sides.
						if (this.actorX[actor] <= this.viewLeft - this.actors[actor].getHalfWidth()
								|| this.actorX[actor] >= this.viewLeft + this.viewW
										+ this.actors[actor].getHalfWidth()) {
							if (Math.abs(this.random.nextInt()) % 100 <= 50) {
								this.actorX[actor] = 0;
								this.actorTargetX[actor] = 0;
							} else {
								this.actorX[actor] = 90;
								this.actorTargetX[actor] = 90;
							}
							this.actorY[actor] = 31;
							this.actorTargetY[actor] = 31;
						}
						this.actorStates[actor] = 0;
					}
					break;
				}
				case 8: {
					// Dashes at 10 px per tick (kind 2 at 7) to the point set on entry: the
					// player's height at the actor's own x. On arrival kind 7 aims beyond the side
					// it faces for the later flight, and both kinds strike next (state 5).
					int dashSpeed = 10;
					int dashOffset = 0;
					int seqRight = 0;
					int seqLeft = 6;
					if (kind == 2) {
						dashSpeed = 7;
						seqRight = 3;
						seqLeft = 8;
					}
					if (moveTowards(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
							this.actorTargetX[actor], this.actorTargetY[actor], (short) dashSpeed, (short) dashOffset,
							0, 0, (byte) seqRight, (byte) seqLeft, actor)) {
						if (kind == 2) {
							playAnimIf(this.actors[actor], (byte) 9, (byte) 1, this.actors[actor].getVariant(),
									(byte) 8, (byte) 11, (byte) 1);
						} else if (this.actors[actor].getVariant() == 9) {
							this.actorTargetX[actor] = this.viewW + 300;
						} else if (this.actors[actor].getVariant() == 1) {
							this.actorTargetX[actor] = -300;
						}
						this.actorStates[actor] = 5;
					}
					break;
				}
				case 13: {
					// Falls to the ground at 10 px per tick, then dies with sequence 4.
					int seqRight = 5;
					int seqLeft = 5;
					if (kind == 2) {
						seqRight = 3;
						seqLeft = 8;
					}
					if (moveTowards(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
							this.actorTargetX[actor], this.actorTargetY[actor], (short) 10, (short) 0, 0, 0,
							(byte) seqRight, (byte) seqLeft, actor)) {
						this.actorAlive[actor] = false;
						this.actors[actor].setSequence((byte) 4, false);
						this.actors[actor].setState(AnimatedSprite.STATE_RUNNING);
					}
					break;
				}
				case 17: {
					// Dives at 15 px per tick (kind 2 at 10), using kind 7's reach for both kinds.
					// On contact it picks a new target at height 31 and strikes unless the player
					// is recoiling, sliding or recovering. A roll modulo 5 is always at most 30,
					// so it always flies off to state 6 next.
					int seqRight = 0;
					int seqLeft = 6;
					if (kind == 2) {
						seqLeft = 5;
						speed = 10;
					}
					if (approachPlayer(this.actors[actor], (byte) 7, this.actorX[actor], this.actorY[actor],
							(short) speed, (byte) seqRight, (byte) seqLeft, actor)) {
						int minX = this.viewTop + this.actors[actor].getHalfWidth();
						int maxX = this.viewLeft + this.viewW - this.actors[actor].getHalfWidth();
						int roll = Math.abs(this.random.nextInt()) % maxX;
						this.actorTargetX[actor] = roll <= minX ? minX + 2 : roll;
						this.actorTargetY[actor] = 31;
						if (this.playerState != 3 && this.playerState != 13 && this.playerState != 16) {
							attackGroup(actor, (byte) 7, (byte) (seqRight + 1), (byte) (seqLeft + 1), true);
							if (Math.abs(this.random.nextInt()) % 5 <= 30) {
								this.actorStates[actor] = 6;
							}
							break;
						}
						this.actorStates[actor] = 6;
					}
					break;
				}
				case 19:
					// Kind 7 escaping off the right side ends the game as a loss: levelWon makes
					// drawGameOverPrompt show the game-over text.
					if (kind == 7) {
						if (moveTowards(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
								this.viewLeft + this.viewW + 50, this.actorY[actor], (short) 7, (short) 0, 7, 0,
								(byte) 0, (byte) 6, actor)) {
							this.levelReady = false;
							this.keyHeld = false;
							this.levelStarted = true;
							this.levelWon = true;
							this.gameState = 7;
							this.nextState = 7;
							this.actorStates[actor] = -1;
							return;
						}
						break;
					}
					// A kind 2 actor that flees is gone for good and counted out.
					if (kind == 2 && moveTowards(this.actors[actor], (byte) 1, this.actorX[actor], this.actorY[actor],
							this.viewLeft + this.viewW + 50, this.actorY[actor], (short) 15, (short) 0, 0, 0, (byte) 0,
							(byte) 5, actor)) {
						this.actorStates[actor] = -1;
						--this.aliveEnemies;
					}
					break;
				default:
					break;
				}

				// On level 16, a kind 2 actor flees once its health is 25 or lower.
				if (kind == 2 && levelIndex == 16 && actorHealth[actor] <= 25 && actorStates[actor] != 19
						&& actorStates[actor] != 3 && actorStates[actor] != -1) {
					actorStates[actor] = 19;
				}

				this.actors[actor].advanceFrame(false);
			} else if (!this.actorAlive[actor] && this.gameState == 4 && this.actorStates[actor] != 14) {
				this.actors[actor].advanceFrame(false);
				if (kind == 7) {
					this.bossDefeated = true;
				}
				if (this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING) {
					--this.aliveEnemies;
					this.actorStates[actor] = 14;
					if (kind == 7) {
						this.cutsceneDone = true;
						this.actors[actor].setVisible(false);
					}
				}
			} else if (kind == 2 && this.actors[actor].getState() != AnimatedSprite.STATE_RUNNING) {
				this.actorStates[actor] = -1;
				this.actors[actor].setVisible(false);
			}
		}
	}

	/**
	 * Attacks in a direction: 1 left, 2 up, 3 up-left, 9 right, 11 up-right. It shoots when
	 * nothing is in reach that way, ammo remains and the player is not transformed; otherwise it
	 * strikes a target in reach, or swings at nothing.
	 */
	public void throwWeapon(byte direction) {
		this.moveDX = 0;
		this.moveDY = 0;
		int seqRight = 2;
		int seqLeft = 13;
		int weapon = 0;
		if (this.transformed) {
			seqRight = 1;
			seqLeft = 6;
			weapon = 3;
		}

		int target = findTarget(direction);
		// Only one shot can be in flight, so firing while a shot flies does nothing.
		if (target == -1 && this.ammo > 0 && !this.transformed) {
			if (!this.transformed) {
				int halfWidth = this.player.getHalfWidth();
				int frameHeight = this.player.getFrameHeight();
				if (this.ammo <= 0) {
					this.ammo = 0;
					return;
				}
				this.dirtyFlag = true;
				if (this.projectile[0] == -1) {
					this.player.setState(AnimatedSprite.STATE_RUNNING);
					// Steps: left (-25, 0), up (0, -25), up-left (-25, -25), right (25, 0),
					// up-right (25, -25). For example, facing right at (40, 90) with half width 8
					// and frame height 30, the shot starts at (53, 83).
					switch (direction) {
					case 1:
						if (this.pickupSlot == 1) {
							this.projectile[0] = 0;
							this.blastWindow.setOffset(this.playerX - halfWidth - 6, this.playerY - frameHeight + 7);
							this.player.setSequence((byte) 14, true);
						} else {
							this.projectile[0] = 1;
							this.player.setSequence((byte) 25, true);
						}
						this.projectile[1] = this.playerX - halfWidth - 6;
						this.projectile[2] = this.playerY - frameHeight + 23;
						this.projectile[3] = -25;
						this.projectile[4] = 0;
						--this.ammo;
						++this.totalShots;
						// Spending the last shot starts the respawn timers of both weapon pickups.
						if (this.ammo == 0) {
							this.panelTimers[1] = 0;
							this.panelTimers[2] = 0;
						}
						this.playerState = 5;
						break;
					case 2:
						if (this.pickupSlot == 1) {
							this.projectile[0] = 0;
							this.blastWindow.setOffset(this.playerX, this.playerY - frameHeight - 3);
							this.player.setSequence((byte) 5, true);
						} else {
							this.projectile[0] = 1;
							this.player.setSequence((byte) 23, true);
						}
						this.projectile[1] = this.playerX;
						this.projectile[2] = this.playerY;
						this.projectile[3] = 0;
						this.projectile[4] = -25;
						--this.ammo;
						++this.totalShots;
						if (this.ammo == 0) {
							this.panelTimers[1] = 0;
							this.panelTimers[2] = 0;
						}
						this.player.advanceFrame(true);
						break;
					case 3:
						if (this.projectile[0] == -1) {
							if (this.pickupSlot == 1) {
								this.projectile[0] = 0;
								this.blastWindow.setOffset(this.playerX - halfWidth - 2, this.playerY - frameHeight - 3);
								this.player.setSequence((byte) 15, true);
							} else {
								this.projectile[0] = 1;
								this.player.setSequence((byte) 26, true);
							}
							this.projectile[1] = this.playerX - 5;
							this.projectile[2] = this.playerY;
							this.projectile[3] = -25;
							this.projectile[4] = -25;
							--this.ammo;
							++this.totalShots;
							if (this.ammo == 0) {
								this.panelTimers[1] = 0;
								this.panelTimers[2] = 0;
							}
						}
						this.player.advanceFrame(true);
						break;
					case 9:
						if (this.pickupSlot == 1) {
							this.projectile[0] = 0;
							this.blastWindow.setOffset(this.playerX + halfWidth + 5, this.playerY - frameHeight + 7);
							this.player.setSequence((byte) 3, true);
						} else {
							this.projectile[0] = 1;
							this.player.setSequence((byte) 21, true);
						}
						this.projectile[1] = this.playerX + halfWidth + 5;
						this.projectile[2] = this.playerY - frameHeight + 23;
						this.projectile[3] = 25;
						this.projectile[4] = 0;
						--this.ammo;
						++this.totalShots;
						if (this.ammo == 0) {
							this.panelTimers[1] = 0;
							this.panelTimers[2] = 0;
						}
						this.playerState = 5;
						break;
					case 11:
						if (this.projectile[0] == -1) {
							if (this.pickupSlot == 1) {
								this.projectile[0] = 0;
								this.blastWindow.setOffset(this.playerX + halfWidth + 2, this.playerY - frameHeight);
								this.player.setSequence((byte) 4, true);
							} else {
								this.projectile[0] = 1;
								this.player.setSequence((byte) 22, true);
							}
							this.projectile[1] = this.playerX + 5;
							this.projectile[2] = this.playerY;
							this.projectile[3] = 25;
							this.projectile[4] = -25;
							--this.ammo;
							++this.totalShots;
							if (this.ammo == 0) {
								this.panelTimers[1] = 0;
								this.panelTimers[2] = 0;
							}
						}
						this.player.advanceFrame(true);
						break;
					default:
						break;
					}
					// The pistol shows its muzzle flash at the blastWindow offset set above;
					// updatePlayer hides it again on the next tick.
					if (this.pickupSlot == 1) {
						this.blastWindow.setVisible(true);
					}
				}
			}
			return;
		}
		// Melee: a target in reach is struck with weapon 0, or 3 when transformed. Without a
		// target the swing animation still plays.
		if (target != -1) {
			hitTarget(target, (byte) weapon);
		}
		this.playerState = 5;
		setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) seqRight, (byte) seqLeft,
				(byte) 2);
	}

	/**
	 * Routes a hit on a row to the check for its kind. On success it shows the flash; on a miss it
	 * hides it. Weapon 0 is melee, 1 pistol, 2 bow, 3 the transformed player's strike.
	 */
	public void hitTarget(int rowIndex, byte weapon) {
		boolean hit = false;
		byte kind = levelActors[this.levelIndex][rowIndex * 3];
		switch (kind) {
		case 0:
		case 6:
			hit = tryAttackBite(rowIndex, weapon, kind);
			break;
		case 1:
			hit = tryAttackMelee(rowIndex, weapon, kind);
			break;
		case 2:
		case 3:
		case 4:
			hit = tryAttackRanged(rowIndex, weapon, (byte) 2);
			break;
		case 5:
		case 8:
			hit = tryAttackShot(rowIndex, weapon, kind);
			break;
		case 7:
			hit = tryAttackRanged(rowIndex, weapon, kind);
			break;
		default:
			break;
		}

		// Only shots (weapons 1 and 2) count toward accuracy.
		if ((weapon == 1 || weapon == 2) && hit) {
			++this.hitCount;
		}

		// The flash goes half a frame above the first actor's y, and negative health is raised to
		// 0 for the HUD.
		if (hit) {
			byte firstActor = levelActors[this.levelIndex][rowIndex * 3 + 2];
			this.splatSprite.setVisible(true);
			this.splatSprite.setSequence((byte) 0, false);
			this.splatSprite.setState(AnimatedSprite.STATE_RUNNING);
			this.splatSprite.setOffsetX(this.actorX[firstActor]);
			this.splatSprite.setOffsetY(
					this.actorY[firstActor] - this.actors[firstActor].getHalfHeight() + this.splatSprite.getHalfHeight());
			if (this.actorHealth[firstActor] < 0) {
				this.actorHealth[firstActor] = 0;
			}
		} else {
			this.splatSprite.setVisible(false);
			this.splatSprite.setState(AnimatedSprite.STATE_IDLE);
		}
	}

	/**
	 * Kind 1 groups can be hurt only by weapon 0. Each strike kills up to three followers and
	 * damages the leader. The zero-health test comes before the damage, so all count actors die
	 * together on the strike after the leader's health reaches 0.
	 */
	public boolean tryAttackMelee(int rowIndex, byte weapon, byte kind) {
		byte count = levelActors[this.levelIndex][rowIndex * 3 + 1];
		byte firstActor = levelActors[this.levelIndex][rowIndex * 3 + 2];
		if (weapon == 0 && this.actorStates[firstActor] != -1 && this.actorAlive[firstActor]) {
			this.activeIndex = rowIndex * 3;
			this.activeActor = firstActor;
			this.actorDY[firstActor] = 0;
			this.actorDX[firstActor] = 0;
			if (this.actorHealth[firstActor] <= 0) {
				for (int actor = firstActor; actor < firstActor + count; ++actor) {
					this.actorAlive[actor] = false;
					this.actors[actor].setVisible(false);
					--this.aliveEnemies;
				}
				return true;
			}
			// Three rolls pick followers, with 0 mapped to 1 so the leader is never picked, and
			// repeats can land on the same follower. With 5 actors each pick is 1 to 4; every kind
			// 1 row in levelActors has 5 actors.
			int rollA = Math.abs(this.random.nextInt()) % count;
			int rollB = Math.abs(this.random.nextInt()) % count;
			int rollC = Math.abs(this.random.nextInt()) % count;
			int pickA = rollA == 0 ? 1 : rollA;
			int pickB = rollB == 0 ? 1 : rollB;
			int pickC = rollC == 0 ? 1 : rollC;
			int victimA = pickA + firstActor;
			int victimB = pickB + firstActor;
			int victimC = pickC + firstActor;
			this.actorAlive[victimA] = false;
			this.actorAlive[victimB] = false;
			this.actorAlive[victimC] = false;
			this.actorHealth[firstActor] -= GameConfig.weaponDamage[weapon][kind];
			return true;
		}
		return false;
	}

	/**
	 * Kinds 5 and 8 take damage from any weapon whenever they are present and alive, and kind 5
	 * also stops and plays its hit sequence. State 3 starts their hit reaction.
	 */
	public boolean tryAttackShot(int groupIndex, byte weapon, byte kind) {
		byte firstActor = levelActors[this.levelIndex][groupIndex * 3 + 2];
		if (this.actorStates[firstActor] != -1 && this.actorAlive[firstActor]) {
			this.activeIndex = groupIndex * 3;
			this.activeActor = firstActor;
			if (kind == 5) {
				setAnimIf(this.actors[firstActor], (byte) 9, (byte) 1, this.actors[firstActor].getVariant(), (byte) 2,
						(byte) 6, (byte) 2);
				this.actorDY[firstActor] = 0;
				this.actorDX[firstActor] = 0;
			}
			this.actorHealth[firstActor] -= GameConfig.weaponDamage[weapon][kind];
			this.actorStates[firstActor] = 3;
			return true;
		}
		return false;
	}

	/**
	 * Kinds 0 and 6, only during gameState 4 and not while recoiling (3), waiting after a dodge
	 * (4), leaping (7) or fleeing (19). Kind 0 dodges 26 times in 100 when
	 * AnimatedSprite.matchesMask accepts its facing against the player's, and a dodge counts as a
	 * miss.
	 */
	public boolean tryAttackBite(int groupIndex, byte weapon, byte kind) {
		byte firstActor = levelActors[this.levelIndex][groupIndex * 3 + 2];
		if (this.gameState == 4 && this.actorAlive[firstActor] && this.actorStates[firstActor] != -1
				&& this.actorStates[firstActor] != 3 && this.actorStates[firstActor] != 4
				&& this.actorStates[firstActor] != 7 && this.actorStates[firstActor] != 19) {
			this.activeIndex = groupIndex * 3;
			this.activeActor = firstActor;
			this.actorDY[firstActor] = 0;
			this.actorDX[firstActor] = 0;
			if (kind == 0) {
				if (Math.abs(this.random.nextInt()) % 100 <= 25
						&& AnimatedSprite.matchesMask(this.actors[firstActor].getVariant(), this.player.getVariant())) {
					setAnimIf(this.actors[firstActor], (byte) 9, (byte) 1, this.actors[firstActor].getVariant(),
							(byte) 3, (byte) 11, (byte) 2);
					this.actorCounters2[firstActor] = 0;
					this.actorStates[firstActor] = 4;
					return false;
				}
				// This reduces to health at most damageTable[3][kind] and weapon other than 3:
				// once that low, only weapon 3 can finish kind 0, and any other hit makes it flee.
				// A hit that does not make it flee takes the hit animation and damage below.
				if (this.actorHealth[firstActor] <= GameConfig.weaponDamage[3][kind]
						&& (this.actorHealth[firstActor] > GameConfig.weaponDamage[3][kind] || weapon != 3)) {
					this.actorStates[firstActor] = 19;
					return true;
				}
			} else if (kind == 7) {
				int dodgeChance = 50;
				switch (weapon) {
				case 1:
					dodgeChance = 80;
					break;
				case 2:
					dodgeChance = 80;
					break;
				default:
					break;
				}
				if (Math.abs(this.random.nextInt()) % 100 <= dodgeChance
						&& AnimatedSprite.matchesMask(this.actors[firstActor].getVariant(), this.player.getVariant())) {
					setAnimIf(this.actors[firstActor], (byte) 9, (byte) 1, this.actors[firstActor].getVariant(),
							(byte) 12, (byte) 15, (byte) 2);
					this.actorCounters2[firstActor] = 0;
					this.actorStates[firstActor] = 4;
					return false;
				}
			}

			// Hit sequences: kind 0 uses 4 and 12, kind 6 uses 2 and 7.
			int seqRight = 4;
			int seqLeft = 12;
			if (kind == 6) {
				seqRight = 2;
				seqLeft = 7;
			} else if (kind == 7) {
				seqRight = 3;
				seqLeft = 9;
			}
			setAnimIf(this.actors[firstActor], (byte) 9, (byte) 1, this.actors[firstActor].getVariant(),
					(byte) seqRight, (byte) seqLeft, (byte) 2);
			this.actorStates[firstActor] = 3;
			this.actorHealth[firstActor] -= GameConfig.weaponDamage[weapon][kind];
			return true;
		}
		return false;
	}

	/**
	 * Kinds 2 (standing for 2 to 4) and 7. The target is immune when absent, recoiling, waiting
	 * after a dodge or falling (13), and kind 2 also while flying off (6). Kind 7 dodges 81 in 100
	 * against weapons 1 and 2 and 51 otherwise, when matchesMask accepts the facings.
	 */
	public boolean tryAttackRanged(int rowIndex, byte weapon, byte kind) {
		byte firstActor = levelActors[this.levelIndex][rowIndex * 3 + 2];
		if (this.gameState == 4 && this.actorStates[firstActor] != -1 && this.actorStates[firstActor] != 3
				&& this.actorStates[firstActor] != 4 && (kind == 7 || this.actorStates[firstActor] != 6)
				&& this.actorStates[firstActor] != 13 && this.actorAlive[firstActor]) {
			this.actorDY[firstActor] = 0;
			this.actorDX[firstActor] = 0;
			this.activeIndex = rowIndex * 3;
			this.activeActor = firstActor;
			if (kind == 7) {
				int dodgeChance = 50;
				switch (weapon) {
				case 1:
					dodgeChance = 80;
					break;
				case 2:
					dodgeChance = 80;
					break;
				default:
					break;
				}
				if (Math.abs(this.random.nextInt()) % 100 <= dodgeChance
						&& AnimatedSprite.matchesMask(this.actors[firstActor].getVariant(), this.player.getVariant())) {
					setAnimIf(this.actors[firstActor], (byte) 9, (byte) 1, this.actors[firstActor].getVariant(),
							(byte) 2, (byte) 8, (byte) 2);
					this.actorCounters2[firstActor] = 0;
					this.actorStates[firstActor] = 4;
					return false;
				}
				this.actorHealth[firstActor] -= GameConfig.weaponDamage[weapon][kind];
				this.actorStates[firstActor] = 3;
			} else {
				this.actorHealth[firstActor] -= GameConfig.weaponDamage[weapon][kind];
				this.actorStates[firstActor] = 3;
			}
			return true;
		}
		return false;
	}

	/**
	 * At equal x the facing stays as it was; the sprite is set running either way.
	 */
	public void faceTarget(int actor, byte rightSeq, byte leftSeq) {
		if (this.playerX < this.actorX[actor]) {
			this.actors[actor].setVariant((byte) 1);
			this.actors[actor].setSequence(leftSeq, false);
		} else if (this.playerX > this.actorX[actor]) {
			this.actors[actor].setVariant((byte) 9);
			this.actors[actor].setSequence(rightSeq, false);
		}
		this.actors[actor].setState(AnimatedSprite.STATE_RUNNING);
	}

	/**
	 * Heads for the point beside the player on the actor's side: the player's x plus or minus the
	 * sum of half widths, less reachMargin and the kind's reach. With half widths 8 and 10 and
	 * margin plus reach 6, an actor right of a player at 60 heads for 72. Returns true on arrival.
	 */
	public boolean approachPlayer(AnimatedSprite sprite, byte kind, int x, int y, short speed, byte seqRight,
			byte seqLeft, int actorIndex) {
		int targetY = this.playerY;
		int targetX;
		if (this.playerX < x) {
			targetX = this.playerX + (this.player.getHalfWidth() + sprite.getHalfWidth())
					- (GameConfig.reachMargin + GameConfig.enemyReach[kind][0]);
		} else {
			targetX = this.playerX - (this.player.getHalfWidth() + sprite.getHalfWidth()) + GameConfig.reachMargin
					+ GameConfig.enemyReach[kind][0];
		}
		if (moveTowards(sprite, sizeOf(kind), x, y, targetX, targetY, speed, this.moveDX, 0, 0, seqRight, seqLeft,
				actorIndex)) {
			return true;
		}
		return false;
	}

	/**
	 * On arrival picks the next random target and returns true. x is a roll modulo maxX and y a
	 * roll modulo maxY, with values at or below the minimum replaced by minimum + 2. With maxX 118
	 * and minX 10, rolls 0 to 10 become 12, so targets run from 11 to 117 with 12 favoured.
	 */
	public boolean moveWithAim(AnimatedSprite sprite, byte moveType, int x, int y, int targetX, int targetY, int minX,
			int minY, int maxX, int maxY, short speed, int spareX, int spareY, byte seqRight, byte seqLeft,
			int actorIndex) {
		if (moveTowards(sprite, moveType, x, y, targetX, targetY, speed, (short) 0, spareX, spareY, seqRight, seqLeft,
				actorIndex)) {
			int rollX = Math.abs(this.random.nextInt());
			int rollY = Math.abs(this.random.nextInt());
			int nextX = rollX % maxX;
			int nextY = rollY % maxY;
			this.actorTargetX[actorIndex] = nextX <= minX ? minX + 2 : nextX;
			this.actorTargetY[actorIndex] = nextY <= minY ? minY + 2 : nextY;
			return true;
		}
		return false;
	}

	/**
	 * Makes an actor strike the player. It tracks hit streaks, turns the third consecutive hit, or
	 * a kind 2 to 7 strike from state 5, into a knockback, and faces the actor toward the player
	 * before applyHit.
	 */
	public void attackGroup(int actor, byte kind, byte rightSeq, byte leftSeq, boolean force) {
		this.dirtyFlag = true;
		int hitState = 2;
		this.player.getHalfWidth();
		boolean vibrate = true;
		boolean secondaryFlag = true;
		// Kind 1 falls through to kind 8's case: neither vibrates, and kind 1 also counts its own
		// streak without adding to the combo.
		switch (kind) {
		case 0:
		case 5:
		case 6:
			++this.comboCount;
			break;
		case 1:
			secondaryFlag = false;
			++this.shotStreak;
		case 8:
			vibrate = false;
			break;
		case 2:
		case 3:
		case 4:
		case 7:
			++this.comboCount;
			if (this.actorStates[actor] == 5) {
				hitState = 13;
			}
			break;
		default:
			break;
		}

		// Every third hit in a row knocks the player back.
		if (this.comboCount > 2) {
			hitState = 13;
			this.comboCount = 0;
		}

		// Kind 1 hurts the player only on every fourth contact.
		if (kind != 1 || this.shotStreak >= 4) {
			faceTarget(actor, rightSeq, leftSeq);
			applyHit(actor, GameConfig.enemyDamage[this.difficulty][kind], (byte) hitState, force, vibrate,
					secondaryFlag);
			if (kind == 1) {
				this.shotStreak = 0;
			}
		}

		this.actors[actor].setState(AnimatedSprite.STATE_RUNNING);
	}

	/**
	 * Ignored while the player is sliding (13). Otherwise the damage always lands, the player's
	 * state changes only from idle unless force is set, and a knockback (hitState 13) first aims
	 * the slide 20 px along the attacker's facing.
	 */
	public void applyHit(int actor, byte damage, byte hitState, boolean force, boolean vibrate, boolean secondaryFlag) {
		if (this.playerState == 13) {
			return;
		}
		this.health -= damage;
		if (hitState == 13) {
			setLastX(this.actors[actor].getVariant());
		}
		if (this.playerState == 0 || force) {
			this.playerState = hitState;
		}
		if (this.midlet.vibrateOn && vibrate && CysaVioMidlet.running) {
		}
	}

	/**
	 * Facing 9 pushes the slide right and 1 pushes it left; any other facing leaves the old
	 * target.
	 */
	public void setLastX(short facing) {
		if (this.playerState == 13) {
			return;
		}
		if (facing == 9) {
			this.throwTargetX = this.playerX + 20;
		} else if (facing == 1) {
			this.throwTargetX = this.playerX - 20;
		}
	}

	/**
	 * Sets per-tick deltas on each axis for the player (type -1) or an actor; moveSprite applies
	 * them later in the tick. Each axis moves at speed, cut so it lands exactly on target +
	 * offset, and moving left or right also sets the facing. Returns true only when both axes
	 * already equal the target. For example, x 50, target 43, speed 5 steps -5 then -2, and the
	 * third call reports arrival.
	 */
	public boolean moveTowards(AnimatedSprite sprite, byte moveType, int x, int y, int targetX, int targetY,
			short speed, short offset, int spareX, int spareY, byte seqRight, byte seqLeft, int actorIndex) {
		byte arrived = 0;
		byte sequence;
		if (sprite.getVariant() == 1) {
			sequence = seqLeft;
		} else {
			sequence = seqRight;
		}

		if (targetX == x) {
			arrived |= 1;
			if (moveType == -1) {
				this.moveDX = 0;
			} else {
				this.actorDX[actorIndex] = 0;
			}
		} else if (targetX < x) {
			sequence = seqLeft;
			sprite.setVariant((byte) 1);
			sprite.setSequence(sequence, false);
			sprite.setState(AnimatedSprite.STATE_RUNNING);
			if (moveType == -1) {
				this.moveDX = (short) -speed;
				if (targetX + offset > x + this.moveDX) {
					this.moveDX = (short) (targetX + offset - x);
				}
			} else {
				this.actorDX[actorIndex] = (short) -speed;
				if (targetX + offset > x + this.actorDX[actorIndex]) {
					this.actorDX[actorIndex] = (short) (targetX + offset - x);
				}
			}
		} else if (targetX > x) {
			sequence = seqRight;
			sprite.setVariant((byte) 9);
			sprite.setSequence(sequence, false);
			sprite.setState(AnimatedSprite.STATE_RUNNING);
			if (moveType == -1) {
				this.moveDX = speed;
				if (targetX + offset < x + this.moveDX) {
					this.moveDX = (short) (targetX + offset - x);
				}
			} else {
				this.actorDX[actorIndex] = speed;
				if (targetX + offset < x + this.actorDX[actorIndex]) {
					this.actorDX[actorIndex] = (short) (targetX + offset - x);
				}
			}
		}

		if (targetY == y) {
			arrived |= 2;
			if (moveType == -1) {
				this.moveDY = 0;
			} else {
				this.actorDY[actorIndex] = 0;
			}
		} else if (targetY < y) {
			sprite.setSequence(sequence, false);
			sprite.setState(AnimatedSprite.STATE_RUNNING);
			if (moveType == -1) {
				this.moveDY = (short) -speed;
				if (targetY + offset > y + this.moveDY) {
					this.moveDY = (short) (targetY + offset - y);
				}
			} else {
				this.actorDY[actorIndex] = (short) -speed;
				if (targetY + offset > y + this.actorDY[actorIndex]) {
					this.actorDY[actorIndex] = (short) (targetY + offset - y);
				}
			}
		} else if (targetY > y) {
			sprite.setSequence(sequence, false);
			sprite.setState(AnimatedSprite.STATE_RUNNING);
			if (moveType == -1) {
				this.moveDY = speed;
				if (targetY + offset < y + this.moveDY) {
					this.moveDY = (short) (targetY + offset - y);
				}
			} else {
				this.actorDY[actorIndex] = speed;
				if (targetY + offset < y + this.actorDY[actorIndex]) {
					this.actorDY[actorIndex] = (short) (targetY + offset - y);
				}
			}
		}

		return arrived == 3;
	}

	/**
	 * Mode 0 stops and mode 1 also deallocates; aliased slots are stopped twice. An exception from
	 * any player ends the loop and leaves the later slots as they are.
	 */
	public void stopAllMusic(int mode) {
		try {
			for (int track = 0; track < 7; ++track) {
				if (mode == 0) {
					this.players[track].stop();
				} else if (mode == 1) {
					this.players[track].stop();
					this.players[track].deallocate();
				}
			}
		} catch (Exception e) {
		}
		this.musicStopped = false;
	}

	/**
	 * Adds to totalScore on each call, so getStats should be called once per result. For example,
	 * 7 hits from 10 shots give 70% and add 700, and each collected pickup (killCount) adds 25.
	 */
	public void computeScore() {
		if (this.totalShots != 0) {
			this.hitPercent = this.hitCount * 100 / this.totalShots;
			if (this.hitPercent > 100) {
				this.hitPercent = 100;
			}
			if (this.hitCount > this.totalShots) {
				this.hitCount = this.totalShots;
			}
		} else {
			this.hitPercent = 0;
		}

		this.totalScore += this.killCount * 25;
		this.totalScore += this.hitPercent * 1000 / 100;
	}

	/**
	 * Pause screen that paint shows while the game is paused.
	 */
	public void drawLoading(Graphics g) {
		g.setClip(0, 0, this.screenW, this.screenH);
		g.setColor(0);
		g.fillRect(0, 0, this.screenW, this.screenH);
		g.setColor(255, 255, 255);
		g.drawString(GameStrings.gamePausedText, this.screenW / 2, this.screenH / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	/**
	 * Called from paint in state 5 for section-ending levels. It shows the blinking banner for 100
	 * paints, then hands over to scoring in state 6.
	 */
	public void drawLevelComplete(Graphics g) {
		inputEnabled = false;
		removeCommand(hideCommand);
		if (this.levelCompleteTicks++ < 100) {
			stopAllMusic(0);
			this.needRedraw = true;
			drawBlinkText(g, levelTitle(this.levelIndex) + "  Komplett!", 25);
		} else {
			this.levelCompleteTicks = 0;
			this.nextState = 6;
			this.gameState = 6;
		}
	}

	/**
	 * Section name by level: below 10, 10 to 16, 17 to 26, and 27 to 33 (33 also gives the
	 * castle). Level 34 and above get an empty name.
	 */
	public String levelTitle(byte level) {
		if (level < 10) {
			return GameStrings.parisLabel;
		}
		if (level < 17) {
			return GameStrings.transylvaniaLabel;
		}
		if (level < 27) {
			return GameStrings.forestLabel;
		}
		if (level < 33) {
			return GameStrings.castleLabel;
		}
		if (level == 33) {
			return GameStrings.castleLabel;
		}
		return "";
	}

	/**
	 * Draws nothing until endGame has set gameOverFlag. Congratulations show only when lives
	 * remain and the kind 7 actor did not escape.
	 */
	public void drawGameOverPrompt(Graphics g) {
		if (!this.gameOverFlag) {
			return;
		}

		this.needRedraw = true;
		this.textBlink = true;
		if (this.lives >= 0 && !this.levelWon) {
			drawBlinkText(g, GameStrings.congratsText, -1);
		} else {
			drawBlinkText(g, GameStrings.gameOverText, -1);
		}
	}

	/**
	 * Draws only while needRedraw is set. Level 16's banner uses its own two lines in place of the
	 * given text.
	 */
	public void drawBlinkText(Graphics g, String text, int blinkPeriod) {
		if (this.needRedraw) {
			if (this.levelIndex == 16 && this.lives >= 0 && !this.levelWon) {
				drawTextLines(g, new String[] {"Transylvanien", "  Komplett!"}, blinkPeriod);
			} else {
				drawTextLines(g, new String[] {text}, blinkPeriod);
			}
		}
	}

	/**
	 * A blinkPeriod of 25 toggles visibility every 25 calls, and 0 or -1 never blinks. Lines stack
	 * downward from the centre, each anchored at its bottom.
	 */
	public void drawTextLines(Graphics g, String[] lines, int blinkPeriod) {
		g.setColor(0);
		g.fillRect(this.viewLeft, this.viewTop, this.viewW, this.viewH);
		if (blinkPeriod > 0 && this.textFrame % blinkPeriod == 0) {
			this.textBlink = !this.textBlink;
		}

		if (this.textBlink) {
			g.setColor(COLOR_WHITE);
			for (int line = 0; line < lines.length; ++line) {
				g.drawString(lines[line], this.centerX, this.centerY + (g.getFont().getHeight() + 1) * line, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		this.needRedraw = false;
		++this.textFrame;
	}

	/**
	 * Returns the accumulated score.
	 */
	public long getGameTime() {
		return this.totalScore;
	}

	/**
	 * Adds the accuracy and pickup bonuses through computeScore before reporting, so each call
	 * raises the score again.
	 */
	public int[] getStats() {
		computeScore();
		return new int[] {this.hitCount, this.totalShots, this.hitPercent, this.killCount};
	}

	public int getLevel() {
		return this.levelIndex;
	}

	/**
	 * Bits: 1 past the left limit, 2 past the right, 4 above GameConfig.floorTop, 8 below the bottom
	 * (16 px above the view's lower edge). Only the player (-1) and ground movers (2) are checked;
	 * other types always get 0.
	 */
	public int edgeFlags(int x, int y, int halfWidth, byte moveType, short margin, short unusedOffset) {
		int flags = 0;
		int minX = this.viewLeft + halfWidth - margin;
		int maxX = this.viewLeft + this.viewW - halfWidth + margin;
		switch (moveType) {
		case -1:
		case 2:
			if (x < minX) {
				flags |= 1;
			} else if (x > maxX && this.gameState != 9) {
				flags |= 2;
			}
			if (y < GameConfig.floorTop[this.levelIndex]) {
				flags |= 4;
				break;
			}
			if (y > this.viewTop + this.viewH - 16) {
				flags |= 8;
			}
			break;
		default:
			break;
		}
		return flags;
	}

	/**
	 * Returns the first row, in levelActors order, whose first actor is in reach on the given
	 * side, or -1. Sideways searches widen the reach by twice the enemy's current horizontal
	 * speed. reachIndex starts at 1 and drops to 0 once matchesMask accepts the facings for a row,
	 * and it stays 0 for the rows after it.
	 */
	public int findTarget(byte direction) {
		int playerHalf = this.player.getHalfWidth();
		int reachIndex = 1;
		for (int rowIdx = 0; rowIdx < levelActors[this.levelIndex].length / 3; ++rowIdx) {
			int rowBase = rowIdx * 3;
			byte firstActor = levelActors[this.levelIndex][rowBase + 2];
			int enemyHalf = this.actors[firstActor].getHalfWidth();
			byte kind = levelActors[this.levelIndex][rowBase];
			switch (direction) {
			case 1:
				if (AnimatedSprite.matchesMask(this.player.getVariant(), this.actors[firstActor].getVariant())) {
					reachIndex = 0;
				}
				if (this.actorX[firstActor] < this.playerX
						&& isInRange(firstActor, playerHalf + 2 * Math.abs(this.actorDX[firstActor]), enemyHalf,
								GameConfig.reachMargin, GameConfig.enemyReach[kind][reachIndex])) {
					return rowIdx;
				}
				break;
			case 2:
				if (this.actorY[firstActor] < this.playerY && isInRange(firstActor, playerHalf, enemyHalf,
						GameConfig.reachMargin, GameConfig.enemyReach[kind][reachIndex])) {
					return rowIdx;
				}
				break;
			case 6:
				if (this.actorY[firstActor] > this.playerY && isInRange(firstActor, playerHalf, enemyHalf,
						GameConfig.reachMargin, GameConfig.enemyReach[kind][reachIndex])) {
					return rowIdx;
				}
				break;
			case 9:
				if (AnimatedSprite.matchesMask(this.player.getVariant(), this.actors[firstActor].getVariant())) {
					reachIndex = 0;
				}
				if (this.actorX[firstActor] > this.playerX
						&& isInRange(firstActor, playerHalf + 2 * Math.abs(this.actorDX[firstActor]), enemyHalf,
								GameConfig.reachMargin, GameConfig.enemyReach[kind][reachIndex])) {
					return rowIdx;
				}
				break;
			default:
				break;
			}
		}
		return -1;
	}

	/**
	 * True when the horizontal gap is at most reach + enemy half width - margin - kindReach, the
	 * vertical gap is within 4 px, and the actor is alive and present. With reach 8, half width 10
	 * and margin plus reach 6, that allows up to 12 px.
	 */
	public boolean isInRange(int actorIndex, int reach, int enemyHalfWidth, byte margin, byte kindReach) {
		return Math.abs(this.actorX[actorIndex] - this.playerX) <= reach + enemyHalfWidth - margin - kindReach
				&& Math.abs(this.playerY - this.actorY[actorIndex]) <= 4 && this.actorAlive[actorIndex]
				&& this.actorStates[actorIndex] != -1;
	}

	/**
	 * Touched when the player is within 10 px across of the panel's x and within 20 px of its
	 * bottom edge.
	 */
	public boolean panelTouched(byte slot) {
		if (Math.abs(this.playerX - this.panels[slot].offsetX) < 10 && Math.abs(
				this.playerY - (this.panels[slot].offsetY + this.panels[slot].getImageHeight())) < 20) {
			return true;
		}
		return false;
	}

	/**
	 * Health adds GameConfig.healAmount up to 100 and is skipped at full health. The weapons
	 * refill ammo to 6 (pistol) or 8 (bow) and switch pickupSlot; they are skipped when
	 * transformed or when ammo already equals that amount. Each collection adds to killCount and
	 * hides the pickup.
	 */
	public void collectPickup(byte slot) {
		switch (slot) {
		case 0:
			if (this.health >= 100) {
				return;
			}
			this.health += GameConfig.healAmount[this.difficulty];
			if (this.health > 100) {
				this.health = 100;
			}
			break;
		case 1:
			if (!this.transformed && this.ammo != 6) {
				this.ammo += 6 - this.ammo;
				this.pickupSlot = 1;
				break;
			}
			return;
		case 2:
			if (!this.transformed && this.ammo != 8) {
				this.ammo += 8 - this.ammo;
				this.pickupSlot = 2;
				break;
			}
			return;
		default:
			break;
		}

		++this.killCount;
		this.panelOn[slot] = false;
		this.panels[slot].setVisible(false);
	}

	/**
	 * Returns false for kinds 1 to 5, 7 and 8 and true otherwise; updatePlayer stops a step only
	 * when it is true.
	 */
	public boolean isWalkable(byte kind) {
		boolean result = true;
		switch (kind) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			result = false;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns 2 for ground kinds 0, 1 and 6, 1 for the rest, and -1 for an unknown kind.
	 */
	public byte sizeOf(byte kind) {
		switch (kind) {
		case 0:
		case 1:
		case 6:
			return 2;
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
			return 1;
		default:
			return -1;
		}
	}

	/**
	 * Random x with the sprite inside the view; rolls at or below the left limit become limit + 2.
	 */
	public int randomXFor(AnimatedSprite sprite, byte size) {
		int minX = this.viewLeft + sprite.getHalfWidth();
		int maxX = this.viewLeft + this.viewW - sprite.getHalfWidth();
		int roll = Math.abs(this.random.nextInt()) % maxX;
		return roll <= minX ? minX + 2 : roll;
	}

	/**
	 * Size 1 picks a height between one frame below the top and the floor line; size 2 picks one
	 * between the floor line and 20 px above the bottom. Rolls at or below the minimum become
	 * minimum + 2.
	 */
	public int randomYFor(AnimatedSprite sprite, byte size) {
		int minY = 0;
		int maxY = 0;
		switch (size) {
		case 1:
			minY = this.viewTop + sprite.getFrameHeight();
			maxY = GameConfig.floorTop[this.levelIndex];
			break;
		case 2:
			minY = GameConfig.floorTop[this.levelIndex];
			maxY = this.viewTop + this.viewH - 20;
			break;
		default:
			break;
		}
		int roll = Math.abs(this.random.nextInt()) % maxY;
		return roll <= minY ? minY + 2 : roll;
	}

	/**
	 * Sleeps the game thread for 3 s on levels 33 and 34, freezing ticks and repaints, then starts
	 * the cutscene.
	 */
	public void pauseBriefly() {
		if (!this.cutsceneOn && (this.levelIndex == 33 || this.levelIndex == 34)) {
			try {
				Thread.sleep(3000L);
				this.cutsceneOn = true;
			} catch (Exception e) {
			}
			return;
		}
	}

	/**
	 * Moves cloudWindow 1 px left per call. At x 8 or less the player switches to the wolf sheets;
	 * between 9 and 27 it switches back; below -10 the cloud wraps to 37, so a full cycle is 48
	 * calls. Example: from its start at 25 it reaches 8 after 17 calls, about 85 ticks at one call
	 * per 5 ticks.
	 */
	public void updateCloud() {
		int cloudX = this.cloudWindow.offsetX;
		this.cloudWindow.setOffset(cloudX - 1, 22);
		if (this.autoTransform) {
			if (cloudX <= 8 && this.playerState != 15 && !this.transformed) {
				setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) 24, (byte) 27, (byte) 2);
				this.playerState = 15;
				this.transformed = true;
			} else if (cloudX > 8 && cloudX < 28 && this.transformed) {
				setAnimIf(this.player, (byte) 9, (byte) 1, this.player.getVariant(), (byte) 11, (byte) 13, (byte) 2);
				this.playerState = 15;
				this.transformed = false;
			}
		}

		if (cloudX < -10) {
			this.cloudWindow.setOffset(37, 22);
		}
	}

	/**
	 * Swaps the player's sheets while keeping facing and position: the wolf sheets with
	 * bridePathMoves when transformed, otherwise the vh sheets with vhMoves, which are loaded on
	 * first need. Returns the player to state 0.
	 */
	public void reloadSprites(boolean transformed) {
		this.player.getOffsetY();
		byte facing = this.player.getVariant();
		if (transformed) {
			this.player.setImages(this.wolfLeftImage, this.wolfRightImage, 6, (byte) 16, bridePathMoves);
		} else {
			try {
				if (this.vhLeftImage == null) {
					this.vhLeftImage = Image.createImage("/vh_L.png");
				}
				if (this.vhRightImage == null) {
					this.vhRightImage = Image.createImage("/vh_R.png");
				}
			} catch (Exception e) {
			}
			this.player.setImages(this.vhLeftImage, this.vhRightImage, 12, (byte) 30, vhMoves);
		}

		this.player.setVariant(facing);
		this.player.setOffsetX(this.playerX);
		this.player.setOffsetY(this.playerY);
		this.playerState = 0;
	}

	/**
	 * Variant 9 takes the right sequence and variant 1 the left; any other variant leaves the
	 * sprite unchanged. The sequence is set without restarting it.
	 */
	private void setAnimIf(AnimatedSprite sprite, byte rightVariant, byte leftVariant, byte currentVariant,
			byte rightSeq, byte leftSeq, byte state) {
		if (currentVariant == rightVariant) {
			sprite.setSequence(rightSeq, false);
			sprite.setState(state);
		} else if (currentVariant == leftVariant) {
			sprite.setSequence(leftSeq, false);
			sprite.setState(state);
		}
	}

	/**
	 * As setAnimIf, but starts the sequence from its first frame.
	 */
	private void playAnimIf(AnimatedSprite sprite, byte rightVariant, byte leftVariant, byte currentVariant,
			byte rightSeq, byte leftSeq, byte state) {
		if (currentVariant == rightVariant) {
			sprite.setSequence(rightSeq, true);
			sprite.setState(state);
		} else if (currentVariant == leftVariant) {
			sprite.setSequence(leftSeq, true);
			sprite.setState(state);
		}
	}

	/**
	 * Paints a top bar and a bar starting at fadeY in the given colour, each fadeStep rows high,
	 * restoring clip and colour afterwards.
	 */
	private void drawBlackBars(Graphics g, int color) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int oldColor = g.getColor();
		g.setColor(color);
		g.setClip(0, 0, this.viewW, this.viewH);
		g.fillRect(0, 0, this.viewW, this.fadeStep);
		g.fillRect(0, this.fadeY, this.viewW, this.fadeStep);
		g.setColor(oldColor);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void release() {
	}
}
