import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map: its stats from its class row of unitInfo.unt, its turn state, its walk over
 * the map and the rules of battle (hit, critical, damage, experience and level-up).
 */
public final class Unit
{
    private static final int[] DX = { 0, 0, -1, 1 };
    private static final int[] DY = { -1, 1, 0, 0 };

    // The map every unit moves on, the view margin in tiles and the walk step in pixels a frame.
    private static TileMap map;
    private static int     margin;
    private static int     step;

    public  byte      id, nameIndex, classIndex, luck, kind, battleAnimId, hitFrame;
    public  byte      aiMode, side, level, rank;
    public  String    name;
    public  short     hp, maxHp, attack, agility, magic, exp, maxExp;
    public  byte      move, attackRange;
    public  boolean   abilityOn;
    public  int       warValue, warValueMax;
    public  byte      tileX, tileY, settledX, settledY;
    public  Animation sprite;

    // Class columns kept after construction; see the constructor.
    private int       hpGrowth, attackGrowth, agilityGrowth, magicGrowth;
    private int       baseMove, baseRange, moveType, expPerLevel;
    private int       hitRate, critRate, baseDefence, killExp;
    private int       defence;

    private boolean   acted;
    // Move points of the next moveTo instead of move (-1 when unset), and whether they stay.
    private int       allowance = -1;
    private boolean   keepAllowance;

    // The walk: cells still to enter in order, and the pixel offset toward the first of them.
    private Vector    path = new Vector();
    private int       offsetX, offsetY;
    private int[]     pathEnd;

    // Last search: cheapest cost to each cell (-1 not reached), previous cell as x * height + y.
    private int[][]   costs, parents;

    /**
     * c0..c15 are columns 0..15 of the class row: c0 maxHp, c1 attack, c2 agility, c3 magic at
     * level 1; c4..c7 their growth per level (hp, attack, agility, magic); c8 move points a turn;
     * c9 attack range; c10 move type (floor cost column 1 + c10); c11 experience per level
     * (maxExp = c11 * level); c12 hit rate %; c13 critical rate %; c14 defence (plus rank);
     * c15 experience for defeating a unit of this class. The unit starts at unitLevel. With
     * autoCombat the unit picks its own striking stat (magic when it is higher than attack).
     */
    public Unit(int id, int nameIndex, String name, int classIndex, int luck, int kind,
        int battleAnimId, int aiMode, int unitLevel, int side, ImageBank icon,
        int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7,
        int c8, int c9, int c10, int c11, int c12, int c13, int c14, int c15,
        int warValue, int warValueMax, int hitFrame, boolean autoCombat)
    {
        this.id           = (byte)id;
        this.nameIndex    = (byte)nameIndex;
        this.name         = name;
        this.classIndex   = (byte)classIndex;
        this.luck         = (byte)luck;
        this.kind         = (byte)kind;
        this.battleAnimId = (byte)battleAnimId;
        this.aiMode       = (byte)aiMode;
        this.side         = (byte)side;
        this.warValue     = warValue;
        this.warValueMax  = warValueMax;
        this.hitFrame     = (byte)hitFrame;
        hpGrowth      = c4;
        attackGrowth  = c5;
        agilityGrowth = c6;
        magicGrowth   = c7;
        baseMove      = c8;
        baseRange     = c9;
        moveType      = c10;
        expPerLevel   = c11;
        hitRate       = c12;
        critRate      = c13;
        baseDefence   = c14;
        killExp       = c15;
        // Each stat is its level-1 base plus one growth for every level above 1.
        int gained = unitLevel - 1;
        maxHp   = (short)(c0 + c4 * gained);
        attack  = (short)(c1 + c5 * gained);
        agility = (short)(c2 + c6 * gained);
        magic   = (short)(c3 + c7 * gained);
        hp      = maxHp;
        level   = (byte)unitLevel;
        rank    = (byte)unitLevel;
        sprite  = new Animation(kind, icon);
        refreshAttributes(autoCombat);
    }

    /** Sets the map all units move on, the view margin (tiles) and the walk step (pixels). */
    public static void setup(TileMap tileMap, int viewMargin, int walkStep)
    {
        map    = tileMap;
        margin = viewMargin;
        step   = walkStep;
    }

    // ── Stats ─────────────────────────────────────────────────────────────────
    /** A saved unit's stats were set: recompute the rest and choose its striking stat. */
    public final void refreshStats()
    {
        refreshAttributes(true);
    }

    /** Recomputes the values that follow from level, rank and the class; keeps abilityOn unless told. */
    public final void refreshAttributes(boolean deriveAbility)
    {
        if (deriveAbility) abilityOn = magic > attack;
        maxExp      = (short)(expPerLevel * level);
        defence     = baseDefence + rank;
        move        = (byte)baseMove;
        attackRange = (byte)baseRange;
        hp          = (short)Math.max(0, Math.min(hp, maxHp));
    }

    // ── Turn state ────────────────────────────────────────────────────────────
    /** The unit's action is over: it stands settled on its cell. */
    public final void markActed()
    {
        acted    = true;
        settledX = tileX;
        settledY = tileY;
    }

    public final boolean hasActed()   { return acted; }
    public final void resetTurn()     { acted = false; }

    /** The terrain effect at the start of the side's turn: value % of maxHp; it never kills. */
    public final void applyTerrain(int value)
    {
        if (value == 0 || isDead()) return;
        int change = maxHp * value / 100;
        if (change == 0) change = value > 0 ? 1 : -1;
        hp = (short)Math.max(1, Math.min(maxHp, hp + change));
    }

    // ── Movement ──────────────────────────────────────────────────────────────
    /** The cells the unit can reach this turn that hold no other unit, its own included. */
    public final Vector getMoveCells()
    {
        search(allowance >= 0 ? allowance : move);
        Vector cells = new Vector();
        for (int x = 0; x < map.width; x++)
            for (int y = 0; y < map.height; y++)
            {
                if (costs[x][y] < 0) continue;
                Unit other = map.getUnit(x, y);
                if ((x == tileX && y == tileY) || other == null || other == this)
                    cells.addElement(new int[] { x, y });
            }
        return cells;
    }

    /** The next moveTo may spend this many points; keep makes it last for later moves too. */
    public final void configureMove(int points, boolean keep)
    {
        allowance     = points;
        keepAllowance = keep;
    }

    /** Starts a walk to (x, y) along the cheapest path; with no path the unit is put there. */
    public final void moveTo(int x, int y)
    {
        search(allowance >= 0 ? allowance : move);
        walkTo(x, y);
        if (!keepAllowance) allowance = -1;
    }

    /** The enemy's move: sets off toward the reachable cell nearest to (x, y). */
    public final void planPathTo(int x, int y)
    {
        Vector cells = getMoveCells();
        int[] best = null;
        int bestDistance = 0, bestCost = 0;
        for (int i = 0; i < cells.size(); i++)
        {
            int[] cell = (int[])cells.elementAt(i);
            int d = Math.abs(cell[0] - x) + Math.abs(cell[1] - y);
            int c = costs[cell[0]][cell[1]];
            // Nearest first; of equally near cells the cheaper one, so staying wins a tie.
            if (best == null || d < bestDistance || (d == bestDistance && c < bestCost))
            {
                best         = cell;
                bestDistance = d;
                bestCost     = c;
            }
        }
        pathEnd = null;
        if (best == null || (best[0] == tileX && best[1] == tileY)) return;
        pathEnd = best;
        walkTo(best[0], best[1]);
    }

    /** The cell where the planned move stops, or null when the unit does not move. */
    public final int[] getPathEnd()
    {
        return pathEnd;
    }

    /** Each frame: steps a walk on by a few pixels, entering cells in turn; the view follows. */
    public final void updateMove(Camera camera)
    {
        if (path.isEmpty()) return;
        int[] next = (int[])path.elementAt(0);
        int dx = next[0] - tileX, dy = next[1] - tileY;
        if (Math.abs(dx) + Math.abs(dy) != 1)
        {
            // Put elsewhere during the walk: end it at once rather than walk from a wrong cell.
            endWalk();
            return;
        }
        if (offsetX == 0 && offsetY == 0 && camera != null) follow(camera, dx, dy);
        sprite.advance();
        offsetX += dx * step;
        offsetY += dy * step;
        if (Math.abs(offsetX) >= map.tileWidth || Math.abs(offsetY) >= map.tileHeight)
        {
            tileX   = (byte)next[0];
            tileY   = (byte)next[1];
            offsetX = 0;
            offsetY = 0;
            path.removeElementAt(0);
            if (path.isEmpty()) sprite.reset();
        }
    }

    /** The walk is over: the unit stands on its end cell, which becomes its settled cell. */
    public final void finishMove()
    {
        endWalk();
        settledX = tileX;
        settledY = tileY;
    }

    /** Draws the map sprite at the tile position plus the offset of a walk in progress. */
    public final void draw(Graphics g, ImageBank bank, Camera camera)
    {
        boolean visible = camera.isVisible(tileX, tileY);
        if (!visible && !path.isEmpty())
        {
            int[] next = (int[])path.elementAt(0);
            visible = camera.isVisible(next[0], next[1]);
        }
        if (!visible) return;
        sprite.draw(bank, g, camera.toScreenX(tileX) + offsetX, camera.toScreenY(tileY) + offsetY);
    }

    // Cheapest costs from the unit's cell over the terrain within budget, into costs and parents.
    private void search(int budget)
    {
        int w = map.width, h = map.height;
        costs   = new int[w][h];
        parents = new int[w][h];
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                costs[x][y] = -1;
        int[] queue = new int[w * h];
        boolean[] queued = new boolean[w * h];
        int head = 0, size = 1;
        queue[0] = tileX * h + tileY;
        queued[queue[0]] = true;
        costs[tileX][tileY]   = 0;
        parents[tileX][tileY] = -1;
        // A cell whose cost drops is queued again, so every cell ends at its cheapest cost.
        while (size > 0)
        {
            int cell = queue[head];
            head = (head + 1) % queue.length;
            size--;
            queued[cell] = false;
            int cx = cell / h, cy = cell % h;
            for (int d = 0; d < 4; d++)
            {
                int nx = cx + DX[d], ny = cy + DY[d];
                int c = enterCost(nx, ny);
                if (c <= 0) continue;
                c += costs[cx][cy];
                if (c > budget || (costs[nx][ny] >= 0 && costs[nx][ny] <= c)) continue;
                costs[nx][ny]   = c;
                parents[nx][ny] = cell;
                int n = nx * h + ny;
                if (!queued[n])
                {
                    queued[n] = true;
                    queue[(head + size) % queue.length] = n;
                    size++;
                }
            }
        }
    }

    // Move points to enter (x, y), 0 when this unit cannot: off the map, blocked terrain, an
    // enemy there. Units of its own side may be passed through.
    private int enterCost(int x, int y)
    {
        if (x < 0 || y < 0 || x >= map.width || y >= map.height) return 0;
        if (map.getTileFlag(x, y) == 0) return 0;
        Unit other = map.getUnit(x, y);
        if (other != null && other != this && other.side != side) return 0;
        return map.game.terrTable[map.tileTypes[x][y]][1 + moveType];
    }

    // Builds the walk to (x, y) from the last search.
    private void walkTo(int x, int y)
    {
        path.removeAllElements();
        offsetX = 0;
        offsetY = 0;
        if (x == tileX && y == tileY) return;
        if (costs[x][y] < 0)
        {
            tileX = (byte)x;
            tileY = (byte)y;
            return;
        }
        int h = map.height, start = tileX * h + tileY;
        for (int cell = x * h + y; cell != start; cell = parents[cell / h][cell % h])
            path.insertElementAt(new int[] { cell / h, cell % h }, 0);
    }

    // Puts the unit on the last cell of its walk and stops walking.
    private void endWalk()
    {
        if (path.isEmpty()) return;
        int[] last = (int[])path.lastElement();
        tileX   = (byte)last[0];
        tileY   = (byte)last[1];
        offsetX = 0;
        offsetY = 0;
        path.removeAllElements();
        sprite.reset();
    }

    // Scrolls the view one tile when the unit, about to step, is within margin of its edge.
    private void follow(Camera camera, int dx, int dy)
    {
        int camX = 0, camY = 0;
        if (dx < 0 && tileX > camera.left && tileX - camera.left < margin)     camX = -1;
        if (dx > 0 && tileX < camera.right && camera.right - tileX < margin)   camX = 1;
        if (dy < 0 && tileY > camera.top && tileY - camera.top < margin)       camY = -1;
        if (dy > 0 && tileY < camera.bottom && camera.bottom - tileY < margin) camY = 1;
        if (camX != 0 || camY != 0) camera.scroll(camX, camY);
    }

    // ── Range ─────────────────────────────────────────────────────────────────
    /** The cells at grid distance 1..attackRange from the unit, inside the map. */
    public final Vector getAttackCells()
    {
        Vector cells = new Vector();
        for (int dx = -attackRange; dx <= attackRange; dx++)
            for (int dy = -attackRange; dy <= attackRange; dy++)
            {
                int d = Math.abs(dx) + Math.abs(dy);
                int x = tileX + dx, y = tileY + dy;
                if (d >= 1 && d <= attackRange
                    && x >= 0 && y >= 0 && x < map.width && y < map.height)
                    cells.addElement(new int[] { x, y });
            }
        return cells;
    }

    /** Grid (Manhattan) distance between the two units' cells. */
    public final int distanceTo(Unit other)
    {
        return Math.abs(tileX - other.tileX) + Math.abs(tileY - other.tileY);
    }

    // ── Battle ────────────────────────────────────────────────────────────────
    /** Hit chance: class hit rate + agility difference + half the luck difference, 10..100 %. */
    public final boolean rollHit(Unit target)
    {
        int chance = hitRate + (agility - target.agility) + (luck - target.luck) / 2;
        return roll(Math.max(10, Math.min(100, chance)));
    }

    /** Critical chance: class critical rate + half the luck, 0..50 %. */
    public final boolean rollCritical()
    {
        return roll(Math.max(0, Math.min(50, critRate + luck / 2)));
    }

    private static boolean roll(int percent)
    {
        return GameCanvas.random.nextInt(100) < percent;
    }

    /** Damage to target: striking stat minus its defence, at least 1, doubled on a critical. */
    public final int estimateDamage(Unit target, boolean critical)
    {
        int damage = Math.max(1, (abilityOn ? magic : attack) - target.defence);
        return critical ? damage * 2 : damage;
    }

    /** Takes a strike's damage off target.hp (never below 0); returns the hp taken, 0 on a miss. */
    public final int attackDamage(Unit target, boolean hit, boolean critical)
    {
        if (!hit) return 0;
        int damage = Math.min(estimateDamage(target, critical), Math.max(0, target.hp));
        target.hp = (short)(target.hp - damage);
        return damage;
    }

    public final boolean isDead()
    {
        return hp <= 0;
    }

    /**
     * Experience from a fight: the damage dealt (at least 1 for taking part), plus the opponent
     * class's kill experience when it fell. A fallen unit gains nothing.
     */
    public final void settleBattle(int damageDealt, Unit opponent)
    {
        if (isDead()) return;
        int gain = Math.max(1, damageDealt);
        if (opponent.isDead()) gain += opponent.killExp;
        exp += gain;
    }

    public final boolean canLevelUp()
    {
        return exp >= maxExp;
    }

    /**
     * Goes up one level when the experience suffices, spending maxExp of it; rank rises with the
     * level. Returns the gains {attack, agility, hp, magic}, or null when nothing changed.
     */
    public final int[] levelUp()
    {
        if (!canLevelUp()) return null;
        exp     -= maxExp;
        level   += 1;
        rank    += 1;
        attack  += attackGrowth;
        agility += agilityGrowth;
        maxHp   += hpGrowth;
        hp      += hpGrowth;
        magic   += magicGrowth;
        refreshAttributes(false);
        return new int[] { attackGrowth, agilityGrowth, hpGrowth, magicGrowth };
    }
}
