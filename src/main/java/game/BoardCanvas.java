/*
 * Runs a same-colour group removal game on a MIDP canvas. The board is a row-major int array where
 * 0 is empty, a positive value is a colour and a negated value marks the currently selected group.
 * Key and pointer handlers move a cursor and flood-select a group through selectAtCursor; a second
 * action calls explodeSelection, collapseColumns applies gravity and left-shifting, and
 * finishRound ends the game when no adjacent equal cells remain. The phase field (0 playing, 1
 * message shown, 2 group selected or shuffle running) and the stage field (0 game, 1 splash, 2
 * blanked cells) steer both input and paint. Before each removal and each reshuffle from the
 * message screen, the board, score, cursor and settings are copied so that one undo can restore
 * them. Best scores are kept per mode and colour count in a record store.
 */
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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BoardCanvas extends Canvas implements CommandListener {
    /**
     * Used only to look up the Display for other screens and to end the application on exit.
     */
    private MIDlet midlet;

    /**
     * Settings read during each reshuffle, paint and input event (colour count, add mode, shapes,
     * sound, one-click, clap); board width and height are taken from it once, in the constructor.
     */
    OptionsForm options;
    private RecordStore recordStore;
    private Font font;
    /**
     * Holds the clip loaded for currentSound, so asking for the same sound again only rewinds and
     * restarts it instead of loading it anew.
     */
    private Player player;
    /**
     * Reset to WAV_SILENCE while a new clip loads, so if loading fails the same sound is not
     * mistaken for loaded and is tried again next time.
     */
    private int currentSound = WAV_SILENCE;
	/**
	 * Each command is stored at the index given as its last constructor argument, and
	 * commandAction switches on that number.
	 */
	private GameCommand[] commands;
        
    // модель игры
    // ячейки по строкам: 0 - пусто, отрицательное значение - выделено
    private int[] cells;

    // состояние пред.хода
    private int[] backup;
    
    // генератор случайных чисел нужен для перетряски
    private Random random;

    // лучший счёт, индетифицируется номером режима
    private int[] bestScores;
    
    // счёт
    private int score, savedScore = -1, savedCursorX, savedCursorY, savedMode,
            savedColorCount;

    /**
     * Key presses set it and pointer events clear it, so the cursor frame is drawn only while the
     * player uses keys.
     */
    private boolean cursorVisible = true;

    // смещение игрового поля данные для
    // рисования и позиционирования
    private int boardX, boardY, cols, rows;

    // размер элемента в пикселях
    int cellWidth, cellHeight;

    // положение курсора
    private int cursorCol, cursorRow;

    // цвет выделяемой группы и очки за выделение
    private int pivotValue, selectedCount;

    // данные для рисования и позиционирования
    // строки отображающей текущий счёт
    private int textX, panelWidth, panelHeight;
    // фаза игры
    private int phase = 1;

    // строки +надпись для всплывающего окна
    private String[] messages;

    // стадия отрисовки: 1 - заставка, 2 - выделенные ячейки пустые, 0 - игра
    private int stage = 1;

    // изображения элементов
    private Image[] tiles;

    private Image splashImage;
    /**
     * The seventh frame of the skin strip, drawn over selected cells while stage is 2 so they look
     * already removed.
     */
    private Image emptyTile;
    /**
     * Fill colours for the no-shapes mode, indexed by cell value; index 0 paints empty cells
     * black.
     */
    private static final int[] COLORS = {0x00000000, 0x000000FF, 0x0000FF00,
                                         0x00FF00FF, 0x00FF0000, 0x00FFFF00};

    private int nextRandom(int bound) {
        // nextInt() may be negative and so may its remainder, for example -7 % 5 = -2, which is
        // shifted to 3. The result is always in 0..bound-1, and bound must be positive.
        int n = random.nextInt() % bound;
        if (n < 0) n += bound;
        return n;
    }

    /**
     * Starts a new board from the current options. All cells are first set to -1 and painted at
     * once with stage 2, so the whole board shows empty tiles while the shuffle sound plays; only
     * then does each cell get a colour in 1..colorCount and play resume. The score is zeroed, but
     * the undo snapshot is left to the caller.
     */
    private void reshuffle() {
        // The colour option is an offset: option value 1 gives colorCount 4, so cells take values
        // 1..4.
        colorCount = options.colorCount + 3;
        mode = options.addNewMode;
        int cnt = rows * cols;
        score = 0;
        phase = 2;
        stage = 2;
        int i = cnt - 1;

        for (; i >= 0; --i) {
            cells[i] = -1;
        }

        playSound(WAV_SHUFFLE);
        repaint();
        // Forces the blank board onto the screen now; without it, the repaint could be merged with
        // the later one and the blank frame never shown.
        serviceRepaints();

        i = cnt - 1;
        for (; i >= 0; --i) {
            cells[i] = nextRandom(colorCount) + 1;
        }

        phase = 0;
        stage = 0;
        repaint();
    }

    // generator параметры игры
    private int mode;

    // количество цветов
    private int colorCount;


    /**
     * Lays out the screen from the display size and the skin. The score line sits at the bottom,
     * the board is centred in the space above it, and the cursor starts at the middle cell.
     */
    public BoardCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);

        font = Font.getDefaultFont();
        messages = new String[3];

        panelWidth = getWidth();
        panelHeight = getHeight();
        textX = 0;
        textY = panelHeight - (font.getHeight() + 3);
        tiles = new Image[6];

        try {
            splashImage = Image.createImage("/intro.png");
            
            // The skin strip holds seven equal frames side by side: frames 0..5 are cell images
            // indexed by cell value and frame 6 is the empty tile. A 91-pixel-wide strip, for
            // example, gives 13-pixel-wide cells.
            Image rawTiles = Image.createImage("/skin.png");
            cellWidth = rawTiles.getWidth() / 7;
            cellHeight = rawTiles.getHeight();
            for (int i = 0; i <=5; ++i) {
                tiles[i] = Image.createImage(rawTiles, i*cellWidth, 0, 
                                      cellWidth, cellHeight, 
                                      Sprite.TRANS_NONE);
            }
            emptyTile = Image.createImage(rawTiles,6*cellWidth, 0, 
                                      cellWidth, cellHeight, 
                                      Sprite.TRANS_NONE);
        } catch (IOException ioex) {
            System.out.println("imgex:" + ioex.getMessage());
            // Without the skin, cells fall back to 13 by 13 pixels, which the colour-fill drawing
            // mode uses directly.
            cellWidth = 13;
            cellHeight = 13;
        }
        System.out.println("postImgLoad");
        options = new OptionsForm(Display.getDisplay(this.midlet), this);

        cols = options.width;
        rows = options.height;

        // Centres the board horizontally. For example, width 176, 12 columns and 13-pixel cells
        // give (176 - 156 - 1) / 2 = 9; a board wider than the screen is pinned to the left edge.
        boardX = (getWidth() - cols * cellWidth - 1) / 2;
        if (boardX < 0) {
            boardX = 0;
        }
        // Centres the board vertically in the space above the score line rather than over the full
        // height.
        boardY = (textY - rows * cellHeight - 1) / 2;
        if (boardY < 0) {
            boardY = 0;
        }
        cursorCol = cols / 2;
        cursorRow = rows / 2;
        // The text origin moves one pixel in and the panel shrinks by two only after the board has
        // been placed, so the board layout uses the unshifted textY.
        ++textX;
        ++textY;
        panelWidth -= 2;
        panelHeight -= 2;

        // One best score per mode and colour count, at index mode * 3 + (colorCount - 3).
        bestScores = new int[9];
        loadRecords();
        random = new Random();

        cells = new int[rows * cols];
        backup = new int[rows * cols];
        // Only the index of each command matters to commandAction; the order of addCommand calls
        // below decides nothing there.
        commands = new GameCommand[8];
        commands[5] = new GameCommand("Назад", GameCommand.BACK, 1, 5);
        commands[4] = new GameCommand("Заново", GameCommand.ITEM, 2, 4);
        commands[2] = new GameCommand("Опции", GameCommand.ITEM, 3, 2);
        commands[6] = new GameCommand("Сбросить очки", GameCommand.ITEM, 4, 6);
        commands[0] = new GameCommand("Об игре", GameCommand.HELP, 5, 0);
        commands[7] = new GameCommand("Помощь", GameCommand.HELP, 6, 7);
        commands[1] = new GameCommand("Выход", GameCommand.EXIT, 7, 1);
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
     * Tells whether the edge of cell (x, y) facing neighbour (xs, ys) needs a line. It does at the
     * board edge, and otherwise when the two cells differ after the selection sign is dropped.
     * Only neighbours one step away are expected, so the check compares against cols and rows
     * exactly.
     */
    private boolean isBoundary(int x, int y, int xs, int ys) {
        boolean result;

        if (xs < 0 || xs == cols || ys < 0 || ys == rows) {
            result = true;
        } else {
            result = Math.abs(cells[y * cols + x]) != Math.abs(cells[ys * cols + xs]);
        }
        return result;
    }

    /**
     * Returns false as soon as two orthogonally adjacent non-empty cells hold the same value. The
     * first pass compares every cell outside the last row and column with its right and lower
     * neighbours; the last row and last column are then checked on their own so no index leaves
     * the array. On a 3x3 board, for example, the second pass compares cells 6-7 and 7-8, and the
     * third compares 2-5 and 5-8.
     */
    private boolean hasNoMoves() {
        int cell, ry, rx, my, i, j;
        for (ry = 0; ry < rows - 1; ++ry) {
            my = ry * cols;
            for (rx = 0; rx < cols - 1; ++rx) {
                i = my + rx;
                if (0 != (cell = cells[i])) {
                    if (cell == cells[i + cols]
                        || cell == cells[i + 1]) {
                        return false;
                    }
                }
            }
        }
        i = (rows - 1) * cols;
        for (rx = 0; rx < cols - 1; ++rx) {
            j = rx + i;
            if (0 != (cell = cells[j])) {
                if (cell == cells[j + 1]) {
                    return false;
                }
            }
        }
        for (ry = 0; ry < rows - 1; ++ry) {
            j = cols + ry * cols;
            if (0 != (cell = cells[j - 1])) {
                if (cell == cells[j + cols - 1]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Draws, in the current colour, only the sides of cell (x, y) that isBoundary reports. The
     * right and bottom lines fall on the neighbouring cell's first pixel, so shared edges line up.
     */
    private void drawCellBorders(Graphics gv, int x, int y) {
        int i = y * cellHeight;
        int px = x * cellWidth;

        if (isBoundary(x, y, x - 1, y)) {
            gv.drawLine(boardX + px, boardY + i, boardX + px
                        , boardY + i + cellHeight);
        }

        if (isBoundary(x, y, x + 1, y)) {
            gv.drawLine(boardX + px + cellWidth, boardY + i
                        , boardX + px + cellWidth, boardY + i + cellHeight);
        }
        if (isBoundary(x, y, x, y + 1)) {
            gv.drawLine(boardX + px, boardY + i + cellHeight
                        , boardX + px + cellWidth
                        , boardY + i + cellHeight);
        }

        if (isBoundary(x, y, x, y - 1)) {
            gv.drawLine(boardX + px, boardY + i, boardX + px + cellWidth
                        , boardY + i);
        }

    }

    /**
     * Paints the splash while stage is 1; otherwise it paints the cells inside the clip, group
     * outlines, the score line, and either the message box or the cursor.
     */
    public final void paint(Graphics gv) {
        int i, j, x, y, v;

        if (stage == 1) {
// Вывод интро
            int w = this.getWidth();
            int h = this.getHeight();

            gv.setColor(0x000000);
            gv.fillRect(0, 0, w, h);
            gv.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER 
                                      | Graphics.VCENTER);
            gv.setColor(0x00FFFFFF);
            gv.drawString("Поехали?", w / 2, textY, 
                          Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // очистка
        x = gv.getClipX();
        y = gv.getClipY();
        i = gv.getClipWidth();
        j = gv.getClipHeight();
        gv.setColor(0x00000000); // RGB black
        gv.fillRect(x, y, i, j);

        // Converts the clip to a cell range: columns i to x and rows y to v, end exclusive,
        // clamped to the board. For example, boardX 10, 13-pixel cells and a clip from 0 to 240
        // give columns 0 to min(cols, 230 / 13 = 17).
        x -= boardX;
        y -= boardY;
        v = i + x;
        j = j + y;

        i = Math.max(0, x / cellWidth);
        y = Math.max(0, y / cellHeight);
        x = Math.min(cols, v / cellWidth);
        v = Math.min(rows, j / cellHeight);

        // fill
        for (j = y; j < v; ++j) { // y ряд
            for (int k = i; k < x; ++k) { // x
                int cell = cells[j * cols + k];

                // During an explosion or shuffle, selected cells are shown as empty tiles.
                if ((stage == 2) && (cell < 0)) 
                    gv.drawImage(emptyTile, 
                             boardX + k * cellWidth, 
                             boardY + j * cellHeight, 
                             Graphics.TOP | Graphics.LEFT);
                else {
                        // In shape mode the tile is looked up by absolute value, so a selected
                        // cell keeps its picture and is marked only by the white outline drawn
                        // later. In colour mode a selected cell is filled grey instead.
                        if (options.useShapes) {
                             gv.drawImage(tiles[Math.abs(cell)], 
                             boardX + k * cellWidth, 
                             boardY + j * cellHeight, 
                             Graphics.TOP | Graphics.LEFT);
                        } else {
                        int color;
                        if (cell < 0) {
                                color = 0x00A0A0A0;
                        } else {
                            color = COLORS[Math.abs(cell)];
                        }
                        gv.setColor(color);
                        gv.fillRect(boardX + k * cellWidth
                                    , boardY + j * cellHeight
                                    , cellWidth, cellHeight);
                        }
                }
            }
        }
        if (options.useShapes) {
        	gv.setColor(0x00808080);
        	gv.drawRect(boardX,boardY,cols*cellWidth-1,rows*cellHeight-1);
        }
        // Outlines are drawn after all fills so that a neighbouring fill cannot cover them. A
        // selected group gets a white outline except while blanked; in colour mode, unselected
        // cells get black lines where colours change.
        for (j = y; j < v; ++j) {
            for (int k = i; k < x; ++k) {
                if (cells[j * cols + k] < 0) { // selected
                    if (stage != 2) {
                        
                    	gv.setColor(0x00FFFFFF); // RGB white
                        drawCellBorders(gv, k, j);
                    }
                } else if (!options.useShapes) {
                    gv.setColor(0x00000000); // RGB black
                    drawCellBorders(gv, k, j);
                }
            }
        }
        
        if (!options.useShapes) {
        gv.setColor(0x00808080); // RGB grey
        gv.drawRect(boardX, boardY, cols * cellWidth, rows * cellHeight);
        }
        gv.setColor(0x00FFFFFF); // RGB white

        // вывод самого текста
        if (phase == 2) {
            gv.drawString("Selected: " + selectedCount, 
                            textX + panelWidth / 2,
                            textY, 
                            Graphics.HCENTER | Graphics.TOP);
        } else {
            gv.drawString("Score: " + score, 
                            textX + panelWidth / 2,
                            textY, 
                            Graphics.HCENTER | Graphics.TOP);
        }

        // сообщение

        if (phase == 1) { // READ_HINT
            // Sizes the message box to the widest line plus 10, with a height of (font height + 5)
            // * lines - 5. Three lines with a 12-pixel font, for example, give 46 pixels. The box
            // is centred horizontally and centred vertically between the top of the screen and the
            // bottom of the board.
            int max = 0;
            int lineY;
            i = messages.length;

            for (j = i - 1; j >= 0; --j) {
                max = Math.max(max, font.stringWidth(messages[j]));
            }
            max += 10;
            j = (font.getHeight() + 5) * messages.length - 5;

            int boxX = (getWidth() - max) / 2;
            int boxY = ((this.boardY + (this.rows * this.cellHeight)) - j) / 2;

            gv.setColor(0x00FFFFFF);
            gv.drawRect(boxX, boxY, max, j);
            gv.setColor(0x00FFFF80);
            gv.fillRect(boxX + 1, boxY + 1, max - 1, j - 1);

            gv.setColor(0x000000FF); // RGB blue
            for (lineY = boxY + 5, j = 0; j < i; ++j, lineY += font.getHeight()) {
                String msg = messages[j];
                gv.drawString(msg, boxX + max / 2
                              , lineY, Graphics.HCENTER | Graphics.TOP);
            }
        } else if ((phase == 0) && cursorVisible) { // PLAY_HINT
            gv.setColor(0x00FFFFFF);
            gv.drawRect(boardX + cursorCol * cellWidth
                        , boardY + cursorRow * cellHeight
                        , cellWidth - 1, cellHeight - 1);
        }
    }

    /**
     * Y position of the score line and of the splash prompt; set in the constructor and then moved
     * down one pixel.
     */
    int textY;

    /**
     * Recursive flood fill from (c, r): negates the cell, counts it, and visits each orthogonal
     * neighbour equal to pivotValue. Cells already visited are negative and so no longer match a
     * positive pivot, which ends the recursion. The call depth can reach the number of cells in
     * the group.
     */
    private void selectGroup(int c, int r) {
        cells[r * cols + c] = -cells[r * cols + c];
        ++selectedCount;
        if (c > 0) {
            if (cells[r * cols + c - 1] == pivotValue) {
                selectGroup(c - 1, r);
            }
        }
        if (r > 0) {
            if (cells[(r - 1) * cols + c] == pivotValue) {
                selectGroup(c, r - 1);
            }
        }
        if (c < cols - 1) {
            if (cells[r * cols + c + 1] == pivotValue) {
                selectGroup(c + 1, r);
            }
        }
        if (r < rows - 1) {
            if (cells[(r + 1) * cols + c] == pivotValue) {
                selectGroup(c, r + 1);
            }
        }
    }

    /**
     * Makes every negative cell positive again, clearing any selection or blanking marks.
     */
    private void unmarkSelection() {
        int i, cell;

        for (i = cols * rows - 1; i >= 0; --i) {
            if ((cell = cells[i]) < 0) {
                cells[i] = -cell;
            }
        }
    }

    /**
     * Ends the game when no move is left, unless a message is already shown. The result goes into
     * slot mode * 3 + (colorCount - 3); mode 1 with four colours, for example, uses slot 4. Only a
     * strictly higher score is stored and saved. A slot still at 0 gets the first-result text.
     * Setting savedScore to -1 turns off undo for the finished game.
     */
    private void finishRound() {
        int i, j;
        // ходов не осталось - итог игры
        if ((phase != 1) && hasNoMoves()) {
            i = mode * 3 + (colorCount - 3);
            messages[1] = "Раньше было:";
            messages[2] = "" + bestScores[i];
            if (bestScores[i] < score) {
                if (bestScores[i] == 0) { //что аж первый раз!
                    messages[0] = "Победи себя!";
                    messages[1] = "это 1ый результат";
                    messages[2] = "в этом режиме";
                } else {
                    messages[0] = "Отлично!";
                }
                bestScores[i] = score;
                saveRecords();
                playSound(WAV_WIN); //Обработка звука для выигрыша.
            } else {
                messages[0] = "Пробуй еще..";
                playSound(WAV_LOST); //Обработка звука для проигрыша
            }
            phase = 1;
            savedScore = -1;
        }
    }

    /**
     * Removes the selected (negative) cells and records the undo snapshot first. Each column is
     * compacted downward, then non-empty columns are shifted left. Depending on the mode, the gaps
     * are refilled with random colours or left empty, and finishRound then checks for game over.
     */
    private void collapseColumns() {
        int target, col, i;

        // Snapshot taken with the selection signs dropped, so undo restores a plain board.
        for (i = rows * cols - 1; i >= 0; --i) {
            backup[i] = Math.abs(cells[i]);
        }

        savedCursorX = cursorCol;
        savedCursorY = cursorRow;
        savedMode = mode;
        savedColorCount = colorCount;
        savedScore = score;

        score += selectedCount;

        // Scans each column bottom-up and copies positive cells down to target. It can stop at the
        // first empty cell because earlier collapses leave empty cells only above filled ones.
        for (col = 0; col < cols; ++col) {
            target = rows - 1;
            for (i = target; i >= 0; --i) {
                int cell = cells[i * cols + col];

                if (cell == 0) {
                    break;
                }
                if (cell > 0) {
                    cells[target * cols + col] = cell;
                    --target;
                }
            }
            // Rows above the compacted stack get new random colours in new-blocks mode and are
            // emptied otherwise.
            for (i = target; i >= 0; --i) {
                cells[i * cols + col] = (mode == MODE_NEW_BLOCKS) ? 
                                           nextRandom(colorCount) + 1 : 0;
            }
        }

        // A column whose bottom cell is empty is entirely empty, so only columns with a filled
        // bottom cell are copied left. With five columns where column 2 became empty, for example,
        // columns 3 and 4 move to 2 and 3.
        for (col = target = 0; col < cols; ++col) {
            if (cells[(rows - 1) * cols + col] != 0) {
                for (i = 0; i < rows; ++i) {
                    cells[i * cols + target] = cells[i * cols + col];
                }
                ++target;
            }

        }
        // The freed columns on the right are filled with a random column in new-column mode and
        // emptied otherwise.
        for (col = target; col < cols; ++col) {
            for (i = 0; i < rows; ++i) {
                cells[i * cols + col] = (mode == MODE_NEW_COLUMN) ? 
                                                nextRandom(colorCount) + 1 : 0;
            }
        }

        finishRound();
    }

    /**
     * Only the arrow directions auto-repeat; holding FIRE does not select or explode again.
     */
    protected final void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.DOWN:
            keyPressed(keyCode);
        }
    }


    // Sound naming constants
    private static final int WAV_SILENCE = 0;
    /**
     * Sound identifiers passed to playSound; each non-silent one maps to a WAV resource there.
     */
    private static final int WAV_BANG = 1;
    private static final int WAV_UNDO = 2;
    private static final int WAV_SHUFFLE = 3;
    private static final int WAV_WIN = 4;
    private static final int WAV_LOST = 5;

    /**
     * Does nothing while sound is off. When a different sound is asked for, the old player is
     * closed and a new one is created, realized and prefetched from the resource. Load errors are
     * ignored, which leaves player null and keeps the game silent for that call.
     */
    private void playSound(int nextSound) {
        if (!options.sound) {
            return;
        } else if (currentSound != nextSound) {
            currentSound = WAV_SILENCE;
            if (player != null) {
                player.close();
                player = null;
            }

            try {
                String soundFile;
                switch (nextSound) {
                case WAV_BANG:
                    soundFile = "/bang.wav";
                    break;
                case WAV_UNDO:
                    soundFile = "/undo.wav";
                    break;
                case WAV_SHUFFLE:
                    soundFile = "/start.wav";
                    break;
                case WAV_WIN:
                    soundFile = "/win.wav";
                    break;
                case WAV_LOST:
                    soundFile = "/lost.wav";
                    break;
                default:
                    soundFile = "";
                }
                player = Manager.createPlayer(this.getClass().getResourceAsStream(soundFile), 
                                              "audio/x-wav");
                player.realize();
                player.prefetch();
                currentSound = nextSound;
            } catch (Exception ex) {
            }
        }

        // A clip that is still playing is rewound to the start so the new request is heard from
        // the beginning.
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.setMediaTime(0);
                }
                player.start();
            } catch (MediaException mex) {
            }

        }
    }

    /**
     * Selects the group under the cursor and returns true when it has at least two cells. The
     * count becomes the group's score n * (n - 1); five cells, for example, give 20. A single cell
     * stays negated, so callers unmark it when false is returned; an empty cell selects nothing.
     */
    private boolean selectAtCursor() {
        boolean result = false;

        pivotValue = cells[cursorRow * cols + cursorCol];
        selectedCount = 0;
        if (pivotValue != 0) {
            selectGroup(cursorCol, cursorRow);
            if (selectedCount > 1) { // обсчёт
                selectedCount *= selectedCount - 1;
                phase = 2; //SELECTED;
                result = true;
            }
        }
        return result;
    }

    /**
     * Tap handler. Taps outside the board and taps while cells are blanked are ignored.
     */
    protected final void pointerPressed(int x, int y) {
        int col = (x - boardX) / cellWidth;
        int row = (y - boardY) / cellHeight;

        cursorVisible = false;
        if (col >= 0 && col < cols && row >= 0 && row < rows) { //правильный
            if (stage == 2)
                    return;
            // On the splash screen a tap starts a new game with no undo. On the game-over message
            // it starts a new game whose snapshot still allows returning to the last board.
            if (phase == 1/*READ_HINT*/) {
                if (stage == 1) 
                    resetAndPlay();
                    else 
                    saveAndReshuffle();
                return;
            }
            cursorCol = col;
            cursorRow = row;
            // A tap inside the selected group removes it. Any other tap clears the selection and
            // selects the group under the finger, if it has two or more cells.
            if ((phase == 2 /*SELECTED*/) 
                && (cells[cursorRow * cols + cursorCol] < 0)) {
                explodeSelection();
                repaint();
                serviceRepaints();
            } else {
                phase = 0;
                unmarkSelection();
                if (!selectAtCursor()) {
                    unmarkSelection();
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * In one-click mode, the press selects the group and the release removes it when it lands
     * inside the group; a release elsewhere only clears the selection.
     */
    protected final void pointerReleased(int x, int y) {
        int col = (x - boardX) / cellWidth;
        int row = (y - boardY) / cellHeight;

        cursorVisible = false;
        if (col >= 0 && col < cols && row >= 0 && row < rows) { //правильный
            if (stage == 2) 
                return;

            cursorCol = col;
            cursorRow = row;
            if ((phase == 2 /*SELECTED*/) && options.oneClick) {
                if (cells[cursorRow * cols + cursorCol] < 0) {
                    explodeSelection();
                } else {
                    phase = 0;
                    unmarkSelection();
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * With the clap option set, the removed cells are shown blank for 100 ms before the board
     * collapses.
     */
    private void explodeSelection() {
        // заставка взрыва блоков замедление
        playSound(WAV_BANG);
        if (options.clap) {
        stage = 2;
        repaint();
        serviceRepaints();

        try {
            Thread.sleep(100);
        } catch (InterruptedException ie) {
    }
        }
        phase = 0;
        stage = 0;
        collapseColumns();
    }

    /**
     * Saves the current board, cursor, score and settings before reshuffling, so undo can bring
     * back the previous game.
     */
    private void saveAndReshuffle() {
        int i = cols * rows - 1;

        for (; i >= 0; --i) {
            backup[i] = Math.abs(cells[i]);
        }
        savedCursorX = cursorCol;
        savedCursorY = cursorRow;
        savedScore = score;
        savedMode = mode;
        savedColorCount = colorCount;

        reshuffle();

        phase = 0;
    }

    /**
     * Starts the first game from the splash screen; savedScore -1 means there is nothing to undo
     * yet.
     */
    private void resetAndPlay() {
        reshuffle();
        savedScore = -1;
        stage = 0;        
        phase = 0;
        repaint();
    }

    /**
     * Key handler. A key on a message screen starts a new game, and keys are ignored while cells
     * are blanked. Arrow keys move the cursor, and FIRE selects or removes a group.
     */
    public final void keyPressed(int keyCode) {
        cursorVisible = true;
        if (stage == 2)
            return;
        if (phase == 1 /*READ_HINT*/) {
            if (stage == 1) 
                resetAndPlay();
                else 
                saveAndReshuffle();

            return;
        }

        int action = getGameAction(keyCode);

        // With a group selected, FIRE removes it; any other key clears the selection and then goes
        // on to its normal action.
        if (phase == 2 /*SELECTED*/) {
            if (action == Canvas.FIRE) {
                explodeSelection();
                repaint();
                return;
            }
            phase = 0;//PLAY_HINT;
            unmarkSelection();
            repaint();
        }

        switch (action) {
        case Canvas.UP:
            --cursorRow;
            break;
        case Canvas.DOWN:
            ++cursorRow;
            break;
        case Canvas.LEFT:
            --cursorCol;
            break;
        case Canvas.RIGHT:
            ++cursorCol;
            break;
        // In one-click mode a valid group is removed at once; otherwise it stays selected until
        // the next FIRE.
        case Canvas.FIRE:
            // блок помеченнный серым и для него взрыв
            if (selectAtCursor()) {
                if (options.oneClick) {
                    explodeSelection();
                }
            } else {
                unmarkSelection();
            }
            repaint();
            return;
        }
        // Moves change the cursor by one step at a time, so checking equality with cols and rows
        // is enough to clamp it.
        if (cursorCol < 0) {
            cursorCol = 0;
        }
        if (cursorRow < 0) {
            cursorRow = 0;
        }
        if (cursorCol == cols) {
            cursorCol = cols - 1;
        }
        if (cursorRow == rows) {
            cursorRow = rows - 1;
        }
        // Repaints a 4x4-cell area starting one cell above and left of the new cursor, which also
        // covers the neighbouring cell the cursor just left.
        int redrawX = (cursorCol - 1) * cellWidth;
        if (redrawX < 0) {
            redrawX = 0;
        }
        int redrawY = (cursorRow - 1) * cellHeight;
        if (redrawY < 0) {
            redrawY = 0;
        }
        repaint(boardX + redrawX
                , boardY + redrawY
                , cellWidth * 4, cellHeight * 4);
    }


    /**
     * Dispatches menu commands by the number stored in each GameCommand.
     */
    public final void commandAction(Command command, Displayable displayable) {
	
        int id = ((GameCommand) command).commandId;
        switch (id) {
        case 7: 
            HelpScreen.showHelp(Display.getDisplay(this.midlet));
            break;
        case 5:
            repaint();
            serviceRepaints();
            // A savedScore of -1 means no snapshot is available, for example at the start or after
            // a finished game.
            if (savedScore == -1) 
                return;
            playSound(WAV_UNDO);
            for (int i = cols * rows - 1; i >= 0; --i) {
                cells[i] = Math.abs(backup[i]);
            }
            score = savedScore;
            savedScore = -1;

            cursorCol = savedCursorX;
            cursorRow = savedCursorY;
            mode = savedMode;
            colorCount = savedColorCount;
            phase = 0;
            // Without one-click, the group under the cursor is selected again so that the next
            // FIRE repeats the removal. A single cell there is unmarked again.
            if (!options.oneClick && !selectAtCursor()) {
                unmarkSelection();
            }
            // After undoing a new game started from the result message, the restored board has no
            // moves, so the result is shown again.
            finishRound();
            repaint();
            break;
        case 0:
            AboutScreen.showAbout(Display.getDisplay(this.midlet));
            break;
        case 1:
            this.midlet.notifyDestroyed();
            break;
        // Clears all nine best-score slots and writes them out at once.
        case 6:
            for (int i = 0; i < 9; i++) {
            	bestScores[i] = 0;	
	    }
	    saveRecords();
            break;
        case 4:
            if (stage == 1)
                resetAndPlay();
            else
                saveAndReshuffle();
            break;
        case 2:
            Display.getDisplay(this.midlet).setCurrent(options);
            break;
        }
    }

    // Предопределения
    private static final int MODE_NEW_COLUMN = 2;

    private static final int MODE_NEW_BLOCKS = 1;

    /**
     * Starts every slot at 0, then reads record 1 of the "Score1" store, creating the store if
     * needed. Any read error, including a missing record in a new store, leaves the remaining
     * slots at 0.
     */
    private void loadRecords() {
        for (int i = 0; i < 9; ++i) {
            bestScores[i] = 0;
        }
        try {
            this.recordStore = RecordStore.openRecordStore("Score1", true);
            try {
                byte[] b = this.recordStore.getRecord(1);
                if (b.length <= 0) {
                    throw new RecordStoreException();
                }

                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(b));
                // Skips the leading flag that saveRecords writes before the nine scores.
                stream.readBoolean();
                for (int i = 0; i < 9; ++i) {
                    bestScores[i] = stream.readInt();
               
                }
            } catch (RecordStoreException ex) {

    } catch (IOException ex) {

        }
        }
 catch (RecordStoreException e) {
            // With no store, saveRecords skips writing, so best scores last only for this run.
            recordStore = null;
        }
    }

    /**
     * Writes a boolean flag followed by the nine scores as record 1. Errors are ignored, so a
     * failed write leaves the stored scores as they were.
     */
    private void saveRecords() {
        if (this.recordStore != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(b);
            try {
                stream.writeBoolean(true);
		for (int i = 0; i < 9; ++i) {
                    stream.writeInt(bestScores[i]);
                }
                byte[] data = b.toByteArray();
                try {
                    // Overwrites record 1; if that record does not exist yet, the data is added as
                    // a new record instead.
                    this.recordStore.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException ex) {
                    try {
                        this.recordStore.addRecord(data, 0, data.length);
                    } catch (RecordStoreException ex1) {
                    }
                } catch (RecordStoreException ex) {
                }
            } catch (IOException ex) {
            }
        }
    }

}
