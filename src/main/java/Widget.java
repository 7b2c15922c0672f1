import javax.microedition.lcdui.Graphics;

/**
 * A box on the screen: a background colour inside a frame. canvasBox names the frame pieces as
 * {image id, sid} pairs: [0] top-left, [1] top-right, [2] bottom-left, [3] bottom-right corner,
 * then the edges [4] top, [5] left, [6] bottom, [7] right, each repeated along its side.
 */
public class Widget
{
    /** Frame pieces are squares of this many pixels (image 1, sids 0 to 7). */
    private static final int PIECE = 4;
    public  int     x, y, width, height;
    private int[][] canvasBox;
    private int     bgcolor;

    public Widget(int[][] canvasBox, int x, int y, int width, int height, int bgcolor)
    {
        this.canvasBox = canvasBox;
        this.x         = x;
        this.y         = y;
        this.width     = width;
        this.height    = height;
        this.bgcolor   = bgcolor;
    }

    public final void setWidth(int width)   { this.width = width; }

    public final void setHeight(int height) { this.height = height; }

    public final void drawBackground(Graphics g, ImageBank b)
    {
        ImageBank.fillRect(g, x, y, width, height, bgcolor);
        int s = PIECE, right = x + width - s, bottom = y + height - s;
        // The last piece of an edge is pulled back so it ends at the corner.
        for (int i = x + s; i < right; i += s)
        {
            b.draw(canvasBox[4][0], canvasBox[4][1], g, Math.min(i, right - s), y);
            b.draw(canvasBox[6][0], canvasBox[6][1], g, Math.min(i, right - s), bottom);
        }
        for (int i = y + s; i < bottom; i += s)
        {
            b.draw(canvasBox[5][0], canvasBox[5][1], g, x, Math.min(i, bottom - s));
            b.draw(canvasBox[7][0], canvasBox[7][1], g, right, Math.min(i, bottom - s));
        }
        b.draw(canvasBox[0][0], canvasBox[0][1], g, x, y);
        b.draw(canvasBox[1][0], canvasBox[1][1], g, right, y);
        b.draw(canvasBox[2][0], canvasBox[2][1], g, x, bottom);
        b.draw(canvasBox[3][0], canvasBox[3][1], g, right, bottom);
    }
}
