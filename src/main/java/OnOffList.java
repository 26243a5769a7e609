import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class OnOffList extends List implements CommandListener {
  private final MobChessMIDlet midlet;

  OnOffList(MobChessMIDlet midlet, Strings strings, String title, boolean currentOn) {
    super(title, List.IMPLICIT);
    this.midlet = midlet;
    // Index 0 is ON, so a selected index of 0 means true.
    append(strings.getString(Strings.ON), null);
    append(strings.getString(Strings.OFF), null);
    // The list opens with the current setting selected.
    if (currentOn) setSelectedIndex(0, true);
    else setSelectedIndex(1, true);
    addCommand(new Command(strings.getString(Strings.BACK), Command.BACK, 1));
    setCommandListener(this);
  }

  public void commandAction(Command command, Displayable screen) {
    // An IMPLICIT list fires SELECT_COMMAND when an item is chosen; any other command, such as
    // Back, returns to the settings list.
    if (command == List.SELECT_COMMAND) {
      boolean choice = getSelectedIndex() == 0;
      // The title tells the MIDlet which option to set.
      midlet.applyOption(getTitle(), choice);
    } else {
      midlet.showSettingsList();
    }
  }
}
