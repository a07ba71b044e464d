/*
 * Adapts an Editor to the search TextComponent interface. Queries and buffer edits run on the
 * calling thread, while caret moves, repaint and the out-of-memory status are routed to the AWT
 * event dispatch thread. Replace and compound-edit calls come in begin/end pairs that toggle state
 * on the buffer.
 */
package textComponent.search;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import textComponent.buffer.Buffer;
import textComponent.component.Editor;

/**
 * Editor 代理类,使得TextComponent 的方法能够被安全的调用
 * 涉及界面的操作会被放到AWT dispatch 线程中执行
 */
public class EditorSearchImp implements TextComponent {

	Editor editor = null;

	/**
	 * Captured once from the editor at construction; insert, remove and the replace pair use this
	 * reference, while the compound-edit pair ask the editor for its buffer again on each call.
	 */
	Buffer buffer = null;

	public EditorSearchImp(Editor editor) {
		this.editor = editor;
		buffer = editor.getBuffer();
	}

	/**
	 * Off the dispatch thread the task is only queued and this returns before it runs, so a caller
	 * cannot rely on the caret having moved on return; on that thread it runs at once.
	 */
	private void callMethod(Runnable runnable) {
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(runnable);
		else
			runnable.run();
	}
	
	public int getCaretPosition() {
		return editor.getCaretPosition();
	}

	public int getLineCount() {
		return editor.getLineCount();
	}

	public int getLineEndOffset(int line) throws BadLocationException {
		return editor.getLineEndOffset(line);
	}

	public int getLineOfOffset(int offset) throws BadLocationException {
		return editor.getLineOfOffset(offset);
	}

	public int getLineStartOffset(int line) throws BadLocationException {
		return editor.getLineStartOffset(line);
	}

	public String getLineText(int line) throws BadLocationException {
		return editor.getLineText(line);
	}

	public String getSelectedText() {
		return editor.getSelectedText();
	}

	public int getSelectionEnd() {		
		return editor.getSelectionEnd();
	}

	public int getSelectionStart() {
		return editor.getSelectionStart();
	}

	public String getText(int offset, int len) throws BadLocationException {
		return editor.getText(offset, len);
	}

	public void insert(final int offset, final String str) {
		/**
		 * @TODO	lock()  未锁定??
		 */
		buffer.insert(offset, str, editor.getDefaultStyle());
	}

	public void moveCaretPosition(final int pos) {
		callMethod(new Runnable() {
			public void run() {
				editor.moveCaretPosition(pos);
			}
		});
	}
	public void remove(int offset, int len) {
		buffer.remove(offset, len);
	}

	public void repaint(){
		callMethod(new Runnable(){
			public void run(){
				// Both steps run in one task, so the cache is always invalidated before the
				// repaint is requested.
				editor.getCache().invalidAll();
				editor.repaint();
			}
		});
	}

	
	public void setCaretPosition(final int pos) {
		callMethod(new Runnable(){
			public void run(){
				editor.setCaretPosition(pos);
			}
		});
	}


	/**
	 * Sets the buffer's ignore-edit flag until replaceEnd clears it; without a matching replaceEnd
	 * the flag stays set.
	 */
	public void replaceBegin(){
		buffer.setIgnoreEdit(true);
	}
	
	public void replaceEnd(){
		buffer.setIgnoreEdit(false);
	}

	public void compoundEditBegin(){
		editor.getBuffer().compoundEditBegin();
	}

	public void compoundEditEnd(){
		editor.getBuffer().compoundEditEnd();
	}

	public void setStatusForOutOfMemory() {
		callMethod(new Runnable() {
			public void run() {
				editor.setStatusForOutOfMemory();
			}
		});
	}
}
