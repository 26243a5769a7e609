/*
 * A form with a title, one text item and a back command; any command on it returns to the midlet's
 * menu, whichever screen opened it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
   Form showing a text with a single back softkey that closes it.
 */
class MessageForm extends Form implements CommandListener
{
  private final MobChessMIDlet midlet;
  MessageForm(MobChessMIDlet midlet, String title, String text, String back) {
    super(title);
    this.midlet = midlet;
    append(text);      
    addCommand(new Command(back, Command.BACK, 1));
    setCommandListener(this);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    midlet.showMenu();
  }
}
