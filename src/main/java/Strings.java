/*
 * Holds the UI texts in an array indexed by consecutive short ids and returns them by id. The help
 * text is built when each instance is created, using the key names the device reports for the game
 * actions on a GameCanvas made only for that lookup.
 */
import javax.microedition.lcdui.Canvas;

/**
 * English UI texts indexed by the short constants below. The locale and encoding arguments are
 * not used.
 */
class Strings
{
    /**
     * Static initialisers run in textual order, so this counter has to come first; ABOUT gets 0
     * and each following constant is one more than the one before.
     */
    private static short nextConstant = 0;

    static final short ABOUT = nextConstant++;
    static final short BACK = nextConstant++;
    static final short OK = nextConstant++;
    static final short CONTINUE = nextConstant++;
    static final short EDIT = nextConstant++;
    static final short EXIT = nextConstant++;
    static final short INSTRUCTIONS = nextConstant++;
    static final short NEW_GAME = nextConstant++;
    static final short MODIFY = nextConstant++;
    static final short OFF = nextConstant++;
    static final short ON = nextConstant++;
    static final short SETTINGS = nextConstant++;
    static final short SOUND = nextConstant++;
    static final short VERSION = nextConstant++;
    static final short VIBRATION = nextConstant++;
    static final short LEVEL = nextConstant++;
    static final short EASY = nextConstant++;
    static final short MODERATE = nextConstant++;
    static final short STRONG = nextConstant++;
    static final short GAME_INFO = nextConstant++;
    static final short USE_SOFTKEY_TO_QUIT = nextConstant++;
    static final short PRESS_KEY_TO_RESUME = nextConstant++;
    static final short YOU = nextConstant++;
    static final short CHECKMATE_WON = nextConstant++;
    static final short CHECKMATE_LOST = nextConstant++;
    static final short STALEMATE = nextConstant++;
    static final short GAME_OVER = nextConstant++;
    static final short HELP_TEXT = nextConstant++;
    static final short INVALID_MOVE = nextConstant++;
    /**
     * This is read after the last increment, so it equals the number of ids (29) and sizes the
     * array; a new id must be declared above it.
     */
    static final short STRING_COUNT = nextConstant;

    private static Strings instance = null;
    /**
     * A field initialiser runs before the constructor body, so every instance has its array filled
     * before getString can be called.
     */
    private String[] strings = buildStrings();

    // the arguments are ignored; the English strings are always built
    Strings(String locale, String encoding)
    {
    }

    /**
     * Ids outside 0 to 28 throw rather than return null; for example, getString(29) fails.
     */
    String getString(int id)
    {
        if (id >= 0 && id < strings.length) {
            return strings[id];
        }
        throw new IllegalArgumentException("id=" + id + " is out of bounds. max=" + strings.length);
    }

    private String[] buildStrings()
    {
        String[] strings = new String[STRING_COUNT];
        strings[ABOUT] = "About";
        strings[BACK] = "Back";
        strings[OK] = "OK";
        strings[CONTINUE] = "Continue";
        strings[EDIT] = "Edit";
        strings[EXIT] = "Exit";
        strings[INSTRUCTIONS] = "Instructions";
        strings[MODIFY] = "Modify";
        strings[NEW_GAME] = "New game";
        strings[OFF] = "off";
        strings[ON] = "on";
        strings[SETTINGS] = "Settings";
        strings[SOUND] = "Sound";
        strings[VERSION] = "Version";
        strings[VIBRATION] = "Vibration";
        strings[LEVEL] = "Level";
        strings[EASY] = "Easy";
        strings[MODERATE] = "Moderate";
        strings[STRONG] = "Strong";
        strings[GAME_INFO] = "Game info";
        strings[PRESS_KEY_TO_RESUME] = "Press a key to resume";
        strings[USE_SOFTKEY_TO_QUIT] = "Use softkey to quit";
        strings[YOU] = "You";
        strings[CHECKMATE_WON] = "Checkmate! You won!";
        strings[CHECKMATE_LOST] = "Checkmate! You lost";
        strings[INVALID_MOVE] = "Invalid move!";
        strings[STALEMATE] = "Stalemate! Draw";
        strings[GAME_OVER] = "Game over";
        // The key lookups need a Canvas instance; this GameCanvas is never shown and never gets
        // onState, and getKeyCode and getKeyName do not touch its controller.
        Canvas canvas = new GameCanvas("");
        // getKeyCode maps a game action to the device's key code and getKeyName gives that key's
        // label, so the help names the keys of the device in use.
        String upKey = canvas.getKeyName(canvas.getKeyCode(Canvas.UP));
        String downKey = canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN));
        String leftKey = canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT));
        String rightKey = canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT));
        String fireKey = canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE));
        // This reads strings[CONTINUE], which is filled above, so the help quotes the same label
        // the continue command uses.
        strings[HELP_TEXT] = "To make moves first select the piece you want to move, then select the destination field to complete the move. The default keys to use for the up, down, left, right and enter actions are: "
                + upKey + ", " + downKey + ", " + leftKey + ", " + rightKey + ", and " + fireKey
                + " respectively. The 1, 3, 7, and 9 keys are used to move diagonally.\n\n"
                + "In the game screen, pressing an appropriate softkey causes the game to pause. Use '"
                + strings[CONTINUE] + "' to return to the game in progress. "
                + "Game play will resume when you press a non-softkey.\n\n";


        return strings;
    }
}
