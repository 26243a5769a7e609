/*
 * Drives the main menu through Host as a user would: it opens screens, chooses items, sends
 * commands and then checks which screen is current. The message helper opens an item's form, reads
 * the text of the form's first item and goes back to MainMenu, so each message test starts and
 * ends on the menu. The level and settings tests check that a choice reaches SettingsStore and the
 * engine's timeLimit field, and that a reopened screen shows the stored state. Host's current
 * screen carries over between calls, so each test first opens the menu or starts a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The main menu's items, through the screens' own handlers.
 */
public class MenuTest {

    /**
     * Opens a message form from the menu, returns its text, and leaves it with Back.
     */
    private static String message(String item) {
        Host.menu();
        Host.choose(item);
        Form form = (Form) Host.current();
        assertEquals(item, form.getTitle());
        String text = ((StringItem) form.get(0)).getText();
        Host.back();
        assertTrue(Host.current() instanceof MainMenu);
        return text;
    }

    /**
     * Reads the timeLimit field of the current board's engine through Host.field and unboxes the
     * Integer it returns.
     */
    private static int engineTime() {
        return ((Integer) Host.field(Host.field(Host.board(), "engine"), "timeLimit")).intValue();
    }

    @Test
    public void levelIsStoredAndSetsEngineTime() {
        Host.menu();
        Host.choose("Level");
        List list = (List) Host.current();
        assertEquals(0, list.getSelectedIndex());
        // Choosing Strong at once stores level 2 and sets a 30000 limit, and the list stays on
        // screen for further changes.
        Host.choose("Strong");
        assertEquals(2, SettingsStore.getLevel());
        assertEquals(30000, engineTime());
        assertEquals(list, Host.current());
        // Back also commits the list's current selection, so moving to index 1 and leaving stores
        // level 1.
        list.setSelectedIndex(1, true);
        Host.back();
        assertEquals(1, SettingsStore.getLevel());
        assertTrue(Host.current() instanceof MainMenu);

        // After a new game the engine's limit follows the stored level 1, which gives 10000.
        Host.newGame();
        assertEquals(10000, engineTime());
        Host.menu();
        Host.choose("Level");
        list = (List) Host.current();
        assertEquals(1, list.getSelectedIndex());
        list.setSelectedIndex(0, true);
        // The OK command confirms selection 0 the same way as Back and also returns to the menu.
        Host.command(new Command("OK", Command.OK, 1));
        assertEquals(0, SettingsStore.getLevel());
        assertTrue(Host.current() instanceof MainMenu);
    }

    @Test
    public void gameInfoShowsMemoryThenLastSearch() {
        Host.newGame();
        if (Host.position().ply > 0) {
            // A flipped game starts with the engine's move; the next one does not.
            Host.newGame();
        }
        String text = message("Game info");
        assertTrue(text, text.startsWith("Free memory: "));
        // Before any search the info holds only the memory line and no Depth line.
        assertFalse(text, text.indexOf("Depth=") >= 0);

        Host.choose("Continue");
        ChessBoard board = Host.board();
        Move first = Host.firstLegalMove();
        // Playing a move makes the engine search its reply, after which the info lists depth,
        // score, time and nodes in that order, one per line.
        Host.play(first.from, first.to);
        text = message("Game info");
        assertTrue(text, text.indexOf("Depth=" + board.depth + "\nscore=" + board.score + "\ntime="
                + board.time + "\nnodes=" + board.nodes) >= 0);
        // A nonzero node count shows a search really ran, so the text match did not come from
        // fields that were never set.
        assertTrue(board.nodes > 0);
    }

    @Test
    public void instructionsNameTheDeviceKeys() {
        String text = message("Instructions");
        // Only this fragment is matched, so the wording around it can change.
        assertTrue(text, text.indexOf("are: UP, DOWN, LEFT, RIGHT, and SELECT respectively") >= 0);
    }

    @Test
    public void aboutShowsDescriptorNameVersionAndVendor() {
        // The whole text is matched exactly: name, version and vendor on separate lines.
        assertEquals("Chess\nVersion 1.0.0\nPlaceholder Vendor", message("About"));
    }

    @Test
    public void settingsToggleAndReopenWithStoredState() {
        Host.menu();
        Host.choose("Settings");
        List settings = (List) Host.current();
        assertEquals("Sound on", settings.getString(0));
        assertEquals("Vibration on", settings.getString(1));

        // Choosing an entry opens a chooser titled after the setting with the current state
        // selected. Picking off shows an alert and relabels the entry in the settings list before
        // the alert is dismissed.
        Host.choose("Sound on");
        List chooser = (List) Host.current();
        assertEquals("Sound", chooser.getTitle());
        assertEquals(0, chooser.getSelectedIndex());
        Host.choose("off");
        assertEquals("Sound off", ((Alert) Host.current()).getString());
        assertEquals("Sound off", settings.getString(0));
        Host.command(Alert.DISMISS_COMMAND);
        assertEquals(settings, Host.current());

        Host.choose("Vibration on");
        assertEquals("Vibration", Host.current().getTitle());
        // Back from a chooser leaves the setting unchanged, so the entry keeps its "on" label and
        // can be chosen again.
        Host.back();
        assertEquals(settings, Host.current());
        Host.choose("Vibration on");
        Host.choose("off");
        assertEquals("Vibration off", ((Alert) Host.current()).getString());
        assertEquals("Vibration off", settings.getString(1));
        Host.command(Alert.DISMISS_COMMAND);
        Host.back();
        assertTrue(Host.current() instanceof MainMenu);

        // A reopened Settings list takes its labels from the stored off states.
        Host.choose("Settings");
        settings = (List) Host.current();
        assertEquals("Sound off", settings.getString(0));
        assertEquals("Vibration off", settings.getString(1));
    }
}
