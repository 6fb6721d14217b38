/*
 * Callbacks for key press, release and repeat, each given the raw key code.
 */
package app.scores;

// ////interfaces

public interface GameKeyListener {
	public void keyPressed(int keyCode);

	public void keyReleased(int keyCode);

	public void keyRepeated(int keyCode);
}
