/*
 * Keeps a five-slot high-score table of names and scores in memory and in an RMS record store
 * named RECORD_STORE_NAME plus the store id, with slot i held in record ID i+1. transferRecord
 * converts between a slot's fields and its bytes, dirty flags mark slots that saveDirty must write
 * back, and loadRecords fills the table from the store, seeding absent slots with defaults.
 * promptForEntry shows a MultiTapTextBox for a qualifying score. The DONE command or confirm key
 * then validates the name, inserts it, saves, and shows the table on a PagedTextCanvas, drawn into
 * an image by drawTable. Other commands pass to the caller's listener.
 */
package app.scores;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class HighScoreScreen extends Canvas implements GameKeyListener, CommandListener
{
  public static final String TITLE = "High Scores";
  public static final String ENTRY_TITLE = "High Scores Entry";
  public static final String EMPTY_TEXT = "";
  public static final String EARNED_PREFIX = "You earned a high score: ";
  public static final String BLANK_TEXT = "";
  public static final String PROMPT_TEXT = "Please enter you initials";
  public static final String ERROR_TEXT = "Error. Please enter valid characters.";
  public static final int MAX_ENTRIES = 5;
  public static final String DONE_LABEL = "DONE";
  /**
   * Tested by identity in commandAction and keyPressed, and being static and non-final, every
   * instance shares this one object.
   */
  public static Command DONE_COMMAND = new Command(DONE_LABEL, Command.OK, 0);
  /**
   * One row, indexed by INDEX_ZERO; loadRecords copies entry i into slot i when the store holds
   * fewer than i+1 records, paired with DEFAULT_SCORES, which run highest first.
   */
  public static final String[][] DEFAULT_NAMES = {
    {
      "Ada", "Bob", "Cal", "Dee", "Eli"
    }
  };
  public static final int[][] DEFAULT_SCORES = {
    {
      90649, 85165, 82390, 65935, 64390
    }
  };
  public static final String RECORD_STORE_NAME = "hiscore";
  public static final int ROW_COUNT = 5;
  public static final int INDEX_ZERO = 0;
  public static final int COLOR_WHITE = 0xFFFFFF;
  public static final int COLOR_BLACK = 0;
  public static final int NO_SELECTION = 0;
  public static final int FONT_SIZE = 8;
  /**
   * Serialized form of each slot; after transferRecord(false, i), row i holds the UTF name
   * followed by the four-byte score, and its length is whatever was written, not BUFFER_SIZE.
   */
  private byte[][] recordData;
  /**
   * Appended to RECORD_STORE_NAME, so each id opens its own store; id 2 opens "hiscore2".
   */
  private int storeId;
  public static final int SCORE_SLOTS = 5;
  public static final int BUFFER_SIZE = 10;
  private int[] scores;
  private String[] names;
  private int currentScore;
  private RecordStore recordStore;
  /**
   * A true entry means slot i differs from its record; saveDirty writes only those and clears each
   * flag on success.
   */
  private boolean[] dirty;
  private boolean loaded;
  private MultiTapTextBox entryScreen;
  private CommandListener listener;
  /**
   * Static, so the assignments through this in promptForEntry and showHighScores change the value
   * every instance sees.
   */
  private static Command returnCommand = null;
  private static Command cancelCommand = null;
  /**
   * Set after an invalid name; the next promptForEntry then reopens the entry screen with
   * ERROR_TEXT without rechecking the score.
   */
  private boolean entryError;
  /**
   * When the score does not qualify, true sends returnCommand straight to commandAction instead of
   * showing the table.
   */
  private boolean directMode;
  private int placeholder;
  private ScreenManager display;
  /**
   * Package-private and non-final, so code in this package can change which key confirms.
   */
  int confirmKeyCode = -6;

  /**
   * Creates a HighScoreScreen instance as a Canvas subclass
   */
  public HighScoreScreen(ScreenManager display, int storeId)
  {
    recordData = new byte[SCORE_SLOTS][BUFFER_SIZE];
    scores = new int[SCORE_SLOTS];
    names = new String[SCORE_SLOTS];
    currentScore = 0;
    recordStore = null;
    dirty = new boolean[SCORE_SLOTS];
    loaded = false;
    listener = null;
    this.display = display;
    entryError = false;
    this.storeId = storeId;

    for (int i = 0; i < SCORE_SLOTS; i++)
    {
      for (int j = 0; j < BUFFER_SIZE; j++)
      {
        recordData[i][j] = 0;
      }
      names[i] = "";
      scores[i] = 0;
    }

    loaded = false;

    // Every slot starts dirty; loadRecords clears the flag for each slot it reads from the store.
    for (int i = 0; i < SCORE_SLOTS; i++)
    {
      dirty[i] = true;
    }

    // If the store cannot be opened, the table stays blank, with empty names and zero scores, and
    // isLoaded reports false.
    loadRecords();
  }

  /**
   * With toScore true, decodes recordData[index] into names and scores; otherwise encodes the slot
   * into a new byte array. An IOException is swallowed, leaving the target only as far as it got.
   */
  private void transferRecord(boolean toScore, int index)
  {
    try
    {
      if (toScore == true)
      {
        if ((recordData != null) && (recordData[index].length > 0))
        {
          ByteArrayInputStream bais = new ByteArrayInputStream(recordData[index]);
          DataInputStream dis = new DataInputStream(bais);
          dis.reset();
          names[index] = dis.readUTF();
          scores[index] = dis.readInt();
          dis.close();
        }
      }
      else
      {
        // A five-letter ASCII name takes 2 length bytes, 5 name bytes and 4 score bytes, 11 in
        // all, so the stream grows past its initial BUFFER_SIZE.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
        DataOutputStream dos = new DataOutputStream(baos);

        // Names longer than five characters are stored cut to five, e.g. "Alexander" as "Alexa",
        // while names[index] keeps the full text until the next load.
        if (names[index].length() > 5)
        {
          dos.writeUTF(names[index].substring(0, 5));
        }
        else
        {
          dos.writeUTF(names[index]);
        }

        dos.writeInt(scores[index]);
        recordData[index] = baos.toByteArray();
        dos.close();
      }
    }
    catch (IOException e)
    {
    }
  }

  private void release()
  {
    closeStore();
  }

  public boolean loadRecords()
  {
    // open record store
    if (recordStore == null)
    {
      try
      {
        // The true flag creates the store when it does not exist, which lets the loop below seed a
        // fresh table.
        recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME + storeId, true);
      }
      catch (RecordStoreException e)
      {
        recordStore = null;
        return false;
      }
    }

    if (recordStore != null)
    {
      // load high score records
      try
      {
        // Reads record IDs 1 to n into slots 0 to n-1, relying on the records having been added in
        // slot order by the seeding loop.
        for (int i = 0; i < recordStore.getNumRecords(); i++)
        {
          recordData[i] = recordStore.getRecord(i + 1);
          transferRecord(true, i);
          dirty[i] = false;
        }

        // check to see if there's enough records
        int numRecords = recordStore.getNumRecords();

        // Fills slots the store lacks; with two stored records, slots 2 to 4 get Cal, Dee and Eli
        // and are appended as records 3 to 5.
        for (int i = numRecords; i < SCORE_SLOTS; i++)
        {
          names[i] = DEFAULT_NAMES[INDEX_ZERO][i];
          scores[i] = DEFAULT_SCORES[INDEX_ZERO][i];
          transferRecord(false, i);
          recordStore.addRecord(recordData[i], 0, recordData[i].length);
          // Left dirty so the next saveDirty also rewrites them through setRecord.
          dirty[i] = true;
        }

        // Reached only if every read and add succeeded; any exception skips it and leaves loaded
        // unchanged.
        loaded = true;
      } catch (Exception e)
      {
      }
    }

    return loaded;
  }

  public void closeStore()
  {
    if (recordStore != null)
    {
      try
      {
        // The reference is cleared only after a successful close; if closing throws, it stays set
        // and loadRecords will not reopen the store.
        recordStore.closeRecordStore();
        recordStore = null;
      }
      catch (Exception e)
      {
      }
    }
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  /**
   * Qualifies only by strictly beating some slot; against the defaults, 64390 does not qualify and
   * 64391 does.
   */
  public boolean isHighScore(int score)
  {
    if (findInsertIndex(score) > -1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Inserts without any screen and writes changed slots at once; a non-qualifying score leaves the
   * table untouched.
   */
  public void addScore(String name, int score)
  {
    insertScore(name, score);
    saveDirty();
  }

  public boolean promptForEntry(int score, boolean directMode, CommandListener listener, Command returnCommand)
  {
    // Returns true only when the entry screen was shown; otherwise control moves on to the table
    // or to returnCommand.
    boolean result = false;
    currentScore = score;
    this.directMode = directMode;
    this.listener = listener;
    this.returnCommand = returnCommand;

    // If not a high score, skip ahead
    if (entryError || (findInsertIndex(currentScore) > -1))
    {
      // Create the text entry screen if necessary
      if (entryScreen == null)
      {
        // Built once and reused on later prompts, with this class registered to receive its DONE
        // command.
        entryScreen = new MultiTapTextBox(ENTRY_TITLE, EARNED_PREFIX + currentScore + PROMPT_TEXT, BLANK_TEXT, 5);
        entryScreen.backgroundColor = COLOR_BLACK;
        entryScreen.foregroundColor = COLOR_WHITE;
        entryScreen.addCommand(DONE_COMMAND);
        entryScreen.setCommandListener2(this);
      }

      // Set the screen text
      if (entryError)
      {
        // On a retry after an invalid name, the prompt is repeated with ERROR_TEXT below it.
        entryScreen.setContent(ENTRY_TITLE, EARNED_PREFIX + currentScore + PROMPT_TEXT, ERROR_TEXT);
      }
      else
      {
        entryScreen.setContent(ENTRY_TITLE, EARNED_PREFIX + currentScore, EMPTY_TEXT);
      }

      // Display the screen
      display.show(entryScreen);

      // Cleared once shown, so the next call tests the score again.
      entryError = false;
      result = true;
    }
    else
    {
      if (!this.directMode)
      {
        showHighScores(this.listener, returnCommand);
      }
      else
      {
        // Passed through commandAction, so it reaches the listener unless returnCommand is
        // DONE_COMMAND.
        commandAction(this.returnCommand, null);
      }
    }

    return result;
  }

  public void showHighScores(CommandListener listener, Command returnCommand)
  {
    this.listener = listener;
    this.returnCommand = returnCommand;

    // Drops the entry screen so the next prompt rebuilds it with fresh text.
    if (entryScreen != null)
    {
      entryScreen = null;
      System.gc();
    }

    // The table is rendered into an image at this point, so later score changes need another call
    // before they show.
    PagedTextCanvas scoreScreen = new PagedTextCanvas(0, 0, getWidth(), getHeight(), null, renderImage(getWidth(),
                                                                                                       getHeight()),
                                                      null, null, null, NO_SELECTION,
                                                      (returnCommand == null) ? null : returnCommand.getLabel(), null);
    // Key presses on the table come back to keyPressed here.
    scoreScreen.setListener(this);
    display.show(scoreScreen);
    // Forces the first paint to complete before returning.
    scoreScreen.repaint();
    scoreScreen.serviceRepaints();
  }

  public void commandAction(Command c, Displayable s)
  {
    if (c == DONE_COMMAND)
    {
      // entryScreen is non-null here only while entry is in progress, since showHighScores clears
      // it.
      String name = entryScreen.takeText();

      if (isValidName(name))
      {
        entryError = false;
        insertScore(name, currentScore);
        saveDirty();
        showHighScores(listener, returnCommand);
      }
      else
      {
        // The retry goes through promptForEntry, which sees entryError and reopens the entry
        // screen.
        entryError = true;
        promptForEntry(currentScore, directMode, listener, returnCommand);
      }
    }
    else if (listener != null)
    {
      // With no listener, any other command is dropped.
      listener.commandAction(c, s);
    }
  }

  public void keyPressed(int k)
  {
    // confirmKeyCode is the key code that confirms, the left soft key; no other key does anything here.
    if (k == confirmKeyCode)
    {
      // Repeats the DONE handling of commandAction when returnCommand is DONE_COMMAND; otherwise
      // the confirm key sends returnCommand to the listener.
      if (returnCommand == DONE_COMMAND)
      {
        String name = entryScreen.takeText();

        if (isValidName(name))
        {
          entryError = false;
          insertScore(name, currentScore);
          saveDirty();
          showHighScores(listener, returnCommand);
        }
        else
        {
          entryError = true;
          promptForEntry(currentScore, directMode, listener, returnCommand);
        }
      }
      else if (listener != null)
      {
        listener.commandAction(returnCommand, null);
      }
    }
  }

  public void keyReleased(int keyCode)
  {
  }

  public void keyRepeated(int keyCode)
  {
  }

  protected void paint(Graphics g)
  {
    drawTable(g, getWidth(), getHeight());
  }

  /**
   * Accepts any non-null string, including an empty one, and rejects only null.
   */
  public boolean isValidName(String s)
  {
    boolean result = false;

    if (s != null)
    {
      s = s.trim();

      result = true;
    }

    return result;
  }

  public Image renderImage(int width, int height)
  {
    // The image is at least five font rows tall; with a 12-pixel font that is 60 pixels, or the
    // given height if larger.
    int newHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZE).getHeight() * ROW_COUNT;

    if (height > newHeight)
    {
      newHeight = height;
    }

    // get an image
    Image img = Image.createImage(width, newHeight);

    // get the graphics
    Graphics g = img.getGraphics();
    drawTable(g, width, height);
    // Returns an immutable copy of the drawn image.
    return Image.createImage(img);
  }

  /**
   * Fills the area black, draws a one-row white title bar with the title in black, then the five
   * rows in white below it.
   */
  public void drawTable(Graphics g, int width, int height)
  {
    int buffer = 0;
    int tablewidth = width - (buffer * 2);
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZE);
    int rowHeight = f.getHeight();

    g.setFont(f);
    g.setColor(COLOR_BLACK);
    g.fillRect(0, 0, width, height);
    g.setColor(COLOR_WHITE);
    g.fillRect(0, 0, width, rowHeight + 1);
    g.setColor(COLOR_BLACK);
    g.drawRect(0, 0, width - 1, rowHeight + 1);
    g.drawString(TITLE, width / 2, 1, Graphics.TOP | Graphics.HCENTER);
    g.setColor(COLOR_WHITE);

    // find the sizes of the columns
    int numberColumnWidth = 0;
    int nameColumnWidth = 0;
    int scoreColumnWidth = 0;

    // Each column is as wide as its widest entry across all rows.
    for (int index = 0; index < ROW_COUNT; index++)
    {
      if (f.stringWidth(EMPTY_TEXT + (index + 1)) > numberColumnWidth)
      {
        numberColumnWidth = f.stringWidth(EMPTY_TEXT + (index + 1));
      }

      if (f.stringWidth(EMPTY_TEXT + ":" + names[index]) > nameColumnWidth)
      {
        nameColumnWidth = f.stringWidth(EMPTY_TEXT + ":" + names[index]);
      }

      if (f.stringWidth(EMPTY_TEXT + scores[index]) > scoreColumnWidth)
      {
        scoreColumnWidth = f.stringWidth(EMPTY_TEXT + scores[index]);
      }
    }

    // find the sizes of the gaps
    // Four equal gaps: left margin, two between columns, and right. E.g. width 176 and columns
    // 10+40+50 give spacing (176-100)/4 = 19.
    int spacing = (tablewidth - (numberColumnWidth + nameColumnWidth + scoreColumnWidth)) / 4;

    // Columns wider than the table get no gaps rather than negative ones.
    if (spacing < 0)
    {
      spacing = 0;
    }

    // update the table and pass in coordinates
    // assume the screen is taller than the table
    for (int row = 0; row < ROW_COUNT; row++)
    {
      String col1 = EMPTY_TEXT + (row + 1);
      String col2 = names[row];
      String col3 = EMPTY_TEXT + scores[row] + " ";
      // Rows start at rowHeight*(row+2), leaving the row under the title bar empty; with rowHeight
      // 12 the first entry is at y 24.
      g.drawString(col1, spacing, rowHeight * (row + 2), Graphics.LEFT | Graphics.TOP);
      g.drawString(col2, (spacing * 2) + numberColumnWidth, rowHeight * (row + 2),
                   Graphics.LEFT | Graphics.TOP);
      g.drawString(col3, (spacing * 3) + numberColumnWidth + nameColumnWidth, rowHeight * (row + 2), Graphics.LEFT | Graphics.TOP);
    }
  }

  // internal stuff
  private boolean saveDirty()
  {
    // Writes each dirty slot to record ID i+1 with setRecord, which needs the five records
    // loadRecords ensures. A slot whose write fails stays dirty for the next call. Returns true if
    // any slot was written, and false when the store is closed.
    boolean result = false;

    if (recordStore != null)
    {
      // update dirty records
      for (int i = 0; i < SCORE_SLOTS; i++)
      {
        if (dirty[i])
        {
          try
          {
            transferRecord(false, i);
            recordStore.setRecord(i + 1, recordData[i], 0, recordData[i].length);
            dirty[i] = false;
            result = true;
          }
          catch (RecordStoreNotOpenException e)
          {
            // just do our best to add the record
          }
          catch (RecordStoreException e)
          {
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns the first slot whose score is lower than score, or -1; against the defaults, 83000
   * passes 90649 and 85165 and returns 2, where 82390 is lower.
   */
  private int findInsertIndex(int score)
  {
    int insertIndex = INDEX_ZERO;
    boolean found = false;

    for (insertIndex = 0; insertIndex < SCORE_SLOTS; insertIndex++)
    {
      if (scores[insertIndex] < score)
      {
        found = true;
        break;
      }
    }

    if (found)
    {
      return insertIndex;
    }
    else
    {
      return -1;
    }
  }

  /**
   * Shifts slots index to 3 down one place, dropping slot 4, then writes the new entry at index;
   * returns true only when it inserted.
   */
  private boolean insertScore(String name, int score)
  {
    boolean result = false;
    int index = findInsertIndex(score);

    if ((index < SCORE_SLOTS) && (index > -1))
    {
      // Runs from the bottom up so each slot is copied before it is overwritten; for index 2, slot
      // 3 moves to 4, then slot 2 to 3.
      for (int i = SCORE_SLOTS - 2; i >= index; i--)
      {
        names[i + 1] = names[i];
        scores[i + 1] = scores[i];
        dirty[i + 1] = true;
        transferRecord(false, i + 1);
      }

      // insert the score
      names[index] = name;
      scores[index] = score;
      dirty[index] = true;
      // if we insert, we will become dirty so transfer and write a record
      transferRecord(false, index);
      return true;
    }

    return result;
  }
}
