import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources either one by one or out of a packed archive.
 *
 * The archive header holds a skipped int, two ints, an entry table and
 * one more int. Each entry table row: { nameHash (int), dataSize (int), dataStart (int) }
 */
public final class ResourceFile
{
    public  String   path;
    public  int[]    headerInts;  // [0]: part of the data offset, [1]: entry count
    public  int[][]  entries;     // rows: { nameHash, dataSize, dataStart }
    public  int[]    sizeInfo;
    public  int      dataOffset;
    public  int      mode = 2;   // 1=separate resources, 2=read from archive, 3=archive held in memory
    public  byte[]   data;

    public ResourceFile()
    {
        headerInts = new int[2];
        sizeInfo   = new int[1];
    }

    // ── Opening ───────────────────────────────────────────────────────────────

    /**
     * Opens the file at {@code path} (a classpath resource).
     * Reads and parses the header + entry table.
     */
    public final void open(String path) throws IOException
    {
        InputStream in = this.getClass().getResourceAsStream(path);
        this.path  = path;
        DataReader  r  = new DataReader(in);
        // The first int is skipped.
        r.nextInt();
        headerInts[0] = r.nextInt();
        headerInts[1] = r.nextInt();
        entries  = new int[headerInts[1]][];
        for (int i = 0; i < headerInts[1]; i++)
        {
            entries[i]    = new int[3];
            entries[i][0] = r.nextInt();
            entries[i][1] = r.nextInt();
            entries[i][2] = r.nextInt();
        }
        sizeInfo[0] = r.nextInt();
        if (mode == 3)
        {
            // Mode 3 keeps the data after the header in memory, so mode must be set before open;
            // entry[2] then indexes data.
            data = new byte[sizeInfo[0] - 4];
            r.read(data);
        }
        r.close();
        dataOffset = computeDataOffset();
    }

    /** Computes the byte offset where entry data begins. */
    private int computeDataOffset()
    {
        // Start of entry data within the archive, e.g. headerInts[0] = 100 gives 108.
        return 4 + headerInts[0] + 4;
    }

    // ── Entry access ──────────────────────────────────────────────────────────

    /**
     * Opens a stream for the entry identified by {@code name}.
     * The behaviour depends on the current {@link #mode}.
     *
     * @return an InputStream positioned at the start of the entry's data,
     *         or {@code null} if the entry is not found.
     */
    public final InputStream openStream(String name) throws IOException
    {
        if (mode == 1)
        {
            // Mode 1 uses the name unchanged, prefix included.
            return getClass().getResourceAsStream(name);
        }
        if (mode == 2 || mode == 3)
        {
            // Archive lookups hash the name without its first character.
            int[] entry = findEntry(hashName(stripPrefix(name)));
            if (entry == null) return null;
            if (mode == 2)
            {
                // Mode 2 reopens the archive and skips to the entry; the stream continues past the
                // entry's end and the caller closes it.
                InputStream archive = this.getClass().getResourceAsStream(path);
                if (archive == null) return null;
                new DataReader(archive).skip(dataOffset + entry[2]);
                return archive;
            }
            if (mode == 3)
            {
                // Mode 3 streams are bounded to the entry's size.
                return new ByteArrayInputStream(data, entry[2], entry[1]);
            }
        }
        return null;
    }

    // ── Image loading ─────────────────────────────────────────────────────────

    /**
     * Loads an Image from the archive (or as a separate resource in mode 1).
     */
    public final Image loadImage(String name) throws IOException
    {
        if (mode == 1) return Image.createImage(name);
        if (mode == 2 || mode == 3)
        {
            name = stripPrefix(name);
            int[] entry = findEntry(hashName(name));
            if (entry == null) return null;
            if (mode == 2)
            {
                byte[] buf = readBytes(name);
                return Image.createImage(buf, 0, buf.length);
            }
            if (mode == 3)
            {
                return Image.createImage(data, entry[2], entry[1]);
            }
        }
        return null;
    }

    /** Reads raw bytes for the entry identified by {@code name}. */
    private byte[] readBytes(String name) throws IOException
    {
        InputStream in = null;
        int[] entry = findEntry(hashName(name));
        if (entry == null) return null;
        in = this.getClass().getResourceAsStream(path);
        if (in == null) return null;
        DataReader r = new DataReader(in);
        r.skip(dataOffset + entry[2]);
        byte[] buf = new byte[entry[1]];
        r.read(buf);
        in.close();
        return buf;
    }

    // ── Lookup ────────────────────────────────────────────────────────────────

    /** Searches the entry table for a row matching {@code hash}. */
    private int[] findEntry(int hash)
    {
        for (int i = 0; i < headerInts[1]; i++)
            if (entries[i][0] == hash) return entries[i];
        return null;
    }

    /**
     * Computes a simple Java-style hash for a string name.
     * Formula: hash = 31 * hash + charCode
     */
    private static int hashName(String name)
    {
        if (name == null) return 0;
        int hash = 0;
        for (int i = 0; i < name.length(); i++)
            hash = 31 * hash + name.charAt(i);
        return hash;
    }

    /** Strips the leading resource-path prefix character (e.g. '/'). */
    private static String stripPrefix(String name)
    {
        // The first character is always dropped; an empty name throws
        // StringIndexOutOfBoundsException.
        return name.substring(1);
    }
}
