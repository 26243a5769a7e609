/*
 * Forwards full-screen canvas key and paint events to the ChessBoard handed over by onState.
 * onState must be called before any event arrives, because every handler uses that board.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class BoardCanvas extends FullCanvas implements StateListener {

    private ChessBoard board = null;

    public void onState(ChessBoard board) {
        this.board = board;
    }

    public void hideNotify() {
        this.board.pauseGame();
    }

    public void keyPressed(int keyCode) {
        // Key codes -6, -7 and -5 open the menu when pressed and are ignored when released.
        if (keyCode == -6 || keyCode == -7 || keyCode == -5) {
            this.board.onBackPressed(); // show game menu
        } else {
            this.board.onKeyAction(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7 && keyCode != -5) {
            this.board.onKeyRelease(keyCode);
        }
    }

    public void paint(Graphics g) {
        this.board.paintBoard(g);
    }
}
