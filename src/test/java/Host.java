import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, once per JVM, as the host does, and drives its
 * screens: keys go through the host's event thread, commands to the screen's own listener.
 */
final class Host {

    private static MobChessMIDlet midlet = null;

    private Host() {
    }

    static synchronized MobChessMIDlet midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "src/main/jad/chess.jad", "MobChessMIDlet"});
            midlet = (MobChessMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    static Displayable current() {
        sync();
        return Display.getDisplay(midlet()).getCurrent();
    }

    /**
     * Waits until the host's event thread has handled all that was sent to it.
     */
    static void sync() {
        onEventThread(null);
    }

    /**
     * Runs an action on the host's event thread, after all that was sent to it, and waits.
     */
    static void onEventThread(final Runnable action) {
        final boolean[] done = {false};
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                if (action != null) {
                    action.run();
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e.toString());
                }
            }
            if (!done[0]) {
                throw new IllegalStateException("the host's event thread does not answer");
            }
        }
    }

    static void key(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        sync();
    }

    static void command(Command command) {
        access().commandAction(command, current());
        sync();
    }

    static void back() {
        command(new Command("Back", Command.BACK, 1));
    }

    /**
     * Chooses an entry of the list on screen by its label.
     */
    static void choose(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        }
        throw new IllegalStateException("no entry " + label);
    }

    /**
     * Shows the main menu: a key ends the splash, Back leaves the board and the other screens.
     */
    static MainMenu menu() {
        for (int i = 0; i < 3 && !(current() instanceof MainMenu); i++) {
            if (current() instanceof Alert) {
                command(Alert.DISMISS_COMMAND);
            } else if (current() instanceof SplashCanvas) {
                key(Canvas.KEY_NUM0);
            } else if (current() instanceof Canvas && !(current() instanceof GameCanvas)) {
                // The full-screen canvas's soft key.
                key(-6);
            } else {
                back();
            }
        }
        return (MainMenu) current();
    }

    static ChessBoard board() {
        return (ChessBoard) field(midlet(), "board");
    }

    static Board position() {
        return (Board) field(board(), "position");
    }

    /**
     * A copy of the first of the player's legal moves, which outlives the board's move list.
     */
    static Move firstLegalMove() {
        Move first = new Move();
        first.copyFrom(((TokenPool) field(board(), "legalMoves")).peekFirst());
        return first;
    }

    static ChessBoard newGame() {
        menu();
        choose("New game");
        // A flipped game: the engine's first move, at once.
        answerNow();
        return board();
    }

    /**
     * Makes a thinking engine play at once with the fire key, then waits for its report.
     */
    static void answerNow() {
        if (board().isThinking()) {
            key(fireKey());
        }
        waitForEngine();
    }

    /**
     * Waits until the engine has reported and waits for the next search.
     */
    static void waitForEngine() {
        Object engine = field(board(), "engine");
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            Thread worker = (Thread) field(engine, "thread");
            if (!board().isThinking()
                    && (worker == null || worker.getState() == Thread.State.WAITING)) {
                break;
            }
            pause(20);
        }
        sync();
    }

    /**
     * Moves the cursor to a 0x88 square with the arrow keys and presses the fire key there.
     */
    static void fireAt(int square) {
        ChessBoard board = board();
        boolean flipped = ((Boolean) field(board, "flipped")).booleanValue();
        int row = flipped ? square >> 4 : 7 - (square >> 4);
        int column = flipped ? 7 - (square & 7) : square & 7;
        for (int i = 0; ((Integer) field(board, "cursorRank")).intValue() != row; i++) {
            key(board.getCanvas().getKeyCode(Canvas.DOWN));
            if (i > 8) {
                throw new IllegalStateException("the board is not on screen");
            }
        }
        while (((Integer) field(board, "cursorFile")).intValue() != column) {
            key(board.getCanvas().getKeyCode(Canvas.RIGHT));
        }
        key(fireKey());
    }

    static int fireKey() {
        // The select key is a soft key on the full-screen canvas, where 5 fires.
        return board().getCanvas() instanceof GameCanvas
                ? board().getCanvas().getKeyCode(Canvas.FIRE) : Canvas.KEY_NUM5;
    }

    /**
     * Plays a move from the cursor, then makes the engine answer at once.
     */
    static void play(int from, int to) {
        fireAt(from);
        fireAt(to);
        answerNow();
    }

    /**
     * Sets up a position. Key 0 at ply 0 takes nothing back and lists the moves of the side to
     * move again.
     */
    static void load(String fen) {
        if (!position().loadFen(fen)) {
            throw new IllegalArgumentException(fen);
        }
        key(Canvas.KEY_NUM0);
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
