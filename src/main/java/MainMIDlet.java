import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the host calls: it hands the display to the game canvas.
 */
public final class MainMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        // A resumed MIDlet keeps its canvas; start() runs the loop again only if it has ended.
        if (canvas == null) canvas = new GameCanvas(this, Display.getDisplay(this));
        canvas.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
