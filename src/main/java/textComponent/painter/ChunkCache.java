package textComponent.painter;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import textComponent.bean.Highlight;
import textComponent.buffer.Buffer;
import textComponent.buffer.ExtBuffer;
import textComponent.buffer.HighlightManager;
import textComponent.buffer.LineStyleInfo;
import textComponent.component.Editor;
import textComponent.util.CharacterStyleUtil;
import textComponent.util.KeyWordSet;

/**
 * Caches the chunks of the rows on screen. Row 0 holds the editor's first physical line and each
 * next row the next visible line, so folded lines are skipped; a row below the end of the text
 * has phyLine -1.
 * <p>
 * A line's chunks come from its text and these layers, lowest first: the editor's default style,
 * the ExtBuffer's styles, the render's keywords, the highlights and the selection. Font, colour
 * and background come from the highest layer that sets them; a run is underlined when any layer
 * underlines it. A run ends wherever a layer changes and at every tab.
 */
public class ChunkCache {

	public static class LineInfo {
		public int phyLine = -1;

		public Chunk chunk;

		public float width;

		private boolean valid;
	}

	private static final int LAYERS = 4;

	private Editor editor;

	private Buffer buffer;

	private LineInfo[] rows = new LineInfo[0];

	private KeyWordsRender render;

	private FontRenderContext frc = new FontRenderContext(null, false, false);

	private int tabWidth;

	private Segment seg = new Segment();

	private List styleList = new ArrayList();

	public ChunkCache(Editor editor) {
		this.editor = editor;
		this.buffer = editor.getBuffer();
		recalculateVisibleLines();
	}

	/**
	 * Rows past the painted ones are worked out too, so any row can be asked for.
	 */
	public LineInfo getLineInfo(int row) {
		if (row >= rows.length) {
			LineInfo[] tmp = new LineInfo[row + 1];
			System.arraycopy(rows, 0, tmp, 0, rows.length);
			for (int i = rows.length; i <= row; i++)
				tmp[i] = new LineInfo();
			rows = tmp;
		}
		int first = row;
		while (first > 0 && !rows[first - 1].valid)
			first--;
		for (int i = first; i <= row; i++) {
			LineInfo info = rows[i];
			if (info.valid)
				continue;
			if (i == 0)
				info.phyLine = editor.getFirstPhyLine();
			else if (rows[i - 1].phyLine == -1)
				info.phyLine = -1;
			else
				info.phyLine = editor.getDisMgr().getNextVisibleLine(rows[i - 1].phyLine);
			info.chunk = info.phyLine == -1 ? null : getLineStyle(info.phyLine);
			info.width = Chunk.getChunkListWidth(info.chunk);
			info.valid = true;
		}
		return rows[row];
	}

	/**
	 * @return the row of the physical line, or -1 when it is not on screen
	 */
	public int getScreenLine(int phyLine) {
		int last = getLastScreenLine();
		for (int i = 0; i <= last; i++) {
			if (getLineInfo(i).phyLine == phyLine)
				return i;
		}
		return -1;
	}

	/**
	 * @return the line of the last fully shown row that has text
	 */
	public int getLastPhyLine() {
		for (int i = Math.max(editor.getVisibleLines(), 1) - 1; i > 0; i--) {
			int line = getLineInfo(i).phyLine;
			if (line != -1)
				return line;
		}
		return getLineInfo(0).phyLine;
	}

	/**
	 * @return the last row the editor paints, the partly shown one included
	 */
	public int getLastScreenLine() {
		int lineHeight = editor.getLineHeight();
		return Math.max(1, (editor.getHeight() + lineHeight - 1) / lineHeight) - 1;
	}

	/**
	 * @return the chunks of any line, on screen or not
	 */
	public Chunk getLineStyle(int phyLine) {
		buffer.getLineText(phyLine, seg);
		int len = seg.count;
		if (len == 0)
			return null;
		String text = new String(seg.array, seg.offset, len);
		int lineStart = buffer.getLineStartOffset(phyLine);
		// one style per character for each layer above the default style
		CharacterStyle[][] layers = new CharacterStyle[LAYERS][len];
		if (buffer instanceof ExtBuffer) {
			styleList.clear();
			((ExtBuffer) buffer).getLineStyle(phyLine, styleList);
			int stt = 0;
			for (int i = 0; i < styleList.size(); i++) {
				LineStyleInfo info = (LineStyleInfo) styleList.get(i);
				fill(layers[0], stt, info.getEOffset() + 1, info.getStyle());
				stt = info.getEOffset() + 1;
			}
		}
		if (render != null) {
			KeyWordSet set = render.parseKeyWords(seg, phyLine);
			KeyWord[] keys = set == null ? null : set.toArray();
			for (int i = 0; keys != null && i < keys.length; i++)
				fill(layers[1], keys[i].getStt(), keys[i].getStt() + keys[i].getLen(), keys[i].getStyle());
		}
		HighlightManager hlMgr = editor.getHighlightManager();
		Highlight[] hs = hlMgr.getHighlight(phyLine);
		for (int i = 0; hs != null && i < hs.length; i++)
			fill(layers[2], hs[i].getStt() - lineStart, hs[i].getEnd() - lineStart, hlMgr.getStyle(hs[i].getStyleName()));
		if (editor.getSelectionStart() != editor.getSelectionEnd()) {
			CharacterStyle selected = new CharacterStyle(editor.getSelectedTextColor(), false, null,
					editor.getSelectionColor());
			fill(layers[3], editor.getSelectionStart() - lineStart, editor.getSelectionEnd() - lineStart, selected);
		}

		CharacterStyle defaultStyle = editor.getDefaultStyle();
		Chunk first = null;
		Chunk last = null;
		float x = 0;
		int stt = 0;
		while (stt < len) {
			int end = stt + 1;
			if (text.charAt(stt) != '\t') {
				while (end < len && text.charAt(end) != '\t' && sameStyles(layers, stt, end))
					end++;
			}
			Font font = CharacterStyleUtil.getFont(defaultStyle);
			Color color = CharacterStyleUtil.getForeground(defaultStyle);
			Color background = CharacterStyleUtil.getBackground(defaultStyle);
			boolean underline = CharacterStyleUtil.isUnderline(defaultStyle);
			for (int i = 0; i < LAYERS; i++) {
				CharacterStyle style = layers[i][stt];
				if (CharacterStyleUtil.getFont(style) != null)
					font = CharacterStyleUtil.getFont(style);
				if (CharacterStyleUtil.getForeground(style) != null)
					color = CharacterStyleUtil.getForeground(style);
				if (CharacterStyleUtil.getBackground(style) != null)
					background = CharacterStyleUtil.getBackground(style);
				underline |= CharacterStyleUtil.isUnderline(style);
			}
			String runText = text.charAt(stt) == '\t' ? null : text.substring(stt, end);
			Chunk c = new Chunk(stt, runText, x, font, color, background, underline, frc, tabWidth);
			if (last == null)
				first = c;
			else
				last.next = c;
			last = c;
			x = Chunk.getChunkListWidth(c);
			stt = end;
		}
		return first;
	}

	/**
	 * @return the widest row on screen, in pixels
	 */
	public int getMaxScreenWidth() {
		float max = 0;
		int last = getLastScreenLine();
		for (int i = 0; i <= last; i++)
			max = Math.max(max, getLineInfo(i).width);
		return (int) Math.ceil(max);
	}

	public void invalidAll() {
		for (int i = 0; i < rows.length; i++)
			rows[i].valid = false;
	}

	/**
	 * Drops the rows from the first one that shows the line or a later one.
	 */
	public void invalidFromPhyLine(int line) {
		int i = 0;
		while (i < rows.length && rows[i].valid && rows[i].phyLine != -1 && rows[i].phyLine < line)
			i++;
		for (; i < rows.length; i++)
			rows[i].valid = false;
	}

	/**
	 * The view moved up n rows: the rows still shown move down.
	 */
	public void scrollUp(int n) {
		for (int i = rows.length - 1; i >= 0; i--) {
			if (i >= n)
				copyRow(rows[i - n], rows[i]);
			else
				rows[i].valid = false;
		}
	}

	/**
	 * The view moved down n rows: the rows still shown move up.
	 */
	public void scrollDown(int n) {
		for (int i = 0; i < rows.length; i++) {
			if (i + n < rows.length)
				copyRow(rows[i + n], rows[i]);
			else
				rows[i].valid = false;
		}
	}

	public void recalculateVisibleLines() {
		rows = new LineInfo[0];
	}

	public void setTabWidth(int pixels) {
		tabWidth = pixels;
		invalidAll();
	}

	public void setFrc(FontRenderContext frc) {
		this.frc = frc;
		invalidAll();
	}

	public void setRender(KeyWordsRender render) {
		this.render = render;
		invalidAll();
	}

	public KeyWordsRender getRender() {
		return render;
	}

	private static void copyRow(LineInfo from, LineInfo to) {
		to.phyLine = from.phyLine;
		to.chunk = from.chunk;
		to.width = from.width;
		to.valid = from.valid;
	}

	private static void fill(CharacterStyle[] layer, int stt, int end, CharacterStyle style) {
		for (int i = Math.max(stt, 0); i < end && i < layer.length; i++)
			layer[i] = style;
	}

	private static boolean sameStyles(CharacterStyle[][] layers, int a, int b) {
		for (int i = 0; i < LAYERS; i++) {
			if (layers[i][a] != layers[i][b])
				return false;
		}
		return true;
	}
}
