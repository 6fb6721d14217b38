/*
 * Lets the user type a name of up to five characters on a phone keypad by multi-tap, and shows it
 * with a blinking underline cursor. keyPressed appends a new character or cycles the last one,
 * capitalizes the first character, and repaints. A thread started in the constructor toggles the
 * cursor every blinkPeriod ms. It also clears recentlyTyped once typingTimeout has passed since
 * the last key, so the next press of the same key appends instead of cycling. Soft-key commands
 * and raw key codes both go through keyPressed, and OK stops the thread and hands control to the
 * owner's continueCommand.
 */
package cysavio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class NameEntryCanvas extends Canvas implements CommandListener,
		Runnable {
	public Command okCommand = new Command("OK", Command.SCREEN, 0);
	public Command deleteCommand = new Command("Löschen", Command.SCREEN, 0);

	private static final int maxLength = 5;
	private static final int blinkPeriod = 300;
	private static final long typingTimeout = 1000;
	private long lastKeyTime = System.currentTimeMillis();

	/**
	 * keyPressed treats these raw codes as OK and delete, and commandAction sends the same values,
	 * so soft keys and commands behave alike.
	 */
	int okKeyCode = -6;
	int deleteKeyCode = -7;

	private CysaVioMidlet owner;
	private StringBuffer nameBuffer = new StringBuffer(maxLength);
	private String initial = "!";
	private int lastKey;
	/**
	 * Kept equal to nameBuffer's length by every branch of keyPressed.
	 */
	private int length;

	private boolean cursorVisible = true;
	private boolean running = true;
	private Thread blinker;
	// flag to know if last position of the nameBuffer is volatile
	private boolean recentlyTyped = false;

	final public String getName() {
		return nameBuffer.toString();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			keyPressed(okKeyCode);
		} else if (c == deleteCommand) {
			keyPressed(deleteKeyCode);
		}
	}

	NameEntryCanvas(CysaVioMidlet owner) {
		this.owner = owner;
		addCommand(okCommand);
		addCommand(deleteCommand);
		setCommandListener(this);
		blinker = new Thread(this);
		blinker.start();
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == okKeyCode) {
			// Ends the blink loop after its current sleep.
			running = false;
			owner.commandAction(CysaVioMidlet.continueCommand, null);
			return;
		} else if (keyCode == deleteKeyCode) {
			if (length > 0) {
				--length;
				nameBuffer.deleteCharAt(length);
				// Clearing this makes the next press of the same key append a character instead of
				// cycling the remaining one.
				recentlyTyped = false;
				repaint();
			}
			return;
		} else {
			// Cycles only when the same key is pressed again within the typing window; 0 and 1
			// have one character each and always append. Pressing 2 repeatedly gives a, b, c, 2,
			// a; on the first letter this reads A, B, C, 2, A.
			if (length > 0 && recentlyTyped && lastKey == keyCode
					&& keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_NUM1) {
				char c = nameBuffer.charAt(length - 1), oldC = c;
				switch (keyCode) {
				case Canvas.KEY_NUM2:
					c = (c == '2') ? 'a' : (c == 'c' || c == 'C') ? '2'
							: ++c;
					break;
				case Canvas.KEY_NUM3:
					c = (c == '3') ? 'd' : (c == 'f' || c == 'F') ? '3'
							: ++c;
					break;
				case Canvas.KEY_NUM4:
					c = (c == '4') ? 'g' : (c == 'i' || c == 'I') ? '4'
							: ++c;
					break;
				case Canvas.KEY_NUM5:
					c = (c == '5') ? 'j' : (c == 'l' || c == 'L') ? '5'
							: ++c;
					break;
				case Canvas.KEY_NUM6:
					c = (c == '6') ? 'm' : (c == 'o' || c == 'O') ? '6'
							: ++c;
					break;
				case Canvas.KEY_NUM7:
					c = (c == '7') ? 'p' : (c == 's' || c == 'S') ? '7'
							: ++c;
					break;
				case Canvas.KEY_NUM8:
					c = (c == '8') ? 't' : (c == 'v' || c == 'V') ? '8'
							: ++c;
					break;
				case Canvas.KEY_NUM9:
					c = (c == '9') ? 'w' : (c == 'z' || c == 'Z') ? '9'
							: ++c;
					break;
				}
				if (oldC != c) {
					nameBuffer.setCharAt(length - 1, c);
				}
				lastKeyTime = System.currentTimeMillis();
			} else if (length < maxLength) {
				recentlyTyped = true;
				switch (keyCode) {
				case Canvas.KEY_NUM2:
					nameBuffer.append('a');
					break;
				case Canvas.KEY_NUM3:
					nameBuffer.append('d');
					break;
				case Canvas.KEY_NUM4:
					nameBuffer.append('g');
					break;
				case Canvas.KEY_NUM5:
					nameBuffer.append('j');
					break;
				case Canvas.KEY_NUM6:
					nameBuffer.append('m');
					break;
				case Canvas.KEY_NUM7:
					nameBuffer.append('p');
					break;
				case Canvas.KEY_NUM8:
					nameBuffer.append('t');
					break;
				case Canvas.KEY_NUM9:
					nameBuffer.append('w');
					break;
				case Canvas.KEY_NUM0:
					nameBuffer.append('0');
					break;
				case Canvas.KEY_NUM1:
					nameBuffer.append('1');
					break;
				// Keys without a character append nothing, so length is decremented here to cancel
				// the increment below.
				default:
					recentlyTyped = false;
					--length;
					break;
				}
				++length;
				lastKeyTime = System.currentTimeMillis();
			}
			// First character handling: capitalize it
			if (length == 1) {
				// initial holds the "!" placeholder: 'b' becomes "b", then "B", and c is taken as
				// 'B' before initial is reset to "!". Digits pass through unchanged. This reruns
				// on each cycle of the first letter.
				char c = nameBuffer.charAt(0);
				initial = initial.replace('!', c).toUpperCase();
				c = initial.charAt(0);
				initial = initial.replace(c, '!');
				nameBuffer.setCharAt(0, c);
			}
		}
		// Reached only for typing keys, because OK and delete return earlier.
		lastKey = keyCode;
		repaint();
	}

	protected void hideNotify() {
		running = false;
	}

	protected void showNotify() {
		// Shown again after hideNotify, the blink thread goes on, or starts anew if it has ended.
		running = true;
		if (!blinker.isAlive()) {
			blinker = new Thread(this);
			blinker.start();
		}
	}

	protected void paint(Graphics g) {
		int nameLength;
		Font cursorFont;
		String nameString = "Name: " + nameBuffer.toString();
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xf0f0f0);
		nameLength = g.getFont().stringWidth(nameString);
		// Drawing the plain string on alternate ticks is what makes the underline blink.
		if (cursorVisible) {
			cursorFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
			g
					.drawString(nameString, 10, getHeight() / 2,
							Graphics.BASELINE | Graphics.LEFT);
			g.setFont(cursorFont);
			if (recentlyTyped) {
				// length is 1-based
				char lastType = nameString.charAt(6 + length - 1);
				// Redraws the last character underlined over itself, ending at the text's right
				// edge.
				g.drawChar(lastType, 10 + nameLength - cursorFont
						.charWidth(lastType), getHeight() / 2, Graphics.BASELINE
						| Graphics.LEFT);
			} else {
				// With no pending character, two underlined spaces after the name form the cursor.
				g.drawString("  ", 10 + nameLength, getHeight() / 2,
						Graphics.BASELINE | Graphics.LEFT);
			}
			g.setFont(Font.getDefaultFont());
		} else {
			g.drawString(nameString, 10, getHeight() / 2, Graphics.BASELINE
					| Graphics.LEFT);
		}
		g.drawString("Bitte Namen eingeben:", getWidth() / 2, 4, Graphics.HCENTER
				| Graphics.TOP);
	}

	public void run() {
		while (running) {
			// Checked every 300 ms, so the 1000 ms window can end up to one period late.
			if (recentlyTyped && length <= maxLength) {
				recentlyTyped = Math.abs(System.currentTimeMillis()
						- lastKeyTime) < typingTimeout;
			}
			cursorVisible = !cursorVisible;
			repaint();
			try {
				Thread.sleep(blinkPeriod);
			} catch (InterruptedException e) {
			}
		}
	}
}
