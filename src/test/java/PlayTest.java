import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The game played by keys, one job a test, from 新游戏 on the title menu. */
public class PlayTest extends GameHarness
{
    /** Each test starts, and leaves the next, without a save. */
    @Before
    @After
    public void deleteSave() throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore("author_s");
        }
        catch (RecordStoreNotFoundException e)
        {
        }
    }

    @Test
    public void newGameOpensStage1AndTheMapAnswersTheKeys() throws Exception
    {
        toTitleMenu();
        press(OK);
        // The dialogue, unit 3's walk (82, over in a few frames, may pass unseen), the village
        // blinking, more dialogue.
        String opening = playUntil(1);
        assertTrue(opening, opening.matches("80 (82 )?83 80"));
        assertEquals(1, game.stageID);
        assertEquals(3, game.allyUnits.size());
        assertEquals(4, game.enemyList.size());
        assertSame(unit(game.allyUnits, 3), game.level.getUnit(9, 15));    // walked from (11,17)
        assertSame(unit(game.enemyList, 20), game.level.getUnit(7, 2));
        int x = game.cursorX;
        press(LEFT);
        assertTrue(game.cursorX < x);
        press(NEXT);
        assertCursorOn(unit(game.allyUnits, 2));
        press(NEXT);
        Unit archer = unit(game.allyUnits, 3);
        assertCursorOn(archer);
        press(STATUS);
        assertEquals(61, game.state);
        assertSame(archer, game.statusUnit);
        press(BACK);
        assertEquals(1, game.state);
    }

    @Test
    public void moveWalksTheUnitAndWaitEndsItsAction() throws Exception
    {
        newGame();
        Unit rider = unit(game.allyUnits, 2);           // at (8,15), move 7
        select(rider);
        press(OK);
        assertEquals(3, game.state);
        assertEquals(rider.getMoveCells().size(), game.moveCells.size());
        for (int i = 0; i < 6 && game.cursorY > 11; i++) press(UP);
        press(LEFT);
        int x = game.cursorX, y = game.cursorY;
        press(OK);
        assertEquals(4, game.state);
        waitForState(5, 10000);
        assertCursorOn(rider);
        // 待机 only: no enemy in reach.
        assertEquals(4, ((Integer)game.actionMenu.getSelected()).intValue());
        press(BACK);
        assertEquals(3, game.state);
        assertEquals("8,15", rider.tileX + "," + rider.tileY);
        press(OK);
        waitForState(5, 10000);
        press(OK);
        assertEquals(1, game.state);
        assertTrue(rider.hasActed());
        assertSame(rider, game.level.getUnit(x, y));
        assertEquals(x + "," + y, rider.settledX + "," + rider.settledY);
        press(OK);                                      // it cannot be picked again
        assertEquals(1, game.state);
        // * skips it: 林月, 李青, 林月.
        press(NEXT);
        assertCursorOn(unit(game.allyUnits, 3));
        press(NEXT);
        assertCursorOn(unit(game.allyUnits, 1));
        press(NEXT);
        assertCursorOn(unit(game.allyUnits, 3));
    }

    @Test
    public void attackPicksATargetFightsAndReturnsToTheMap() throws Exception
    {
        newGame();
        Unit hero = unit(game.allyUnits, 1);
        // Arranged: the hero between 21 at (4,6) and 22 moved to (5,7), turns away by keys.
        put(unit(game.enemyList, 22), 5, 7);
        put(hero, 4, 7);
        openAttack(hero);
        Unit first = game.defender;
        press(LEFT);
        Unit other = game.defender;
        assertNotSame(first, other);
        assertCursorOn(other);
        GameCanvas.random.setSeed(1);
        press(OK);
        assertEquals(60, game.state);
        playUntil(1);
        assertTrue(hero.hp + other.hp < hero.maxHp + other.maxHp);
        assertTrue(hero.exp > 0);
        assertTrue(hero.hasActed());
    }

    @Test
    public void endTurnRunsTheEnemyPhaseThenMainMenuLeaves() throws Exception
    {
        newGame();
        Unit hero = unit(game.allyUnits, 1);
        select(hero);
        press(OK);
        press(OK);
        waitForState(5, 10000);
        press(OK);                                      // 待机
        assertTrue(hero.hasActed());
        openPauseMenu();
        press(OK);                                      // 结束回合
        String phase = playUntil(1);
        assertTrue(phase, phase.startsWith("20 21"));
        assertEquals(2, game.turnCount);
        for (int i = 0; i < game.allyUnits.size(); i++)
            assertFalse(((Unit)game.allyUnits.elementAt(i)).hasActed());
        openPauseMenu();
        press(DOWN);
        press(OK);                                      // 主菜单
        assertEquals(92, game.state);
    }

    @Test
    public void scriptedFightThatNamesAnEnemyFirstLetsItStrikeFirst() throws Exception
    {
        newGame();
        Unit hero = unit(game.allyUnits, 1), bandit = unit(game.enemyList, 21);
        // Arranged: the hero beside 21, which has 1 hp, and a trigger action 6 naming 21 first.
        put(hero, 4, 7);
        bandit.hp = 1;
        Trigger fight = new Trigger();
        fight.conditionTypes = new byte[0];
        fight.actionTypes = new byte[] { 6 };
        fight.actionArgs = new byte[][] { { 21, 1 } };
        GameCanvas.random.setSeed(2);
        game.curTrg = fight;
        assertEquals("60", playUntil(1));
        assertSame(hero, game.unitA);
        assertTrue(hero.hp < hero.maxHp);
        assertFalse(game.enemyList.contains(bandit));
    }

    @Test
    public void killingTheLastEnemyWinsSavesAndStartsStage2() throws Exception
    {
        newGame();
        Unit hero = unit(game.allyUnits, 1), last = unit(game.enemyList, 21);
        // Arranged: 21 alone is left, with 1 hp, and the hero stands beside it.
        game.enemyList.removeElement(unit(game.enemyList, 20));
        game.enemyList.removeElement(unit(game.enemyList, 22));
        game.enemyList.removeElement(unit(game.enemyList, 23));
        last.hp = 1;
        put(hero, 4, 7);
        openAttack(hero);
        GameCanvas.random.setSeed(1);
        press(OK);
        assertEquals("60 80 81 93", playUntil(93));
        assertEquals("游戏胜利", new String(game.stringBox.text));
        assertTrue(game.enemyList.isEmpty());
        assertNull(game.level.getUnit(4, 6));
        press(OK);                                      // 保存进度
        assertEquals("80", playUntil(1));
        assertTrue(game.hasSave);
        RecordStore store = RecordStore.openRecordStore("author_s", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2, save[0]);                       // the stage to go on with
        assertEquals(4, save[1]);                       // and the roster
        assertEquals(2, game.stageID);
        assertEquals(4, game.allyUnits.size());
        assertSame(hero, game.level.getUnit(8, 17));
        // A new stage starts with every unit ready: the hero, who struck last, can be picked.
        assertCursorOn(hero);
        press(OK);
        assertEquals(3, game.state);
    }

    @Test
    public void continueResumesTheSavedStageWithTheSavedRoster() throws Exception
    {
        newGame();
        // Arranged: the hero a level up, which takes fights by keys, and no enemy left.
        Unit hero = unit(game.playerUnits, 1);
        hero.exp = 40;
        hero.levelUp();
        String roster = roster();
        game.enemyList.removeAllElements();
        playUntil(93);
        press(OK);                                      // 保存进度
        playUntil(1);
        openPauseMenu();
        press(DOWN);
        press(OK);                                      // 主菜单
        assertEquals(92, game.state);
        press(DOWN);
        assertEquals(2, ((Integer)game.titleMenu.getSelected()).intValue());    // 继续游戏
        press(OK);
        assertEquals("80", playUntil(1));
        assertEquals(2, game.stageID);
        assertNotSame(hero, unit(game.playerUnits, 1));
        assertEquals(roster, roster());
        assertEquals(4, game.allyUnits.size());
    }

    @Test
    public void losingTheHeroEndsTheGameAtTheTitleMenu() throws Exception
    {
        newGame();
        // Arranged: the hero gone from the map, as if fallen.
        game.allyUnits.removeElement(unit(game.allyUnits, 1));
        assertEquals("80 81 92", playUntil(92));
        assertEquals("游戏失败", new String(game.stringBox.text));
    }

    @Test
    public void stage2SendsReinforcementsOnTurn3AndThePassWakesTheGuards() throws Exception
    {
        newGame();
        // Arranged: no enemy left in stage 1.
        game.enemyList.removeAllElements();
        playUntil(93);
        press(DOWN);
        press(OK);                                      // 不保存进度
        assertEquals("80", playUntil(1));
        assertEquals(2, game.stageID);
        assertFalse(game.hasSave);
        openPauseMenu();
        press(OK);
        playUntil(1);
        assertEquals(4, game.enemyList.size());
        openPauseMenu();
        press(OK);
        playUntil(1);
        assertEquals(3, game.turnCount);
        assertEquals(6, game.enemyList.size());
        assertSame(unit(game.enemyList, 24), game.level.getUnit(8, 0));
        assertSame(unit(game.enemyList, 25), game.level.getUnit(11, 1));
        // Arranged: 赵虎 just below the pass (x 5..12, y 7..9), 24 in it; he walks in and
        // strikes from there, with no 待机.
        Unit rider = unit(game.allyUnits, 2);
        put(rider, 5, 11);
        put(unit(game.enemyList, 24), 5, 8);
        assertEquals(2, unit(game.enemyList, 20).aiMode);
        select(rider);
        press(OK);
        for (int i = 0; i < 4 && game.cursorY > 9; i++) press(UP);
        press(OK);
        waitForState(5, 10000);
        assertEquals(1, ((Integer)game.actionMenu.getSelected()).intValue());    // 攻击
        press(OK);
        GameCanvas.random.setSeed(1);
        press(OK);
        assertEquals("60 80", playUntil(1));
        assertEquals(0, unit(game.enemyList, 20).aiMode);
        assertEquals(0, unit(game.enemyList, 21).aiMode);
        assertEquals(1, unit(game.enemyList, 22).aiMode);
    }

    private void newGame() throws InterruptedException
    {
        toTitleMenu();
        press(OK);
        playUntil(1);
    }

    /**
     * Pages each dialogue with OK and waits out walks, blinks, fights and the enemy phase until
     * the game rests in the given state with no trigger running. Returns the states passed on
     * the way, each once in a row, leaving out 1.
     */
    private String playUntil(int state) throws InterruptedException
    {
        StringBuffer seen = new StringBuffer();
        int last = 1;
        long end = System.currentTimeMillis() + 90000, rest = 0;
        while (rest == 0 || System.currentTimeMillis() < rest + 300)
        {
            int now = game.state;
            if (now != last && now != 1) seen.append(' ').append(now);
            if (now != 1) last = now;
            if (now != state || game.curTrg != null) rest = 0;
            else if (rest == 0) rest = System.currentTimeMillis();
            if (now == 80) press(OK);
            else Thread.sleep(20);
            if (System.currentTimeMillis() > end) fail("waiting for " + state + ":" + seen);
        }
        return seen.toString().trim();
    }

    private static Unit unit(Vector units, int id)
    {
        for (int i = 0; i < units.size(); i++)
            if (((Unit)units.elementAt(i)).id == id) return (Unit)units.elementAt(i);
        return null;
    }

    private void assertCursorOn(Unit u)
    {
        assertEquals(u.tileX + "," + u.tileY, game.cursorX + "," + game.cursorY);
    }

    /** Puts u on (x, y) as if it had walked there. */
    private void put(Unit u, int x, int y)
    {
        game.level.setUnit(u.tileX, u.tileY, null);
        u.tileX = u.settledX = (byte)x;
        u.tileY = u.settledY = (byte)y;
        game.level.setUnit(x, y, u);
    }

    /** Presses * until the cursor is on u. */
    private void select(Unit u) throws InterruptedException
    {
        for (int i = 0; i < 5 && (game.cursorX != u.tileX || game.cursorY != u.tileY); i++)
            press(NEXT);
        assertCursorOn(u);
    }

    /** u stays where it is and opens 攻击's choice of targets. */
    private void openAttack(Unit u) throws InterruptedException
    {
        select(u);
        press(OK);
        press(OK);
        waitForState(5, 10000);
        assertEquals(1, ((Integer)game.actionMenu.getSelected()).intValue());    // 攻击
        press(OK);
        assertEquals(6, game.state);
    }

    /** Takes the cursor off the units and opens the pause menu with OK. */
    private void openPauseMenu() throws InterruptedException
    {
        for (int i = 0; i < 6 && game.level.getUnit(game.cursorX, game.cursorY) != null; i++)
            press(game.cursorX > 0 ? LEFT : RIGHT);
        press(OK);
        assertEquals(40, game.state);
    }

    private String roster()
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < game.playerUnits.size(); i++)
        {
            Unit u = (Unit)game.playerUnits.elementAt(i);
            s.append(u.id).append(u.name).append(' ').append(u.level).append(' ').append(u.attack)
                .append(' ').append(u.agility).append(' ').append(u.maxHp).append(' ')
                .append(u.magic).append(' ').append(u.exp).append(' ').append(u.luck).append(';');
        }
        return s.toString();
    }
}
