/**
 * The same, run against the MIDlet's jar, which holds no com.nokia class: a plain MIDP phone.
 */
public class StartupIT extends StartupTest {

    String expectedCanvas() {
        return "GameCanvas";
    }
}
