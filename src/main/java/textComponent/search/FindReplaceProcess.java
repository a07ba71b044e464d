/*
 * Finds and replaces text in a line-based text component, searching one line at a time and turning
 * line-relative hits into document offsets held in Range. Each public entry point first checks its
 * condition, stores it, and rebuilds the shared state (regex flag, wrap flag and the prepared key
 * strSearch) before any private search runs, since every helper reads those fields. Forward
 * searches go findNext, then searchNext, then searchNextInLine; backward ones go findPrevious,
 * then searchPrevious, then searchPreviousInLine, and the find layer filters out hits that are not
 * whole words. Edits are opened with replaceBegin and compoundEditBegin and closed in finally, and
 * replaceAll rewrites the text in bounded units through replaceRange and replaceInStr. In
 * wrap-around mode the field range holds the latest hit and iLoopPort the wrap point, so repeated
 * find calls stop once they come back around.
 */
package textComponent.search;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.BadLocationException;

import textComponent.log.DebugTracer;

public class FindReplaceProcess {
	private TextComponent textEditor;
	private FindCondition findCondition;
	private ReplaceCondition replaceCondition;

	/**
	 * Initial capacity, in chars, of the buffer that replaceAll reuses for every unit.
	 */
	private static final int CACHE_SIZE = 1024 * 256;
	/**
	 * Target length of one replaceAll unit. The unit is then stretched to the end of the line
	 * holding the target, so a real unit can be longer.
	 */
	private static final int REPLACE_UNIT_SIZE = 1024 * 128;

	/**
	 * find and findInRange return a start offset or NOT_FOUND. replaceInRange instead returns a
	 * bit mask of REPLACE and FOUND over NOT_FOUND_IN_REPLACE (0): 3 means a hit was replaced and
	 * the next hit is selected, 1 means nothing was replaced but a hit is selected.
	 */
	public static final int NOT_FOUND = -1;
	public static final int NOT_FOUND_IN_REPLACE = 0;
	public static final int FOUND = 1;
	public static final int REPLACE = 2;

	private boolean blLoopFind = false;
	/**
	 * Wrap point for loop search. searchNext and searchPrevious assign every line attempt to the
	 * field range, so after a search it holds the latest hit, and the loop branches compare it
	 * with iLoopPort to stop once a search has come back around.
	 */
	private int iLoopPort = -1;
	private Range range = null;

	private boolean blRegex = false;



	public FindReplaceProcess(TextComponent textEditor) {
		this.textEditor = textEditor;
		this.findCondition = new FindCondition();
		this.replaceCondition = new ReplaceCondition();
	}

	/**
	 * Down searches from the selection end, so the hit that is already selected is skipped. Up
	 * searches from the start of the text to the selection start.
	 */
	public int find(FindCondition findCondition) {
		if (null == findCondition || null == findCondition.getSearchFor()
				|| "".equals(findCondition.getSearchFor())) {
			return FindReplaceProcess.NOT_FOUND;
		}
		if (findCondition.isDown()) {
			return findInRange(findCondition, textEditor.getSelectionEnd(),
					this.getTextEndPort());
		} else {
			return findInRange(findCondition, 0, textEditor.getSelectionStart());
		}
	}

	public int findInRange(FindCondition findCondition, int iStart, int iEnd) {
		if (null == findCondition || null == findCondition.getSearchFor()
				|| "".equals(findCondition.getSearchFor())) {
			return FindReplaceProcess.NOT_FOUND;
		}
		// An empty or reversed range, such as a caret at 0 going up, gives NOT_FOUND before any
		// state is changed.
		if (iStart < 0 || iEnd > this.getTextEndPort() || iStart >= iEnd) {
			return FindReplaceProcess.NOT_FOUND;
		}
		this.findCondition = findCondition;
		// A new wrap point from the condition drops the remembered hit, so the stop test in
		// searchNext or searchPrevious never compares against a hit from another loop.
		if (findCondition.isLoopSearch()) {
			if (this.iLoopPort != findCondition.getLoopPort()) {
				this.range = null;
			}
		}
		this.blRegex = this.findCondition.isRegex();
		this.blLoopFind = this.findCondition.isLoopSearch();
		this.iLoopPort = this.findCondition.getLoopPort();
		// strSearch is rebuilt after blRegex and the condition are set, because getSearchKey reads
		// both.
		this.strSearch = this.getSearchKey();

		try {
			if (findCondition.isDown()) {
				range = findNext(iStart, iEnd);
			} else {
				// findPrevious takes the position to search back from first and the lower limit
				// second, hence the swapped arguments.
				range = findPrevious(iEnd, iStart);
			}
		} catch (BadLocationException e) {
			range = null;
			DebugTracer.trace(e);
		} catch (PatternSyntaxException e) {
			range = null;
			DebugTracer.trace(e);
		}
		// The hit is selected from start to end, leaving the caret at its end.
		if (null != range && range.iStart != -1) {
			paintWords(range);
			return range.iStart;
		}
		return FindReplaceProcess.NOT_FOUND;
	}

	/**
	 * Repeats the condition last stored by findInRange, replaceInRange or replaceAll, starting
	 * from the current selection.
	 */
	public int findNext() {
		return find(this.findCondition);
	}

	public int replace(ReplaceCondition condition) {
		if (null == condition || null == condition.getSearchFor()
				|| "".equals(condition.getSearchFor())
				|| null == condition.getStrReplace()) {
			return FindReplaceProcess.NOT_FOUND;
		}

		// Down starts at the selection start, not its end, so a hit the user has already selected
		// is found again and replaceInRange can replace it. Up ends at the selection end for the
		// same reason.
		if (condition.isDown()) {
			return replaceInRange(condition, textEditor.getSelectionStart(),
					this.getTextEndPort());
		} else {
			return replaceInRange(condition, 0, textEditor.getSelectionEnd());
		}
	}

	public int replaceInRange(ReplaceCondition condition, int iStart, int iEnd) {
		int iResult = NOT_FOUND_IN_REPLACE;
		if (null == condition || null == condition.getSearchFor()
				|| "".equals(condition.getSearchFor())
				|| null == condition.getStrReplace()) {
			return iResult;
		}
		if (iStart < 0 || iEnd > this.getTextEndPort() || iStart >= iEnd) {
			return iResult;
		}
		// Both fields point at the same condition, since the search helpers read findCondition and
		// the edit helpers read replaceCondition.
		this.findCondition = this.replaceCondition = condition;

		Range range = null;
		blRegex = findCondition.isRegex();
		blLoopFind = findCondition.isLoopSearch();
		strSearch = this.getSearchKey();

		// Each begin call is matched by an end call in finally, so an exception still closes the
		// edit group.
		textEditor.replaceBegin();
		textEditor.compoundEditBegin();
		
		try {
			if (this.replaceCondition.isDown()) {
				range = findNext(iStart, iEnd);
				// Only a hit that exactly matches the current selection is replaced; otherwise the
				// hit is just selected. A first call therefore selects and a second call replaces.
				if (isReplace(range)) {
					replace(range.iStart);
					// The next search starts after the inserted text, and the limit moves by the
					// length change. Example: key "ab", replacement "xyz", hit at 10, limit 100:
					// the search resumes at 13 and ends at 101.
					range = findNext(range.iStart
							+ replaceCondition.getStrReplace().length(), iEnd
							+ (replaceCondition.getStrReplace().length() - strSearch
									.length()));
					iResult = iResult | REPLACE;
				}
			} else {
				range = findPrevious(iEnd, iStart);
				if (isReplace(range)) {
					replace(range.iStart);
					// Going up, only text after the hit has moved, so the new search runs back
					// from the hit start with the same lower limit.
					range = findPrevious(range.iStart, iStart);
					iResult = iResult | REPLACE;
				}
			}

			if (null != range && range.iStart != -1) {
				paintWords(range);
				iResult = iResult | FOUND;
			}
		} catch (BadLocationException e) {
			DebugTracer.trace(e);
		} catch (OutOfMemoryError e) {
			// The status is set and the error rethrown; the finally block still closes the edit
			// group.
			textEditor.setStatusForOutOfMemory();
			DebugTracer.trace(e);
			throw e;
		} finally {
			textEditor.compoundEditEnd();
			textEditor.replaceEnd();
		}
		return iResult;
	}

	public int replaceAll(ReplaceCondition condition) {
		if (null == condition || null == condition.getSearchFor()
				|| "".equals(condition.getSearchFor())
				|| null == condition.getStrReplace()) {
			return 0;
		}

		this.findCondition = this.replaceCondition = condition;

		this.blRegex = this.findCondition.isRegex();
		this.blLoopFind = this.findCondition.isLoopSearch();
		int count = 0;
		strSearch = this.getSearchKey();

		int iStart = 0;
		int iEnd = 0;
		int iRet = -1;
		int iUnitLen = 0;
		int iNewStt = 0;
		int[] selPositions = null;
		Range range = null;
		StringBuffer sb = null;

		textEditor.replaceBegin();
		textEditor.compoundEditBegin();

		try {
			// The default limit is one less than the end offset of the last line, the same value
			// getTextEndPort gives. In selection mode the selection bounds take the place of both
			// ends.
			iEnd = textEditor.getLineEndOffset(textEditor.getLineCount() - 1) - 1;
			if (replaceCondition.isReplaceInSelectText()) {
				iStart = textEditor.getSelectionStart();
				iEnd = textEditor.getSelectionEnd();
			}
			if (iStart >= iEnd) {
				return 0;
			}

			// The caret target is computed before any text changes, since adjustSelStart and
			// adjustSelEnd read the original lines.
			selPositions = adjustSelection();

			sb = new StringBuffer(CACHE_SIZE);
			// Each pass finds the first hit at or after iStart and rewrites one unit that starts
			// at it. The loop ends when no hit is left before iEnd.
			while (null != (range = findNext(iStart, iEnd))
					&& (iRet = range.iStart) != -1 && iRet < iEnd) {

				// replace in units ending at a line end to keep the buffer bounded
				iUnitLen = REPLACE_UNIT_SIZE;
				// Example: hit at 1000, limit 500000. The target 1000 + 131072 lies inside the
				// limit, so the unit runs to just before the end of the line holding offset
				// 132072, capped at the limit. Near the limit the unit is simply the rest of the
				// text up to iEnd.
				if (iUnitLen > (iEnd - iRet)) {
					iUnitLen = iEnd - iRet;
				} else {
					iUnitLen = textEditor.getLineEndOffset(textEditor
							.getLineOfOffset(iRet + REPLACE_UNIT_SIZE)) - 1
							- iRet;
					if (iUnitLen > (iEnd - iRet)) {
						iUnitLen = iEnd - iRet;
					}
				}
				// replaceRange returns the offset just past the rewritten unit. The limit shifts
				// by the unit's length change, and the next pass starts at that offset. count
				// grows once per unit, so it counts rewritten units, not single hits.
				iNewStt = replaceRange(iRet, iRet + iUnitLen, sb);
				iEnd += iNewStt - (iRet + iUnitLen);
				iStart = iNewStt;
				++count;
			}

			if (null != selPositions && selPositions.length != 0) {
				// Only the start line and the adjusted start column are used: the caret goes there
				// after all edits.
				int caretPos = textEditor.getLineStartOffset(selPositions[0])
						+ selPositions[1];
				textEditor.setCaretPosition(caretPos);
			}
		} catch (BadLocationException e) {
			DebugTracer.trace(e);
		} catch (OutOfMemoryError e) {
			textEditor.setStatusForOutOfMemory();
			DebugTracer.trace(e);
			throw e;
		} finally {
			textEditor.repaint();
			textEditor.compoundEditEnd();
			textEditor.replaceEnd();
		}
		return count;
	}

	/**
	 * Replaces the selected hit at iStart by removing as many characters as strSearch has and
	 * inserting the replacement. The caret then goes after the new text when searching down, or
	 * before it when searching up.
	 */
	private void replace(int iStart) {				
		int iSearchLen = strSearch.length();

		if(iSearchLen > 0) {
			textEditor.remove(iStart, iSearchLen);
			textEditor.insert(iStart, replaceCondition.getStrReplace());

			if (replaceCondition.isDown()) {
				textEditor.setCaretPosition(iStart
						+ replaceCondition.getStrReplace().length());
			} else {
				textEditor.setCaretPosition(iStart);
			}
		}
	}

	/**
	 * Rewrites [iStart, iEnd) line by line into buffer, with every hit in each piece replaced by
	 * replaceInStr, then swaps the whole span in one remove and one insert. Pieces are rejoined
	 * with '\n', so a hit never crosses a line. Returns iStart plus the new length.
	 */
	private int replaceRange(int iStart, int iEnd, StringBuffer buffer)
			throws BadLocationException {
		// The buffer is shared across units, so it is emptied first.
		buffer.delete(0, buffer.length());

		int startLine = textEditor.getLineOfOffset(iStart);
		int endLine = textEditor.getLineOfOffset(iEnd);
		String strReplace = null;

		// A span over several lines takes the tail of its first line here. The middle lines follow
		// whole, and the end line is handled below.
		if (startLine != endLine) {
			int offset = iStart - textEditor.getLineStartOffset(startLine);
			strReplace = textEditor.getLineText(startLine).substring(offset);
			replaceInStr(strReplace, buffer, startLine, offset);
		}

		for (int i = startLine + 1; i < endLine; i++) {
			strReplace = textEditor.getLineText(i);
			buffer.append('\n');
			replaceInStr(strReplace, buffer, i, 0);
		}

		int iStrOffset = 0;
		int iEndOffset = 0;
		// Only a single-line span starts mid-line on the end line; otherwise the end line is read
		// from column 0 up to the column of iEnd.
		if (startLine == endLine) {
			iStrOffset = iStart - textEditor.getLineStartOffset(startLine);
		}
		iEndOffset = iEnd - textEditor.getLineStartOffset(endLine);

		strReplace = textEditor.getLineText(endLine).substring(iStrOffset,
				iEndOffset);
		if (startLine < endLine) {
			buffer.append('\n');
		}
		replaceInStr(strReplace, buffer, endLine, iStrOffset);
		textEditor.remove(iStart, iEnd - iStart);
		textEditor.insert(iStart, buffer.toString());

		return iStart + buffer.length();
	}

	/**
	 * A plain-text whole-word search restarts past each rejected hit, while regex hits are never
	 * filtered. Returns null when the restart point leaves no room for a full key before the text
	 * end.
	 */
	private Range findNext(int iStart, int iEnd) throws BadLocationException {
		Range range = searchNext(iStart, iEnd);

		if (!this.blRegex) {
			while (null != range && range.iStart != -1
					&& findCondition.isWholeMatch()
					&& !isMatchWholeWords(range.iStart)) {
				iStart = range.iStart + strSearch.length();
				if (iStart > getTextEndPort() - strSearch.length()) {
					return null;
				}
				range = searchNext(iStart, iEnd);
			}
		}

		return range;
	}

	private Range findPrevious(int iStart, int iEnd) throws BadLocationException {
		Range range = searchPrevious(iStart, iEnd);

		if (!this.blRegex) {
			while (null != range && range.iStart != -1
					&& findCondition.isWholeMatch()
					&& !isMatchWholeWords(range.iStart)) {
				// Backward restart looks for hits that end before the rejected one. It stops near
				// the start, where a full key can no longer fit.
				iStart = range.iStart;
				if (iStart < strSearch.length()) {
					return null;
				}
				range = searchPrevious(iStart, iEnd);
			}
		}

		return range;
	}

	private Range searchNext(int iStart, int iEnd) throws BadLocationException {
		int startLine = textEditor.getLineOfOffset(iStart);
		int iLineCount = textEditor.getLineCount();
		int iEndLine = iLineCount - 1;
		if (iEnd < this.getTextEndPort()) {
			iEndLine = textEditor.getLineOfOffset(iEnd);
		}

		int startOffset = iStart - textEditor.getLineStartOffset(startLine);

		int i = 0;
		if (blLoopFind) {
			int loopPointLine = textEditor.getLineOfOffset(iLoopPort);

			if (iStart >= iLoopPort) {
				if (null != range
						&& (-1 != range.iStart)
						&& ((range.iEnd == iLoopPort) || (range.iStart < iLoopPort && range.iEnd > iLoopPort))) {
					return null;
				}

				range = searchNextInLine(startLine, startOffset);
				if (null != range && (-1 != range.iStart)) {
					return range;
				}
				for (i = startLine + 1; i < iLineCount; i++) {
					range = searchNextInLine(i, 0);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
				for (i = 0; i < loopPointLine; i++) {
					range = searchNextInLine(i, 0);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}

				range = searchNextInLine(loopPointLine, 0);
				if (null != range && (-1 != range.iStart)
						&& range.iStart < iLoopPort) {
					return range;
				}
			}

			// Already wrapped: the search runs from iStart up to the wrap point's line, where only
			// hits that start before the wrap point count.
			if (iStart < iLoopPort) {
				if (startLine != loopPointLine) {
					range = searchNextInLine(startLine, startOffset);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
				for (i = startLine + 1; i < loopPointLine; i++) {
					range = searchNextInLine(i, 0);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}

				if (startLine == loopPointLine) {
					range = searchNextInLine(loopPointLine, iStart
							- textEditor.getLineStartOffset(loopPointLine));
				} else {
					range = searchNextInLine(loopPointLine, 0);
				}
				if (null != range && (-1 != range.iStart)
						&& range.iStart < iLoopPort) {
					return range;
				}
			}
		} else {
			range = searchNextInLine(startLine, startOffset);
			if (null != range && (-1 != range.iStart)
					&& (range.iEnd <= iEnd)) {
				return range;
			}

			// With the limit at the text end, every later line is searched whole. Otherwise the
			// lines before the limit's line are searched whole, and a hit on that line must end by
			// iEnd.
			if (iEnd == getTextEndPort()) {
				for (i = startLine + 1; i <= iEndLine; i++) {
					range = searchNextInLine(i, 0);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
			} else {
				for (i = startLine + 1; i < iEndLine; i++) {
					range = searchNextInLine(i, 0);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
				if (startLine == iEndLine) {
					range = searchNextInLine(iEndLine, iStart);
				} else {
					range = searchNextInLine(iEndLine, 0);
				}
				if (null != range && (-1 != range.iStart)
						&& (range.iEnd <= iEnd)) {
					return range;
				}
			}
		}
		return null;
	}

	/**
	 * Searches from offset to the end of the line.
	 */
	private Range searchNextInLine(int iLine, int offset)
			throws BadLocationException {
		int end = textEditor.getLineText(iLine).length();
		return searchNextInLine(iLine, offset, end);
	}

	/**
	 * Finds the first hit within columns [iStart, iEnd) of a line and returns it in document
	 * offsets, or null when the column range is empty or outside the line. Example: line start
	 * 200, plain hit at column 8: the range is [208, 208 + key length).
	 */
	private Range searchNextInLine(int iLine, int iStart, int iEnd)
			throws BadLocationException {
		String strLine = this.getLineText(iLine);

		if (iEnd < 0 || iEnd > strLine.length() || iStart < 0
				|| iStart >= iEnd) {
			return null;
		}

		Range range = null;
		if (blRegex) {
			// The pattern ".*" is not run through the matcher; it yields a one-character range at
			// the start column.
			if (".*".equals(strSearch)) {
				range = new Range(textEditor
						.getLineStartOffset(iLine)
						+ iStart, textEditor.getLineStartOffset(iLine)
						+ iStart + 1);
				return range;
			}

			// The pattern is compiled on every line call. An invalid regex throws
			// PatternSyntaxException, which findInRange takes as not found.
			Pattern p = Pattern.compile(strSearch, findCondition.isCaseSensitive() ? 0
					: Pattern.CASE_INSENSITIVE);
			// The matcher sees only the column slice, so offsets are added back: line start +
			// iStart + m.start().
			String subString = strLine.substring(iStart, iEnd);
			Matcher m = p.matcher(subString);
			if (m.find()) {
				range = new Range(textEditor.getLineStartOffset(iLine)
						+ m.start() + iStart, textEditor
						.getLineStartOffset(iLine)
						+ m.end() + iStart);
				return range;
			}
		} else {
			int iReturnIndex = -1;
			int iStartPort = 0;

			// A search to the line end uses indexOf with a start index and needs no copy. A
			// shorter end needs the slice, whose index is shifted back by iStart.
			if (iEnd == strLine.length()) {
				iReturnIndex = strLine.indexOf(strSearch, iStart);
				if (iReturnIndex != -1) {
					iStartPort = textEditor.getLineStartOffset(iLine)
							+ iReturnIndex;
					return new Range(iStartPort, iStartPort
							+ strSearch.length());
				}
			} else {
				String subString = strLine.substring(iStart, iEnd);
				iReturnIndex = subString.indexOf(strSearch);
				if (iReturnIndex != -1) {
					iStartPort = textEditor.getLineStartOffset(iLine)
							+ iReturnIndex + iStart;
					return new Range(iStartPort, iStartPort
							+ strSearch.length());
				}
			}
		}
		return range;
	}

	private Range searchPrevious(int iStart, int iEnd)
			throws BadLocationException {
		int startLine = textEditor.getLineOfOffset(iStart);
		int endLine = textEditor.getLineOfOffset(iEnd);
		int iLineCount = textEditor.getLineCount();
		int startOffset = iStart - textEditor.getLineStartOffset(startLine);
		int i = 0;
		if (this.blLoopFind) {
			int loopPointLine = textEditor.getLineOfOffset(iLoopPort);

			// Mirror of the forward stop test: a previous hit that started at, or straddled, the
			// wrap point ends the loop.
			if (iStart <= iLoopPort) {
				if (null != range
						&& (-1 != range.iStart)
						&& ((range.iStart == iLoopPort) || ((range.iStart < iLoopPort) && (range.iEnd > iLoopPort)))) {
					return null;
				}

				range = searchPreviousInLine(startLine, startOffset);
				if (null != range && (-1 != range.iStart)) {
					return range;
				}
				for (i = startLine - 1; i >= 0; i--) {
					range = searchPreviousInLine(i, getLineText(i).length());
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
				for (i = iLineCount - 1; i > loopPointLine; i--) {
					range = searchPreviousInLine(i, getLineText(i).length());
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}

				// After the loop, i equals loopPointLine, since that line is never past the last
				// line.
				range = searchPreviousInLine(i, getLineText(i).length());
				if (null != range && (-1 != range.iStart) && range.iEnd > iLoopPort) {
					return range;
				}
			} else {
				if (startLine != loopPointLine) {
					range = searchPreviousInLine(startLine, startOffset);
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
				for (i = startLine - 1; i > loopPointLine; i--) {
					range = searchPreviousInLine(i, getLineText(i).length());
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
				if (startLine == loopPointLine) {
					range = searchPreviousInLine(loopPointLine, iStart
							- textEditor.getLineStartOffset(loopPointLine));
				} else {
					range = searchPreviousInLine(loopPointLine,
							getLineText(loopPointLine).length());
				}

				if (null != range && (-1 != range.iStart)
						&& range.iEnd > iLoopPort) {
					return range;
				}
			}
		} else {
			range = searchPreviousInLine(startLine, startOffset);
			if (null != range && (-1 != range.iStart)
					&& (range.iStart >= iEnd)) {
				return range;
			}
			
			String strLine = null;
			// A lower limit of 0 searches every earlier line for its last hit. Otherwise the lines
			// above the limit's line are searched whole, and a hit on that line must start at or
			// after iEnd.
			if (iEnd == 0) {
				for (i = startLine - 1; i >= 0; i--) {
					strLine = textEditor.getLineText(i);
					range = searchPreviousInLine(i, strLine.length());
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}
			} else {
				for (i = startLine - 1; i > endLine; i--) {
					strLine = textEditor.getLineText(i);
					range = searchPreviousInLine(i, strLine.length());
					if (null != range && (-1 != range.iStart)) {
						return range;
					}
				}

				if (startLine == endLine) {
					range = searchPreviousInLine(startLine, iStart
							- textEditor.getLineStartOffset(startLine));
				} else {
					range = searchPreviousInLine(endLine, getLineText(endLine).length());
				}
				if (null != range && (-1 != range.iStart)
						&& (range.iStart >= iEnd)) {
					return range;
				}
			}
		}
		return null;
	}

	private Range searchPreviousInLine(int iLine, int offset)
			throws BadLocationException {
		return searchPreviousInLine(iLine, 0, offset);
	}

	/**
	 * Finds the last hit within columns [iStart, iEnd). Every caller passes iStart 0, so the slice
	 * is the line up to iEnd.
	 */
	private Range searchPreviousInLine(int iLine, int iStart, int iEnd)
			throws BadLocationException {
		String strLine = this.getLineText(iLine);

		if (iEnd < 0 || iEnd > strLine.length() || iStart < 0
				|| iStart >= iEnd) {
			return null;
		}

		Range range = null;
		if (blRegex) {
			// ".*" is answered with the one-character range just before iEnd.
			if (".*".equals(strSearch)) {
				range = new Range(textEditor
						.getLineStartOffset(iLine)
						+ iEnd - 1, textEditor.getLineStartOffset(iLine)
						+ iEnd);
				return range;
			}

			Pattern p = Pattern.compile(strSearch, findCondition.isCaseSensitive() ? 0
					: Pattern.CASE_INSENSITIVE);

			String subString = strLine.substring(iStart, iEnd);
			Matcher m = p.matcher(subString);
			int start = -1;
			int end = -1;
			// keep the last match in the line
			while (m.find()) {
				start = m.start();
				end = m.end();
			}
			if (-1 != start && -1 != end) {
				range = new Range(textEditor.getLineStartOffset(iLine) + start
						+ iStart, textEditor.getLineStartOffset(iLine) + end
						+ iStart);
			}
		} else {

			String subString = strLine.substring(iStart, iEnd);
			// From index iEnd - 1, lastIndexOf finds the last hit wholly before iEnd. Example:
			// line "abcab", iEnd 5, key "ab" gives 3, so the range is [line start + 3, line start
			// + 5).
			int iReturnIndex = subString.lastIndexOf(strSearch, iEnd - 1);
			int iStartPort = 0;
			if (iReturnIndex != -1) {
				iStartPort = textEditor.getLineStartOffset(iLine)
						+ iReturnIndex + iStart;
				return new Range(iStartPort, iStartPort
						+ strSearch.length());
			}			
		}

		return range;
	}

	/**
	 * setCaretPosition followed by moveCaretPosition selects the hit with the caret at its end;
	 * isReplace later compares against this selection.
	 */
	private void paintWords(Range range) {
		textEditor.setCaretPosition(range.iStart);
		textEditor.moveCaretPosition(range.iEnd);
	}

	/**
	 * Line text is lowercased for plain case-insensitive search, to pair with the key lowercased
	 * in getSearchKey. Regex search relies on CASE_INSENSITIVE instead.
	 */
	private String getLineText(int iLine) throws BadLocationException {
		String str = textEditor.getLineText(iLine);
		if (!blRegex) {
			if (!findCondition.isCaseSensitive()) {
				str = str.toLowerCase();
			}
		}
		return str;
	}

	private String getSearchKey() {
		String key = findCondition.getSearchFor();
		if (!blRegex) {
			if (!findCondition.isCaseSensitive()) {
				key = key.toLowerCase();
			}
		}

		return key;
	}

	/**
	 * A hit is a whole word when the characters just before and just after it are separators or
	 * lie outside the line. The check reads the raw line and measures the hit by the key length.
	 */
	private boolean isMatchWholeWords(int iPos) throws BadLocationException {
		int iLine = textEditor.getLineOfOffset(iPos);
		int iOffset = iPos - textEditor.getLineStartOffset(iLine);
		String strLine = textEditor.getLineText(iLine);
		if (iOffset > 0 && !isSeparator(strLine.charAt(iOffset - 1))) {
			return false;
		}
		int keyLen = strSearch.length();
		if (iOffset + keyLen < strLine.length()
				&& !isSeparator(strLine.charAt(iOffset + keyLen))) {
			return false;
		}
		return true;
	}

	/**
	 * Built on first use and sorted, because Arrays.binarySearch needs ascending order.
	 */
	private static char[] separatorArray = null;

	private boolean isSeparator(char oneChar) {
		int iReturn = -1;

		if (null == separatorArray) {
			separatorArray = new char[] { ' ', '\n', '\r', '\t', ';', '；',
					',', '，', '.', '。', '!', '！', '?', '？', ':', '：', '"', '“',
					'(', '（', ')', '）', '[', '[', ']', ']', '<', '>', '/', '\\',
					'|', '=', '+', '-', '*', '&', '^', '%', '$', '#', '@', '!',
					'~', '`', '\'', '_', 0 };
			Arrays.sort(separatorArray);
		}

		iReturn = Arrays.binarySearch(separatorArray, oneChar);

		return (iReturn >= 0);
	}

	/**
	 * Appends strData to buffer with each occurrence of strSearch replaced. Matching is a literal
	 * indexOf on the lowercased copy when the search is case-insensitive, while text is copied
	 * from strData, so unreplaced parts keep their case. iLine and iOffset place strData in the
	 * document for the whole-word check.
	 */
	private void replaceInStr(String strData, StringBuffer buffer, int iLine,
			int iOffset) throws BadLocationException {
		int iRet = -1;
		int index = 0;
		int count = 0;
		String strReplace = replaceCondition.getStrReplace();
		String str = strData;

		if (!findCondition.isCaseSensitive()) {
			str = strData.toLowerCase();
		}
		while ((iRet = str.indexOf(strSearch, index)) != -1) {
			buffer.append(strData.substring(index, iRet));
			// A hit that is not a whole word keeps its own text.
			if (replaceCondition.isWholeMatch()) {
				if (!isMatchWholeWords(textEditor.getLineStartOffset(iLine)
						+ iRet + iOffset)) {					
					buffer.append(strData.substring(iRet, iRet + strSearch.length()));
				} else {
					buffer.append(strReplace);
				}
			} else {				
				buffer.append(strReplace);
			}
			// The search resumes after the hit, so overlapping occurrences are not matched: key
			// "aa" in "aaa" gives one hit.
			index = iRet + strSearch.length();
			++count;
		}

		if (count == 0) {
			buffer.append(strData);
		} else {
			if (index < strData.length()) {
				buffer.append(strData.substring(index));
			}
		}
	}


	/**
	 * Predicts the selection start's column after replaceAll. Each hit before the column shifts it
	 * by the length change, and a hit straddling it moves it back to the hit start. Example: key
	 * "ab", replacement "xyz", column 5, hits at 0 and 3: the result is 7. In selection mode the
	 * text before the start is left unchanged, so the column is returned as is.
	 */
	private int adjustSelStart(int iLine, int iOffset)
			throws BadLocationException {
		int ret = iOffset;
		if (!replaceCondition.isReplaceInSelectText()) {
			int iLineStart = textEditor.getLineStartOffset(iLine);
			String strReplace = replaceCondition.getStrReplace();
			String strLine = getLineText(iLine);
			int iLen = strReplace.length() - strSearch.length();
			int iFindPort = -1;
			int iNewOffset = iOffset;
			boolean blWholeWord = replaceCondition.isWholeMatch();
			for (int iIndex = 0; (iFindPort = strLine.indexOf(strSearch,
					iIndex)) != -1
					&& iFindPort < iOffset;) {
				if (blWholeWord) {
					if (isMatchWholeWords(iLineStart + iFindPort)) {
						if (iFindPort + strSearch.length() <= iOffset) {
							iNewOffset += iLen;							
						} else if (iFindPort < iOffset) {
							iNewOffset -= iOffset - iFindPort;
						}
					}
				} else {					
					if (iFindPort + strSearch.length() <= iOffset) {						
						iNewOffset += iLen;
					} else if (iFindPort < iOffset) {
						iNewOffset -= iOffset - iFindPort;
					}
				}
				iIndex = iFindPort + strSearch.length();
			}
			ret = iNewOffset;
		}
		return ret;
	}


	/**
	 * Predicts the selection end's column on its line. A hit ending before it shifts it by the
	 * length change, and a straddling hit moves it to just past the replacement. Example: key "ab"
	 * to "xyz", column 4, hit at 3: 4 + (3 + 2 - 4 + 1) = 6, the end of the new text.
	 */
	private int adjustSelEnd(int iSttLine, int iEndLine, int iOffset)
			throws BadLocationException {
		int iLineStt = textEditor.getLineStartOffset(iEndLine);
		int iSelOffset = 0;
		int iValidLen = 0;
		int iSearchLen = strSearch.length();
		
		// In selection mode, when the start and end share a line, only the part after the
		// selection start is scanned. iValidLen lets only hits that end by the column count, which
		// matches what replaceAll rewrites.
		if (replaceCondition.isReplaceInSelectText()) {
			int iSelStart = textEditor.getSelectionStart();
			if (iSttLine == iEndLine) {
				iSelOffset = iSelStart - textEditor.getLineStartOffset(iSttLine);
			}
			iValidLen = iSearchLen - 1;
		}

		iOffset -= iSelOffset;
		int iStart = -1;
		int newEndOffset = iOffset;
		boolean isWhole = replaceCondition.isWholeMatch();
		int len = replaceCondition.getStrReplace().length() - iSearchLen;
		String lineStr = getLineText(iEndLine).substring(iSelOffset);
		for (int index = 0; (iStart = lineStr.indexOf(strSearch, index)) != -1
				&& iStart + iValidLen < iOffset;) {
			if (isWhole) {
				if (isMatchWholeWords(iLineStt + iSelOffset + iStart)) {
					if (iStart + iSearchLen <= iOffset) {						
						newEndOffset += len;						
					} else if (iStart < iOffset) {
						newEndOffset += iStart + iSearchLen - iOffset + len;
					}
				}
			} else {
				if (iStart + iSearchLen <= iOffset) {
					newEndOffset += len;
				} else if (iStart < iOffset) {
					newEndOffset += iStart + iSearchLen - iOffset + len;
				}
				
			}
			index = iStart + iSearchLen;
		}
		return newEndOffset + iSelOffset;
	}

	/**
	 * Returns {start line, adjusted start column, end line, adjusted end column} for the current
	 * selection, or null if its start lies after its end.
	 */
	private int[] adjustSelection() throws BadLocationException {
		int[] retArray = null;
		int iSelStart = textEditor.getSelectionStart();
		int iSelEnd = textEditor.getSelectionEnd();
		if (iSelStart <= iSelEnd) {
			
			int iSelStartLine = textEditor.getLineOfOffset(iSelStart);
			int iSelEndLine = textEditor.getLineOfOffset(iSelEnd);

			iSelStart = adjustSelStart(iSelStartLine, iSelStart
					- textEditor.getLineStartOffset(iSelStartLine));
			iSelEnd = adjustSelEnd(iSelStartLine, iSelEndLine, iSelEnd
					- textEditor.getLineStartOffset(iSelEndLine));

			retArray = new int[] { iSelStartLine, iSelStart, iSelEndLine,
					iSelEnd };
		}
		return retArray;
	}

	/**
	 * Records the caret as the wrap point for loop search; findInRange overwrites it with the
	 * condition's wrap point.
	 */
	public void setLoopPort() {
		iLoopPort = textEditor.getCaretPosition();
	}

	/**
	 * A span of document offsets [iStart, iEnd); -1 marks no hit.
	 */
	private final class Range {
		int iStart = -1;
		int iEnd = -1;

		public Range(int iStart, int iEnd) {
			this.iStart = iStart;
			this.iEnd = iEnd;
		}

		public Range() {
		}
	}

	/**
	 * Returns one less than the last line's end offset, or 0 when there are no lines or the offset
	 * lookup fails.
	 */
	public int getTextEndPort() {
		int iTextEnd = 0;
		try {
			if (null != textEditor && textEditor.getLineCount() > 0) {
				iTextEnd = textEditor.getLineEndOffset(textEditor
						.getLineCount() - 1) - 1;				
			}
		} catch (BadLocationException e) {
			DebugTracer.trace(e);			
		}
		return iTextEnd;
	}

	/**
	 * True only for a hit that exactly matches the current selection, as paintWords leaves it.
	 */
	private boolean isReplace(Range range) {
		
		if (null != range && range.iStart != -1
				&& range.iStart == textEditor.getSelectionStart()
				&& range.iEnd == textEditor.getSelectionEnd()) {
			return true;
		}
		return false;
	}

	/**
	 * Prepared key set by getSearchKey at the start of each public operation; all helpers read it.
	 */
	private String strSearch = null;

}
