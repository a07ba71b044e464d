/*
 * Paints a gutter beside an Editor with up to three columns, left to right: mark icons,
 * right-aligned 1-based physical line numbers, and fold open/close icons with a guide line for the
 * fold block under the mouse. Screen rows are mapped to physical lines through the editor's
 * ChunkCache, and listeners on the editor, MarkManager and Buffer turn changes into repaints of
 * only the affected rows and columns. Each paint recomputes the total width and updates the
 * preferred size when it differs. Clicking a fold icon collapses or expands it through
 * DisaplayManager, and hovering a collapsed fold can start a 500 ms one-shot timer that pops up a
 * second Editor on the same buffer showing the hidden lines.
 */
package textComponent.component;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import textComponent.buffer.Buffer;
import textComponent.buffer.DisaplayManager;
import textComponent.buffer.MarkInfo;
import textComponent.buffer.MarkManager;
import textComponent.event.BufferListener;
import textComponent.event.FoldChangeEvent;
import textComponent.event.FoldChangeListener;
import textComponent.event.MarkListener;
import textComponent.painter.Chunk;
import textComponent.painter.ChunkCache;

/**
 * 标尺组件,包括书签行号折叠按钮.
 */
public class MarkComponent extends JComponent{
	
	
	/**
	 * Property names compared against the editor's PropertyChangeEvent names.
	 */
	private static final String BACKGROUND_P ="background";
	private static final String FONT_P = "font";
	/**
	 * Row height and baseline offset for this component's own painting; a row index is y /
	 * lineHeight.
	 */
	private int lineHeight;
	private int ascent;
	private int verticalOffset;
	private boolean isLineNumberEnable;
	private boolean isMarkEnable;
	private boolean isFoldEnable;
	private boolean isFoldTipEnable;
	private MarkManager markManager;
	private FontMetrics metrics;
	/**
	 * Column widths: the mark column is 20 or 0, the number column is recomputed on every paint,
	 * and the fold column is the icon width plus 2 or 0.
	 */
	private int markAreaWidth;
	private int lineAreaWidth;
	private int foldAreaWidth;
	/**
	 * Running x position during paintComponent; each column paints at the current value, then adds
	 * its width.
	 */
	private int totalWidth;
	private Color caretLineColor;
	private Color lineNumberBackground;
	private Color lineNumberColor;
	/**
	 * Physical line (0-based) of the caret, drawn in caretLineColor.
	 */
	private int highLightLine = 0;
	private Editor editor;
	private Buffer buffer;
	private ChunkCache cache; 
	private int minLineWidth;
	/**
	 * Physical line under the pointer in the fold column, or -1 when there is none; paintFold
	 * draws the guide line for its block.
	 */
	private int mouseLine = -1;
	private Popup tipWindow;
	private Editor tipEditor;
	private JPanel tipPanel;
    private Timer	tipTimer;
    private Color foldLineColor = Color.LIGHT_GRAY;
    private Color tipColor = new Color(255,255,225);
	private DisaplayManager disMgr;
	/**
	 * Used by getScreenPos to end the fold guide just above the descent of the last row.
	 */
	private int	descent = 0;
	private Icon open = null;
	private Icon close = null;
	
	/**
	 * Takes the buffer, cache and display manager from the editor; init creates the icons, tip
	 * editor and timer that the listeners and mouse handling use later.
	 */
	public MarkComponent(MarkManager markManager,Editor editor) {
		this.markManager = markManager;
		this.editor = editor;
		this.buffer = editor.getBuffer();
		this.cache = editor.getCache();
		this.disMgr = editor.getDisMgr();
		init();
		installListeners();
	}

	
	private void init(){
		Font font = editor.getFont();
		metrics = getFontMetrics(font);
		setFont(font);
		lineHeight = metrics.getHeight();
		ascent = metrics.getAscent();
		descent = metrics.getDescent();
		lineNumberBackground = editor.getBackground();
		caretLineColor = Color.RED;
		lineNumberColor = Color.GRAY;
		// Keeps the number column at least three digits wide.
		minLineWidth = metrics.stringWidth("100");
		initIcon();
		initTipEditor();
	}
	
	private void installListeners(){
		// Enabling these events makes processMouseEvent and processMouseMotionEvent receive input
		// even though no mouse listener is added.
		this.enableEvents(AWTEvent.MOUSE_EVENT_MASK |AWTEvent.MOUSE_MOTION_EVENT_MASK);
		
		//editor 属性变化监听,同步折叠提示编辑器
		editor.addPropertyChangeListener(new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only the tip editor and descent are updated here; this component's own metrics
				// are refreshed by the second font listener below.
				if(FONT_P.equals(evt.getPropertyName())){
					descent = editor.getFontMetrics(editor.getFont()).getDescent();
					tipEditor.setFont(editor.getFont());
				}else if("foreground".equals(evt.getPropertyName())){
					tipEditor.setForeground(editor.getForeground());
				}
				
			}
		});
		
		//标尺管理器监听 当前行 
		markManager.addMarkListener(new MarkListener() {
			
			@Override
			public void viewPortAdjust(int offset) {
				// After a scroll every row shows a different line, so everything is repainted and
				// the popup, whose position is now stale, is hidden.
				verticalOffset = offset;
				invalidAll();
				hideTipWindow();
			}
			
			@Override
			public void markRemoved(int line) {
				if(isMarkEnable)
					invalidPhyLine(line,0,markAreaWidth);
			}
			
			@Override
			public void markCleared(short type) {
				// Repaints the whole mark column from the top, whatever the type.
				invalidFromPhyLine(0,0,markAreaWidth);
			}
			
			@Override
			public void markCollectionRemoved(int index) {
				// Inserting or removing lines shifts every line below, so marks and numbers are
				// repainted from that line down.
				invalidFromPhyLine(index,0,markAreaWidth + lineAreaWidth);
			}
			
			@Override
			public void markCollectionInserted(int index) {
				invalidFromPhyLine(index,0,markAreaWidth + lineAreaWidth);
			}
			
			@Override
			public void markAdded(int line) { 
				if(isMarkEnable)
					invalidPhyLine(line,0,markAreaWidth);
			}
			
			@Override
			public void caretLineChanged(int oldLine, int newLine) {
				// Stored even when numbers are off, so the highlight is correct once they are
				// enabled.
				highLightLine = newLine;
				if(isLineNumberEnable){
					// Repaints only the number cells of the old and new rows; rows not on screen
					// are skipped by invalidPhyLine.
					invalidPhyLine(oldLine,markAreaWidth,lineAreaWidth);
					invalidPhyLine(newLine,markAreaWidth,lineAreaWidth);
				}
			}
		});
		
		//editor 字体变化监听
		editor.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(FONT_P.equals(evt.getPropertyName())){
					// A new font changes the row height and digit widths, so the metrics and
					// minimum number width are recomputed and everything is repainted.
					Font font = (Font)evt.getNewValue();
					metrics = MarkComponent.this.getFontMetrics(font);
					MarkComponent.this.setFont(font);
					lineHeight = metrics.getHeight();
					ascent = metrics.getAscent();
					minLineWidth = metrics.stringWidth("100");
					invalidAll();
				}else if(BACKGROUND_P.equals(evt.getPropertyName())){
					lineNumberBackground = (Color)evt.getNewValue();
					invalidAll();
				}
			}
			
		});
		
		editor.addFoldChangeListener(new FoldChangeListener(){
			
			public void foldChanged(FoldChangeEvent event){
				int line = event.getStart();
				if(line > 0)
					line --;
				invalidFromPhyLine(line);
			}

			@Override
			public void foldStructureChanged() {
				invalidAll();
			}
			
		});
		
		//editor 组件大小变化监听
		editor.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				invalidAll();
			}
		});
		
		//buffer事件监听
		buffer.addBufferListener(new BufferListener() {

			@Override
			public void preContentRemoved(int startLine, int offset,
					int numLines, int length) {
			}

			@Override
			public void contentRemoved(int startLine, int offset, int numLines,
					int length) {
				// Only the fold column is repainted, from startLine to the bottom, because edits
				// can move where folds start.
				invalidFromPhyLine(startLine,markAreaWidth + lineAreaWidth,foldAreaWidth);
			}

			@Override
			public void contentInserted(int startLine, int offset,
					int numLines, int length) { 
				invalidFromPhyLine(startLine,markAreaWidth + lineAreaWidth,foldAreaWidth);
			}
			
		});
	}
	
	public int getLineHeight() {
		return lineHeight;
	}

	public int getVerticalOffset() {
		return verticalOffset;
	}	
	
	@Override
	protected void paintComponent(Graphics g) {
		// totalWidth starts at 1, so with all columns off the component keeps a 1-pixel width.
		int height = getHeight();
		totalWidth = 1;
		if(isMarkEnable||isLineNumberEnable||isFoldEnable){
			totalWidth = 0;
			Graphics2D gfx = (Graphics2D) g;
			Rectangle rec = gfx.getClipBounds();
			// Clip rows are inclusive; e.g. lineHeight 16 with clip y 40 and height 50 gives rows
			// 40/16=2 through 89/16=5.
			int startLine = rec.y / lineHeight;
			int endLine = (rec.y + rec.height - 1)/lineHeight;
	
			// A column is painted only if it meets the clip, but totalWidth always advances so
			// later columns keep their x.
			if(isMarkEnable()){
				if(isInRange(0,markAreaWidth,rec))
					paintMarks(startLine,endLine,gfx);
				totalWidth = markAreaWidth;
			}
			
			if(isLineNumberEnable()){	
				lineAreaWidth = metrics.stringWidth(String.valueOf(cache.getLastPhyLine() + 1));
				if(lineAreaWidth < minLineWidth){
					lineAreaWidth = minLineWidth;
				}
				if(isInRange(totalWidth,lineAreaWidth,rec))
					paintLineNumber(startLine,endLine, gfx);
				totalWidth += lineAreaWidth;
			}
			
			if(isFoldRangeEnable()){
				if(isInRange(totalWidth,foldAreaWidth,rec))
					paintFold(gfx,startLine,endLine);
				totalWidth += foldAreaWidth;
			}
			
			//行号可用而折叠不可用时,在行号右侧留出空白
			if(isLineNumberEnable&&!isFoldEnable){
				gfx.setColor(lineNumberBackground);
				gfx.fillRect(totalWidth, 0, 5, height);
				totalWidth += 5;
			}
			
			// Separator in the component background colour at the right edge of the last column.
			gfx.setColor(getBackground());
			gfx.drawLine(totalWidth - 1, 0, totalWidth - 1, height);
	
		}
		// Only changes the preferred size when the width differs; revalidate triggers layout and
		// another paint, after which the widths match and this stops.
		if(getWidth() != totalWidth){
			setPreferredSize(new Dimension(totalWidth,height));
			revalidate();
		}
	}
	
	/**
	 * Draws at x 0 on each row; each list entry heads a chain linked through next, and every mark
	 * in it is drawn at the same spot, so several marks overlap.
	 */
	private void paintMarks(int startLine,int endLine,Graphics2D gfx){
		int j ;
		Icon icon;
		MarkInfo info;
		for(int i = startLine;i <= endLine;i++){
			int line = cache.getLineInfo(i).phyLine;
			// A physical line of -1 means the row is past the end of the text, so no later row has
			// content.
			if(line == -1){
				break;
			}
			//TODO 每次都要创建一个list,可能导致GC过于频繁
			List list = markManager.getMarkLineInRange(line,line);
			if(list != null&&list.size()>0){
				int len = list.size();
				for(j = 0;j < len;j++){
					info = (MarkInfo)list.get(j);
					while(info != null){
						icon = markManager.getIconFromType(info.getType());
						icon.paintIcon(this,gfx,0,i * lineHeight);
						info = info.next;
					}
				}
			}
		}
	}
	
	//绘制行号
	private void paintLineNumber(int sttLine,int endLine,Graphics2D gfx){
		Rectangle rec = gfx.getClipBounds();
		gfx.setColor(lineNumberBackground);
		gfx.fillRect(totalWidth, rec.y, lineAreaWidth, rec.height);
		gfx.setColor(lineNumberColor);
		for(int i = sttLine;i <= endLine;i ++){
			int line = cache.getLineInfo(i).phyLine;
			if(line == -1){
				break;
			}
			String sLine = String.valueOf(line + 1);
			gfx.drawString(sLine, totalWidth + (lineAreaWidth - metrics.stringWidth(sLine)), i*lineHeight + ascent);
		}
		// The caret line's number is drawn again on top in caretLineColor, but only if that line
		// has a screen row.
		int line = cache.getScreenLine(highLightLine);
		//highlight the number if the highlight line is seen on the screen
		if(line != -1){
			String sLine = String.valueOf(highLightLine + 1);
			gfx.setColor(caretLineColor);
			gfx.drawString(sLine, totalWidth + (lineAreaWidth - metrics.stringWidth(sLine)), line*lineHeight + ascent);
		}
	}
	
	/**
	 * Draws the hover guide from the middle of the block's first row down to its last row, then
	 * across to the right edge, and then centres a fold icon in each row that starts a fold.
	 */
	private void paintFold(Graphics2D gfx,int startLine,int endLine){
		Rectangle rec = gfx.getClipBounds();
		gfx.setColor(lineNumberBackground);
		gfx.fillRect(totalWidth, rec.y, foldAreaWidth, rec.height);
		
		if(mouseLine != -1){
			gfx.setColor(foldLineColor);
			int[] range = getFoldLevelRangeInScreen(mouseLine);
			if(range != null){
				int x = totalWidth + foldAreaWidth / 2;
				int y1 = getScreenPos(range[0], true);
				int y2 = getScreenPos(range[1], false);
				gfx.drawLine(x, y1, x, y2);
				gfx.drawLine(x, y2, this.getWidth() - 1, y2);
			}
		}
		
		// The icon is centred horizontally in the fold column and vertically in the editor's line
		// height.
		int iconX = (foldAreaWidth - open.getIconWidth()) / 2 + totalWidth;
		int iconY = (editor.getLineHeight() - open.getIconHeight()) / 2;
		for(int i = startLine; i <= endLine; i++){
			int line = cache.getLineInfo(i).phyLine;
			if(line == -1){
				break;
			}
			if(buffer.isFoldStart(line)){
				getFoldIcon(line).paintIcon(this, gfx, iconX, i * editor.getLineHeight() + iconY);
			}
		}
	}

	public boolean isLineNumberEnable() {
		return isLineNumberEnable;
	}

	/**
	 * Resets the width to the minimum; paintComponent sets the real width and no repaint is
	 * requested here.
	 */
	public void setLineNumberEnable(boolean isLineNumberEnable) {
		this.isLineNumberEnable = isLineNumberEnable;
		if(isLineNumberEnable){
			lineAreaWidth = minLineWidth;
		}else{
			lineAreaWidth = 0;
		}
	}

	public void setFoldRangeEnable(boolean isFoldEnable){
		this.isFoldEnable = isFoldEnable;
		if(isFoldEnable){
			// Relies on initIcon having loaded the open icon in init.
			foldAreaWidth = open.getIconWidth() + 2;
		}else{
			foldAreaWidth = 0;
		}
	}
	
	public boolean isFoldRangeEnable(){
		return isFoldEnable;
	}

	public MarkManager getMarkManager() {
		return markManager;
	}

	public void setMarkManager(MarkManager markManager) {
		if(null != markManager)
			this.markManager = markManager;
	}

	public Color getCaretLineColor() {
		return caretLineColor;
	}

	public void setCaretLineColor(Color caretLineColor) {
		if(null != caretLineColor)
			this.caretLineColor = caretLineColor;
	}

	public int getMarkAreaWidth() {
		return markAreaWidth;
	}

	public Color getLineNumberColor() {
		return lineNumberColor;
	}

	public void setLineNumberColor(Color lineNumberColor) {
		if(null != lineNumberColor)
			this.lineNumberColor = lineNumberColor;
	}

	public boolean isMarkEnable() {
		return isMarkEnable;
	}

	public void setMarkEnable(boolean isMarkEnable) {
		this.isMarkEnable = isMarkEnable;
		if(isMarkEnable){
			markAreaWidth = 20;
		}else{
			markAreaWidth = 0;
		}
	}
	
	private void invalidFromPhyLine(int line,int x,int width){
		int last = cache.getLastScreenLine();
		int y;
		int height;
		for(int i = 0;i <= last;i ++){
			if(line <= cache.getLineInfo(i).phyLine){
				y = editor.getLineHeight() * i;
				height = getHeight() - y;
				repaint(x,y,width,height);
				break;
			}
		}
	}
	
	private void invalidFromPhyLine(int line){
		// Repaints all three columns.
		invalidFromPhyLine(line,0,markAreaWidth + lineAreaWidth + foldAreaWidth);
	}
	
	
	/**
	 * Repaints one row in the given x range; lines with no screen row are skipped.
	 */
	private void invalidPhyLine(int line,int x,int width){
		int sline = cache.getScreenLine(line);
		if(sline != -1){
			int y = editor.getLineHeight() * sline;
			repaint(x,y,width,editor.getLineHeight());
		}
	}
	
	private void invalidAll(){
		repaint();
		
	}
	
	/**
	 * x at or beyond offset means the fold column. A fold start gets a hand cursor, and a start
	 * whose next line is hidden (collapsed) starts the tip timer; a change of hovered line
	 * repaints the fold column to move the guide.
	 */
	protected void processMouseMotionEvent(MouseEvent e) {
		if(isFoldEnable){
			int offset = markAreaWidth + lineAreaWidth;
		    if(e.getX() >= offset){
		        int phyLine = getPhyLineFromVerticalOffset(e.getY());
		        if(phyLine != -1&&buffer.isFoldStart(phyLine)){
		            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		            if(!disMgr.isVisibleLine(phyLine + 1)){
		                startTipTimer(e.getY(), phyLine + 1);
		            }
		        }else{
		            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		            hideTipWindow();
		        }
		        if(phyLine != mouseLine){
		        	mouseLine = phyLine;
		            // The whole fold column is repainted from the top, since the guide can span
		            // many rows.
		            invalidFromPhyLine(0,offset,foldAreaWidth);
		        	
		        }
		    }else{
		        if(mouseLine != -1){
		            mouseLine = -1;
		            invalidFromPhyLine(0,offset,foldAreaWidth);
		        }
		        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        hideTipWindow();
		    }
		}
		if(!e.isConsumed()){
			super.processMouseMotionEvent(e);
		}
	}

	/**
	 * Handles only a plain left press in the fold column (getModifiers must equal BUTTON1_MASK
	 * exactly, so modified clicks are ignored); a visible next line means the fold is open, so it
	 * is collapsed and the tip timer started, otherwise it is expanded and the tip hidden.
	 */
	protected void processMouseEvent(MouseEvent e) {
		if(isFoldEnable){
		    int offset = markAreaWidth + lineAreaWidth;
		    if((e.getID() == MouseEvent.MOUSE_PRESSED)
		            &&(e.getModifiers() == InputEvent.BUTTON1_MASK)
		            &&(e.getX() >= offset)){
		        int line = getPhyLineFromVerticalOffset(e.getY());
		        if(line != -1&&buffer.isFoldStart(line)){
		            if(disMgr.isVisibleLine(line + 1)){
		                disMgr.collapseFold(line);
		                startTipTimer(e.getY(), line + 1);
		            }else{
		                disMgr.expandFold(line);
		                hideTipWindow();
		            }
		        }
		    }else if(e.getID() == MouseEvent.MOUSE_EXITED){
		        // Leaving the component clears the hover guide and hides the tip.
		        mouseLine = -1;
		        invalidFromPhyLine(0,offset,foldAreaWidth);
		        hideTipWindow();
		    }
		}
		if(!e.isConsumed()){
			super.processMouseEvent(e);
		}
	}
	
	/**
	 * Row index is y / editor line height; callers treat -1 as a row past the end of the text.
	 */
	private int getPhyLineFromVerticalOffset(int y){
		return cache.getLineInfo(y/editor.getLineHeight()).phyLine;
	}

	
	public Editor getEditor() {
		return editor;
	}
	
	/**
	 * Lines above the first visible line clamp to 0 and lines past the last clamp to the height,
	 * so the guide runs off that edge. The head is the middle of the row and the tail sits just
	 * above the descent; e.g. line height 16, descent 4, row 3 gives head 56 and tail 59.
	 */
	private int getScreenPos(int phyLine,boolean blHead){
	    int pos;
	    if(phyLine < editor.getFirstPhyLine())
	        pos = 0;
	    else if(phyLine > cache.getLastPhyLine())
	        pos = getHeight();
	    else{
	        int screenLine = cache.getScreenLine(phyLine);
	        int delta;
	        if(blHead)
	            delta = editor.getLineHeight() / 2;
	        else
	            delta = editor.getLineHeight() - descent - 1;
	        pos = editor.getLineHeight() * screenLine + delta;
	    }
	    return pos;
	}
	
	private int[] getFoldLevelRangeInScreen(int line){
		// On a fold start the body's first line is used instead; if it is hidden the fold is
		// collapsed and no guide is drawn.
		if(buffer.isFoldStart(line)){
			line = line + 1;
			if(!disMgr.isVisibleLine(line)){
				return null;
			}
		}
		int level = buffer.getFoldLevel(line);
		// A line at the minimum fold level is inside no fold, so there is no range.
		if(level == buffer.getFoldHandler().getMinFoldLevel()){
			return null;
		}
		// The search is bounded to one line beyond the visible area on each side.
		int start = editor.getFirstPhyLine();
		if(start > 0)
			start --;
		int end = editor.getCache().getLastPhyLine();
		if(end < buffer.getLineCount() - 1)
			end ++;
		// Walks up to the first line with a lower level (the fold's start line) and down to the
		// line before the first lower one; if none is found within the bounds, the bound is kept
		// and getScreenPos clamps it to the edge.
		for(int i = line - 1;i > start;i--){
			if(level > buffer.getFoldLevel(i)){
				start = i;
				break;
			}
		}
		for(int i = line + 1;i <= end;i++){
			if(level > buffer.getFoldLevel(i)){
				end = i - 1;
				break;
			}
		}
		return new int[]{start,end};
	}
	
	 /**
	  * line is the first hidden line of a collapsed fold; any previous popup is closed before a
	  * new one is made.
	  */
	 private void showTipWindow(int line,int y){
	        if(tipWindow != null){
	            tipWindow.hide();
	            tipWindow = null;
	        }
	        
	        Rectangle tipRec = new Rectangle();
	        tipRec.x = 5;
	        tipRec.y = y;

	        final int [] range = disMgr.getFoldRange(line);
	        // Starts one line before the fold range, so the line just before the hidden lines is
	        // shown too.
	        if(range[0] > 0)
	            range[0] --;
	        // Invalidates the tip editor's layout and scrolls it to column 0 before measuring line
	        // widths.
	        tipEditor.getCache().invalidAll();
	        tipEditor.setHorizontalOffset(0);

	        setTipSize(tipRec,range);
	        PopupFactory popupFactory = PopupFactory.getSharedInstance();
	        tipWindow = popupFactory.getPopup(editor,tipPanel,
	                tipRec.x,tipRec.y);
	        tipWindow.show();
	        // The first line is set once the tip editor has handled its resize to this tip's
	        // size, since the old size would hold the line back from the text's end.
	        SwingUtilities.invokeLater(new Runnable(){
	            public void run(){
	                tipEditor.setFirstScreenLine(range[0]);
	            }
	        });
	    }

	    private void hideTipWindow(){
	        // Stopping the timer keeps a pending tip from appearing after it is hidden.
	        tipTimer.stop();
	        if(tipWindow != null){
	            tipWindow.hide();
	            tipWindow = null;
	        }
	    }

	    /**
	     * Shows at most 20 lines and no more than the editor can show, e.g. range 10..40 is 31
	     * lines, and with 25 visible lines count is 20. Width is the widest of those lines plus 5
	     * plus insets; the rectangle is then moved to screen coordinates and kept within the
	     * editor.
	     */
	    private void setTipSize(Rectangle rec,int[] range){
	        float max = 0;
	        Insets insets = tipPanel.getInsets();
	        int count = Math.min(range[1] - range[0] + 1,Math.min(20,editor.getVisibleLines()));
	        for(int i = range[0],n = range[0] + count;i < n;i++){
	            float width = Chunk.getChunkListWidth(tipEditor.getCache().getLineStyle(i));
	            if(width > max)
	                max = width;
	        }
	        rec.width = Math.round(max) + 5 + insets.left + insets.right;
	        rec.height = count * tipEditor.getLineHeight() + insets.top + insets.bottom;

	        Point location = editor.getLocationOnScreen();
	        rec.x += location.x;
	        rec.y += location.y;
	        // Width is cut at the editor's right edge; a tip past the bottom is moved up, but not
	        // above the editor's top.
	        if(rec.x + rec.width > location.x + editor.getWidth())
	            rec.width = location.x + editor.getWidth() - rec.x;
	        if(rec.y + rec.height > location.y + editor.getHeight())
	            rec.y = Math.max(location.y,location.y + editor.getHeight() - rec.height);

	        tipPanel.setPreferredSize(new Dimension(rec.width,rec.height));
	    }
	    
	    /**
	     * Any shown tip is hidden first and the timer restarts, so the tip appears 500 ms after
	     * the last qualifying event.
	     */
	    private void startTipTimer(int y,int line){
	        hideTipWindow();
	        if(isFoldTipEnable){
	            ((TipAction)tipTimer.getActionListeners()[0]).setInfo(line,y);
	            tipTimer.start();
	        }
	    }
	    
	    /**
	     * The open icon means the fold's next line is visible, i.e. it is expanded.
	     */
	    private Icon getFoldIcon(int line){
			if(disMgr.isVisibleLine(line + 1)){
				return open;
			}else{
				return close;
			}
		}
	    
	    private void initIcon(){
			// Images are loaded relative to FoldComponent's package.
			open = new ImageIcon(FoldComponent.class.getResource("image/open.png"));
			close = new ImageIcon(FoldComponent.class.getResource("image/close.png"));
		}
	    
	    private void initTipEditor(){
	        // One-shot 500 ms delay; the tip editor shares this editor's buffer and renderer so it
	        // shows the same styled text.
	        tipTimer = new Timer(500,new TipAction());
	        tipTimer.setRepeats(false);
	        tipEditor = new Editor(buffer);
	        if(editor.getRender() != null)
	            tipEditor.setRender(editor.getRender());
	        tipEditor.setBackground(tipColor);

	        tipPanel = new JPanel(new BorderLayout());
	        tipPanel.setBackground(tipColor);

	        tipPanel.add(tipEditor);
	        tipPanel.setBorder(LineBorder.createBlackLineBorder());
	    }
	    
	    /**
	     * True when [x, x+width) overlaps the clip's horizontal span.
	     */
	    private boolean isInRange(int x,int width,Rectangle rec){
			if((x + width) > rec.x && x < (rec.x + rec.width))
				return true;
			else
				return false;
		}

		public boolean isFoldTipEnable() {
			return isFoldTipEnable;
		}

		/**
		 * Only gates whether the timer starts; a tip already shown stays until hidden.
		 */
		public void setFoldTipEnable(boolean foldTipEnable) {
			isFoldTipEnable = foldTipEnable;
		}
		
		public void setFoldTipBorder(Border border){
			if(border != null)
				tipPanel.setBorder(border);
		}
		
		public void setFoldTipBackGround(Color background){
			if(background != null){
				tipEditor.setBackground(background);
				tipPanel.setBackground(background);
			}
		}
		

	    /**
	     * Holds the line and y from the latest startTipTimer call for the timer's single firing.
	     */
	    private final class TipAction implements ActionListener {
	        private int y;
	        private int line;
	        public void actionPerformed(ActionEvent e) {
	            showTipWindow(line, y);
	        }

	        final void setInfo(int line,int y){
	            this.y = y;
	            this.line = line;
	        }
	    } 
	    
	    
}
