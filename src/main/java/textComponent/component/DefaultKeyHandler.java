/*
 * Handles the editor's keyboard input. KEY_PRESSED events run editing and navigation commands
 * directly, KEY_TYPED events insert the typed character with the current style, and KEY_RELEASED
 * resets the state. The isKeyPressedTreat flag carries from the press to the typed event, so a key
 * already run as a command, or Backspace, Delete or Escape, never inserts its character as well.
 * Unmodified keys edit and move, Shift keys move through shiftControl, and Ctrl keys do word and
 * document moves, clipboard work, select all, undo and redo.
 */
package textComponent.component;

import java.awt.event.KeyEvent;

import textComponent.painter.CharacterStyle;
import textComponent.util.SafeUtil;

/**
 * This is the default key handler except for the bookmark.
 */
public class DefaultKeyHandler extends KeyHandler {

    private Editor editor = null;
    /**
     * Set only while a command is dispatched; a press that arrives during that time is marked
     * handled but its command is not run.
     */
    private boolean controlTreat = false;

    /**
     * To treat the inputing character.
     */
    private boolean isKeyPressedTreat = false;
    /**
     * Passed with every typed character and with Tab; it stays null until setStyle is called.
     */
    private CharacterStyle style;

    /**
     * Get the char attributes.
     * @return CharacterStyle
     */
    public CharacterStyle getStyle() {
        return style;
    }

    /**
     * Set the char attributes.
     * @param style CharacterStyle
     */
    public void setStyle(CharacterStyle style) {
        this.style = style;
    }

    /**
     * Initialize the Editor.
     * @param editor The Editor to handle.
     */
    public DefaultKeyHandler(Editor editor) {
        this.editor = editor;
    }

    /**
     * The key event handle method.
     * @param e The KeyEvent.
     */
    protected void processKeyEvent(KeyEvent e) {
        // key pressed
        int id = e.getID();
        int modify = e.getModifiers();

        if (id == KeyEvent.KEY_PRESSED) {
            int code = e.getKeyCode();
            // whether a key pressed treated.
            isKeyPressedTreat = isInvalidCode(code);

            if (isControl(modify, code)) {
                isKeyPressedTreat = true;
                if (!controlTreat) {
                    controlTreat = true;
                    // The switch needs the modifiers to match exactly, which isControl already
                    // requires; Ctrl+Shift+Left, for example, is not a command and runs nothing.
                    switch (modify) {
                        case KeyEvent.CTRL_MASK:
                            ctrlControl(code);
                            break;
                        case 0:
                            onlyControl(code);
                            break;
                        case KeyEvent.SHIFT_MASK:
                            shiftControl(code);
                            break;
                        default:
                            break;
                    }
                    controlTreat = false;
                }
            }

            // A handled press only shows the caret; the flag stays true until release, so the
            // following typed character is dropped.
            if (isKeyPressedTreat) {
                this.editor.showCaret();
                return;
            }
        } else if (id == KeyEvent.KEY_TYPED) {
            char ch = e.getKeyChar();
            // filter control codes. so that control won't add to the buffer
            // since the key pressed methode already handled.
            if (!isKeyPressedTreat) {
                // True only when the modifiers are none or Shift alone, so Shift+a inserts 'A'
                // while Ctrl or Alt combinations never insert text.
                if ((modify | KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK) {
                    // Characters 1 to 9 are refused, which includes backspace (8) and tab (9); Tab
                    // is inserted by onlyControl on the press instead.
                    if (!isInvalidChar(ch)) {
                        SafeUtil.insertString(editor, String.valueOf(ch),
                                this.style);
                        this.editor.showCaret();
                        return;
                    }
                }
            }
        } else if (id == KeyEvent.KEY_RELEASED) {
            // Clearing the flag on release lets the next typed character through.
            isKeyPressedTreat = false;
        }
    }

    /**
     * To check whether the key stroke is a editor action shortcut.
     * @param modify The modify key code like the CTRL_MASK.
     * @param code The actual key code like the VK_BACKSPACE.
     * @return boolean Returns true if the key stroke is a editor action
     *                 shortcut else false.
     */
    private boolean isControl(int modify, int code) {
        // Defines which key combinations are commands and must stay in step with shiftControl,
        // ctrlControl and onlyControl: a combination listed here but not handled there is
        // swallowed without any action.
        switch (modify) {
            case KeyEvent.CTRL_MASK:
                switch (code) {
                    case KeyEvent.VK_HOME:
                    case KeyEvent.VK_END:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_PAGE_UP:
                    case KeyEvent.VK_PAGE_DOWN:
                    case KeyEvent.VK_X:
                    case KeyEvent.VK_V:
                    case KeyEvent.VK_C:
                    case KeyEvent.VK_A:
                    case KeyEvent.VK_Z:
                    case KeyEvent.VK_Y:
                        return true;
                    default:
                        return false;
                }
            case 0:
                switch (code) {
                    case KeyEvent.VK_BACK_SPACE:
                    case KeyEvent.VK_DELETE:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                    case KeyEvent.VK_HOME:
                    case KeyEvent.VK_END:
                    case KeyEvent.VK_PAGE_DOWN:
                    case KeyEvent.VK_PAGE_UP:
                    case KeyEvent.VK_TAB:
                        return true;
                    default:
                        return false;
                }
            case KeyEvent.SHIFT_MASK:
                switch (code) {
                    case KeyEvent.VK_HOME:
                    case KeyEvent.VK_END:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_PAGE_UP:
                    case KeyEvent.VK_PAGE_DOWN:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Mirrors the unmodified moves but passes true as the second argument; Page Up uses 1 and Page
     * Down 4, the same bit values the mouse handlers use for up and down.
     */
    private boolean shiftControl(int code) {
        switch (code) {
            case KeyEvent.VK_LEFT:
                this.editor.moveLeft(true, true);
                break;
            case KeyEvent.VK_RIGHT:
                this.editor.moveRight(true, true);
                break;
            case KeyEvent.VK_UP:
                this.editor.moveUp(true, true);
                break;
            case KeyEvent.VK_DOWN:
                this.editor.moveDown(true, true);
                break;
            case KeyEvent.VK_PAGE_UP:
                this.editor.movePage(Editor.UP, true);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                this.editor.movePage(Editor.DOWN, true);
                break;
            case KeyEvent.VK_HOME:
                this.editor.moveToLineStart(true);
                break;
            case KeyEvent.VK_END:
                this.editor.moveToLineEnd(true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Word moves pass 16 for right and 8 for left; clipboard, undo and redo go through SafeUtil,
     * and the boolean result is not used by processKeyEvent.
     */
    private boolean ctrlControl(int code) {
        switch (code) {
            case KeyEvent.VK_HOME:
                this.editor.moveToTxtStart(false);
                break;
            case KeyEvent.VK_END:
                this.editor.moveToTxtEnd(false);
                break;
            case KeyEvent.VK_RIGHT:
                this.editor.moveWord(Editor.RIGHT);
                break;
            case KeyEvent.VK_LEFT:
                this.editor.moveWord(Editor.LEFT);
                break;
            case KeyEvent.VK_X:
                SafeUtil.cut(this.editor);
                break;
            case KeyEvent.VK_V:
                SafeUtil.paste(this.editor);
                break;
            case KeyEvent.VK_C:
                SafeUtil.copy(this.editor);
                break;
            case KeyEvent.VK_A:
                this.editor.selectAll();
                break;
            case KeyEvent.VK_Z:
                SafeUtil.undo(this.editor);
                break;
            case KeyEvent.VK_Y:
                SafeUtil.redo(this.editor);
                break;
            default:
                return false;
        }
        return true;
    }

    private boolean onlyControl(int code) {
        switch (code) {
            case KeyEvent.VK_BACK_SPACE:
                SafeUtil.backSpace(this.editor);
                break;
            case KeyEvent.VK_DELETE:
                SafeUtil.delete(this.editor);
                break;
            case KeyEvent.VK_LEFT:
                this.editor.moveLeft(true, false);
                break;
            case KeyEvent.VK_RIGHT:
                this.editor.moveRight(true, false);
                break;
            case KeyEvent.VK_UP:
                this.editor.moveUp(true, false);
                break;
            case KeyEvent.VK_DOWN:
                this.editor.moveDown(true, false);
                break;
            case KeyEvent.VK_PAGE_UP:
                this.editor.movePage(Editor.UP, false);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                this.editor.movePage(Editor.DOWN, false);
                break;
            case KeyEvent.VK_HOME:
                this.editor.moveToLineStart(false);
                break;
            case KeyEvent.VK_END:
                this.editor.moveToLineEnd(false);
                break;
            case KeyEvent.VK_TAB:
                // Tab is inserted here on the press because its typed character, 0x9, is refused
                // by isInvalidChar.
                this.editor.insertString(String.valueOf('\t'), this.style);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns true if the key code must not produce typed text.
     * @param code Integer The key code.
     * @return boolean
     */
    private boolean isInvalidCode(int code) {
        // These keys never insert text even when they are not commands; Ctrl+Backspace, for
        // example, is not a command, so it only shows the caret.
        switch (code) {
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_ESCAPE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true if the char is in the ascii control region.
     * @param ch the char to check.
     * @return boolean
     */
    private boolean isInvalidChar(char ch) {
        // Only 0x1 to 0x9 are refused; every other character, including 0x0 and 0xA, passes this
        // check.
        if (ch >= 0x1 && ch <= 0x9) {
            return true;
        }
        return false;
    }
}
