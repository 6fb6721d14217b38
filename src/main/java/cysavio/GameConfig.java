/*
 * Holds the game's tuning numbers as public statics read by name: integer, byte and long constants
 * and lookup tables, several of them indexed by difficulty or level. Most fields are final.
 * startLives, enemyReach, maxHealth, startingAmmo, clockStep, the two level time limits,
 * versionYear, difficultyCount and maxLevel are not final, so any code can change them at run
 * time. Static initialisers run top to bottom, so a derived field must stay below the fields it
 * reads. Final arrays still have writable elements.
 */
package cysavio;

/*
 *  This class contains Van Helsing - 2D constant variable declarations, a mixture
 *  of setup constants and configuration variables.
 *
 */
public class GameConfig {
    // Color constants
    public static final int colorDark        = 0x6C6F4A;
    public static final int colorLight      = 0xE8E6E6;
    public static final int zeroFlagA           = 0x00;
    public static final int minusOne            = -1;
    /**
     * delayLong, shortDelay and timerTicks are long literals. Any arithmetic with them is done in
     * long, so products such as the time limits below do not overflow int.
     */
    public static final long delayLong         =3000L;
    
    public static final long shortDelay         = 2000L;

public static final int spriteSize = 24;
public static final int moveSpeed = 10;
public static final int zeroFlagB = 0x00;
public static final int zeroFlagC = 0x00;
public static final int colorHighlight = 0xE8E6E6;
public static final int colorShade = 0x6C6F4A;
public static final int zeroFlagD = 0x00;
public static final int oneFlag = 1;
public static final int zeroFlagE = 0;
public static final int zeroFlagF = 0;
public static final int zeroFlagG = 0;
/**
 * keyRightCode and keyAltCode both hold 2, so they cannot both be case labels in the same switch.
 */
public static final byte keyUpCode = 40;
public static final byte keyDownCode = 20;
public static final byte keyLeftCode = 44;
public static final byte keyRightCode = 2;
public static final byte keyFireCode = 30;
public static final byte keyPauseCode = 13;
public static final byte keyMenuCode = 51;
public static final byte keySoftCode = 5;
public static final byte keyAltCode = 2;
public static final byte keyExtraCode = 7;
/**
 * Byte fields and byte table entries must stay within -128 to 127, or the initialiser will not
 * compile.
 */
public static final byte hudAlpha = 100;
public static final byte hudMargin = 19;
public static final byte hudSpacing = 3;
public static final byte reachMargin = 2;
public static final byte hudOpacity = 88;
public static final byte hudBorder = 8;
public static final byte hudShadow = 10;
public static final int colorRed = 0xFF0000;
public static final int colorGreen = 0x00FF00;
public static final int zeroFlagH = 0x00;
public static final int zeroFlagI = 0x00;
public static final int tileMargin = 8;
public static final int colorMask = 0x3FEFD;
public static final short bonusPoints = 250;
public static final short zeroScore = 0;
public static final int zeroFlagJ = 0x00;
public static final int zeroFlagK = 0x00;
    /**
     * One entry per pickup panel.
     */
    public static final int[] pickupRespawnTicks={50,50,50};
    public static final byte enemyCount=3;
    public static final int maxHits = 100;
    public static final short stepSmall = 5;
    public static final short stepLarge = 5;
    /**
     * xOffsets and yOffsets are read together by index: entry i of each gives the steps (5,0),
     * (0,5), (-5,0) and (0,-5) for i = 0 to 3.
     */
    public static final short[] xOffsets={5,0,-5,0};
    public static final short[] yOffsets={0,5,0,-5};
    public static final byte gridSize = 16;
    public static final short mapWidth = 128;
                       

    public static final int levelOne = 1;
    public static final int levelTwo = 1;
    public static final int levelThree = 6;

    public static final int playerStart = 3;
    public static final int pickupKind = 1;
    public static final int doorKind = 1;
    public static final int wallKind = 2;
    public static final int stairKind = 3;

public static final int zeroFlagL = 0x00;
    public static final int tileWidth = 28;
    public static final int tileHeight = 12;
    public static final int spriteCols = 32;
    public static final int spriteRows = 10;
    public static final byte soundOn = 2;
    public static final byte vibrateOn = 2;
    public static final short shotDelay = 25;
    public static final short scoreStep = 1000;
    public static final short scoreBonus = 1000;
    public static final short scoreMax = 5000;
    public static final short coinValue = 100;
    public static final short keyValue = 100;
    public static final short lives = 2;
    public static final long timerTicks = 100L;
    
    /**
     * floorTop has 35 entries: 17 of 81 followed by 18 of 87. That matches the 35 level rows in
     * each pickupModes table.
     */
    public static  final int[] floorTop=
            {
                81, 81, 81, 81, 81, 81, 81, 81, 81,81, 81, 81, 81, 81, 81, 81, 81, 
            
                 87,87,87,87,87,87,87,87,87,87,87, 87, 87, 87,87,87, 87,87
            };
    
    /**
     * livesByDifficulty has three entries; healAmount below also has three.
     */
    public static final byte[] livesByDifficulty={0x05,0x03,0x01};
    public static final byte hitDamage=5;
    public static final byte bossDamage=4;
    public static final byte bossHealth=50;
    public static final byte bossPhases=2;
    public static final byte ammoStep=3;
    public static final byte ammoMax=10;
    public static final byte reloadTime=16;
    public static final byte fireRange=36;
    public static final byte fireCooldown=3;
    public static final byte fireSpeed=3;
    public static final int scoreMultiplier=100;
    public static final int comboLimit=10;
    public static final byte wanderRate=10;
    public static final byte chaseRate=25;
    public static final byte attackRate=10;
    public static final byte retreatRate=10;
    public static final byte stunTime=2;
    public static final int clockCenterX=70;
    public static final int clockCenterY=22;
    public static final int mapRows=53;
    public static final int mapCols=22;
    public static final int roomCount=10;
    public static final int cameraSpeed=30;
    public static final long frameDelayLong=5L;
    /**
     * frameDelayMid is derived from frameDelayLong, giving 10. It must stay below frameDelayLong.
     */
    public static final long frameDelayMid=GameConfig.frameDelayLong*2;
    /**
     * weaponDamage has four rows of ten entries. enemyDamage rows and enemyHealth also have ten
     * entries each, as does enemyReach in rows.
     */
    public static final byte[][] weaponDamage = {
        { 10, 10, 10, 10, 10, 10, 2, 10, 10, 10 },
        { 15, 0, 15, 15, 15, 20, 10, 5, 10, 10 },
        { 10, 0, 20, 20, 20, 20, 0, 10, 10, 10 },
        { 25, 0, 25, 25, 25, 20, 25, 10, 10, 10 }
    };

    public static final byte[][] enemyDamage = {
        { 8, 1, 10, 10, 10, 5, 8, 15, 1, 1 },
        { 10, 1, 12, 12, 12, 7, 10, 15, 1, 1 },
        { 12, 1, 15, 15, 15, 10, 12, 20, 1, 1 }
    };

    public static final byte[] enemyHealth = {
        100, 10, 100, 100, 100, 40, 100, 100, 10, 10
    };

    public static final byte itemDrop = 6;
    public static final byte itemMax = 8;
    public static final byte[] healAmount = {
        100, 50, 40
    };

    /**
     * One table per difficulty: for each of the 35 levels, the mode of each of the three pickups.
     */
    public static final byte[][][] pickupModes = {
        {
            { 1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 },
            { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 3 },
            { 0, 0, 2 }, { 3, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 }, { 3, 0, 2 },
            { 1, 0, 2 }, { 1, 0, 2 }, { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 },
            { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 },
            { 1, 2, 0 }, { 1, 2, 0 }, { 1, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 },
            { 1, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 }, { 2, 2, 2 }
        },
        {
            { 1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 },
            { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 3 },
            { 0, 0, 2 }, { 1, 0, 2 }, { 0, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 },
            { 1, 0, 2 }, { 1, 0, 2 }, { 1, 2, 0 }, { 0, 2, 0 }, { 1, 2, 0 },
            { 0, 2, 0 }, { 1, 2, 0 }, { 0, 2, 0 }, { 1, 2, 0 }, { 0, 2, 0 },
            { 1, 2, 0 }, { 0, 2, 0 }, { 1, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 },
            { 1, 0, 2 }, { 1, 0, 2 }, { 3, 0, 2 }, { 1, 0, 2 }, { 2, 2, 2 }
        },
        {
            { 0, 0, 0 }, { 3, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 3, 0, 0 },
            { 0, 0, 0 }, { 3, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 3, 0, 3 },
            { 0, 0, 2 }, { 3, 0, 1 }, { 0, 0, 2 }, { 0, 0, 2 }, { 0, 0, 2 },
            { 3, 0, 1 }, { 0, 0, 2 }, { 1, 2, 0 }, { 0, 2, 0 }, { 3, 2, 0 },
            { 1, 2, 0 }, { 0, 2, 0 }, { 3, 2, 0 }, { 1, 2, 0 }, { 0, 2, 0 },
            { 3, 2, 0 }, { 3, 2, 0 }, { 0, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 },
            { 1, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 }, { 1, 0, 2 }, { 2, 2, 2 }
        }
    };

    public static byte startLives=5;
    /**
     * enemyReach is not final, so both the outer array and its two-value rows can be replaced or
     * edited by other code.
     */
    public static byte[][] enemyReach={
        {11,5},
        {0,0},{7,10},{7,10},{7,10},{11,8},{15,15},
        {6,7},{0,0},{0,0}};
    public static int maxHealth=100;
    public static int startingAmmo=28;
    /**
     * clockStep is 100 * 50 = 5000 at class initialisation. The time limits below are computed
     * once from it, so a later change to clockStep does not update them.
     */
    public static long clockStep=GameConfig.timerTicks*50L;
    /**
     * Reads clockStep through the class name, which compiles even before that field is set;
     * below it this is 60 * 5000 = 300000, but moved above it would read 0.
     */
    public static long level33TimeLimit=60L*GameConfig.clockStep;
    /**
     * level34TimeLimit is 84 * 5000 = 420000, also fixed at class initialisation.
     */
    public static long level34TimeLimit=84L*GameConfig.clockStep;
    public static int versionYear=2004;
    public static int difficultyCount=4;
    public static int maxLevel=7;
}
