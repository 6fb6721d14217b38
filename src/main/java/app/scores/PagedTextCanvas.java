package app.scores;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a menu when text is null, otherwise wrapped text shown page by page with the current line
 * revealed up to revealedChars. Keys and soft-key commands are forwarded to a GameKeyListener.
 */
public class PagedTextCanvas extends Canvas implements CommandListener {
	// Layout
	public static int softKeyHeight = 16; // Height of bottom "soft key" bar when displayed

	// Render color
	public int backgroundColor = 0x00000000; // Rendered background color
	public int foregroundColor = 0x00FFFFFF; // Rendered foreground color

	// Rendered objects
	private Image topImage = null; // Top image rendered
	private Image centerImage = null; // Center image rendered
	private Image bottomImage = null; // Bottom image rendered

	// Text display
	private Font font = null;
	private String text = null; // Text displayed
	private String title = null; // Title of content
	private String[] items = null; // Menu items
	public Vector wrappedLines = null; // Wrapped text lines
	private GameKeyListener listener = null; // Listener for input
	private int centerX=0; // Layout info for canvas
	private int centerY=0;
	private int width=0;
	private int contentHeight=0;
	private int boxX=0;
	private int boxY=0;
	private int boxWidth=0;
	private int boxHeight=0;
	private int boxCenterX=0;
	private int boxCenterY=0;
	private int bounceWidth=0;
	private int bounceHeight=0;
	private int bounceX=0;
	private int bounceY=0;
	private Random random = new Random();
	
	// Whether menu items are laid out in two columns.
	private boolean twoColumn;

	private int bounceDx=1;
	private int bounceDy=1;
	private int animationTick=0;
	private int titleOffset=1; // Rows taken by the title
	private int showArrows=1; // Rows taken by the page arrows

	private int pageIndex=0; // Index of visible page
	private int visibleRows=0; // # of lines that could fit on the box region
	private int linesPerPage=0; // # of visible rows, less non-text elements
	private int pageCount=0; // # of total pages

    private int selectedIndex = -1; // Index of the line being revealed
    private int revealedChars = 0;
    private int lineHeight = 0;

    /**
     * Set by requestUnlock only while pageLocked, and consumed by advance at the next page
     * boundary.
     */
    private boolean unlockRequested = false;
    public boolean pageLocked = false;

	private String leftSoftKey;

	private String rightSoftKey;

	private Command leftCommand;

	private Command rightCommand;

	public PagedTextCanvas() {}

	// Menu screen with images, items and soft key labels
	public PagedTextCanvas(Image top, Image center, Image bottom, String title, String[] items, boolean twoColumn,
			String leftSoftKey, String rightSoftKey) {
		// contentHeight excludes the soft-key bar when either label is given. centerX and centerY
		// refer to the area above that bar.
		this.twoColumn = twoColumn;

		width = this.getWidth();
		contentHeight = this.getHeight();
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		if (leftSoftKey != null || rightSoftKey != null) {
			contentHeight -= softKeyHeight;
		}
		centerX = width / 2;
		centerY = contentHeight / 2;
		this.topImage = top;
		this.centerImage = center;
		this.bottomImage = bottom;
		this.title = title;
		this.items = items;
	}

	// Menu screen with images, items and soft key commands
	public PagedTextCanvas(Image top, Image center, Image bottom, String title, String[] items, boolean twoColumn,
			Command left, Command right, int dummy) {
        // The trailing int is not read. It keeps this signature apart from the label variant.
        this.twoColumn = twoColumn;

		width = this.getWidth();
		contentHeight = this.getHeight();
		
		this.leftCommand = left;
		this.rightCommand = right;
		if (this.leftSoftKey != null || this.rightSoftKey != null) {
			contentHeight -= softKeyHeight;
		}
		centerX = width / 2;
		centerY = contentHeight / 2;
		this.topImage = top;
		this.centerImage = center;
		this.bottomImage = bottom;
		this.title = title;
		this.items = items;
	}

	// Paged text screen with soft key labels
	public PagedTextCanvas(int x, int y, int w, int h, Image top, Image center, Image bottom, String title, String text, int page, String leftSoftKey, String rightSoftKey) {
		// A w or h of -1 makes the box span the full width or the full content height.
		boxX = x;
		boxY = y;

		width = this.getWidth();
		contentHeight = this.getHeight();
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		if (leftSoftKey != null || rightSoftKey != null) {
			contentHeight -= softKeyHeight;
		}
		centerX = width / 2;
		centerY = contentHeight / 2;

		items = null;

		if (w == -1) {
			if (top != null) {
				boxX = x; boxY = y;
			}
			boxWidth = width;
		} else {
			boxWidth = w;
		}
		if (h == -1) {
			boxHeight = contentHeight;
		} else {
			boxHeight = h;
		}

		boxCenterX = boxWidth / 2;
		boxCenterY = boxHeight / 2;
		
		this.topImage = top;
		this.centerImage = center;
		this.bottomImage = bottom;
		this.title = title;
		
		if (this.title != null) {
			titleOffset = 1;
		} else {
			titleOffset = 0;
		}
		
		showArrows = 1;

		this.text = text;
			
		if (this.text!=null) {
			// Create font for drawing
			Image temp = Image.createImage(1, 1);
			// An off-screen 1x1 image supplies a Graphics whose default font measures the text
			// before any paint call.
			Graphics g = temp.getGraphics();
			Font font = g.getFont();
			// Text wraps to the full canvas width, not boxWidth.
			wrappedLines = wrapText(this.text, font, width);
			lineHeight = font.getHeight();
			// Visible rows
			visibleRows = boxHeight / lineHeight;
			// One row goes to the title when present and one to the page arrows. boxHeight 120
			// with lineHeight 15 gives 8 rows, and a title leaves 6 for text. A box too low for
			// any text row still pages one line at a time.
			linesPerPage = Math.max(1, visibleRows - titleOffset - showArrows);
			// If there is no row beyond the title, pageCount stays 0.
			if (visibleRows > titleOffset) {
				// # of pages depends on pixels per row
				pageCount = linesPerPage>0?wrappedLines.size() / linesPerPage: 0;
				// Rounds up, so 20 lines at 6 per page gives 3 and then 4 pages.
				if ((pageCount * linesPerPage) < wrappedLines.size()) {
					pageCount += 1;
				}
			}

			this.setPage(page);
		}
	}

	// Paged text screen with soft key commands
	public PagedTextCanvas(int x, int y, int w, int h, Image top, Image center, Image bottom, String title, String text, int page, Command left, Command right) {
		boxX = x;
		boxY = y;

		width = this.getWidth();
		contentHeight = this.getHeight();
		this.leftCommand = left;
		this.rightCommand = right;
		if (this.leftSoftKey != null || this.rightSoftKey != null) {
			contentHeight -= softKeyHeight;
		}
		centerX = width / 2;
		centerY = contentHeight / 2;

		items = null;

		if (w == -1) {
			if (top != null) {
				boxX = x; boxY = y;
			}
			boxWidth = width;
		} else {
			boxWidth = w;
		}
		if (h == -1) {
			boxHeight = contentHeight;
		} else {
			boxHeight = h;
		}

		boxCenterX = boxWidth / 2;
		boxCenterY = boxHeight / 2;
		
		this.topImage = top;
		this.centerImage = center;
		this.bottomImage = bottom;
		this.title = title;
		
		if (this.title != null) {
			titleOffset = 1;
		} else {
			titleOffset = 0;
		}
		
		showArrows = 1;

		this.text = text;
			
		if (this.text!=null) {
			// Create font for drawing
			Image temp = Image.createImage(1, 1);
			Graphics g = temp.getGraphics();
			Font font = g.getFont();
			wrappedLines = wrapText(this.text, font, width);
			lineHeight = font.getHeight();
			// Visible rows
			visibleRows = boxHeight / lineHeight;
			linesPerPage = Math.max(1, visibleRows - titleOffset - showArrows);
			if (visibleRows > titleOffset) {
				// # of pages depends on pixels per row
				pageCount = linesPerPage>0?wrappedLines.size() / linesPerPage: 0;
				if ((pageCount * linesPerPage) < wrappedLines.size()) {
					pageCount += 1;
				}
			}

			this.setPage(page);
		}
	}
	
	public int getPageCount() {
		return pageCount;
	}
	
	public int getItemCount() {
		return wrappedLines.size();
	}
	
	public void setItems(String[] items) {
		this.items = items;
	}

	// Go to page
	public void setPage(int page) {
		if (page<0||page>=pageCount) {
			return;
		}
		pageIndex = page;
		// Selects the last line of the page, fully revealed. Page 1 at 6 per page gives index 11,
		// clamped to the last line.
		selectedIndex = (pageIndex+1)*linesPerPage-1;
		if (selectedIndex>=wrappedLines.size()) {
			selectedIndex = wrappedLines.size()-1;
		}
		revealedChars = ((String)wrappedLines.elementAt(selectedIndex)).length();
	}

	// Go to line, starting its reveal from the beginning
	public void setSelectedIndex(int index) {
		if (index>=0 && index<wrappedLines.size()) {
			selectedIndex = index;
			// The page follows from the line, so index 13 at 6 per page is page 2.
			pageIndex = selectedIndex / linesPerPage;
			revealedChars = 0;
		}
	}
	
	public int getLinesPerPage() {
		return linesPerPage;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public int getRevealedChars() {
		return revealedChars;
	}

	public void requestUnlock() {
		// If page is locked, user can request unlock by calling this
		if (pageLocked) {
			unlockRequested = true;
		}
	}

	// Advance playhead forward with animation
	public void advance(boolean animation) {
		// Moves to the next line. On reaching the first line of the next page it steps back and
		// locks the page unless an unlock was requested. At 6 per page, going from 5 to 6 returns
		// to 5 with pageLocked set.
		if (selectedIndex < wrappedLines.size()-1) {
			// Have we hit bottom of page?
			if (++selectedIndex % linesPerPage == 0) {
				// Are we manually going past page?
				if (!unlockRequested) {
					// Undo if so
					if (selectedIndex > 0) {
						// Starting from -1 the increment reaches 0, which also divides evenly. The
						// > 0 guard lets the first line through without locking.
						--selectedIndex;
						pageLocked = true; // Lock page until user requests
					}
				} else {
					unlockRequested = false;
					pageLocked = false; // User-requested advance
				}
			}
            revealedChars = ((String)wrappedLines.elementAt(selectedIndex)).length();
		} else {
			selectedIndex = wrappedLines.size();			
			if (selectedIndex > 0) {
				revealedChars = ((String)wrappedLines.elementAt(selectedIndex - 1)).length();
			}
		}
		// Moves the top image one pixel per axis per call. Direction reverses within 5 px of
		// ±bounceWidth/2 horizontally and of 0..bounceHeight vertically.
		if (animation) { // Text is displaying. Countdown viewport animation.
			animationTick += 1;
			if (animationTick == 1 && bounceHeight>0) {
				// Bounce around
				if (bounceX < -bounceWidth/2+5) {
					bounceDx = 1;
				} else if (bounceX > bounceWidth/2-5) {
					bounceDx = -1;
				}				
				if (bounceY < 5) {
					bounceDy = 1;
				} else if (bounceY > bounceHeight-5) {
					bounceDy = -1;
				}
				bounceX += bounceDx;
				bounceY += bounceDy;
				animationTick = 0;
			}
		}
	}
	
	// Render page on screen when data changes.
    public void paint(Graphics g) {
    	// Start from scratch
        g.setColor(0x00000000);
        // Fill for the dialog box's borders.
        g.fillRect(0, 0, width, contentHeight);
        // The clip keeps page content off the soft-key bar. The soft-key code widens it again.
        g.setClip(0,0, width, contentHeight);
		if (text==null) { // Render a menu ===================================
	       	// Fill
	        int y = 0;
	        
	        // First, draw the background.
	        g.setColor(this.backgroundColor);
	       	g.fillRect(0, 0, this.width, this.contentHeight);

			// Then show the top.
			if (topImage != null) {
	        	g.drawImage(topImage, this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
	        }

	        if (centerImage != null) {
	        	// Draw the center image from the top edge.
	        	g.drawImage(centerImage, this.centerX, y, Graphics.HCENTER | Graphics.TOP);
	        }

	        // And finally show the bottom.
	        if (bottomImage != null) {
	        	g.drawImage(bottomImage, this.centerX, contentHeight, Graphics.HCENTER | Graphics.BOTTOM);
	        }

			// Second, draw the title.
	        if (title != null) {
	        	// Rectangle backing the title.
	        	g.setColor(this.foregroundColor);
	        	g.fillRect(boxX, boxY, boxWidth, lineHeight);
	        	g.setColor(this.backgroundColor);
	        	g.drawRect(boxX, boxY, boxWidth-1, lineHeight);
	    		// Title text below.
	    		g.setColor(this.foregroundColor);
	    		g.drawString(title, this.centerX, 1, Graphics.TOP | Graphics.HCENTER);
			}


	        // And finally show the menu items.
			if(items != null){
	        	Font f = g.getFont();
	        	int h = f.getHeight();
				if (this.twoColumn) {
					g.setColor(this.foregroundColor);
					// Left column at the left edge, right column at the right edge.
					int yPlace = h * items.length/4;
					// Items are read in pairs, so an even length is expected. yPlace is half the
					// block height: 6 items at h 12 make 3 rows of 36 px, starting 18 px above
					// centerY.
					for(int i = 0; i < items.length; i+=2) {
						g.drawString(items[i], 4, centerY - yPlace + (h * i/2), Graphics.TOP | Graphics.LEFT);
						g.drawString(items[i+1], width - 4 , centerY - yPlace + (h * i/2), Graphics.TOP | Graphics.RIGHT);
					}
				} else {
					// Centers the single column: 4 items at h 12 start 24 px above centerY.
					int yPlace = h * items.length/2;
					for(int i = 0; i < items.length; i++) {
						g.setColor(this.foregroundColor);
						g.drawString(items[i], this.centerX, centerY - yPlace + (h * i), Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
        } else if (selectedIndex>0 || revealedChars>0) { // Render paged text once there is content to show ===
        	// Fill
        	g.setColor(this.backgroundColor);
		 	// Text mode draws only once setPage or advance has given a line or revealed
		 	// characters. Until then only the black fill shows.
		 	g.fillRect(0, 0, this.width, this.contentHeight);
			
	        if (centerImage != null) {
	        	// Draw the image on the center of the page.
	        	g.drawImage(centerImage, this.centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
	        }

			// Then show the top, offset by the bounce animation.
			if (topImage != null) {
	        	g.drawImage(topImage, this.centerX+bounceX, bounceY, Graphics.HCENTER | Graphics.TOP);
	        }

	        // And finally show the bottom.
	        if (bottomImage != null) {
	        	g.drawImage(bottomImage, this.centerX, contentHeight, Graphics.HCENTER | Graphics.BOTTOM);
	        }

			// Second, draw the title.
	        if (title != null) {
	        	// Rectangle backing the title.
	        	g.setColor(this.foregroundColor);
	        	g.fillRect(0, 0, this.getWidth(), lineHeight);
	        	g.setColor(this.backgroundColor);
	        	g.drawRect(0, boxY, boxWidth-1, lineHeight);
	    		// Title text below.
	    		g.drawString(title, this.centerX, 1, Graphics.TOP | Graphics.HCENTER);
			}

			// Check for visible selections
			g.setColor(this.foregroundColor);
			
			if (selectedIndex<0) { selectedIndex = 0; }
			
			// These are the rows of this page above the current line. Index 8 at 6 per page draws
			// lines 6 and 7 first.
			int rowsAboveCurrent = selectedIndex % linesPerPage; 
			if (rowsAboveCurrent>linesPerPage) { rowsAboveCurrent = linesPerPage; }
			               
			// Rows before current line
			int row = 0;
			for (row=0; row<rowsAboveCurrent; ++row) {
				// Bottom-anchored, and the row index is offset by titleOffset so the title row is
				// skipped.
				g.drawString(((String)wrappedLines.elementAt(selectedIndex - (rowsAboveCurrent-row))), boxX, boxY+lineHeight*(row+1+titleOffset), Graphics.LEFT | Graphics.BOTTOM);
			}
			// Current line, revealed up to revealedChars
			if (selectedIndex < wrappedLines.size()) {
				// revealedChars must not exceed the line length, or substring throws.
				g.drawString(((String)wrappedLines.elementAt(selectedIndex)).substring(0, revealedChars), boxX, boxY+lineHeight*(row+1+titleOffset), Graphics.LEFT | Graphics.BOTTOM);
			}
			
			// Check for more pages
			if (showArrows>0) {
				int moreUp = 1;
				int moreDown = 1;
				if (pageIndex==0) { moreUp = 0; }
				if (pageIndex>=getPageCount()-1) { moreDown = 0; }
				// Arrow size is capped at 5 px. The up arrow sits left of centerX and the down
				// arrow right of it.
				int arrowLength = lineHeight>5?5:lineHeight;
				int arrowX = centerX; 
				int arrowY = contentHeight - arrowLength;
		        if (moreUp!=0) {
					for ( int i=arrowLength; i>=0; i-- ) {
				    	// Widening horizontal lines going down form a triangle pointing up.
				    	g.drawLine(arrowX-i-arrowLength, arrowY+i-2, arrowX+i-arrowLength, arrowY+i-2);
				    }
		        }
		        if (moreDown!=0) {
					for ( int i=arrowLength; i>=0; i-- ) {
						// Lines widen upward here, so the triangle points down.
						g.drawLine(arrowX-i+arrowLength, arrowY-i+3, arrowX+i+arrowLength, arrowY-i+3);
					}			    
		        }
			}
			
        }			
	    // Render soft keys (optional)
	    if (this.leftSoftKey != null || this.rightSoftKey != null) {
	    	// The soft-key bar lies outside the content clip, so the clip is reset to the whole
	    	// canvas.
	    	g.setClip(0, 0, this.getWidth(), this.getHeight());
	    	g.setColor(this.backgroundColor);
	    	g.fillRect(0, this.getHeight()-softKeyHeight, this.getWidth(), this.getHeight());
	    	g.setColor(this.foregroundColor);
	    	if (this.leftSoftKey != null) {
	    		g.drawString(this.leftSoftKey, 0, this.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
	    	}
	    	if (this.rightSoftKey != null) {
	    		g.drawString(this.rightSoftKey, this.getWidth(), this.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
	    	}
	    }        
	}
	
	// Set input listener to peform delegated actions 
	public void setListener(GameKeyListener listener) {
		this.listener = listener;
	}

	// Forward soft key commands to the listener as soft key codes.
	public void commandAction(Command c, Displayable s) {

		// Both checks run, so a command equal to both fields sends both codes.
		if (c == this.leftCommand) {
			listener.keyPressed(-6);
		}
		if (c == this.rightCommand) {
			listener.keyPressed(-7);
		}
	}

	// Forward key events to the listener
	protected void keyPressed(int keyCode) {
		// Keys are dropped with no listener, unlike commandAction, which needs one.
		if (listener!=null) {
    		listener.keyPressed(keyCode);
    	}
    }
	// Forward key events to the listener
	protected void keyReleased(int keyCode) {
		if (listener!=null) {
    		listener.keyReleased(keyCode);
    	}
	}
	// Forward key events to the listener
	protected void keyRepeated(int keyCode) {
		if (listener!=null) {
    		listener.keyRepeated(keyCode);
    	}
	}
	
	// Wrap input text to width based on font
	public static Vector wrapText(String st, Font f, int w) {

	    // Splits at spaces and '\n', measuring by character width. A null string throws, and an
	    // empty one gives an empty Vector.
	    Vector lines = new Vector();
	    int lineWidth = 0;
	    StringBuffer line = new StringBuffer();
	    StringBuffer word = new StringBuffer();
	
	    for (int i = 0; i < st.length(); i++) {
	        char c = st.charAt(i);
	        boolean newLine = false;
	        boolean wordChar = false;
	        // A newline emits the line even when empty, which keeps blank lines.
	        if (c == '\n') {
	            lines.addElement(line.append(word.toString()).toString());
	            line = new StringBuffer();
	            word = new StringBuffer();
	            lineWidth = 0;
	            newLine = true;
	        } else if ( c == ' ') {
	            line.append(word.toString());
	            word = new StringBuffer();
	        } else {
	            word.append("" + c);
	            wordChar = true;
	        }

	        // A character fits only if its own width stays free after it. At w 100 with 6 px
	        // characters, lineWidth must stay under 88.
	        if ( lineWidth + f.charWidth(c) < w - f.charWidth(c)) {
	            if (!newLine && !wordChar) {
	                // Spaces at the start of a line are dropped.
	                if ( line.length() > 0 || c != ' ') {
	                    line.append(c);
	                    lineWidth += f.charWidth(c);
	                }
	                word = new StringBuffer();
	            } else {
	                lineWidth += f.charWidth(c);
	            }

	        } else {

	            // A line of one character or fewer is not emitted. The current word is emitted on
	            // its own instead.
	            if ( line.length() > 1 ) {
	                lines.addElement(line.toString());
	                line = new StringBuffer();
	            } else {
	                lines.addElement(word.toString());
	                word = new StringBuffer();
	            }
	            if (!newLine && !wordChar && c != ' ') {
	                word.append(c);
	            }
	            lineWidth = f.stringWidth(word.toString());
	        }

	    }

	    // Flushes the last word and line, since text need not end in a newline.
	    if (word.length() > 0) {
	        line.append(word.toString());
	    }
	    if (line.length() > 0) {
	        lines.addElement(line.toString());
	    }
	    return lines;
	}
}
