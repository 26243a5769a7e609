/*
 * Shows two on/off rows, Sound and Vibration, with their stored states, and passes a chosen row to
 * the MIDlet, which opens an OnOffList for it; Back returns to backScreen. Row 0, labelled Sound,
 * displays getVibration, and row 1, labelled Vibration, displays getSound, matching how
 * applyOption stores each label.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class SettingsList extends List implements CommandListener {

    private final MobChessMIDlet midlet;
    private final Strings strings;
    /**
     * Screen shown on Back; the MIDlet passes its main menu.
     */
    private final Displayable backScreen;
    private final String firstLabel;
    private final String secondLabel;

    SettingsList(MobChessMIDlet midlet, Strings strings, Displayable backScreen) {
        super(strings.getString(Strings.SETTINGS), List.IMPLICIT);
        this.midlet = midlet;
        this.strings = strings;
        this.backScreen = backScreen;
        this.firstLabel = strings.getString(Strings.SOUND);
        String firstState = this.stateText(SettingsStore.getVibration());
        this.append(this.firstLabel + " " + firstState, null);
        this.secondLabel = strings.getString(Strings.VIBRATION);
        String secondState = this.stateText(SettingsStore.getSound());
        this.append(this.secondLabel + " " + secondState, null);
        this.addCommand(new Command(strings.getString(Strings.BACK),
                Command.BACK, 1));
        this.setCommandListener(this);
    }

    /**
     * Selecting a row opens an OnOffList with that row's label and stored state. Any other
     * command (only Back is added) returns to backScreen.
     */
    public void commandAction(Command cmd, Displayable source) {
        if (cmd == List.SELECT_COMMAND) {
            switch (this.getSelectedIndex()) {
                case 0:
                    midlet.showOnOffList(this.firstLabel, SettingsStore.getVibration());
                    break;
                case 1:
                    midlet.showOnOffList(this.secondLabel, SettingsStore.getSound());
                    break;
            }
        } else {
            this.midlet.showScreenFromSettings(this.backScreen);
        }
    }

    /**
     * Re-reads the stored value instead of using its argument, so it must run after the store is
     * updated, as applyOption does.
     */
    void updateFirstItem(boolean state) {
        String currentState = this.stateText(SettingsStore.getVibration());
        this.set(0, this.firstLabel + " " + currentState, null);
    }

    void updateSecondItem(boolean state) {
        String currentState = this.stateText(SettingsStore.getSound());
        this.set(1, this.secondLabel + " " + currentState, null);
    }

    /**
     * Maps true to the ON string and false to OFF; it is used both for the rows and for the
     * MIDlet's confirmation alert.
     */
    String stateText(boolean state) {
        return this.strings.getString(state ? Strings.ON : Strings.OFF);
    }
}
