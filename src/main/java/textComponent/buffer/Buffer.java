/*
 * Holds editable text and a line index, guarding reads with a shared read lock and edits with an
 * exclusive write lock. An insert changes the content first, collects where each inserted newline
 * ends into a reused scratch array, records the edit for undo, then updates the line index and
 * notifies listeners. A remove fires a pre-removal event while the old text and lines are still in
 * place, then changes the content and line index, then fires the removal event. Undo and redo
 * switch off undo recording for the duration of the call, and fold levels are computed on demand
 * and cached per line.
 */
package textComponent.buffer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import textComponent.buffer.foldHandler.DefaultFoldHandler;
import textComponent.buffer.foldHandler.FoldHandler;
import textComponent.event.BufferListener;
import textComponent.log.DebugTracer;
import textComponent.painter.CharacterStyle;
import textComponent.util.IntegerArray;
import textComponent.util.ReadWriteLock;

public class Buffer
{
	private FoldHandler foldHandler;
	private ReadWriteLock lock;

	private ContentManager contentMgr;

	private LineManager lineMgr;

	/**
	 * Scratch list reused by every insert and cleared before each use; it holds, relative to the
	 * inserted text, the position just after each newline, so it relies on the write lock to keep
	 * inserts from sharing it at once.
	 */
	private IntegerArray integerArray;
	private List bufferListeners;

	private UndoManager undoManager;

	/**
	 * When false, insert and remove skip recording; undo and redo clear it so edits made through
	 * this buffer during replay are not recorded again.
	 */
	private boolean needUndo = true;

	/**
	 * Only suppresses listener notifications; content and line index still change.
	 */
	private boolean ignoreEdit = false;

	public Buffer()
	{
		this.bufferListeners = new ArrayList();
		lock = new ReadWriteLock();
		contentMgr = new ContentManager();
		lineMgr = new LineManager();
		integerArray = new IntegerArray();
		undoManager = new UndoManager(this, 0);
		setFoldHandler(new DefaultFoldHandler(this));
	}

	protected void readLock()
	{
		lock.readLock();
	}

	protected void readUnlock()
	{
		lock.readUnlock();
 	} 

	protected void writeLock()
	{
		lock.writeLock();
	}

	protected void writeUnlock()
	{
		lock.writeUnlock();
 	} 

	public int getLength()
	{
		return contentMgr.getLength();
	}

	public int getLineCount()
	{
		return lineMgr.getLineCount();
	}

	public int getLineOfOffset(int offset)
	{
		try
		{
			readLock();
			// Offset equal to the length is allowed, so the caret position after the last
			// character maps to the last line.
			if (offset < 0 || offset > getLength())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(offset);
				DebugTracer.trace(e);
				throw e;
			}
			return lineMgr.getLineOfOffset(offset);
		} 
		finally
		{
			readUnlock();
		}
	}

	public int getLineStartOffset(int line)
	{
		try
		{
			readLock();
			if (line < 0 || line >= lineMgr.getLineCount())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(line);
				DebugTracer.trace(e);
				throw e;
			}
			if (line == 0)
			{
				return 0;
			}
			// A line starts where the previous line ends, so end offsets point just past the
			// newline.
			return lineMgr.getLineEndOffset(line - 1);
		} 
		finally
		{
			readUnlock();
		}
	}

	public int getLineEndOffset(int line)
	{
		try
		{
			readLock();
			if (line < 0 || line >= lineMgr.getLineCount())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(line);
				DebugTracer.trace(e);
				throw e;
			}
			return lineMgr.getLineEndOffset(line);
		} 
		finally
		{
			readUnlock();
		}
	}

	public int getLineLength(int line)
	{
		try
		{
			readLock();
			return getLineEndOffset(line) - getLineStartOffset(line) - 1;
		} 
		finally
		{
			readUnlock();
		}
	}

	public String getLineText(int line)
	{
		if (line < 0 || line >= lineMgr.getLineCount())
		{
			RuntimeException e = new ArrayIndexOutOfBoundsException(line);
			DebugTracer.trace(e);
			throw e;
		}
		try
		{
			readLock();
			int start = (line == 0) ? 0 : lineMgr.getLineEndOffset(line - 1);
			int end = lineMgr.getLineEndOffset(line);
			// Length excludes the line's trailing newline.
			return getText(start, end - start - 1);
		} 
		finally
		{
			readUnlock();
		}
	}

	public void getLineText(int line, Segment segment)
	{
		if (line < 0 || line >= lineMgr.getLineCount())
		{
			RuntimeException e = new ArrayIndexOutOfBoundsException(line);
			DebugTracer.trace(e);
			throw e;
		}
		try
		{
			readLock();
			int start = (line == 0) ? 0 : lineMgr.getLineEndOffset(line - 1);
			int end = lineMgr.getLineEndOffset(line);
			getText(start, end - start - 1, segment);
		} 
		finally
		{
			readUnlock();
		}
	}

	public String getText(int start, int length)
	{
		try
		{
			readLock();
			if (start < 0 || length < 0 || start + length > contentMgr.getLength())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(start + ":" + length);
				DebugTracer.trace(e);
				throw e;
			}
			return contentMgr.getText(start, length);
		}
		finally
		{
			readUnlock();
		} 
	}

	/**
	 * Returns what the content manager reports; remove treats false as meaning the segment is not
	 * a private copy.
	 */
	public boolean getText(int start, int length, Segment seg)
	{
		try
		{
			readLock();
			if (start < 0 || length < 0 || start + length > contentMgr.getLength())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(start + ":" + length);
				DebugTracer.trace(e);
				throw e;
			}
			return contentMgr.getText(start, length, seg);
		}
		finally
		{
			readUnlock();
		} 
	}

	public void insert(int offset, String str, CharacterStyle style)
	{
		if (str == null)
		{
			return;
		}
		int len = str.length();
		// Empty or null text is a no-op, so no undo entry or event is produced.
		if (len == 0)
		{
			return;
		}
		try
		{
			writeLock();
			if (offset < 0 || offset > contentMgr.getLength())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(offset);
				DebugTracer.trace(e);
				throw e;
			}
			contentMgr.insert(offset, str);
			integerArray.clear();
			for (int i = 0; i < len; i++)
			{
				if (str.charAt(i) == '\n')
				{
					// Records the position after each newline; inserting "a\nb\n" stores 2 and 4.
					integerArray.add(i + 1);
				}
			}
			if (needUndo)
			{
				// String input is wrapped in a new array built from the string for the undo
				// record.
				undoManager.contentInserted(offset, new Segment(str.toCharArray(), 0, str.length()));
			}
			contentInserted(offset, len, integerArray);
		} 
		finally
		{
			writeUnlock();
		}
	}

	public void insert(int offset, Segment seg, CharacterStyle style)
	{
		if (seg.count == 0)
		{
			return;
		}
		try
		{
			writeLock();
			if (offset < 0 || offset > contentMgr.getLength())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(offset);
				DebugTracer.trace(e);
				throw e;
			}
			contentMgr.insert(offset, seg);
			integerArray.clear();
			for (int i = 0; i < seg.count; i++)
			{
				if (seg.array[seg.offset + i] == '\n')
				{
					integerArray.add(i + 1);
				}
			}
			if (needUndo)
			{
				undoManager.contentInserted(offset, seg);
			}
			contentInserted(offset, seg.count, integerArray);
		} 
		finally
		{
			writeUnlock();
		}
	}

	public void remove(int offset, int length)
	{
		if (length == 0)
		{
			return;
		}
		try
		{
			writeLock();
			if (offset < 0 || length < 0 || offset + length > contentMgr.getLength())
			{
				RuntimeException e = new ArrayIndexOutOfBoundsException(offset + ":" + length);
				DebugTracer.trace(e);
				throw e;
			}
			// Lines are located before the removal, while the old offsets are still valid.
			int startLine = lineMgr.getLineOfOffset(offset);
			int endLine = lineMgr.getLineOfOffset(offset + length);
			int numLines = endLine - startLine;
			if (needUndo)
			{
				Segment removeContent = new Segment();
				boolean isCopy = getText(offset, length, removeContent);
				// When the segment is not a copy, its characters are copied into a fresh array so
				// the undo record keeps the removed text after the content changes.
				if (!isCopy)
				{
					char[] tmp = new char[removeContent.count];
					System.arraycopy(removeContent.array, removeContent.offset, tmp, 0, removeContent.count);
					removeContent = new Segment(tmp, 0, tmp.length);
				}
				undoManager.contentRemoved(offset, removeContent);
			}
			// Listeners get this event before any change, so they can still read the text and
			// lines being removed.
			firePreContentRemoved(startLine, offset, numLines, length);
			contentMgr.remove(offset, length);
			lineMgr.contentRemoved(startLine, offset, numLines, length);
			fireContentRemoved(startLine, offset, numLines, length);
		} 
		finally
		{
			writeUnlock();
		}
	}

	public int undo()
	{
		try
		{
			writeLock();
			needUndo = false;
			int offset = undoManager.undo();
			needUndo = true;
			return offset;
		} 
		finally
		{
			writeUnlock();
		}
	}

	public int redo()
	{
		try
		{
			writeLock();
			needUndo = false;
			int offset = undoManager.redo();
			needUndo = true;
			return offset;
		} 
		finally
		{
			writeUnlock();
		}
	}

	protected void fireContentInserted(int startLine, int offset, int numLines, int length)
	{
		if (!ignoreEdit)
		{
			// Listener count is read once, before the loop.
			int len = bufferListeners.size();
			for (int i = 0; i < len; i++)
			{
				((BufferListener)bufferListeners.get(i)).contentInserted(startLine, offset, numLines, length);
			}
		}
	}

	protected void fireContentRemoved(int startLine, int offset, int numLines, int length)
	{
		if (!ignoreEdit)
		{
			int len = bufferListeners.size();
			for (int i = 0; i < len; i++)
			{
				((BufferListener)bufferListeners.get(i)).contentRemoved(startLine, offset, numLines, length);
			}
		}
	}

	protected void firePreContentRemoved(int startLine, int offset, int numLines, int length)
	{
		if (!ignoreEdit)
		{
			int len = bufferListeners.size();
			for (int i = 0; i < len; i++)
			{
				((BufferListener)bufferListeners.get(i)).preContentRemoved(startLine, offset, numLines, length);
			}
		}
	}

	public void loadText(Segment seg, IntegerArray endOffsets, CharacterStyle style)
	{
		if (seg == null)
		{
			return;
		}
		if (endOffsets == null)
		{
			return;
		}
		try
		{
			writeLock();
			// Loading replaces the whole text, so earlier undo history is dropped first.
			undoManager.clearUndo();
			int length = getLength();
			// Line breaks in the old text are one fewer than its lines, matching how remove counts
			// numLines.
			int numLines = getLineCount() - 1;
			firePreContentRemoved(0, 0, numLines, length);
			contentMgr.remove(0, length);
			lineMgr.contentRemoved(0, 0, numLines, length);
			fireContentRemoved(0, 0, numLines, length);

			contentMgr._setContent(seg.array, seg.count);
			lineMgr._contentInserted(endOffsets);
			// The line count in endOffsets minus one is reported as the number of inserted line
			// breaks.
			fireContentInserted(0, 0, endOffsets.getSize() - 1, seg.count);
		}
		finally
		{
			writeUnlock();
		} 
	}

	private void contentInserted(int offset, int length, IntegerArray endOffsets)
	{
		// Start line is taken from the line index before it is updated with the new breaks.
		int startLine = lineMgr.getLineOfOffset(offset);
		// One new line per inserted newline; inserting "x\ny" adds 1.
		int numLines = endOffsets.getSize();
		lineMgr.contentInserted(startLine, offset, numLines, length, endOffsets);
		fireContentInserted(startLine, offset, numLines, length);
	}

	public void addBufferListener(BufferListener l)
	{
		// Null and already registered listeners are ignored, so each listener is called once per
		// event.
		if (l != null)
		{
			if (!bufferListeners.contains(l))
			{
				bufferListeners.add(l);
			}
		}
	}

	public void removeBufferListener(BufferListener l)
	{
		if (l != null)
		{
			bufferListeners.remove(l);
		}
	}

	public void setUndoLimit(int limit)
	{
		undoManager.setUndoLimit(limit);
	}

	public int getUndoLimit()
	{
		return undoManager.getUndoLimit();
	}

	public void clearUndo()
	{
		undoManager.clearUndo();
	}

	public boolean canUndo()
	{
		return undoManager.canUndo();
	}

	public boolean canRedo()
	{
		return undoManager.canRedo();
	}

	public boolean isIgnoreEdit()
	{
		return ignoreEdit;
	}

	public void setIgnoreEdit(boolean ignoreEdit)
	{
		this.ignoreEdit = ignoreEdit;
	}

	public void compoundEditBegin()
	{
		undoManager.compoundEditBegin();
	}

	public void compoundEditEnd()
	{
		undoManager.compoundEditEnd();
	}

	public boolean isCompoundEdit()
	{
		return undoManager.isCompoundEdit();
	}

	//{{{ getFoldLevel() method
	public int getFoldLevel(int line)
	{
		if (line < 0 || line >= getLineCount())
		{
			throw new IllegalArgumentException("line out of range " + line);
		}
		else
		{
			int level = 0;
			if (line < lineMgr.getFirstInvalidFoldLevel())
			{
				level = lineMgr.getFoldLevel(line);
			}
			else
			{
				// recompute and cache levels from the first invalid line up to this one
				for (int i = lineMgr.getFirstInvalidFoldLevel(); i <= line; i++)
				{
					level = foldHandler.getFoldLevel(i);
					lineMgr.setFoldLevel(i, level);
				}
				lineMgr.setFirstInvalidFoldLevel(line + 1);
			}
			return level;
		}
	} //}}}

	public boolean isFoldStart(int line)
	{
		// A line opens a fold when the next line is nested deeper; the last line has no next line
		// and never does.
		if (line + 1 < getLineCount()
			&& getFoldLevel(line) < getFoldLevel(line + 1))
			return true;
		return false;
	} 

	//{{{ getFoldHandler() method
	public FoldHandler getFoldHandler()
	{
		return foldHandler;
	} 

	//}}}

	//{{{ setFoldHandler() method
	public void setFoldHandler(FoldHandler foldHandler)
	{
		this.foldHandler = foldHandler;
	} //}}}

}
