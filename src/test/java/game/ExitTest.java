/*
 * Delivers the board screen's command with id 1 and checks that the emulator no longer reports the
 * game's MIDlet as current.
 */
package game;

import static game.Phone.command;
import static game.Phone.shown;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        command(shown(BoardCanvas.class), 1);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
