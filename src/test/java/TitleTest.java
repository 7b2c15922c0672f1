/*
 * Drives the game through its title screens by simulated key presses, checking the state number
 * after each step. From start state 90, down and OK on the title menu reach 94, where a second
 * down and OK open the help page at 95. Back steps return through 94 to 92, and up then OK on the
 * title menu stops the run thread.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleTest extends GameHarness
{
    @Test
    public void startShowsLogosThenTitleMenuWithoutContinue() throws Exception
    {
        assertEquals(90, game.state);
        toTitleMenu();
        assertFalse(game.hasSave);
        // 继续游戏 cannot be picked while no save exists: down skips it to 帮助.
        press(DOWN);
        press(OK);
        assertEquals(94, game.state);
    }

    @Test
    public void helpPageShowsItsLineOfHelpAndBackReturns() throws Exception
    {
        toTitleMenu();
        press(DOWN);
        press(OK);
        assertEquals(94, game.state);
        press(DOWN);
        press(OK);
        assertEquals(95, game.state);
        assertEquals(new String(game.helpPages[1]), new String(game.helpText.text));
        assertTrue(new String(game.helpText.text).startsWith("操作说明"));
        press(BACK);
        assertEquals(94, game.state);
        press(BACK);
        assertEquals(92, game.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        toTitleMenu();
        press(UP);
        press(OK);
        // The join waits at most five seconds, so a thread that never ends fails the assertion
        // below instead of hanging the test.
        game.runthread.join(5000);
        assertFalse(game.runthread.isAlive());
        assertTrue(game.destroyed);
    }
}
