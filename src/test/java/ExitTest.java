/*
 * Checks that choosing Exit while the engine thinks stops the worker without playing a reply and
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs in a JVM of its own.
 */
public class ExitTest {

    @Test
    public void exitStopsEngineAndEndsMidlet() {
        ChessBoard board = Host.newGame();
        int ply = Host.position().ply + 1;
        Move first = Host.firstLegalMove();
        Host.fireAt(first.from);
        Host.fireAt(first.to);
        MainMenu menu = Host.menu();
        menu.commandAction(new Command("Exit", Command.EXIT, 1), menu);
        assertFalse(board.isThinking());
        // stop() clears the thread field only after the worker has ended.
        assertNull(Host.field(Host.field(board, "engine"), "thread"));
        assertEquals(ply, Host.position().ply);
        // Once this MIDlet has ended, the bridge no longer reports it as current.
        assertNotSame(Host.midlet(), MIDletBridge.getCurrentMIDlet());
    }
}
