/**
 * The same jobs on GameCanvas, run against the MIDlet's jar, which holds no com.nokia class.
 */
public class GameScreenIT extends GameScreenTest {
}
