/*
 * Draws and drives a chess game on a canvas. The constructor sizes a square grid and pre-renders
 * the piece images. Key presses move a cursor and pick a from-square and a to-square, and tryMove
 * plays the player's move from the generated legal list before the position is handed to the
 * engine. onMoves receives the engine's answer, plays it, regenerates the legal moves and detects
 * the end of the game. Painting reads boardCells, a copy of the position that refreshPosition
 * renews after each change. startGame must run before any key, move or difficulty call, because
 * those use engine, position and legalMoves.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessBoard implements Runnable, MoveListener {

    /**
     * The board side is capped at this many pixels in each direction before it is divided into
     * squares.
     */
    private static final int MAX_BOARD_PIXELS = 240;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int boardWidth;
    private int boardHeight;
    private final MobChessMIDlet midlet;
    private final Strings strings;
    private final Canvas canvas;
    /**
     * Set by pauseGame and cleared by resumeGame; onBackPressed reads it so that it does not pause
     * twice.
     */
    private volatile boolean paused = false;
    /**
     * Set when onMoves finds checkmate or stalemate and cleared by restartGame; the menu uses it
     * to drop its Continue entry.
     */
    private boolean gameOver = false;
    static final int ACTION_ONE = 1;
    static final int ACTION_TWO = 2;
    static final int ACTION_FOUR = 4;
    static final int ACTION_SIX = 6;
    static final int ACTION_NINE = 9;
    static final int ACTION_SEVEN = 7;
    static final int ACTION_EIGHT = 8;
    static final int ACTION_TEN = 10;
    static final int ACTION_ELEVEN = 11;
    static final int ACTION_ZERO = 0;
    static final int ACTION_THREE = 3;
    static final int ACTION_ONE_ALT = 1;
    static final int ACTION_TWO_ALT = 2;
    static final int ACTION_FOUR_ALT = 4;
    static final int ACTION_FIVE = 5;
    private int squareFlip = 4;
    private int squareSize;
    private int squareHeight;
    private int pieceWidth;
    private int pieceHeight;
    private int pieceOffsetX;
    private int pieceOffsetY;
    private int originX;
    private int originY;
    /**
     * Each array holds twelve piece images, pre-filled with the light or the dark square colour;
     * indexes 0..5 and 6..11 belong to the two sides, as paintBoard maps them.
     */
    private Image[] lightPieceImages;
    private Image[] darkPieceImages;
    private boolean flipped = false;
    private int lightSquareColor = 0xE4F3F2;
    private int darkSquareColor = 0x77A8B0;
    private int reservedValue;
    private int selectColor = 0x000000;
    private int cursorColor = 0x0000FF;
    private int backgroundColor = 0xFFFFFF;
    /**
     * The cursor and the selection are kept in screen rows and columns (row 0 at the top), not in
     * board ranks; a cursorRank of -1 hides the cursor.
     */
    private int cursorRank = 4;
    private int cursorFile = 4;
    private int selectRank;
    private int selectFile;
    /**
     * Board index of the selected piece, or -1 when nothing is selected.
     */
    private int selectedSquare = -1;
    private Engine engine = null;
    private Board position = null;
    /**
     * Snapshot of position.board in rank*16+file layout, of which only files 0..7 in each 16-cell
     * row are read; refreshPosition copies it and painting uses it.
     */
    private byte[] boardCells = new byte[128];
    private MoveGenerator generator = null;
    private TokenPool legalMoves = null;
    /**
     * Statistics of the last finished engine search, set in onMoves and shown by describeLastMove.
     */
    int score;
    long time;
    int depth;
    long nodes;

    public ChessBoard(MobChessMIDlet midlet, Strings strings, Canvas canvas) {
        this.midlet = midlet;
        this.strings = strings;
        this.canvas = canvas;
        this.boardWidth = (canvas.getWidth() < MAX_BOARD_PIXELS) ? canvas.getWidth() : MAX_BOARD_PIXELS;
        this.boardHeight = (canvas.getHeight() < MAX_BOARD_PIXELS) ? canvas.getHeight() : MAX_BOARD_PIXELS;
        this.squareSize = this.boardWidth / 8;
        this.squareHeight = this.boardHeight / 8;
        // Keeping the smaller of the two cell sides makes the squares square. Example: a 176x208
        // canvas gives 22 and 26, both become 22, originX is (176-176)/2 = 0, and the board
        // shrinks to 176x176 drawn from the top of the screen.
        if (this.squareSize > this.squareHeight) {
            this.squareSize = this.squareHeight;
        } else {
            this.squareHeight = this.squareSize;
        }
        // Centres the board horizontally using the width before shrinking; vertically the board
        // stays at the top.
        this.originX = (this.boardWidth - this.squareSize * 8) / 2;
        this.originY = 0;
        this.boardWidth = this.squareSize * 8;
        this.boardHeight = this.squareHeight * 8;
        try {
            Image sourceImage;
            // The sprite sheet is chosen by square size so that the pieces fit inside a square.
            if ((this.squareSize < 20) || (this.squareHeight < 20)) {
                sourceImage = Image.createImage("/icons/Elegant14X14.png");
            } else if ((this.squareSize < 26) || (this.squareHeight < 26)) {
                sourceImage = Image.createImage("/icons/report20X20.png");
            } else {
                sourceImage = Image.createImage("/icons/Elegant26X26.png");
            }
            // The sheet holds twelve pieces side by side, so each piece is a twelfth of the
            // sheet's width; the offsets centre a piece within its square.
            this.pieceWidth = sourceImage.getWidth() / 12;
            this.pieceHeight = sourceImage.getHeight();
            this.pieceOffsetX = (this.squareSize - this.pieceWidth) / 2;
            this.pieceOffsetY = (this.squareHeight - this.pieceHeight) / 2;
            this.lightPieceImages = new Image[12];
            this.darkPieceImages = new Image[12];
            // Each piece is drawn twice onto a solid square colour, shifting the sheet left by i
            // piece widths so that only piece i lands in the small image; drawing the board then
            // needs no transparency.
            for (int i = 0; i < 12; i++) {
                this.lightPieceImages[i] =
                        Image.createImage(this.pieceWidth, this.pieceHeight);
                this.darkPieceImages[i] =
                        Image.createImage(this.pieceWidth, this.pieceHeight);
                Graphics g = this.lightPieceImages[i].getGraphics();
                g.setColor(this.lightSquareColor);
                g.fillRect(0, 0, this.pieceWidth, this.pieceHeight);
                g.drawImage(sourceImage, -i * this.pieceWidth, 0,
                        Graphics.TOP | Graphics.LEFT);
                g = this.darkPieceImages[i].getGraphics();
                g.setColor(this.darkSquareColor);
                g.fillRect(0, 0, this.pieceWidth, this.pieceHeight);
                g.drawImage(sourceImage, -i * this.pieceWidth, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
        } catch (IOException e) {
        }
    }

    boolean isGameOver() {
        return gameOver;
    }

    /**
     * Repaints only when the orientation actually changes.
     */
    public void setFlipped(boolean flipped) {
        if (this.flipped != flipped) {
            this.flipped = flipped;
            this.canvas.repaint();
        }
    }

    /**
     * FIRE either interrupts the engine or runs the select-and-move cycle; other keys move the
     * cursor with wrap-around, but only while the engine is idle.
     */
    public void onKeyAction(int keyCode) {
        // number keys are kept as they are, all other keys map to game actions
        switch (keyCode) {
            // Digits 0, 1, 3, 7 and 9 stay raw so that they can act as diagonals and undo below;
            // every other key, the remaining digits included, goes through getGameAction.
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                break;
            default:
                keyCode = this.canvas.getGameAction(keyCode);
        }
        if (keyCode == Canvas.FIRE) {
            if (isThinking()) {
                interruptThinking();
            } else {
                // Converts the screen cursor to a board index. Example: unflipped, cursor (4,4)
                // gives (7-4)*16+4 = 52; flipped, it gives 4*16+(7-4) = 67.
                int toPos = ((flipped) ? cursorRank : 7 - cursorRank) * 16
                        + ((flipped) ? 7 - cursorFile : cursorFile);
                // The first FIRE selects only a piece of the side to move; empty squares and enemy
                // pieces are silently ignored.
                if (selectedSquare < 0) {
                    byte piece = position.board[toPos];
                    // bit 0x10 and bit 8 mark the pieces of the two sides
                    if (((piece & Board.WHITE_FLAG) != 0
                            && position.sideToMove == 0)
                            || ((piece & Board.BLACK_FLAG) != 0
                            && position.sideToMove != 0)) {
                        selectedSquare = toPos;
                        selectRank = cursorRank;
                        selectFile = cursorFile;
                        // serviceRepaints after repaint makes the frame paint before the method
                        // goes on.
                        if (canvas.isShown()) {
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                    }
                } else if (selectedSquare == toPos) {
                    selectedSquare = -1;
                    canvas.repaint();
                    canvas.serviceRepaints();
                } else if (tryMove(selectedSquare, toPos)) {
                    cursorRank = -1;
                    selectedSquare = -1;
                    // Painting finishes before think is called, so the player's move is shown
                    // while the engine works.
                    canvas.repaint();
                    canvas.serviceRepaints();
                    engine.think(this.position, this);
                } else {
                    selectedSquare = -1;
                    canvas.repaint();
                    canvas.serviceRepaints();
                    Alert alert = new Alert(null,
                            strings.getString(Strings.INVALID_MOVE),
                            null, AlertType.ERROR);
                    alert.setTimeout(3000);
                    Display.getDisplay(midlet).setCurrent(alert, canvas);
                }
            }
        } else if (!isThinking()) {
            boolean update = true;
            switch (keyCode) {
                // Digit 1 moves up-left, 3 up-right, 7 down-left and 9 down-right; in screen rows,
                // moving up lowers cursorRank.
                case Canvas.KEY_NUM1:
                    if (--cursorFile < 0) {
                        cursorFile = 7;
                    }
                    // falls through: also moves up
                case Canvas.UP:
                    if (--cursorRank < 0) {
                        cursorRank = 7;
                    }
                    break;
                case Canvas.LEFT:
                    if (--cursorFile < 0) {
                        cursorFile = 7;
                    }
                    break;
                case Canvas.RIGHT:
                    if (++cursorFile > 7) {
                        cursorFile = 0;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    if (--cursorFile < 0) {
                        cursorFile = 7;
                    }
                    // falls through: also moves down
                case Canvas.DOWN:
                    if (++cursorRank > 7) {
                        cursorRank = 0;
                    }
                    break;
                // Digit 0 takes back the last pair of moves.
                case Canvas.KEY_NUM0:
                    undoMove();
                    break;
                case Canvas.KEY_NUM3:
                    if (++cursorFile > 7) {
                        cursorFile = 0;
                    }
                    if (--cursorRank < 0) {
                        cursorRank = 7;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (++cursorFile > 7) {
                        cursorFile = 0;
                    }
                    if (++cursorRank > 7) {
                        cursorRank = 0;
                    }
                    break;
                // Unhandled keys skip the repaint.
                default:
                    update = false;
                    break;
            }
            if (update && canvas.isShown()) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }

    public void onKeyRelease(int keyCode) {
    }

    /**
     * Pauses at most once, then opens the menu; gameOver decides whether Continue stays in it.
     */
    public void onBackPressed() {
        if (!this.paused) {
            this.pauseGame();
        }
        this.midlet.showMenuFromGame(this.gameOver);
    }

    /**
     * Squares with an odd column+row use the dark colour, so the top-left square (0,0) is light.
     */
    private void drawSquare(Graphics g, int column, int row) {
        if (((column + row) % 2) != 0) {
            g.setColor(this.darkSquareColor);
        } else {
            g.setColor(this.lightSquareColor);
        }
        g.fillRect(column * this.squareSize + this.originX,
                row * this.squareHeight + this.originY,
                this.squareSize, this.squareHeight);
    }

    /**
     * Picks the image pre-filled with this square's colour, so the area around the piece matches
     * the square; pieceOffsetX and pieceOffsetY centre the piece.
     */
    private void drawPiece(Graphics g, int column, int row, int piece) {
        if (((column + row) % 2) != 0) {
            g.setColor(this.darkSquareColor);
            g.drawImage(this.darkPieceImages[piece],
                    column * this.squareSize + this.pieceOffsetX + this.originX,
                    row * this.squareHeight + this.pieceOffsetY + this.originY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(this.lightSquareColor);
            g.drawImage(this.lightPieceImages[piece],
                    column * this.squareSize + this.pieceOffsetX + this.originX,
                    row * this.squareHeight + this.pieceOffsetY + this.originY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a one-pixel outline inside the square at screen row rank and column file; negative
     * values draw nothing, which is how a hidden cursor is skipped.
     */
    public void drawCursor(Graphics g, int rank, int file, int color) {
        if (rank >= 0 && file >= 0) {
            g.setColor(color);
            g.drawRect(file * this.squareSize + this.originX,
                    rank * this.squareHeight + this.originY,
                    this.squareSize - 1, this.squareHeight - 1);
        }
    }

    public void paintBoard(Graphics g) {
        this.fillBackground(g);
        for (int column = 0; column < 8; column++) {
            for (int row = 0; row < 8; row++) {
                drawSquare(g, column, row);
                if (this.position != null) {
                    // Unflipped, screen row 0 shows board row 7, so row 0 of the board sits at the
                    // bottom; flipped, both rows and columns are mirrored. Example: unflipped row
                    // 0, column 0 reads cell 112.
                    int index = (!flipped)
                            ? 16 * (7 - row) + column
                            : 16 * row + (7 - column);
                    byte piece = boardCells[index];
                    int pieceIndex = -1;
                    // the low three bits hold the piece type, images 0..5 and 6..11 belong to the two sides
                    if ((piece & Board.WHITE_FLAG) != 0) {
                        pieceIndex = (piece & Board.PIECE_MASK) - 1;
                    } else if ((piece & Board.BLACK_FLAG) != 0) {
                        pieceIndex = (piece & Board.PIECE_MASK) - 1 + 6;
                    }
                    // Cells with neither side flag are empty and leave the bare square.
                    if (pieceIndex >= 0) {
                        drawPiece(g, column, row, pieceIndex);
                    }
                }
            }
        }
        // While the engine is thinking, neither the cursor nor the selection is drawn.
        if (!isThinking()) {
            drawCursor(g, cursorRank, cursorFile, this.cursorColor);
            if (selectedSquare >= 0) {
                drawCursor(g, selectRank, selectFile, this.selectColor);
            }
        }
    }

    private void drawMessage(Graphics g, int color, String str1, String str2,
            String str3, String str4) {
        fillBackground(g);
        g.setColor(color);
        g.setFont(FONT);
        int lineHeight = FONT.getHeight();
        int y = (this.boardHeight - 4 * lineHeight) / 2;
        int x = this.boardWidth / 2;
        int flags = Graphics.TOP | Graphics.HCENTER;
        g.drawString(str1, x, y, flags);
        g.drawString(str2, x, y + lineHeight, flags);
        g.drawString(str3, x, y + 2 * lineHeight, flags);
        if (str4 != null) {
            g.drawString(str4, x, y + 3 * lineHeight, flags);
        }
    }

    /**
     * Clears to the background colour only when the square grid leaves part of the canvas
     * uncovered; otherwise the squares paint every pixel of the board area.
     */
    private void fillBackground(Graphics g) {
        if ((this.boardWidth < this.canvas.getWidth())
                || (this.boardHeight < this.canvas.getHeight())) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    public void run() {
    }

    /**
     * Builds the engine, position and move generator, sets up the start position and generates the
     * player's legal moves. If memory runs out, all four references are reset to null and a
     * permanent alert is shown.
     */
    public synchronized void startGame() {
        try {
            this.engine = new Engine();
            this.position = new Board();
            this.generator = new MoveGenerator();
            // The engine is stopped while the position is set up and started again afterwards;
            // restartGame keeps the same order.
            this.engine.stop();
            this.position.setupStartPosition();
            this.engine.start();
            this.legalMoves = this.generator.getMoves(this.position);
            this.refreshPosition();
        } catch (OutOfMemoryError e) {
            this.engine = null;
            this.position = null;
            this.generator = null;
            this.legalMoves = null;
            Alert alert = new Alert(null, "Out of memory", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert, canvas);
        }
    }

    /**
     * Reuses the existing engine, position and generator, so startGame must have succeeded first.
     */
    public synchronized void restartGame() {
        this.engine.stop();
        this.gameOver = false;
        // A search stopped by the restart leaves the cursor hidden (row -1); the new game shows it.
        this.cursorRank = 4;
        this.position.setupStartPosition();
        if (this.legalMoves != null) {
            this.legalMoves.clearAll();
        }
        // A collection is requested after the old move list is cleared and before new moves are
        // generated.
        Runtime.getRuntime().gc();
        this.engine.start();
        this.legalMoves = this.generator.getMoves(this.position);
        this.refreshPosition();
    }

    public synchronized void pauseEngine() {
        this.engine.stop();
    }

    /**
     * Only sets the flag; unlike pauseEngine, it does not stop the engine.
     */
    public void pauseGame() {
        synchronized (this) {
            this.paused = true;
        }
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void resumeGame() {
        synchronized (this) {
            this.paused = false;
        }
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Refuses while the engine is busy. Otherwise it asks legalMoves for entries with this
     * from-square and to-square; when there is at least one, the entry at index 0 is played, the
     * list is cleared and the snapshot is refreshed.
     */
    public boolean tryMove(int from, int to) {
        if (!this.engine.isBusy()) {
            if (this.legalMoves.removeMatching(from, to, -1) >= 1) {
                this.position.makeMove(this.legalMoves.tokenAt(0));
                this.legalMoves.clearAll();
                this.refreshPosition();
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the cursor and the selection and lets the engine search for the side to move; newGame
     * uses it when the engine plays first.
     */
    public boolean letEngineMove() {
        if (!this.engine.isBusy()) {
            this.cursorRank = -1;
            this.selectedSquare = -1;
            this.legalMoves.clearAll();
            this.engine.think(this.position, this);
            return true;
        }
        return true;
    }

    public boolean isThinking() {
        return this.engine.isBusy();
    }

    public void interruptThinking() {
        engine.interrupt();
    }

    /**
     * Levels 0, 1 and 2 give time limits of 3000, 10000 and 30000, and any other level gives 5000;
     * depth is always 99. These locals shadow the time and depth fields, which stay unchanged.
     */
    public void setDifficulty(byte level) {
        int time = 5000;
        int depth = 99;
        switch (level) {
            case 0:
                time = 3000;
                break;
            case 1:
                time = 10000;
                break;
            case 2:
                time = 30000;
                break;
        }
        this.engine.setLimits(0, time, depth);
    }

    /**
     * Acts only on a finished search. The best move moves[0] is played unless it is a null move,
     * the cursor jumps to its target, new legal moves are generated for the player, and the end of
     * the game is checked.
     */
    public void onMoves(Move[] moves, int score, long time, int depth,
            int nodes, boolean finished) {
        if (finished) {
            this.score = score;
            this.time = time;
            this.depth = depth;
            this.nodes = nodes;
            this.cursorRank = 4;
            this.cursorFile = 4;
            if (!moves[0].isNullMove()) {
                position.makeMove(moves[0]);
                // Example: target 52 gives rank 7-(52/16 & 7) = 4 and file 52 & 7 = 4; flipped,
                // both become 7-4 = 3.
                this.cursorRank = 7 - (moves[0].to / 16 & 7);
                this.cursorFile = moves[0].to & 7;
                if (this.flipped) {
                    this.cursorRank = 7 - this.cursorRank;
                    this.cursorFile = 7 - this.cursorFile;
                }
            }
            this.legalMoves = generator.getMoves(this.position);
            this.refreshPosition();
            short reason = 0;
            // A score of 10000 gives the lost-by-checkmate message and -10000 the won message;
            // otherwise an empty legal list means stalemate. A reason of 0 means the game
            // continues.
            if (score == 10000) {
                reason = Strings.CHECKMATE_LOST;
            } else if (score == -10000) {
                reason = Strings.CHECKMATE_WON;
            } else if (this.legalMoves.peekFirst() == null) {
                reason = Strings.STALEMATE;
            }
            if (reason != 0) {
                this.gameOver = true;
                Alert alert = new Alert(this.strings.getString(Strings.GAME_OVER),
                        this.strings.getString(reason),
                        null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(this.midlet).setCurrent(alert, this.canvas);
            }
        }
    }

    /**
     * Copies all 128 cells so that painting reads a stable snapshot; repaint only schedules the
     * paint.
     */
    void refreshPosition() {
        for (int i = 0; i < 128; i++) {
            this.boardCells[i] = position.board[i];
        }
        this.canvas.repaint();
    }

    /**
     * Takes back two plies, the engine's reply and the player's move, so the player is to move
     * again, then regenerates the legal moves.
     */
    void undoMove() {
        this.position.undoMove();
        this.position.undoMove();
        this.legalMoves = this.generator.getMoves(this.position);
        this.refreshPosition();
    }

    /**
     * Returns an empty string before the first move; otherwise it returns the stored search
     * statistics.
     */
    String describeLastMove() {
        String info = "";
        if (this.position.ply > 0) {
            info = "Last move info:\n" + "Depth=" + this.depth + "\n"
                    + "score=" + this.score + "\n" + "time="
                    + this.time + "\n" + "nodes="
                    + this.nodes;
        }
        return info;
    }
}
