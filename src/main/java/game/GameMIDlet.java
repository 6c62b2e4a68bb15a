package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: it creates the board screen once and shows it.
 */
public final class GameMIDlet extends MIDlet {
    private BoardCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new BoardCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.options.closeStore();
    }
}
