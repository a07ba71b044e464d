package textComponent.painter;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.text.Segment;

import org.junit.Rule;
import org.junit.Test;

import textComponent.bean.Highlight;
import textComponent.buffer.Buffer;
import textComponent.buffer.ExtBuffer;
import textComponent.buffer.OnEdt;
import textComponent.component.Editor;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.util.CharacterStyleUtil;
import textComponent.util.KeyWordSet;

/**
 * The runs a line is painted in (layers, tabs, x and offsets), the rows on screen, and J29 style
 * inheritance.
 */
public class ChunkCacheTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Rule
	public OnEdt edt = new OnEdt();

	/** An editor of the text, rows and a half rows high, its resize handled. */
	private static Editor editor(Buffer b, String text, int rows) {
		Editor e = new Editor(b);
		e.setText(text);
		e.setSize(300, e.getLineHeight() * rows + e.getLineHeight() / 2);
		OnEdt.settle(30);
		return e;
	}

	/** A chunk's field: its colour, background, font or text. */
	public static Object get(Chunk c, String field) throws Exception {
		Field f = Chunk.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(c);
	}

	/** Checks the run and returns the next one. */
	private static Chunk run(Chunk c, int off, int len, Color color, Color bg, Font font, boolean ul) throws Exception {
		String at = " at " + off;
		assertEquals("offset", off, c.getOffset());
		assertEquals("len" + at, len, c.getLen());
		assertEquals("colour" + at, color, get(c, "color"));
		assertEquals("background" + at, bg, get(c, "background"));
		assertEquals("font" + at, font, get(c, "font"));
		assertEquals("underline" + at, ul, c.isUnderLine());
		return c.next;
	}

	private static Highlight named(int stt, int end) {
		return new Highlight(stt, end) {
			public String getStyleName() {
				return "hl";
			}
		};
	}

	// default < ExtBuffer style < keyword < highlight < selection, values read through parents,
	// underline from any layer; a run ends at every layer edge
	@Test
	public void layersStackAndSplitRuns() throws Exception {
		ExtBuffer b = new ExtBuffer();
		Editor e = editor(b, "abcdefghij", 1);
		Font plain = e.getFont(), bold = plain.deriveFont(Font.BOLD), italic = plain.deriveFont(Font.ITALIC);
		b.setStyle(0, 8, new CharacterStyle(Color.GREEN, false, bold, Color.YELLOW));
		final CharacterStyle key = new CharacterStyle(null, true, italic, null);
		key.setParent(new CharacterStyle(Color.BLUE, false, null, null));
		e.setRender(new KeyWordsRender() {
			public KeyWordSet parseKeyWords(Segment content, int line) {
				KeyWordSet set = new KeyWordSet();
				set.add(new KeyWord(2, 4, key));
				return set;
			}
		});
		e.getHighlightManager().registerHighlightStyle("hl", new CharacterStyle(Color.RED, false, null, Color.PINK));
		e.getHighlightManager().addHighlight(named(3, 5));
		e.select(4, 5);
		Chunk c = e.getCache().getLineStyle(0);
		c = run(c, 0, 2, Color.GREEN, Color.YELLOW, bold, false);
		c = run(c, 2, 1, Color.BLUE, Color.YELLOW, italic, true);
		c = run(c, 3, 1, Color.RED, Color.PINK, italic, true);
		c = run(c, 4, 1, e.getSelectedTextColor(), e.getSelectionColor(), italic, true);
		c = run(c, 5, 1, Color.BLUE, Color.YELLOW, italic, true);
		c = run(c, 6, 2, Color.GREEN, Color.YELLOW, bold, false);
		assertNull(run(c, 8, 2, e.getForeground(), null, plain, false));
		e.setText("");
		assertNull(e.getCache().getLineStyle(0)); // an empty line has no run
	}

	// a tab is a run of its own that ends at the next multiple of the tab width
	@Test
	public void tabsEndAtTabStops() throws Exception {
		Editor e = editor(new Buffer(), "a\tbbbbb\t\tc", 1);
		e.setTabSize(4);
		float tw = e.getFontMetrics(e.getFont()).charsWidth("    ".toCharArray(), 0, 4);
		Chunk c = e.getCache().getLineStyle(0);
		String runs = "";
		for (Chunk r = c; r != null; r = r.next)
			runs += r.getOffset() + (get(r, "text") == null ? "t " : " ");
		assertEquals("0 1t 2 7t 8t 9 ", runs);
		assertEquals(tw, Chunk.offsetToX(2, c), 0.01);
		float x7 = Chunk.offsetToX(7, c);
		assertEquals(((int) (x7 / tw) + 1) * tw, Chunk.offsetToX(8, c), 0.01);
		assertEquals(Chunk.offsetToX(8, c) + tw, Chunk.offsetToX(9, c), 0.01); // from a stop, a whole tab
	}

	// offsetToX and xToOffset are inverse, xToOffset rounds to the nearer edge, xToChunk finds the run
	@Test
	public void offsetsAndXs() {
		Editor e = editor(new Buffer(), "Hello\tWorld wide", 1);
		e.getHighlightManager().addHighlight(new Highlight(8, 10));
		Chunk c = e.getCache().getLineStyle(0);
		float width = Chunk.getChunkListWidth(c);
		for (int i = 0; i < 16; i++) {
			float x = Chunk.offsetToX(i, c), next = Chunk.offsetToX(i + 1, c);
			assertTrue(next > x);
			assertEquals(i, Chunk.xToOffset(x, c));
			assertEquals(i, Chunk.xToOffset(x + (next - x) * 0.4f, c));
			assertEquals(i + 1, Chunk.xToOffset(x + (next - x) * 0.6f, c));
			Chunk run = Chunk.xToChunk(x, c);
			assertTrue(run.getOffset() <= i && i < run.getOffset() + run.getLen());
		}
		assertEquals(8, Chunk.xToChunk(Chunk.offsetToX(9, c), c).getOffset());
		assertEquals(width, Chunk.offsetToX(19, c), 0);
		assertEquals(16, Chunk.xToOffset(width + 50, c));
		assertEquals(0, Chunk.xToOffset(-5, c));
		assertNull(Chunk.xToChunk(width, c));
		assertNull(Chunk.xToChunk(-1, c));
		assertEquals(0, Chunk.offsetToX(3, null), 0);
		assertEquals(0, Chunk.xToOffset(30, null));
	}

	// rows hold the visible lines from the first one, folded lines skipped, -1 past the text;
	// the last line is that of the last whole row; scrolling moves the rows
	@Test
	public void rowsSkipFoldedLines() {
		Editor e = editor(new Buffer(), "a {\n b\n c\n}\nd\ne\nf\ng", 3);
		ChunkCache cache = e.getCache();
		assertEquals(3, cache.getLastScreenLine());
		assertEquals(2, cache.getLastPhyLine());
		e.getDisMgr().collapseFold(0);
		int[] lines = { 0, 4, 5, 6, 7, -1 };
		for (int i = 0; i < lines.length; i++)
			assertEquals("row " + i, lines[i], cache.getLineInfo(i).phyLine);
		assertNull(cache.getLineInfo(5).chunk);
		assertEquals(5, cache.getLastPhyLine());
		assertEquals(3, cache.getScreenLine(6));
		assertEquals(-1, cache.getScreenLine(2));
		assertEquals(-1, cache.getScreenLine(7)); // below the view
		e.setFirstScreenLine(2);
		assertEquals(5, cache.getLineInfo(0).phyLine);
		assertEquals(-1, cache.getLineInfo(3).phyLine);
		assertEquals(7, cache.getLastPhyLine());
		e.setFirstScreenLine(1);
		assertEquals(4, cache.getLineInfo(0).phyLine);
		assertEquals(7, cache.getLineInfo(3).phyLine);
		e.getDisMgr().expandAllFolds();
		e.setFirstScreenLine(0);
		assertEquals(1, cache.getLineInfo(1).phyLine);
	}

	// a run is painted at its x less the horizontal offset: background over it, underline below
	@Test
	public void paintsBackgroundAndUnderline() {
		Editor e = editor(new Buffer(), "aaaa bbbb", 1);
		e.getHighlightManager().registerHighlightStyle("hl", new CharacterStyle(Color.RED, true, null, Color.GREEN));
		e.getHighlightManager().addHighlight(named(5, 9));
		Chunk c = e.getCache().getLineStyle(0);
		int h = e.getLineHeight(), ascent = e.getFontMetrics(e.getFont()).getAscent();
		BufferedImage img = new BufferedImage(300, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, h);
		Chunk.paintChunkText(new PainterInfo(3, 0, h, ascent, g, c));
		int x = Math.round(Chunk.offsetToX(5, c)) - 3, end = (int) Chunk.offsetToX(9, c) - 3;
		int[][] pixels = { { x - 2, 0, -1 }, { x + 1, 0, Color.GREEN.getRGB() }, { end - 1, 0, Color.GREEN.getRGB() },
				{ end + 2, 0, -1 }, { x + 1, ascent + 1, Color.RED.getRGB() }, { x - 3, ascent + 1, -1 } };
		for (int i = 0; i < pixels.length; i++)
			assertEquals("pixel " + i, pixels[i][2], img.getRGB(pixels[i][0], pixels[i][1]));
	}

	// J29: a style's own value wins, else the nearest parent's; underline from any; setRootParent
	@Test
	public void styleInheritance() {
		Font f = new Font(Font.SERIF, Font.BOLD, 12);
		CharacterStyle root = new CharacterStyle(Color.RED, false, f, Color.GRAY);
		CharacterStyle mid = new CharacterStyle(Color.BLUE, true, null, null);
		CharacterStyle leaf = new CharacterStyle();
		leaf.setParent(mid);
		CharacterStyleUtil.setRootParent(leaf, root);
		assertSame(root, mid.getParent());
		assertEquals(Color.BLUE, CharacterStyleUtil.getForeground(leaf));
		assertEquals(Color.GRAY, CharacterStyleUtil.getBackground(leaf));
		assertEquals(f, CharacterStyleUtil.getFont(leaf));
		assertTrue(CharacterStyleUtil.isUnderline(leaf));
		assertFalse(CharacterStyleUtil.isUnderline(root));
		leaf.setColor(Color.PINK);
		assertEquals(Color.PINK, CharacterStyleUtil.getForeground(leaf));
		CharacterStyle other = new CharacterStyle();
		CharacterStyleUtil.setRootParent(leaf, root); // already in the chain: no change
		CharacterStyleUtil.setRootParent(mid, other);
		assertSame(other, root.getParent());
		CharacterStyleUtil.setRootParent(other, other);
		CharacterStyleUtil.setRootParent(null, other);
		assertNull(other.getParent());
		assertNull(CharacterStyleUtil.getFont(null));
		assertNull(CharacterStyleUtil.getBackground(new CharacterStyle()));
		assertFalse(CharacterStyleUtil.isUnderline(null));
	}
}
