/*
 * Builds the main menu list and turns each selection into a call on the MIDlet. The MIDlet can
 * insert a Continue entry at the top and remove it again as a game starts or ends. Because
 * commandAction matches the selected row by its text rather than its index, the other rows work
 * whether Continue is present or not.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class MainMenu extends List implements CommandListener {

    private final MobChessMIDlet midlet;
    private final Strings strings;
    /**
     * True while Continue sits at index 0; it guards against inserting or deleting that entry
     * twice.
     */
    private boolean resumeAdded = false;

    public MainMenu(MobChessMIDlet midlet, Strings strings) {
        super(midlet.getAppProperty("MIDlet-Name"), List.IMPLICIT);
        this.midlet = midlet;
        this.strings = strings;
        this.append(this.strings.getString(Strings.NEW_GAME), null);
        this.append(this.strings.getString(Strings.LEVEL), null);
        this.append(this.strings.getString(Strings.GAME_INFO), null);
        this.append(this.strings.getString(Strings.INSTRUCTIONS), null);
        this.append(this.strings.getString(Strings.SETTINGS), null);
        this.append(this.strings.getString(Strings.ABOUT), null);
        this.addCommand(new Command(this.strings.getString(Strings.EXIT),
                Command.EXIT, 1));
        this.setCommandListener(this);
    }

    void addResumeItem() {
        if (!this.resumeAdded) {
            // Inserting at index 0 shifts every other row down by one.
            this.insert(0, this.strings.getString(Strings.CONTINUE), null);
            this.resumeAdded = true;
        }
    }

    void removeResumeItem() {
        if (this.resumeAdded) {
            this.delete(0);
            this.resumeAdded = false;
        }
    }

    void selectResumeItem() {
        if (this.resumeAdded) {
            this.setSelectedIndex(0, true);
        }
    }

    public void commandAction(Command cmd, Displayable source) {
        // SELECT_COMMAND comes from choosing a row in the implicit list; any other command quits,
        // and Exit is the only other command added.
        if (cmd == List.SELECT_COMMAND) {
            String label = this.getString(this.getSelectedIndex());
            if (label.equals(this.strings.getString(Strings.CONTINUE))) {
                midlet.showBoard();
            } else if (label.equals(this.strings.getString(Strings.NEW_GAME))) {
                midlet.newGame();
            } else if (label.equals(this.strings.getString(Strings.LEVEL))) {
                midlet.showDifficulty();
            } else if (label.equals(this.strings.getString(Strings.GAME_INFO))) {
                midlet.showGameInfo();
            } else if (label.equals(this.strings.getString(Strings.SETTINGS))) {
                midlet.showSettings();
            } else if (label.equals(this.strings.getString(Strings.ABOUT))) {
                midlet.showAbout();
            } else if (label.equals(this.strings.getString(Strings.INSTRUCTIONS))) {
                midlet.showInstructions();
            }
        } else {
            midlet.quit();
        }
    }
}
