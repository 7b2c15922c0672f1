/*
 * Shows text inside a widget in one of three modes. Mode 1 wraps the text into lines in
 * layoutLines and shows linesPerPage of them at a time. It moves between pages on throttled keys,
 * sets finished on a forward key at the last page, and draws an indicator animation. Modes 2 and 3
 * draw the whole text centred on one line. Mode 2 sets finished after more than maxScrolls key
 * calls, and mode 3 ignores keys. setText resets the paging state and rebuilds the line tables
 * that mode 1 painting reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Widget
{
    public  char[]    text;
    private Animation animation;
    private Font      font;
    private int       color;
    private int       linesPerPage;
    private int       paddingX, paddingY;
    private int       marginX, marginY;
    private int       extraSpacing;
    private int       mode;
    private int       maxScrolls, scrollCount;
    /**
     * A separator forces a new line; it becomes that line's first character, and paint skips it.
     */
    private char      separator     = '|';
    private int[]     lineStarts;
    private int[]     lineLengths;
    private int       pageIndex     = 0;
    private boolean autoAdvance  = true;
    public  boolean   finished;
    private boolean   keyReady      = false;
    private int       repeatCount;
    private int       repeatDelay;

    // ── Constructors ──────────────────────────────────────────────────────────
    private TextPanel(ImageBank bank, int[][] canvasBox,
        int x, int y, int width, int height, int bgcolor,
        int indicatorId, int color)
    {
        super(canvasBox, x, y, width, height, bgcolor);
        this.animation    = new Animation(indicatorId, bank);
        this.font         = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.color        = color;
        this.paddingX     = 6;
        this.paddingY     = 6;
        this.marginX      = 0;
        this.marginY      = 0;
        this.extraSpacing = 0;
        // E.g. height 60 with font height 14 gives (60 - 12) / 14 = 3 lines per page.
        this.linesPerPage = (super.height - paddingY * 2) / font.getHeight();
        this.finished     = false;
        this.mode         = 1;
        this.maxScrolls   = 0;
        this.scrollCount  = 0;
        this.repeatDelay  = 1;
        this.repeatCount  = 0;
    }

    public TextPanel(ImageBank bank, int[][] canvasBox,
        int x, int y, int width, int height, int bgcolor,
        int indicatorId, int color, int mode, int maxScrolls)
    {
        this(bank, canvasBox, x, y, width, height, bgcolor, indicatorId, color);
        this.mode       = mode;
        this.maxScrolls = maxScrolls;
    }

    public final void setText(char[] newText)
    {
        this.text = newText;
        // Paging resets before layoutLines, which needs a non-null text.
        reset();
        layoutLines();
    }

    // ── Input ─────────────────────────────────────────────────────────────────
    public final void handleKey(int key)
    {
        if (mode == 3) return;
        if (mode == 2)
        {
            if (!finished)
            {
                // Any call counts, even with key -1; maxScrolls 0 finishes on the first call.
                scrollCount++;
                if (scrollCount > maxScrolls)
                    finished = true;
            }
            return;
        }
        if (mode == 1)
        {
            // The indicator advances once per call whether or not a key acts.
            animation.advance();
            if (key != -1)
            {
                // Repeat throttle: a key after a call with no key (-1) acts at once, while a held
                // key acts only every repeatDelay + 2 calls, every third call with repeatDelay 1.
                if (keyReady)
                {
                    keyReady = false;
                }
                else
                {
                    repeatCount++;
                    if (repeatCount > repeatDelay)
                    {
                        repeatCount = 0;
                        keyReady    = true;
                    }
                    // A throttled press is dropped for this call.
                    key = -1;
                }
            }
            else
            {
                // A call with no key arms keyReady, so the next press acts at once.
                keyReady = true;
            }
            if (autoAdvance)
            {
                if (key == 0)
                {
                    // On the first page a back key does nothing.
                    if (pageIndex > 0) { pageIndex--; return; }
                }
                else if (
                    key == 1 ||
                    key == 4)
                {
                    // A forward key on the last page ends the panel instead of moving on.
                    if (isLastPage()) { finished = true; return; }
                    pageIndex++;
                    return;
                }
            }
            else if (key == 4)
            {
                if (isLastPage()) { finished = true; return; }
                pageIndex++;
            }
        }
    }

    public final void paint(Graphics g, ImageBank b)
    {
        super.drawBackground(g, b);
        if (text == null) return;
        int x         = super.x + paddingX + marginX;
        int y         = super.y + paddingY + marginY;
        // Index of the first line on the current page.
        int lineIndex = pageIndex * linesPerPage;
        g.setClip(super.x, super.y, super.width, super.height);
        g.setFont(font);
        g.setColor(color);
        if (mode == 3 || mode == 2)
        {
            g.drawChars(text, 0, text.length,
                super.x + super.width / 2,
                super.y + super.height / 2 - font.getHeight() / 2,
                Graphics.HCENTER | Graphics.TOP);
        }
        else if (mode == 1)
        {
            for (int i = 0; i < linesPerPage; i++)
            {
                // Lines begun by a separator start on it, so that character is skipped when
                // drawing.
                if (text[lineStarts[lineIndex]] != separator)
                    g.drawChars(text,
                        lineStarts[lineIndex],
                        lineLengths[lineIndex],
                        x, y, Graphics.LEFT | Graphics.TOP);
                else if (lineLengths[lineIndex] - 1 > 0)
                    g.drawChars(text,
                        lineStarts[lineIndex] + 1,
                        lineLengths[lineIndex] - 1,
                        x, y, Graphics.LEFT | Graphics.TOP);
                lineIndex++;
                // Stops at the last line of the text on a short final page.
                if (lineIndex >= lineStarts.length) break;
                x  = super.x + paddingX + marginX;
                y += font.getHeight() + extraSpacing;
            }
            // Indicator drawn 12 px from the right and 8 px from the bottom.
            animation.draw(b, g,
                super.x + super.width  - 12,
                super.y + super.height - 8);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private void reset()
    {
        pageIndex  = 0;
        finished   = false;
        scrollCount = 0;
    }

    private boolean isLastPage()
    {
        // E.g. 7 lines at 3 per page: page 1 gives 6 >= 7, false, and page 2 gives 9 >= 7, true.
        return (pageIndex + 1) * linesPerPage >= lineStarts.length;
    }

    /** Wraps text into lines that fit the panel width. */
    private void layoutLines()
    {
        Vector starts   = new Vector();
        int x = super.x + paddingX + marginX;
        starts.addElement(new Integer(0));
        for (int i = 0; i < text.length; i++)
        {
            // Breaks when this character would pass within 2 px of the right edge, or on a
            // separator.
            if (x >= super.x + super.width - font.charWidth(text[i]) - 2
                || text[i] == separator)
            {
                x = super.x + paddingX + marginX;
                // The character at i opens the new line.
                starts.addElement(new Integer(i));
            }
            if (text[i] != separator)
                x += font.charWidth(text[i]);
        }
        lineStarts = new int[starts.size()];
        for (int i = 0; i < starts.size(); i++)
            lineStarts[i] = (Integer)starts.elementAt(i);
        lineLengths = new int[lineStarts.length];
        for (int i = 0; i < lineLengths.length; i++)
        {
            if (i == lineLengths.length - 1)
                lineLengths[i] = text.length - lineStarts[i];
            else
                lineLengths[i] = lineStarts[i + 1] - lineStarts[i];
        }
    }
}
