/*
 * Plays a frame sequence taken from an ImageBank by id. The constructor copies that id's frame
 * parts and per-frame tick counts. advance moves a tick counter and steps to the next frame once
 * the current frame's count is exceeded. Loop mode 1 wraps to frame 0, and mode 2 stops on the
 * last frame and sets finished. draw paints every part of the current frame through the bank.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation
{
    /**
     * Indexed [frame][part], each part { image id, sid, dx, dy } as draw uses it.
     */
    public  short[][][] frames;
    /**
     * durations[frame][0] holds the tick count for that frame.
     */
    public  short[][]   durations;
    private int         frameIndex;
    private int         tick;
    private int         loopMode;
    public  boolean     finished;

    public Animation(int id, ImageBank bank)
    {
        this.frames     = bank.getAnimFrames(id);
        this.durations  = bank.getFrameTicks(id);
        this.frameIndex = 0;
        this.tick       = 0;
        this.loopMode   = 1;
        this.finished   = false;
    }

    public Animation(int id, ImageBank bank, int loopMode)
    {
        this(id, bank);
        this.loopMode = loopMode;
    }

    /** Advances the animation by one update tick. */
    public final void advance()
    {
        if (finished) return;
        tick++;
        // A frame stays for its count plus one call, e.g. a count of 3 lets tick reach 4 before
        // switching.
        if (tick > durations[frameIndex][0])
        {
            tick = 0;
            frameIndex++;
            if (frameIndex >= durations.length)
            {
                if (loopMode == 1)
                {
                    frameIndex = 0;
                }
                else if (loopMode == 2)
                {
                    finished   = true;
                    // Clamped so draw keeps a valid frame after the sequence ends.
                    frameIndex = durations.length - 1;
                }
            }
        }
    }

    /** Draws the current frame at screen position (x, y). */
    public final void draw(ImageBank b, Graphics g, int x, int y)
    {
        for (int i = 0; i < frames[frameIndex].length; i++)
        {
            b.draw(frames[frameIndex][i][0], frames[frameIndex][i][1], g,
                x + frames[frameIndex][i][2],
                y + frames[frameIndex][i][3]);
        }
    }

    /** Draws the first part of frame 0 only. */
    public final void drawStatic(ImageBank b, Graphics g, int x, int y)
    {
        // Ignores the part's offsets and places it exactly at (x, y).
        b.draw(frames[0][0][0], frames[0][0][1], g, x, y);
    }

    /** Resets the animation to its initial state. */
    public final void reset()
    {
        tick       = 0;
        frameIndex = 0;
        finished   = false;
    }
}
