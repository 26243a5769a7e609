/*
 * Drives the engine through the board screen and checks the results. Replies must be legal, arrive
 * on time and leave the position as it was. Mate and stalemate must give the right scores and
 * alerts. The fire key may cut a search short or arrive during a report. Move lists must link
 * nodes correctly, and a paused engine must report nothing. Each test starts a game through Host
 * and waits for the worker to go idle before it asserts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The Engine as ChessBoard drives it, in the MIDlet started headless at the Easy level (3 s).
 */
public class EngineTest {

    /**
     * Plays the first of the player's legal moves with the cursor; the engine then thinks.
     */
    private static void playFirstMove(ChessBoard board) {
        Move first = Host.firstLegalMove();
        Host.fireAt(first.from);
        Host.fireAt(first.to);
        // The player's move counts as accepted only if the board is now waiting for the engine.
        assertTrue(board.isThinking());
    }

    private static String alertText() {
        // Valid only while an Alert is on screen; on any other screen the cast throws.
        return ((Alert) Host.current()).getString();
    }

    @Test
    public void playerMoveGetsLegalReplyWithinTimeAndSearchLeavesBoardAsFound() {
        ChessBoard board = Host.newGame();
        Board position = Host.position();
        // This is the ply after the player's move, and the reply's undo entry sits at this index.
        int ply = position.ply + 1;
        playFirstMove(board);
        // Snapshot of the shown cells after the player's move and before the reply, cloned because
        // the field is the array the board keeps drawing.
        byte[] before = (byte[]) ((byte[]) Host.field(board, "boardCells")).clone();
        Host.waitForEngine();
        // The Easy level's 3 s limit plus a margin for the last check and the report.
        assertTrue(board.time <= 3500);
        // Depth counts only finished iterations, so at least two must have finished within the
        // time.
        assertTrue(board.depth >= 2);
        assertEquals(ply + 1, position.ply);
        Move reply = new Move();
        reply.copyFrom(position.undoStack[ply]);
        position.undoMove();
        // If the search had left any change behind, undoing the reply alone would not restore the
        // snapshot.
        assertArrayEquals(before, position.board);
        assertTrue(new MoveGenerator().getMoves(position).removeMatching(reply.from, reply.to, -1) > 0);
    }

    @Test
    public void engineMatesInOneWithScore10000() {
        Host.newGame();
        // Black to move, with the rook going to 0x00 to mate at once.
        Host.load("r5k1/8/8/8/8/8/5PPP/6K1 b - - 0 1");
        Host.board().letEngineMove();
        Host.waitForEngine();
        assertEquals("Checkmate! You lost", alertText());
        // The side mated at ply 1 scores 1 - 1 - MATE = -MATE, and the root negates this to MATE.
        assertEquals(Engine.MATE, Host.board().score);
        assertEquals(Board.BLACK_ROOK_CODE, Host.position().board[0x00]);
    }

    @Test
    public void longerMateScoresLessAndEndsNoGame() {
        Host.newGame();
        // Here mate takes three plies: a rook check, the forced recapture, then the mate.
        Host.load("4r1k1/4rppp/8/8/8/8/5PPP/3R2K1 b - - 0 1");
        Host.board().letEngineMove();
        Host.waitForEngine();
        // A mate at ply 3 scores 3 - 1 - MATE = 2 - MATE for the mated side, and two negations
        // bring it to the root as MATE - 2.
        assertEquals(Engine.MATE - 2, Host.board().score);
        // A mate that is still ahead raises no alert, so the board stays on screen.
        assertEquals(Host.board().getCanvas(), Host.current());
        assertFalse(Host.board().isGameOver());
    }

    @Test
    public void playerMatingMoveWins() {
        Host.newGame();
        Host.load("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
        Host.fireAt(0x00);
        Host.fireAt(0x70);
        Host.waitForEngine();
        assertEquals("Checkmate! You won!", alertText());
        assertTrue(Host.board().isGameOver());
    }

    @Test
    public void stalemateIsADraw() {
        Host.newGame();
        Host.load("k7/8/1K6/8/8/8/8/2Q5 w - - 0 1");
        // The queen goes from 0x02 to 0x62, leaving the black king no move while it is not in
        // check.
        Host.fireAt(0x02);
        Host.fireAt(0x62);
        Host.waitForEngine();
        assertEquals("Stalemate! Draw", alertText());
        assertEquals(0, Host.board().score);
    }

    @Test
    public void fireWhileThinkingPlaysAtOnce() {
        ChessBoard board = Host.newGame();
        board.setDifficulty((byte) 2);
        int ply = Host.position().ply;
        playFirstMove(board);
        // Gives the first iteration time to finish, because stopped() ignores an interrupt until
        // then.
        Host.pause(300);
        long start = System.currentTimeMillis();
        Host.key(Host.fireKey());
        Host.waitForEngine();
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals(ply + 2, Host.position().ply);
        // The reply comes from the deepest finished iteration, so depth is at least 1 even though
        // the search was cut short.
        assertTrue(board.depth >= 1);
    }

    @Test
    public void fireAsEngineReportsMeetsBoardWithReplyPlayed() throws Exception {
        final ChessBoard board = Host.newGame();
        int ply = Host.position().ply;
        // As after the player's move: the cursor is hidden until the reply comes.
        Field cursorRank = ChessBoard.class.getDeclaredField("cursorRank");
        cursorRank.setAccessible(true);
        cursorRank.setInt(board, -1);
        ((Engine) Host.field(board, "engine")).think(Host.position(), new MoveListener() {
            public void onMoves(Move[] moves, int score, long time, int depth, int nodes,
                    boolean finished) {
                // Fire is sent while run() holds the engine's lock to hand over the report, and
                // the pause lets its handling proceed before the board takes the moves.
                Host.access().keyPressed(Host.fireKey());
                Host.access().keyReleased(Host.fireKey());
                Host.pause(300);
                board.onMoves(moves, score, time, depth, nodes, finished);
            }
        });
        Host.waitForEngine();
        // Exactly one reply was played, and the fire left no square selected.
        assertEquals(ply + 1, Host.position().ply);
        assertEquals(-1, ((Integer) Host.field(board, "selectedSquare")).intValue());
        assertEquals(board.getCanvas(), Host.current());
    }

    @Test
    public void moveListsLinkEachNodeOnce() {
        Board position = new Board();
        position.setupStartPosition();
        TokenPool pool = new MoveGenerator().computeMoves(position);
        Move rule = new Move();
        rule.from = 0x14;
        rule.to = 0x34;
        rule.flags = Board.PAWN;
        // RULES_FIRST hands out the given rule move, 0x14 to 0x34, before any other move.
        pool.begin(TokenPool.RULES_FIRST, rule, null, null);
        MoveNode first = pool.nextToken();
        assertEquals(0x34, first.to);
        assertEquals("the last node of the used list", null, first.getNext());

        // appendList must empty pending; otherwise the later append to pending would link after
        // merged and cut later off.
        TokenList active = new TokenList();
        TokenList pending = new TokenList();
        MoveNode merged = new MoveNode();
        MoveNode later = new MoveNode();
        MoveNode added = new MoveNode();
        pending.append(merged);
        active.appendList(pending);
        active.append(later);
        pending.append(added);
        pending.unlink(added);
        assertEquals(null, pending.getHead());
        assertEquals(later, merged.getNext());
    }

    @Test
    public void stopEndsSearchWithoutReport() {
        ChessBoard board = Host.newGame();
        int ply = Host.position().ply + 1;
        playFirstMove(board);
        board.pauseEngine();
        assertFalse(board.isThinking());
        // Longer than the 3 s limit, so any report would already have arrived.
        Host.pause(3500);
        assertEquals(ply, Host.position().ply);
        assertEquals(board.getCanvas(), Host.current());
    }
}
