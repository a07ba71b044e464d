package textComponent.component;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

import textComponent.buffer.Buffer;
import textComponent.buffer.DisaplayManager;
import textComponent.painter.Chunk;
import textComponent.painter.ChunkCache;

/**
 * The fold gutter which displays the fold icons
 * <p>
 * User can click the icon to toggle the text display
 * 
 */
public class FoldComponent extends JComponent {

	/**
	 * the Editor
	 */
	private Editor editor = null;

	/**
	 * Store the screen info of chunk lines
	 */
	private ChunkCache cache = null;

	/**
	 * Buffer
	 */
	private Buffer buffer = null;

	/**
	 * Display manager
	 */
	private DisaplayManager mgr = null;

	/**
	 * Open icon
	 */
	private Icon open = null;

	/**
	 * Close icon
	 */
	private Icon close = null;

	/**
	 * The whole width for this component
	 */
	private int totalWidth;

	/**
	 * the line where mouse is on
	 */
	private int mouseLine = -1;

	/**
	 * The fold line color
	 */
	private Color foldLineColor = Color.LIGHT_GRAY;

	/**
	 * The Color to paint tip
	 */
	private Color tipColor = new Color(0xff, 0xff, 225);

	/**
	 * the descent height of editor font
	 */
	private int descent = 0;

	/**
	 * folded text popup
	 */
	private Popup tipWindow;

	/**
	 * Tip Editor
	 */
	private Editor tipEditor;

	/**
	 * the display text tip timer
	 */
	private Timer tipTimer;

	public FoldComponent(Editor editor) {
		super();
		this.editor = editor;
		this.cache = editor.getCache();
		this.buffer = editor.getBuffer();
		this.mgr = editor.getDisMgr();
		this.descent = editor.getFontMetrics(editor.getFont()).getDescent();
		// The tip editor shares the buffer, so the popup shows the folded text itself.
		tipEditor = new Editor(editor.getBuffer());

		tipTimer = new Timer(500, new TipAction());
		tipTimer.setRepeats(false);

		initIcon();
		this.installListener();
		this.initTipEditor();
	}

	/**
	 * Add listener to editor
	 */
	private void installListener() {
		// mouse and mouse motion events
		this.enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK
				| AWTEvent.MOUSE_EVENT_MASK);

		// listen for repaint and font change
		editor.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// A "paint" property change from the editor triggers a repaint of this gutter so
				// it stays in step with scrolling and folding.
				if (evt.getPropertyName().equals("paint"))
					FoldComponent.this.repaint();
				// get the new font descent height
				else if (evt.getPropertyName().equals("font"))
					descent = editor
							.getFontMetrics(editor.getFont())
							.getDescent();
			}

		});
	}

	/**
	 * Init the text tip editor
	 */
	private void initTipEditor() {
		tipEditor.setBackground(this.tipColor);
		tipEditor.setBorder(LineBorder.createBlackLineBorder());
	}

	/**
	 * Init the icon displayed
	 */
	private void initIcon() {
		open = new ImageIcon(FoldComponent.class
				.getResource("image/open.gif"));
		close = new ImageIcon(FoldComponent.class
				.getResource("image/close.gif"));

		this.totalWidth = open.getIconWidth() + 2;
	}

	/**
	 * paint the Component
	 */
	protected void paintComponent(Graphics g) {
		Graphics2D gfx = (Graphics2D) g;
		Rectangle rec = g.getClipBounds();
		gfx.setColor(Color.WHITE);
		gfx.fillRect(rec.x, rec.y, rec.width, rec.height);

		int phyLine; // the line to be paint
		int count = editor.getVisibleLines();

		// paint the fold range of mouse line
		if (mouseLine != -1) {
			gfx.setColor(foldLineColor);
			int[] range = getFoldLevelRangeInScreen(mouseLine);
			if (range != null) {
				int x = getWidth() / 2;
				int y1 = getScreenPos(range[0], true);
				int y2 = getScreenPos(range[1], false);
				gfx.drawLine(x, y1, x, y2);
				gfx.drawLine(x, y2, getWidth() - 1 , y2);
			}
		}

		// paint the line info
		for (int i = 0; i < count; i++) {
			phyLine = cache.getLineInfo(i).phyLine;
			// no more line to paint
			if (phyLine == -1)
				break;

			if (buffer.isFoldStart(phyLine)) {

				Icon icon = getIcon(phyLine);
				int iconY = 0;
				int iconX = (getWidth() - icon.getIconWidth()) / 2;
				// The icon is centred vertically only when the line is taller than the icon;
				// otherwise it is drawn at the top of the row.
				if (editor.getLineHeight() > icon.getIconHeight()) {
					iconY = (editor.getLineHeight() - icon.getIconHeight()) / 2;
				}
				getIcon(phyLine).paintIcon(this, gfx, iconX, i
						* editor.getLineHeight() + iconY);

			}
		}

		// a line at right far
		gfx.setColor(getBackground());
		gfx.drawLine(this.totalWidth - 1, 0, this.totalWidth - 1, this
				.getHeight());

		// if it's not good size, set it
		if (getWidth() != totalWidth) {
			this.setPreferredSize(new Dimension(totalWidth, this.getHeight()));
			this.revalidate();
		}
	}

	/**
	 * Get the icon for the physical line {@code line}
	 * 
	 */
	private Icon getIcon(int line) {
		// A fold start counts as expanded when the line after it is visible; the same test picks
		// the icon, decides collapse or expand on click, and decides whether a tip is shown.
		if (mgr.isVisibleLine(line + 1)) {
			return this.open;
		} else {
			return this.close;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#processMouseMotionEvent(java.awt.event.MouseEvent)
	 */
	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_MOVED) {
			// get the mouse line
			int phyLine = getPhyLineFromVerticalOffset(e.getY());
			// set cursor
			if (phyLine != -1 && this.buffer.isFoldStart(phyLine)) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// a tip shown for another line goes
				if (phyLine != mouseLine)
					this.hideTipWindow();
				// not a visible line, so show tip
				if (!this.mgr.isVisibleLine(phyLine + 1)) {
					// The tip is shown only for collapsed folds, after the 500 ms single-shot
					// timer fires; moving onto another line restarts the delay.
					this.startTipTimer(e.getY(), phyLine + 1);
				}
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				this.hideTipWindow();
			}
			if (phyLine != mouseLine) {
				this.mouseLine = phyLine;
				this.repaint();
			}

		}

		// Events are passed on unless consumed so ordinary mouse listeners still receive them.
		if (!e.isConsumed()) {
			super.processMouseMotionEvent(e);
		}

	}

	/* (non-Javadoc)
	 * @see java.awt.Component#processMouseEvent(java.awt.event.MouseEvent)
	 */
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) { // mouse pressed
			int line = getPhyLineFromVerticalOffset(e.getY());
			if (line != -1 && this.buffer.isFoldStart(line)) {
				hideTipWindow();
				if (this.mgr.isVisibleLine(line + 1)) {
					this.mgr.collapseFold(line);
				} else {
					this.mgr.expandFold(line);
				}
			}
		} else if (e.getID() == MouseEvent.MOUSE_EXITED) { // mouse exited
			this.mouseLine = -1;
			hideTipWindow();
			this.repaint();
		}

		if (!e.isConsumed()) {
			super.processMouseEvent(e);
		}

	} // end processMouseEvent

	/**
	 * Get the physical line according offset on y direction
	 */
	private int getPhyLineFromVerticalOffset(int y) {
		// Assumes y is within the component; the cache returns -1 for rows past the last line.
		return cache.getLineInfo(y / editor.getLineHeight()).phyLine;
	}

	/**
	 * Return the editor
	 */
	public Editor getEditor() {
		return editor;
	}

	/**
	 * Return the y based on the screen line of the {@code phyLine} physical line
	 * 
	 * @param phyLine
	 *            the physical line
	 * @param blHead
	 *            true for return the first line, else return the last line of
	 *            the fold range
	 * @return y on the screen
	 */
	private int getScreenPos(int phyLine, boolean blHead) {

		int start;
		// Lines above the view map to 0 and lines below it map to the component height, so a guide
		// line clipped by scrolling still reaches the edge.
		if (phyLine < editor.getFirstPhyLine()) {
			start = 0;
		} else if (phyLine > cache.getLastPhyLine()) {
			start = this.getHeight();
		} else {
			int screenLine = cache.getScreenLine(phyLine);

			int delta;
			// start
			if (blHead) {
				delta = editor.getLineHeight() / 2;
			} else {
				// The end point sits just above the font descent on the last line, so the
				// horizontal tick lines up with the text baseline.
				delta = editor.getLineHeight() - descent - 1;
			}
			start = editor.getLineHeight() * screenLine + delta;
		}

		return start;
	}

	/**
	 * Get the visible range adjacent line start/end of the phyLine fold range
	 * 
	 * @param phyLine
	 *            the physical line number
	 * 
	 * @return the {start, end} of the physical line range
	 */
	private int[] getFoldLevelRangeInScreen(int phyLine) {

		int line;
		// For a fold start the range is taken from the line below it, and no range is drawn when
		// that fold is collapsed.
		if (buffer.isFoldStart(phyLine)) { // fold start line
			line = phyLine + 1;
			if (!mgr.isVisibleLine(line)) { // invisible line
				return null;
			}
		} else {
			line = phyLine;
		}

		int level = buffer.getFoldLevel(line);
		// Lines at the minimum fold level belong to no fold, so no guide line is drawn.
		if (level == buffer.getFoldHandler().getMinFoldLevel()) { // top
																	// level
			return null;
		}

		// The search window is widened by one line on each side of the visible lines, clamped to
		// the buffer, so the guide line can run to the top or bottom edge when the fold extends
		// off screen.
		int start = editor.getFirstPhyLine();
		if (start > 0) {
			start--;
		}

		int end = editor.getCache().getLastPhyLine();
		if (end < buffer.getLineCount() - 1) {
			end++;
		}

		int i;
		// check start;
		for (i = line - 1; i > start; i--) {
			if (level > buffer.getFoldLevel(i)) {
				start = i;
				break;
			}
		}

		// check end;
		for (i = line + 1; i <= end; i++) {
			// The end is the last line before the level drops; if no drop is found, end stays at
			// the widened window edge.
			if (level > buffer.getFoldLevel(i)) {
				end = i - 1;
				break;
			}
		}

		return new int[] { start, end };
	}

	/**
	 * Show the folded text window
	 */
	private void showTipWindow(int line, int y) {
		// A popup already showing is kept; hideTipWindow must clear it before another fold's tip
		// can appear.
		if (tipWindow == null) {
			Rectangle tipRec = new Rectangle();
			tipRec.x = 5;
			tipRec.y = y;
			final int[] range = mgr.getFoldRange(line);
			// Stepping back one line includes the fold start line at the top of the tip, unless
			// the fold starts at line 0.
			if (range[0] > 0) {
				range[0]--;
			}
			this.tipEditor.setHorizontalOffset(0);
			setTipSize(tipRec, range);

			PopupFactory popupFactory = PopupFactory.getSharedInstance();

			tipWindow = popupFactory
					.getPopup(editor, this.tipEditor, tipRec.x, tipRec.y);
			tipWindow.show();
			// The first line is set once the tip editor has handled its resize to this tip's
			// size, since the old size would hold the line back from the text's end.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					tipEditor.setFirstScreenLine(range[0]);
				}
			});

		}
	}

	/**
	 * hide the Tip Window
	 */
	private void hideTipWindow() {
		if (tipWindow != null) {
			tipWindow.hide();
			tipWindow = null;
		}
		// Stopping the timer here prevents a pending tip from opening after the mouse has left the
		// fold line.
		tipTimer.stop();
	}

	/**
	 * set the size of TipWindow according the {@code range}
	 * 
	 * @param rec
	 *            the rectangle to be calculated
	 * @param range
	 */
	private void setTipSize(Rectangle rec, int[] range) {
		// At most 20 lines are measured and shown, so a large fold yields a popup no taller than
		// 20 tip-editor lines; e.g. range {10, 60} gives count 20.
		int count = Math.min(range[1] - range[0] + 1, 20);
		float width;
		float max = 0;
		for (int i = range[0], j = range[0] + count; i < j; i++) {
			width = Chunk.getChunkListWidth(tipEditor.getCache().getLineStyle(
					i));
			if (width > max) {
				max = width;
			}
		}
		rec.width = Math.round(max) + 5;
		rec.height = count * tipEditor.getLineHeight();

		// The rectangle is built in editor coordinates and then moved to screen coordinates, which
		// the popup factory needs.
		Point location = editor.getLocationOnScreen();
		rec.x += location.x;
		rec.y += location.y;
		// The popup is clipped to the editor's right edge and shifted up to fit its bottom edge,
		// but never above the editor's top.
		if (rec.x + rec.width > location.x + editor.getWidth()) {
			rec.width = location.x + editor.getWidth() - rec.x;
		}

		if (rec.y + rec.height > location.y + editor.getHeight()) {
			rec.y = Math.max(location.y, location.y + editor.getHeight()
					- rec.height);
			rec.height = Math.min(rec.height, editor.getHeight());
		}

		tipEditor.setPreferredSize(new Dimension(rec.width, rec.height));
	}

	/**
	 * Start the timer to show text fold
	 */
	private void startTipTimer(int y, int line) {
		if (tipTimer.isRunning()) {
			tipTimer.stop();
		}
		((TipAction) tipTimer.getActionListeners()[0]).setInfo(
				line, y);
		tipTimer.start();
	}

	/**
	 * timer action used to display text tip
	 * 
	 */
	class TipAction implements ActionListener {

		/**
		 * the screen Y
		 */
		private int y;

		/**
		 * the physical line
		 */
		private int line;

		/**
		 * the popupwindow show action
		 */
		public void actionPerformed(ActionEvent e) {
			showTipWindow(line, y);
		}

		/**
		 * set the information for showing the tip on {@code line} at
		 * {@code y}
		 * 
		 * @param line
		 * @param y
		 */
		void setInfo(int line, int y) {
			this.y = y;
			this.line = line;
		}

	}

}
