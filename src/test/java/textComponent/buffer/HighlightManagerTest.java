/*
 * Exercises an editor's HighlightManager over "one two\nthree four\nfive", 23 characters whose
 * lines start at 0, 8 and 19. setUp counts every highlightChanged call in told, so tests can check
 * how many changes were reported. all and str print the highlights as sorted "start-end" pairs, or
 * "null" when a query finds none.
 */
package textComponent.buffer;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.bean.Highlight;
import textComponent.component.Editor;
import textComponent.event.HighlightListener;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;
import textComponent.painter.CharacterStyle;
import textComponent.painter.Chunk;

/**
 * J22: the highlights of an editor.
 */
public class HighlightManagerTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Rule
	public OnEdt edt = new OnEdt();

	private Editor e;

	private HighlightManager m;

	private int told;

	@Before
	public void setUp() {
		e = new Editor(new Buffer());
		e.setText("one two\nthree four\nfive");
		m = e.getHighlightManager();
		m.addHighlightListener(new HighlightListener() {
			public void highlightChanged() {
				told++;
			}
		});
	}

	private static String str(Highlight[] hs) {
		if (hs == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hs.length; i++)
			sb.append(hs[i].getStt()).append('-').append(hs[i].getEnd()).append(' ');
		return sb.toString().trim();
	}

	private String all() {
		Highlight[] hs = new Highlight[m.getHighlightCount()];
		for (int i = 0; i < hs.length; i++)
			hs[i] = m.getHighlightForIndex(i);
		return str(hs);
	}

	// J22: add, set and clear; per line and per range queries; listeners told of each change; named
	// styles, and the selection-coloured default for no name or an unknown one
	@Test
	public void addSetClearAndQuery() {
		m.addHighlight(new Highlight(0, 3));
		m.addHighlights(new Highlight[] { new Highlight(14, 18), null, new Highlight(8, 13) });
		m.addHighlight(null);
		m.addHighlights(null);
		// Only two calls changed anything: the null entry inside the array is skipped, and a null
		// highlight or a null array reports nothing.
		assertEquals(2, told);
		assertEquals("0-3 8-13 14-18", all());
		assertEquals("0-3", str(m.getHighlight(0)));
		assertEquals("8-13 14-18", str(m.getHighlight(1)));
		assertEquals("null", str(m.getHighlight(2)));
		assertEquals("0-3 8-13", str(m.getHighlights(2, 7)));
		// The range 3..8 only touches 0-3 and 8-13 at their ends, so nothing overlaps and the
		// query gives null, while 2..9 catches both.
		assertEquals("null", str(m.getHighlights(3, 5)));
		m.setHighlight(new Highlight(4, 7));
		assertEquals("4-7", all());
		m.setHighlights(new Highlight[] { new Highlight(19, 23), new Highlight(0, 2) });
		assertEquals("0-2 19-23", all());
		m.clearAllHighlights();
		assertEquals(0, m.getHighlightCount());
		m.setHighlights(new Highlight[] { new Highlight(0, 2) });
		m.setHighlight(null);
		assertEquals(0, m.getHighlightCount());
		// The two sets, the clear, the third set and setHighlight(null), which empties the list,
		// add five changes to the first two.
		assertEquals(7, told);
		CharacterStyle def = m.getStyle(null), find = new CharacterStyle();
		assertEquals(e.getSelectionColor(), def.getBackground());
		assertEquals(e.getSelectedTextColor(), def.getColor());
		m.registerHighlightStyle("find", find);
		assertSame(find, m.getStyle("find"));
		m.unRegisterHighlightStyle("find");
		// An unregistered name gets the same default style object as no name.
		assertSame(def, m.getStyle("find"));
	}

	// a new highlight replaces those it overlaps and the rest stay sorted; bad arguments throw
	@Test
	public void overlapsAndBadArguments() {
		m.addHighlights(new Highlight[] { new Highlight(10, 15), new Highlight(0, 5), new Highlight(20, 22) });
		m.addHighlight(new Highlight(7, 8));
		assertEquals("0-5 7-8 10-15 20-22", all());
		m.addHighlight(new Highlight(3, 12));
		// 3-12 overlaps 0-5, 7-8 and 10-15, so all three are dropped and the new highlight takes
		// their place.
		assertEquals("3-12 20-22", all());
		Highlight[] bad = { new Highlight(-1, 2), new Highlight(20, 24) };
		for (int i = 0; i < bad.length; i++) {
			try {
				m.addHighlight(bad[i]);
				fail();
			} catch (IllegalArgumentException ex) {
			}
		}
		// Zero length, a negative start, and 20+4 past the length 23 are each rejected.
		int[][] ranges = { { 0, 0 }, { -1, 3 }, { 20, 4 } };
		for (int i = 0; i < ranges.length; i++) {
			try {
				m.getHighlights(ranges[i][0], ranges[i][1]);
				fail();
			} catch (IllegalArgumentException ex) {
			}
		}
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0)
					m.getHighlight(3);
				else if (i == 1)
					m.getHighlightForIndex(2);
				else
					m.registerHighlightStyle("x", null);
				fail();
			} catch (IllegalArgumentException ex) {
			}
		}
		// The rejected calls left the list as it was.
		assertEquals("3-12 20-22", all());
	}

	// J22: highlights move with inserts and removals, vanish with their text, and are painted there
	@Test
	public void highlightsFollowEdits() throws Exception {
		m.addHighlights(new Highlight[] { new Highlight(4, 7), new Highlight(8, 13), new Highlight(19, 23) });
		e.insert(0, "xx");
		assertEquals("6-9 10-15 21-25", all());
		e.insert(6, "y"); // at a start: moved along
		e.insert(12, "zz"); // inside: longer
		e.insert(18, "w"); // at an end: not longer
		// Inserting at a start pushes 6-9 along to 7-10, inserting inside widens 11-16 to 11-18,
		// and inserting at its end (18) only moves the later 24-28 to 25-29.
		assertEquals("7-10 11-18 25-29", all());
		assertEquals("two", e.getText(7, 3));
		Chunk c = e.getCache().getLineStyle(0);
		assertEquals(7, Chunk.xToChunk(Chunk.offsetToX(8, c), c).getOffset());
		e.remove(5, 4); // over a start
		// Removing 5..8 cuts the start of 7-10, leaving its one remaining character, now at 5.
		assertEquals("5-6 7-14 21-25", all());
		e.remove(21, 4); // all of one
		assertEquals("5-6 7-14", all());
		e.remove(12, 4); // over an end
		assertEquals("5-6 7-12", all());
		e.setText("");
		assertEquals(0, m.getHighlightCount());
	}
}
