/*
 * Declares what a mark store must provide: adding, removing, counting and clearing marks by type,
 * and listing marked lines in a range. It also holds the listener bookkeeping shared by every
 * implementation. Subclasses change their marks and then call the matching fire method, which
 * passes the event to each registered MarkListener in registration order.
 */
package textComponent.buffer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import textComponent.event.MarkListener;

public abstract class MarkManager
{
    /**
     * Registered MarkListeners, without duplicates; every fire method walks this list.
     */
    private List ListenerList = new ArrayList(2);

    public abstract int getMarkCollectionCount();

    public abstract MarkCollection getMarkCollectionFromType(short type);

    public abstract void addMark(MarkInfo info, boolean sync);

    public abstract void removeMark(MarkInfo info);

    public abstract Icon getIconFromType(short type);

    public abstract List getMarkLineInRange(int startLine, int endLine);

    public abstract int getLineCount();

    public abstract int getMarkCount(short type);

    public abstract boolean isMarkExist(MarkInfo info);

    public abstract void clearMarks(short type);

    public abstract void clearAllMarks();

    /**
     * Null listeners and already registered listeners are ignored, so each listener gets a given
     * event once.
     */
    public void addMarkListener(MarkListener l)
    {
        if (l != null && !ListenerList.contains(l))
        {
            ListenerList.add(l);
        }
    }

    public void removeMarkListener(MarkListener l)
    {
        if (ListenerList.contains(l))
        {
            ListenerList.remove(l);
        }
    }

    /**
     * Each fire method reads the listener count once and then calls the listeners by index. A
     * listener added during dispatch is therefore not called for that event.
     */
    public void fireMarkCollectionInserted(int startLine)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    markCollectionInserted(startLine);
            }
        }
    }

    public void fireMarkCollectionRemoved(int startLine)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    markCollectionRemoved(startLine);
            }
        }
    }

    /**
     * Unlike the other events, this one carries a vertical offset rather than a line.
     */
    public void fireViewPortAdjust(int verticalOffset)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    viewPortAdjust(verticalOffset);
            }
        }
    }

    public void fireMarkAdded(int line)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    markAdded(line);
            }
        }
    }

    /**
     * Reports a whole type being cleared, so listeners receive the type flags instead of a line.
     */
    public void fireMarkCleared(short type)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    markCleared(type);
            }
        }
    }

    public void fireMarkRemoved(int line)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    markRemoved(line);
            }
        }
    }

    /**
     * Passes both the previous and the new caret line.
     */
    public void fireCaretLineChanged(int oldLine, int newLine)
    {
        if (null != ListenerList)
        {
            int len = ListenerList.size();
            for (int i = 0; i < len; i++)
            {
                ( (MarkListener) ListenerList.get(i)).
                    caretLineChanged(oldLine, newLine);
            }
        }
    }
}
