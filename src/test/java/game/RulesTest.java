/*
 * Checks the rules the jobs rest on through the same Phone helpers: when a round ends, where best
 * scores go, how taps and keys drop a selection, undo in one-click mode and with nothing left, and
 * how short options records load. playToTheEnd swaps the screen's random source so both of its
 * rounds end on one board and score.
 */
package game;

import static game.Phone.board;
import static game.Phone.cells;
import static game.Phone.command;
import static game.Phone.deal;
import static game.Phone.field;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.press;
import static game.Phone.release;
import static game.Phone.restart;
import static game.Phone.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on: round ends, best scores, taps, undo and stored options. */
public class RulesTest {
    /** Removes the group at the top left of a board dealt in mode 1 with 3 colours. */
    static BoardCanvas playToTheEnd() throws Exception {
        // Mode 1 closes no column, so the two freed top cells are refilled.
        BoardCanvas canvas = deal(1, 3, false, "113", "231");
        // new blocks come as 1, 2, 3, ...: the refilled tops are 1 and 2, and no pair is left
        Phone.declared(canvas, "random").set(canvas, new Random() {
            int next;

            public int nextInt() {
                return next++;
            }
        });
        // The taps select and remove the 1s at (0,0) and (1,0); the refill gives rows 123 and 231,
        // where no touching cells share a colour.
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        assertEquals("123 231", board(canvas));
        assertEquals(1, get(canvas, "phase"));
        return canvas;
    }

    @Test
    public void theBestScoreIsKeptPerModeAndColoursAndSurvivesARestart() throws Exception {
        command(restart(), 6);
        BoardCanvas canvas = playToTheEnd();
        assertEquals("Победи себя!", ((String[]) field(canvas, "messages"))[0]);
        // slot mode * 3 + colours - 3
        assertArrayEquals(new int[] {0, 0, 0, 2, 0, 0, 0, 0, 0}, (int[]) field(restart(), "bestScores"));
        // A second round scoring the same 2 does not beat the best: the first message changes and
        // the third reads 2.
        canvas = playToTheEnd();
        String[] messages = field(canvas, "messages");
        assertEquals("Пробуй еще..", messages[0]);
        assertEquals("2", messages[2]);
    }

    @Test
    public void aPairLeftOnlyInTheLastColumnOrRowKeepsTheRoundGoing() throws Exception {
        // In 2343 the only pair left is the 3s stacked in the last column, in 2334 the 3s side by
        // side in the bottom row; either keeps the round in phase 0.
        for (String lastRow : new String[] {"2343", "2334"}) {
            BoardCanvas canvas = deal(0, 5, false, "1123", lastRow);
            tap(canvas, 0, 0);
            tap(canvas, 0, 0);
            assertEquals("0023 " + lastRow, board(canvas));
            assertEquals(lastRow, 0, get(canvas, "phase"));
        }
    }

    @Test
    public void aTapOrKeyOutsideTheSelectionDropsIt() throws Exception {
        BoardCanvas canvas = deal(0, 5, false, "1123", "1345");
        tap(canvas, 2, 0);
        assertEquals(0, get(canvas, "phase"));
        tap(canvas, 0, 0);
        assertEquals("--23 -345", board(canvas));
        // A tap outside the group drops the selection and restores the colours.
        tap(canvas, 3, 1);
        assertEquals("1123 1345", board(canvas));
        tap(canvas, 0, 0);
        // DOWN drops the selection too, and still moves the cursor.
        key(canvas, Canvas.DOWN);
        assertEquals("1123 1345", board(canvas));
        assertEquals(1, get(canvas, "cursorRow"));
        assertEquals(0, get(canvas, "phase"));
    }

    @Test
    public void oneClickRemovesAtOnceAndUndoSelectsNothing() throws Exception {
        BoardCanvas canvas = deal(0, 5, true, "1123", "1343");
        // In one-click mode the press shows the group and the release removes it.
        press(canvas, 0, 0);
        assertEquals("--23 -343", board(canvas));
        release(canvas, 0, 0);
        assertEquals("0230 3430", board(canvas));
        command(canvas, 5);
        assertEquals("1123 1343", board(canvas));
        assertEquals(0, get(canvas, "phase"));
        // FIRE removes in one click too, giving the same board and the 6 points again.
        key(canvas, Canvas.FIRE);
        assertEquals("0230 3430", board(canvas));
        assertEquals(6, get(canvas, "score"));
    }

    @Test
    public void undoWithNothingToUndoDoesNothing() throws Exception {
        BoardCanvas canvas = restart();
        command(canvas, 5);
        assertEquals(1, get(canvas, "stage"));
        assertArrayEquals(new int[cells(canvas).length], cells(canvas));

        canvas = deal(0, 5, false, "1233", "1145");
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        // This undo selects the group again; the tap outside drops it, and the second undo has no
        // step left, so the board stays as dealt with score 0.
        command(canvas, 5);
        tap(canvas, 3, 1);
        command(canvas, 5);
        assertEquals("1233 1145", board(canvas));
        assertEquals(0, get(canvas, "score"));
    }

    @Test
    public void shortOptionsRecordsGetTheDefaults() throws Exception {
        Phone.start();
        // A record is added to an empty store so that setRecord below has a record 1 to replace.
        RecordStore store = RecordStore.openRecordStore("Options1", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(new byte[1], 0, 1);
        }
        // six bytes: no size, which then fills the 176 x 220 screen with 16-pixel cells
        store.setRecord(1, new byte[] {0, 1, 1, 0, 0, 0}, 0, 6);
        OptionsForm options = restart().options;
        assertFalse(options.useShapes || options.clap || options.sound);
        assertTrue(options.oneClick);
        assertEquals(1, options.addNewMode);
        // 176 / 16 gives 11 columns; 12 rows of 16 pixels use 192 of the 220.
        assertEquals(11, options.width);
        assertEquals(12, options.height);
        // four bytes: clap and sound on
        store.setRecord(1, new byte[] {0, 1, 1, 0}, 0, 4);
        options = restart().options;
        assertTrue(options.clap && options.sound);
        // shorter: all the defaults, five colours
        store.setRecord(1, new byte[] {0, 1}, 0, 2);
        options = restart().options;
        assertTrue(options.useShapes && options.clap && options.sound);
        assertFalse(options.oneClick);
        assertEquals(0, options.addNewMode);
        assertEquals(2, options.colorGroup.getSelectedIndex());
        assertEquals("11", options.widthField.getString());
    }
}
