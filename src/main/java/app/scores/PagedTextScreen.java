/*
 * A Canvas that shows either a text page or an image with centred lines, and passes key events to
 * a GameKeyListener. The text constructor wraps the text to the screen width with wrapText and
 * sizes pages from the default font height. paint then draws the page chosen by setPage or the
 * constructor's selection, with an optional title row and up and down arrows in a footer row. The
 * image constructor leaves text null, which makes paint draw the image centred with the lines
 * stacked over it.
 */
package app.scores;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedTextScreen extends Canvas
{
  /** Creates a new instance of PagedTextScreen */
  public PagedTextScreen()
  {
  }

  /**
   * Public and non-final, so callers can recolour the screen before it paints.
   */
  public int BACKGROUND_COLOR = 0x000000;
  public int FOREGROUND_COLOR = 0xFFFFFF;
  private Image image = null;
  private Font font = null;
  private String title = null;
  private String text = null;
  private String[] lines = null;
  private Vector wrappedLines = null;
  private GameKeyListener keyListener = null;
  /**
   * One row when a title is given; footerRows reserves the row the page arrows use.
   */
  private int headerRows = 0;
  private int footerRows = 1;
  private int pageIndex = 0;
  /**
   * Whole rows of screen height, title and footer included; at height 208 and a 16-pixel font this
   * is 13, leaving 11 text rows with a title.
   */
  private int linesPerPage = 0;
  private int imageHeight = 0;
  private int lineHeight = 0;

  public PagedTextScreen(ScreenManager manager, String title, String text, int selection)
  {
    this.title = title;

    if (this.title != null)
    {
      headerRows = 1;
    }

    this.text = text;

    if (text != null)
    {
      Font font = null;
      // A scratch image supplies a Graphics whose default font drives wrapping and row height.
      Image image = Image.createImage(getWidth(), getHeight());
      Graphics g = image.getGraphics();
      font = g.getFont();
      // split the text into lines
      wrappedLines = wrapText(text, font);
      lineHeight = font.getHeight();
      linesPerPage = getHeight() / lineHeight;
      // The selection argument is used as the starting page.
      pageIndex = selection;
    }
   }

  public PagedTextScreen(Image image, String[] lines)
  {
    this.image = image;

    if (this.image != null)
    {
      imageHeight = this.image.getHeight();
    }

    this.lines = lines;
   }

  /**
   * Rounds up text rows divided by rows per page; 25 lines at 11 rows gives 2, then 3 because 22
   * is less than 25. In image mode linesPerPage is 0, so it returns 0 without reading
   * wrappedLines.
   */
  public int getPageCount()
  {
    int pages = 0;

    if (linesPerPage > headerRows)
    {
      pages = wrappedLines.size() / (linesPerPage - headerRows -
          footerRows);

      if ((pages * (linesPerPage - headerRows - footerRows)) <
            wrappedLines.size())
      {
        pages++;
      }
    }

    return pages;
  }

  /**
   * Not bounded; paint stops drawing once the index passes the last wrapped line.
   */
  public void setPage(int page)
  {
    this.pageIndex = page;
  }

  public void setImage(Image image)
  {
    this.image = image;

    if (this.image != null)
    {
      imageHeight = this.image.getHeight();
    }
  }

  public void paint(Graphics g)
  {
    if (text != null)
    {
      g.setColor(BACKGROUND_COLOR);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (title != null)
      {
        g.setColor(FOREGROUND_COLOR);
        g.fillRect(0, 0, getWidth(), lineHeight);
        g.setColor(BACKGROUND_COLOR);
        // Bottom-anchored at lineHeight so the title sits inside the filled first row.
        g.drawString(title, 0, lineHeight, Graphics.BOTTOM | Graphics.LEFT);
      }

      g.setColor(FOREGROUND_COLOR);

      for (int rowIndex = 0; rowIndex < wrappedLines.size() &&
            rowIndex < linesPerPage - headerRows - footerRows; rowIndex++)
      {
        int lineIndex = (pageIndex * (linesPerPage - headerRows -
              footerRows)) + rowIndex;

        if (lineIndex >= wrappedLines.size())
        {
          break;
        }

        g.drawString((String) wrappedLines.elementAt(lineIndex),
                     0, lineHeight * (rowIndex + 1 + headerRows),
                     Graphics.BOTTOM | Graphics.LEFT);
      }

      boolean drawUp = true;
      boolean drawDown = true;

      if (pageIndex == 0)
      {
        drawUp = false;
      }

      // The up arrow is hidden on the first page and the down arrow on the last.
      if (pageIndex >= getPageCount() - 1)
      {
        drawDown = false;
      }

      int buttonRadius = 5;

      if (lineHeight < buttonRadius)
      {
        buttonRadius = lineHeight;
      }

      int buttonX = getWidth() / 2;
      int buttonY = getHeight() - buttonRadius;

      if (drawUp)
      {
        // Stacks horizontal lines that widen downward, forming a triangle pointing up, one radius
        // left of centre.
        for (int i = buttonRadius; i >= 0; i--)
        {
          g.drawLine(buttonX - i - buttonRadius, buttonY + i - 2,
                     buttonX + i - buttonRadius, buttonY + i - 2);
        }
      }

      if (drawDown)
      {
        for (int i = buttonRadius; i >= 0; i--)
        {
          // Lines widen upward here, forming a triangle pointing down, one radius right of centre.
          g.drawLine(buttonX - i + buttonRadius, buttonY - i + 3,
                     buttonX + i + buttonRadius, buttonY - i + 3);
        }
      }
    }
    else
    {
      g.setColor(BACKGROUND_COLOR);
      g.fillRect(0, 0, getWidth(), getHeight());

      if (image != null)
      {
        g.drawImage(image, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
      }

      if (lines != null)
      {
        g.setColor(FOREGROUND_COLOR);

        int lineHeight = g.getFont().getHeight();
        // Centres the block vertically; three 12-pixel lines on a 200-pixel screen start at y 82.
        int lineY = (lineHeight * lines.length);

        for (int i = 0; i < lines.length; i++)
        {
          g.drawString(lines[i], getWidth() / 2,
                       (getHeight() / 2) - (lineY / 2) + (lineHeight * i),
                       Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
  }

  public void setKeyListener(GameKeyListener keyListener)
  {
    this.keyListener = keyListener;
  }

  /**
   * Each key handler does nothing until setKeyListener has supplied a listener.
   */
  protected void keyPressed(int keyCode)
  {
    if (keyListener != null)
    {
      keyListener.keyPressed(keyCode);
    }
  }

  protected void keyReleased(int keyCode)
  {
    if (keyListener != null)
    {
      keyListener.keyReleased(keyCode);
    }
  }

  protected void keyRepeated(int keyCode)
  {
    if (keyListener != null)
    {
      keyListener.keyRepeated(keyCode);
    }
  }

  /**
   * Builds lines in theStr from words gathered in wordStr, moving a word into the line at each
   * space and ending the line at each newline. wordWidth tracks the line's width. When the next
   * character would not fit, the line is emitted and measuring restarts from the unfinished word.
   */
  private Vector wrapText( String t, Font f )
  {
    Vector theLines = new Vector();
    // strip out any newlines and spaces
    int wordWidth = 0;
    StringBuffer theStr = new StringBuffer();
    StringBuffer wordStr = new StringBuffer();

    for (int charCounter = 0; charCounter < t.length(); charCounter++)
    {
      char tempChar = t.charAt(charCounter);
      boolean breakLine = false;
      boolean breakWord = false;

      if (tempChar == '\n')
      {
        theStr.append(wordStr.toString());
        theLines.addElement(theStr.toString());
        theStr = new StringBuffer();
        wordStr = new StringBuffer();
        wordWidth = 0;
        breakLine = true;
      }
      else if (tempChar == ' ')
      {
        theStr.append(wordStr.toString());
        wordStr = new StringBuffer();
      }
      else
      {
        wordStr.append("" + tempChar);
        breakWord = true;
      }

      // Keeps one character's width of margin; with a 176-pixel screen and 6-pixel characters, a
      // character fits while wordWidth is under 164.
      if ((wordWidth + f.charWidth(tempChar)) < (getWidth() - f.charWidth(tempChar)))
      {
        if ((breakLine == true) || (breakWord == true))
        {
          wordWidth += f.charWidth(tempChar);
        }
        else
        {
          // A space at the start of a line is dropped.
          if ((theStr.length() > 0) || (tempChar != ' '))
          {
            theStr.append(tempChar);
            wordWidth += f.charWidth(tempChar);
          }

          wordStr = new StringBuffer();
        }
      }
      else
      {
        // A line longer than one character is emitted and the partial word carries over; otherwise
        // the word itself is emitted, splitting a word wider than the screen.
        if (theStr.length() > 1)
        {
          theLines.addElement(theStr.toString());
          theStr = new StringBuffer();
        }
        else
        {
          theLines.addElement(wordStr.toString());
          wordStr = new StringBuffer();
        }

        if ((breakLine == true) || (breakWord == true) || (tempChar == ' '))
        {
        }
        else
        {
          wordStr.append(tempChar);
        }

        wordWidth = f.stringWidth(wordStr.toString());
      }
    }

    // Flushes the last word and line, since the text need not end with a newline.
    if (wordStr.length() > 0)
    {
      theStr.append(wordStr.toString());
    }

    if (theStr.length() > 0)
    {
      theLines.addElement(theStr.toString());
    }

    return theLines;
  }
}
