/*
 * Checks the MIDlet's start-up in name order, because the host's state carries over from one test
 * to the next. test1 needs the splash still showing, and test2 starts from the menu that test1
 * reaches. expectedCanvas names the canvas class a new game should use, and a subclass overrides
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet as the host starts it, with the FullCanvas stand-in on the class path.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    String expectedCanvas() {
        return "BoardCanvas";
    }

    @Test
    public void test1SplashShowsVendorThenGivesWayToMainMenu() {
        SplashCanvas splash = (SplashCanvas) Host.current();
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(screen.getGraphics());
        int[] pixels = new int[splash.getWidth() * splash.getHeight()];
        screen.getRGB(pixels, 0, splash.getWidth(), 0, 0, splash.getWidth(), splash.getHeight());
        boolean dark = false;
        // Any fully black pixel, with alpha ignored, counts as the drawn vendor line.
        for (int i = 0; i < pixels.length; i++) {
            dark |= (pixels[i] & 0xffffff) == 0;
        }
        assertTrue("the vendor line", dark);
        // Waiting 4.5 seconds lets the splash hand over to the main menu.
        Host.pause(4500);
        MainMenu menu = (MainMenu) Host.current();
        assertEquals("Chess", menu.getTitle());
        assertEquals("New game", menu.getString(0));
    }

    @Test
    public void test2NewGamesAlternateOrientation() {
        ChessBoard board = Host.newGame();
        Canvas canvas = board.getCanvas();
        assertEquals(expectedCanvas(), canvas.getClass().getName());
        assertEquals(canvas, Host.current());
        assertFalse(((Boolean) Host.field(board, "flipped")).booleanValue());
        assertEquals(0, Host.position().ply);
        assertEquals(4, ((Integer) Host.field(board, "cursorRank")).intValue());

        Host.menu();
        // A second new game flips the board so the engine moves first. answerNow ends its search,
        // which leaves ply 1 with side 1 to move.
        Host.choose("New game");
        assertTrue("the engine moves first", board.isThinking());
        Host.answerNow();
        assertTrue(((Boolean) Host.field(board, "flipped")).booleanValue());
        assertEquals(1, Host.position().ply);
        assertEquals(1, Host.position().sideToMove);
    }
}
