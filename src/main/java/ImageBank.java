/*
 * Keeps images and sprite rectangles by numeric id, plus animation sequences. load reads a text
 * index of "id,path" lines. With loadAll it reads rectangles from any "<id>.sid" file found beside
 * the index. loadImage fetches an image through mainLoader. draw clips to one rectangle and shifts
 * the image so that rectangle lands at (x, y). loadAnimations fills the sequence tables that
 * getAnimFrames and getFrameTicks search, which is where Animation gets its data. Both loaders are
 * static, so all instances share them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
    /**
     * Static, so constructing another ImageBank replaces the loaders for every instance.
     */
    public static ResourceFile   mainLoader;
    public static ResourceFile   dataLoader;
    public    int[]              ids;
    private   String[]           paths;
    private   Image[]            images;
    private   short[][][]        frameRects;
    private   short[][][][]      animFrames;
    private   short[][][]        frameTicks;
    private   short[][]          sequenceIds;

    public ImageBank(ResourceFile mainLoader, ResourceFile dataLoader)
    {
        ImageBank.mainLoader = mainLoader;
        ImageBank.dataLoader = dataLoader;
    }

    public final void load(String path, boolean loadAll) throws IOException
    {
        InputStream in = dataLoader.openStream(path);
        DataReader r = new DataReader(in);
        int count = Integer.parseInt(r.nextLine());

        // Fixed at 25 slots, so each id in the index must lie in 0..24 even though ids is sized by
        // count.
        paths       = new String[25];
        images      = new Image[25];
        frameRects  = new short[25][][];
        ids         = new int[count];
        String[] line = null;

        try
        {
            for (int i = 0; i < count; i++)
            {
                line       = DataReader.split(r.nextLine(), ',');
                ids[i]     = (short)Integer.parseInt(line[0]);
                paths[ids[i]] = line[1];
            }
        }
        catch (NumberFormatException e)
        {
            // A malformed number stops the whole load; finally still closes the reader, the
            // loadAll step is skipped and later paths stay null.
            return;
        }
        finally
        {
            r.close();
        }

        if (loadAll)
        {
            // Keeps the trailing slash, e.g. "/gfx/index.txt" gives "/gfx/", so id 7 is probed as
            // "/gfx/7.sid".
            String directory = path.substring(0, path.lastIndexOf('/') + 1);
            InputStream probe = null;
            for (int i = 0; i < ids.length; ++i)
            {
                path = new StringBuffer(directory)
                    .append(ids[i]).append(".sid").toString();
                // A null stream means the file is absent, so ids without one get no rectangles;
                // the probe is closed and loadFrames opens it again.
                probe = dataLoader.openStream(path);
                if (probe != null)
                {
                    probe.close();
                    loadFrames(ids[i], path);
                }
            }
        }
    }

    public final void loadImage(int id) throws IOException
    {
        // Needs paths[id] from load, and draw needs this image before it can paint the id.
        images[id] = mainLoader.loadImage(paths[id]);
    }

    public final void loadImages(int[] ids) throws IOException
    {
        for (int i = 0; i < ids.length; ++i) loadImage(ids[i]);
    }

    private boolean isLoaded(int id)
    {
        return images[id] != null;
    }

    private void unloadImage(int id)
    {
        images[id] = null;
        // Dropping the reference and asking for a collection lets the image's memory be reclaimed
        // before more are loaded.
        System.gc();
        Thread.yield();
    }

    public final void unloadImages(int[] ids)
    {
        for (int i = 0; i < ids.length; ++i) unloadImage(ids[i]);
    }

    private void loadFrames(int id, String path) throws IOException
    {
        InputStream in = dataLoader.openStream(path);
        DataReader r = new DataReader(in);
        int count = r.read();
        // Sid slots 0..127; sids not listed in the file stay null and fail in draw.
        frameRects[id] = new short[128][];
        int sid = 0;
        for (int i = 0; i < count; i++)
        {
            sid = r.read();
            if (sid < 0 || sid > 127)
                throw new IllegalArgumentException("sid out of bound");
            frameRects[id][sid] = new short[4];
            // Each rectangle is { srcX, srcY, width, height } within the image.
            frameRects[id][sid][0] = r.nextShort();
            frameRects[id][sid][1] = r.nextShort();
            frameRects[id][sid][2] = r.nextShort();
            frameRects[id][sid][3] = r.nextShort();
        }
        r.close();
    }

    public final void draw(int id, int sid, Graphics g, int x, int y)
    {
        // E.g. rect { 32, 16, 16, 16 } at (100, 50) clips to 100..115 by 50..65 and draws the
        // image at (68, 34), so only that region shows.
        g.setClip(x, y, frameRects[id][sid][2], frameRects[id][sid][3]);
        g.drawImage(images[id],
            x - frameRects[id][sid][0],
            y - frameRects[id][sid][1],
            Graphics.LEFT | Graphics.TOP);
    }

    // ── Animation loading ─────────────────────────────────────────────────────
    public final void loadAnimations(String path) throws IOException
    {
        InputStream in = dataLoader.openStream(path);
        DataReader r   = new DataReader(in);
        int seqCount, frameCount, partCount;
        // The leading int is read and discarded.
        r.nextInt();
        seqCount       = r.nextInt();
        animFrames     = new short[seqCount][][][];
        frameTicks     = new short[seqCount][][];
        sequenceIds    = new short[seqCount][];
        for (int i = 0; i < seqCount; i++)
        {
            sequenceIds[i] = new short[3];
            sequenceIds[i][0] = r.nextByte();   // animation id
            // These two words are stored but not used by the lookups below.
            sequenceIds[i][1] = (short)r.nextWord();
            sequenceIds[i][2] = (short)r.nextWord();
            frameCount     = r.nextByte();
            animFrames[i] = new short[frameCount][][];
            frameTicks[i] = new short[frameCount][];
            for (int j = 0; j < frameCount; j++)
            {
                frameTicks[i][j] = new short[1];
                frameTicks[i][j][0] = r.nextByte(); // frame ticks
                partCount = r.nextByte();
                animFrames[i][j] = new short[partCount][];
                for (int k = 0; k < partCount; k++)
                {
                    animFrames[i][j][k] = new short[4];
                    // Part fields { image id, sid, dx, dy }, which Animation.draw passes back to
                    // draw.
                    animFrames[i][j][k][0] = r.nextByte();
                    animFrames[i][j][k][1] = r.nextByte();
                    animFrames[i][j][k][2] = r.nextByte();
                    animFrames[i][j][k][3] = r.nextByte();
                }
            }
        }
        r.close();
    }

    public final short[][][] getAnimFrames(int id)
    {
        // Linear search returning the first sequence with this id, or null when none matches,
        // which Animation would then hold as its frames.
        for (int i = 0, len = sequenceIds.length; i < len; i++)
            if (sequenceIds[i][0] == id) return animFrames[i];
        return null;
    }

    public final short[][] getFrameTicks(int id)
    {
        for (int i = 0, len = sequenceIds.length; i < len; i++)
            if (sequenceIds[i][0] == id) return frameTicks[i];
        return null;
    }

    public final void loadFor(Animation a) throws IOException
    {
        // Loads each image that a frame part references and that is not yet loaded; this must run
        // before the animation is drawn.
        for (int i = 0, j = 0; i < a.frames.length; i++)
            for (j = 0; j < a.frames[i].length; j++)
                if (!isLoaded(a.frames[i][j][0]))
                    loadImage(a.frames[i][j][0]);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color)
    {
        // Leaves the clip set to this rectangle, so later drawing stays inside it until the clip
        // is reset.
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
