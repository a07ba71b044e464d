package textComponent.buffer;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.component.Editor;
import textComponent.component.FoldComponent;
import textComponent.component.MarkComponent;
import textComponent.component.ScrollPane;
import textComponent.event.FoldChangeEvent;
import textComponent.event.FoldChangeListener;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;

/**
 * J10 and J24 folding through DisaplayManager, J30 FoldComponent, J11 the MarkComponent gutter.
 */
public class FoldTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Rule
	public OnEdt edt = new OnEdt();

	/** fold levels 0 1 1 2 2 1 2 1 0 0; folds start at lines 0, 2 and 5 */
	private static final String TEXT = "class A {\n  int a;\n  void f() {\n    x();\n  }\n  /* c\n  d */\n}\nend // {\nz";

	private Editor editor;

	private DisaplayManager dm;

	private JFrame frame = new JFrame();

	private StringBuffer told = new StringBuffer();

	@Before
	public void setUp() {
		editor = new Editor(new Buffer());
		editor.setText(TEXT);
		dm = editor.getDisMgr();
		editor.addFoldChangeListener(new FoldChangeListener() {
			public void foldChanged(FoldChangeEvent e) { told.append(e.getType() + ":" + e.getStart() + "-" + e.getEnd() + " "); }
			public void foldStructureChanged() { told.append("s "); }
		});
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	private void show(JComponent c) {
		frame.getContentPane().add(c);
		frame.setSize(300, 300);
		frame.setVisible(true);
		OnEdt.settle(300);
	}

	/** paints as the repaint manager does, then lays out the size the paint asked for */
	private BufferedImage paint(JComponent c) {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setClip(0, 0, c.getWidth(), c.getHeight());
		c.paint(g);
		frame.validate();
		return img;
	}

	private String visible() {
		String s = "";
		for (int i = 0; i < editor.getLineCount(); i++)
			s += dm.isVisibleLine(i) ? i : "";
		return s;
	}

	private int off(int line) {
		return editor.getBuffer().getLineStartOffset(line);
	}

	private void press(JComponent c, int x, int y, int modifiers) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false));
	}

	@Test
	public void levelsFromBracesAndBlockComments() {
		Buffer b = editor.getBuffer();
		int[] levels = { 0, 1, 1, 2, 2, 1, 2, 1, 0, 0 };
		for (int i = 0; i < levels.length; i++)
			assertEquals("line " + i, levels[i], b.getFoldLevel(i));
		assertTrue(b.isFoldStart(0) && b.isFoldStart(2) && b.isFoldStart(5));
		assertFalse(b.isFoldStart(1) || b.isFoldStart(8) || b.isFoldStart(9));
		editor.insert(off(8), "{");
		assertEquals(1, b.getFoldLevel(9));
	}

	/** the popup's 折叠光标行, 折叠/展开（Level）, 展开全部, and the caret opening hidden text */
	@Test
	public void popupFoldingAndCaretIntoHiddenText() {
		editor.setCaretPosition(off(3) + 2);
		dm.collapseFold(editor.getCaretLine());
		assertEquals("01256789", visible());
		assertEquals(off(3) - 1, editor.getCaretPosition());
		editor.setCaretPosition(off(4) + 1);
		assertEquals("0123456789", visible());

		dm.collapseFolds(2);
		assertEquals("0125789", visible());
		assertEquals(7 * editor.getLineHeight(), editor.getTextHeight());
		dm.expandFolds(2);
		assertEquals("0123456789", visible());
		dm.collapseFolds(1);
		assertEquals("089", visible());
		dm.expandAllFolds();
		assertEquals("0123456789", visible());
		dm.collapseFolds(0);
		dm.collapseFold(9);
		assertEquals("0123456789", visible());
	}

	@Test
	public void visibleLineStepsRangesAndListeners() {
		dm.collapseFold(0);
		assertEquals(8, dm.getNextVisibleLine(0));
		assertEquals(-1, dm.getNextVisibleLine(9));
		assertEquals(-1, dm.getPreviousVisibleLine(0));
		assertEquals(8, dm.getNextVisibleLine(4));
		assertEquals(0, dm.getPreviousVisibleLine(4));
		assertArrayEquals(new int[] { 1, 7 }, dm.getFoldRange(3));
		assertArrayEquals(new int[] { 0, 0 }, dm.getFoldRange(0));
		assertArrayEquals(new int[] { 8, 9 }, dm.getFoldRange(9));
		dm.expandFold(3);
		assertEquals("0123456789", visible());
		dm.collapseFold(2);
		dm.expandFold(2);
		dm.collapseFolds(2);
		dm.expandFolds(2);
		dm.expandAllFolds();
		dm.expandFold(1);
		assertEquals("0:1-7 1:1-7 0:3-4 1:3-4 s s s ", told.toString());
		try {
			dm.getNextVisibleLine(10);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	/** a collapsed fold keeps its place while lines are inserted and removed around it */
	@Test
	public void collapsedFoldFollowsEdits() {
		dm.collapseFold(2);
		editor.insert(0, "x\n");
		assertEquals("0123678910", visible());
		assertEquals(6, dm.getNextVisibleLine(3));
		assertEquals(9, editor.getScreenLineCount());
		editor.remove(off(2), off(3) - off(2));
		assertEquals("01256789", visible());
		editor.insert(off(9), "y\n");
		assertEquals("0125678910", visible());
		assertEquals(9, editor.getScreenLineCount());
		// Enter at the end of the collapsed fold's first line opens the fold
		editor.setCaretPosition(off(3) - 1);
		editor.insertString("\n", null);
		assertEquals("01234567891011", visible());
		assertEquals(12, editor.getScreenLineCount());
	}

	/** J30: a fold gutter on its own paints an icon on fold starts, a press toggles the fold, a rest shows its tip */
	@Test
	public void foldComponentPaintsIconsAndTogglesOnPress() throws Exception {
		FoldComponent fc = new FoldComponent(editor);
		JPanel p = new JPanel(new BorderLayout());
		p.add(editor);
		p.add(fc, BorderLayout.WEST);
		show(p);
		paint(fc);
		assertEquals(new ImageIcon(FoldComponent.class.getResource("image/open.gif")).getIconWidth() + 2, fc.getWidth());
		int h = editor.getLineHeight();
		BufferedImage open = paint(fc);
		assertEquals("02", iconRows(open, h));
		press(fc, 3, 2, InputEvent.BUTTON1_MASK);
		assertEquals("089", visible());
		BufferedImage closed = paint(fc);
		assertEquals("0", iconRows(closed, h));
		assertFalse(Arrays.equals(open.getRGB(0, 0, 9, h, null, 0, 9), closed.getRGB(0, 0, 9, h, null, 0, 9)));
		fc.dispatchEvent(new MouseEvent(fc, MouseEvent.MOUSE_MOVED, 0, 0, 3, 2, 0, false));
		OnEdt.settle(700);
		Field tipEditor = FoldComponent.class.getDeclaredField("tipEditor");
		tipEditor.setAccessible(true);
		Editor tip = (Editor) tipEditor.get(fc);
		assertTrue(tip.isShowing());
		assertEquals(8 * h, tip.getHeight()); // lines 0 to 7
		assertEquals(editor.getFontMetrics(editor.getFont()).stringWidth("  void f() {") + 5, tip.getWidth(), 1);
		press(fc, 3, h + 2, InputEvent.BUTTON1_MASK);
		assertEquals("089", visible());
		press(fc, 3, 2, InputEvent.BUTTON1_MASK);
		assertEquals("0123456789", visible());
		assertFalse(tip.isShowing());
		// after the taller tip, the short tip near the text's end starts at its own fold line
		press(fc, 3, 5 * h + 2, InputEvent.BUTTON1_MASK);
		fc.dispatchEvent(new MouseEvent(fc, MouseEvent.MOUSE_MOVED, 0, 0, 3, 5 * h + 2, 0, false));
		OnEdt.settle(700);
		assertEquals(5, tip.getFirstScreenLine());
	}

	/** the fold icon is painted on the collapsed line, also when the line is no taller than it */
	@Test
	public void foldIconOnItsLineInTheEditor() {
		editor.setFont(new Font("Monospaced", Font.PLAIN, 4));
		show(editor);
		int h = editor.getLineHeight();
		assertTrue(h <= 8);
		dm.collapseFold(2);
		BufferedImage img = paint(editor);
		// the first row holding the icon's dark grey
		int y = 0;
		search: for (; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) == 0x494949)
					break search;
		assertEquals(2 * h, y);
	}

	/** the rows, of the first four, where something other than white is painted */
	private static String iconRows(BufferedImage img, int h) {
		String rows = "";
		for (int i = 0; i < 4 * h; i++)
			for (int x = 0; x < img.getWidth() - 1; x++)
				if ((img.getRGB(x, i) & 0xffffff) != 0xffffff && !rows.endsWith("" + i / h)) {
					rows += i / h;
					break;
				}
		return rows;
	}

	/** J11: each area widens the gutter after a paint; a plain button-1 press in the fold column toggles, a rest shows its tip */
	@Test
	public void markComponentAreasAndFoldClick() throws Exception {
		ScrollPane sp = new ScrollPane(editor);
		MarkComponent mc = new MarkComponent(new DefaultMarkManager(editor), editor);
		sp.addMarkComponent(mc);
		show(sp);
		FontMetrics fm = mc.getFontMetrics(editor.getFont());
		int lines = Math.max(fm.stringWidth("100"), fm.stringWidth("10"));
		paint(mc);
		assertEquals(1, mc.getPreferredSize().width);
		mc.setMarkEnable(true);
		paint(mc);
		assertEquals(20, mc.getPreferredSize().width);
		mc.setLineNumberEnable(true);
		paint(mc);
		assertEquals(20 + lines + 5, mc.getPreferredSize().width);
		mc.setFoldRangeEnable(true);
		paint(mc);
		assertEquals(20 + lines + 11, mc.getPreferredSize().width);
		mc.setMarkEnable(false);
		paint(mc);
		assertEquals(lines + 11, mc.getWidth());

		int h = editor.getLineHeight();
		press(mc, lines - 2, 2, InputEvent.BUTTON1_MASK);
		press(mc, lines + 3, 2, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
		assertEquals("0123456789", visible());
		press(mc, lines + 3, 2 * h + 2, InputEvent.BUTTON1_MASK);
		assertEquals("01256789", visible());
		press(mc, lines + 3, 2 * h + 2, InputEvent.BUTTON1_MASK);
		assertEquals("0123456789", visible());
		// a rest shows the tip; after the taller tip of line 0, line 5's tip starts at line 5
		mc.setFoldTipEnable(true);
		Field tipEditor = MarkComponent.class.getDeclaredField("tipEditor");
		tipEditor.setAccessible(true);
		Editor tip = (Editor) tipEditor.get(mc);
		press(mc, lines + 3, 2, InputEvent.BUTTON1_MASK);
		OnEdt.settle(700);
		assertEquals(8 * h, tip.getHeight());
		press(mc, lines + 3, 2, InputEvent.BUTTON1_MASK);
		press(mc, lines + 3, 5 * h + 2, InputEvent.BUTTON1_MASK);
		OnEdt.settle(700);
		assertEquals(5, tip.getFirstScreenLine());
		press(mc, lines + 3, 5 * h + 2, InputEvent.BUTTON1_MASK);
		mc.setFoldRangeEnable(false);
		press(mc, lines + 3, 2 * h + 2, InputEvent.BUTTON1_MASK);
		assertEquals("0123456789", visible());
	}
}
