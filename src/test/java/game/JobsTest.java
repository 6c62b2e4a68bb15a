/*
 * Each test drives the game through Phone, then reads the board screen's private fields by
 * reflection to check the result. Most start from deal, which saves options through the form,
 * builds a fresh screen that loads them and writes the given cells onto the dealt board. The
 * asserted phases are 0 while playing, 2 while a group is selected and 1 once the round is over.
 * Options and best scores saved by one test stay in the memory stores for later tests, so tests
 * set the options their checks rely on.
 */
package game;

import static game.Phone.board;
import static game.Phone.bottomLineShown;
import static game.Phone.cells;
import static game.Phone.command;
import static game.Phone.deal;
import static game.Phone.field;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.options;
import static game.Phone.paint;
import static game.Phone.restart;
import static game.Phone.shown;
import static game.Phone.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of the game, driven as a player would through the MIDlet's screens. */
public class JobsTest {
    @Test
    public void aKeyDealsABoardOfTheChosenColourCount() throws Exception {
        // Colour choice 0 means three colours, as deal maps a count c to index c - 3; the size is
        // set as well, since an earlier test may have stored a small one.
        OptionsForm form = options(restart());
        form.colorGroup.setSelectedIndex(0, true);
        form.widthField.setString("11");
        form.heightField.setString("12");
        command(form, Command.OK);
        BoardCanvas canvas = restart();
        key(canvas, Canvas.LEFT);
        assertEquals(0, get(canvas, "phase"));
        assertEquals(0, get(canvas, "score"));
        int most = 0;
        // Dealt cells hold colours from 1 up, with no empty 0 or negative selected cell, and the
        // highest is the chosen 3.
        for (int cell : cells(canvas)) {
            assertTrue(cell >= 1);
            most = Math.max(most, cell);
        }
        assertEquals(3, most);
    }

    @Test
    public void arrowsMoveTheCursorOneCellWithinTheBoardAndOnlyArrowsRepeat() throws Exception {
        BoardCanvas canvas = deal(0, 5, false, "112", "345");
        assertEquals(1, get(canvas, "cursorCol"));
        key(canvas, Canvas.RIGHT);
        key(canvas, Canvas.RIGHT);
        assertEquals(2, get(canvas, "cursorCol"));
        key(canvas, Canvas.DOWN);
        assertEquals(1, get(canvas, "cursorRow"));
        key(canvas, Canvas.UP);
        key(canvas, Canvas.UP);
        assertEquals(0, get(canvas, "cursorRow"));
        canvas.keyRepeated(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(1, get(canvas, "cursorCol"));
        // A repeated FIRE does nothing, although the 1 under the cursor has a matching neighbour
        // that a pressed FIRE would select with it.
        canvas.keyRepeated(canvas.getKeyCode(Canvas.FIRE));
        assertEquals("112 345", board(canvas));
    }

    @Test
    public void fireSelectsAGroupOfTwoOrMoreButNotASingleCell() throws Exception {
        // The cell under the cursor after dealing has no same-coloured neighbour here, so FIRE
        // selects nothing and the phase stays 0.
        BoardCanvas canvas = deal(0, 5, false, "1123", "1345", "2453");
        key(canvas, Canvas.FIRE);
        assertEquals(0, get(canvas, "phase"));
        assertEquals("1123 1345 2453", board(canvas));
        key(canvas, Canvas.LEFT);
        key(canvas, Canvas.LEFT);
        key(canvas, Canvas.UP);
        key(canvas, Canvas.FIRE);
        assertEquals("--23 -345 2453", board(canvas));
        // the score line shows "Selected: " + selectedCount
        assertEquals(2, get(canvas, "phase"));
        // selectedCount reads 6 for the three selected cells, the same 6 points that removing a
        // group of three scores below.
        assertEquals(6, get(canvas, "selectedCount"));
    }

    @Test
    public void fireAgainRemovesTheGroupBlocksFallAndEmptyColumnsClose() throws Exception {
        // Worked removal: the three 1s leave column 0 empty and column 1 with only its 2, which
        // falls to the bottom; column 0 then closes and the other columns shift left, hence 0330
        // 2450.
        BoardCanvas canvas = deal(0, 5, false, "1233", "1145");
        key(canvas, Canvas.LEFT);
        key(canvas, Canvas.LEFT);
        key(canvas, Canvas.FIRE);
        key(canvas, Canvas.FIRE);
        assertEquals("0330 2450", board(canvas));
        // Three cells score 6 here and two score 2 in later tests, both fitting n × (n - 1) points
        // for n cells.
        assertEquals(6, get(canvas, "score"));
        assertEquals(0, get(canvas, "phase"));
    }

    @Test
    public void addModesRefillTheColumnTopsOrTheFreedRightColumns() throws Exception {
        BoardCanvas canvas = deal(1, 5, false, "1233", "1145");
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        String board = board(canvas);
        // Add mode 1 closes no column: the freed cells at the tops of columns 0 and 1 get new
        // colours and the rest stays put.
        assertTrue(board, board.matches("[1-5][1-5]33 [1-5]245"));
        canvas = deal(2, 5, false, "1233", "1145");
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        board = board(canvas);
        assertTrue(board, board.matches("033[1-5] 245[1-5]"));
    }

    @Test
    public void noTouchingPairEndsTheRoundKeepsTheBestAndAKeyDealsAgain() throws Exception {
        // Command 6 clears the best scores, so this round's 2 points make a new best and the first
        // message is the one a new best gets.
        command(restart(), 6);
        BoardCanvas canvas = deal(0, 5, false, "113", "245");
        // Removing the two 1s leaves 003 245, where no touching cells match, so the round ends.
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        assertEquals(1, get(canvas, "phase"));
        String[] messages = field(canvas, "messages");
        assertEquals("Победи себя!", messages[0]);
        tap(canvas, 1, 1);
        assertEquals(0, get(canvas, "phase"));
        assertEquals(0, get(canvas, "score"));
        assertTrue(board(canvas).matches("[1-5]{3} [1-5]{3}"));
        // mode 0 with 5 colours, as the next start reads it from record store "Score1"
        assertEquals(2, ((int[]) field(restart(), "bestScores"))[2]);
    }

    @Test
    public void undoGoesOneStepBackAndSelectsTheGroupAgain() throws Exception {
        BoardCanvas canvas = deal(0, 5, false, "1233", "1145");
        key(canvas, Canvas.LEFT);
        key(canvas, Canvas.LEFT);
        key(canvas, Canvas.FIRE);
        key(canvas, Canvas.FIRE);
        key(canvas, Canvas.RIGHT);
        // Command 5 is undo: it restores the board and score from before the removal, selects the
        // removed group again in phase 2 and puts the cursor back on column 0.
        command(canvas, 5);
        assertEquals("-233 --45", board(canvas));
        assertEquals(0, get(canvas, "score"));
        assertEquals(0, get(canvas, "cursorCol"));
        assertEquals(2, get(canvas, "phase"));
    }

    @Test
    public void restartDealsAgainAndKeepsTheOldBoardForUndo() throws Exception {
        BoardCanvas canvas = deal(0, 5, false, "1233", "1145");
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        // Command 4 deals afresh with score 0, yet undo can still bring back the played board and
        // its 6 points.
        command(canvas, 4);
        assertEquals(0, get(canvas, "score"));
        assertTrue(board(canvas).matches("[1-5]{4} [1-5]{4}"));
        command(canvas, 5);
        assertEquals("0330 2450", board(canvas));
        assertEquals(6, get(canvas, "score"));
        // before any removal: undo brings back the colours, and the lone 4 under the cursor is
        // not left selected
        canvas = deal(0, 5, false, "113", "245");
        command(canvas, 4);
        command(canvas, 5);
        key(canvas, Canvas.UP);
        key(canvas, Canvas.FIRE);
        key(canvas, Canvas.FIRE);
        assertEquals("003 245", board(canvas));
        assertEquals(1, get(canvas, "phase"));
        // on the splash screen there is nothing to undo
        canvas = restart();
        command(canvas, 4);
        command(canvas, 5);
        assertEquals(0, get(canvas, "phase"));
    }

    @Test
    public void optionsOkSavesForTheNextStartAndCancelDropsEdits() throws Exception {
        BoardCanvas canvas = restart();
        OptionsForm form = options(canvas);
        form.behaviorGroup.setSelectedFlags(new boolean[] {true, false, true});
        form.addGroup.setSelectedIndex(2, true);
        form.shapeGroup.setSelectedIndex(1, true);
        form.colorGroup.setSelectedIndex(1, true);
        form.widthField.setString("5");
        form.heightField.setString("4");
        command(form, Command.OK);
        shown(canvas);
        RecordStore store = RecordStore.openRecordStore("Options1", false);
        // Byte 1 holds add mode 2, byte 5 the sound flag and bytes 6 and 7 the width 5 and height
        // 4.
        assertArrayEquals(new byte[] {0, 2, 1, 1, 0, 1, 5, 4}, store.getRecord(1));

        // options(canvas) opens the same form, so the width typed here and the shape picked on
        // form are both undone by CANCEL, back to the last OK's values.
        options(canvas).widthField.setString("9");
        form.shapeGroup.setSelectedIndex(0, true);
        command(form, Command.CANCEL);
        shown(canvas);
        assertEquals("5", form.widthField.getString());
        assertEquals(1, form.shapeGroup.getSelectedIndex());

        canvas = restart();
        assertEquals(5, get(canvas, "cols"));
        assertEquals(4, get(canvas, "rows"));
        assertEquals(2, canvas.options.addNewMode);
    }

    @Test
    public void clearScoresSetsAllNineBestScoresToZero() throws Exception {
        BoardCanvas canvas = deal(0, 4, false, "113", "245");
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        assertEquals(2, ((int[]) field(canvas, "bestScores"))[1]);
        command(canvas, 6);
        assertArrayEquals(new int[9], (int[]) field(restart(), "bestScores"));
    }

    @Test
    public void aboutShowsTheTextAndTheIntroImage() throws Exception {
        command(restart(), 0);
        Alert about = shown(Alert.class);
        assertTrue(about.getString().contains("ОСТОРОЖНЕЕ"));
        assertNotNull(about.getImage());
    }

    @Test
    public void helpShowsTheRules() throws Exception {
        command(restart(), 7);
        assertTrue(shown(Alert.class).getString().startsWith("Цель игры"));
    }

    @Test
    public void looksDrawSkinTilesOrBorderedColourCellsAndTheSelection() throws Exception {
        OptionsForm form = options(restart());
        form.shapeGroup.setSelectedIndex(0, true);
        command(form, Command.OK);
        BoardCanvas canvas = deal(0, 5, false, "1123", "4423");
        tap(canvas, 0, 1);
        // With 16-pixel cells, offset 8 is mid column 0 or row 0, 24 mid row 1, 16 the edge
        // between rows 0 and 1, and 32 the edge between columns 1 and 2.
        int x = get(canvas, "boardX"), y = get(canvas, "boardY"), w = canvas.getWidth();
        // balloon look: the skin's frames 1 and 4, and the selection's white border
        int[] screen = paint(canvas);
        assertEquals(0x0000FF, screen[(y + 8) * w + x + 8]);
        assertEquals(0xFF0000, screen[(y + 24) * w + x + 8]);
        assertEquals(0xFFFFFF, screen[(y + 16) * w + x + 8]);

        // The same form switches to shape 1, bordered colour cells, and the next paint uses it
        // without a restart.
        options(canvas).shapeGroup.setSelectedIndex(1, true);
        command(canvas.options, Command.OK);
        screen = paint(canvas);
        assertEquals(0x0000FF, screen[(y + 8) * w + x + 8]);
        assertEquals(0xA0A0A0, screen[(y + 24) * w + x + 8]);
        assertEquals(0xFFFFFF, screen[(y + 16) * w + x + 8]);
        // black between two colours, none inside a group
        assertEquals(0x000000, screen[(y + 8) * w + x + 32]);
        assertEquals(0x0000FF, screen[(y + 8) * w + x + 16]);
        assertTrue(bottomLineShown(canvas, screen));
    }

    @Test
    public void soundsPlayTheirWavesOrTheGameGoesOnSilent() throws Exception {
        OptionsForm form = options(restart());
        form.behaviorGroup.setSelectedIndex(2, true);
        command(form, Command.OK);
        BoardCanvas canvas = deal(0, 5, false, "113", "245");
        assertTrue(canvas.options.sound);
        tap(canvas, 0, 0);
        tap(canvas, 0, 0);
        // This third tap, after the round has ended, deals a new board; undo then brings back the
        // ended 003 245 board in phase 1.
        tap(canvas, 0, 0);
        command(canvas, 5);
        assertEquals("003 245", board(canvas));
        assertEquals(1, get(canvas, "phase"));
        assertNull(field(canvas, "player"));
        for (String wav : new String[] {"bang", "undo", "start", "win", "lost"}) {
            assertNotNull(wav, BoardCanvas.class.getResourceAsStream("/" + wav + ".wav"));
        }
    }
}
