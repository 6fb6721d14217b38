/*
 * Implements a phone-style multi-tap text entry canvas. Digit keys cycle through the letters in
 * keyChars to form a single pendingChar. That character joins committedText when it times out,
 * when RIGHT is pressed, or when takeText is called. paint draws an inverted title bar, the
 * wrapped prompt lines, an input box with an underline cursor, and the wrapped footer. keyIndex,
 * cycleIndex, pendingChar and lastKeyTime are the shared state that keyPressed and
 * commitIfTimedOut both read and reset. commandAction forwards to the listener stored by
 * setCommandListener2, so that method must be called before any command arrives.
 */
package app.scores;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class MultiTapTextBox extends Canvas implements CommandListener {
    // Colors
    public int backgroundColor = 0xffffff;
    public int foregroundColor = 0x000000;
    
    // Layout
    private String[] keyChars = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private int fontFace = Font.FACE_SYSTEM;
    private int fontStyle = Font.STYLE_PLAIN;
    private int fontSize = Font.SIZE_MEDIUM;
    private Font font = Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
    private int lineHeight = font.getHeight();
    private int marginX = 3;
    /**
     * The box is one text line tall plus two pixels for its border.
     */
    private int boxHeight = lineHeight + 2;
    private String title;
    private Vector textLines;
    private Vector footerLines;
    private int maxLength;
    
    // Input
    private int keyIndex;
    /**
     * This is the position of the pending letter within keyChars[keyIndex]. When it is -1 together
     * with keyIndex -1, no key is cycling.
     */
    private int cycleIndex;
    /**
     * UP sets this flag and DOWN clears it, and reset returns it to true. It only affects the next
     * character built from a digit key.
     */
    private boolean uppercase;
    /**
     * Once this many milliseconds pass with no key press, commitIfTimedOut moves the pending
     * character into committedText.
     */
    private long multiTapTimeout = 2500; // milliseconds

    private String committedText;
    /**
     * This holds at most one character, or "" when nothing is pending.
     */
    private String pendingChar;
    private CommandListener commandListener;
    private Command command;
    private long lastKeyTime;
    
    /**
     * The prompt and footer are wrapped to the canvas width as reported at construction time.
     */
    public MultiTapTextBox(String title, String text, String footer, int maxLength) {
        super();
        this.title = title;
        textLines = PagedTextCanvas.wrapText(text, font, this.getWidth());
        footerLines = PagedTextCanvas.wrapText(footer, font, this.getWidth());
        this.maxLength = maxLength;
        reset();
    }

    public void setContent(String title, String text, String footer) {
       this.title = title;
       textLines = PagedTextCanvas.wrapText(text, font, this.getWidth());
       footerLines = PagedTextCanvas.wrapText(footer, font, this.getWidth());
       reset();
    }
    
    /**
     * Clears only the input state. The title and the wrapped lines are kept.
     */
    private void reset() {
        committedText = "";
        pendingChar = "";
        keyIndex = -1;
        cycleIndex = -1;
        uppercase = true;
        lastKeyTime = System.currentTimeMillis();
    }
    
    /**
     * Returns committed text plus any pending character, then resets the state so the next entry
     * starts empty.
     */
    public String takeText() {
        // Finalize unconfirmed
        committedText += pendingChar;
        String result = committedText;

        reset();
        return result;
    }

    /**
     * A null argument becomes the empty string. pendingChar and the key-cycling state are left as
     * they are.
     */
    public void setText(String text) {
        if (text == null) {
            committedText = "";
        } else {
            committedText = text;
        }
    }
    
    /**
     * Only the most recently added command is remembered here.
     */
    public void addCommand(Command command) {
        this.command = command;
        super.addCommand(this.command);
    }

    /**
     * Registers this canvas as the platform listener so that commandAction can relay commands to
     * the given listener.
     */
    public void setCommandListener2(CommandListener listener) {
        commandListener = listener;
        super.setCommandListener(this);
    }

    public void paint(Graphics g) {
        // Background
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);

        int x = marginX;
        int y = 0;

        // Title
        if (title != null) {
            // Background for title
            g.setColor(foregroundColor);
            g.fillRect(0, 0, getWidth(), lineHeight + 3);
            // Title text
            g.setColor(backgroundColor);
            g.drawString(title, x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        // Leaves a 5 pixel gap below the title bar, or below the top edge when there is no title.
        y += 5;
        
        // Display text;
        g.setColor(foregroundColor);
        for (int i=0; i<textLines.size(); i++) {
        	g.drawString((String) textLines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
        	y += lineHeight;
        }
        
        // Input box
        g.drawRect(x, y, getWidth() - 2 * marginX, boxHeight);

        // With boxHeight = lineHeight + 2, this sets the text top 1 pixel below the box top. For
        // example, lineHeight 15 gives cursorY = y + 1.
        int cursorY = y + (boxHeight - 1 - lineHeight);
        g.drawString(committedText + pendingChar, x + 1, cursorY, Graphics.TOP | Graphics.LEFT);

        // The underline is drawn only while there is room. With maxLength 3, committed "AB" and
        // pending "C" pass (3 <= 3 and 2 < 3), but committed "ABC" fails.
        if (committedText.length() + pendingChar.length() <= maxLength && committedText.length() < maxLength) {
            // Draw underline based on pendingChar or committedText
            int cursorX = x + 1 + font.stringWidth(committedText);
            cursorY += lineHeight - 1;
            int charWidth = font.stringWidth(pendingChar);
            // An empty pendingChar measures 0, so the underline takes the width of "A" instead.
            if (charWidth <= 1) {
                charWidth = font.stringWidth("A");
            }
            g.drawLine(cursorX, cursorY, cursorX + charWidth, cursorY);
        }
        
        // The footer begins at cursorY, which was moved down to the underline row only if the
        // underline was drawn.
        y = cursorY;
        x = marginX;
        for (int i=0; i<footerLines.size(); i++) {
        	g.drawString((String) footerLines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
        	y += lineHeight;
        }
    }

    public void commitIfTimedOut() {
        // A commit happens only when a character is pending and the idle time is over. The repaint
        // below runs on every call, and serviceRepaints forces the paint to finish before
        // returning.
        if (System.currentTimeMillis() - lastKeyTime > multiTapTimeout && !pendingChar.equals("")) {
        	committedText += pendingChar;
            pendingChar = "";
            keyIndex = -1;
            cycleIndex = -1;
            lastKeyTime = System.currentTimeMillis(); 
        }
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
    	// The game action is read first because both the LEFT exemption and the default branch
    	// depend on it.
    	int keyAction = getGameAction(keyCode);
        commitIfTimedOut();
    	// This check runs after the timeout commit, so a stale character counts toward the limit.
    	// Once full, any key other than LEFT changes nothing.
    	if (committedText.length() >= maxLength && Canvas.LEFT != keyAction) {
    		// Only deleting is allowed once maxLength characters are entered
    		return;
    	}
        // Restarting the timer here keeps the commitIfTimedOut call at the end of this method from
        // committing the character chosen by this press.
        lastKeyTime = System.currentTimeMillis();

        // Handle multi-tap key input
        switch (keyCode) {
            // Keys 1 and 0 map to a single character, so repeated presses keep the same
            // pendingChar.
            case '1':
                keyIndex = 1;
                cycleIndex = 0;
                break;
            case '2':
                // Switching to a new key restarts the cycle, so the +1 below lands on index 0.
                // Repeated presses of 7 cycle P, Q, R, S, 7, and then wrap back to P.
                if (keyIndex != 2) cycleIndex = -1;
                keyIndex = 2;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '3':
				if (keyIndex != 3)
					cycleIndex = -1;
                keyIndex = 3;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '4':
				if (keyIndex != 4)
					cycleIndex = -1;
                keyIndex = 4;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '5':
				if (keyIndex != 5)
					cycleIndex = -1;
                keyIndex = 5;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '6':
				if (keyIndex != 6)
					cycleIndex = -1;
                keyIndex = 6;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '7':
				if (keyIndex != 7)
					cycleIndex = -1;
                keyIndex = 7;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '8':
				if (keyIndex != 8)
					cycleIndex = -1;
                keyIndex = 8;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '9':
				if (keyIndex != 9)
					cycleIndex = -1;
                keyIndex = 9;
                cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length();
                break;
            case '0':
                keyIndex = 0;			
                cycleIndex = 0;			
                break;
            default:
                // Handle other keys
                switch (keyAction) {
                    case Canvas.UP:
                    	// Returns without repainting and leaves the current pendingChar's case
                    	// unchanged.
                    	uppercase = true;
                    	return;
                    case Canvas.LEFT:
                    // Delete the pending character, or else the last committed one
                    if (!pendingChar.equals("")) {
                        pendingChar = "";
                    } else {
                        if (committedText.length() > 0) {
                            committedText = committedText.substring(0, committedText.length() - 1);
                        }
                    }
                    repaint();
                    serviceRepaints();
                    return;
                    case Canvas.RIGHT:
                    	// Commit the pending character, or a space when there is none
                    	if (-1 == keyIndex) {
                    		pendingChar = " ";
                    	}
                    	committedText += pendingChar;
	                    pendingChar = "";
	                    keyIndex = -1;
	                    cycleIndex = -1;
	                    repaint();
	                    serviceRepaints();
	                    return;
                    case Canvas.DOWN:
                        uppercase = false;
                        return;
                    default:
                        // Unmapped keys fall through and rebuild pendingChar from the unchanged
                        // key state.
                        break;
                }
        }

        // Builds the pending character from keyIndex and cycleIndex. toLowerCase leaves digits
        // unchanged.
        if (-1 != keyIndex) {
	        if (uppercase) {
	            pendingChar = keyChars[keyIndex].substring(cycleIndex, cycleIndex + 1);
	        } else {
	            pendingChar = keyChars[keyIndex].substring(cycleIndex, cycleIndex + 1).toLowerCase();
	        }
	    }

        commitIfTimedOut();
        repaint();
        serviceRepaints();
    }

	public void commandAction(Command c, Displayable d) {
		// commandListener is null until setCommandListener2 has been called.
		commandListener.commandAction(c, d);		
	}

	public void syncMaxLength(Item item) {
		// The cast means that passing any Item other than a TextField throws ClassCastException.
		maxLength = ((TextField)item).getMaxSize();
	}
}
