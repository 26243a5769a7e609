/*
 * Checks the board canvas's cursor keys, move entry, alerts, special moves, take-back, pausing to
 * the menu and platform pause and resume. Every step goes through Host, which sends keys on the
 * host's event thread and reads the board's private fields by reflection. Squares are 0x88 numbers
 * that Host.fireAt turns into cursor rows and columns for the current orientation. Most tests
 * start a new game and let a flipped game's opening engine move be played first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The board canvas's keys and outcomes, on the canvas that the MIDlet picks: here BoardCanvas,
 * with the FullCanvas stand-in on the class path; GameCanvas in GameScreenIT.
 */
public class GameScreenTest {

    private static int cursor(String name) {
        return ((Integer) Host.field(Host.board(), name)).intValue();
    }

    /**
     * Returns the live array the canvas draws, so a snapshot must be cloned.
     */
    private static byte[] shown() {
        return (byte[]) Host.field(Host.board(), "boardCells");
    }

    @Test
    public void arrowAndDiagonalKeysMoveCursorAndWrap() {
        Canvas canvas = Host.newGame().getCanvas();
        int[][] keys = {{canvas.getKeyCode(Canvas.UP), -1, 0}, {canvas.getKeyCode(Canvas.DOWN), 1, 0},
                {canvas.getKeyCode(Canvas.LEFT), 0, -1}, {canvas.getKeyCode(Canvas.RIGHT), 0, 1},
                {Canvas.KEY_NUM1, -1, -1}, {Canvas.KEY_NUM3, -1, 1},
                {Canvas.KEY_NUM7, 1, -1}, {Canvas.KEY_NUM9, 1, 1}};
        // Each key is pressed eight times, so the cursor crosses every edge and wraps back.
        for (int k = 0; k < keys.length; k++) {
            for (int i = 0; i < 8; i++) {
                int row = cursor("cursorRank");
                int column = cursor("cursorFile");
                Host.key(keys[k][0]);
                // Adding 8 keeps the left operand non-negative, e.g. row 0 with UP gives (0 - 1 +
                // 8) % 8 = 7.
                assertEquals((row + keys[k][1] + 8) % 8, cursor("cursorRank"));
                assertEquals((column + keys[k][2] + 8) % 8, cursor("cursorFile"));
            }
        }
    }

    @Test
    public void fireSelectsDropsAndPlaysThenEngineAnswers() {
        ChessBoard board = Host.newGame();
        int ply = Host.position().ply;
        Move move = Host.firstLegalMove();
        Host.fireAt(0x44);
        assertEquals("an empty square", -1, cursor("selectedSquare"));
        Host.fireAt(move.from);
        assertEquals(move.from, cursor("selectedSquare"));
        // The cursor still rests on the selected square, so fire there drops the selection.
        Host.key(Host.fireKey());
        assertEquals(-1, cursor("selectedSquare"));
        byte piece = shown()[move.from];
        Host.fireAt(move.from);
        Host.fireAt(move.to);
        assertEquals(piece, shown()[move.to]);
        // The shown board already has the player's move before the engine replies.
        assertEquals(0, shown()[move.from]);
        assertTrue(board.isThinking());
        Host.answerNow();
        assertEquals(ply + 2, Host.position().ply);
    }

    @Test
    public void illegalTargetShowsAlertThenBoard() {
        ChessBoard board = Host.newGame();
        boolean white = Host.position().sideToMove == 0;
        // A pawn cannot go three ranks forward, whichever side the player has.
        Host.fireAt(white ? 0x14 : 0x64);
        Host.fireAt(white ? 0x44 : 0x34);
        assertEquals("Invalid move!", ((Alert) Host.current()).getString());
        assertEquals(-1, cursor("selectedSquare"));
        assertFalse(board.isThinking());
        Host.pause(3500);
        // After the pause the alert is gone and the board is shown again.
        assertEquals(board.getCanvas(), Host.current());
    }

    @Test
    public void castlingEnPassantAndPromotionToQueen() {
        Host.newGame();
        // A FEN cut short after a field is refused.
        assertFalse(Host.position().loadFen("r3k2r/8/8/8/8/8/8/R3K2R"));
        assertFalse(Host.position().loadFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq"));
        Host.load("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        Host.fireAt(0x04);
        Host.fireAt(0x06);
        // Castling short moves the king two files and the rook from 0x07 to 0x05 in one step.
        assertEquals(Board.WHITE_KING_CODE, shown()[0x06]);
        assertEquals(Board.WHITE_ROOK_CODE, shown()[0x05]);
        assertEquals(0, shown()[0x07]);
        Host.answerNow();

        Host.newGame();
        Host.load("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        Move push = new Move();
        push.from = 0x63;
        push.to = 0x43;
        push.flags = Board.PAWN;
        // The engine's double step, reported as the engine reports it.
        Host.board().onMoves(new Move[] {push}, 0, 0, 1, 1, true);
        Board position = Host.position();
        // The double step leaves the square it passed over as the en passant target.
        assertEquals(0x53, position.enPassantSquare);
        Host.fireAt(0x44);
        // The pawn on 0x44 takes en passant on 0x53, and the passed pawn disappears from 0x43.
        Host.fireAt(0x53);
        assertEquals(Board.WHITE_PAWN, shown()[0x53]);
        assertEquals(0, shown()[0x43]);
        Host.answerNow();
        // The push sits at undo entry 0, so the player's capture is entry 1.
        assertTrue(position.undoStack[1].isCapture());
        Host.key(Canvas.KEY_NUM0);
        // Key 0 takes back the reply and the capture, which brings back the en passant target.
        assertEquals(0x53, position.enPassantSquare);

        Host.newGame();
        Host.load("8/4P3/8/8/8/8/k7/4K3 w - - 0 1");
        Host.fireAt(0x64);
        Host.fireAt(0x74);
        // Promotion with the cursor always gives a queen.
        assertEquals(Board.QUEEN, shown()[0x74] & Board.PIECE_MASK);
        Host.answerNow();
        assertFalse(position.undoStack[0].isCapture());
        // The engine's answer gave black no queen.
        assertEquals(0, position.pieceCountFor(1, Board.QUEEN));
    }

    @Test
    public void keyZeroTakesBackReplyAndMove() {
        Host.newGame();
        Board position = Host.position();
        int ply = position.ply;
        byte[] before = (byte[]) shown().clone();
        Move move = Host.firstLegalMove();
        Host.play(move.from, move.to);
        assertEquals(ply + 2, position.ply);
        Host.key(Canvas.KEY_NUM0);
        assertEquals(ply, position.ply);
        // Take-back restores the shown cells exactly, and the same first legal move is offered
        // again.
        assertArrayEquals(before, shown());
        assertEquals(move.from, Host.firstLegalMove().from);
    }

    @Test
    public void backPausesToMenuAndContinueReturnsUntilGameIsOver() {
        ChessBoard board = Host.newGame();
        boolean commandBack = board.getCanvas() instanceof GameCanvas;
        // GameCanvas leaves via a Back command, and the full-screen canvas via any of these soft
        // keys.
        int[] softKeys = commandBack ? new int[] {0} : new int[] {-6, -7, -5};
        for (int i = 0; i < softKeys.length; i++) {
            if (commandBack) {
                Host.back();
            } else {
                Host.key(softKeys[i]);
            }
            MainMenu menu = (MainMenu) Host.current();
            assertTrue(board.isPaused());
            assertEquals("Continue", menu.getString(menu.getSelectedIndex()));
            Host.choose("Continue");
            assertEquals(board.getCanvas(), Host.current());
        }
        Host.load("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
        Host.play(0x00, 0x70);
        // Once the game is over, the menu offers only a new game, and the next game brings
        // Continue back.
        assertEquals("New game", Host.menu().getString(0));
        Host.newGame();
        assertEquals("Continue", Host.menu().getString(0));
    }

    @Test
    public void newGameDuringSearchShowsCursorAndTakesFire() {
        ChessBoard board = Host.newGame();
        if (!((Boolean) Host.field(board, "flipped")).booleanValue()) {
            // The game after this one is unflipped, so nothing moves the cursor for the engine.
            Host.newGame();
        }
        Move move = Host.firstLegalMove();
        Host.fireAt(move.from);
        Host.fireAt(move.to);
        assertTrue(board.isThinking());
        Host.menu();
        Host.choose("New game");
        // The new game puts the cursor back, even though the old search had been running.
        assertEquals(4, cursor("cursorRank"));
        // Fire is taken at once, since the new game is not waiting for the old search.
        Host.fireAt(0x14);
        assertEquals(0x14, cursor("selectedSquare"));
    }

    @Test
    public void platformPauseAndResumeBringBackScreen() throws Exception {
        final ChessBoard board = Host.newGame();
        final MIDletAccess host = MIDletBridge.getMIDletAccess(Host.midlet());
        final boolean[] paused = new boolean[2];
        // On the event thread, before the host hides and shows the screen made current again.
        Host.onEventThread(new Runnable() {
            public void run() {
                try {
                    host.pauseApp();
                    host.startApp();
                    paused[0] = board.isPaused();
                    host.pauseApp();
                    paused[1] = board.isPaused();
                    host.startApp();
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
            }
        });
        assertFalse("resumed", paused[0]);
        assertTrue("paused", paused[1]);
        assertEquals(board.getCanvas(), Host.current());

        MainMenu menu = Host.menu();
        host.pauseApp();
        host.startApp();
        // Resuming over the menu keeps the menu on screen and the game paused.
        assertEquals(menu, Host.current());
        assertTrue(board.isPaused());
    }
}
