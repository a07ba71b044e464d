/*
 * Starts the demo through its main before each test, picks the showing FunctionDemo1 frame and
 * reads its two editors out of its private fields by reflection. Each test then drives the window
 * through menu items, popup items, synthetic mouse and key events and answers to input dialogs.
 * The run and look helpers rebuild a line's chunks and pick the run under a column, so painted
 * font, colour, background and underline can be checked. popup captures what an item prints to
 * System.out and stops the timer that answer armed; the frame is disposed after every test.
 */
package textComponent;

import static org.junit.Assert.*;
import static textComponent.component.EditorInputTest.at;
import static textComponent.component.EditorInputTest.mouse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.bean.Highlight;
import textComponent.buffer.DisaplayManager;
import textComponent.buffer.ExtBuffer;
import textComponent.buffer.HighlightManager;
import textComponent.buffer.LineStyleInfo;
import textComponent.buffer.OnEdt;
import textComponent.component.Editor;
import textComponent.component.EditorInputTest;
import textComponent.component.MarkComponent;
import textComponent.component.ScrollPane;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.painter.Chunk;
import textComponent.painter.ChunkCacheTest;

/**
 * The demo window, started by its main and driven through its menus, popups, mouse and keys.
 */
public class FunctionDemo1Test {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	/**
	 * The left-button modifier mask passed to mouse for presses, drags and clicks.
	 */
	private static final int B1 = InputEvent.BUTTON1_MASK;

	@Rule
	public OnEdt edt = new OnEdt();

	private FunctionDemo1 demo;

	/**
	 * Read in start from the demo's fields of the same names.
	 */
	private Editor l1, l2;

	/**
	 * Armed by answer and stopped in popup's finally block once the chosen item has returned, so a
	 * later dialog is not answered with old text.
	 */
	private Timer answering;

	/**
	 * Counts every dialog the timer has handled during a test, across all answer calls;
	 * popupFoldItems compares it with the number of level items it chose.
	 */
	private int dialogs;

	@Before
	public void start() throws Exception {
		FunctionDemo1.main(new String[0]);
		// Every frame is scanned and the last showing FunctionDemo1 wins, so a disposed frame from
		// an earlier test, which no longer shows, is skipped.
		Frame[] fs = Frame.getFrames();
		for (int i = 0; i < fs.length; i++)
			if (fs[i] instanceof FunctionDemo1 && fs[i].isShowing())
				demo = (FunctionDemo1) fs[i];
		l1 = (Editor) get(demo, "l1");
		l2 = (Editor) get(demo, "l2");
		OnEdt.settle(50);
	}

	@After
	public void close() {
		// Disposing here lets the next test's main open a fresh frame that start can find.
		demo.dispose();
	}

	private static Object get(Object o, String field) throws Exception {
		// getDeclaredField looks only at fields declared by the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Selects the tab of l2, so that l2 shows and takes keys. */
	private void showL2() {
		((JTabbedPane) demo.getContentPane().getComponent(0)).setSelectedIndex(1);
		OnEdt.settle(50);
	}

	private static String resource(String name) throws Exception {
		// The \A delimiter makes next() return the whole stream as one token; a final newline is
		// dropped before the text is compared with an editor's text.
		Scanner in = new Scanner(FunctionDemo1.class.getResourceAsStream(name), "UTF-8").useDelimiter("\\A");
		return in.next().replaceAll("\n$", "");
	}

	/** The run painted for the offset col of a line. */
	private static Chunk run(Editor e, int line, int col) {
		// Rebuilds the line's chunks with getLineStyle instead of reading a cached row, so a line
		// that is off screen or folded can be checked too.
		Chunk c = e.getCache().getLineStyle(line);
		// offsetToX gives the x where column col starts and xToChunk the run spanning that x.
		// Example: runs over x 0-30 for columns 0-2 and 30-50 for columns 3-4; column 3 maps to x
		// 30, which the first run excludes, so the second run is returned. A column at or past the
		// line's end gives null.
		return Chunk.xToChunk(Chunk.offsetToX(col, c), c);
	}

	private static Object look(Editor e, int line, int col, String field) throws Exception {
		// Goes through ChunkCacheTest.get because Chunk offers no getters for font, colour or
		// background.
		return ChunkCacheTest.get(run(e, line, col), field);
	}

	private static int[] atWord(Editor e, String word) throws Exception {
		for (int line = 0; line < e.getLineCount(); line++)
			if (e.getLineText(line).indexOf(word) >= 0)
				return at(e, line, e.getLineText(line).indexOf(word) + 1);
		throw new AssertionError(word);
	}

	/** Moves to a link and clicks it. */
	private void follow(String link) throws Exception {
		// The move comes first, as linksLoadPages shows the cursor over a link changes on a move
		// alone.
		mouse(l2, MouseEvent.MOUSE_MOVED, atWord(l2, link), 0, 0, 0);
		mouse(l2, MouseEvent.MOUSE_CLICKED, atWord(l2, link), B1, 1, 0);
	}

	/** Opens an editor's popup by a right click, chooses an item and returns what it printed. */
	private String popup(Editor e, String popField, String item) throws Exception {
		mouse(e, MouseEvent.MOUSE_MOVED, new int[] { 20, 20 }, 0, 0, 0);
		// A single right click at a fixed point near the top left corner.
		mouse(e, MouseEvent.MOUSE_CLICKED, new int[] { 20, 20 }, InputEvent.BUTTON3_MASK, 1, 0);
		JPopupMenu pop = (JPopupMenu) get(demo, popField);
		assertTrue(pop.isVisible());
		// The menu is hidden again before its item is pressed, so no popup stays open for the next
		// step.
		pop.setVisible(false);
		if (item == null)
			return null;
		Component[] items = pop.getComponents();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// While the item runs, System.out writes into the buffer, so whatever the item prints
		// becomes the return value; the finally block restores the stream even when an item
		// throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			for (int i = 0; i < items.length; i++)
				if (items[i] instanceof JMenuItem && item.equals(((JMenuItem) items[i]).getText()))
					((JMenuItem) items[i]).doClick(0);
		} finally {
			System.setOut(out);
			if (answering != null)
				answering.stop();
		}
		// Trimming drops the line end of a println, so a printed "true" compares equal to "true".
		return bytes.toString().trim();
	}

	/** Answers each input dialog with text (OK) or cancels it (null), until the next popup item returns. */
	private void answer(final String text) {
		// Polls every 50 ms for any showing dialog and answers it.
		answering = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++)
					if (ws[i] instanceof JDialog && ws[i].isShowing()) {
						dialogs++;
						List found = new ArrayList();
						try {
							// find lists the text field first, so index 1 is the dialog's first
							// button (OK) and index 2 its second (cancel).
							find(ws[i], found);
							((JTextField) found.get(0)).setText(text);
							((JButton) found.get(text == null ? 2 : 1)).doClick(0);
						} finally {
							// Disposing also keeps the next tick from counting the same dialog
							// again.
							ws[i].dispose(); // never left open
						}
					}
			}
		});
		answering.start();
	}

	/** Collects the text fields and buttons under c, in order. */
	private static void find(Container c, List found) {
		// Searches depth-first in component order; a text field or button is collected but not
		// searched inside.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component child = c.getComponent(i);
			if (child instanceof JTextField || child instanceof JButton)
				found.add(child);
			else
				find((Container) child, found);
		}
	}

	// J1: main opens the 900x600 window: l1 with 123.txt, l2 the read-only start page, styled
	@Test
	public void startShowsBothEditors() throws Exception {
		// The test expects this log directory to exist.
		assertTrue(new File("c:\\testerlogs").isDirectory());
		assertEquals(new Dimension(900, 600), demo.getSize());
		JTabbedPane tabs = (JTabbedPane) demo.getContentPane().getComponent(0);
		assertEquals("性能展示 功能展示", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1));
		assertEquals("功能设定 颜色设定", demo.getJMenuBar().getMenu(0).getText() + " " + demo.getJMenuBar().getMenu(1).getText());
		assertEquals(resource("123.txt"), l1.getText());
		assertEquals(resource("l2Init.txt"), l2.getText());
		List styles = new ArrayList();
		((ExtBuffer) l2.getBuffer()).getLineStyle(0, styles);
		assertTrue(((LineStyleInfo) styles.get(0)).getStyle().getFont().isBold());
		assertTrue(((Font) look(l2, 0, 0, "font")).isBold());
		assertEquals(Color.ORANGE, look(l2, 1, 0, "color"));
		assertEquals(Color.ORANGE, look(l2, 14, 0, "color"));
		int col = l2.getLineText(4).indexOf("example1");
		Chunk link = run(l2, 4, col);
		assertEquals(Color.BLUE, ChunkCacheTest.get(link, "color"));
		assertTrue(link.isUnderLine());
		// The link run starts exactly at the word and is 8 long, the length of "example1", so the
		// link style does not spill onto its neighbours.
		assertEquals(col + ":8", link.getOffset() + ":" + link.getLen());
		showL2();
		// l2 must be showing to take keys; a typed character on the read-only start page must
		// leave its text unchanged.
		l2.dispatchEvent(new KeyEvent(l2, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
		assertFalse(l2.isEditable());
		assertEquals(resource("l2Init.txt"), l2.getText());
	}

	// J14: public/private/final red bold, e-mail red italic underlined, in l2's runs
	@Test
	public void keywordsAreColoured() throws Exception {
		String line = l2.getLineText(2);
		String[] words = { "public", "private", "final" };
		for (int i = 0; i < words.length; i++) {
			Chunk c = run(l2, 2, line.indexOf(words[i]));
			// Each keyword is a run of its own, exactly as long as the word.
			assertEquals(words[i].length(), c.getLen());
			assertEquals(Color.RED, ChunkCacheTest.get(c, "color"));
			assertTrue(((Font) ChunkCacheTest.get(c, "font")).isBold());
			assertFalse(c.isUnderLine());
		}
		Chunk mail = run(l2, 14, l2.getLineText(14).indexOf("support@demo.org"));
		// 16 is the length of the e-mail address, so the whole address forms one run.
		assertEquals(16, mail.getLen());
		assertEquals(Color.RED, ChunkCacheTest.get(mail, "color"));
		assertTrue(((Font) ChunkCacheTest.get(mail, "font")).isItalic());
		assertTrue(mail.isUnderLine());
		// Column 0 of the same line stays plain, so the underline is limited to the address.
		assertFalse(run(l2, 14, 0).isUnderLine());
	}

	// J8: press and drag in l1 highlight without moving the caret; the popup acts on the highlight
	@Test
	public void l1MouseHighlights() throws Exception {
		// The caret is set first so the test can show that pressing and dragging leave it at 5.
		l1.setCaretPosition(5);
		mouse(l1, MouseEvent.MOUSE_PRESSED, at(l1, 2, 6), B1, 1, 0);
		mouse(l1, MouseEvent.MOUSE_DRAGGED, at(l1, 0, 0), B1, 1, 0);
		mouse(l1, MouseEvent.MOUSE_DRAGGED, at(l1, 1, 3), B1, 1, 0); // dragged back over the start
		mouse(l1, MouseEvent.MOUSE_RELEASED, at(l1, 1, 3), B1, 1, 0);
		int stt = l1.getLineStartOffset(1) + 3, end = l1.getLineStartOffset(2) + 6;
		HighlightManager m = l1.getHighlightManager();
		assertEquals(1, m.getHighlightCount());
		assertEquals(stt + "-" + end, m.getHighlightForIndex(0).getStt() + "-" + m.getHighlightForIndex(0).getEnd());
		assertEquals(l1.getSelectionColor(), look(l1, 2, 0, "background"));
		assertEquals(5, l1.getCaretPosition());
		assertNull(l1.getSelectedText());
		String text = l1.getText(stt, end - stt);
		assertEquals("true", popup(l1, "popup1", "是否高亮"));
		assertEquals(text, popup(l1, "popup1", "取得选中文本"));
		popup(l1, "popup1", "复制");
		assertEquals(text, EditorInputTest.clipboard());
		popup(l1, "popup1", "全选");
		assertEquals(l1.getText(), popup(l1, "popup1", "取得选中文本"));
		// A new press clears the highlight; the item then prints the word null for the missing
		// text.
		mouse(l1, MouseEvent.MOUSE_PRESSED, at(l1, 0, 1), B1, 1, 0);
		assertEquals("false", popup(l1, "popup1", "是否高亮"));
		assertEquals("null", popup(l1, "popup1", "取得选中文本"));
	}

	// J13: a colour item colours the selection in l2 and the text typed later
	@Test
	public void colourMenuColoursSelectionAndTyping() throws Exception {
		showL2();
		l2.select(3, 8);
		// The first item of the colour menu turns the selected characters red in the ExtBuffer's
		// styles.
		demo.getJMenuBar().getMenu(1).getItem(0).doClick(0);
		List styles = new ArrayList();
		((ExtBuffer) l2.getBuffer()).getStyle(3, 5, styles);
		assertEquals(1, styles.size());
		assertEquals(Color.RED, ((LineStyleInfo) styles.get(0)).getStyle().getColor());
		// The start page is read-only, so typing needs editing switched on.
		l2.setEditable(true);
		int q = l2.getLineEndOffset(1) - 1;
		l2.setCaretPosition(q);
		assertEquals(Color.RED, look(l2, 0, 4, "color"));
		// With no selection, the fourth colour item changes only the colour of text typed later.
		demo.getJMenuBar().getMenu(1).getItem(3).doClick(0); // no selection: only typing
		l2.dispatchEvent(new KeyEvent(l2, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'q'));
		assertEquals("q", l2.getText(q, 1));
		// The typed q is cyan while the character before it keeps the orange it had, so the new
		// colour applies only to new text.
		assertEquals(Color.CYAN, look(l2, 1, q - l2.getLineStartOffset(1), "color"));
		assertEquals(Color.ORANGE, look(l2, 1, q - l2.getLineStartOffset(1) - 1, "color"));
	}

	// J15: the hand cursor over a link; example1 and example2 load their pages, 回退 the start page
	@Test
	public void linksLoadPages() throws Exception {
		showL2();
		mouse(l2, MouseEvent.MOUSE_MOVED, atWord(l2, "example1"), 0, 0, 0);
		assertEquals(Cursor.HAND_CURSOR, l2.getCursor().getType());
		mouse(l2, MouseEvent.MOUSE_MOVED, at(l2, 4, 1), 0, 0, 0);
		assertEquals(Cursor.TEXT_CURSOR, l2.getCursor().getType());
		follow("example1");
		assertEquals(resource("l2Example1.txt"), l2.getText());
		// A loaded page is editable while the start page is not, as the checks after 回退 show.
		assertTrue(l2.isEditable());
		popup(l2, "popup2", "回退");
		assertEquals(resource("l2Init.txt"), l2.getText());
		assertFalse(l2.isEditable());
		follow("example2");
		assertEquals(resource("l2Example2.txt"), l2.getText());
		assertTrue(l2.isEditable());
		popup(l2, "popup2", "回退");
		assertEquals(resource("l2Init.txt"), l2.getText());
		popup(l2, "popup2", null); // the start page's popup has no 回退
		// Reads the demo's back field and checks that this item is not among the popup's
		// components.
		assertFalse(Arrays.asList(((JPopupMenu) get(demo, "popup2")).getComponents()).contains(get(demo, "back")));
	}

	// J16: 查找 highlights every case-insensitive match from the selection end down in findStyle;
	// empty or cancelled input does nothing
	@Test
	public void findHighlightsEveryMatch() throws Exception {
		l1.setCaretPosition(l1.getLineStartOffset(5));
		answer("STORE");
		popup(l1, "popup1", "查找");
		// Lower-casing lets the expected positions match the upper-case input case-insensitively.
		String text = l1.getText().toLowerCase();
		HighlightManager m = l1.getHighlightManager();
		int n = 0;
		for (int i = text.indexOf("store", l1.getLineStartOffset(5)); i >= 0; i = text.indexOf("store", i + 1), n++) {
			Highlight h = m.getHighlightForIndex(n);
			assertEquals(i + "-" + (i + 5) + " findStyle", h.getStt() + "-" + h.getEnd() + " " + h.getStyleName());
		}
		// More than two matches ensure the loop checked several highlights.
		assertTrue(n > 2);
		assertEquals(n, m.getHighlightCount());
		int first = m.getHighlightForIndex(0).getStt(), line = l1.getLineOfOffset(first);
		// findStyle paints a light grey background and an underline on the first match.
		assertEquals(new Color(212, 212, 212), look(l1, line, first - l1.getLineStartOffset(line), "background"));
		assertTrue(run(l1, line, first - l1.getLineStartOffset(line)).isUnderLine());
		answer("");
		popup(l1, "popup1", "查找");
		answer(null);
		popup(l1, "popup1", "查找");
		// Neither the empty answer nor the cancel changed the highlight count.
		assertEquals(n, m.getHighlightCount());
	}

	// J17: 添加高亮 highlights the keyboard selection, 取得高亮 prints the highlights in the selection,
	// 注销外观 drops findStyle for the selection colours
	@Test
	public void highlightItems() throws Exception {
		l1.select(10, 20);
		popup(l1, "popup1", "添加高亮");
		HighlightManager m = l1.getHighlightManager();
		assertEquals(1, m.getHighlightCount());
		assertEquals("10-20", m.getHighlightForIndex(0).getStt() + "-" + m.getHighlightForIndex(0).getEnd());
		// The range 5-30 encloses the highlight at 10-20, so 取得高亮 prints exactly those ten
		// characters.
		l1.select(5, 30);
		assertEquals(l1.getText(10, 10), popup(l1, "popup1", "取得高亮"));
		l1.select(40, 50);
		// No highlight lies in 40-50, so the item prints the word null.
		assertEquals("null", popup(l1, "popup1", "取得高亮"));
		assertEquals(new Color(212, 212, 212), m.getStyle("findStyle").getBackground());
		popup(l1, "popup1", "注销外观");
		// After 注销外观 findStyle takes its background and text colour from the editor's selection
		// colours.
		assertEquals(l1.getSelectionColor(), m.getStyle("findStyle").getBackground());
		assertEquals(l1.getSelectedTextColor(), m.getStyle("findStyle").getColor());
	}

	// J6, J15: the pages that a link and 回退 load cannot be undone
	@Test
	public void loadedPagesCannotBeUndone() throws Exception {
		showL2();
		// null stands for a 回退 step, so the pages come in the order example2, start page,
		// example1.
		String[] pages = { "example2", null, "example1" };
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null)
				popup(l2, "popup2", "回退");
			else
				follow(pages[i]);
			String text = l2.getText();
			// Ctrl+Z right after each load must leave the text as loaded.
			l2.dispatchEvent(new KeyEvent(l2, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_MASK, KeyEvent.VK_Z, (char) 26));
			assertEquals(text, l2.getText());
		}
		assertEquals(resource("l2Example1.txt"), l2.getText());
	}

	// J10: the popups' fold items; one level dialog; in l2 a collapsed fold's header turns bold and back
	@Test
	public void popupFoldItems() throws Exception {
		DisaplayManager dm = l1.getDisMgr();
		answer("2");
		popup(l1, "popup1", "折叠（Level）");
		assertEquals(1, dialogs);
		assertTrue(dm.isVisibleLine(18) && !dm.isVisibleLine(19));
		answer("2");
		popup(l1, "popup1", "展开（Level）");
		assertTrue(dm.isVisibleLine(19));
		answer("1");
		popup(l1, "popup1", "折叠（Level）");
		assertFalse(dm.isVisibleLine(13));
		popup(l1, "popup1", "展开全部");
		assertTrue(dm.isVisibleLine(13) && dm.isVisibleLine(20));
		// Three dialogs, one for each level item; 展开全部 asks nothing.
		assertEquals(3, dialogs);

		showL2();
		follow("example2");
		l2.setCaretPosition(l2.getLineStartOffset(10));
		popup(l2, "popup2", "折叠光标行");
		assertFalse(l2.getDisMgr().isVisibleLine(10));
		assertTrue(((Font) look(l2, 9, 8, "font")).isBold());
		// Putting the caret inside the hidden line opens the fold again, and the header loses its
		// bold.
		l2.setCaretPosition(l2.getLineStartOffset(10) + 2);
		assertTrue(l2.getDisMgr().isVisibleLine(10));
		assertFalse(((Font) look(l2, 9, 8, "font")).isBold());
	}

	/** The on-states of mark area, line numbers and fold column in l1's and l2's gutters, then the items' icons. */
	private String gutter() throws Exception {
		String s = "";
		for (int k = 1; k <= 2; k++) {
			MarkComponent mc = ((ScrollPane) get(demo, "s" + k)).getMarkComponent();
			// Three digits per gutter, one each for the mark area, line numbers and fold column;
			// "110" means mark area and line numbers on and fold column off.
			s += (mc.isMarkEnable() ? "1" : "0") + (mc.isLineNumberEnable() ? "1" : "0") + (mc.isFoldRangeEnable() ? "1" : "0") + " ";
		}
		for (int i = 0; i < 3; i++)
			s += demo.getJMenuBar().getMenu(0).getItem(i).getIcon() == null ? "0" : "1";
		return s;
	}

	// J11: each 功能设定 item turns its gutter part on and off in both editors, with a check icon while on
	@Test
	public void functionMenuTogglesGutterParts() throws Exception {
		// Items 0, 1 and 2 are clicked twice in turn: the first pass turns each part on, the
		// second turns each off again, so after the fourth click (item 0 again) the state is "011
		// 011 011".
		String[] states = { "100 100 100", "110 110 110", "111 111 111", "011 011 011", "001 001 001", "000 000 000" };
		assertEquals("000 000 000", gutter());
		for (int i = 0; i < states.length; i++) {
			demo.getJMenuBar().getMenu(0).getItem(i % 3).doClick(0);
			assertEquals(states[i], gutter());
		}
	}
}
