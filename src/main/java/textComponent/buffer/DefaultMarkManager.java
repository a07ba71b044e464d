/*
 * Keeps the editor's line marks (error, breakpoint, ten numbered bookmarks, execute line, check
 * error and warning, wait-running) and keeps them on the right lines as the buffer changes. Each
 * mark type is one bit of a short, and a type is routed to one of four line-indexed collections, a
 * time-order collection for breakpoints and bookmarks, or the single execute-line field. A buffer
 * listener shifts all stores on line inserts and removals before firing events. An editor property
 * listener forwards caret-line and scroll changes, and a key handler is given this manager to
 * drive bookmarks.
 */
package textComponent.buffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import textComponent.component.BookMarkKeyHandler;
import textComponent.component.Editor;
import textComponent.event.BufferListener;
import textComponent.log.DebugTracer;

/**
 * a basic implemention of MarkManager,it can manage any custom-type marks.
 */
public class DefaultMarkManager extends MarkManager {

	//extend custom mark
	public static final short ERRORMARK = 0x01;

	/**
	 * Every type is a distinct single bit, so no two types share a value and each can be used as a
	 * switch case.
	 */
	public static final short BREAKPOINTMARK = 0x02;

	public static final short BOOKMARK0 = 0x04;
	public static final short BOOKMARK1 = 0x08;
	public static final short BOOKMARK2 = 0x10;
	public static final short BOOKMARK3 = 0x20;
	public static final short BOOKMARK4 = 0x40;
	public static final short BOOKMARK5 = 0x80;
	public static final short BOOKMARK6 = 0x100;
	public static final short BOOKMARK7 = 0x200;
	public static final short BOOKMARK8 = 0x400;
	public static final short BOOKMARK9 = 0x800;

	public static final short EXCUTEMARK = 0x1000; 

	public static final short CHECK_ERRORMARK = 0x2000;
	public static final short CHECK_WARNINGMARK = 0x4000;

	/**
	 * The cast is needed because 0x8000 does not fit a signed short; the stored value is -32768.
	 */
	public static final short WAIT_RUNNINGMARK = (short)0x8000;

	private Icon error_icon;

	private Icon bookmark0_icon, bookmark1_icon, bookmark2_icon,
			bookmark3_icon, bookmark4_icon, bookmark5_icon, bookmark6_icon,
			bookmark7_icon, bookmark8_icon, bookmark9_icon;

	private Icon breakpoint_icon;

	private Icon excute_icon;

	private Icon check_error_icon, check_warning_icon;
	
	private Icon wait_running_icon;

	/**
	 * Holds the one execute-marked line, with -1 meaning none is set; it lives outside the
	 * collections and is shifted by hand on edits.
	 */
	private int excuteLine = -1;

	//the mark collection(quick accessible)
	private QuickAccessMarkCollection quickAccessMCollection;
	/**
	 * Each quick-access collection is given one mark type and sized to the buffer's line count
	 * when it is built.
	 */
	private QuickAccessMarkCollection checkWarningMcollection = null;
	private QuickAccessMarkCollection checkErrorMcollection = null;
	private QuickAccessMarkCollection waitRunningMcollection = null;

	//the mark collection(time order)
	private TimeOrderCollection timeOrderCollection;

	//parent components
	private Buffer buffer;

	private Editor editor;

	/**
	 * construct from the specific editor
	 */
	public DefaultMarkManager(Editor editor) {
		// The buffer must be set before the collections are built, because they are sized from its
		// line count. The collections must exist before the listeners are added, because the
		// handler uses them directly.
		this.editor = editor;
		this.buffer = editor.getBuffer();

		installMarkCollection();

		installListeners();
	}

	//************************Inner Class*****************

	/**
	 * Buffer data listener
	 */
	private final class BufferChangeHandler implements BufferListener {

		public void contentInserted(int startLine, int offset, int numLines,
				int length) {
			if (numLines > 0) {
				quickAccessMCollection.contentInserted(startLine, numLines);
				checkErrorMcollection.contentInserted(startLine, numLines);
				checkWarningMcollection.contentInserted(startLine, numLines);
				waitRunningMcollection.contentInserted(startLine, numLines);
				timeOrderCollection.contentInserted(startLine, numLines);
				if (excuteLine > startLine)
					excuteLine += numLines;
				fireMarkCollectionInserted(startLine);
			}
		}

		/**
		 * Nothing runs here; removals are handled in preContentRemoved, where line offsets still
		 * describe the text being deleted.
		 */
		public void contentRemoved(int startLine, int offset, int numLines,
				int length) {
		}

		/**
		 * Line offsets are read before the text goes, so isLineDel can tell whether the first and
		 * last touched lines are wholly removed. Every store gets the same startLine, count and
		 * mode, and listeners are told only once all stores have been updated.
		 */
		public void preContentRemoved(int startLine, int offset, int numLines,
				int length) {
			//removal inside a single line that deletes the whole line
			if (numLines == 0 && isLineDel(startLine, offset, length)) {
				// Mode 3 flags both ends as deleted; with numLines 0 the start and end line are
				// the same line.
				short mode = 3;
				timeOrderCollection.contentRemoved(startLine, numLines, mode);
				quickAccessMCollection.contentRemoved(startLine, numLines, mode);
				checkErrorMcollection.contentRemoved(startLine, numLines, mode);
				checkWarningMcollection.contentRemoved(startLine, numLines, mode);
				waitRunningMcollection.contentRemoved(startLine, numLines, mode);
				excuteLineRemoved(startLine, numLines, mode);
				fireMarkCollectionRemoved(startLine);
			}
			//common notification
			else if (numLines > 0) {
				//mode: bit 1 = start line deleted, bit 2 = end line deleted
				short mode = isLineDel(startLine, offset, length) ? (short) 1
						: (short) 0;
				mode |= (isLineDel(startLine + numLines, offset, length) ? 2
						: 0);

				timeOrderCollection.contentRemoved(startLine, numLines, mode);
				quickAccessMCollection.contentRemoved(startLine, numLines, mode);
				checkErrorMcollection.contentRemoved(startLine, numLines, mode);
				checkWarningMcollection.contentRemoved(startLine, numLines, mode);
				waitRunningMcollection.contentRemoved(startLine, numLines, mode);
				excuteLineRemoved(startLine, numLines, mode);
				fireMarkCollectionRemoved(startLine);
			}
		}
	}

	//****************************Private method*************************
	/**
	 * The execute line follows removed lines by the collections' mode rules, and goes with its
	 * line when that line is removed.
	 */
	private void excuteLineRemoved(int startLine, int numLines, short mode) {
		int endLine = startLine + numLines;
		if (excuteLine > endLine)
			excuteLine -= numLines;
		else if (excuteLine == endLine && numLines > 0 && (mode & 2) == 0)
			excuteLine = startLine;
		else if (excuteLine > startLine || (excuteLine == startLine && (mode & 1) == 1))
			excuteLine = -1;
	}

	private void installListeners() {
		// Caret-line and vertical-offset changes are assumed to carry Integer old and new values;
		// other property names are ignored.
		buffer.addBufferListener(new BufferChangeHandler());
		//add view controller support
		editor.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(Editor.CARET_LINE_P)) {
					int oldLine = ((Integer) evt.getOldValue()).intValue();
					int newLine = ((Integer) evt.getNewValue()).intValue();
					fireCaretLineChanged(oldLine, newLine);
				} else if (evt.getPropertyName().equals(Editor.VOFFSET_P)) {
					fireViewPortAdjust(((Integer)evt.getNewValue()).intValue());
				}
			}
		});
		//add self handler
		editor.addKeyListener(new BookMarkKeyHandler(this));
	}

	//install custom mark collection
	private void installMarkCollection() {
		// Only the four quick-access collections depend on line count; the time-order collection
		// is built empty.
		quickAccessMCollection = new QuickAccessMarkCollection(buffer
				.getLineCount(), ERRORMARK);
		waitRunningMcollection=new QuickAccessMarkCollection(buffer.getLineCount(),WAIT_RUNNINGMARK);
		timeOrderCollection = new TimeOrderCollection();
		checkWarningMcollection=new QuickAccessMarkCollection(buffer.getLineCount(),CHECK_WARNINGMARK);
		checkErrorMcollection=new QuickAccessMarkCollection(buffer.getLineCount(),CHECK_ERRORMARK);
	}

	/**
	 * A line counts as deleted when the removed span starts at or before its first offset and
	 * reaches its last character, the end offset minus one. For example, a line at offsets 10 to
	 * 19 (end offset 20) with offset 10 and length 10 gives 19 <= 20, so it is deleted.
	 */
	private boolean isLineDel(int line, int offset, int len) {
		int stt = buffer.getLineStartOffset(line);
		int end = buffer.getLineEndOffset(line) - 1;

		if (stt >= offset && end <= (offset + len)) {
			return true;
		}
		return false;
	}

	//***************************API method*******************************

	//**********************MARK manager method*************
	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#getMarkCollectionCount()
	 */
	public int getMarkCollectionCount() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#getMarkCollectionFromType(short)
	 */
	public MarkCollection getMarkCollectionFromType(short type) {
		// Breakpoints and all bookmarks share the time-order collection. The execute mark and
		// unknown types give null, so callers must check before use.
		MarkCollection mc=null;
		switch(type){
			//is quick access mark
			case ERRORMARK:
				mc=quickAccessMCollection;
				break;
			case CHECK_WARNINGMARK:
				mc=checkWarningMcollection;
				break;
			case CHECK_ERRORMARK:
				mc=checkErrorMcollection;
				break;
			case WAIT_RUNNINGMARK:
				mc=waitRunningMcollection;
				break;
			//is time-order mark
			case BOOKMARK0:
			case BOOKMARK1:
			case BOOKMARK2:
			case BOOKMARK3:
			case BOOKMARK4:
			case BOOKMARK5:
			case BOOKMARK6:
			case BOOKMARK7:
			case BOOKMARK8:
			case BOOKMARK9:
			case BREAKPOINTMARK:
				mc=timeOrderCollection;
				break;
			//not define type
			case EXCUTEMARK:
			default:
				mc=null;
		}
		
		return mc;
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#getIconFromType(short)
	 */
	public Icon getIconFromType(short type) {
		// Each icon is loaded on first request and then cached in its own field. Paths are
		// resolved by Class.getResource relative to this class's package. Types without a case,
		// including unknown ones, return null.
		switch (type) {
			case WAIT_RUNNINGMARK:
				if(wait_running_icon==null){
					wait_running_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/wait.gif"));
				}
				return wait_running_icon;
			case ERRORMARK:
				if (error_icon == null) {
					error_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/error.gif"));
				}
				return error_icon;
			case BREAKPOINTMARK:
				if (breakpoint_icon == null) {
					breakpoint_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/breakpoint.gif"));
				}
				return breakpoint_icon;
			case BOOKMARK0:
				if (bookmark0_icon == null) {
					bookmark0_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/zero.gif"));
				}
				return bookmark0_icon;
			case BOOKMARK1:
				if (bookmark1_icon == null) {
					bookmark1_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/one.gif"));
				}
				return bookmark1_icon;
			case BOOKMARK2:
				if (bookmark2_icon == null) {
					bookmark2_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/tow.gif"));
				}
				return bookmark2_icon;
			case BOOKMARK3:
				if (bookmark3_icon == null) {
					bookmark3_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/three.gif"));
				}
				return bookmark3_icon;
			case BOOKMARK4:
				if (bookmark4_icon == null) {
					bookmark4_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/four.gif"));
				}
				return bookmark4_icon;
			case BOOKMARK5:
				if (bookmark5_icon == null) {
					bookmark5_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/five.gif"));
				}
				return bookmark5_icon;
			case BOOKMARK6:
				if (bookmark6_icon == null) {
					bookmark6_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/six.gif"));
				}
				return bookmark6_icon;
			case BOOKMARK7:
				if (bookmark7_icon == null) {
					bookmark7_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/seven.gif"));
				}
				return bookmark7_icon;
			case BOOKMARK8:
				if (bookmark8_icon == null) {
					bookmark8_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/eight.gif"));
				}
				return bookmark8_icon;
			case BOOKMARK9:
				if (bookmark9_icon == null) {
					bookmark9_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/nine.gif"));
				}
				return bookmark9_icon;
			case EXCUTEMARK:
				if (excute_icon == null) {
					excute_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/currentLine.gif"));
				}
				return excute_icon;
			case CHECK_ERRORMARK:
				if (check_error_icon == null) {
					check_error_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/checkerror.gif"));
				}
				return check_error_icon;
			case CHECK_WARNINGMARK:
				if (check_warning_icon == null) {
					check_warning_icon = new ImageIcon(DefaultMarkManager.class
							.getResource("image/checkwarning.gif"));
				}
				return check_warning_icon;
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#getMarkLineInRange(int, int)
	 */
	public List getMarkLineInRange(int startLine, int endLine) {
		//clamp the end line to the last buffer line
		if(endLine >=buffer.getLineCount()){
			// Clamping comes first, so on an empty buffer endLine becomes -1 and the range check
			// below returns null.
			endLine = buffer.getLineCount() -1;
		}
		// A negative start or a start past the clamped end gives null rather than an empty list.
		// Results are appended per store in a fixed order: time-order marks, error, check error,
		// check warning, wait-running, then the execute line.
		if (startLine>=0 && startLine <= endLine) {
			List ret = new ArrayList();
			List fList = timeOrderCollection.getMarkLineInRange(startLine,
					endLine);

			if (null != fList && !fList.isEmpty()) {
				ret.addAll(fList);
			}

			fList = quickAccessMCollection.getMarkLineInRange(startLine, endLine);

			if (null != fList && !fList.isEmpty()) {
				ret.addAll(fList);
			}
			fList=checkErrorMcollection.getMarkLineInRange(startLine, endLine);
			if (null != fList && !fList.isEmpty()) {
				ret.addAll(fList);
			}
			fList=checkWarningMcollection.getMarkLineInRange(startLine, endLine);
			if (null != fList && !fList.isEmpty()) {
				ret.addAll(fList);
			}
			fList=waitRunningMcollection.getMarkLineInRange(startLine, endLine);
			if (null != fList && !fList.isEmpty()) {
				ret.addAll(fList);
			}
			// The execute mark is not in any collection, so a MarkInfo is built for it here
			// whenever its line falls in range.
			if(excuteLine>=startLine && excuteLine <=endLine){
				ret.add(new MarkInfo(excuteLine,EXCUTEMARK));
			}
			return ret;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#addMark(textComponent.buffer.MarkInfo, boolean)
	 */
	public void addMark(MarkInfo info, boolean isSmart) {
		// Null info, lines outside 0 to lineCount-1 and unknown types are dropped without an
		// event.
		if(!isMarkValid(info)){
			return;
		}
		short type = info.getType();
		//error mark
		if (type == ERRORMARK) {
			quickAccessMCollection.addMark(info);
			fireMarkAdded(info.getLine());
		}//break point
		else if (type == BREAKPOINTMARK) {
			//check exist, remove
			if (timeOrderCollection.isMarkExist(info)) {
				timeOrderCollection.removeMark(info);
				fireMarkRemoved(info.getLine());
			}//add
			else {
				timeOrderCollection.addMark(info);
				fireMarkAdded(info.getLine());
			}
		}//excute mark
		else if (type == EXCUTEMARK) {
			// Setting the execute mark again on its current line fires nothing. Moving it first
			// fires removal at the old line, unless none was set (-1).
			if (excuteLine != info.getLine()) {
				if (excuteLine >= 0) {
					fireMarkRemoved(excuteLine);
				}
				excuteLine = info.getLine();
				fireMarkAdded(excuteLine);
			}
		}
		//check error mark
		else if(type ==CHECK_ERRORMARK){
			checkErrorMcollection.addMark(info);
			fireMarkAdded(info.getLine());
		}
		else if(type == CHECK_WARNINGMARK){
			checkWarningMcollection.addMark(info);
			fireMarkAdded(info.getLine());
		}
		else if(type ==WAIT_RUNNINGMARK){
			waitRunningMcollection.addMark(info);
			fireMarkAdded(info.getLine());
		}
		//bookmark mark
		else {
			//check whether the same type exists
			MarkInfo m = timeOrderCollection.searchFromType(info.getType());
			boolean isSameLine = false;
			//if existed,then first del
			if (null != m) {
				isSameLine = (m.getLine() == info.getLine());
				timeOrderCollection.removeMark(m);
				fireMarkRemoved(m.getLine());
			}
			//if difference,new add
			if (!isSameLine) {
				timeOrderCollection.addMark(info);
				fireMarkAdded(info.getLine());
			}
		}
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#removeMark(textComponent.buffer.MarkInfo)
	 */
	public void removeMark(MarkInfo info) {
		if(!isMarkValid(info)){
			return;
		}
		// For the execute mark the line in info is ignored; the current execute line is cleared,
		// and the removal event carries the old value, which is -1 if none was set.
		int line = -1;
		//excute mark
		if (info.getType() != EXCUTEMARK) {
			line = info.getLine();
			getMarkCollectionFromType(info.getType()).removeMark(info);
		}else {
			line = excuteLine;
			excuteLine = -1;
		}
		
		fireMarkRemoved(line);
	}

	//***********************FORWARD EDITOR********************************
	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#setCaretToLine(int)
	 */
	public void setCaretToLine(int line) {
		// Lines outside 0 to lineCount-1 are traced, then thrown as IllegalArgumentException; a
		// valid line puts the caret at that line's first offset.
		if (line >= 0 && line < buffer.getLineCount()) {
			editor.setCaretPosition(buffer.getLineStartOffset(line));
		} else {
			RuntimeException e = new IllegalArgumentException(
					"line out of range");
			DebugTracer.trace(e);
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#getBookMarkLine(short)
	 */
	public int getBookMarkLine(short type) {
		// Non-bookmark types throw; an unset bookmark gives -1.
		validateBookType(type);
		MarkInfo m = timeOrderCollection.searchFromType(type);
		if (m != null) {
			return m.getLine();
		}
		return -1;
	}

	public Editor getEditor() {
		return editor;
	}

	public int getLineCount() {
		return buffer.getLineCount();
	}

	//***********************userInfo****************************
	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#getMarkCount(short)
	 */
	public int getMarkCount(short type) {
		// Types without a collection, the execute mark among them, count as 0.
		MarkCollection mc=getMarkCollectionFromType(type);
		if(mc!=null){
			return mc.getMarkCount(type);
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#isMarkExist(textComponent.buffer.MarkInfo)
	 */
	public boolean isMarkExist(MarkInfo info) {
		boolean ret=false;
		if(info!=null){
			MarkCollection mc=getMarkCollectionFromType(info.getType());
			if(mc!=null){
				ret=mc.isMarkExist(info);
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#clearMarks(short)
	 */
	public void clearMarks(short type) {
		// The cleared event fires only when the type maps to a collection, so the execute mark and
		// unknown types do nothing.
		MarkCollection mc=getMarkCollectionFromType(type);
		if(mc!=null){
			mc.clearMarks(type);
			fireMarkCleared(type);
		}
	}

	/* (non-Javadoc)
	 * @see textComponent.buffer.MarkManager#clearAllMarks()
	 */
	public void clearAllMarks() {
		// Clears the time-order, error, check-error and check-warning collections; no event is
		// fired here.
		timeOrderCollection.clearAllMarks();
		quickAccessMCollection.clearAllMarks();
		checkErrorMcollection.clearAllMarks();
		checkWarningMcollection.clearAllMarks();
	}

	public int getExcuteLine() {
		return excuteLine;
	}

	//*********************parameters validate*******************
	
	private boolean isMarkValid(MarkInfo info){
		// Line bounds are checked against the buffer's current line count, so a mark is only
		// accepted on a line that exists now.
		if(info==null 
		   || info.getLine()<0 
		   || info.getLine() >= buffer.getLineCount()
		   || !isTypeValid(info.getType())){
			return false;
		}
		return true;
	}
	private boolean isTypeValid(short type){
		// Accepts all sixteen defined type constants and nothing else.
		switch(type){
			case ERRORMARK: 
			case BREAKPOINTMARK:
			case BOOKMARK0:
			case BOOKMARK1:
			case BOOKMARK2:
			case BOOKMARK3:
			case BOOKMARK4:
			case BOOKMARK5:
			case BOOKMARK6:
			case BOOKMARK7:
			case BOOKMARK8:
			case BOOKMARK9:
			case EXCUTEMARK:
			case CHECK_ERRORMARK:
			case CHECK_WARNINGMARK:
			case WAIT_RUNNINGMARK:
				return true;
		}
		return false;
	}
	/**
	 * Accepts only BOOKMARK0 to BOOKMARK9; any other type is traced and then thrown as
	 * IllegalArgumentException.
	 */
	private static void validateBookType(short type) {
		switch (type) {
		case BOOKMARK0:
		case BOOKMARK1:
		case BOOKMARK2:
		case BOOKMARK3:
		case BOOKMARK4:
		case BOOKMARK5:
		case BOOKMARK6:
		case BOOKMARK7:
		case BOOKMARK8:
		case BOOKMARK9:
			break;
		default:
			RuntimeException e = new IllegalArgumentException(
					"argument is not bookMark");
			DebugTracer.trace(e);
			throw e;
		}
	}
}
