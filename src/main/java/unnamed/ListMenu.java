/*
 * Keeps a fixed number of text rows with one selected row, draws them centred on a black band, and
 * moves the selection on up and down input. Rows containing ':' are split so that the part after
 * the first colon is drawn in a second colour. setItem records that split point and paint depends
 * on it, so rows should be set through setItem rather than by writing to items directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
    public String[] items;
    public int size;
    /**
     * Index of the first ':' in each row, or -1 when the row has none; filled by setItem together
     * with items.
     */
    public int[] separatorIndex;
    public int selected;
    /**
     * Vertical middle of the selected row plus 2, as worked out by the last paint; it stays old
     * until paint runs again.
     */
    public int selectedY;
    public static Font itemFont;
    public static Font smallFont;

    public ListMenu(String title, int count)
    {
        size = count;
        items = new String[size];
        separatorIndex = new int[size];
        selected = 0;
    }

    public final void paint(Graphics g, int width, int height, int y)
    {
        Font font = itemFont;
        int lineHeight = font.getHeight() + 2;
        int rowStep = lineHeight;
        // Example: height 200 with 5 rows of lineHeight 14 gives top 65. Since 65 > 10, top
        // becomes 55 and rows are spaced 16 apart, which adds 2-pixel gaps when there is room.
        int top = (height - size * lineHeight) / 2;
        if(top > size * 2)
        {
            top -= size * 2;
            rowStep += 2;
        }
        g.setColor(0);
        g.fillRect(0, y, width, height);
        g.setFont(font);
        int rowY = y + top;
        for(int j = 0; j < size; j++, rowY += rowStep)
        {
            g.setColor(160, 160, 70);
            if(j == selected)
            {
                g.setColor(0, 0, 255);
                g.drawRect(1, rowY, width - 3, lineHeight + 2);
                g.setColor(0, 0, 100);
                g.drawRect(2, rowY + 1, width - 5, lineHeight);
                g.setColor(255, 255, 255);
                selectedY = rowY + lineHeight / 2 + 2;
            }
            if(separatorIndex[j] == -1)
            {
                // Anchor 17 is HCENTER with TOP, so x is the middle of the text.
                g.drawString(items[j], width >> 1, rowY + 3, 17);
            } else
            {
                // Text after the ':' is drawn in a highlight color.
                int textWidth = font.stringWidth(items[j]);
                int prefixWidth = font.substringWidth(items[j], 0, separatorIndex[j] + 1);
                // Anchor 20 is LEFT with TOP. x is the left edge of the whole string when centred,
                // so the two parts line up as one string.
                g.drawString(items[j].substring(0, separatorIndex[j] + 1), width - textWidth >> 1, rowY + 3, 20);
                g.setColor(93, 255, 146);
                g.drawString(items[j].substring(separatorIndex[j] + 1), (width - textWidth >> 1) + prefixWidth, rowY + 3, 20);
            }
        }

    }

    public final void moveSelection(int direction)
    {
        // Accepts both the -1 and -2 codes and the number keys 2 and 8. The selection stops at the
        // first and last rows instead of wrapping.
        if(direction == -1 || direction == Canvas.KEY_NUM2)
        {
            if(selected > 0)
            {
                selected--;
                return;
            }
        } else
        if((direction == -2 || direction == Canvas.KEY_NUM8) && selected < size - 1)
        {
            selected++;
            return;
        }
    }

    public final void setItem(int index, String text)
    {
        // An index outside the row range is ignored without error.
        if(index < 0 || index >= size)
            return;
        items[index] = text;
        separatorIndex[index] = text.indexOf(':');
    }

    static 
    {
        itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
}
