/*
 * Implements a Swing text-editing component that shows a Buffer's text line by line through a
 * ChunkCache, with folded regions managed by DisaplayManager, and keeps a caret and a selection as
 * buffer offsets. Edits, caret moves and clipboard actions go through Buffer and
 * _moveCaretPosition. That method moves the caret, opens a fold hiding it, scrolls the view and
 * invalidates the cache from the first changed selection line before repainting. Painting walks
 * the clip's screen lines, asks the cache for each line's chunks, draws the fold marker and caret,
 * then reports scroll and offset values as property changes. Keyboard and mouse input go to
 * replaceable KeyHandler and MouseHandler objects. Files are read with every line ending turned
 * into '\n' and are written back with the platform line separator.
 */
package textComponent.component;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.font.FontRenderContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

import textComponent.buffer.Buffer;
import textComponent.buffer.DisaplayManager;
import textComponent.buffer.HighlightManager;
import textComponent.event.FoldChangeEvent;
import textComponent.event.FoldChangeListener;
import textComponent.event.HyperlinkEvent;
import textComponent.event.HyperlinkListener;
import textComponent.log.DebugTracer;
import textComponent.painter.CharacterStyle;
import textComponent.painter.Chunk;
import textComponent.painter.ChunkCache;
import textComponent.painter.KeyWordsRender;
import textComponent.painter.PainterInfo;
import textComponent.util.IntegerArray;
import textComponent.util.SearchUtil;
import textComponent.util.SegmentBuffer;

/**
 * Declared a ClipboardOwner, but copy passes null as the owner, so lostOwnership is not reached
 * from copy.
 */
public class Editor extends JComponent implements ClipboardOwner {

	private Selection selection;

	private Caret caret;

	private DisaplayManager disMgr;

	private HighlightManager hlMgr;

	/**
	 * Number of space characters whose combined width becomes the tab width in pixels.
	 */
	private static final int DEFAULTTABSIZE = 10;

	/**
	 * A count of spaces, not pixels; calculateTabWidth turns it into the pixel width the cache
	 * uses.
	 */
	private int tabSize;

	private Buffer buffer;

	private Color selectionColor;

	private Color selectedTextColor;

	private Color disabledTextColor;

	private Color caretColor;

	/**
	 * Horizontal scroll in pixels, subtracted from content x when painting; updateScrollBar clamps
	 * it to at most the widest line minus the component width.
	 */
	private int hOffset = 0;

	/**
	 * Pixel top of the first screen line, recomputed after each paint and reported as VOFFSET_P.
	 */
	private int vOffset = 0;

	private int lineHeight;

	private int ascent = 0;

	/**
	 * Whole text rows that fit in the height; a partly visible bottom row is not counted.
	 */
	private int visibleLines = 0;

	private PainterInfo info;

	private ChunkCache cache;

	private KeyHandler keyHandler;

	private MouseHandler mouseHandler;

	private HyperLinkEventBuilder builder;

	private CharacterStyle defaultStyle;

	private String errorDialogClassName;

	/**
	 * Direction flags are distinct bit values; movePage tests only UP and moveWord tests only LEFT
	 * and RIGHT.
	 */
	public static final short UP = 1;

	public static final short DOWN = 4;

	public static final short LEFT = 8;

	public static final short RIGHT = 16;

	public static final short CENTER = 32;

	/**
	 * Caret blink period in milliseconds.
	 */
	public static final short blinkTime = 500;

	/**
	 * True while the caret is drawn in the current blink phase; paintComponent draws the caret
	 * only when this is set.
	 */
	private boolean isBlink = true;

	/**
	 * Set after the first paint has taken the real FontRenderContext from the Graphics.
	 */
	private boolean isPaintInit = false;

	/**
	 * When true, caret moves scroll the view so the caret stays visible.
	 */
	private boolean isTrack = true;

	private boolean isEditable = true;

	private Timer caretTimer;

	/**
	 * Pixel x that vertical moves aim for; kept unchanged by up, down and page moves so the column
	 * survives passing through shorter lines.
	 */
	private float targetX = 0;

	private Icon foldIcon;

	/**
	 * Names of the property-change events this component fires for listeners such as scroll bars.
	 */
	public static final String SCROLL_P = "scroll";

	public static final String RESIZE_P = "resize";

	public static final String WIDTH_P = "width";

	public static final String HOFFSET_P = "hOffset";

	public static final String VOFFSET_P = "vOffset";

	public static final String CARET_LINE_P = "caretLine";

	public static final String CARET_POS_P = "caretPos";

	public Editor(Buffer buffer) {
		this.buffer = buffer;
		// Caret reads the buffer's line for its offset, so buffer must be assigned first.
		caret = new Caret(0);
		selection = new Selection(0, 0);

		init();
		keyHandler = new DefaultKeyHandler(this);
		mouseHandler = new DefaultMouseHandler(this);
		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		initCaretTimer();
		// Enabling these event masks makes AWT call the process*Event overrides below even when no
		// listener of that kind is registered.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK |
				AWTEvent.KEY_EVENT_MASK |
				AWTEvent.MOUSE_EVENT_MASK |
				AWTEvent.MOUSE_MOTION_EVENT_MASK |
				AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	public KeyHandler getKeyHandler() {
		return keyHandler;
	}

	public void setKeyHandler(KeyHandler keyHandler) {
		this.keyHandler = keyHandler;
	}

	public void setTabSize(int tabSize) {
		if (tabSize <= 0) {
			// Zero or negative sizes are traced and rejected, so the tab width is never empty.
			RuntimeException e = new IllegalArgumentException("tabSize invalid: "
					+ tabSize);
			DebugTracer.trace(e);
			throw e;
		}
		this.tabSize = tabSize;
		// The cache works with the pixel width of tabSize spaces in the current font.
		cache.setTabWidth(calculateTabWidth(tabSize));
	}

	public int getTabSize() {
		return tabSize;
	}

	private void init() {
		defaultStyle = new CharacterStyle();
		// setFont runs here before the cache is created, which is why recalculateVisibleLines
		// checks the cache for null.
		setFont(UIManager.getFont("TextArea.font"));
		setBackground(UIManager.getColor("TextArea.background"));
		setCaretColor(UIManager.getColor("TextArea.caretForeground"));
		setSelectionColor(UIManager.getColor("TextArea.selectionBackground"));
		setSelectedTextColor(UIManager.getColor("TextArea.selectionForeground"));
		setDisabledTextColor(UIManager.getColor("TextArea.inactiveForeground"));
		setForeground(UIManager.getColor("TextArea.foreground"));

		FontMetrics m = getFontMetrics(getFont());
		setLineHeight(m.getHeight());
		ascent = m.getAscent();

		this.foldIcon = new ImageIcon(Editor.class.getResource("image/fold.png"));

		hlMgr = new HighlightManager(this);
		disMgr = new DisaplayManager(this);
		// The cache must exist before setTabSize and setFontRenderContext, because both forward
		// their values to it.
		cache = new ChunkCache(this);
		setTabSize(DEFAULTTABSIZE);
		// Placeholder render context until the first paint supplies the Graphics' own one.
		setFontRenderContext(new FontRenderContext(null, false, false));
		info = new PainterInfo(0, 0, 0, 0, null, null);
		installListeners();
	}

	private void installListeners() {
		addFocusListener(new FocusHandler());
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// visibleLines is recomputed first because adjustViewForResize reads it.
				recalculateVisibleLines();
				adjustViewForResize();
				firePropertyChange(RESIZE_P, null, null);
				invalidAll();
			}
		});
	}

	private void paintInit(Graphics2D gfx) {
		// Replaces the placeholder context so text measured in the cache matches what this
		// Graphics draws.
		setFontRenderContext(gfx.getFontRenderContext());
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D gfx = (Graphics2D) g;
		if (!isPaintInit) {
			paintInit(gfx);
			isPaintInit = true;
		}
		// Runs first so hOffset is clamped before any x position is computed for this paint.
		updateScrollBar();
		Rectangle rec = gfx.getClipBounds();
		// Clip rows are screen rows, for example clip y 35 and height 30 with lineHeight 15 give
		// rows 2 to 4.
		int startLine = rec.y / lineHeight;
		int endLine = (rec.y + rec.height - 1) / lineHeight;

		gfx.setColor(getBackground());
		gfx.fillRect(rec.x, rec.y, rec.width, rec.height);
		info.setXStt(hOffset);
		info.setGfx(gfx);
		info.setLineHeight(lineHeight);
		info.setAscent(ascent);
		for (int i = startLine; i <= endLine; i++) {
			ChunkCache.LineInfo lineInfo = cache.getLineInfo(i);
			// A phyLine of -1 marks a screen row past the end of the displayed text, which is left
			// as background.
			if (lineInfo.phyLine == -1)
				continue;
			info.setYStt(i * lineHeight);
			info.setChunk(lineInfo.chunk);
			Chunk.paintChunkText(info);
			// mark collapsed folds with an icon after the line text
			if (isHideStart(lineInfo.phyLine)
					&& (hOffset + getWidth()) > lineInfo.width) {
				// Line width is in content coordinates, so subtracting hOffset puts the icon just
				// after the visible end of the text.
				int iconX = (int) (lineInfo.width - hOffset);
				int iconY = info.getYStt();
				// The icon is centered vertically only when the line is taller than it, otherwise
				// it is drawn at the line's top.
				if (lineHeight > foldIcon.getIconHeight())
					iconY += (lineHeight - foldIcon.getIconHeight()) / 2;
				foldIcon.paintIcon(this, gfx, iconX, iconY);
			}
		}

		// The caret is drawn only while the editor holds focus and is in the shown blink phase.
		if (isFocusOwner() && isBlink) {
			int line = cache.getScreenLine(caret.getLine());
			// -1 means the caret's line is not on screen, for example scrolled away.
			if (line != -1) {
				gfx.setColor(getCaretColor());
				// The caret's content x minus the scroll offset gives a component x; it is drawn
				// as a one-pixel line the full row height.
				int cx = (int) (offsetToX(caret.getLine(), caret.getPos()) - hOffset);
				int cy = lineHeight * line;
				gfx.drawLine(cx, cy, cx, cy + lineHeight - 1);
			}
		}
		// vOffset is derived from the first screen line after painting so it follows scrolls made
		// during this paint.
		updateVerticalOffset(getFirstScreenLine() * getLineHeight());
		firePropertyChange("paint", null, null);
	}

	protected void processKeyEvent(KeyEvent e) {
		// The key handler sees the event first; default processing runs only when it leaves the
		// event unconsumed.
		keyHandler.processKeyEvent(e);
		if (!e.isConsumed())
			super.processKeyEvent(e);
	}

	protected void processMouseEvent(MouseEvent e) {
		// A disabled editor drops mouse and drag events entirely, so the mouse handler never sees
		// them.
		if (isEnabled()) {
			mouseHandler.processMouseEvent(e);
			if (!e.isConsumed())
				super.processMouseEvent(e);
		}
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		if (isEnabled()) {
			mouseHandler.processMouseMotionEvent(e);
			if (!e.isConsumed())
				super.processMouseMotionEvent(e);
		}
	}

	protected void processMouseWheelEvent(MouseWheelEvent e) {
		mouseHandler.processMouseWheelEvent(e);
		if (!e.isConsumed())
			super.processMouseWheelEvent(e);
	}

	public void selectAll() {
		// Placing the caret at 0 with no selection first anchors the selection at 0 when the caret
		// then extends to the end.
		_moveCaretPosition(0, false);
		_moveCaretPosition(buffer.getLength(), true);
	}

	public void moveLeft(boolean isSmart, boolean isSelect) {
		// Inside a line the caret steps back one offset; at the line start it moves only when
		// isSmart is set.
		int stt = buffer.getLineStartOffset(caret.getLine());
		if (caret.getPos() > stt)
			_moveCaretPosition(caret.getPos() - 1, isSelect);
		else if (isSmart) {
			// Uses the previous visible line so hidden folded lines are skipped; the target is
			// just before that line's '\n'.
			int pre = disMgr.getPreviousVisibleLine(caret.getLine());
			if (pre != -1) {
				_moveCaretPosition(buffer.getLineEndOffset(pre) - 1, isSelect);
			}
		}
	}

	public void moveRight(boolean isSmart, boolean isSelect) {
		// End offsets are exclusive and include the '\n', so end is the last caret position on the
		// line.
		int end = buffer.getLineEndOffset(caret.getLine()) - 1;
		if (caret.getPos() < end)
			_moveCaretPosition(caret.getPos() + 1, isSelect);
		else if (isSmart) {
			int next = disMgr.getNextVisibleLine(caret.getLine());
			if (next != -1)
				_moveCaretPosition(buffer.getLineStartOffset(next), isSelect);
		}
	}

	public void moveUp(boolean isSmart, boolean isSelect) {
		// On the first visible line the caret goes to the line start instead of another line;
		// targetX stays as it was.
		if (caret.getLine() > disMgr.getFirstVisibleLine()) {
			int pre = disMgr.getPreviousVisibleLine(caret.getLine());
			int pos = xToOffset(pre, targetX);
			_moveCaretPosition(pos, isSelect, false);
		} else
			_moveCaretPosition(
					buffer
							.getLineStartOffset(caret.getLine()), isSelect, false);
	}

	public void moveDown(boolean isSmart, boolean isSelect) {
		// On the last visible line the caret goes to that line's end instead.
		if (caret.getLine() < disMgr.getLastVisibleLine()) {
			int next = disMgr.getNextVisibleLine(caret.getLine());
			int pos = xToOffset(next, targetX);

			_moveCaretPosition(pos, isSelect, false);
		} else
			_moveCaretPosition(
					buffer.getLineEndOffset(caret.getLine()) - 1, isSelect, false);
	}

	public void movePage(short direction, boolean isSelect) {
		// Any direction other than UP pages down.
		if (direction == UP)
			movePageUp(isSelect);
		else
			movePageDown(isSelect);
	}

	private void movePageUp(boolean isSelect) {
		// A page is one row fewer than the visible rows, at least 1, so one row of context stays
		// on screen; 20 visible rows give 19.
		int amount = Math.max(1, visibleLines - 1);
		int caretLine = scrollUp(caret.getLine(), amount);
		int old = cache.getScreenLine(caret.getLine());
		// If the caret was on screen, the view scrolls by the same amount so the caret keeps its
		// screen row.
		if (old != -1) {
			setFirstScreenLine(getFirstScreenLine() - amount);
		} else if (caret.getLine() < getFirstPhyLine()) {
			// Caret was above the view: the new caret line becomes the first line.
			setFirstPhyLine(caretLine);
		} else {

			// Caret was below the view: the first line is chosen so the new caret line sits on the
			// bottom row.
			int num = Math.max(0, visibleLines - 1);
			int first = scrollUp(caretLine, num);
			setFirstPhyLine(first);
		}

		int pos = xToOffset(caretLine, targetX);
		_moveCaretPosition(pos, isSelect, false);
	}

	private void movePageDown(boolean isSelect) {
		// Same paging as movePageUp but walking forward; scrollDown stops at the last visible
		// line.
		int amount = Math.max(1, visibleLines - 1);
		int caretLine = scrollDown(caret.getLine(), amount);
		int old = cache.getScreenLine(caret.getLine());
		if (old != -1) {
			setFirstScreenLine(getFirstScreenLine() + amount);
		} else if (caret.getLine() < getFirstPhyLine()) {
			setFirstPhyLine(caretLine);
		} else {

			int num = Math.max(0, visibleLines - 1);
			int first = scrollUp(caretLine, num);
			setFirstPhyLine(first);
		}

		int pos = xToOffset(caretLine, targetX);
		_moveCaretPosition(pos, isSelect, false);
	}

	public void moveToLineEnd(boolean isSelect) {
		// Offset just before the line's '\n'; on the last line this is the buffer length.
		int pos = buffer.getLineEndOffset(caret.getLine()) - 1;
		_moveCaretPosition(pos, isSelect);
	}

	public void moveToLineStart(boolean isSelect) {
		int pos = buffer.getLineStartOffset(caret.getLine());
		_moveCaretPosition(pos, isSelect);

	}

	public void moveToTxtEnd(boolean isSelect) {
		// Uses the last visible line so the caret does not land inside a collapsed fold at the
		// end.
		int pos = buffer.getLineEndOffset(disMgr.getLastVisibleLine()) - 1;
		_moveCaretPosition(pos, isSelect);
	}

	public void moveToTxtStart(boolean isSelect) {
		int pos = buffer.getLineStartOffset(disMgr.getFirstVisibleLine());
		_moveCaretPosition(pos, isSelect);
	}

	/**
	 * Reads the whole file into a SegmentBuffer and a list of line end offsets, then hands both to
	 * the buffer through UpdateEditor; runnable runs after the load.
	 */
	public void loadFile(String fileName, Runnable runnable) throws IOException {
		BufferedReader reader = null;
		File file = new File(fileName);
		IntegerArray integerArray = null;
		SegmentBuffer seg = null;
		try {
			// A missing file is traced and reported as FileNotFoundException before anything is
			// allocated.
			if (!file.exists()) {
				FileNotFoundException e = new FileNotFoundException();
				DebugTracer.trace(e);
				throw e;
			}
			// Kept across reads so a "\r\n" split between two 32768-char reads still counts as one
			// line break.
			boolean lastWasCR = false;
			int bufSize = 32768;
			long fileLen = file.length();
			// Initial capacity is only an estimate from the file length, never below 1.
			integerArray = new IntegerArray(Math.max(1, (int) (fileLen / 50)));
			seg = new SegmentBuffer((int) fileLen + 1);
			// FileReader decodes with the platform default charset.
			reader = new BufferedReader(new FileReader(fileName));
			lastWasCR = false;
			char[] buf = new char[bufSize];
			int len = 0;
			int last = 0;
			// line endings are normalized to '\n'; integerArray collects line end offsets
			while ((len = reader.read(buf, 0, buf.length)) != -1) {
				last = 0;
				for (int i = 0; i < len; i++) {
					// For "a\r\nb" the '\r' writes "a\n" and records end 2; the following '\n' is
					// skipped, and the tail "b" makes the text "a\nb".
					if (buf[i] == '\r') {
						lastWasCR = true;
						seg.append(buf, last, i - last);
						seg.append('\n');
						integerArray.add(seg.count);
						last = i + 1;
					} else if (buf[i] == '\n') {
						// A '\n' right after '\r' belongs to the same line break, which the '\r'
						// already wrote and recorded.
						if (!lastWasCR) {
							seg.append(buf, last, i - last);
							seg.append('\n');
							integerArray.add(seg.count);
						}
						last = i + 1;
						lastWasCR = false;
					} else
						lastWasCR = false;
				}
				// Copies the part after the last break; it may continue in the next read.
				seg.append(buf, last, len - last);
			}
			// The last line's end is one past the text length, as if it ended in '\n'; "a\nb"
			// gives ends 2 and 4, so its last caret position is 3.
			integerArray.add(seg.count + 1);
			// The buffer is filled on the event thread; from other threads both runnables are
			// queued with invokeLater, so runnable runs after the text is loaded.
			if (SwingUtilities.isEventDispatchThread()) {
				new UpdateEditor(seg, integerArray).run();
				if (runnable != null)
					runnable.run();
			} else {
				SwingUtilities.invokeLater(new UpdateEditor(seg, integerArray));
				if (runnable != null)
					SwingUtilities.invokeLater(runnable);
			}
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugTracer.trace(e);
				}
			}
		}

	}

	private int xToOffset(int line, float x) {
		// Chunk.xToOffset gives a column within the line; adding the line start makes it a buffer
		// offset.
		return Chunk.xToOffset(x, getLineStyle(line))
				+ buffer.getLineStartOffset(line);
	}

	private boolean isLinkArea(int x, int y, String[] url) {
		// Returns whether the point lies on an underlined chunk and, if so, writes that chunk's
		// text into url[0]; url is left unchanged otherwise.
		boolean isLink = false;
		int screenLine = y / lineHeight;
		Chunk chunk = cache.getLineInfo(screenLine).chunk;
		if (null != chunk) {
			// The chunk lookup needs content x, so the scroll offset is added to the component x.
			Chunk c = Chunk.xToChunk(x + hOffset, chunk);
			if (null != c && c.isUnderLine()) {
				int phyLine = cache.getLineInfo(screenLine).phyLine;
				url[0] = buffer.getText(buffer.getLineStartOffset(phyLine)
						+ c.getOffset(), c.getLen());
				isLink = true;
			}
		}
		return isLink;
	}

	private float offsetToX(int line, int offset) {
		// Makes the offset relative to the line start before measuring it in that line's chunks.
		offset -= buffer.getLineStartOffset(line);
		return Chunk.offsetToX(offset, getLineStyle(line));
	}

	public Caret getCaret() {
		return caret;
	}

	public Color getCaretColor() {
		return caretColor;
	}

	public void setCaretColor(Color caretColor) {
		// A null color is ignored and the previous one kept, here and in the other color setters.
		if (caretColor != null)
			this.caretColor = caretColor;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// The default style's color follows enabled state, so text drawn in it turns to the
			// disabled color.
			defaultStyle.setColor(getForeground());
		} else {
			defaultStyle.setColor(getDisabledTextColor());
			// A disabled editor keeps no selection.
			selection.clear();
		}
		// All cached chunks are dropped because their colors came from the old style.
		cache.invalidAll();
		invalidAll();
	}

	public MouseHandler getMouseHandler() {
		return mouseHandler;
	}

	public void setMouseHandler(MouseHandler mouseHandler) {
		this.mouseHandler = mouseHandler;
	}

	private void _setCaretPosition(int x, int y, boolean isSelect) {
		_moveCaretPosition(xyToPos(x, y), isSelect);
	}

	public int xyToPos(int x, int y) {
		// Out-of-bounds points are pulled onto the nearest edge, so dragging outside still maps to
		// a text offset.
		if (x < 0)
			x = 0;
		else if (x >= getWidth())
			x = getWidth() - 1;
		if (y < 0)
			y = 0;
		else if (y >= getHeight())
			y = getHeight() - 1;

		int line = y / getLineHeight();
		int phyLine = cache.getLineInfo(line).phyLine;
		// A point below the text maps onto the cache's last physical line.
		if (phyLine == -1)
			phyLine = cache.getLastPhyLine();

		// hOffset is added because xToOffset works in content coordinates.
		return xToOffset(phyLine, x + hOffset);
	}

	public void setCaretPosition(int x, int y) {
		_setCaretPosition(x, y, false);
	}

	public void selectCaretPosition(int x, int y) {
		_setCaretPosition(x, y, true);
	}

	private void blinkCaret() {
		// Repaints only the caret's row; the repaint runs later, so toggling after the request is
		// still seen.
		invalidPhyLine(caret.getLine());
		isBlink = !isBlink;
	}

	private void initCaretTimer() {
		// Not started here; showCaret starts it once the editor is editable and focused.
		caretTimer = new Timer(blinkTime, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (hasFocus())
					blinkCaret();
			}
		});
	}

	public void showCaret() {
		if (isEditable && isFocusOwner()) {
			// Restarting makes the caret stay visible a full period after each show instead of
			// blinking off at once.
			isBlink = true;
			invalidPhyLine(caret.getLine());
			caretTimer.restart();
		}
	}

	public void hideCaret() {
		// Stops blinking and leaves the caret hidden until showCaret runs again.
		isBlink = false;
		invalidPhyLine(caret.getLine());
		caretTimer.stop();
	}

	public int getHorizontalOffset() {
		return hOffset;
	}

	private boolean setHOffset(int offset) {
		boolean isAdjust = false;
		if (offset != hOffset) {
			hOffset = offset;
			// Using -1 as the old value makes the change event fire for every non-negative offset,
			// since ints are compared as different.
			firePropertyChange(HOFFSET_P, -1, offset);
			isAdjust = true;
		}
		return isAdjust;
	}

	final void setHorizontalOffset(int offset) {
		// Only the lower bound is applied here; the upper bound is applied by updateScrollBar on
		// the next paint.
		if (offset < 0)
			offset = 0;
		if (setHOffset(offset))
			invalidAll();
	}

	public int getVerticalOffset() {
		return vOffset;
	}

	private void updateVerticalOffset(int offset) {
		if (offset != vOffset) {
			vOffset = offset;
			firePropertyChange(VOFFSET_P, -1, offset);
		}
	}

	public void setVerticalOffset(int offset) {
		// Pixels become a screen row by integer division; 47 with lineHeight 15 gives row 3.
		setFirstScreenLine(offset / lineHeight);
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int getTextHeight() {
		// Counts screen lines, so lines inside collapsed folds add no height.
		return getScreenLineCount() * lineHeight;
	}

	public void backSpace() {
		// Read-only editors ignore the key; a selection is removed whole, otherwise the single
		// character before the caret.
		if (!isEditable)
			return;
		if (hasSelection()) {
			buffer.remove(selection.start, selection.end - selection.start);
		} else if (caret.getPos() > 0) {
			buffer.remove(caret.getPos() - 1, 1);
		}
	}

	public void delete() {
		// Removes the selection, otherwise the character after the caret; at the buffer end
		// nothing is removed.
		if (!isEditable)
			return;
		if (hasSelection()) {
			buffer.remove(selection.start, selection.end - selection.start);
		} else if (caret.getPos() < buffer.getLength()) {
			buffer.remove(caret.getPos(), 1);
		}
	}

	public void insertString(String data, CharacterStyle style) {
		// Null, empty or read-only input does nothing; a selection is removed first, so typing
		// replaces it.
		if (data == null || data.length() == 0 || !isEditable)
			return;
		if (hasSelection())
			buffer.remove(selection.start, selection.end - selection.start);
		buffer.insert(caret.getPos(), data, style);
	}

	public boolean getFocusTraversalKeysEnabled() {
		// While editable, Tab and Shift+Tab reach the key handler instead of moving focus.
		return !isEditable;
	}

	public void doubleClickSelection() {
		// Empty lines have nothing to select.
		if (buffer.getLineLength(caret.getLine()) == 0)
			return;
		int offset = caret.getPos();
		// With the caret just before the '\n', the run is taken from the last character instead of
		// the newline.
		if (offset == buffer.getLineEndOffset(caret.getLine()) - 1)
			offset--;
		int[] positions = getSameCharRange(caret.getLine(), offset);
		// The range is inclusive, so the selection ends one past it; a run 12..15 selects 12 up to
		// 16.
		if (null != positions && positions.length == 2) {
			_moveCaretPosition(positions[0], false);
			_moveCaretPosition(positions[1] + 1, true);
		}
	}

	public void threeClickSelection() {
		int stt = buffer.getLineStartOffset(caret.getLine());
		// The end includes the '\n'; on the last line it is one past the text, so it is cut back
		// to the buffer length.
		int end = buffer.getLineEndOffset(caret.getLine());
		if (end > buffer.getLength())
			end = buffer.getLength();
		_moveCaretPosition(stt, false);
		_moveCaretPosition(end, true);
	}

	public void moveWord(short direction) {
		int[] positions = null;
		if (direction == LEFT) {
			// At a line start the caret moves to the end of the previous visible line; otherwise
			// to the start of the run holding the character before the caret.
			if (caret.getPos() == buffer.getLineStartOffset(caret.getLine()))
				moveLeft(true, false);
			else {
				positions = getSameCharRange(caret.getLine(), caret.getPos() - 1);
				if (null != positions && positions.length == 2)
					_moveCaretPosition(positions[0], false);
			}

		} else if (direction == RIGHT) {
			// At the last caret position of a line it moves to the next visible line; otherwise
			// one past the run under the caret.
			if (caret.getPos() == buffer.getLineEndOffset(caret.getLine()) - 1)
				moveRight(true, false);
			else {
				positions = getSameCharRange(caret.getLine(), caret.getPos());
				if (null != positions && positions.length == 2)
					_moveCaretPosition(positions[1] + 1, false);
			}
		}
	}

	private int[] getSameCharRange(int line, int pos) {
		// SearchUtil works on offsets within the line text, so the returned bounds are shifted by
		// the line start into buffer offsets.
		int stt = buffer.getLineStartOffset(line);
		Segment seg = new Segment();
		buffer.getLineText(line, seg);
		int[] p = SearchUtil.getSameChar(seg, pos - stt);
		if (p != null)
			for (int i = 0; i < p.length; i++)
				p[i] += stt;
		return p;
	}

	public String getSelectedText() {
		// Returns null, not an empty string, when nothing is selected.
		String ret = null;

		if (hasSelection()) {
			ret = buffer.getText(selection.start, selection.end
					- selection.start);
		}

		return ret;
	}

	public void getSelectedText(Segment seg) {
		// Leaves seg unchanged when nothing is selected.
		if (hasSelection()) {
			buffer.getText(selection.start, selection.end - selection.start,
					seg);
		}
	}

	public void copy() {
		if (hasSelection()) {
			// Only plain string content is placed on the system clipboard.
			StringSelection contents = new StringSelection(getSelectedText());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					contents, null);
		}
	}

	public void cut() {
		if (!isEditable)
			return;
		// copy runs before delete because delete removes the selected text.
		if (hasSelection()) {
			copy();
			delete();
		}
	}

	public void paste() {
		if (!isEditable)
			return;
		String contents;
		// Only string content is pasted; other clipboard content is ignored, and read failures are
		// traced without an insert.
		Transferable data = Toolkit.getDefaultToolkit().getSystemClipboard()
				.getContents(null);
		if (null != data
				&& data.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			try {
				contents = (String) data.getTransferData(DataFlavor.stringFlavor);
				// Inserted with a null style, unlike replaceSelection, which uses the default
				// style.
				insertString(contents, null);
			} catch (UnsupportedFlavorException e) {
				DebugTracer.trace(e);
			} catch (IOException e) {
				DebugTracer.trace(e);
			}
		}
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {

	}

	public Buffer getBuffer() {
		return buffer;
	}

	public int undo() {
		// The buffer returns an offset for the caret; a negative value leaves the caret where it
		// is.
		int offset = buffer.undo();
		if (offset >= 0)
			setCaretPosition(offset);
		return offset;
	}

	public int redo() {
		int offset = buffer.redo();
		if (offset >= 0)
			setCaretPosition(offset);
		return offset;
	}

	public boolean canUndo() {
		return buffer.canUndo();
	}

	public boolean canRedo() {
		return buffer.canRedo();
	}

	public Color getSelectedTextColor() {
		return selectedTextColor;
	}

	public void setSelectedTextColor(Color selectedTextColor) {
		if (selectedTextColor != null)
			this.selectedTextColor = selectedTextColor;
	}

	public Color getSelectionColor() {
		return selectionColor;
	}

	public void setSelectionColor(Color selectionColor) {
		if (selectionColor != null)
			this.selectionColor = selectionColor;
	}

	public void setUndoLimit(int limit) {
		buffer.setUndoLimit(limit);
	}

	public int getUndoLimit() {
		return buffer.getUndoLimit();
	}

	public void append(String str) {
		append(str, null);
	}

	public void append(String str, CharacterStyle style) {
		// Appends at the buffer end without moving the caret or touching the selection here.
		if (str == null)
			return;
		buffer.insert(buffer.getLength(), str, style);
	}

	public void append(Segment seg, CharacterStyle style) {
		if (seg == null)
			return;
		buffer.insert(buffer.getLength(), seg, style);
	}

	public void append(Segment seg) {
		append(seg, null);
	}

	public void setText(String str) {
		// Done as a remove of all text followed by one insert at 0.
		buffer.remove(0, buffer.getLength());
		buffer.insert(0, str, null);
	}

	public int getSelectionStart() {
		return selection.getStart();
	}

	public int getSelectionEnd() {
		return selection.getEnd();
	}

	public String getText() {
		return buffer.getText(0, buffer.getLength());
	}

	public String getText(int stt, int len) throws BadLocationException {
		// A negative start or a range past the end is traced and reported as BadLocationException.
		if (stt < 0) {
			BadLocationException e = new BadLocationException("invalid stt argument", stt);
			DebugTracer.trace(e);
			throw e;
		}
		if ((stt + len) > buffer.getLength()) {
			BadLocationException e = new BadLocationException("invalid len argument", len);
			DebugTracer.trace(e);
			throw e;
		}
		return buffer.getText(stt, len);
	}

	public void moveCaretPosition(int pos) {
		// Unlike setCaretPosition, this extends the selection from its anchor to pos.
		_moveCaretPosition(pos, true);
	}

	public void replaceSelection(String content) {
		// Goes through insertString, so a read-only editor or null or empty content changes
		// nothing.
		insertString(content, getDefaultStyle());
	}

	public void select(int selectionStart, int selectionEnd) {
		// Bounds are clamped; a start after the end gives an empty selection at the start, so
		// select(8, 3) becomes 8..8.
		if (selectionStart < 0)
			selectionStart = 0;
		if (selectionEnd > buffer.getLength())
			selectionEnd = buffer.getLength();
		if (selectionStart > selectionEnd)
			selectionEnd = selectionStart;
		// The caret ends at selectionEnd with selectionStart as the anchor.
		_moveCaretPosition(selectionStart, false);
		_moveCaretPosition(selectionEnd, true);
	}

	public void setCaretPosition(int pos) {
		_moveCaretPosition(pos, false);
	}

	public void setSelectionStart(int pos) {
		select(pos, getSelectionEnd());
	}

	public void setSelectionEnd(int pos) {
		select(getSelectionStart(), pos);
	}

	public int getCaretPosition() {
		return caret.getPos();
	}

	public int getCaretLine() {
		return caret.getLine();
	}

	private int calculateTabWidth(int cnt) {
		// Measures tabSize spaces in the current font, so the result depends on the font at call
		// time.
		char[] tab = new char[cnt];
		for (int i = 0; i < cnt; i++)
			tab[i] = ' ';

		return getFontMetrics(getFont()).charsWidth(tab, 0, tab.length);
	}

	public void setEditable(boolean isEditable) {
		// Only a real change updates the cursor and the caret's visibility.
		if (this.isEditable != isEditable) {
			this.isEditable = isEditable;
			if (isEditable) {
				setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				showCaret();
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				hideCaret();
			}
		}
	}

	public boolean isEditable() {
		return isEditable;
	}

	public int getLineCount() {
		return buffer.getLineCount();
	}

	public int getLineEndOffset(int line) throws BadLocationException {
		// Line arguments outside 0 to lineCount - 1 are traced and rejected.
		if (line < 0 || line >= buffer.getLineCount()) {
			BadLocationException e = new BadLocationException("invalid argument", line);
			DebugTracer.trace(e);
			throw e;
		}

		return buffer.getLineEndOffset(line);
	}

	public int getLineOfOffset(int offset) throws BadLocationException {
		// The buffer length itself is accepted, being the caret position after the last character.
		if (offset < 0 || offset > buffer.getLength()) {
			BadLocationException e = new BadLocationException("invalid argument", offset);
			DebugTracer.trace(e);
			throw e;
		}

		return buffer.getLineOfOffset(offset);
	}

	public int getLineStartOffset(int line) throws BadLocationException {
		if (line < 0 || line >= buffer.getLineCount()) {
			BadLocationException e = new BadLocationException("invalid argument", line);
			DebugTracer.trace(e);
			throw e;
		}

		return buffer.getLineStartOffset(line);
	}

	public void remove(int pos, int len) {
		// Negative values or a range past the end are traced and thrown as
		// IllegalArgumentException.
		if (pos < 0 || len < 0 || pos + len > buffer.getLength()) {
			RuntimeException e = new IllegalArgumentException("invalid pos or len " + pos + ':'
					+ len);
			DebugTracer.trace(e);
			throw e;
		}
		buffer.remove(pos, len);

	}

	public void insert(int pos, String str, CharacterStyle style) {
		// Null text is ignored; pos may equal the buffer length to insert at the end.
		if (str == null)
			return;
		if (pos < 0 || pos > buffer.getLength()) {
			RuntimeException e = new IllegalArgumentException("invalid pos argument " + pos);
			DebugTracer.trace(e);
			throw e;
		}
		buffer.insert(pos, str, style);
	}

	public void insert(int pos, String str) {
		insert(pos, str, null);
	}

	public void insert(int pos, Segment seg, CharacterStyle style) {
		if (seg == null)
			return;
		if (pos < 0 || pos > buffer.getLength()) {
			RuntimeException e = new IllegalArgumentException("invalid pos argument " + pos);
			DebugTracer.trace(e);
			throw e;
		}
		buffer.insert(pos, seg, style);
	}

	public void insert(int pos, Segment seg) {
		insert(pos, seg, null);
	}

	public void clearUndo() {
		buffer.clearUndo();
	}

	public void clearContents() {
		// Loads empty text with one line whose end is 1, the same shape loadFile produces for an
		// empty file.
		IntegerArray integerArray = new IntegerArray(1);
		integerArray.add(1);
		Segment seg = new Segment(new char[0], 0, 0);
		new UpdateEditor(seg, integerArray).run();
	}

	public String getLineText(int line) throws BadLocationException {
		return buffer.getLineText(line);
	}

	public Color getDisabledTextColor() {
		return disabledTextColor;
	}

	public void setDisabledTextColor(Color disabledTextColor) {
		if (disabledTextColor != null) {
			this.disabledTextColor = disabledTextColor;
			// The new color reaches the default style only while disabled, matching setEnabled.
			if (!isEnabled())
				defaultStyle.setColor(disabledTextColor);
		}
	}

	public boolean isFocusable() {
		// A disabled editor cannot take keyboard focus.
		return isEnabled();
	}

	public void setFont(Font font) {
		if (font != null) {
			FontMetrics m = getFontMetrics(font);
			// Line height and ascent come from the new font's metrics before visible rows are
			// recounted.
			setLineHeight(m.getHeight());
			ascent = m.getAscent();
			defaultStyle.setFont(font);
			recalculateVisibleLines();
			super.setFont(font);
		}
	}

	public void addHyperlinkListener(HyperlinkListener listener) {
		if (listener != null) {
			// The mouse helper that raises hyperlink events is installed only with the first
			// listener.
			listenerList.add(HyperlinkListener.class, listener);
			if (builder == null) {
				builder = new HyperLinkEventBuilder();
				addMouseListener(builder);
				addMouseMotionListener(builder);
			}
		}
	}

	public void removeHyperlinkListener(HyperlinkListener l) {
		if (l != null) {
			listenerList.remove(HyperlinkListener.class, l);
			// When the last hyperlink listener is removed, the mouse helper is detached and
			// dropped.
			if (0 == listenerList.getListenerCount(HyperlinkListener.class)) {
				removeMouseListener(builder);
				removeMouseMotionListener(builder);
				builder = null;
			}
		}
	}

	protected void fireHyperlinkUpdate(HyperlinkEvent event) {
		// EventListenerList stores class and listener in pairs; walking backwards calls the most
		// recently added listener first.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == HyperlinkListener.class
					&& listeners[i + 1] != null) {
				HyperlinkListener l = (HyperlinkListener) listeners[i + 1];
				l.hyperlinkUpdate(event);
			}
		}
	}

	private void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	private void setFontRenderContext(FontRenderContext frc) {
		cache.setFrc(frc);
	}

	public void setRender(KeyWordsRender render) {
		cache.setRender(render);
	}

	public KeyWordsRender getRender() {
		return cache.getRender();
	}

	public void setForeground(Color fg) {
		if (fg != null) {
			super.setForeground(fg);
			if (isEnabled())
				defaultStyle.setColor(fg);
		}
	}

	public void setBackground(Color bg) {
		if (bg != null)
			super.setBackground(bg);
	}

	public CharacterStyle getDefaultStyle() {
		return defaultStyle;
	}

	public void registerErrorDialog(String className) {
		errorDialogClassName = className;
	}

	public String getErrorDialogClassName() {
		return errorDialogClassName;
	}

	public void saveFile(String fileName) throws IOException {
		saveFile(fileName, null);
	}

	public void saveFile(String fileName, String encoding)
			throws IOException {
		// An empty buffer writes nothing, so no file is created.
		int cnt = getLineCount();
		if (cnt > 0) {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(fileName, encoding);
				// The separator is written between lines only, so no separator follows the last
				// line.
				char[] lineEnd = System.getProperty("line.separator")
						.toCharArray();
				Segment seg = new Segment();
				buffer.getLineText(0, seg);
				writer.write(seg);
				for (int i = 1; i < cnt; i++) {
					writer.write(lineEnd);
					buffer.getLineText(i, seg);
					writer.write(seg);
				}
				writer.flush();
			} finally {
				if (writer != null)
					writer.close();
			}
		}
	}

	public ChunkCache getCache() {
		return cache;
	}

	private void invalidPhyLine(int line) {
		// Lines not on screen need no repaint.
		int l = cache.getScreenLine(line);
		if (l != -1)
			invalidScreenLine(l);
	}

	private void invalidScreenRange(int start, int end) {
		// A row range becomes a full-width pixel band; rows 3 to 4 at lineHeight 15 repaint y 45,
		// height 30.
		int y = (start) * getLineHeight();
		int height = (end - start + 1) * getLineHeight();
		repaint(0, y, getWidth(), height);
	}

	private void invalidScreenLine(int line) {
		invalidScreenRange(line, line);
	}

	public void invalidAll() {
		repaint();
	}

	/**
	 * Public entry for caret moves; the new x position becomes the column that later up/down moves
	 * aim for.
	 */
	public void _moveCaretPosition(int pos, boolean isSelect) {
		_moveCaretPosition(pos, isSelect, true);
	}

	/**
	 * Moves the caret to pos and, with isSelect, extends the selection from its anchored end.
	 * Otherwise it clears the selection. pos must lie in 0..buffer length inclusive, or
	 * IllegalArgumentException is thrown. With updateTargetX false the stored targetX is kept, so
	 * repeated up/down moves return to the same x column even across shorter lines.
	 */
	private void _moveCaretPosition(int pos, boolean isSelect, boolean updateTargetX) {
		if (pos < 0 || pos > buffer.getLength())
			throw new IllegalArgumentException("pos is out of range: " + pos);
		int oldPos = caret.getPos();
		caret.setPos(pos);
		if (updateTargetX)
			targetX = offsetToX(caret.getLine(), caret.getPos());

		// A caret placed inside a collapsed fold opens that fold so the caret line is shown.
		if (!disMgr.isVisibleLine(caret.getLine()))
			disMgr.expandFold(caret.getLine());

		// Vertical tracking needs at least one visible row; tracking can be turned off with
		// setViewportTrackCaretChange.
		if (visibleLines > 0 && isTrack) {
			int first = getFirstPhyLine();
			int last = cache.getLastPhyLine();

			if (caret.getLine() < first)
				setFirstPhyLine(caret.getLine());
			else if (caret.getLine() > last)
				setFirstPhyLine(this.scrollUp(caret.getLine(), visibleLines - 1));

			int caretX;
			// caretX is the caret's content x, rounded to whole pixels.
			if (updateTargetX)
				caretX = Math.round(targetX);
			else
				caretX = Math.round(offsetToX(caret.getLine(), caret.getPos()));
			// With hOffset 100, width 300 and caretX 450, hOffset becomes 151 so the caret is on
			// the last visible pixel; no HOFFSET_P event is fired here.
			if (caretX < hOffset)
				hOffset = caretX;
			else if (caretX >= (hOffset + getWidth()))
				hOffset = caretX - getWidth() + 1;
		}

		// The line count is larger than any line index, so it stands for no selection when the
		// minimum is taken below.
		int startLine = buffer.getLineCount();
		int oldStartLine = startLine;
		if (selection.start != selection.end) {
			oldStartLine = selection.getStartLine();
		}
		if (isSelect) {
			// the end of the selection that the caret did not sit on stays anchored
			int anchor;
			if (selection.start == oldPos)
				anchor = selection.end;
			else
				anchor = selection.start;
			// With selection 5..9 and the caret at 9, moving to 3 keeps 5 as the anchor and gives
			// 3..5.
			if (anchor < pos) {
				selection.setStart(anchor);
				selection.setEnd(pos);
			} else {
				selection.setStart(pos);
				selection.setEnd(anchor);
			}
			if (selection.start != selection.end)
				startLine = selection.getStartLine();
		} else
			selection.clear();
		// Cache entries from the earlier of the old and new selection start lines are redrawn, so
		// highlighting is cleared as well as added.
		cache.invalidFromPhyLine(Math.min(oldStartLine, startLine));
		invalidAll();
	}

	private void setFirstPhyLine(int line) {
		// Moves the display's first line by physical lines, then measures how many screen rows
		// that really was, since folded lines take no rows.
		int amount = line
				- getFirstPhyLine();
		int oldScreenLine = getFirstScreenLine();

		if (amount < 0) {
			disMgr.getFirstLine().phyUp(-amount);
			amount = oldScreenLine - getFirstScreenLine();
			// A move of a full screen or more makes every cached row stale; a smaller move shifts
			// the cache so only the new rows are built.
			if (amount >= getVisibleLines()) {
				cache.invalidAll();
			} else if (amount != 0) {
				cache.scrollUp(amount);
			}
		} else if (amount > 0) {
			disMgr.getFirstLine().phyDown(amount);
			amount = getFirstScreenLine() - oldScreenLine;
			if (amount >= getVisibleLines()) {
				cache.invalidAll();
			} else if (amount != 0) {
				cache.scrollDown(amount);
			}
		}
	}

	public void setFirstScreenLine(int line) {
		// The first row is kept within 0 and screen line count minus visible rows; 100 screen
		// lines and 20 visible rows allow at most 80.
		int last = Math.max(0, getScreenLineCount() - getVisibleLines());
		if (line <= 0)
			line = 0;
		else if (line >= last)
			line = last;

		int oldScreenLine = getFirstScreenLine();
		int amount = line - oldScreenLine;
		// Same cache handling as setFirstPhyLine, but the move is counted in screen rows.
		if (amount < 0) {
			disMgr.getFirstLine().scrollUp(-amount);
			amount = oldScreenLine - getFirstScreenLine();
			if (amount >= getVisibleLines()) {
				cache.invalidAll();
			} else if (amount != 0) {
				cache.scrollUp(amount);
			}
		} else if (amount > 0) {
			disMgr.getFirstLine().scrollDown(amount);
			amount = getFirstScreenLine() - oldScreenLine;
			if (amount >= getVisibleLines()) {
				cache.invalidAll();
			} else if (amount != 0) {
				cache.scrollDown(amount);
			}
		}
		this.invalidAll();
	}

	public int getFirstPhyLine() {
		return disMgr.getFirstLine().phyLine;
	}

	public int getFirstScreenLine() {
		return disMgr.getFirstLine().screenLine;
	}

	private void recalculateVisibleLines() {
		// Whole rows only; height 310 at lineHeight 15 gives 20.
		visibleLines = getHeight() / lineHeight;
		if (cache != null)
			cache.recalculateVisibleLines();
	}

	public int getVisibleLines() {
		return visibleLines;
	}

	public DisaplayManager getDisMgr() {
		return disMgr;
	}

	public HighlightManager getHighlightManager() {
		return hlMgr;
	}

	private Chunk getLineStyle(int line) {
		// On-screen lines reuse the chunks already built for painting; other lines are styled by
		// the cache on request.
		int screenLine = cache.getScreenLine(line);
		Chunk c = null;
		if (screenLine == -1) {
			c = cache.getLineStyle(line);
		} else
			c = cache.getLineInfo(screenLine).chunk;
		return c;
	}

	public int getScreenLineCount() {
		return disMgr.getScreenLineCount();
	}

	private void updateScrollBar() {
		// The furthest scroll is the widest line minus the view width, never below 0; 800 and 300
		// give 500.
		int hMax = Math.max(cache.getMaxScreenWidth() - getWidth(), 0);
		if (hOffset > hMax)
			hOffset = hMax;

		firePropertyChange(SCROLL_P, null, null);
	}

	private int scrollUp(int line, int amount) {
		// Walks back up to amount visible lines, skipping folded ones, and stops early at the
		// first visible line.
		int current = line;
		for (int i = 0; i < amount; i++) {
			int pre = disMgr.getPreviousVisibleLine(current);
			if (pre == -1)
				break;
			current = pre;
		}
		return current;
	}

	private int scrollDown(int line, int amount) {
		// Walks forward the same way and stops at the last visible line.
		int current = line;
		for (int i = 0; i < amount; i++) {
			int next = disMgr.getNextVisibleLine(current);
			if (next == -1)
				break;
			current = next;
		}
		return current;
	}

	public void fireFoldChanged(FoldChangeEvent event) {
		// Calls FoldChangeListeners from the shared listener list, newest first.
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == FoldChangeListener.class
					&& listeners[i + 1] != null) {
				FoldChangeListener l = (FoldChangeListener) listeners[i + 1];
				l.foldChanged(event);
			}
		}
	}

	public void fireFoldStructureChanged() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == FoldChangeListener.class
					&& listeners[i + 1] != null) {
				FoldChangeListener l = (FoldChangeListener) listeners[i + 1];
				l.foldStructureChanged();
			}
		}
	}

	public void addFoldChangeListener(FoldChangeListener listener) {
		if (listener != null) {
			listenerList.add(FoldChangeListener.class, listener);
		}
	}

	public void removeFoldChangeListener(FoldChangeListener listener) {
		if (listener != null) {
			listenerList.remove(FoldChangeListener.class, listener);
		}
	}

	private boolean isHideStart(int line) {
		// A fold start whose next line is hidden marks a collapsed fold, which paintComponent
		// shows with the fold icon.
		if (buffer.isFoldStart(line) && !disMgr.isVisibleLine(line + 1))
			return true;
		return false;
	}

	private boolean hasSelection() {
		return selection.start != selection.end;
	}

	public void setViewportTrackCaretChange(boolean blTrack) {
		isTrack = blTrack;
	}

	public boolean isViewportTrackCaretChange() {
		return isTrack;
	}

	public void clearSelection() {
		// Repaints only when something was selected; the caret does not move.
		if (hasSelection()) {
			int startLine = selection.getStartLine();
			selection.clear();
			cache.invalidFromPhyLine(startLine);
			invalidAll();
		}
	}

	public int getMaxScreenWidth() {
		return cache.getMaxScreenWidth();
	}

	private void adjustViewForResize() {
		// After a resize near the bottom, the first row is pulled back so no empty rows show below
		// the text; first 90, 20 rows and 100 lines give 80.
		int viewLast = getFirstScreenLine() + visibleLines;
		if (viewLast > getScreenLineCount())
			setFirstScreenLine(getFirstScreenLine()
					- (viewLast - getScreenLineCount()));
	}

	public void setStatusForOutOfMemory() {
		// Resets folds, highlights and cached chunks, then puts the caret at offset 0.
		disMgr.setFoldInfoToInitStatus();
		hlMgr.clearAllHighlights();
		cache.invalidAll();
		setCaretPosition(0);
	}

	public static void main(String[] args) {
		// Runs a demo frame with one editor inside a ScrollPane and a button below it.
		Insets areaInsets = new Insets(5, 5, 5, 5);
		Insets buttonInsets = new Insets(5, 5, 5, 5);
		GridBagConstraints areaConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, areaInsets, 0, 0);
		GridBagConstraints buttonConstraints = new GridBagConstraints(0, 1, 1, 1, 0,
				0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, buttonInsets, 0, 0);
		JFrame f = new JFrame();
		Editor area = new Editor(new Buffer());
		JButton b = new JButton();
		ScrollPane p = new ScrollPane(area);
		f.getContentPane().setLayout(new GridBagLayout());
		f.getContentPane().add(p, areaConstraints);
		f.getContentPane().add(b, buttonConstraints);
		f.setSize(500, 300);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
		area.setText("dajsofiasjfiosjdf");
	}

	private final class FocusHandler implements FocusListener {

		public void focusGained(FocusEvent e) {
			showCaret();
		}

		public void focusLost(FocusEvent e) {
			hideCaret();
		}

	}

	private class Selection {

		private int start;

		private int end;

		/**
		 * Line numbers are computed from the buffer on first request; -1 means not yet known, and
		 * changing an offset resets the matching line.
		 */
		private int startLine;

		private int endLine;

		public Selection(int start, int end) {
			// Arguments are ordered, so start is never after end.
			if (start < end) {
				this.start = start;
				this.end = end;
			} else {
				this.start = end;
				this.end = start;
			}
			startLine = -1;
			endLine = -1;
		}

		public boolean equals(Object obj) {
			boolean ret = false;
			if (obj instanceof Selection) {
				Selection sel = (Selection) obj;
				if (sel.start == start && sel.end == end)
					ret = true;
			}

			return ret;
		}

		public void setStart(int start) {
			this.start = start;
			startLine = -1;
		}

		public void setEnd(int end) {
			this.end = end;
			endLine = -1;
		}

		public int getEnd() {
			return end;
		}

		public int getEndLine() {
			if (endLine == -1)
				endLine = buffer.getLineOfOffset(end);
			return endLine;
		}

		public int getStart() {
			return start;
		}

		public int getStartLine() {
			if (startLine == -1)
				startLine = buffer.getLineOfOffset(start);
			return startLine;
		}

		public void preContentRemoved(int offset, int len) {
			// Offsets are moved to follow a removal, and both cached lines are cleared.
			start = removeAdjust(start, offset, len);
			end = removeAdjust(end, offset, len);
			endLine = -1;
			startLine = endLine;
		}

		public void contentInserted(int offset, int len) {
			start = insertAdjust(start, offset, len);
			end = insertAdjust(end, offset, len);
			endLine = -1;
			startLine = endLine;
		}

		private int removeAdjust(int pos, int offset, int len) {
			// Removing 5 at offset 10: 20 becomes 15, 12 falls inside and becomes 10, 8 stays.
			if (pos >= offset + len)
				pos -= len;
			else if (pos > offset)
				pos = offset;

			return pos;
		}

		private int insertAdjust(int pos, int offset, int len) {
			// Inserting 3 at offset 10 turns 10 into 13, so text typed at a boundary goes outside
			// the range.
			if (pos >= offset)
				pos += len;

			return pos;
		}

		public void clear() {
			// Clearing collapses both ends onto the caret, which _moveCaretPosition later uses as
			// the anchor.
			end = caret.getPos();
			start = end;
			endLine = -1;
			startLine = endLine;
		}

	}

	public class Caret {

		private int pos;

		private int line;

		public Caret(int pos) {
			this.pos = pos;
			line = buffer.getLineOfOffset(pos);
		}

		public int getLine() {
			return line;
		}

		public int getPos() {
			return pos;
		}

		private void setPos(int pos) {
			// The line is found from the buffer before comparing, so a move within one line fires
			// only CARET_POS_P.
			int oldLine = line;
			line = buffer.getLineOfOffset(pos);
			if (pos != this.pos) {
				int old = this.pos;
				this.pos = pos;
				// Change events are fired on the editor, not on the caret.
				firePropertyChange(CARET_POS_P, old, this.pos);
			}
			if (oldLine != line) {
				firePropertyChange(CARET_LINE_P, oldLine, line);
			}

		}

	}

	private class HyperLinkEventBuilder extends MouseMotionAdapter implements
			MouseListener {
		private boolean isLinkArea = false;

		/**
		 * One slot isLinkArea fills; it keeps the last link text, so a leave event carries the
		 * link just left.
		 */
		private String[] urls = new String[1];

		public void mouseMoved(MouseEvent e) {
			// event types: 0 entering a link, 1 leaving it, 2 clicking it
			if (!(isLinkArea(e.getX(), e.getY(), urls)) && isLinkArea) {
				isLinkArea = false;
				String url = (urls[0] != null) ? urls[0] : "";
				fireHyperlinkUpdate(new HyperlinkEvent(Editor.this,
						(byte) 1, url));
			}
			if ((isLinkArea(e.getX(), e.getY(), urls)) && !isLinkArea) {
				isLinkArea = true;
				String url = (urls[0] != null) ? urls[0] : "";
				fireHyperlinkUpdate(new HyperlinkEvent(Editor.this,
						(byte) 0, url));
			}
		}

		public void mouseClicked(MouseEvent e) {
			// A click fires only when the last mouse move ended over a link.
			if (isLinkArea) {
				String url = (urls[0] != null) ? urls[0] : "";
				fireHyperlinkUpdate(new HyperlinkEvent(Editor.this,
						(byte) 2, url));
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

	}

	private final class UpdateEditor implements Runnable {

		Segment seg = null;

		IntegerArray integerArray = null;

		public UpdateEditor(Segment seg, IntegerArray integerArray) {
			this.seg = seg;
			this.integerArray = integerArray;
		}

		public void run() {
			buffer.loadText(seg, integerArray, null);
			_moveCaretPosition(0, false);
			invalidAll();
		}

	}

	private class BufferedWriter {
		/**
		 * Encodes text in chunks into a file channel; inside Editor this name refers to this
		 * class, not java.io.BufferedWriter.
		 */
		private FileChannel channel;

		private Charset charset;

		private CharBuffer cb;

		public BufferedWriter(String fileName, String encoding)
				throws FileNotFoundException {
			// A null encoding means the platform default from file.encoding; an unknown name makes
			// Charset.forName throw.
			if (null == encoding)
				encoding = System.getProperty("file.encoding");
			charset = Charset.forName(encoding);
			channel = new FileOutputStream(fileName).getChannel();
			// Holds 512 * 1024 chars before each encode and write.
			cb = CharBuffer.allocate(512 * 1024);
		}

		public void write(Segment seg) throws IOException {
			write(seg.array, seg.offset, seg.count);
		}

		public void write(char[] chars, int offset, int len) throws IOException {
			int remaining = cb.remaining();
			// While the text is longer than the free space, the space is filled, encoded and
			// written; 600000 chars into an empty buffer write 524288 and keep 75712.
			while (remaining < len) {
				cb.put(chars, offset, remaining);

				cb.flip();
				channel.write(charset.encode(cb));
				cb.rewind();

				len -= remaining;
				offset += remaining;
				remaining = cb.remaining();
			}
			cb.put(chars, offset, len);
		}

		public void write(char[] chars) throws IOException {
			write(chars, 0, chars.length);
		}

		public void flush() throws IOException {
			// Writes whatever is buffered; the buffer is cleared for the next writes.
			if (cb.position() > 0) {
				cb.flip();
				channel.write(charset.encode(cb));
				cb.clear();
			}
		}

		public void close() throws IOException {
			// Closes without flushing, so saveFile flushes before closing.
			channel.close();
		}
	}
}
