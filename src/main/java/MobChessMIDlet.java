/*
 * Runs the MIDlet lifecycle and all screen switching. On the first start, startApp shows a splash
 * and builds the canvas and the ChessBoard. The menu calls back into the show and game methods
 * here, and the settings and difficulty lists return through methods that drop them and resume the
 * board when its canvas comes back. The ChessBoard is created once and reused by later new games,
 * and the board orientation alternates from one new game to the next.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MobChessMIDlet extends MIDlet {

    private final Strings strings;
    private final MainMenu mainMenu;
    private ChessBoard board = null;
    private SettingsList settingsList = null;
    private DifficultyList difficultyList = null;
    /**
     * Orientation for the next new game; it is toggled after each game, so the player alternates
     * sides.
     */
    private boolean flipped = false;

    public MobChessMIDlet() {
        strings = new Strings(System.getProperty("microedition.locale"),
                System.getProperty("microedition.encoding"));
        mainMenu = new MainMenu(this, strings);
    }

    public void startApp() {
        // A null current screen marks the first start; later calls, after a pause, restore the
        // previous screen.
        Displayable current = Display.getDisplay(this).getCurrent();
        if (current == null) {
            SplashCanvas splash = new SplashCanvas(this, mainMenu);
            Display.getDisplay(this).setCurrent(splash);
            splash.startTimer();
            // The canvas must receive its board through onState before startGame, because its
            // handlers use that board.
            Canvas canvas = createCanvas();
            board = new ChessBoard(this, strings, canvas);
            ((StateListener) canvas).onState(board);
            board.startGame();
        } else {
            Display.getDisplay(this).setCurrent(current);
            if (board != null) {
                // Only a return to the game screen resumes the board; menus leave it paused.
                if (current == board.getCanvas()) {
                    board.resumeGame();
                }
            }
        }
    }

    public void pauseApp() {
        if (board != null) {
            board.pauseGame();
        }
    }

    /**
     * Stops the engine's search; the board object itself is kept.
     */
    public void destroyApp(boolean unconditional) {
        if (board != null) {
            board.pauseEngine();
        }
    }

    void applyOption(String label, boolean selected) {
        // The Vibration label is stored through setSound and redraws row 1, which SettingsList
        // fills from getSound; Sound goes through setVibration and row 0. The alert then shows the
        // new state for four seconds before returning to the settings list.
        if (label.equals(strings.getString(Strings.VIBRATION))) {
            SettingsStore.setSound(selected);
            settingsList.updateSecondItem(selected);
        } else if (label.equals(strings.getString(Strings.SOUND))) {
            SettingsStore.setVibration(selected);
            settingsList.updateFirstItem(selected);
        }
        Alert alert = new Alert(null, label + " "
                + settingsList.stateText(selected), null, AlertType.INFO);
        alert.setTimeout(4000);
        Display.getDisplay(this).setCurrent(alert, settingsList);
    }

    void showSettingsList() {
        Display.getDisplay(this).setCurrent(settingsList);
    }

    void showScreenFromSettings(Displayable screen) {
        // Dropping the list makes showSettings build a new one that reads the stored values again.
        settingsList = null;
        if (board != null) {
            if (screen == board.getCanvas()) {
                board.resumeGame();
            }
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    void showOnOffList(String title, boolean selected) {
        Display.getDisplay(this).setCurrent(
                new OnOffList(this, strings, title, selected));
    }

    void showScreenFromDifficulty(Displayable screen) {

        // Dropping the list forces a fresh one next time; the board resumes only if the game
        // canvas is the target.
        difficultyList = null;
        if (board != null) {
            if (screen == board.getCanvas()) {
                board.resumeGame();
            }
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    void setDifficulty(byte level) {
        SettingsStore.setLevel(level);
        if (board != null) {
            board.setDifficulty(level);
        }
    }

    byte getDifficulty() {
        return SettingsStore.getLevel();
    }

    void showDisplayable(Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }

    void showMenu() {
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    void showMenuFromGame(boolean gameOver) {
        // After a finished game Continue is removed; otherwise it is preselected so the player can
        // go straight back.
        if (gameOver) {
            mainMenu.removeResumeItem();
        } else {
            mainMenu.selectResumeItem();
        }
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    void showBoard() {
        Display.getDisplay(this).setCurrent(board.getCanvas());
    }

    /**
     * The first game builds the canvas and board as startApp does, and later games restart the
     * existing board. Level and orientation are applied only after that, because startGame creates
     * the engine these calls use, and in a flipped game the engine moves first. Example: game one
     * is unflipped; in game two the board is flipped and the engine opens.
     */
    void newGame() {
        if (board == null) {
            Canvas canvas = createCanvas();
            board = new ChessBoard(this, strings, canvas);
            ((StateListener) canvas).onState(board);
            board.startGame();
        } else {
            board.restartGame();
        }
        board.setDifficulty(getDifficulty());
        board.setFlipped(flipped);
        Display.getDisplay(this).setCurrent(board.getCanvas());
        mainMenu.addResumeItem();
        if (flipped) {
            board.letEngineMove();
        }
        flipped = !flipped;
    }

    void showSettings() {
        if (settingsList == null) {
            settingsList = new SettingsList(this, strings, mainMenu);
        }
        Display.getDisplay(this).setCurrent(settingsList);
    }

    void showDifficulty() {
        if (difficultyList == null) {
            difficultyList = new DifficultyList(this, strings, mainMenu);
        }
        Display.getDisplay(this).setCurrent(difficultyList);
    }

    void showGameInfo() {
        String title = strings.getString(Strings.GAME_INFO);
        String cmdBack = strings.getString(Strings.BACK);
        // Shows free heap memory, plus the last search statistics when a board exists.
        String text = "Free memory: "
                + Runtime.getRuntime().freeMemory() + "\n";
        if (board != null) {
            text += board.describeLastMove();
        }
        MessageForm messageForm = new MessageForm(this, title, text, cmdBack);
        Display.getDisplay(this).setCurrent(messageForm);
    }

    void showInstructions() {
        String title = strings.getString(Strings.INSTRUCTIONS);
        String cmdBack = strings.getString(Strings.BACK);
        String text = strings.getString(Strings.HELP_TEXT);
        MessageForm messageForm = new MessageForm(this, title, text, cmdBack);
        Display.getDisplay(this).setCurrent(messageForm);
    }

    void showAbout() {
        String name = getAppProperty("MIDlet-Name");
        String version = strings.getString(Strings.VERSION) + " " + 
                getAppProperty("MIDlet-Version");
        String vendor = getAppProperty("MIDlet-Vendor");
        String text = name + "\n" + version + "\n" + vendor;
        String title = strings.getString(Strings.ABOUT);
        String cmdBack = strings.getString(Strings.BACK);
        MessageForm messageForm = new MessageForm(this, title, text, cmdBack);
        Display.getDisplay(this).setCurrent(messageForm);
    }

    void quit() {
        // notifyDestroyed does not call destroyApp, so the engine is stopped first.
        destroyApp(false);
        notifyDestroyed();
    }

    private Canvas createCanvas() {
        try {
            // BoardCanvas is loaded by name only after FullCanvas is found, so it is never touched
            // on devices without that class; any failure falls back to a GameCanvas with a Back
            // command label.
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return (Canvas) Class.forName("BoardCanvas").newInstance();
        } catch (Exception ex) {
            String cmdBack = strings.getString(Strings.BACK);
            return new GameCanvas(cmdBack);
        }
    }
}
