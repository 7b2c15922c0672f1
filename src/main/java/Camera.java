/**
 * The part of the map on the screen. It is kept inside the map and scrolls a few pixels a frame
 * towards where it was sent.
 */
public final class Camera
{
    /** The visible tiles, an inclusive range inside the grid. */
    public  int left, right, top, bottom;
    private int cols, rows, tileW, tileH;
    private int x, y, width, height, speed;
    // Map pixel at the top-left of the view, and the one scrolling heads for.
    private int viewX, viewY, goalX, goalY;

    public Camera(int cols, int rows, int tileW, int tileH,
        int x, int y, int width, int height, int speed)
    {
        this.cols   = cols;
        this.rows   = rows;
        this.tileW  = tileW;
        this.tileH  = tileH;
        this.x      = x;
        this.y      = y;
        this.width  = width;
        this.height = height;
        this.speed  = speed;
        updateRange();
    }

    /** Jumps so that tile (tx, ty) is as near the middle as the map's edges allow. */
    public final void centerOn(int tx, int ty)
    {
        viewX = goalX = clamp(tx * tileW + tileW / 2 - width / 2, cols * tileW - width);
        viewY = goalY = clamp(ty * tileH + tileH / 2 - height / 2, rows * tileH - height);
        updateRange();
    }

    /** Sends the view one tile further in each direction given (-1, 0 or 1). */
    public final void scroll(int dx, int dy)
    {
        goalX = clamp(goalX + dx * tileW, cols * tileW - width);
        goalY = clamp(goalY + dy * tileH, rows * tileH - height);
    }

    /** Moves the view speed pixels towards its goal; called once a frame. */
    public final void update()
    {
        viewX = step(viewX, goalX);
        viewY = step(viewY, goalY);
        updateRange();
    }

    public final boolean isVisible(int tx, int ty)
    {
        return tx >= left && tx <= right && ty >= top && ty <= bottom;
    }

    public final int toScreenX(int tx)
    {
        return x + tx * tileW - viewX;
    }

    public final int toScreenY(int ty)
    {
        return y + ty * tileH - viewY;
    }

    private int step(int from, int to)
    {
        return from < to ? Math.min(from + speed, to) : Math.max(from - speed, to);
    }

    /** Keeps v within 0 to max; a map smaller than the view stays at 0. */
    private static int clamp(int v, int max)
    {
        return Math.max(0, Math.min(v, max));
    }

    private void updateRange()
    {
        left   = viewX / tileW;
        top    = viewY / tileH;
        right  = Math.min(cols - 1, (viewX + width - 1) / tileW);
        bottom = Math.min(rows - 1, (viewY + height - 1) / tileH);
    }
}
