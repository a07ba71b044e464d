/*
 * Keeps the text highlights of one editor's buffer and tells listeners whenever that set changes.
 * Highlights live in an inner array sorted by start offset. A new highlight that overlaps stored
 * ones replaces them, so ranges never overlap and binary search can find the entry covering any
 * offset. A buffer listener, installed at construction, passes each insertion and removal to every
 * stored highlight and drops those that report themselves gone. Styles are looked up by name, with
 * a fallback built from the editor's selection colors.
 */
package textComponent.buffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import textComponent.bean.Highlight;
import textComponent.component.Editor;
import textComponent.event.BufferListener;
import textComponent.event.HighlightListener;
import textComponent.painter.CharacterStyle;

public class HighlightManager
{
    private HighlightContainer container;
    private Editor editor;
    private Buffer buffer;
    /**
     * Style name to CharacterStyle; as a plain HashMap it also accepts a null name.
     */
    private HashMap styleMap;
    private CharacterStyle defaultStyle;
    /**
     * Registered HighlightListeners, kept in registration order and without duplicates.
     */
    private List ListenerList = new ArrayList(2);

    public HighlightManager(Editor editor)
    {
        this.editor = editor;
        // The buffer is read once here; the range checks and the listener installed below all use
        // this same instance.
        this.buffer = editor.getBuffer();

        container   = new HighlightContainer();
        styleMap    = new HashMap();

        initDefaultStyle();
        installListener();
    }

    public void addHighlight(Highlight highlight)
    {
        if (highlight == null) return;

        // A failing range check throws before the container is touched, so no event fires.
        validate(highlight);
        container.add(highlight);

        fireHighlightChanged();
    }

    /**
     * Adds each non-null entry and fires one change event at the end, even if every entry was
     * null. If a later entry fails validation, the earlier ones stay added and no event fires.
     */
    public void addHighlights(Highlight[] highlights)
    {
        if (highlights != null)
        {
            for (int i = 0; i < highlights.length; i++)
                if (highlights[i] != null)
                {
                    validate(highlights[i]);
                    container.add(highlights[i]);
                }

            fireHighlightChanged();
        }
    }

    /**
     * 清除原有的Highlight并设置新的Highlight
     *
     * @param highlight Highlight
     */
    public void setHighlight(Highlight highlight)
    {
        // Clearing first means a null argument just empties the set; the change event still fires.
        container.clear();

        if (highlight != null)
        {
            validate(highlight);

            container.add(highlight);
        }

        fireHighlightChanged();
    }

    public void setHighlights(Highlight[] highlights)
    {
        container.clear();

        if (highlights != null)
            for (int i = 0; i < highlights.length; i++)
                if (highlights[i] != null)
                {
                    validate(highlights[i]);
                    container.add(highlights[i]);
                }

        fireHighlightChanged();
    }

    public void clearAllHighlights()
    {
        container.clear();
        fireHighlightChanged();
    }

    /**
     * Returns the highlights overlapping the given line, or null when none do. An empty line also
     * gives null, because the container answers null for a zero length.
     */
    public Highlight[] getHighlight(int line)
    {
        if (line < 0 || line >= buffer.getLineCount())
            throw new IllegalArgumentException("line is out of range " + line);

        return container.getHighlights(buffer.getLineStartOffset(line),
                                        buffer.getLineLength(line));
    }

    public Highlight[] getHighlights(int offset, int len)
    {
        if (len <= 0) throw new IllegalArgumentException("len is not positive " + len);
        // The span must lie inside the buffer; offset + len equal to the buffer length is allowed.
        if (offset < 0 || offset + len > buffer.getLength())
            throw new IllegalArgumentException("argument is out of range " + offset + " : " + len);

        return container.getHighlights(offset, len);
    }

    /**
     * The index is a position in start-offset order, not an offset in the text.
     */
    public Highlight getHighlightForIndex(int index)
    {
        if (index < 0 || index >= container.size())
            throw new IllegalArgumentException("index out of range " + index);

        return container.get(index);
    }

    public int getHighlightCount()
    {
        return container.size();
    }

    /**
     * Only the outer bounds are checked: start not below zero and end not past the buffer length.
     * Start is not compared with end.
     */
    private void validate(Highlight highlight)
    {
        if (highlight.getStt() < 0 || highlight.getEnd() > buffer.getLength())
            throw new IllegalArgumentException("highlight pos out of range");
    }

    /**
     * 注册Hightlight的颜色Style
     *
     * @param styleName String
     * @param style CharacterStyle
     */
    public void registerHighlightStyle(String styleName, CharacterStyle style)
    {
        if (style == null) throw new IllegalArgumentException("style is null!");
        styleMap.put(styleName, style);
    }

    public void unRegisterHighlightStyle(String styleName)
    {
        styleMap.remove(styleName);
    }

    /**
     * Unregistered names, and names whose style was removed, get the default style rather than
     * null.
     */
    public CharacterStyle getStyle(String styleName)
    {
        Object style =  styleMap.get(styleName);
        if (style == null) return defaultStyle;
        else return (CharacterStyle)style;
    }

    private void installListener()
    {
        // Only insertions and completed removals are forwarded, and preContentRemoved is left
        // empty. The line arguments are dropped, so only the character offset and length reach the
        // highlights.
        buffer.addBufferListener(new BufferListener()
                                 {
                                     public void contentInserted(int startLine, int offset,
                                         int numLines, int length)
                                 {
                                     HighlightManager.this.contentInserted(offset, length);
                                 }

                                 public void preContentRemoved(int startLine, int offset,
                                     int numLines, int length)
                                 {
                                 }

                                 public void contentRemoved(int startLine, int offset,
                                     int numLines, int length)
                                 {
                                     HighlightManager.this.contentRemoved(offset, length);
                                 }
                                 });
    }

    /**
     * Growable array of highlights kept sorted by start, with no two ranges overlapping. Only the
     * first count slots are live. retContainer is one list that every getHighlights call reuses.
     */
    private final class HighlightContainer
    {
        private Highlight[] info = new Highlight[10];
        private int count = 0;
        private List retContainer = new ArrayList();

        public HighlightContainer()
        {
        }

        /**
         * Finds the slots covering the first and last character of the new range. With stored
         * [0,5) and [10,15), adding [3,12) gives first 0 and last 1, bumped to 2 because it was a
         * hit; slot 0 is overwritten and slot 1 removed, leaving [3,12). Adding [6,8) misses at
         * insertion point 1 on both ends, so first equals last and the highlight is inserted
         * there.
         */
        public void add(Highlight highlight)
        {
            int stt = highlight.getStt();
            int end = highlight.getEnd();

            int first = binarySearch(stt);
            int last = binarySearch(end - 1);

            if (first < 0) first = Math.abs(first) - 1;
            // A hit on the last character must include that slot, hence the increment; a miss
            // already yields the exclusive bound.
            if (last < 0) last = Math.abs(last) - 1;
            else last++;

            if (first < last)
            {
                set(highlight, first++);

                if (first < last)
                {
                    removeRange(first, last - first);
                }
            }
            else
            {
                _add(highlight, first);
            }
        }

        public Highlight get(int index)
        {
            if (index < 0 || index >= count)
                throw new IllegalArgumentException("index out of range: " +
                    index);

            return info[index];
        }

        public int size()
        {
            return count;
        }

        /**
         * Collects every stored highlight overlapping offset to offset + len - 1 into a fresh
         * array. Returns null when none overlap or when len is not positive.
         */
        public Highlight[] getHighlights(int offset, int len)
        {
            if (len <= 0) return null;

            int first = binarySearch(offset);
            int last = binarySearch(offset + len - 1);

            if (retContainer.size() > 0) retContainer.clear();

            if (first < 0) first = Math.abs(first) - 1;
            if (last < 0) last = Math.abs(last) - 1;
            else last++;

            for (int i = first; i < last; i++) retContainer.add(info[i]);

            if (retContainer.size() > 0)
            {
                Highlight[] ret = new Highlight[retContainer.size()];
                retContainer.toArray(ret);
                return ret;
            }
            else return null;

        }

        /**
         * Only the count is reset; old references stay in the array until later adds overwrite
         * them.
         */
        private void clear()
        {
            count    = 0;
        }

        /**
         * Returns the index of the highlight whose half-open range [stt, end) contains key, or
         * -(insertion point + 1) when none does. The search depends on the array staying sorted
         * and non-overlapping.
         */
        private int binarySearch(int key)
        {
            int start = 0;
            int end = count - 1;

            while (start <= end)
            {
                int mid = (start + end) >> 1;
                Highlight current = info[mid];

                if (key >= current.getStt() && key < current.getEnd()) return
                        mid;
                else if (key >= current.getEnd()) start = mid + 1;
                else end = mid - 1;
            }

            return -(start + 1);
        }

        private void ensureCapacity(int size)
        {
            if (size > info.length)
            {
                // Grows to twice the needed size, but never more than 100 slots beyond it: needing
                // 11 gives 22, needing 300 gives 400.
                int newCount = Math.min(size * 2, size + 100);
                Highlight[] grown = new Highlight[newCount];
                System.arraycopy(info, 0, grown, 0, count);
                info = grown;
            }
        }

        private void _add(Highlight highlight, int index)
        {
            if (index < 0 || index > count)
                throw new IllegalArgumentException("index out of range: " +
                    index);

            ensureCapacity(count + 1);
            System.arraycopy(info, index, info, index + 1, count - index);
            info[index] = highlight;
            count++;
        }

        private Highlight set(Highlight highlight, int index)
        {
            if (index < 0 || index >= count)
                throw new IllegalArgumentException("index out of range: " +
                    index);

            Highlight old = info[index];
            info[index] = highlight;

            return old;
        }

        private void remove(int index)
        {
            if (index < 0 || index >= count)
                throw new IllegalArgumentException("index out of range: " +
                    index);

            if (index < count && index >= 0)
            {
                System.arraycopy(info, index + 1, info, index, count - index -
                    1);
                count--;
            }
        }

        private void removeRange(int stt, int len)
        {
            if (len <= 0)
                throw new IllegalArgumentException("len is invalid: " + len);

            if (stt < 0 || stt >= count)
                throw new IllegalArgumentException("stt is out of range: " +
                                                   stt);

            // The end is clamped to count, so a length reaching past the last slot removes only up
            // to it.
            int end = stt + len;
            if (end > count) end = count;

            System.arraycopy(info, end, info, stt, count - end);
            count -= end - stt;

        }
    }

    /**
     * Each highlight's own contentInserted decides how its range responds to the insertion.
     */
    private void contentInserted(int offset, int length)
    {
        int len = container.size();

        for (int i = 0; i < len; i++)
        {
            container.get(i).contentInserted(offset, length);
        }
    }

    /**
     * Walks backward so that removing slot i does not shift the slots still to be visited. A
     * highlight whose contentRemoved returns true is dropped.
     */
    private void contentRemoved(int offset, int length)
    {
        int len = container.size();

        for (int i = (len - 1); i >= 0; i--)
        {
            Highlight hl = container.get(i);
            if (hl.contentRemoved(offset, length)) container.remove(i);
        }
    }

    /**
     * The fallback style uses the editor's selected-text color as foreground and its selection
     * color as background.
     */
    private void initDefaultStyle()
    {
        defaultStyle = new CharacterStyle();
        defaultStyle.setColor(editor.getSelectedTextColor());
        defaultStyle.setBackground(editor.getSelectionColor());
    }

    /**
     * Null listeners and already registered listeners are ignored.
     */
    public void addHighlightListener(HighlightListener l)
    {
        if (l != null && !ListenerList.contains(l))
        {
            ListenerList.add(l);
        }
    }

    public void removeHighlightListener(HighlightListener l)
    {
        if (ListenerList.contains(l))
        {
            ListenerList.remove(l);
        }
    }


    /**
     * Notifies listeners in registration order; the size is read once before the loop.
     */
    public void fireHighlightChanged()
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (HighlightListener) ListenerList.get(i)).
                    highlightChanged();
            }
        }
    }

}
