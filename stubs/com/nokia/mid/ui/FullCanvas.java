// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no registry serves. It is
// never packed into the MIDlet's jar: with it on the class path the MIDlet picks BoardCanvas, as
// on a Nokia phone. Only what BoardCanvas and ChessBoard use is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, with no command area.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /**
     * A Nokia keypad's 5 is its fire key, since the select key (-5) is a soft key here. The
     * emulator's own device gives the 5 key no game action.
     */
    public int getGameAction(int keyCode) {
        if (keyCode == KEY_NUM5) {
            return FIRE;
        }
        return super.getGameAction(keyCode);
    }
}
