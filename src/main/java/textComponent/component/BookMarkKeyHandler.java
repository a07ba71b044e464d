/*
 * Turns digit keys, from either the main row or the numeric pad, into bookmark actions on a
 * DefaultMarkManager. Ctrl with a digit adds a bookmark of that digit's type at the caret line,
 * and Alt with a digit moves the caret to the line holding that type's bookmark. Each digit has
 * its own type value, a single bit, so the ten bookmarks stay distinct.
 */
package textComponent.component;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import textComponent.buffer.DefaultMarkManager;
import textComponent.buffer.MarkInfo;

/**
 * Bookmark key handler.
 */
public class BookMarkKeyHandler extends KeyAdapter {

    private DefaultMarkManager mgr;

    /**
     * Initialize the instance.
     * @param mgr The MarkManager
     */
    public BookMarkKeyHandler(DefaultMarkManager mgr) {
        this.mgr = mgr;
    }

    /**
     * Triggered when the key pressed.
     * @param e Key event.
     */
    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();
        // Any key other than 0-9 or numpad 0-9 is ignored here.
        if (!(code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9
                || code >= KeyEvent.VK_NUMPAD0
                && code <= KeyEvent.VK_NUMPAD9)) {
            return;
        }

        // The modifiers must equal exactly one mask, so Ctrl+Shift+digit or Ctrl+Alt+digit matches
        // no case and does nothing.
        switch (e.getModifiers()) {
            case InputEvent.CTRL_MASK :
                short type = getBookMarkTypeFromNumber(code);
                // Only digit keys reach this point and every digit has a type, so the -1 branch is
                // never taken here.
                if (type != -1) {
                    int line = mgr.getEditor().getCaret().getLine();
                    mgr.addMark(new MarkInfo(line, type), true);
                }
                break;
            case InputEvent.ALT_MASK :
                // A negative line means no bookmark of this type exists, and the caret is left
                // where it is.
                int line = mgr.getBookMarkLine(
                        getBookMarkTypeFromNumber(code));
                if (line >= 0) {
                    mgr.setCaretToLine(line);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Digit d maps to DefaultMarkManager.BOOKMARKd (4 << d); any other code gives -1.
     */
    private short getBookMarkTypeFromNumber(int code) {
        short type = -1;
        switch (code) {
            case KeyEvent.VK_0 :
            case KeyEvent.VK_NUMPAD0 :
                type = DefaultMarkManager.BOOKMARK0;
                break;
            case KeyEvent.VK_1 :
            case KeyEvent.VK_NUMPAD1 :
                type = DefaultMarkManager.BOOKMARK1;
                break;
            case KeyEvent.VK_2 :
            case KeyEvent.VK_NUMPAD2 :
                type = DefaultMarkManager.BOOKMARK2;
                break;
            case KeyEvent.VK_3 :
            case KeyEvent.VK_NUMPAD3 :
                type = DefaultMarkManager.BOOKMARK3;
                break;
            case KeyEvent.VK_4 :
            case KeyEvent.VK_NUMPAD4 :
                type = DefaultMarkManager.BOOKMARK4;
                break;
            case KeyEvent.VK_5 :
            case KeyEvent.VK_NUMPAD5 :
                type = DefaultMarkManager.BOOKMARK5;
                break;
            case KeyEvent.VK_6 :
            case KeyEvent.VK_NUMPAD6 :
                type = DefaultMarkManager.BOOKMARK6;
                break;
            case KeyEvent.VK_7 :
            case KeyEvent.VK_NUMPAD7 :
                type = DefaultMarkManager.BOOKMARK7;
                break;
            case KeyEvent.VK_8 :
            case KeyEvent.VK_NUMPAD8 :
                type = DefaultMarkManager.BOOKMARK8;
                break;
            case KeyEvent.VK_9 :
            case KeyEvent.VK_NUMPAD9 :
                type = DefaultMarkManager.BOOKMARK9;
                break;
            default :
                break;
        }
        return type;
    }
}
