/*
 * Draws a splash image, then a title image that slides upward, then a menu of Command labels with
 * an optional cursor image; when viewMode is not VIEW_MENU it shows paged text or a two-column
 * score list from scoreLines instead. The constructor starts a thread whose run() keeps repainting
 * until the static state reaches STATE_MENU. Each paint() call moves state from splash to title to
 * menu, so the animation runs as fast as repaints complete. Key presses are ignored until the menu
 * is reached, after which choices reach the supplied listener as the chosen menu Command.
 * loadAssets() loads the splash image and restarts at STATE_SPLASH.
 */
package app.scores;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cysavio.CysaVioMidlet;

public class MenuCanvas extends Canvas implements CommandListener, Runnable {
private Image splashImage;
public static final int SCREEN_BUFFER_SIZE = 128;
public static final int TEXTURE_SIZE = 128;
// Menu designsettings
public int cursorOffset = 10;
public int backgroundColor = 0x000000;
/**
 * Subtracted from the font height to give each menu row's height.
 */
public int lineLeading = 0;
public int accentColor = 0xFFFF00; // yellow
public int textColor = 0xFFFFFF; // white
public int fontFace = Font.FACE_SYSTEM;
public int fontStyle = Font.STYLE_BOLD;
public int fontSize = Font.SIZE_LARGE;
/**
 * When nonzero, this replaces the header image's height as the space reserved above the menu.
 */
public int topOffset = 0;
/**
 * Off-screen image holding the background, header and footer. It is built on the first menu paint
 * and reused afterwards, so later changes to backgroundColor or the header and footer images do
 * not show.
 */
private Image menuImage = null;
private Image headerImage = null;
private Image footerImage = null;
private Image cursorImage = null;
private Command backCommand;
private Command selectCommand;
public int previousIndex;
public int selectedIndex;
/**
 * Number of items the cursor cycles through. It is capped at menuItems.length, while paint still
 * draws every entry of menuItems.
 */
public int itemCount;
private CommandListener listener;
/**
 * itemHeight, cursorX and menuY are computed together when menuImage is first built, and they are
 * read by each later menu paint.
 */
private int itemHeight;
private int cursorX;
private int menuY;
/**
 * Set in the constructor; keyPressed returns at once while this is false.
 */
private boolean inputEnabled;
public Command[] menuItems = null;
public static final int VIEW_TEXT = 0;
public static final int VIEW_MENU = 1;
public static final int STATE_SPLASH = 0;
public static final int STATE_TITLE = 1;
public static final int STATE_MENU = 2;
public static final long FRAME_DELAY_MS = 1000L;
/**
 * Static, so every instance shares it. A canvas built once it is STATE_MENU adds its commands at
 * once, and its thread exits at once.
 */
private static int state;
/**
 * Top edge of the title image. It starts at half the screen height in loadAssets and drops by one
 * pixel per title frame until it reaches 0.
 */
public int splashY;
public byte viewMode = VIEW_TEXT;
public String[] scoreLines;
public String title = "";
int splashFrames = 0;
Image bannerImage;
/**
 * Text views show 8 lines per page. DOWN can raise pageIndex up to pageCount inclusive, so with
 * pageCount 2 there are pages 0, 1 and 2, and scoreLines needs at least 24 entries.
 */
public byte pageIndex = 0;
public byte pageCount = 1;
/**
 * When this is 1, paint shows only the loading text.
 */
public byte loading = 0;
/**
 * Raw key codes compared in keyPressed before any game-action mapping, so they take priority over
 * UP, DOWN and FIRE.
 */
int selectKeyCode = -6;
int backKeyCode = -7;
public MenuCanvas(Command[] menuItems, Image headerImage, Image footerImage,
		Image cursorImage, Command backCommand, Command selectCommand,
		CommandListener listener, int selectedIndex, int itemCount) {
	super();
	viewMode = VIEW_MENU;

	this.menuItems = menuItems;
	this.headerImage = headerImage;
	this.footerImage = footerImage;
	this.cursorImage = cursorImage;
	this.backCommand = backCommand;
	this.selectCommand = selectCommand;
	this.listener = listener;

	// An out-of-range start index falls back to the first item; for example, index 4 with 3 items
	// becomes 0.
	if (selectedIndex >= menuItems.length)
		selectedIndex = 0;

	// Clamps the cycling range; for example, itemCount 8 with 5 menu items gives 5.
	if (itemCount >= menuItems.length)
		this.itemCount = menuItems.length;

	else
		this.itemCount = itemCount;

	this.selectedIndex = selectedIndex;
	this.previousIndex = selectedIndex;

	inputEnabled = true;
	if (this.backCommand != null && state == STATE_MENU) {
		addCommand(this.backCommand);
		addCommand(this.selectCommand);
	}
	setCommandListener(this);
	// This thread drives the splash and title frames until state reaches STATE_MENU.
	new Thread(this).start();
}

/**
 * Because state is static, calling this sends every instance back to the splash stage. If the
 * image fails to load, splashImage stays null, and the splash branch of paint then draws nothing
 * and never counts frames.
 */
public void loadAssets() {
	try {
		splashImage = Image.createImage("/universal.png");
	} catch (Exception e) {
		e.printStackTrace();
	}
	// The title rises one pixel per frame from mid-screen, so on a 320-pixel-high canvas it takes
	// 160 frames to reach the top.
	splashY = getHeight() / 2;
	splashFrames = 0;
	state = MenuCanvas.STATE_SPLASH;
}

public void paint(Graphics g) {
	{
		// Every view starts from a full black clear, so nothing from the previous frame remains.
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		// paint loading message
		if (loading == 1) {
			g.setColor(255, 255, 255);
			g.drawString("Laden...", getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);
			return;
		}

		// paint the text lines
		if (viewMode != VIEW_MENU) {
			// Reached only when viewMode is not VIEW_MENU. VIEW_MENU, which the constructor
			// sets, selects the splash, title and menu branch.
			if (!title.equals("")) {
				// header
				g.setColor(255, 255, 255);
				// A white 15-pixel bar with the title drawn in black on it; the text lines start
				// just below, at y 15.
				g.fillRect(0, 0, getWidth(), 15);
				g.setColor(0x00000000);
				g.drawString(title, getWidth() / 2, 1, Graphics.HCENTER
						| Graphics.TOP);

				// scoreLines is read in pairs: the first of each pair at x 5 and the second at x
				// 75. Because f steps by 2, rows are 24 pixels apart (pair 0 at y 15, pair 1 at y
				// 39), and the array needs an even length.
				if (title.equals("HIGH SCORES")) {
					g.setColor(0xffffffff);
					for (int f = 0; f < scoreLines.length; f += 2) {
						g.drawString(scoreLines[f + 0], 5, 15 + (f * 12),
								Graphics.LEFT | Graphics.TOP);
						g.drawString(scoreLines[f + 1], 75, 15 + (f * 12),
								Graphics.LEFT | Graphics.TOP);
					}
				}
				else {
					g.setColor(0xffffffff);
					// Draws the 8 lines of the current page: pageIndex 1 gives scoreLines[8] to
					// scoreLines[15] at y 15, 27, and so on up to 99.
					for (int f = 0; f < 8; f += 1) {
						g.drawString(
								scoreLines[pageIndex * 8 + f % 8],
								5,
								15 + (f % 8 * 12),
								Graphics.LEFT
										| Graphics.TOP);
					}

					// paint the arrows
					g.setColor(0xffffffff);
					// Arrow triangles are drawn near x 60 to 79, y 120 to 125. The first page
					// shows a downward triangle, middle pages show it plus an upward one shifted 9
					// pixels right, and the last page (pageIndex equal to pageCount) shows only
					// the upward one.
					if (pageCount == 0) {
					} else if (pageIndex == 0) {
						// show
						for (int f = 0; f <= 5; f += 1) {
							g.drawLine(60 + f, 120 + f, 70 - f, 120 + f);
						}
					} else if (pageIndex < pageCount) {
						// show
						for (int f = 0; f <= 5; f += 1) {
							g.drawLine(60 + f, 120 + f, 70 - f, 120 + f);
						}

						// show
						for (int f = 5; f >= 0; f -= 1) {
							g.drawLine(60 + 9 + f, 120 + 5 - f, 70 + 9 - f,
							120 + 5 - f);
						}
					} else if (pageIndex == pageCount) {
						// show
						for (int f = 5; f >= 0; f -= 1) {
							g.drawLine(60 + f, 120 + 5 - f, 70 - f, 120 + 5 - f);
						}
					}
				}
			}
			// no title?
			else {
				// show
				g.setColor(255, 255, 255);
				// Without a title, the same 8-line page is drawn with no header bar and no arrows.
				for (int f = 0; f < 8; f += 1) {
					g.drawString(scoreLines[pageIndex * 8 + f % 8], 5,
							15 + (f % 8 * 12), Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		// paint universal
		else {
			if (state != MenuCanvas.STATE_MENU)
			{
				// show universal midp sprite
				if (state == MenuCanvas.STATE_SPLASH) {
					// The splash counter advances only while the image is loaded; after 81 counted
					// frames, state moves to the title.
					if (splashImage != null) {
						// draw universal
						g.setClip(0, 0, getWidth(), getHeight());
						g.setColor(0x00000000);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.drawImage(splashImage, getWidth() / 2,
									getHeight() / 2, Graphics.VCENTER
											| Graphics.HCENTER);

						// Shows the splash for 81 frames, then moves to the title animation.
						try {
							// keep showing this Canvas
							if (splashFrames > 80)
							{
								// show title
								state = STATE_TITLE;
							} else
								splashFrames += 1;
						} catch (Exception ee) {
						}
					}

					// animate title
				} else if (state == MenuCanvas.STATE_TITLE) {
					// show title
					g.setClip(0, 0, getWidth(), getHeight());
					g.setColor(0x00000000);
					g.fillRect(0, 0, getWidth(), getHeight());
					// Centred horizontally, with its top edge at splashY, so decreasing splashY
					// slides the image upward.
					g.drawImage(CysaVioMidlet.titleImage, getWidth() / 2, splashY, Graphics.HCENTER | Graphics.TOP);

					try {
						// keep showing this Canvas
						if (splashY >= 1)
						{
							splashY -= 1;
						} else {
							// go to the menu
							state = STATE_MENU;

							// Commands are added here if the constructor skipped them. Reaching
							// STATE_MENU also ends run() and enables keys.
							if (backCommand != null) {
								addCommand(backCommand);
								addCommand(selectCommand);
							}
							setCommandListener(this);
							// Forces an immediate paint, so the menu branch draws in the same pass
							// that reached STATE_MENU.
							repaint();
							serviceRepaints();
						}
					} catch (Exception ee) {
					}
				}
			} else {
				// create the buffer once
				if (menuImage == null) {
					// interface items
					Image bufferedImage = Image.createImage(getWidth(),
							getHeight());
					Graphics bufferedGraphics = bufferedImage.getGraphics();
					int width = 0;

					Font font = Font.getFont(fontFace, fontStyle, fontSize);
					bufferedGraphics.setFont(font);

					// Row height; itemHeightSum then uses menuItems.length rather than itemCount,
					// so all items are laid out.
					itemHeight = font.getHeight() - lineLeading;
					int itemHeightSum = itemHeight * menuItems.length;

					// X-constraints
					cursorX = getWidth() / 3;

					// Finds the widest label, in pixels, in the menu font.
					for (int i = 0; i < menuItems.length; i++)
						width = Math.max(font.stringWidth(menuItems[i]
								.getLabel()), width);

					// cursorX starts at a third of the width. If the widest label exceeds the
					// remaining width, cursorX moves left: on a 240-wide screen with a 200-pixel
					// label it becomes 40, or the cursor width plus 2 if that is larger.
					if (width > getWidth() - cursorX) {
						if (cursorImage != null)
							cursorX = Math.max(cursorImage.getWidth() + 2,
									getWidth() - width);

						else
							cursorX = getWidth() - width;
					}

					// background
					bufferedGraphics.setColor(backgroundColor);
					bufferedGraphics.fillRect(0, 0, getWidth(), getHeight());
					bufferedGraphics.setColor(textColor);

					// Y-constraints
					int headerHeight = 0, footerHeight = 0;

					// header
					if (headerImage != null) {
						bufferedGraphics.drawImage(headerImage, getWidth() / 2,
								0, Graphics.TOP | Graphics.HCENTER);

						// A nonzero topOffset always wins. Otherwise the header image's height is
						// reserved only when it and all rows fit on screen; if not, headerHeight
						// stays 0.
						if ((topOffset != 0)) {
							headerHeight = topOffset;
						} else if (headerImage.getHeight() + itemHeightSum <= getHeight())
							headerHeight = headerImage.getHeight();

						else
							headerHeight = topOffset;
					}

					// footer
					if (footerImage != null) {
						bufferedGraphics.drawImage(footerImage, getWidth() / 2,
								getHeight(), Graphics.BOTTOM
										| Graphics.HCENTER);
						footerHeight = footerImage.getHeight();
					}

					// Centres the rows between header and footer: with height 320, header 60,
					// footer 40 and 5 rows of 20, the viewport is 220 and menuY = 60 + 60 = 120.
					// If the rows are taller than the viewport, menuY goes above the header edge.
					int viewportHeight = getHeight() - headerHeight
							- footerHeight;
					// menu constraints
					menuY = headerHeight + (viewportHeight - itemHeightSum) / 2;

					menuImage = bufferedImage;
				}

				// show the menu
				if (menuImage != null) {
					g.drawImage(menuImage, 0, 0, Graphics.TOP
							| Graphics.LEFT);
					// The menu font is set again on each paint, because the Graphics passed to
					// paint does not keep the font used for the buffer.
					g.setFont(Font.getFont(fontFace, fontStyle, fontSize));

					// paint the menu
					for (int i = 0; i < menuItems.length; i++) {
						// unselected items are grey
						g.setColor(0x00444444);

						if (i == selectedIndex) {
							g.setColor(0xFFFFFF);

							g.drawString(menuItems[i].getLabel(),
									getWidth() / 2, menuY + (itemHeight * i),
									Graphics.HCENTER | Graphics.TOP);
						} else {
							g.drawString(menuItems[i].getLabel(),
									getWidth() / 2, menuY + (itemHeight * i),
									Graphics.HCENTER | Graphics.TOP);
						}
					}
				}

				// draw the cursorImage
				if (cursorImage != null) {
					// The cursor's right edge sits cursorOffset left of cursorX, but never less
					// than the cursor's own width, so it stays on screen. It is centred on the
					// selected row; with menuY 120, rows of 20 and selection 2, its centre is at y
					// 170.
					g
							.drawImage(
									cursorImage,
									Math
											.max(
													(cursorX - cursorOffset),
													cursorImage.getWidth()),
									menuY + itemHeight / 2
											+ selectedIndex * itemHeight,
									Graphics.RIGHT | Graphics.VCENTER);
				}

				g.setColor(accentColor);
			}
		}
	}
}

/**
 * Nothing happens before the menu stage or while input is disabled.
 */
protected void keyPressed(int keyCode) {
	if (state != STATE_MENU)
		return;
	if (!inputEnabled) {
		return;
	}

	int action = getGameAction(keyCode);

	// menu
	if (keyCode == backKeyCode) {
		// The back key sends backCommand itself, with this canvas as the source.
		listener.commandAction(backCommand, this);
		return;
	}

	// dead...go back to menu
	if (keyCode == selectKeyCode) {
		// The select key sends the highlighted menu Command, not selectCommand, to the listener.
		listener.commandAction(menuItems[selectedIndex], this);
		return;
	}

	switch (action) {
	// In the menu, UP wraps from the first item to item itemCount - 1; in text views it moves back
	// one page and stops at page 0.
	case Canvas.UP:
		if (viewMode == VIEW_MENU) {
			if (selectedIndex > 0) {
				previousIndex = selectedIndex;
				selectedIndex--;
			} else {
				selectedIndex = itemCount - 1;
			}
		} else {
			if (pageIndex > 0) {
				pageIndex -= 1;
			}
		}

		repaint();
		serviceRepaints();
		break;

	case Canvas.DOWN:
		// In the menu, DOWN wraps from the last counted item to 0; in text views it moves forward
		// one page, up to and including pageCount.
		if (viewMode == VIEW_MENU) {
			if (selectedIndex < itemCount - 1) {
				previousIndex = selectedIndex;
				selectedIndex++;
			} else {
				selectedIndex = 0;
			}
		} else {
			if (pageIndex < pageCount) {
				pageIndex += 1;
			}
		}

		repaint();
		serviceRepaints();
		break;

	// LEFT and RIGHT both advance the selection, with wrap, whatever the view mode.
	case Canvas.LEFT:
	case Canvas.RIGHT:
		if (selectedIndex < itemCount - 1) {
			previousIndex = selectedIndex;
			selectedIndex++;
		} else {
			selectedIndex = 0;
		}

		repaint();
		serviceRepaints();
		break;

	// FIRE acts like the select key, but it also repaints afterwards.
	case Canvas.FIRE:
		listener.commandAction(menuItems[selectedIndex], this);

		repaint();
		serviceRepaints();
		break;
	}
}

/**
 * selectCommand is translated into the highlighted menu item before forwarding. Every other
 * command, including backCommand, passes through unchanged.
 */
public void commandAction(Command command, Displayable displayable) {
	if (command == selectCommand) {
		if (menuItems != null) {
			listener.commandAction(menuItems[selectedIndex], displayable);
		}

	} else {
		listener.commandAction(command, displayable);
	}

	// update the highlighted menu item
	repaint();
	serviceRepaints();
}

public int getSelectedIndex() {
	return selectedIndex;
}

/**
 * Loops repaint and serviceRepaints with no pause, so each pass draws one animation frame. Since
 * state is static, when any instance's paint reaches STATE_MENU, the loops of all instances end.
 */
public void run() {
	while (state != STATE_MENU) {
		// paint the splash screens until the menu is shown
		repaint();
		serviceRepaints();
	}
}
}
