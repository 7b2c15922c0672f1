/*
 * Loads a tile map from a ".map" resource and then reads a ".mdt" type grid and a ".trg" trigger
 * list with the same base name. It keeps per-cell tile image references, a list of placed objects
 * and a separate grid of units. draw paints the tiles and then the objects inside the Camera's
 * tile bounds through the ImageBank. Terrain lookups read rows of game.terrTable chosen by the
 * cell's tile type. Every grid is indexed [x][y].
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    private   ResourceFile  loader;
    public    GameCanvas    game;
    public    int           width, height;
    /**
     * Defaults of 16; load does not change them.
     */
    public    int           tileWidth = 16, tileHeight = 16;
    public    int           layers;
    public    int           tileDepth;
    public    int           objectCount;
    public    byte[][][]    tileData;
    public    byte[][]      objects;
    public    byte[][]      tileTypes;
    public    Unit[][]      units;
    public    Trigger[] triggers;

    public TileMap(ResourceFile loader, GameCanvas game)
    {
        this.loader = loader;
        this.game   = game;
    }

    /** Initialises the grid of units on the map (all slots set to null). */
    public final void initUnits()
    {
        // Sized from width and height, so this must follow load.
        units = new Unit[width][];
        for (int x = 0; x < width; x++)
        {
            units[x] = new Unit[height];
            for (int y = 0; y < height; y++)
                units[x][y] = null;
        }
    }

    /** Clears all units from the existing grid. */
    public final void clearUnits()
    {
        // Reuses the grid, so initUnits must have run.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                units[x][y] = null;
    }

    public final void load(String path) throws IOException
    {
        InputStream in = loader.openStream(path);
        DataReader   r   = new DataReader(in);
        r.nextInt();
        width     = r.nextByte();
        height    = r.nextByte();
        layers    = r.nextByte();
        tileDepth = r.nextByte();
        tileData  = new byte[width][][];
        for (int x = 0; x < width; x++)
            tileData[x] = new byte[height][];
        // The file stores rows outer and columns inner, while the arrays are column-first [x][y].
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                tileData[x][y]    = new byte[3];
                tileData[x][y][0] = r.nextByte();            // image id
                tileData[x][y][1] = r.nextByte();            // sid within that image
                // Only the low bit decides whether the tile is drawn.
                tileData[x][y][2] = (r.nextByte() & 0x1) != 0 ? (byte)1 : (byte)0; // draw flag
            }
        }
        objectCount = r.nextWord();
        objects     = new byte[objectCount][];
        for (int i = 0; i < objectCount; i++)
        {
            objects[i]    = new byte[4];
            objects[i][0] = r.nextByte();   // column
            objects[i][1] = r.nextByte();   // row
            objects[i][2] = r.nextByte();   // image id
            objects[i][3] = r.nextByte();   // sid
        }
        r.close();
        // Swaps the ".map" suffix, e.g. "/maps/m1.map" gives "/maps/m1.mdt"; a path without ".map"
        // makes substring throw.
        String mdtPath = new StringBuffer(path.substring(0, path.indexOf(".map")))
            .append(".mdt").toString();
        InputStream mdtIn = loader.openStream(mdtPath);
        r       = new DataReader(mdtIn);
        tileTypes = new byte[width][];
        for (int x = 0; x < width; x++)
            tileTypes[x] = new byte[height];
        // Two leading bytes are skipped before the type grid.
        r.nextByte();
        r.nextByte();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                tileTypes[x][y] = r.nextByte();
        r.close();
        path     = new StringBuffer(path.substring(0, path.indexOf(".map")))
            .append(".trg").toString();
        // Triggers come from the matching ".trg" path.
        triggers = Trigger.loadAll(path);
    }

    private void drawLayers(Graphics g, ImageBank b, Camera cam, int layerFlags)
    {
        // Bit 1 draws tiles and bit 2 objects; tiles go first so objects cover them.
        if ((layerFlags & 1) != 0) drawTileLayer(g, b, cam);
        if ((layerFlags & 2) != 0) drawObjects(g, b, cam);
    }

    public final void draw(Graphics g, ImageBank b, Camera cam)
    {
        // 3 selects both layers.
        drawLayers(g, b, cam, 3);
    }

    // ── Unit grid accessors ────────────────────────────────────────────────────

    /** Returns the Unit at grid position (x, y), or null if empty. */
    public final Unit getUnit(int x, int y)
    {
        // The units are kept apart from tileData and stay null until setUnit; initUnits must
        // run first.
        return units[x][y];
    }

    /**
     * Returns the Unit at (x, y) if its side matches {@code side},
     * otherwise null.
     */
    public final Unit getUnitOfSide(int x, int y, int side)
    {
        // Returns null both for an empty cell and for a unit of another side.
        if (units[x][y] == null)           return null;
        if (units[x][y].side != side)      return null;
        return units[x][y];
    }

    /** Sets the Unit at grid position (x, y). Pass null to clear it. */
    public final void setUnit(int x, int y, Unit unit)
    {
        units[x][y] = unit;
    }

    // ── Tile type / flag accessors ─────────────────────────────────────────────

    public final int getTileFlag(int x, int y)
    {
        // Column 0 of the terrTable row chosen by this cell's type from the ".mdt" grid.
        return game.terrTable[typeIndex(x, y)][0];
    }

    private int typeIndex(int x, int y)
    {
        return tileTypes[x][y];
    }

    public final int getTileValue(int x, int y)
    {
        // Column 5 of the same terrTable row used by getTileFlag.
        return game.terrTable[typeIndex(x, y)][5];
    }

    // ── Drawing helpers ────────────────────────────────────────────────────────

    private void drawTileLayer(Graphics g, ImageBank b, Camera cam)
    {
        int src, sid, x, y;
        byte drawn;
        // Camera bounds are tile coordinates and inclusive, and must lie inside the map.
        for (x = cam.left; x <= cam.right; x++)
            for (y = cam.top; y <= cam.bottom; y++)
            {
                drawn = tileData[x][y][2];
                // Cells whose draw bit was clear in the file are skipped.
                if (drawn == 1)
                {
                    src = tileData[x][y][0];
                    sid = tileData[x][y][1];
                    b.draw(src, sid, g, cam.toScreenX(x), cam.toScreenY(y));
                }
            }
    }

    private void drawObjects(Graphics g, ImageBank b, Camera cam)
    {
        int i, src, sid;
        for (i = 0; i < objectCount; i++)
        {
            // Objects outside the camera's tiles are skipped; their column and row are map tile
            // coordinates.
            if (!cam.isVisible(objects[i][0], objects[i][1])) continue;
            src = objects[i][2];
            sid = objects[i][3];
            b.draw(src, sid, g, cam.toScreenX(objects[i][0]), cam.toScreenY(objects[i][1]));
        }
    }
}
