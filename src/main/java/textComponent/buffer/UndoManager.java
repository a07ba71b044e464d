package textComponent.buffer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import textComponent.painter.CharacterStyle;

/**
 * Records the edits of a Buffer as undo steps and replays them through the buffer's own insert
 * and remove. At most limit steps are kept, the oldest dropped first; the edits between
 * compoundEditBegin and compoundEditEnd make one step.
 */
public class UndoManager
{
	private Buffer buffer;

	private int limit;

	/** steps[0, undoCount) can be undone, the steps after them redone */
	private List steps = new ArrayList();

	private int undoCount = 0;

	private int compoundDepth = 0;

	private List compoundStep;

	public UndoManager(Buffer buffer, int limit)
	{
		this.buffer = buffer;
		this.limit = limit;
	}

	/**
	 * The inserted text keeps the style it went in with, so redo puts it back the same.
	 */
	public void contentInserted(int offset, Segment text)
	{
		CharacterStyle style = null;
		if (buffer instanceof ExtBuffer)
		{
			List styles = new ArrayList(1);
			((ExtBuffer) buffer).getStyle(offset, 1, styles);
			if (styles.size() > 0)
				style = ((LineStyleInfo) styles.get(0)).getStyle();
		}
		addEdit(new Edit(true, offset, text, style));
	}

	public void contentRemoved(int offset, Segment text)
	{
		addEdit(new Edit(false, offset, text, null));
	}

	/**
	 * @return the offset for the caret, or -1 when there was nothing to undo
	 */
	public int undo()
	{
		if (undoCount == 0)
			return -1;
		List step = (List) steps.get(--undoCount);
		int offset = -1;
		for (int i = step.size() - 1; i >= 0; i--)
			offset = ((Edit) step.get(i)).undo();
		return offset;
	}

	/**
	 * @return the offset for the caret, or -1 when there was nothing to redo
	 */
	public int redo()
	{
		if (undoCount == steps.size())
			return -1;
		List step = (List) steps.get(undoCount++);
		int offset = -1;
		for (int i = 0; i < step.size(); i++)
			offset = ((Edit) step.get(i)).redo();
		return offset;
	}

	public boolean canUndo()
	{
		return undoCount > 0;
	}

	public boolean canRedo()
	{
		return undoCount < steps.size();
	}

	public void clearUndo()
	{
		steps.clear();
		undoCount = 0;
		compoundStep = null;
	}

	public void setUndoLimit(int limit)
	{
		this.limit = limit;
		trim();
	}

	public int getUndoLimit()
	{
		return limit;
	}

	public void compoundEditBegin()
	{
		compoundDepth++;
	}

	public void compoundEditEnd()
	{
		if (compoundDepth > 0 && --compoundDepth == 0)
			compoundStep = null;
	}

	public boolean isCompoundEdit()
	{
		return compoundDepth > 0;
	}

	/**
	 * A new edit drops what could be redone.
	 */
	private void addEdit(Edit edit)
	{
		while (steps.size() > undoCount)
			steps.remove(steps.size() - 1);
		if (compoundDepth > 0 && steps.size() > 0 && steps.get(steps.size() - 1) == compoundStep)
		{
			compoundStep.add(edit);
			return;
		}
		List step = new ArrayList();
		step.add(edit);
		if (compoundDepth > 0)
			compoundStep = step;
		steps.add(step);
		undoCount++;
		trim();
	}

	/**
	 * Drops the oldest undo step first; with none left, the redo step farthest from the text, so
	 * the next redo still follows the current text.
	 */
	private void trim()
	{
		while (steps.size() > Math.max(limit, 0))
		{
			if (undoCount > 0)
			{
				steps.remove(0);
				undoCount--;
			}
			else
				steps.remove(steps.size() - 1);
		}
	}

	private final class Edit
	{
		private boolean isInsert;

		private int offset;

		private String text;

		private CharacterStyle style;

		Edit(boolean isInsert, int offset, Segment text, CharacterStyle style)
		{
			this.isInsert = isInsert;
			this.offset = offset;
			// a copy: the caller's Segment may be reused
			this.text = new String(text.array, text.offset, text.count);
			this.style = style;
		}

		int undo()
		{
			if (isInsert)
			{
				buffer.remove(offset, text.length());
				return offset;
			}
			buffer.insert(offset, text, style);
			return offset + text.length();
		}

		int redo()
		{
			if (isInsert)
			{
				buffer.insert(offset, text, style);
				return offset + text.length();
			}
			buffer.remove(offset, text.length());
			return offset;
		}
	}
}
