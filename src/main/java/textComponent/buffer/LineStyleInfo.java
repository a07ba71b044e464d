/*
 * Pairs an end offset with a CharacterStyle and orders such pairs by that offset. This lets them
 * be searched against each other or against a plain Integer offset.
 */
package textComponent.buffer;

import textComponent.painter.CharacterStyle;

public class LineStyleInfo implements Comparable
{
    private int eOffset;
    private CharacterStyle style;

    public LineStyleInfo(int eOffset, CharacterStyle style)
    {
        this.eOffset = eOffset;
        this.style = style;
    }

    public CharacterStyle getStyle()
    {
        return style;
    }

    public void setStyle(CharacterStyle style)
    {
        this.style = style;
    }

    public int getEOffset()
    {
        return eOffset;
    }

    public void setEOffset(int offset)
    {
        eOffset = offset;
    }

    /**
     * Returns this end offset minus the other's. Null ranks below everything, and an argument that
     * is neither Integer nor LineStyleInfo counts as offset -1.
     */
    public int compareTo(Object o)
    {
        int pos = -1;

        if (o == null) return 1;
        if (o instanceof Integer)
        {
            pos = ((Integer) o).intValue();
        }
        else if (o instanceof LineStyleInfo)
        {
            pos = ((LineStyleInfo) o).getEOffset();
        }

        return getEOffset() - pos;
    }
}
