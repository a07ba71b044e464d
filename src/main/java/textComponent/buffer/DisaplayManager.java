package textComponent.buffer;

import textComponent.component.Editor;
import textComponent.event.BufferListener;
import textComponent.event.CharacterStyleListener;
import textComponent.event.FoldChangeEvent;
import textComponent.event.HighlightListener;
import textComponent.painter.CharacterStyle;

/**
 * this class manage all information that display will used.
 * the buffer will divided into different areas by fold infomation. each area maybe can be shown, 
 * all another will be hidden. 
 * 
 * class also give a first line information in buffer.  first line let us knew witch line will 
 * be painted on top of screen, it's always changed when scroll.
 */
public class DisaplayManager {
	/** first visible line information, auto changed when scroll */
	private FirstLine firstLine;
	
	/** screen line information */
	private ScreenLines screenLines;
	
	/** associate buffer */
	private Buffer buffer;
	
	/** associate editor */
	private Editor editor;
	
	/** fold informations*/
	private int[] foldInfo;
	
	/** count of used entries in fold informations */
	private int foldCount;
	
	/**
	 * constructor 
	 * @param editor editor
	 */
	public DisaplayManager(Editor editor) {
		this.editor = editor;
		this.buffer = editor.getBuffer();
		initFoldInfo();
		installListeners();
	}
	
	/**
	 * get first visible line
	 * @return first visible line
	 */
	public int getFirstVisibleLine() {
		return 0;
	}
	
	/**
	 * get last visible line
	 * @return last visible line
	 */
	public int getLastVisibleLine() {
		// The entry before the sentinel starts the last run, so this is the line before it, which
		// is visible only when that run has an even index.
		return foldInfo[foldCount - 1] - 1;
	}
	
	/**
	 * get the visible line next line
	 * @param line begin line
	 * @return the visible line follow the line
	 */
	public int getNextVisibleLine(int line) {
		if (line < 0 || line >= buffer.getLineCount())
			throw new IllegalArgumentException("line out of range " + line);
		
		int index = foldGet(line);
		// An even index is a visible run: step one line unless this is the run's last line, then
		// skip the hidden run that follows.
		if (index % 2 == 0) {
			if (line == foldInfo[index + 1] - 1)
				index += 2;
			else
				return line + 1;
		} else 
			index++;
		// An index at or past foldCount means no visible run remains after the line, so -1 is
		// returned.
		if (index < foldCount)
			return foldInfo[index];
		return -1;
	}
	
	/**
	 * get the visible line previous line
	 * @param line begin line
	 * @return the visible line before the line
	 */
	public int getPreviousVisibleLine(int line) {
		if (line < 0 || line >= buffer.getLineCount())
			throw new IllegalArgumentException("line out of range " + line);
		
		int index = foldGet(line);
		// Inside a visible run, only the run's first line has to look back past the hidden run
		// before it.
		if (index % 2 == 0) {
			if (foldInfo[index] != line)
				return line - 1;
			index -= 2;
		} else {
			index--;
		}
		if (index >= 0) {
			// The line before the start of visible run index + 2 is the last line of visible run
			// index; when index is below zero, no visible run lies before the line.
			return foldInfo[index + 1] - 1;
		}
		return -1;
	}
	
	/**
	 * collapse a fold contain the fold logically line number
	 * @param line the update fold contain logically line.
	 */
	public void collapseFold(int line) {
		if (line < 0 || line >= buffer.getLineCount())
			throw new IllegalArgumentException("line out of range " + line);
		
		// The search starts at 1 so that line 0 is never hidden; hideFold rejects a start of 0.
		int start = 1;
		int end = buffer.getLineCount() - 1;
		// On a fold start line the start line stays visible, and the body begins at the next line
		// and runs until the fold level drops below that line's level.
		if (buffer.isFoldStart(line)) {
			// update start and end line.
			start = line + 1;
			int level = buffer.getFoldLevel(start);
			for (int i = start + 1; i < buffer.getLineCount(); i++) {
				
				if (buffer.getFoldLevel(i) < level) {
					end = i - 1;
					break;
				}
			}
		} else {
			int level = buffer.getFoldLevel(line);
			// Lines at the minimum level are in no fold, so nothing is collapsed.
			if (level <= buffer.getFoldHandler().getMinFoldLevel())
				return;
			for (int i = line - 1; i >= 0; i--) {
				if (level > buffer.getFoldLevel(i)) {
					start = i + 1;
					break;
				}
			}
			for (int i = line + 1; i < buffer.getLineCount(); i++) {
				if (level > buffer.getFoldLevel(i)) {
					end = i - 1;
					break;
				}
			}
		}
		
		// firstly update firstLine screenLines
		firstLine.hideRange(start, end);
		screenLines.hideRange(start, end);
		hideFold(start, end);
		
		//update caret position
		int caretLine = buffer.getLineOfOffset(editor.getCaretPosition());
		if (caretLine >= start && caretLine <= end) {
			// A caret left inside the hidden range moves to the end of the nearest visible line
			// above it, which is the last character before that line's end offset.
			int pos = buffer.getLineEndOffset(getPreviousVisibleLine(start)) - 1;
			
			// caution window scroll future.
			editor._moveCaretPosition(pos, false);
		}
						
		// send event.
		editor.fireFoldChanged(new FoldChangeEvent(editor, (byte) 0, start, end));
		
		// clear editor cache.
		editor.getCache().invalidFromPhyLine(start - 1);
		editor.invalidAll();
	}

	/**
	 * collapse all foldes that have level == [level]
	 * @param level the fold structure level need to collapse
	 */
	public void collapseFolds(int level) {
		if (level <= buffer.getFoldHandler().getMinFoldLevel())
			return;
		
		int count = buffer.getLineCount();
		
		// update firstLine, screenLines, foldinfo
		for (int i = 1; i < count; i++) {
			if (buffer.getFoldLevel(i) == level) {
				int start = i;
				int end = count - 1;
				for (int j = start + 1; j < count; j++) {
					if (buffer.getFoldLevel(j) < level) {
						end = j - 1;
						break;
					}
				}
				firstLine.hideRange(start, end);
				screenLines.hideRange(start, end);
				hideFold(start, end);
				
				//update caret position
				int caretLine = buffer.getLineOfOffset(editor.getCaretPosition());
				if (caretLine >= start && caretLine <= end) {
					int pos = buffer.getLineEndOffset(getPreviousVisibleLine(start)) - 1;
					
					// caution window scroll future.
					editor._moveCaretPosition(pos, false);
				}
				// Skips the range just collapsed, together with the lower line that closed it, so
				// that nested lines of the same level are not folded again.
				i = end + 1;
			}
		}
		
		// send event.
		editor.fireFoldStructureChanged();
		
		// clear editor cache.
		editor.getCache().invalidAll();
		editor.invalidAll();
	}
	
	/**
	 * expand a fold contain logically line number
	 * @param line logically line number
	 */
	public void expandFold(int line) {
		if (line < 0 || line >= buffer.getLineCount())
			throw new IllegalArgumentException("line out of range " + line);
		int index = -1;
		// When the line starts a fold whose body is hidden, the hidden run after the line is
		// opened; otherwise only the run holding a hidden line is opened.
		if (buffer.isFoldStart(line) && !isVisibleLine(line + 1)) 
				index = foldGet(line + 1);
		else if (!isVisibleLine(line))
			index = foldGet(line);
		if (index != -1) {
			int start = foldInfo[index];
			int end;
			if (index + 1 < foldCount)
				end = foldInfo[index + 1] - 1;
			else
				end = buffer.getLineCount() - 1;
			
			firstLine.showRange(start, end);
			screenLines.showRange(start, end);
			showFold(start, end);
			
			// send event.
			editor.fireFoldChanged(new FoldChangeEvent(editor, (byte) 1, start, end));
			
			// clear editor cache.
			editor.getCache().invalidFromPhyLine(start - 1);
			editor.invalidAll();
		}		
	}
	
	/**
	 * expand all folds
	 */
	public void expandAllFolds() {
		// update firstLine, screenLines, foldinfo
		firstLine.screenLine = firstLine.phyLine;
		screenLines.screenLines = buffer.getLineCount();													
		foldInfo = new int[]{0, buffer.getLineCount()};
		foldCount = 2;
		
		// send event.
		editor.fireFoldStructureChanged();
		
		// clear editor cache.
		editor.getCache().invalidAll();
		editor.invalidAll();
	}
	
	/**
	 * expand all folds of level
	 * @param level level of folds
	 */
	public void expandFolds(int level) {
		if (level <= buffer.getFoldHandler().getMinFoldLevel())
			return;
		
		int count = buffer.getLineCount();
		
		for (int index = 0; index < count; index++) {
			if (buffer.getFoldLevel(index) == level && !isVisibleLine(index)) {
				int foldIdx = foldGet(index);
				int start = foldInfo[foldIdx];
				int end;
				if (foldIdx + 1 < foldCount)
					end = foldInfo[foldIdx + 1] - 1;
				else
					end = count - 1;
				firstLine.showRange(start, end);
				screenLines.showRange(start, end);
				showFold(start, end);
				// The loop's index++ then resumes at the first line after the range just shown.
				index = end;
			}
		}
			
		// send event.
		editor.fireFoldStructureChanged();
		
		// clear editor cache.
		editor.getCache().invalidAll();
		editor.invalidAll();
	}
	
	/**
	 * change fold infos with [start, end)
	 * @param start start fold index in array 
	 * @param end end fold index in array
	 * @param data fold infos
	 */
	private void foldPut(int start, int end, int[] data) {
		if (start > end)
			return;
		
		// change of used size of array
		int delta = start - end;
		if (data != null)
			delta += data.length;
		
		// reallocate array.
		if (foldCount + delta > foldInfo.length) {
			// The array grows to the smaller of twice the needed size or the needed size plus 100;
			// e.g. 10 grows to 20, while 300 grows to 400 instead of 600.
			int newLen = Math.min(2 * (foldCount + delta), foldCount + delta + 100);
			int[] tmp = new int[newLen];
			System.arraycopy(foldInfo, 0, tmp, 0, foldCount);
			foldInfo = tmp;
		}
		
		// move tail data to new place.
		if (delta != 0)
			System.arraycopy(foldInfo, end, foldInfo, end + delta, foldCount - end);
		
		// copy data
		if (data != null)
			System.arraycopy(data, 0, foldInfo, start, data.length);
		foldCount += delta;
	}
	
	/**
	 * return the line is visible
	 * @param line logically line index
	 * @return true is line is visible, else line is hidden
	 */
	public boolean isVisibleLine(int line) {
		if (line < 0 || line >= buffer.getLineCount())
			throw new IllegalArgumentException("line out of range " + line);
		return foldGet(line) % 2 == 0;
	}
	
	/**
	 * quick divide line in folds
	 * @param line logically line number
	 * @return the array index of fold start line index <= line
	 * 		<br> result % 2 == 0 : means [result] fold is visible
	 * 		<br> result % 2 == 1 : means [result] fold is hidden
	 */
	private int foldGet(int line) {
		// foldInfo holds ascending start lines of alternating runs, visible at even indexes and
		// hidden at odd ones, with a sentinel equal to the line count at the end; e.g. {0, 5, 9,
		// 20} shows 0-4, hides 5-8 and shows 9-19 in a 20-line buffer.
		int start = 0;
		int end = foldCount - 1;
		
		// binary search over [start, end]
		while (true) {
			int len = end - start;
			switch (len) {
			case 0: return end;
			case 1: {
				if (foldInfo[end] <= line)
					return end;
				else
					return start;
			}
			// Start moves to mid rather than mid + 1 because mid may still be the greatest
			// entry that is <= line; the loop ends when the range shrinks to one or two entries.
			default: { // len > 1
				int mid = (end + start) >>> 1;
				if (foldInfo[mid] == line)
					return mid;
				else if (foldInfo[mid] >= line)
					end = mid - 1;
				else
					start = mid;
			}
			}
		}
	}
	
	/**
	 * Tracks the logical line drawn at the top of the screen and its screen row; every collapse,
	 * expand and edit shifts screenLine by the count of visible lines that change before phyLine.
	 */
	public class FirstLine {
		/** logically line number*/
		public int phyLine;
		
		/** screen line number */
		public int screenLine;
		
		public FirstLine(int phyLine, int screenLine) {
			this.phyLine = phyLine;
			this.screenLine = screenLine;
		}
		
		public void phyDown(int count) {
			while (count > 0) {
				int next = getNextVisibleLine(phyLine);
				if (next == -1)// has no fold behind.
					break; 
				// count is in logical lines, so a hidden run that is jumped over uses up its own
				// lines as well as one screen step.
				count -= (next - phyLine);
				screenLine++;
				phyLine = next;
			}
		}

		public void phyUp(int count) {
			while (count > 0) {
				int pre = getPreviousVisibleLine(phyLine);
				if (pre == -1)// has no fold before.
					break;
				count -= (phyLine - pre);
				screenLine--;
				phyLine = pre;
			}
		}
		
		public void scrollDown(int count) {
			while (count > 0) {
				int next = getNextVisibleLine(phyLine);
				if (next == -1)// has no fold behind.
					break; 
				count--;
				screenLine++;
				phyLine = next;
			}
		}

		public void scrollUp(int count) {
			while (count > 0) {
				int pre = getPreviousVisibleLine(phyLine);
				if (pre == -1)// has no fold before.
					break;
				count--;
				screenLine--;
				phyLine = pre;
			}
		}
		
		final void showRange(int start, int end) {
			if (phyLine <= start) 
				return;
			
			// recalculate screenLine.
			int last = Math.min(end, phyLine - 1);
			// Lines in [start, last] that were hidden and lie above phyLine now appear, which
			// pushes the top line down by that many screen rows.
			screenLine += last - start + 1 - getVisibleLines(start, last);
		}
		
		final void hideRange(int start, int end) {
			if (phyLine > end) {
				screenLine -= getVisibleLines(start, end);
				return;
			} else if(phyLine >= start){
				int old = phyLine;
				phyLine = getPreviousVisibleLine(start);
				screenLine -= getVisibleLines(phyLine, old - 1);
				return;
			}
		}

		final void contentInserted(int startLine, int numLines) {
			if (phyLine > startLine) {
				phyLine += numLines;
				if (isVisibleLine(startLine))
					screenLine += numLines;
			}
		}

		final void preContentRemoved(int startLine, int numLines) {
			// A removal inside one line changes no line numbering.
			if (numLines <= 0) return;

			int endLine = startLine + numLines;
			if (phyLine > endLine) {
				phyLine -= numLines;
				// [startline + 1, endLine] is visibleRange, not visible range not lost.
				screenLine -= getVisibleLines(startLine + 1, endLine);
			} else if (phyLine > startLine && phyLine <= endLine) {
				int old = phyLine;
				phyLine = getPreviousVisibleLine(startLine + 1);
				//[phyLine, old - 1] is removeLines.
				screenLine -=  getVisibleLines(phyLine, old - 1);
			}

		}
		
	}
	
	public class ScreenLines {
		public ScreenLines(int screenLines) {
			this.screenLines = screenLines;
		}
		
		private int screenLines;

		final void showRange(int start, int end) {
			screenLines += end - start + 1 - getVisibleLines(start, end);
			
		}

		final void hideRange(int start, int end) {
			screenLines -= getVisibleLines(start, end);
		}

		final void contentInserted(int startLine, int numLines) {
			if (numLines <= 0 || !isVisibleLine(startLine)) 
				return;
			else
				screenLines += numLines;
		}
		
		final void preContentRemoved(int startLine, int numLines) {
			if (numLines <= 0) 
				return;
			else
				screenLines -= getVisibleLines(startLine + 1, startLine + numLines);
		}
	}
	
	private void installListeners() {
		DisaplayListener disListener = new DisaplayListener();
		buffer.addBufferListener(disListener);
		
		if (buffer instanceof ExtBuffer) {
			((ExtBuffer) buffer).addCharacterStyleListener(disListener);
		}
		
		editor.getHighlightManager().addHighlightListener(disListener);
	}
	
	private class DisaplayListener implements BufferListener, CharacterStyleListener, HighlightListener {
		public void contentInserted(int startLine, int offset, int numLines, int length) {
			// The index is taken before any shift so that the run containing startLine grows, and
			// only the later run starts move down by numLines.
			int startIdx = foldGet(startLine);
			int endLine = startLine + numLines;
			if (numLines > 0) {
				// update firstline, screenlines, foldinfo.
				firstLine.contentInserted(startLine, numLines);
				screenLines.contentInserted(startLine, numLines);
				for (int i = startIdx + 1; i < foldCount; i++) {
					foldInfo[i] += numLines;
				}
			}
			
			// move fold end line back if necessary.
			expand(endLine);
			
			// clear editor cache, caution first Line change
			editor.getCache().invalidFromPhyLine(startLine);
			
			//update caret position
			editor._moveCaretPosition(offset + length, false);
			
			// invalid editor's all
			editor.invalidAll();
		}

		public void contentRemoved(int startLine, int offset, int numLines, int length) {
			// move fold end line back if necessary.
			expand(startLine);
			
			// clear editor cache, caution first Line change
			editor.getCache().invalidFromPhyLine(startLine);
			
			//update caret position
			editor._moveCaretPosition(offset, false);
			
			// invalid editor's all
			editor.invalidAll();
		}

		public void preContentRemoved(int startLine, int offset, int numLines, int length) {
			if (numLines > 0) {
				// update firstline screenLines.
				firstLine.preContentRemoved(startLine, numLines);
				screenLines.preContentRemoved(startLine, numLines);
				
				int endLine = startLine + numLines;
				int startIdx = foldGet(startLine);
				int endIdx = foldGet(endLine);
				int[] data = null;
				
				int revStt = startIdx + 1;
				int delStart = startIdx + 1;
				int delEnd;
				
				// caution end line is start line is not match, hide it.
				if (endIdx + 1 < foldCount && (endLine == (foldInfo[endIdx + 1] - 1)))
					delEnd = endIdx + 2;
				else
					delEnd = endIdx + 1;
				
				// An odd count of removed boundaries would flip the visible and hidden parity of
				// every later run, so a new boundary at startLine + 1 is put back to restore it.
				if ((delEnd - delStart) % 2 == 1) {
					data = new int[]{startLine + 1};
					revStt++;
				}
					
				foldPut(delStart, delEnd, data);
				
				// update delta behind fold.
				for (int i = revStt; i < foldCount; i++) {
					foldInfo[i] -= numLines;
				}
			}
		}
		
		public void CharacterStyleChanged(int offset, int len, CharacterStyle newStyle) {
			editor.getCache().invalidFromPhyLine(buffer.getLineOfOffset(offset));
			editor.invalidAll();
		}

		public void highlightChanged() {
			// clear editor cache.
			editor.getCache().invalidAll();
			editor.invalidAll();
		}
	}

	/**
	 * get first line ref to set or retrieve validate value
	 * @return first line ref
	 */
	public FirstLine getFirstLine() {
		return firstLine;
	}

	/**
	 * get current screen line count.
	 * @return current screen line count
	 */
	public int getScreenLineCount() {
		return screenLines.screenLines;
	}
	
	/**
	 * get count of visible lines in [start, end]
	 * @param start start line index
	 * @param end end line index
	 * @return count of visible lines
	 */
	private int getVisibleLines(int start, int end) {
		int count = 0;
		int next;
		// Line 0 cannot be reached by getNextVisibleLine, and it is always visible because
		// hideFold rejects a start of 0, so it is counted directly.
		if (start == 0) {
			count++;
			next = start;
		} else {
			next = start - 1;
		}
		
		while (true) {
			next = getNextVisibleLine(next);
			if (next == -1 || next > end)
				break;
			count++;
		}
		return count;
	}

	/**
	 * hide fold line from [start, end]
	 * @param start start line index
	 * @param end end line index
	 */
	private void hideFold(int start, int end) {
		if (start <= 0)
			throw new IllegalArgumentException("start must larger than zero");
		
		int startIdx = foldGet(start);
		int endIdx = foldGet(end);
		int delStart;
		if (start == foldInfo[startIdx]) {
			delStart = startIdx;
		} else {
			delStart = startIdx + 1;
		}
		
		int delEnd;
		if ((endIdx + 1) < foldCount && (foldInfo[endIdx + 1] - 1 == end)) {
			delEnd = endIdx + 2;
		} else {
			delEnd = endIdx + 1;
		}
		
		int data[] = null;
		if (delEnd < foldCount) {
			// The new boundaries are chosen so that the even/odd alternation still holds: the
			// hidden run [start, end] merges with a hidden run next to it instead of adding a
			// boundary.
			if ((delEnd - delStart) % 2 == 1) {
				if ((delStart - 1) % 2 == 1) {
					data = new int[]{end + 1};
				} else {
					data = new int[]{start};
				}
			} else {
				if ((delStart - 1) % 2 == 0) {
					data = new int[]{start, end + 1};
				} else {
					data = null;
				}
			}
		} else {
			// When the removed span reaches the sentinel, the hidden run goes to the end of the
			// buffer, so no end + 1 boundary is added.
			if ((delStart - 1) % 2 == 0) {
				data = new int[]{start};
			} else {
				data = null;
			}
		}
		foldPut(delStart, delEnd, data);
	}

	/**
	 * show fold line from [start, end]
	 * @param start start line index
	 * @param end end line index
	 */
	private void showFold(int start, int end) {
		if (start <= 0)
			throw new IllegalArgumentException("start must larger than zero");
		
		int startIdx = foldGet(start);
		int endIdx = foldGet(end);
		int delStart;
		if (start == foldInfo[startIdx]) { 
			delStart = startIdx;
		} else {
			delStart = startIdx + 1;
		}
		
		int delEnd;
		if ((endIdx + 1) < foldCount && (foldInfo[endIdx + 1] - 1 == end)) {
			delEnd = endIdx + 2;
		} else {
			delEnd = endIdx + 1;
		}
		
		int data[] = null;
		
		/* ensure fold is correct */
		if (delEnd < foldCount) {
			// don't forget delete exchange end start;
			if ((delEnd - delStart) % 2 == 1) {
				if ((delStart - 1) % 2 == 0) {
					data = new int[]{end + 1};
				} else {
					data = new int[]{start};
				}
			} else {
				if ((delStart - 1) % 2 == 1) {
					data = new int[]{start, end + 1};
				} else {
					data = null;
				}
			}
		} else {
			if ((delStart - 1) % 2 == 0) {
				data = new int[]{end + 1};
			} else {
				data = new int[]{start, end + 1};
			}
		}
		foldPut(delStart, delEnd, data);
	}
	
	/**
	 * move fold begin back. 
	 * @param line fold end line index
	 */
	private void expand(int line) {
		int foldIdx = foldGet(line);
		// Only the last line of a visible run that has a hidden run right after it is handled; a
		// fold start line keeps its body collapsed.
		if (foldIdx % 2 == 0 && line == (foldInfo[foldIdx + 1] - 1)) {
			if (buffer.isFoldStart(line))
				return;
			if (line + 1 < buffer.getLineCount())
				expandFold(line + 1);
		}
	}

	/**
	 * return a array include two index, one is fold start index, another is fold 
	 * end index, of the fold containing the line.
	 * @param line logically index contain the line(in no hidden mod). 
	 * @return a array indicate fold range.
	 */
	public int[] getFoldRange(int line) {
		if (line < 0 || line >= buffer.getLineCount())
			throw new IllegalArgumentException("line out of range " + line);
		int[] ret = new int[2];
		int index = foldGet(line);
		ret[0] = foldInfo[index];
		// The last run has no following start except the sentinel, so it ends at the buffer's last
		// line.
		if (index >= foldCount - 1)
			ret[1] = buffer.getLineCount() - 1;
		else 
			ret[1] = foldInfo[index + 1] - 1;
		return ret;
	}
	
	/**
	 * set fold struct to init status.
	 */
	public void setFoldInfoToInitStatus() {
		initFoldInfo();
	}

	/**
	 * init information about fold
	 */
	private void initFoldInfo() {
		foldInfo = new int[]{0, buffer.getLineCount()};
		foldCount = 2;
		firstLine = new FirstLine(0, 0);
		screenLines = new ScreenLines(buffer.getLineCount());
	}

}
