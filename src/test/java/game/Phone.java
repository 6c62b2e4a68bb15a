package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Runs the game's MIDlet in MicroEmulator's Headless host (176 x 220, memory record stores) and
 * drives its screens as a device does: keys, taps and commands. Surefire gives each test class
 * a JVM of its own, so each class starts the MIDlet afresh.
 */
final class Phone {
    static MIDlet midlet;

    static MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "game.GameMIDlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Waits for the display, which switches screens on its own thread, to show this screen. */
    static <T> T shown(T screen) throws InterruptedException {
        Display display = Display.getDisplay(start());
        for (int i = 0; i < 300 && display.getCurrent() != screen; i++) {
            Thread.sleep(10);
        }
        assertSame(screen, display.getCurrent());
        return screen;
    }

    /** Waits for the display to show a screen of this type. */
    static <T> T shown(Class<T> type) throws InterruptedException {
        Display display = Display.getDisplay(start());
        for (int i = 0; i < 300 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return shown(type.cast(display.getCurrent()));
    }

    /** The next start of the game: a new board screen, as startApp makes, with the stored options. */
    static BoardCanvas restart() throws InterruptedException {
        BoardCanvas canvas = new BoardCanvas(start());
        Display.getDisplay(midlet).setCurrent(canvas);
        return shown(canvas);
    }

    /** Delivers the screen's command with this id (a GameCommand) or this type (other commands). */
    static void command(Displayable screen, int idOrType) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object o : (Vector<?>) commands.invoke(screen)) {
            Command c = (Command) o;
            if (c instanceof GameCommand ? ((GameCommand) c).commandId == idOrType
                    : c.getCommandType() == idOrType) {
                ((CommandListener) screen).commandAction(c, screen);
                return;
            }
        }
        fail("no command " + idOrType);
    }

    /** Opens the options form from the board screen. */
    static OptionsForm options(BoardCanvas canvas) throws Exception {
        command(canvas, 2);
        return shown(canvas.options);
    }

    static void key(BoardCanvas canvas, int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void press(BoardCanvas canvas, int col, int row) throws Exception {
        canvas.pointerPressed(get(canvas, "boardX") + col * canvas.cellWidth + 1,
                get(canvas, "boardY") + row * canvas.cellHeight + 1);
    }

    static void release(BoardCanvas canvas, int col, int row) throws Exception {
        canvas.pointerReleased(get(canvas, "boardX") + col * canvas.cellWidth + 1,
                get(canvas, "boardY") + row * canvas.cellHeight + 1);
    }

    static void tap(BoardCanvas canvas, int col, int row) throws Exception {
        press(canvas, col, row);
        release(canvas, col, row);
    }

    /**
     * Sets the options through the form (add-new mode, colours, one-click, the size of the rows),
     * starts the game again, deals a board with a key and then puts the given cells on it, a digit
     * each.
     */
    static BoardCanvas deal(int addNewMode, int colours, boolean oneClick, String... rows)
            throws Exception {
        OptionsForm form = options(restart());
        form.addGroup.setSelectedIndex(addNewMode, true);
        form.colorGroup.setSelectedIndex(colours - 3, true);
        form.behaviorGroup.setSelectedIndex(0, oneClick);
        form.widthField.setString(Integer.toString(rows[0].length()));
        form.heightField.setString(Integer.toString(rows.length));
        command(form, Command.OK);
        BoardCanvas canvas = restart();
        key(canvas, Canvas.FIRE);
        int[] cells = cells(canvas);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = rows[i / rows[0].length()].charAt(i % rows[0].length()) - '0';
        }
        return canvas;
    }

    /** The board as rows of digits, '-' for a selected cell. */
    static String board(BoardCanvas canvas) throws Exception {
        int[] cells = cells(canvas);
        int cols = get(canvas, "cols");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            s.append(i > 0 && i % cols == 0 ? " " : "").append(cells[i] < 0 ? "-" : "" + cells[i]);
        }
        return s.toString();
    }

    static int[] cells(BoardCanvas canvas) throws Exception {
        return field(canvas, "cells");
    }

    static int get(BoardCanvas canvas, String name) throws Exception {
        return (Integer) field(canvas, name);
    }

    static Field declared(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        return (T) declared(o, name).get(o);
    }

    /** The screen as the canvas paints it, as 0xRRGGBB pixels. */
    static int[] paint(BoardCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Whether white text stands on the line at the bottom of the painted screen. */
    static boolean bottomLineShown(BoardCanvas canvas, int[] screen) {
        for (int i = canvas.textY * canvas.getWidth(); i < screen.length; i++) {
            if (screen[i] == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }
}
