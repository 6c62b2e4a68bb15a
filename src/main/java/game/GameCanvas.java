package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Board cells hold 0 for empty, 1..colours for a piece, and the negated value for a piece in the
 * currently marked group.
 */
public final class GameCanvas extends Canvas implements CommandListener {

    private MIDlet midlet;
    OptionsForm options;
    private RecordStore scoreStore;
    private Font font;
    private Player player;
    private int playingSound = 0;

    private Command[] commands;
    private int[] board;
    private int[] savedBoard;
    private Random random;
    private int[] scores;
    private int score, previousScore = -1;
    private int savedX, savedY, savedMode, savedColours;
    private int colours, mode;
    private int offsetX, offsetY;
    private int columns;
    private int rows;
    private int cellWidth, cellHeight;
    private int cursorX, cursorY;
    private int targetColour, groupSize;
    private int originX, textY;
    private int screenWidth, screenHeight;

    private String[] messages;
    private final static int STATE_GAME = 0, STATE_GAMEOVER = 1, STATE_ANIMATE = 2;
    private int state = STATE_GAMEOVER;
    private int screenState = STATE_GAMEOVER;
    private Image[] pieceImages;
    private Image introImage;
    private Image emptyImage;
    private final static int[] palette = {0x000000, 0x0000FF, 0x00FF00, 0xFF00FF, 0xFF0000, 0xFFFF00};

    /**
     * nextInt can be negative and Java's % keeps the sign, so the result is shifted into 0..end-1.
     * For example, -7 % 5 = -2, which becomes 3.
     */
    private final int random(int end) {
        int result = random.nextInt() % end;
        if (result < 0) {
            result += end;
        }
        return result;
    }

    /**
     * The board is first filled with -1 and painted synchronously in the animate state, so the
     * empty image shows before the new pieces appear.
     */
    private void newGame() {
        colours = options.colours + 3;
        mode = options.addMode;
        score = 0;
        state = screenState = STATE_ANIMATE;
        for (int x = rows * columns - 1; x >= 0; --x) {
            board[x] = -1;
        }
        playSound(3);
        repaint();
        serviceRepaints();
        for (int x = rows * columns - 1; x >= 0; --x) {
            board[x] = random(colours) + 1;
        }
        state = screenState = STATE_GAME;
        repaint();
    }

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        options = new OptionsForm(Display.getDisplay(midlet), this);
        messages = new String[3];
        screenWidth = getWidth();
        screenHeight = getHeight();
        originX = 0;
        // The text line sits one font height plus 3 pixels above the bottom edge. The board takes
        // the space above it.
        textY = (screenHeight - (font.getHeight() + 3));
        pieceImages = new Image[6];
        try {
            introImage = Image.createImage("/intro.png");
            emptyImage = Image.createImage("/x.png");
            for (int x = 0; x <= 5; ++x) {
                pieceImages[x] = Image.createImage("/" + x + ".png");
            }
        } catch (IOException ex) {
            System.out.println("imgex:" + ex.getMessage());
        }
        // If an image failed to load, emptyImage is null and this throws. All cell sizes come from
        // x.png.
        cellWidth = emptyImage.getWidth();
        cellHeight = emptyImage.getHeight();
        columns = getWidth() / cellWidth;
        rows = textY / cellHeight;
        // The board is centred in any leftover space that is not a whole cell wide or high.
        offsetX = (getWidth() - columns * cellWidth) / 2;
        offsetY = (textY - rows * cellHeight) / 2;

        cursorX = this.columns / 2;
        cursorY = this.rows / 2;
        ++originX;
        ++textY;
        screenWidth -= 2;
        screenHeight -= 2;
        scores = new int[9];
        loadScores();
        random = new Random();
        board = new int[this.rows * this.columns];
        savedBoard = new int[this.rows * this.columns];
        commands = new Command[8];
        commands[5] = new GameCommand("Undo", Command.BACK, 1, 5);
        commands[4] = new GameCommand("Restart", Command.ITEM, 2, 4);
        commands[2] = new GameCommand("Options", Command.ITEM, 3, 2);
        commands[6] = new GameCommand("Clear score", Command.ITEM, 4, 6);
        commands[0] = new GameCommand("About", Command.HELP, 5, 0);
        commands[7] = new GameCommand("Help", Command.HELP, 6, 7);
        commands[1] = new GameCommand("Exit", Command.EXIT, 7, 1);
        setCommandListener(this);
        addCommand(commands[4]);
        addCommand(commands[5]);
        addCommand(commands[2]);
        addCommand(commands[6]);
        addCommand(commands[0]);
        addCommand(commands[7]);
        addCommand(commands[1]);
    }

    /**
     * Compares absolute values so a marked cell (negative) still counts as the same colour as its
     * unmarked neighbours. Edges of the board always count as boundaries.
     */
    private boolean isBoundary(int x1, int y1, int x2, int y2) {
        if (x2 < 0 || x2 == columns || y2 < 0 || y2 == rows) {
            return true;
        }
        if (Math.abs(board[y1 * columns + x1]) != Math.abs(board[y2 * columns + x2])) {
            return true;
        }
        return false;
    }

    /**
     * The main loop checks each cell's right and down neighbours but skips the last row and last
     * column. The two loops after it cover those. Empty cells (0) never count as a possible move.
     */
    private boolean isStuck() {
        for (int y = 0; y < rows - 1; ++y) {
            for (int x = 0; x < columns - 1; ++x) {
                if ((board[y * columns + x] != 0)
                        && (board[y * columns + x] == board[(y + 1) * columns + x]
                        || board[y * columns + x] == board[y * columns + x + 1])) {
                    return false;
                }
            }
        }
        for (int x = 0; x < columns - 1; ++x) {
            if ((board[(rows - 1) * columns + x] != 0)
                    && (board[(rows - 1) * columns + x] == board[(rows - 1) * columns + x + 1])) {
                return false;
            }
        }
        for (int y = 0; y < rows - 1; ++y) {
            // (y + 1) * columns - 1 is the last cell of row y.
            if ((board[(y + 1) * columns - 1] != 0)
                    && (board[(y + 1) * columns - 1] == board[(y + 2) * columns - 1])) {
                return false;
            }
        }
        return true;
    }

    private void drawEdges(Graphics g, int x, int y) {
        int left = x * cellWidth, top = y * cellHeight;
        if (isBoundary(x, y, x - 1, y)) {
            g.drawLine(offsetX + left, offsetY + top, offsetX + left, offsetY + top + cellHeight);
        }
        if (isBoundary(x, y, x + 1, y)) {
            g.drawLine(offsetX + left + cellWidth, offsetY + top, offsetX + left + cellWidth, offsetY + top + cellHeight);
        }
        if (isBoundary(x, y, x, y - 1)) {
            g.drawLine(offsetX + left, offsetY + top, offsetX + left + cellWidth, offsetY + top);
        }
        if (isBoundary(x, y, x, y + 1)) {
            g.drawLine(offsetX + left, offsetY + top + cellHeight, offsetX + left + cellWidth, offsetY + top + cellHeight);
        }
    }

    public final void paint(Graphics g) {
        int sw, sh;
        int startx, starty, endx, endy;
        int clipLeft, clipTop, clipRight, clipBottom;
        if (screenState == STATE_GAMEOVER) {
            sw = getWidth();
            sh = getHeight();
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            g.drawImage(introImage, sw / 2, sh / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xffffff);
            g.drawString("let's rock?", sw / 2, textY, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // Only the clip area is cleared and redrawn, so partial repaints like the cursor move stay
        // cheap.
        startx = g.getClipX();
        starty = g.getClipY();
        endx = g.getClipWidth();
        endy = g.getClipHeight();
        g.setColor(0);
        g.fillRect(startx, starty, endx, endy);
        clipLeft = startx - offsetX;
        clipTop = starty - offsetY;
        clipRight = endx + clipLeft;
        clipBottom = endy + clipTop;
        // Turns clip pixels into a cell range clamped to the board. The end uses integer division,
        // so a clip edge that falls partway into a cell still has to reach that cell's row or
        // column for it to be drawn.
        startx = Math.min(columns, clipLeft / cellWidth);
        starty = Math.min(rows, clipTop / cellHeight);
        endx = Math.min(columns, clipRight / cellWidth);
        endy = Math.min(rows, clipBottom / cellHeight);
        for (int y = starty; y < endy; ++y) {
            for (int x = startx; x < endx; ++x) {
                int element = board[y * columns + x];
                // During animation, marked cells are drawn as the empty image to give the bang
                // effect.
                if (screenState == STATE_ANIMATE && element < 0) {
                    g.drawImage(emptyImage, offsetX + x * cellWidth, offsetY + y * cellHeight, Graphics.LEFT | Graphics.TOP);
                } else if (options.ballTheme) {
                    g.drawImage(pieceImages[Math.abs(element)], offsetX + x * cellWidth, offsetY + y * cellHeight, Graphics.LEFT | Graphics.TOP);
                } else {
                    if (element < 0) {
                        g.setColor(0xa0a0a0);
                    } else {
                        g.setColor(palette[Math.abs(element)]);
                    }
                    g.fillRect(offsetX + x * cellWidth, offsetY + y * cellHeight, cellWidth, cellHeight);
                }
            }
        }
        if (options.ballTheme) {
            g.setColor(0x808080);
            g.drawRect(offsetX, offsetY, columns * cellWidth, rows * cellHeight);
        }
        for (int y = starty; y < endy; ++y) {
            for (int x = startx; x < endx; ++x) {
                // Marked cells get white outlines around the group; in the plain-colour theme,
                // unmarked cells get black outlines between different colours.
                if (board[y * columns + x] < 0) {
                    if (screenState != STATE_ANIMATE) {
                        g.setColor(0xffffff);
                        drawEdges(g, x, y);
                    }
                } else {
                    if (!options.ballTheme) {
                        g.setColor(0);
                        drawEdges(g, x, y);
                    }
                }
            }
        }
        if (!options.ballTheme) {
            g.setColor(0x808080);
            g.drawRect(offsetX, offsetY, columns * cellWidth, rows * cellHeight);
        }
        g.setColor(0xffffff);
        if (state == STATE_ANIMATE) {
            g.drawString("Selected: " + groupSize, originX + (screenWidth / 2), textY, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString("Score: " + score, originX + (screenWidth / 2), textY, Graphics.HCENTER | Graphics.TOP);
        }
        switch (state) {
            case STATE_GAME:
                g.setColor(0xffffff);
                g.drawRect(offsetX + cursorX * cellWidth, offsetY + cursorY * cellHeight, cellWidth, cellHeight);
                break;
            case STATE_GAMEOVER:
                {
                    endx = messages.length;
                    sw = 0;
                    for (int line = endx - 1; line >= 0; --line) {
                        sw = Math.max(sw, font.stringWidth(messages[line]));
                    }
                    sw += 10;
                    sh = (font.getHeight() + 5) * messages.length - 5;
                    startx = (getWidth() - sw) / 2;
                    // The message box is centred vertically over the board area, not the whole
                    // screen.
                    starty = (offsetY + cellHeight * rows - sh) / 2;
                    g.setColor(0xffffff);
                    g.drawRect(startx, starty, sw, sh);
                    g.setColor(0xffff80);
                    g.fillRect(startx + 1, starty + 1, sw - 1, sh - 1);
                    g.setColor(0x0000ff);
                    starty += 5;
                    for (int line = 0; line < endx; ++line) {
                        g.drawString(messages[line], startx + sw / 2, starty, Graphics.HCENTER | Graphics.TOP);
                        starty += font.getHeight();
                    }
                }
                break;
        }

    }

    /**
     * Flood fill marks cells by negating them. That also stops a cell from being visited twice,
     * since a negated cell no longer equals targetColour. The recursion depth can grow to the size
     * of the group.
     */
    private void markGroup(int x, int y) {
        board[y * columns + x] = -board[y * columns + x];
        ++groupSize;
        if (x > 0 && board[y * columns + x - 1] == targetColour) {
            markGroup(x - 1, y);
        }
        if (y > 0 && board[(y - 1) * columns + x] == targetColour) {
            markGroup(x, y - 1);
        }
        if (x < columns - 1 && board[y * columns + x + 1] == targetColour) {
            markGroup(x + 1, y);
        }
        if (y < rows - 1 && board[(y + 1) * columns + x] == targetColour) {
            markGroup(x, y + 1);
        }
    }

    private void restoreBoard() {
        for (int z = columns * rows - 1; z >= 0; --z) {
            int cell = board[z];
            if (cell < 0) {
                board[z] = -cell;
            }
        }
    }

    /**
     * High scores are kept per setting. The slot is mode * 3 + (colours - 3), so nine slots in
     * total; for example mode 2 with 5 colours uses slot 8. previousScore is set to -1 so undo
     * cannot revive a finished game.
     */
    private void checkGameOver() {
        if (state != STATE_GAMEOVER) {
            if (isStuck()) {
                int slot = mode * 3 + (colours - 3);
                messages[1] = "Previous score:";
                messages[2] = scores[slot] + "";
                if (scores[slot] < score) {
                    if (scores[slot] == 0) {
                        messages[0] = "Surpass yourself!";
                        messages[1] = "It's a 1st score";
                        messages[2] = "with this settings";
                    } else {
                        messages[0] = "Excellent!";
                    }
                    scores[slot] = score;
                    saveScores();
                    playSound(4);
                } else {
                    messages[0] = "Try again..";
                    playSound(5);
                }
                state = STATE_GAMEOVER;
                previousScore = -1;
            }
        }
    }

    /**
     * The board is saved before the change so Undo can restore it. In the first pass, each column
     * packs its unmarked pieces to the bottom, stopping at the first empty cell. Mode 1 refills
     * the top with random pieces. In the second pass, any column whose bottom cell is empty is
     * removed by shifting the columns after it to the left. Mode 2 fills the freed columns on the
     * right with random pieces.
     */
    private void dropPieces() {
        for (int x = columns * rows - 1; x >= 0; --x) {
            savedBoard[x] = Math.abs(board[x]);
        }
        savedX = cursorX;
        savedY = cursorY;
        savedMode = mode;
        savedColours = colours;
        previousScore = score;
        score += groupSize;
        int ws;
        for (int x = 0; x < columns; ++x) {
            ws = rows - 1;
            int ds = ws;
            while (ws >= 0) {
                int piece = board[ws * columns + x];
                if (piece == 0) {
                    break;
                }
                if (piece > 0) {
                    board[ds * columns + x] = piece;
                    --ds;
                }
                --ws;
            }
            while (ds >= 0) {
                board[ds * columns + x] = (mode == 1) ? (random(colours) + 1) : 0;
                --ds;
            }
        }
        ws = 0;
        for (int x = 0; x < columns; ++x) {
            if (board[(rows - 1) * columns + x] != 0) {
                for (int y = 0; y < rows; ++y) {
                    board[y * columns + ws] = board[y * columns + x];
                }
                ++ws;
            }
        }
        for (int x = ws; x < columns; ++x) {
            for (int y = 0; y < rows; ++y) {
                board[y * columns + x] = (mode == 2) ? (random(colours) + 1) : 0;
            }
        }
        checkGameOver();
    }

    protected final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        switch (action) {
            case Canvas.LEFT:
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.RIGHT:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * The player is only rebuilt when a different sound is asked for. Replaying the same sound
     * rewinds it if it is still running. Errors only mean silence.
     */
    private void playSound(int idx) {
        if (!options.sound) {
            return;
        }
        if (playingSound != idx) {
            playingSound = 0;
            if (player != null) {
                player.close();
                player = null;
            }

            try {
                String fname = "";
                switch (idx) {
                    case 1: fname = "/bang.wav"; break;
                    case 2: fname = "/undo.wav"; break;
                    case 3: fname = "/start.wav"; break;
                    case 4: fname = "/win.wav"; break;
                    case 5: fname = "/lost.wav"; break;
                }
                player = Manager.createPlayer(this.getClass().getResourceAsStream(fname), "audio/x-wav");
                player.realize();
                player.prefetch();
                playingSound = idx;
            } catch (Exception ex) {
            }
        }
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.setMediaTime(0);
                }
                player.start();
            } catch (MediaException ex) {
            }
        }
    }

    /**
     * A group needs at least 2 pieces. Its score is n*(n-1); for example, 4 pieces give 12. The
     * same field holds the count first and the score after.
     */
    private boolean selectGroup() {
        targetColour = board[cursorY * columns + cursorX];
        groupSize = 0;
        if (targetColour == 0) return false;
        markGroup(cursorX, cursorY);
        if (groupSize > 1) {
            groupSize *= (groupSize - 1);
            state = STATE_ANIMATE;
            return true;
        }
        return false;
    }

    /**
     * Input is ignored while the bang frame is showing. On the game-over screen, any key starts a
     * new game.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == STATE_ANIMATE) {
            return;
        }
        if (state == STATE_GAMEOVER) {
            if (screenState == STATE_GAMEOVER) {
                newGame();
                previousScore = -1;
                screenState = state = STATE_GAME;
                repaint();
            }
            return;
        }
        int repaintx = 0, repainty = 0;
        int action = getGameAction(keyCode);
        // While a group is selected, FIRE removes it. Any other key clears the selection and is
        // then handled as a normal move.
        if (state == STATE_ANIMATE) {
            if (action == Canvas.FIRE) {
                playSound(1);
                if (options.showBang) {
                    screenState = STATE_ANIMATE;
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
                state = screenState = STATE_GAME;
                dropPieces();
                repaint();
                return;
            }
            state = STATE_GAME;
            restoreBoard();
            repaint();
        }
        switch (action) {
            case Canvas.UP:
                --cursorY;
                break;
            case Canvas.LEFT:
                --cursorX;
                break;
            case Canvas.RIGHT:
                ++cursorX;
                break;
            case Canvas.DOWN:
                ++cursorY;
                break;
            case Canvas.FIRE:
                if (selectGroup()) {
                    if (options.singleClick) {
                        playSound(1);
                        if (options.showBang) {
                            screenState = STATE_ANIMATE;
                            repaint();
                            serviceRepaints();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }
                        state = screenState = STATE_GAME;
                        dropPieces();
                    }
                } else {
                    restoreBoard();
                }
                repaint();
                return;
        }
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorX == this.columns) {
            cursorX = this.columns - 1;
        }
        if (cursorY == this.rows) {
            cursorY = this.rows - 1;
        }
        // Repaints a 4x4 cell area around the new cursor, starting one cell up and left, so the
        // old cursor frame is covered too.
        repaintx = (cursorX - 1) * this.cellWidth;
        repainty = (cursorY - 1) * this.cellHeight;
        repaint(this.offsetX + repaintx, this.offsetY + repainty, this.cellWidth * 4, this.cellHeight * 4);
    }

    public final void commandAction(Command c, Displayable d) {
        // Every command on this canvas is a GameCommand; the commandId picks the action.
        int id = ((GameCommand) c).commandId;
        switch (id) {
            case 2:
                Display.getDisplay(midlet).setCurrent(options);
                return;
            case 6:
                for (int x = 0; x < 9; ++x) {
                    scores[x] = 0;
                }
                saveScores();
                return;
            case 0:
                AboutScreen.showAbout(Display.getDisplay(midlet));
                return;
            case 7:
                HelpScreen.showHelp(Display.getDisplay(midlet));
                return;
            // Restart saves the old board, mode and colours so Undo can bring them back. On the
            // intro screen there is no game to save.
            case 4:
                for (int x = this.columns * this.rows - 1; x >= 0; --x) {
                    savedBoard[x] = Math.abs(board[x]);
                }
                savedX = cursorX;
                savedY = cursorY;
                savedMode = mode;
                savedColours = colours;
                previousScore = (screenState == STATE_GAMEOVER) ? -1 : score;
                newGame();
                break;
            case 5:
                // The screen is flushed before the check so a pending selection repaint is done.
                repaint();
                serviceRepaints();
                if (previousScore == -1) {
                    return;
                }
                playSound(2);
                for (int x = columns * rows - 1; x >= 0; --x) {
                    board[x] = Math.abs(savedBoard[x]);
                }
                score = previousScore;
                previousScore = -1;
                cursorX = savedX;
                cursorY = savedY;
                mode = savedMode;
                colours = savedColours;
                state = STATE_GAME;
                // In two-click mode, the group under the restored cursor is selected again. A single
                // piece there is unmarked again.
                if (!options.singleClick && !selectGroup()) {
                    restoreBoard();
                }
                checkGameOver();
                repaint();
                return;
            case 1:
                midlet.notifyDestroyed();
        }
    }

    private void loadScores() {
        for (int x = 0; x < 9; ++x) {
            scores[x] = 0;
        }
        try {
            scoreStore = RecordStore.openRecordStore("Score1", true);
            try {
                // The layout is a leading boolean followed by nine ints. A missing or short record
                // leaves the zeros set above.
                byte[] buf = scoreStore.getRecord(1);
                if (buf.length <= 0) {
                    throw new RecordStoreException();
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
                in.readBoolean();
                for (int x = 0; x < 9; ++x) {
                    scores[x] = in.readInt();
                }
            } catch (RecordStoreException ex) {
            } catch (IOException ex) {
            }
        } catch (RecordStoreException ex) {
            scoreStore = null;
        }
    }

    private void saveScores() {
        if (scoreStore != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeBoolean(true); // leading flag, skipped when loading
                for (int x = 0; x < 9; ++x) {
                    out.writeInt(scores[x]);
                }
                byte[] buf = bytes.toByteArray();
                try {
                    scoreStore.setRecord(1, buf, 0, buf.length);
                } catch (InvalidRecordIDException ex) {
                    try {
                        scoreStore.addRecord(buf, 0, buf.length);
                    } catch (RecordStoreException ex2) {
                    }
                } catch (RecordStoreException ex) {
                }
            } catch (IOException ex) {
            }
        }
    }
}
