/*
 * Runs a menu-driven game as a MIDlet. It builds the command set, loads the high-score table and
 * settings from a record store, and shows a main menu on a shared MenuCanvas. User actions arrive
 * in commandAction or keyPressed, which branch on the command object's identity and on the int
 * state field. Depending on both, they swap the menu's item array, show text pages, or start a
 * GameCanvas. When a game ends, a statistics screen appears, followed by either a name-entry
 * screen that inserts and saves the score or a direct return to the main menu. Scores and settings
 * are read back once in the constructor and written by insertScore and destroyApp.
 */
package cysavio;

import app.scores.CommandTimerTask;
import app.scores.GameKeyListener;
import app.scores.MenuCanvas;
import app.scores.PagedTextCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Passes itself to each MenuCanvas it creates and registers itself as listener on each
 * PagedTextCanvas it builds, so menu commands and text-screen keys both reach this one object.
 */
public class CysaVioMidlet extends MIDlet implements CommandListener, GameKeyListener, Runnable {
    /**
     * Set in startApp. The static instance field is set earlier, in the constructor.
     */
    public static CysaVioMidlet currentMidlet;
    private static final byte MODE_NONE = 0;
    private static final byte MODE_MENU_SHOW = 1;
    private static final byte MODE_MENU_HIDE = 2;
    private static final byte MODE_TRANSITION = 3;
    /**
     * STATE_INIT has the value 1, the same as STATE_MAIN_MENU, so a newly built object already
     * reads as being in the main menu before showMainMenu runs.
     */
    private static final int STATE_INIT = 1;
    private static final int STATE_HELP = 4;
    private static final int STATE_SCORE_LIMIT = 10;
    private static final int STATE_PLAYING = 1;


    // ********************
    //    HIGHSCORE
    //
    // ********************
    public static final int MAX_SCORES = 5;

    /**
     * Allocated by loadRecords in the constructor. insertScore and saveRecords index it directly,
     * so they depend on that having run first.
     */
    private String[] playerNames = null;
    /**
     * Parallel to playerNames: index i is the score for playerNames[i]. insertScore shifts both
     * arrays together, which keeps the scores in non-increasing order from index 0.
     */
    private int[] scores = new int[MAX_SCORES];

    /**
     * Score of the game just ended. It is taken as getGameTime() cast to int when statsCommand
     * arrives, and keyPressed compares it against the table.
     */
    private int lastScore;
    /**
     * Rank found by keyPressed in STATE_STATISTICS. It is used by insertScore only when it is
     * below MAX_SCORES.
     */
    private byte scoreSlot;
    /**
     * Name read from the name-entry canvas just before insertScore writes it into scoreSlot.
     */
    private String pendingName;

    /**
     * Non-null only while the name-entry screen is showing; the confirming command sets it back to
     * null.
     */
    private NameEntryCanvas nameEntry;

    // ********************
    //    STATE STUFF
    //
    // ********************
    public static final int STATE_MAIN_MENU = 1;
    public static final int STATE_OPTIONS = 2;
    public static final int STATE_NEW_GAME_MENU = 3;
    public static final int STATE_LEVEL_SELECT = 4;
    public static final int STATE_IN_GAME = 5;
    public static final int STATE_SCORE_TABLE = 6;
    public static final int STATE_HELP_TEXT = 7;
    public static final int STATE_ABOUT_TEXT = 8;
    public static final int STATE_STATISTICS = 9;
    public static final int STATE_NAME_ENTRY = 10;
    public static Command backCommand = new Command(GameStrings.backLabel, Command.OK, 0);
    public static Command continueCommand = new Command(GameStrings.selectLabel, Command.OK, 1);
    /**
     * Commands are matched in commandAction by reference, not by label. okCommand and okAltCommand
     * therefore stay distinct even though both read "OK".
     */
    public static Command okCommand = new Command("OK", Command.OK, 1);
    public static Command okAltCommand = new Command("OK", Command.OK, 1);
    public static Command selectCommand = new Command(GameStrings.selectLabel, Command.OK, 1);
    public static Command startCommand = new Command(GameStrings.nextLabel, Command.OK, 1);
    public static Command resetCommand = new Command(GameStrings.selectLabel, Command.OK, 1);
    public static Command cancelCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
    public static Command cancelAltCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
    
   
    /**
     * Receiving this command rebuilds the main menu before any other branch of commandAction is
     * tried.
     */
    public static Command menuBackCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
    
    /**
     * startGameCommand forwards to this command through a nested commandAction call, which then
     * runs startNewGame.
     */
    public static Command newGameCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
    /**
     * Shuts down and drops the running GameCanvas. The statsCommand branch sends it after reading
     * the game's figures.
     */
    public static Command closeCommand = new Command(GameStrings.emptyText, Command.SCREEN, 0);
    /**
     * Passed to each GameCanvas. Receiving it collects the game's statistics, ends the game and
     * shows the statistics page. initCommands replaces it with an equal-looking new object.
     */
    public static Command statsCommand = new Command(GameStrings.quitTitle, Command.BACK, 0);
    /**
     * Also passed to each GameCanvas; receiving it unpauses the running game.
     */
    public static Command pauseCommand = new Command(GameStrings.continueLabel, Command.OK, 0);
    public static Command playCommand = new Command(GameStrings.playLabel, Command.SCREEN, 0);
    public static Command backToMenuCommand = new Command(GameStrings.savesLabel, Command.SCREEN, 0);
    public static Command aboutCommand = new Command(GameStrings.aboutLabel, Command.SCREEN, 0);
    public static Command optionsCommand = new Command(GameStrings.optionsLabel, Command.SCREEN, 0);
    public static Command helpCommand = new Command(GameStrings.helpLabel, Command.SCREEN, 0);
    public static Command quitCommand = new Command(GameStrings.exitLabel, Command.OK, 0);
    public static Command exitCommand = new Command("Ende", Command.OK, 1);
    public static Command nextCommand = new Command("Weiter", Command.OK, 1);
    public static Command emptyCommand = new Command("", Command.OK, 0);

    /**
     * initCommands replaces this array with a different order, and that later array is the one the
     * menus use.
     */
    public static Command[] mainMenuItems = {playCommand,  optionsCommand, backToMenuCommand, helpCommand};
    /**
     * Item list shown while the story text is on screen.
     */
    public static Command[] nextItems = {nextCommand};
    public static final int MODE_DEFAULT = 0;

    
    /**
     * Index 0 carries the sound-off label and index 1 the sound-on label; both are filled by
     * initCommands.
     */
    public static Command[] toggleCommands = new Command[2];
    /**
     * Filled by initCommands with the vibrate-off and vibrate-on labels.
     */
    public static Command[] soundCommands = new Command[2];
    /**
     * Indexed by the difficulty value, so difficultyCommands[difficulty] is the item for the
     * current level.
     */
    public static Command[] difficultyCommands = new Command[3];
    /**
     * Holds about, sound toggle and difficulty at fixed slots 0, 1 and 2. commandAction rewrites
     * slots 1 and 2 in place as settings change.
     */
    public static Command[] optionItems = null;
	
    public static Command newGameCommand2 = new Command(GameStrings.enterLabel, Command.SCREEN, 0); //to enter game
    public static Command startGameCommand = new Command(GameStrings.campaignLabel, Command.SCREEN, 0); //for start game
    public static Command debugCommand = new Command("XX", Command.SCREEN, 0);
    /**
     * Built by initCommands as the normal-game item followed by the startGameCommand item;
     * showLevelSelect assumes two entries.
     */
    public static Command[] newGameMenuItems;


    public static Command nullCommand = null;

    public static Command[] commandCache = new Command[6];
	
    public static Command[] spareItems = null;
    public static final String UNIVERSAL_IMAGE_PATH = "/universal.png";
    /**
     * Loaded in the constructor. If loading fails it stays null, and createMenu then builds menus
     * without a header image.
     */
    public static Image titleImage;


    // ********************
    //    GAME SETTINGS
    //
    // ********************
    public static final byte DIFFICULTY_EASY = 0;
    public static final byte DIFFICULTY_NORMAL = 1;
    public static final byte DIFFICULTY_HARD = 2;

    /**
     * Used as an index into difficultyCommands, so it must stay within 0 to 2. It is saved as the
     * first settings byte.
     */
    public byte difficulty = DIFFICULTY_EASY;
    
    public boolean soundOn = true;
    public boolean vibrateOn = true;
    /**
     * Saved and loaded as the fourth settings byte; its default is 11.
     */
    public byte timeLimit = 11;

    // ********************
    //    INSTANCES
    //
    // ********************
    private GameCanvas gameScreen = null;
    private Display display = null;
    private Timer timer = null;
    /**
     * Replaced by each createMenu call. startNewGame sets it to null while a game runs.
     */
    public MenuCanvas menuScreen = null;
    public PagedTextCanvas textScreen = null;

    // ********************
    //    STATE VARS
    //
    // ********************
    
    public static CysaVioMidlet instance;
    /**
     * Set true in startApp.
     */
    public static boolean running = false;
    

    
    /**
     * Main-menu cursor saved on entering the options or play lists. The STATE_MAIN_MENU back case
     * restores it.
     */
    public int savedSelection = 0;


    /**
     * Current page of the help or about text; keyPressed clamps it to the page range. createMenu
     * resets it to 0, and the showMessage methods pass it to the new canvas.
     */
    private int selectedIndex = 0;
    /**
     * Main-menu cursor that showMainMenu passes to createMenu. resetCommand sets it to 0 so the
     * menu opens on the first item.
     */
    private int savedIndex = 0;
    /**
     * Initial cursor for the options and level-select menus.
     */
    private int optionIndex = 0;
    /**
     * Selects how commandAction and keyPressed react. It holds one of the STATE_ constants.
     */
    private int state = STATE_INIT;
    /**
     * MODE_DEFAULT for the normal entry and 34 on the startGameCommand path; it is handed to the
     * GameCanvas.
     */
    private byte gameMode = MODE_DEFAULT;
    /**
     * True only on the startGameCommand path; the normal entry clears it. It is handed to the
     * GameCanvas.
     */
    private boolean cheatEnabled = false;
    private boolean pendingFlag = false;
    /**
     * -6 and -7 are the left and right soft key codes compared in keyPressed. commandAction also
     * calls keyPressed(softKeyLeft) directly.
     */
    int softKeyLeft = -6; // soft key codes
	int softKeyRight = -7;

    public CysaVioMidlet() {
    	try {
			// A missing or unreadable image is only printed. Startup continues with titleImage
			// left null.
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Used by scheduleCommand and cancelled in destroyApp.
        timer = new Timer();
        display = Display.getDisplay(this);
        instance = this;
        // initCommands must run before loadRecords, because loadRecords builds optionItems from
        // aboutCommand, toggleCommands and difficultyCommands. Before initCommands those array
        // slots are still null.
        initCommands();
        loadRecords();
        // Builds the first menu through createMenu, which also makes it current, and leaves state
        // at STATE_MAIN_MENU.
        showMainMenu(true);
    }

    protected void startApp() throws MIDletStateChangeException {
        currentMidlet = this;
        // The constructor's showMainMenu creates menuScreen, which loadAssets below needs. A
        // running game has released it.
        if (state == STATE_IN_GAME && gameScreen != null) {
            // Resumes a game that pauseApp paused. In other states there is nothing to resume.
            gameScreen.setPaused(false);
        }
        try {
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (menuScreen != null) {
            menuScreen.loadAssets();
        }
    }


    /**
     * Only a running game is paused; the menus need no action.
     */
    protected void pauseApp() {
        if (state == STATE_IN_GAME && gameScreen != null) {
            gameScreen.setPaused(true);
        }

    }

    /**
     * Also called directly by the quit and exit commands just before notifyDestroyed. The game is
     * shut down first, then the timer is stopped, then saveRecords rewrites the whole store.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (gameScreen != null) {
            gameScreen.shutdown();
            gameScreen = null;
        }
        // Drops any CommandTimerTask that scheduleCommand queued and that has not yet run.
        timer.cancel();
        saveRecords();
    }

    /**
     * The first matching branch wins. Several branches change the current menu in place, replacing
     * menuItems and itemCount and forcing a repaint rather than building a new canvas. Because
     * commands are compared by reference, each branch works only with the objects currently held
     * in the static fields.
     */
    public void commandAction(Command command, Displayable displayable) {
    	System.out.println("MIDLET CA "+ command.getLabel());
    	
    	
    	// This check comes before the others because continueCommand is also handled later for
    	// STATE_SCORE_TABLE. Here it confirms the typed name, inserts and saves the score, then shows
    	// the table.
    	if((state == STATE_NAME_ENTRY) && command == continueCommand ) {
    	    // The name is read before the canvas reference is dropped. insertScore then writes
    	    // pendingName into scoreSlot and saves the store.
    	    pendingName = nameEntry.getName();
    	    nameEntry=null;
    	    insertScore(lastScore, scoreSlot);
    	    // showMainMenu builds a fresh MenuCanvas and sets state to STATE_MAIN_MENU. The
    	    // command changes below act on that new canvas, and state is then moved to the score
    	    // table.
    	    showMainMenu(false);
    	    menuScreen.removeCommand(quitCommand);
            menuScreen.removeCommand(exitCommand);
            menuScreen.removeCommand(continueCommand);
            menuScreen.addCommand(backCommand);
    	    state=STATE_SCORE_TABLE;
    	    System.out.println("cddddddd");
    	   
    	    // The title is not "Statistik:", so showTextScreenWithCommands draws the table on
    	    // menuScreen's text view instead of creating a new canvas.
    	    showHighScores();
    	    return;
    	    
    	}

        if (command == menuBackCommand || command == nullCommand) {
            showMainMenu(false);
            return;
        }


        // Shows the table on the same menu canvas. It records the cursor in savedIndex for the
        // next showMainMenu.
        if (command == backToMenuCommand ) {
            menuScreen.removeCommand(exitCommand);
            menuScreen.removeCommand(continueCommand);
            menuScreen.addCommand(backCommand);
            savedIndex = menuScreen.getSelectedIndex();
            state=STATE_SCORE_TABLE;
            showHighScores();
        
    	} else if (command == optionsCommand) {
    		System.out.println("yes");
           
            savedIndex = menuScreen.getSelectedIndex();
            savedSelection = menuScreen.selectedIndex;
            menuScreen.selectedIndex = 0;
            // continueCommand is removed and then added again after backCommand, so both end up
            // present once each.
            menuScreen.removeCommand(continueCommand);
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(backCommand);

            menuScreen.addCommand(continueCommand);

            menuScreen.menuItems = optionItems;
            menuScreen.itemCount = optionItems.length;
            menuScreen.repaint();
            menuScreen.serviceRepaints();
            
    	} else if (command == toggleCommands[1]) {
            // sound off
            // toggleCommands[1] carries the "on" label and is shown while sound is on. Selecting
            // it turns sound off and puts the "off" item into slot 1.
            soundOn = false;
            optionItems[1] = toggleCommands[0];
            menuScreen.menuItems = optionItems;
        } else if (command == toggleCommands[0]) {
            // sound on
            soundOn = true;
            optionItems[1] = toggleCommands[1];
            menuScreen.menuItems = optionItems;
        } else if (command == difficultyCommands[0]) {
            // difficulty normal
            // The difficulty item cycles easy to normal to hard and back to easy. Choosing
            // difficultyCommands[d] sets difficulty to (d+1) mod 3 and shows that level's item in
            // slot 2.
            difficulty = DIFFICULTY_NORMAL;
            optionItems[2] = difficultyCommands[1];
            menuScreen.menuItems = optionItems;
        } else if (command == difficultyCommands[1]) {
            // difficulty hard
            difficulty = DIFFICULTY_HARD;
            optionItems[2] = difficultyCommands[2];
            menuScreen.menuItems = optionItems;
        } else if (command == difficultyCommands[2]) {
            // difficulty easy
            difficulty = DIFFICULTY_EASY;
            optionItems[2] = difficultyCommands[0];
            menuScreen.menuItems = optionItems;
        } else if (command == playCommand) {
        	savedIndex =menuScreen.getSelectedIndex();
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(backCommand);
           
            savedSelection = menuScreen.selectedIndex;
            menuScreen.menuItems = newGameMenuItems;
            menuScreen.itemCount = newGameMenuItems.length;
            menuScreen.repaint();
            menuScreen.serviceRepaints();
        	
    	}
        else if (command == resetCommand) {
            System.gc();
            savedIndex = 0;
            showMainMenu(false);
        } 
        
        
        else if (command == nextCommand) {
        	
        	try {
        		menuScreen.removeCommand(nextCommand);
        		menuScreen.removeCommand(emptyCommand);
				// Sets loading and paints at once, before the slow GameCanvas construction, so
				// that view is on screen during it.
				menuScreen.loading=1;
				menuScreen.repaint();
				menuScreen.serviceRepaints();
				 // Drops the text screen and asks for collection before allocating the game.
				 textScreen= null; System.gc();
				
				 // state STATE_IN_GAME marks a running game. pauseApp and startApp only pause or
				 // resume the game in that state.
				 gameScreen = new GameCanvas(this, display, statsCommand, pauseCommand, gameMode, difficulty, cheatEnabled);
			    	state = STATE_IN_GAME;
			    	System.gc();
			    	// Same sequence as startNewGame: build the canvas, set STATE_IN_GAME, then
			    	// startLevel before beginGame.
			    	gameScreen.startLevel();
			    	System.gc();
					gameScreen.beginGame();
					System.gc();
        	}
        	catch(Exception e) {
        		
        		
        		System.out.println("Exception !!!");
        	}
        
           	 
        } 
        
        else if (command == newGameCommand2) {
            cheatEnabled = false;
            savedIndex = menuScreen.getSelectedIndex();
            menuScreen.removeCommand(continueCommand);
            menuScreen.addCommand(emptyCommand);
            
            menuScreen.addCommand(nextCommand);
           
            menuScreen.menuItems = nextItems;
            gameMode = MODE_DEFAULT;
           
            
            showStory();
            

        } 
        else if (command == startGameCommand) {
            cheatEnabled = true;
            gameMode = 34;
            commandAction(newGameCommand, null);
        } else if (command == newGameCommand) {
            startNewGame();
         
        } else if (command == quitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (MIDletStateChangeException e) {
            }
        } else if (command == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (MIDletStateChangeException e) {
            }
        } else if (command == helpCommand) {
            menuScreen.removeCommand(continueCommand);
            menuScreen.removeCommand(exitCommand);
            menuScreen.addCommand(backCommand);
            savedIndex = menuScreen.getSelectedIndex();
           
            showHelp();
            
            
        } else if (command == aboutCommand) {
            menuScreen.removeCommand(continueCommand);
            menuScreen.addCommand(backCommand);
            showAbout();
        } else if (command == backCommand) {
        	System.out.println("BACK "+state);
            switch (state) 
            {  
            // Only showLevelSelect sets this state.
            case STATE_NEW_GAME_MENU:
            	System.out.println("coming111111");
            	menuScreen.removeCommand(backCommand);
            	menuScreen.removeCommand(continueCommand);
            	menuScreen.addCommand(exitCommand);
            	menuScreen.addCommand(continueCommand);
    				menuScreen.menuItems=mainMenuItems;
    				menuScreen.itemCount=mainMenuItems.length;
    				menuScreen.viewMode = MenuCanvas.VIEW_MENU;
    				menuScreen.repaint();
    				menuScreen.serviceRepaints();
    				
            	
            	break;
            	
            case STATE_SCORE_TABLE:
            System.out.println("coming111111");
			menuScreen.removeCommand(backCommand);
			menuScreen.removeCommand(continueCommand);
			menuScreen.addCommand(exitCommand);
			menuScreen.addCommand(continueCommand);
				menuScreen.menuItems=mainMenuItems;
				menuScreen.itemCount=mainMenuItems.length;
				menuScreen.viewMode = MenuCanvas.VIEW_MENU;
				menuScreen.repaint();
				menuScreen.serviceRepaints();
			break;
            	
            	
            case STATE_LEVEL_SELECT:
                showLevelSelect();
                break;
                
                
            // Reached after leaving the options or new-game list, neither of which changes state.
            // The cursor goes back to the main-menu item that was chosen.
            case STATE_MAIN_MENU:
            	menuScreen.removeCommand(backCommand);
            	menuScreen.removeCommand(continueCommand);
            	menuScreen.addCommand(exitCommand);
            	menuScreen.addCommand(continueCommand);	
				menuScreen.selectedIndex = savedSelection;
				menuScreen.menuItems=mainMenuItems;
				menuScreen.itemCount=mainMenuItems.length;
				menuScreen.viewMode = MenuCanvas.VIEW_MENU;
				menuScreen.repaint();
				menuScreen.serviceRepaints();
				break;
            	
            case STATE_OPTIONS:
            	menuScreen.removeCommand(backCommand);
            	menuScreen.removeCommand(continueCommand);
            	menuScreen.addCommand(exitCommand);
            	menuScreen.addCommand(continueCommand);	
				menuScreen.menuItems=mainMenuItems;
				menuScreen.itemCount=mainMenuItems.length;
				menuScreen.viewMode = MenuCanvas.VIEW_MENU;
				menuScreen.selectedIndex=2;
				menuScreen.repaint();
				menuScreen.serviceRepaints();
				break;

            // continueCommand needs no removal here, because the help branch removed it before
            // showing the text.
            case STATE_HELP_TEXT:
            	System.out.println("kkkkkkk");
            	menuScreen.removeCommand(backCommand);
            	menuScreen.addCommand(exitCommand);
            	menuScreen.addCommand(continueCommand);	
				menuScreen.menuItems=mainMenuItems;
				menuScreen.itemCount=mainMenuItems.length;
				menuScreen.viewMode = MenuCanvas.VIEW_MENU;
				menuScreen.repaint();
				menuScreen.serviceRepaints();
				break;

            // The about page is reached from the options list, so going back shows that list again
            // and restores STATE_OPTIONS.
            case STATE_ABOUT_TEXT:
                menuScreen.addCommand(continueCommand);
                menuScreen.menuItems=optionItems;
				menuScreen.itemCount=optionItems.length;
				menuScreen.viewMode = MenuCanvas.VIEW_MENU;
				menuScreen.repaint();
				menuScreen.serviceRepaints();
				state = STATE_OPTIONS;
                break;
            default:
                break;
                
            }
        } else if (command == continueCommand) {
            switch (state) {
           
            case STATE_SCORE_TABLE:
            	
                try {
                    System.gc();
                    showMainMenu(false);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }  else if (command == okCommand) {
            if (state == STATE_STATISTICS) {
                keyPressed(softKeyLeft);
            }
        } else if (command == pauseCommand) {
            if (gameScreen != null) {
                gameScreen.setPaused(false);
            }
        } else if (command == statsCommand) {
            int[] stats = gameScreen.getStats();
            lastScore = (int) gameScreen.getGameTime();
            commandAction(closeCommand, null);
            showGameStatistics(this, resetCommand, stats);
        } else if (command == closeCommand) {
            try {
                if (gameScreen != null) {
                    gameScreen.shutdown();
                    gameScreen = null;
                }
                System.gc();
            } catch (Throwable th) {
            }
        }
    }

    // ********************
    //    IMPLEMENTED METHODS
    //
    // ********************
    public void keyPressed(int keyPressed) {
        switch (state) {
        	case STATE_HELP_TEXT:
        	case STATE_ABOUT_TEXT:
              // The page index is clamped to the last page. Example: with 3 pages and
              // selectedIndex 2, a down key makes it 3, which is set back to 2.
              if (keyPressed == Canvas.DOWN || keyPressed == -2 || keyPressed == Canvas.KEY_NUM8) {
            selectedIndex++;
          if (selectedIndex >= textScreen.getPageCount()) {
              selectedIndex = textScreen.getPageCount() - 1;
          }
          textScreen.setPage(selectedIndex);
          textScreen.repaint();
          textScreen.serviceRepaints();
      } else if (keyPressed == Canvas.UP || keyPressed == -1 || keyPressed == Canvas.KEY_NUM2) {
          // An up key on the first page leaves selectedIndex at 0.
          selectedIndex--;
          if (selectedIndex < 0) {
              selectedIndex = 0;
          }
          textScreen.setPage(selectedIndex);
          textScreen.repaint();
          textScreen.serviceRepaints();
      }

            // Only the about page handles the right soft key itself, returning to the options
            // menu. The help page continues into the score-table case, where the same key returns
            // to the main menu.
            if (state == STATE_ABOUT_TEXT) 
            {
				if(keyPressed == softKeyRight )
				{
					showOptions();
					return;
				}
           }
            // falls through to the soft key check below
       
        case STATE_SCORE_TABLE:
            // Rebuilds the main menu, with the cursor restored from savedIndex.
            if (keyPressed == softKeyRight ) {
               	 showMainMenu(false);
                return;
            }
            break;
        case STATE_STATISTICS:
            // Reached by the left soft key or by okCommand on the statistics page.
            if (keyPressed == softKeyLeft ) {
            	textScreen=null;
                System.gc();
               
                int found = 0; 
            byte slot;
            // find the first slot the last score beats
            for(slot = 0; slot < MAX_SCORES; slot++)
            {
                // The table is kept in descending order, so the first entry the new score beats is
                // its rank. Example: with scores {50,40,30,20,10} and lastScore 35, the loop stops
                // at slot 2. A score that beats nothing leaves slot at MAX_SCORES with found still
                // 0.
                if(lastScore > scores[slot])
                {
                    found = 1;
                    break;
                }
            }
            scoreSlot = slot;
            
            // Name entry happens only when the score ranks. The comparison is strict, so a tie
            // ranks below the existing entry. Example: with scores {50,40,30,20,10} and lastScore
            // 30, the slot is 3, not 2.
            if (found!=0 )
            {
            state=STATE_NAME_ENTRY;
            // The confirming continueCommand, handled at the top of commandAction, finishes the
            // insert.
            nameEntry = new NameEntryCanvas(this);
            display.setCurrent(nameEntry);
          
          
            }
            else
            {
                 showMainMenu(false);
            }
                return;
                
               
            }
            break;
        }
    }

    public void keyReleased(int keyPressed) {
    }

    public void keyRepeated(int keyPressed) {
    }

    // ********************
    //    CUSTOM METHODS
    //
    // ********************
    protected void showAbout() 
    {
        menuScreen.viewMode = MenuCanvas.VIEW_TEXT;
        menuScreen.scoreLines = GameStrings.aboutLines;
        menuScreen.title = "\u00dcber";
        menuScreen.pageIndex = 0;
        menuScreen.pageCount = 0;
        state = STATE_ABOUT_TEXT;        
    }

    /**
     * Same text view as the about page, but with the help lines and a page count of 3.
     */
    protected void showHelp() 
    {
        menuScreen.viewMode = MenuCanvas.VIEW_TEXT;
        menuScreen.scoreLines = GameStrings.helpTextLines;
        menuScreen.title = "Hilfe";
        menuScreen.pageIndex = 0;
        menuScreen.pageCount = 3;
        state = STATE_HELP_TEXT;
        
       
    }

    /**
     * Clears the game canvas's actors, images and buffer to free memory, but keeps the gameScreen
     * reference itself.
     */
    protected void showMainMenu(boolean setCurrent) 
    {
        // release the previous game's resources
        if (gameScreen != null) {
            if (gameScreen.actors != null) {
                for (int i = 0; i < gameScreen.actors.length; i++) {
                    gameScreen.actors[i] = null;
                }
                gameScreen.actors = null;
            }
            gameScreen.player = null;
            gameScreen.ratImage = null;
            gameScreen.batImage = null;
            gameScreen.wolfLeftImage = null;
            gameScreen.wolfRightImage = null;
            gameScreen.brideLeftImage = null;
            gameScreen.brideRightImage = null;
            gameScreen.pigmyLeftImage = null;
            gameScreen.pigmyRightImage = null;
            gameScreen.draculaLeftImage = null;
            gameScreen.draculaRightImage = null;
            gameScreen.buffer = null;
            gameScreen.hydeLeftImage = null;
            gameScreen.hydeRightImage = null;
            
            
        }

       
        // Always builds a new MenuCanvas, with the cursor taken from savedIndex; the old canvas is
        // dropped.
        menuScreen = createMenu(mainMenuItems, continueCommand, exitCommand, titleImage, null, 24, savedIndex, mainMenuItems.length, false);
        state = STATE_MAIN_MENU;
        
    }
    
    
    /**
     * Builds optionItems only if it is still null. loadRecords normally sets it from the saved
     * sound and difficulty values.
     */
    protected void showOptions() // options menu
    {
        if (optionItems == null)
        {
            optionItems = new Command[]{
              
                        aboutCommand,
                        
                        soundOn ? toggleCommands[1]:toggleCommands[0],
                        difficultyCommands[difficulty],
                    };
        }
        menuScreen = createMenu(optionItems, continueCommand, backCommand, titleImage, null, 24, optionIndex, optionItems.length, false);
       
        state = STATE_OPTIONS;
    }

    /**
     * The item count of 2 matches the two entries of newGameMenuItems.
     */
    protected void showLevelSelect()
    {
        menuScreen = createMenu(newGameMenuItems, continueCommand, backCommand, titleImage, null, 24, optionIndex, 2, false);
        state = STATE_NEW_GAME_MENU;
    }

    
    /**
     * Removes backCommand so the story can only be left through the commands the caller added.
     */
    public void showStory() // load story
 
    {
	menuScreen.removeCommand(backCommand);
    menuScreen.viewMode = MenuCanvas.VIEW_TEXT;
    menuScreen.scoreLines = GameStrings.storyLines;
    menuScreen.title = "";
    menuScreen.pageIndex = 0;
    menuScreen.pageCount = 0;
	menuScreen.repaint();
	menuScreen.serviceRepaints();
    
   }
  
    

    /**
     * Does nothing while a game exists. Otherwise it drops both menu and text screens before
     * building the game. Any Throwable, including an out-of-memory error, is printed rather than
     * thrown.
     */
    protected void startNewGame() {
        if (gameScreen == null) {
            try {
                menuScreen = null;
                textScreen = null;
                System.gc();
                gameScreen = new GameCanvas(this, display, statsCommand, pauseCommand, gameMode, difficulty, cheatEnabled);
            	state = STATE_IN_GAME;
            	System.gc();
            	gameScreen.startLevel();
            	System.gc();
				gameScreen.beginGame();
				System.gc();
				System.gc();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Shuts the game down first, then builds a two-column list. Label strings and value strings
     * alternate, with the shots label split over extra lines.
     */
    public void showGameStatistics(CommandListener listener, Command c, int[] stats) {
        try {
            if (gameScreen != null) {
                gameScreen.shutdown();
                gameScreen = null;
            }
            System.gc();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // stats must hold at least 4 values, in this order: targets hit, shots fired, accuracy,
        // power-ups.
        String[] lines = new String[]{ "Ziele getroffen:",
        		
                        Integer.toString(stats[0]),
                        "Sch\u00fcsse ",
                        " ",
                        "abgefeuert:",
                        Integer.toString(stats[1]),
                        "Genauigkeit:",
                        Integer.toString(stats[2]),
                        "Power-ups:",
                        Integer.toString(stats[3])
                        
                        };
        state = STATE_STATISTICS;
        // okCommand is the only command on the page, so its left slot leads to the ranking in
        // keyPressed.
        showTextScreenWithCommands("Statistik:", lines, okCommand, null, true);
    }

    /**
     * Shows a paged text canvas whose soft keys are given as label strings rather than commands,
     * with this object as its key listener.
     */
    protected void showTextScreen(final String title, final String[] lines, final String leftSoftkey, final String rightSoftkey, final boolean twoColumn) {
        textScreen = new PagedTextCanvas(null, null, null, title, lines, twoColumn, leftSoftkey, rightSoftkey);
        textScreen.backgroundColor = 0;
        textScreen.foregroundColor = GameConfig.colorLight;
        display.setCurrent(textScreen);
        textScreen.repaint();
        textScreen.setListener(this);
    }

    /**
     * The title picks the path. "Statistik:" builds a new PagedTextCanvas with the given commands.
     * Any other title draws on menuScreen's text view under a fixed heading, leaving out title,
     * commands and twoColumn. Exceptions are swallowed.
     */
    protected void showTextScreenWithCommands(final String title, final String[] lines, final Command left, final Command right, final boolean twoColumn) {
        try {
            if (title.equals("Statistik:")) {
                textScreen = new PagedTextCanvas(null, null, null, title, lines, twoColumn, left, right, 0);
                textScreen.backgroundColor = 0;
                textScreen.foregroundColor = GameConfig.colorLight;
                
                if (left != null) {
                    textScreen.addCommand(left);
                }
                if (right != null) {
                    textScreen.addCommand(right);
                }
                display.setCurrent(textScreen);
                textScreen.repaint();
                textScreen.setListener(this);
                textScreen.setCommandListener(this);
            } else {
                
                    menuScreen.viewMode = MenuCanvas.VIEW_TEXT;
                    menuScreen.scoreLines = lines;
                    menuScreen.title = "HIGH SCORES";
                    menuScreen.pageIndex = 0;
                    menuScreen.pageCount = 0;
                    menuScreen.repaint();
                
            }
        } catch (Exception e) {
        }

    }

    /**
     * footer is a resource path that is loaded here; a failed load just leaves the footer out.
     * viewStyle chooses plain text over bold. The method also makes the menu current, drops
     * textScreen and resets the page index.
     */
    protected MenuCanvas createMenu(final Command[] items, final Command menuSelect, final Command menuCancel, final Image header, String footer, final int topMargin, final int selectedIndex, final int itemCount, final boolean viewStyle) {
        Image headerImage = null;
        Image footerImage = null;
        if (header != null) {
            headerImage = header;
        }
        if (footer != null) {
            try {
                footerImage = Image.createImage(footer);
            } catch (Exception ex) {
            }
        }
        MenuCanvas menu = new MenuCanvas(items, headerImage, footerImage, null, menuCancel, menuSelect, this, selectedIndex, itemCount);
        menu.topOffset = topMargin;
        menu.cursorOffset = 10;
        menu.backgroundColor = 0;
        menu.lineLeading = 0;
        menu.accentColor = GameConfig.colorLight;
        menu.textColor = GameConfig.colorDark;
        menu.fontFace = Font.FACE_SYSTEM;
        if (viewStyle) {
            menu.fontStyle = Font.STYLE_PLAIN;
            menu.fontSize = Font.SIZE_MEDIUM;
        } else {
            menu.fontStyle = Font.STYLE_BOLD;
            menu.fontSize = Font.SIZE_MEDIUM;
        }
        display.setCurrent(menu);
        textScreen = null;
        this.selectedIndex = 0;
        return menu;
    }

    /**
     * Shows a single text message with string soft-key labels, passing the current selectedIndex
     * to the canvas.
     */
    protected void showMessage(final String title, final String text, final String leftSoftkey, final String rightSoftkey) {
        textScreen = new PagedTextCanvas(4, 0, -1, -1, null, null, null, title, text, selectedIndex, leftSoftkey, rightSoftkey);
        textScreen.backgroundColor = 0;
        textScreen.foregroundColor = GameConfig.colorLight;
        display.setCurrent(textScreen);
        textScreen.repaint();
        textScreen.serviceRepaints();
        textScreen.setListener(this);
    }

    /**
     * Same as showMessage, but with commands. It registers this object both as command listener
     * and as key listener.
     */
    protected void showMessageWithCommands(final String title, final String text, final Command left, final Command right) {
        textScreen = new PagedTextCanvas(4, 0, -1, -1, null, null, null, title, text, selectedIndex, left, right);
        textScreen.backgroundColor = 0;
        textScreen.foregroundColor = GameConfig.colorLight;
        
        if (left != null) {
            textScreen.addCommand(left);
        }
        if (right != null) {
            textScreen.addCommand(right);
        }
        display.setCurrent(textScreen);
        textScreen.repaint();
        textScreen.serviceRepaints();
        textScreen.setCommandListener(this);
        textScreen.setListener(this);
    }

    /**
     * Queues a CommandTimerTask built with this object, the command and the displayable to run
     * once after time milliseconds on the shared timer.
     */
    public void scheduleCommand(final Command c, final Displayable d, final long time) 
    {
        timer.schedule(new CommandTimerTask(this, c, d), time);
    }

    /**
     * Replaces several field-initialised commands with new objects. After this runs, only the new
     * objects match in commandAction, and quitCommand becomes a SCREEN command instead of an OK
     * command.
     */
    private void initCommands()
    {
        playCommand = new Command(GameStrings.playLabel, Command.SCREEN, 0);
        backToMenuCommand = new Command(GameStrings.savesLabel, Command.SCREEN, 0);
        aboutCommand = new Command(GameStrings.aboutLabel, Command.SCREEN, 0);			
        optionsCommand = new Command(GameStrings.optionsLabel, Command.SCREEN, 0);		
        helpCommand = new Command(GameStrings.helpLabel, Command.SCREEN, 0);		
        quitCommand = new Command(GameStrings.exitLabel, Command.SCREEN, 0);		
        
        // This order replaces the one in the field initialiser. The back handling for
        // STATE_OPTIONS relies on optionsCommand being at index 2.
        mainMenuItems = new  Command[]{playCommand,  backToMenuCommand, optionsCommand, helpCommand};
        
        newGameCommand2 = new Command(GameStrings.enterLabel, Command.SCREEN, 0); //to enter game
        startGameCommand = new Command(GameStrings.campaignLabel, Command.SCREEN, 0); //for start game
        newGameMenuItems = new Command[]{ newGameCommand2, startGameCommand};

        
        toggleCommands[0] = new Command(GameStrings.soundOffLabel, Command.SCREEN, 0);
        toggleCommands[1] = new Command(GameStrings.soundOnLabel, Command.SCREEN, 0);
    
    
        soundCommands[0] = new Command(GameStrings.vibrateOffLabel, Command.SCREEN, 0);
        soundCommands[1] = new Command(GameStrings.vibrateOnLabel, Command.SCREEN, 0);
    
        difficultyCommands[0] = new Command(GameStrings.easyLabel, Command.SCREEN, 0);
        difficultyCommands[1] = new Command(GameStrings.mediumLabel, Command.SCREEN, 0);
        difficultyCommands[2] = new Command(GameStrings.hardLabel, Command.SCREEN, 0);
        
        statsCommand = new Command(GameStrings.quitTitle, Command.BACK, 0);
        pauseCommand = new Command(GameStrings.continueLabel, Command.OK, 0);
        
    }

    // *****************************************************
    //   HIGHSCORE
    // *****************************************************
    void insertScore(int score, byte slot)
    {
        for(byte i = MAX_SCORES - 1; i >= slot + 1; i--)
        {
            scores[i] = scores[i - 1];
            playerNames[i] = playerNames[i - 1];
        }

        playerNames[slot] = pendingName;
        scores[slot] = score;
        saveRecords();
    }

    /**
     * Deletes and recreates the whole store. The five score records are added first and the
     * settings record last, so in the new store they get IDs 1 to 5 and 6, which loadRecords reads
     * back.
     */
    private void saveRecords()
    {
        byte records[][] = new byte[MAX_SCORES][16];
        try {
            RecordStore.deleteRecordStore("vhrms");
        }
        catch(Exception e) { }
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore("vhrms", true);
            try
            {
                for(int i = 0; i < MAX_SCORES; i++)
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
                    DataOutputStream out = new DataOutputStream(bytes);
                    // writeUTF needs a non-null name. Every slot is filled by loadRecords'
                    // defaults or by a stored record.
                    out.writeUTF(playerNames[i]);
                    out.writeInt(scores[i]);
                    out.close();
                    records[i] = bytes.toByteArray();
                }

                for(int j = 0; j < MAX_SCORES; j++)
                    try
                    {
                        store.addRecord(records[j], 0, records[j].length);
                    }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // settings record
                byte settings[] = new byte[4];
                settings[0] = difficulty;
                settings[1] = (byte)(soundOn ? 1 : 0);
                settings[2] = (byte)(vibrateOn ? 1 : 0);
                settings[3] = timeLimit;
                store.addRecord(settings, 0, settings.length);
                store.closeRecordStore();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Reads records 1 to 5 as a UTF name followed by an int score, then record 6 as the settings
     * bytes. Together they mirror the layout that saveRecords writes.
     */
    private void loadRecords()
    {
       
        playerNames = new String[MAX_SCORES];

        {
        	
        	RecordStore store=null;
            try
            {
                store = RecordStore.openRecordStore("vhrms", false);
                try
                {
                    for(int i = 0; i < MAX_SCORES; i++)
                    {
                    	ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(i+1));
                        DataInputStream in = new DataInputStream(bytes);
                        playerNames[i] = in.readUTF();
                        scores[i] = in.readInt();
                        in.close();
                    }

                    byte settings[] = store.getRecord(6);
                    // This byte indexes difficultyCommands a few lines below, so a stored value
                    // outside 0 to 2 raises an exception and sends loading to the defaults.
                    difficulty = settings[0];
                    soundOn = settings[1] != 0;
                    vibrateOn = settings[2] != 0;
                    timeLimit = settings[3];

                    store.closeRecordStore();
                    optionItems = new Command[]{
                        aboutCommand,
                        soundOn ? toggleCommands[1] : toggleCommands[0],
                        difficultyCommands[difficulty]
                    };

                }
            catch(IOException e)
    {
        e.printStackTrace();
    }

            }
           catch(RecordStoreNotFoundException e)
           {
               store = null;
           }
            catch(Exception e)
            {
                  e.printStackTrace();
                  // A store that fails to load is closed, and the defaults below take its place.
                  try
                  {
                      store.closeRecordStore();
                  }
                  catch(Exception ignored)
                  {
                  }
                  store = null;
            }


            // no saved data yet or unreadable: use defaults
            if(store == null)
            {
           
                playerNames[0] = "Vlad";
                playerNames[1] = "Igor";
                playerNames[2] = "Mina";
                playerNames[3] = "Abel";
                playerNames[4] = "Luna";
             
                scores[0] = 0;
                scores[1] = 0;
                scores[2] = 0;
                scores[3] = 0;
                scores[4] = 0;
                
                // The default here is normal, although the field starts at easy.
                difficulty = DIFFICULTY_NORMAL;
                soundOn = true;
                vibrateOn = true;
                timeLimit = 11;
              
                optionItems = new Command[]{
                    aboutCommand,
                    soundOn ? toggleCommands[1] : toggleCommands[0],
                    difficultyCommands[difficulty]};
            }
           
        }
    }

    /**
     * Builds lines as name and score pairs: lines[0] is playerNames[0], lines[1] is scores[0] as
     * text, and so on for 10 lines.
     */
    void showHighScores()
{
        try
        {
            String lines[] = new String[MAX_SCORES * 2];
            state = STATE_SCORE_TABLE;
            for(int i = 0; i < MAX_SCORES; i++)
            {
                lines[i * 2] = playerNames[i];
                lines[i * 2 + 1] = Integer.toString(scores[i]);
            }
      
            showTextScreenWithCommands("HIGHSCORES:",lines,null,backCommand,true);
        }
        catch(Exception e)
        {
            System.out.println("EXCEPTION DISPLAYINH HI SCORES " + e);
        }
}

	/**
	 * Runnable entry point; it only prints an empty line.
	 */
	public void run() 
	{
		System.out.println("");
	}
    
}
