import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts MainMIDlet in MicroEmulator's headless device, as the host does, and plays the game by
 * pressing the device's keys. The system class loader lets a test see the running GameCanvas.
 */
public abstract class GameHarness
{
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = '5', BACK = '3',
        NEXT = '*', STATUS = '#';

    protected GameCanvas game;

    @Before
    public void startGame() throws InterruptedException
    {
        Headless.main(new String[] { "--appclassloader", "system", "MainMIDlet" });
        // The host shows the canvas a moment after startApp.
        for (int i = 0; i < 500 && game == null; i++)
        {
            Thread.sleep(20);
            game = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    @After
    public void stopGame()
    {
        if (game != null) game.running = false;
    }

    /** Presses and releases a key, then gives the game a few frames. */
    protected void press(int keyCode) throws InterruptedException
    {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    protected void waitForState(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (game.state != state)
        {
            if (System.currentTimeMillis() > end)
                fail("state " + game.state + " after " + millis + " ms, waiting for " + state);
            Thread.sleep(20);
        }
    }

    /** From the logos, through the title screen and its loading, to the title menu. */
    protected void toTitleMenu() throws InterruptedException
    {
        waitForState(91, 20000);
        press(OK);
        waitForState(92, 20000);
    }
}
