/*
 * Draws four statistics, targets hit, shots fired, accuracy as a percentage and power-ups, as
 * label and value rows on black under a white title bar. show renders that table into an immutable
 * image, shows it in a PagedTextCanvas through the ScreenManager and registers this object as that
 * canvas's key listener. keyPressed then reports returnCommand to the listener passed to show.
 * paint draws the same table directly when this canvas itself is shown.
 */
package app.scores;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatisticsCanvas extends Canvas implements GameKeyListener
{
    public static final String TITLE = "Statistik";
    public static final String OK_LABEL = "Ok";
    public static Command okCommand = new Command(OK_LABEL, Command.OK, 0);

    public static final String[] labels = {"Targets Hit", "Shots Fired", "Accuracy", "Power-ups"};
    public static final int STAT_COUNT = 4; // Targets Hit Shots Fired Accuracy Power-ups
    public static final int ORIGIN_X = 0;
    public static final int WHITE = 0xFFFFFF;
    public static final int BLACK = 0x000000;
    public static final int ORIGIN_Y = 0;

    public static final int FONT_SIZE = Font.SIZE_SMALL;

    public static final int PADDING = 15;

    private boolean[] selected = new boolean[STAT_COUNT];
    private MultiTapTextBox lastForm;
    private CommandListener listener = null;
    private static Command returnCommand = null;
    private static Command secondaryCommand = null;
    private ScreenManager navigator;
    private int[] values;
    /**
     * The one key code keyPressed reacts to; every other key is ignored.
     */
    int returnKeyCode = -6; 

    public StatisticsCanvas(ScreenManager aNavigator)
    {
        this.navigator = aNavigator;
    }

    public void show(CommandListener aListener, Command aReturn, int[] stats)
    {
        this.listener = aListener;
        // stats must hold at least STAT_COUNT values in the order of labels; it is kept by
        // reference.
        this.values = stats;
        returnCommand = aReturn;
        if ( lastForm!=null )
        {
            lastForm = null;
            System.gc();
        }
        
        // The table is drawn into the image now, so later changes to the stats array appear only
        // after show is called again.
        PagedTextCanvas canv = new PagedTextCanvas(0, 0,  this.getWidth(), this.getHeight(), null, this.createImage(this.getWidth(), this.getHeight()), null, null, null, 0, "OK", null);
        this.navigator.show(canv);
        canv.setListener(this);
        canv.repaint();
        canv.serviceRepaints();        
    }

    protected void paint(Graphics g)
    {
        
        drawStatistics(g, this.getWidth(), this.getHeight());
    }

    public Image createImage(int width, int height)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // At least STAT_COUNT font lines tall, otherwise the full given height.
        int imgHeight = font.getHeight() * STAT_COUNT;

        if (height > imgHeight)
        {
            imgHeight = height;
        }
        Image raw = Image.createImage(width, imgHeight);
        Graphics aGraphics = raw.getGraphics();
        drawStatistics(aGraphics, width, height);

        // Image.createImage(Image) turns the mutable drawing buffer into an immutable image.
        raw = Image.createImage(raw);
        return raw;

    }

    public void drawStatistics(Graphics g, int aWidth, int aHeight)
    {
        int w = aWidth;
        int h = aHeight;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fHeight = font.getHeight();

        g.setFont(font);
        g.setColor(BLACK);
        g.fillRect(0, 0, w, h);

        g.setColor(WHITE);
        g.fillRect(0, 0, w, fHeight + 1);
        g.setColor(BLACK);
        g.drawRect(0, 0, w - 1, fHeight + 1);
        g.drawString(TITLE, w / 2, 1, Graphics.TOP | Graphics.HCENTER);

        g.setColor(WHITE);
        int maxLabel = 0;
        int maxValue = 0;
        for (int i = 0; i < STAT_COUNT; i++)
        {
            // Label widths are measured with a leading ':' that is not drawn, so the value column
            // starts one colon width further right.
            if (font.stringWidth(":" + labels[i]) > maxLabel)
            {
                maxLabel = font.stringWidth(":" + labels[i]);
            }
            if (font.stringWidth(values[i] + "") > maxValue)
            {
                maxValue = font.stringWidth(values[i] + "");

            }

        }

        // Free width split in quarters: with w 176, maxLabel 70 and maxValue 20 the padding is 21,
        // labels start at x 21 and values at 2 * 21 + 70 = 112; a negative result clamps to 0.
        int padding = (w - maxLabel - maxValue) ;

        padding /= 4;

        if (padding < 0)
        {
            padding = 0;
        }
        for (int i = 0; i < STAT_COUNT; i++)
        {
            String suffix = " ";
            // Index 2 is Accuracy, shown with a percent sign; other values get a trailing space.
            if (i == 2)
            {
                suffix = "%";
            }
            String sValue = values[i] + suffix;

            // Row i sits at font height times i + 2, leaving the title bar and one blank line
            // above the first row.
            g.drawString(labels[i], (0 + padding), font.getHeight() * (i + 2), Graphics.TOP | Graphics.LEFT);
            g.drawString(sValue, (2 * padding + maxLabel), font.getHeight() * (i + 2), Graphics.TOP | Graphics.LEFT);

        }

    }

    public void keyPressed(int kc)
    {
        // Only the key equal to returnKeyCode, the left soft key, returns, through returnCommand with a
        // null displayable.
        if (kc == returnKeyCode)
        {
            listener.commandAction( returnCommand , null );
        }
    }

    public void keyReleased(int kc)
    {
    }

    public void keyRepeated(int kc)
    {
    }

}
