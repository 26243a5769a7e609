/*
 * A canvas that forwards painting, key presses and releases, hiding and its back command to the
 * ChessBoard most recently passed to onState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements CommandListener, StateListener
{
  

  /**
   * This is null until onState runs, and every callback below dereferences it, so onState must
   * come before the canvas is shown or gets keys.
   */
  private ChessBoard controller = null;
  

  GameCanvas(String pauseCommandLabel)
  {
    addCommand(new Command(pauseCommandLabel, Command.BACK, 1));
    setCommandListener(this);
  }

  public void onState(ChessBoard board)
  {
    controller = board;
  }


  public void hideNotify() {
    controller.pauseGame();
  }

  public void keyPressed(int keyCode) {
    controller.onKeyAction(keyCode);
  }

  public void keyReleased(int keyCode) {
    controller.onKeyRelease(keyCode);
  }

  public void paint(Graphics g) {
    controller.paintBoard(g);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    controller.onBackPressed();
  }
}
