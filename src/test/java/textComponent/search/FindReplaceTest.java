/*
 * Tests find and replace through a FindReplaceProcess that wraps an EditorSearchImp over a live
 * Editor, each test starting from a fresh editor holding TEXT. find starts from the caret and
 * leaves its hit selected, and findNext goes on from there. replace first only selects a hit, then
 * replaces the selected hit on the next call. Results are read from returned offsets or status
 * flags, the selection, the text and the undo history.
 */
package textComponent.search;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import textComponent.buffer.Buffer;
import textComponent.buffer.OnEdt;
import textComponent.component.Editor;
import textComponent.log.DebugTracer;
import textComponent.log.DefaultTraceImp;

/**
 * J20: FindReplaceProcess over EditorSearchImp.
 */
public class FindReplaceTest {
	static {
		((DefaultTraceImp) DebugTracer.getTraceObj()).setScreenMode(true);
	}

	@Rule
	public OnEdt edt = new OnEdt();

	/** "cat" at 2, "Cat" at 7, "cat"alog at 15, "cat" at 26, "CAT" at 35 */
	private static final String TEXT = "a cat, Cat and catalog\nno cat here\nCAT end";

	private Editor editor;

	private FindReplaceProcess p;

	@Before
	public void setUp() {
		editor = new Editor(new Buffer());
		editor.setText(TEXT);
		// The undo tests below step back through up to three replace edits and expect the original
		// TEXT again.
		editor.setUndoLimit(100);
		editor.setCaretPosition(0);
		p = new FindReplaceProcess(new EditorSearchImp(editor));
	}

	/** the hits of find and then findNext until nothing is found */
	private String hits(FindCondition c) {
		String s = "" + p.find(c);
		int at;
		// Each hit must leave exactly the search text selected: for "cat" found at 26, the
		// selection is 26 to 29.
		while ((at = p.findNext()) != FindReplaceProcess.NOT_FOUND) {
			s += " " + at;
			assertEquals(at, editor.getSelectionStart());
			assertEquals(c.getSearchFor().length(), editor.getSelectionEnd() - at);
		}
		return s;
	}

	@Test
	public void findDownUpCaseWholeWordRegexAndInRange() throws Exception {
		assertEquals("2 7 15 26 35", hits(new FindCondition("cat", true, false, false)));
		editor.setCaretPosition(0);
		// The third argument matches case, so "Cat" at 7 and "CAT" at 35 drop out while "cat"alog
		// at 15 stays.
		assertEquals("2 15 26", hits(new FindCondition("cat", true, true, false)));
		editor.setCaretPosition(0);
		// The fourth argument asks for whole words, so only catalog at 15 drops out.
		assertEquals("2 7 26 35", hits(new FindCondition("cat", true, false, true)));
		editor.setCaretPosition(TEXT.length());
		// With the second argument false the search goes up from the caret at the end, giving the
		// same hits in reverse order.
		assertEquals("35 26 15 7 2", hits(new FindCondition("cat", false, false, false)));
		editor.setCaretPosition(TEXT.length());
		assertEquals("35 26 7 2", hits(new FindCondition("CAT", false, false, true)));

		editor.setCaretPosition(0);
		// With the regex flag set, "c[a-z]+g" selects catalog, from 15 to 22.
		assertEquals(15, p.find(new FindCondition("c[a-z]+g", true, true, false, true, false, -1)));
		assertEquals(22, editor.getSelectionEnd());
		// A malformed pattern yields -1 rather than an exception.
		assertEquals(-1, p.find(new FindCondition("c[", true, true, false, true, false, -1)));
		assertEquals("catalog", new EditorSearchImp(editor).getText(15, 7));
		// The range starts after the hit at 2, so the first hit is "Cat" at 7.
		assertEquals(7, p.findInRange(new FindCondition("cat", true, false, false), 3, 20));
		// catalog starts before 16, and the "cat" at 26 would run past the range end.
		assertEquals(-1, p.findInRange(new FindCondition("cat", true, true, false), 16, 26));
		assertEquals(-1, p.findInRange(new FindCondition("cat", true, false, false), 20, 20));
		assertEquals(-1, p.find(new FindCondition("", true)));
	}

	/** conditions whose texts were never set compare and hash */
	@Test
	public void conditionsWithoutTextsCompareAndHash() {
		assertEquals(new ReplaceCondition(), new ReplaceCondition());
		assertEquals(new ReplaceCondition().hashCode(), new ReplaceCondition().hashCode());
		assertEquals(new FindCondition().hashCode(), new FindCondition().hashCode());
		assertFalse(new ReplaceCondition().equals(new ReplaceCondition("cat", "dog", false, true, false, false)));
		assertFalse(new ReplaceCondition("cat", null, false, true, false, false)
				.equals(new ReplaceCondition("cat", "dog", false, true, false, false)));
	}

	/** going up, a whole word just before a hit that is not one is still found */
	@Test
	public void wholeWordUpPastAPartHit() {
		editor.setText("a cat catx");
		// The part hit "catx" nearer the caret must not stop the upward search from reaching the
		// whole word.
		assertEquals(2, p.find(new FindCondition("cat", false, false, true)));
		editor.setText("cat\ncatx");
		assertEquals(0, p.find(new FindCondition("cat", false, false, true)));
	}

	/** from the loop point 20 down to the end, then from the top back to the loop point */
	@Test
	public void loopSearchGoesRoundOnce() {
		editor.setCaretPosition(20);
		// The sixth argument turns looping on, and the seventh is the loop point. Going down from
		// 20 gives 26 and 35, then wraps to 2, 7 and 15. catalog at 15 comes last even with loop
		// point 16.
		assertEquals("26 35 2 7 15", hits(new FindCondition("cat", true, false, false, false, true, 20)));
		editor.setCaretPosition(16);
		assertEquals("26 35 2 7 15", hits(new FindCondition("cat", true, false, false, false, true, 16)));
		editor.setCaretPosition(20);
		assertEquals("15 7 2 35 26", hits(new FindCondition("cat", false, false, false, false, true, 20)));
	}

	@Test
	public void replaceSelectsThenReplacesEachUndoneAsOneStep() {
		// The arguments are search text, replacement, in selection, down, match case and whole
		// word, as the replaceAll test bears out.
		ReplaceCondition c = new ReplaceCondition("cat", "tiger", false, true, false, false);
		assertEquals(FindReplaceProcess.FOUND, p.replace(c));
		assertEquals(TEXT, editor.getText());
		assertEquals(2, editor.getSelectionStart());
		// "tiger" is two characters longer than "cat", so the next hit, "Cat", moves from 7 to 9
		// and stays selected from 9 to 12.
		assertEquals(FindReplaceProcess.FOUND | FindReplaceProcess.REPLACE, p.replace(c));
		assertEquals("a tiger, Cat and catalog", editor.getBuffer().getLineText(0));
		assertEquals(9, editor.getSelectionStart());
		assertEquals(12, editor.getSelectionEnd());
		editor.setCaretPosition(0);
		assertEquals(FindReplaceProcess.FOUND, p.replace(c));
		assertEquals(9, editor.getSelectionStart());
		assertEquals("a tiger, Cat and catalog", editor.getBuffer().getLineText(0));
		// One undo restores TEXT and leaves nothing to undo, so the replace was a single step.
		editor.undo();
		assertEquals(TEXT, editor.getText());
		assertFalse(editor.canUndo());

		editor.select(7, 10);
		assertEquals(FindReplaceProcess.FOUND | FindReplaceProcess.REPLACE, p.replaceInRange(c, 7, 20));
		assertEquals("a cat, tiger and catalog", editor.getBuffer().getLineText(0));
		assertEquals(17, editor.getSelectionStart());
		// This replaces catalog's "cat" but finds no further hit before 21, so only REPLACE is
		// returned.
		assertEquals(FindReplaceProcess.REPLACE, p.replaceInRange(c, 17, 21));
		assertEquals(FindReplaceProcess.NOT_FOUND_IN_REPLACE, p.replaceInRange(c, 17, 21));

		ReplaceCondition up = new ReplaceCondition("cat", "X", false, false, true, false);
		editor.select(30, 33);
		assertEquals(FindReplaceProcess.FOUND | FindReplaceProcess.REPLACE, p.replace(up));
		assertEquals("no X here", editor.getBuffer().getLineText(1));
		assertEquals(2, editor.getSelectionStart());
		editor.undo();
		editor.undo();
		editor.undo();
		assertEquals(TEXT, editor.getText());
	}

	@Test
	public void replaceAllInTextAndInSelection() {
		assertEquals(1, p.replaceAll(new ReplaceCondition("cat", "dog", false, true, false, false)));
		assertEquals("a dog, dog and dogalog\nno dog here\ndog end", editor.getText());
		editor.undo();
		assertEquals(TEXT, editor.getText());
		p.replaceAll(new ReplaceCondition("cat", "lion", false, true, true, true));
		assertEquals("a lion, Cat and catalog\nno lion here\nCAT end", editor.getText());
		editor.undo();
		editor.select(5, 27);
		// With the in-selection flag set, only hits between 5 and 27 are replaced.
		p.replaceAll(new ReplaceCondition("CAT", "dog", true, true, false, false));
		assertEquals("a cat, dog and dogalog\nno cat here\nCAT end", editor.getText());
		editor.undo();
		assertEquals(TEXT, editor.getText());
		assertEquals(0, p.replaceAll(new ReplaceCondition("cat", null, false, true, false, false)));

		editor.setText("Cat Catalog");
		// Case is ignored but whole words are required, so "Cat" is replaced and "Catalog" is not.
		p.replaceAll(new ReplaceCondition("cat", "dog", false, true, false, true));
		assertEquals("dog Catalog", editor.getText());
	}
}
