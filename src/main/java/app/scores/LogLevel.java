/*
 * Defines exactly five log severities, each pairing a numeric rank (read through getLevel) with a
 * bracketed label. The constructor is private, so no other instances can be created.
 */
package app.scores;

public class LogLevel {
    public static final LogLevel FINE = new LogLevel(1, "FINE");
    public static final LogLevel INFO = new LogLevel(2, "INFO");
    public static final LogLevel WARNING = new LogLevel(3, "WARNING");
    public static final LogLevel SEVERE = new LogLevel(4, "SEVERE");
    public static final LogLevel OFF = new LogLevel(100, "OFF");

    private int level;
    private String label;

    private LogLevel(int level, String l) {
        this.level = level;
        // The label is stored already bracketed, so toString on INFO yields "[INFO]".
        label = new StringBuffer().append("[").append(l).append("]").toString();
    }

    public int getLevel() {
        return this.level;
    }

    public String toString() {
        return this.label;
    }
}
