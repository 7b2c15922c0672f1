/*
 * Scrolling vertical menu of text labels, each paired with a value. handleKey moves the selection
 * with wraparound and keeps it inside a window of visibleCount rows that starts at scrollOffset.
 * Moves skip items whose enable bit in flags is clear, and key 4 on an enabled item notifies
 * listener. paint draws the window's rows in enabled or disabled colour, then the cursor animation
 * at the selected row. When autoResize is on, the widget is sized to the widest label and the
 * visible row count.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Widget
{
    /**
     * selected is -1 when nothing can be chosen.
     */
    private int selected, flaggedColor, unflaggedColor;
    private Vector items, values;
    private int scrollOffset, visibleCount;
    private int flags;
    private Font font;
    private int lineSpacing, paddingX, paddingY;
    private Animation cursor;
    private boolean autoResize = true;
    public GameCanvas listener;

    public ListMenu(ImageBank bank, int[][] canvasBox, int tx, int ty, int bgcolor,
        int cursorId, int color, int visibleCount)
    {
        super(canvasBox, tx, ty, 0, 0, bgcolor);
        this.flaggedColor = color;
        // Colour used for disabled items.
        this.unflaggedColor = 0x8E8F90;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.lineSpacing = 2;
        this.paddingX = 8;
        this.paddingY = 8;
        this.cursor = new Animation(cursorId, bank);
        // Bits 0..27 set, so items 0..27 start enabled and 28..31 disabled.
        this.flags = 0x0FFFFFFF;
        this.selected = -1;
        this.items = new Vector();
        this.values = new Vector();
        this.scrollOffset = 0;
        this.visibleCount = visibleCount;
        this.autoResize = true;
    }

    public ListMenu(ImageBank bank, int[][] canvasBox, int tx, int ty, int tw, int th,
        int bgcolor, int cursorId, int color, int base, int visibleCount)
    {
        this(bank, canvasBox, tx, ty, bgcolor, cursorId, color, visibleCount);
        super.setWidth(tw);
        super.setHeight(th);
        this.autoResize = false;
    }

    // ── Input & update ────────────────────────────────────────────────────────
    public final void handleKey(int key)
    {
        // With no selection or no enabled item there is nothing to move to; the noneFlagged check
        // also ensures the skip recursion below ends.
        if (selected == -1) return;
        if (noneFlagged())  return;
        cursor.advance();
        if (key == 4)
        {
            if (isFlagSet(selected))
                if (listener != null)
                    try { listener.onMenuAction(this); } catch (IOException e) {}
        }
        else if (key == 0)
        {
            selected--;
            if (selected < 0)
            {
                // Wrapping to the last item scrolls so the last page is full, e.g. 10 items with 4
                // visible gives offset 6.
                selected = items.size() - 1;
                if (items.size() > visibleCount)
                    scrollOffset = items.size() - visibleCount;
            }
            else if (!isVisible(selected))
                scrollOffset--;
        }
        else if (key == 1)
        {
            // The selection moves by one, so a single scroll step brings it back into view.
            selected++;
            if (selected > items.size() - 1)
            {
                selected = 0;
                if (items.size() > visibleCount)
                    scrollOffset = 0;
            }
            else if (!isVisible(selected))
                scrollOffset++;
        }
        // Skip over items whose flag is cleared
        if (!isFlagSet(selected))
            handleKey(key);
    }

    public final void paint(Graphics g, ImageBank b)
    {
        super.drawBackground(g, b);
        int x = super.x + paddingX, y = super.y + paddingY;
        String label = null;
        g.setClip(super.x, super.y, super.width, super.height);
        g.setFont(font);
        // Shows min(visibleCount, item count) rows starting at scrollOffset.
        int count = visibleCount <= items.size() ? visibleCount : items.size();
        for (int i = scrollOffset; i < scrollOffset + count; i++)
        {
            label = (String)items.elementAt(i);
            if (isFlagSet(i))
                g.setColor(flaggedColor);
            else
                g.setColor(unflaggedColor);
            g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
            y += font.getHeight() + lineSpacing;
        }
        // The cursor sits at the widget's left edge; text starts paddingX to its right.
        if (selected != -1 && !items.isEmpty())
            cursor.draw(b, g, getX(), getCursorY());
    }

    // ── Item management ───────────────────────────────────────────────────────
    public final void add(String label, Object value)
    {
        // values stays index-aligned with items, which getSelected relies on.
        items.addElement(label);
        values.addElement(value);
        // Adding jumps back to the top unless the selection lies below the first page;
        // updateSelection below may move the offset again.
        if (selected < visibleCount) scrollOffset = 0;
        if (autoResize) resize();
        updateSelection();
    }

    public final void clear()
    {
        // scrollOffset is left as is; the next add resets it because -1 is below visibleCount.
        selected = -1;
        items.removeAllElements();
        values.removeAllElements();
        if (autoResize) resize();
    }

    public final void selectFirst()
    {
        selected     = 0;
        scrollOffset = 0;
    }

    public final Object getSelected()
    {
        // Returns the value, not the label.
        return selected == -1 ? null : values.elementAt(selected);
    }

    // ── Flag system ───────────────────────────────────────────────────────────
    public final void setFlag(int index, boolean value)
    {
        // Only items 0..31 have a bit; other indices are ignored.
        if (index < 0 || index > 31) return;
        if (value)
            flags |=  (1 << index);
        else
            flags &= ~(1 << index);
        // Clearing the selected item's bit moves the selection to the first enabled item.
        updateSelection();
    }

    private boolean isFlagSet(int index)
    {
        // Items past index 31 never count as enabled, so they can never be selected.
        if (index < 0 || index > 31) return false;
        return (flags & (1 << index)) != 0;
    }

    private boolean noneFlagged()
    {
        for (int i = 0; i < items.size(); i++)
            if (isFlagSet(i)) return false;
        return true;
    }

    // ── Layout ────────────────────────────────────────────────────────────────
    private void resize()
    {
        String text = null;
        int textWidth = 0, width = 0;
        for (int i = 0; i < items.size(); i++)
        {
            text = (String)items.elementAt(i);
            if ((textWidth = font.stringWidth(text)) > width)
                width = textWidth;
        }
        // Widest label plus paddingX on both sides.
        super.setWidth(width + paddingX * 2);
        int count = visibleCount <= items.size() ? visibleCount : items.size();
        // E.g. font height 14 with 4 rows gives (14 + 2) * 4 + 16 = 80.
        super.setHeight((font.getHeight() + lineSpacing) * count + paddingY * 2);
    }

    private int getX()      { return super.x; }
    private int getCursorY()
    {
        // Row within the window times row height, plus 3; e.g. selected 5, offset 3, font height
        // 14 gives y + 2 * 16 + 8 + 3 = y + 43.
        return (selected - scrollOffset) * (font.getHeight() + lineSpacing)
            + paddingY + super.y + 3;
    }

    private boolean isVisible(int index)
    {
        if (index < 0 || index >= items.size()) return false;
        // The window spans scrollOffset to scrollOffset + visibleCount - 1 inclusive.
        return index >= scrollOffset && index <= (scrollOffset + visibleCount - 1);
    }

    private void updateSelection()
    {
        if (noneFlagged()) { selected = -1; return; }
        // An enabled current selection is kept; -1 fails the test, so the first enabled item is
        // chosen.
        if (isFlagSet(selected)) return;
        for (int i = 0; i < items.size(); i++)
        {
            if (isFlagSet(i))
            {
                selected     = i;
                scrollOffset = selected;
                // Clamps the offset so the last page stays full, e.g. 10 items, visibleCount 4,
                // selection 8 gives offset 6; a list no longer than a page stays at offset 0.
                if (scrollOffset > items.size() - visibleCount)
                    scrollOffset = Math.max(items.size() - visibleCount, 0);
                break;
            }
        }
    }
}
