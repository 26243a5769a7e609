/*
 * Shows a three-entry implicit list of difficulty levels, preselected from the midlet's current
 * difficulty. Choosing an entry saves its index as the difficulty and keeps the list open. Any
 * other command also saves the index, then returns to the screen passed in.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
   List for choosing the difficulty level. The selected level is stored on
   select, and also when leaving the list before returning to the previous screen.
 */
public class DifficultyList extends List implements CommandListener {
    private final MobChessMIDlet midlet;
    private final Strings strings;
    private final Displayable previous;

    DifficultyList(MobChessMIDlet midlet, Strings strings, Displayable previous) {
        super(strings.getString(Strings.LEVEL), List.IMPLICIT);
        this.midlet = midlet;
        this.strings = strings;
        this.previous = previous;
        append(strings.getString(Strings.EASY), null);
        append(strings.getString(Strings.MODERATE), null);
        append(strings.getString(Strings.STRONG), null);
        // The stored difficulty must be 0, 1 or 2 to match the three entries appended above.
        setSelectedIndex(midlet.getDifficulty(), true);
        addCommand(new Command(strings.getString(Strings.OK), Command.OK, 1));
        addCommand(new Command(strings.getString(Strings.BACK), Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        // An implicit list fires SELECT_COMMAND when an entry is chosen, so OK and Back both fall
        // to the else branch.
        if (command == List.SELECT_COMMAND) {
            midlet.setDifficulty((byte)getSelectedIndex());
        } else {
            midlet.setDifficulty((byte)getSelectedIndex());
            midlet.showScreenFromDifficulty(previous);
        }
    }
}
