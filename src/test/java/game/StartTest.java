/*
 * Checks that the first screen the MIDlet shows is the board canvas held in its own field, on
 * stage 1, painted with a black top-left pixel and white text on the bottom line.
 */
package game;

import static game.Phone.bottomLineShown;
import static game.Phone.field;
import static game.Phone.get;
import static game.Phone.paint;
import static game.Phone.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensTheSplashScreen() throws Exception {
        BoardCanvas canvas = shown(BoardCanvas.class);
        assertSame(field(Phone.midlet, "canvas"), canvas);
        assertEquals(1, get(canvas, "stage"));
        int[] screen = paint(canvas);
        assertEquals(0x000000, screen[0]);
        assertTrue(bottomLineShown(canvas, screen));
    }
}
