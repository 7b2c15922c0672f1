import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules without the keys: the camera, the trigger files and the units' moves, strikes and
 * levels. One game, started once and left at the title menu, gives the data they read.
 */
public class RulesTest
{
    private static GameHarness device;
    private static GameCanvas  game;

    @BeforeClass
    public static void openData() throws Exception
    {
        device = new GameHarness() { };
        device.startGame();
        device.toTitleMenu();
        game = device.game;
    }

    @AfterClass
    public static void closeData()
    {
        device.stopGame();
    }

    @Test
    public void cameraCentresButStaysInsideTheMapAtEachCorner()
    {
        // Stage 1's 16x18 map on the 176x220 screen: 11 columns and 14 rows show.
        Camera camera = new Camera(16, 18, 16, 16, 0, 0, 176, 220, 8);
        camera.centerOn(0, 0);
        assertEquals("0 10 0 13", view(camera));
        camera.centerOn(15, 0);
        assertEquals("5 15 0 13", view(camera));
        camera.centerOn(0, 17);
        assertEquals("0 10 4 17", view(camera));
        camera.centerOn(15, 17);
        assertEquals("5 15 4 17", view(camera));
        assertEquals(176 - 16, camera.toScreenX(15));
        assertEquals(220 - 16, camera.toScreenY(17));
        // Away from the edges the tile's middle is the screen's.
        camera.centerOn(8, 9);
        assertEquals(88 - 8, camera.toScreenX(8));
        assertEquals(110 - 8, camera.toScreenY(9));
        // A map smaller than the screen stays at the top-left.
        Camera small = new Camera(5, 4, 16, 16, 0, 0, 176, 220, 8);
        small.centerOn(4, 3);
        assertEquals("0 4 0 3", view(small));
    }

    @Test
    public void cameraScrollSlidesATileAndStopsAtTheEdge()
    {
        Camera camera = new Camera(16, 18, 16, 16, 0, 0, 176, 220, 8);
        camera.centerOn(0, 0);
        camera.scroll(-1, -1);                          // past the top-left corner
        settle(camera);
        assertEquals("0 10 0 13", view(camera));
        camera.scroll(1, 1);
        camera.update();                                // 8 pixels a frame: half a tile
        assertEquals(-8, camera.toScreenX(0));
        camera.update();
        assertEquals("1 11 1 14", view(camera));
        for (int i = 0; i < 10; i++) camera.scroll(1, 1);   // past the bottom-right corner
        settle(camera);
        assertEquals("5 15 4 17", view(camera));
    }

    @Test
    public void triggerFileReadsBackAndFinishesOnceEveryActionIsSpent() throws Exception
    {
        Trigger[] stage1 = Trigger.loadAll("/m_1.trg");
        assertEquals(3, stage1.length);
        // At the start: deploy 1..3, add and deploy 20..23, say 1.0..1.3, unit 3 walks to
        // (9,15), the village blinks, say 1.4 and 1.5.
        assertEquals("1: > 2:1,7,15,0 2:2,8,15,0 2:3,11,17,0 1:20,5,4,5,25,80,1,2,2,6 2:20,7,2,0 "
            + "1:21,4,4,3,20,80,0,1,2,6 2:21,4,6,0 1:22,4,4,3,20,80,0,1,2,6 2:22,10,5,0 "
            + "1:23,4,4,3,20,80,0,1,2,6 2:23,13,7,0 3:1,0 3:1,1 3:1,2 3:1,3 8:3,9,15 "
            + "9:5,13,2,2,3,1,9 3:1,4 3:1,5", describe(stage1[0]));
        assertEquals("4:20 4:21 4:22 4:23 > 3:2,0 7:1", describe(stage1[1]));
        assertEquals("4:1 > 3:18,0 7:0", describe(stage1[2]));
        Trigger[] stage2 = Trigger.loadAll("/m_2.trg");
        assertEquals("5:-1,5,7,8,3 > 3:4,0 3:4,1 4:20,0 4:21,0 4:22,1", describe(stage2[1]));
        assertEquals("3:3 2:-1 > 3:5,0 1:24,6,5,3,21,81,0,2,2,6 2:24,8,0,0 "
            + "1:25,7,2,3,22,82,0,2,2,9 2:25,11,1,0 3:5,1", describe(stage2[2]));
        Trigger win = stage1[1];
        assertFalse(win.isFinished());
        win.actionTypes[0] = -1;
        assertFalse(win.isFinished());
        win.actionTypes[1] = -1;
        assertTrue(win.isFinished());
    }

    @Test
    public void reachPaysTheTerrainAndStopsAtBlockedCellsAndEnemies()
    {
        TileMap map = corridor(8);
        Unit hero = unit(0, 1, 1, 8);                  // 剑士: on foot, move 5
        map.setUnit(0, 0, hero);
        assertEquals("012345", reach(hero));
        map.tileTypes[2][0] = 1;                        // forest: 2 on foot
        assertEquals("01234", reach(hero));
        map.tileTypes[2][0] = 2;                        // mountain: 3 on foot
        assertEquals("0123", reach(hero));
        assertEquals("01", reach(unit(1, 1, 1, 5)));    // and closed to cavalry
        map.tileTypes[2][0] = 3;                        // river: closed to all
        assertEquals("01", reach(hero));
        map.tileTypes[2][0] = 0;
        map.setUnit(3, 0, unit(4, 1, 2, 3));            // an enemy bars the way
        assertEquals("012", reach(hero));
        map.setUnit(3, 0, unit(1, 1, 1, 5));            // a friend is passed, not stood on
        assertEquals("01245", reach(hero));
    }

    @Test
    public void enemyHeadsForTheNearestReachableCellOrStays()
    {
        TileMap map = corridor(8);
        Unit bandit = unit(4, 1, 2, 3);                 // move 5, from (0,0)
        bandit.planPathTo(7, 0);
        assertArrayEquals(new int[] { 5, 0 }, bandit.getPathEnd());
        walk(bandit);
        assertEquals(5, bandit.tileX);
        Unit hero = unit(0, 1, 1, 8);
        hero.tileX = 2;
        map.setUnit(2, 0, hero);
        bandit.planPathTo(2, 0);
        assertArrayEquals(new int[] { 3, 0 }, bandit.getPathEnd());
        walk(bandit);
        assertEquals(3, bandit.tileX);
        bandit.planPathTo(2, 0);                        // already beside it
        assertNull(bandit.getPathEnd());
    }

    @Test
    public void damageIsAttackLessDefenceAndHpEndsAtZero()
    {
        Unit hero = unit(0, 1, 1, 8), bandit = unit(4, 1, 2, 3);
        // DATA.md: 李青 hits a 山贼 for 8, a 山贼 李青 for 7; the mage strikes with magic.
        assertEquals(8, hero.estimateDamage(bandit, false));
        assertEquals(16, hero.estimateDamage(bandit, true));
        assertEquals(7, bandit.estimateDamage(hero, false));
        assertEquals(8, unit(3, 1, 1, 7).estimateDamage(bandit, false));
        assertEquals(1, hero.estimateDamage(unit(6, 10, 2, 6), false));
        assertEquals(0, hero.attackDamage(bandit, false, false));
        assertEquals(8, hero.attackDamage(bandit, true, false));
        assertEquals(18, bandit.hp);
        bandit.hp = 5;
        assertEquals(5, hero.attackDamage(bandit, true, true));
        assertEquals(0, bandit.hp);
        assertTrue(bandit.isDead());
    }

    @Test
    public void hitAndCriticalRollAtTheirRatesWithinBounds()
    {
        Unit hero = unit(0, 1, 1, 8), bandit = unit(4, 1, 2, 3);
        // 90 + agility 9 - 6 + luck (8 - 3) / 2, and 80 - 3 - 5 / 2; critical 10 + 8 / 2.
        assertEquals(expected(95), rolls(hero, bandit));
        assertEquals(expected(75), rolls(bandit, hero));
        assertEquals(expected(14), rolls(hero, null));
        bandit.agility = 200;
        assertEquals(expected(10), rolls(hero, bandit));
        assertEquals(1000, rolls(bandit, hero));
        hero.luck = 120;
        assertEquals(expected(50), rolls(hero, null));
    }

    @Test
    public void experienceLevelsUpOnlyWhenItSufficesAndGrowsTheStats()
    {
        Unit hero = unit(0, 1, 1, 8), bandit = unit(4, 1, 2, 3);
        hero.settleBattle(8, bandit);
        assertNull(hero.levelUp());                     // 8 of 25: nothing changes
        assertEquals(8, hero.exp);
        assertEquals("1 1 10 9 30 2 25", stats(hero));
        bandit.hp = 0;
        hero.settleBattle(8, bandit);                   // and 12 for the fallen 山贼
        assertEquals(28, hero.exp);
        assertArrayEquals(new int[] { 2, 1, 3, 0 }, hero.levelUp());
        assertEquals("2 2 12 10 33 2 50", stats(hero));
        assertEquals(3, hero.exp);
        assertEquals(33, hero.hp);
        assertEquals(6, unit(4, 1, 2, 3).estimateDamage(hero, false));
        assertNull(hero.levelUp());
        hero.settleBattle(0, bandit);                   // taking part gives 1, the kill 12
        assertEquals(16, hero.exp);
        hero.hp = 0;
        hero.settleBattle(8, bandit);                   // the fallen gain nothing
        assertEquals(16, hero.exp);
    }

    @Test
    public void archiveEntriesReadWholeFromStreamsThatGiveAFewBytesAtATime() throws Exception
    {
        Class file = new ShortReads().loadClass("ResourceFile");
        Object pak = file.newInstance();
        file.getMethod("open", String.class).invoke(pak, "/pak_data.pak");
        InputStream in = (InputStream)file.getMethod("openStream", String.class)
            .invoke(pak, "/scripts.txt");
        assertEquals(new DataReader(GameCanvas.pakMain.openStream("/scripts.txt")).nextLine(),
            new DataReader(in).nextLine());
        in.close();
        file.getMethod("open", String.class).invoke(pak, "/pak_img.pak");
        Image logo = (Image)file.getMethod("loadImage", String.class).invoke(pak, "/logo_0.png");
        assertEquals(GameCanvas.pakImages.loadImage("/logo_0.png").getHeight(), logo.getHeight());
    }

    @Test
    public void menuMovesALostSelectionToTheFirstFlaggedItemAndPaintsInsideTheList()
    {
        ListMenu menu = new ListMenu(game.sprites, GameCanvas.BOX_FRAME, 0, 0, 0xdfc4a1, 3, 0, 4);
        for (int i = 0; i < 3; i++) menu.add("item", new Integer(i));
        menu.setFlag(0, false);
        assertEquals(new Integer(1), menu.getSelected());
        menu.paint(Image.createImage(176, 220).getGraphics(), game.sprites);
    }

    /**
     * Defines ResourceFile anew, so that its archives come from this loader, whose streams read
     * and skip at most 3 bytes a call, as the streams of a compressed jar may.
     */
    private static class ShortReads extends ClassLoader
    {
        ShortReads()
        {
            super(RulesTest.class.getClassLoader());
        }

        protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            if (!name.equals("ResourceFile")) return super.loadClass(name, resolve);
            try
            {
                byte[] b = Files.readAllBytes(Paths.get(getResource(name + ".class").toURI()));
                return defineClass(name, b, 0, b.length);
            }
            catch (Exception e)
            {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name)
        {
            return new FilterInputStream(super.getResourceAsStream(name))
            {
                public int read(byte[] b, int off, int len) throws IOException
                {
                    return super.read(b, off, Math.min(len, 3));
                }

                public long skip(long n) throws IOException
                {
                    return super.skip(Math.min(n, 3));
                }
            };
        }
    }

    /** A unit of class row c as GameCanvas.newUnit makes it. */
    private static Unit unit(int c, int level, int side, int luck)
    {
        int[] a = game.attrTable[c];
        return new Unit(side * 10 + c, 0, "u", c, luck, 10, 60, 0, level, side, game.sprites,
            a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12],
            a[13], a[14], a[15], 0, 0, 6, true);
    }

    /** A one-row map of grass that the units move on. */
    private static TileMap corridor(int width)
    {
        TileMap map = new TileMap(GameCanvas.pakMain, game);
        map.width = width;
        map.height = 1;
        map.tileTypes = new byte[width][1];
        map.initUnits();
        Unit.setup(map, 3, 8);
        return map;
    }

    /** The x of each cell u can move to on a corridor. */
    private static String reach(Unit u)
    {
        Vector cells = u.getMoveCells();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < cells.size(); i++) s.append(((int[])cells.elementAt(i))[0]);
        return s.toString();
    }

    private static void walk(Unit u)
    {
        for (int i = 0; i < 20; i++) u.updateMove(null);
    }

    /** The visible tiles: left, right, top, bottom. */
    private static String view(Camera c)
    {
        return c.left + " " + c.right + " " + c.top + " " + c.bottom;
    }

    private static void settle(Camera c)
    {
        for (int i = 0; i < 30; i++) c.update();
    }

    private static String stats(Unit u)
    {
        return u.level + " " + u.rank + " " + u.attack + " " + u.agility + " " + u.maxHp + " "
            + u.magic + " " + u.maxExp;
    }

    /** Each condition and action as type:args, conditions before the >. */
    private static String describe(Trigger t)
    {
        return (list(t.conditionTypes, t.conditionArgs) + ">"
            + list(t.actionTypes, t.actionArgs)).trim();
    }

    private static String list(byte[] types, byte[][] args)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < types.length; i++)
        {
            s.append(' ').append(types[i]).append(':');
            for (int j = 0; j < args[i].length; j++) s.append(j > 0 ? "," : "").append(args[i][j]);
        }
        return s.append(' ').toString();
    }

    /** Of 1000 rolls from seed 42, how many succeed: a's hit on b, or a's critical if b is null. */
    private static int rolls(Unit a, Unit b)
    {
        GameCanvas.random.setSeed(42);
        int n = 0;
        for (int i = 0; i < 1000; i++)
            if (b == null ? a.rollCritical() : a.rollHit(b)) n++;
        return n;
    }

    /** Of the same 1000 draws, how many fall under percent. */
    private static int expected(int percent)
    {
        Random r = new Random(42);
        int n = 0;
        for (int i = 0; i < 1000; i++)
            if (r.nextInt(100) < percent) n++;
        return n;
    }
}
