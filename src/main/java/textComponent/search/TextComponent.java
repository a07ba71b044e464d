/*
 * Declares what the find-and-replace code needs from the text it works on: line and offset
 * lookups, a line's text, the caret and selection, inserts and removals, repainting, and begin and
 * end calls around a replace and around a compound edit.
 */
package textComponent.search;

import javax.swing.text.BadLocationException;

/**
 * The text that FindReplaceProcess searches and replaces in.
 */
public interface TextComponent {
	public int getCaretPosition();

	public int getLineCount();

	public int getLineEndOffset(int line) throws BadLocationException;

	public int getLineOfOffset(int offset) throws BadLocationException;

	public int getLineStartOffset(int line) throws BadLocationException;

	public String getLineText(int line) throws BadLocationException;

	public int getSelectionStart();

	public int getSelectionEnd();

	public void insert(int offset, String str);

	public void remove(int offset, int len);

	public void setCaretPosition(int pos);

	public void moveCaretPosition(int pos);

	public void repaint();

	public void replaceBegin();

	public void replaceEnd();

	public void compoundEditBegin();

	public void compoundEditEnd();

	public void setStatusForOutOfMemory();
}
