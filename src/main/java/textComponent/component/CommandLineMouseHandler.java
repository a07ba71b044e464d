/*
 * Handles the mouse for an editor in which the mouse only marks a highlight and never moves a
 * caret. A left press records the start position and clears all highlights, each left drag sets
 * the end position and replaces the highlight with the start-to-end range, and a release stops
 * scrolling. When a drag leaves the editor's bounds, a 50 ms timer keeps scrolling the view and
 * redrawing the highlight from the last drag point. copy, getSelectText and hasSelection then work
 * on the first highlight held by the manager.
 */
package textComponent.component;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

import textComponent.bean.Highlight;
import textComponent.buffer.HighlightManager;

public class CommandLineMouseHandler extends MouseHandler {

    private HighlightManager mgr;
    /**
     * Buffer positions from xyToPos, with -1 meaning not set; stt is set by a press and selectAll,
     * end by each drag or timer tick.
     */
    private int stt, end;
    private Editor editor;

    private Timer timer;
    private ScrollAction scrollAction;

    /**
     * Initialize the instance.
     * @param editor The editor.
     */
    public CommandLineMouseHandler(Editor editor) {
        this.editor = editor;
        // copy, getSelectText and hasSelection read highlights through this manager.
        mgr = editor.getHighlightManager();
        end = -1;
        stt = -1;

        initTimer();
    }

    private void initTimer() {
        scrollAction = new ScrollAction();
        // Created stopped; startTimer starts it only while a drag point lies outside the editor.
        timer = new Timer(50, scrollAction);
    }

    /**
     * Process mouse event.
     * @param e MouseEvent.
     */
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (!editor.hasFocus()) {
                editor.requestFocus();
            }
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK)
                    == InputEvent.BUTTON1_MASK) {
                // A new left press anchors a fresh selection and drops the old highlights, so a
                // press without a drag leaves nothing highlighted.
                this.stt = editor.xyToPos(e.getX(), e.getY());
                this.end = -1;

                editor.getHighlightManager().clearAllHighlights();
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK)
                    == InputEvent.BUTTON1_MASK) {
                stopTimer();
            }
        }
    }

    /**
     * Process mouse event.
     * @param e MouseEvent.
     */
    protected void processMouseMotionEvent(MouseEvent e) {
        // Drag
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK)
                    == InputEvent.BUTTON1_MASK) {
                // The timer is started or stopped first, based on where this drag point is, and
                // then the highlight is stretched to that point.
                startTimer(e.getX(), e.getY());
                repaintHighlight(e.getX(), e.getY());
            }
        }
    }

    /**
     * Process mouse event.
     * @param e MouseEvent.
     */
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            editor.setFirstScreenLine(editor.getFirstScreenLine()
                    + e.getUnitsToScroll());
        }
    }

    private void startTimer(int x, int y) {
        // At most one direction bit per axis; for example x = -3 with y beyond the height gives
        // LEFT | DOWN.
        short direction = 0;
        if (x < 0) {
            direction |= Editor.LEFT;
        } else if (x >= editor.getWidth()) {
            direction |= Editor.RIGHT;
        }
        if (y < 0) {
            direction |= Editor.UP;
        } else if (y >= editor.getHeight()) {
            direction |= Editor.DOWN;
        }

        if (direction != 0) {
            scrollAction.setDirection(direction, x, y);
            if (!timer.isRunning()) {
                timer.start();
            }
        } else {
            if (timer.isRunning()) {
                timer.stop();
            }
        }
    }

    private void stopTimer() {
        if (timer.isRunning()) {
            timer.stop();
        }
    }

    private void repaintHighlight(int x, int y) {
        end = editor.xyToPos(x, y);
        // The highlight changes only when both ends are known and differ, so a drag that stays on
        // the start position keeps the highlights as they were after the press.
        if (stt != -1 && end != -1 && stt != end) {
            editor.getHighlightManager().setHighlight(new Highlight(stt, end));
        }
    }

    private final class ScrollAction extends AbstractAction {

        /**
         * Holds the last drag direction and point set by startTimer; every tick reuses the same x
         * and y while the view scrolls under them, so xyToPos maps them to new text and the
         * highlight grows.
         */
        private int direction = 0;
        private int x;
        private int y = -1;

        /**
         * Initialize the instance.
         */
        public ScrollAction() {
            x = -1;
        }

        /**
         * Action performed event.
         * @param e Action event.
         */
        public void actionPerformed(ActionEvent e) {
            if (editor.hasFocus()) {
                // Each tick shifts the horizontal offset by 5 and the first screen line by 1 in
                // the flagged directions, redrawing the highlight after each shift.
                if ((direction & Editor.LEFT) == Editor.LEFT) {
                    editor.setHorizontalOffset(editor.getHorizontalOffset()
                            - 5);
                    repaintHighlight(x, y);
                } else if ((direction & Editor.RIGHT) == Editor.RIGHT) {
                    editor.setHorizontalOffset(editor.getHorizontalOffset()
                            + 5);
                    repaintHighlight(x, y);
                }

                if ((direction & Editor.UP) == Editor.UP) {
                    editor.setFirstScreenLine(editor.getFirstScreenLine() - 1);
                    repaintHighlight(x, y);
                } else if ((direction & Editor.DOWN) == Editor.DOWN) {
                    editor.setFirstScreenLine(editor.getFirstScreenLine() + 1);
                    repaintHighlight(x, y);
                }
            } else {
                // Losing focus stops the timer even while the drag is still outside.
                stopTimer();
            }
        }

        /**
         * Set the scroll direction.
         * @param direction The direction to scroll, a combination of
         *        direction flags.
         * @param x The x coord of the view.
         * @param y The y coord of the view.
         */
        public void setDirection(short direction, int x, int y) {
            this.direction = direction;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Copy the selected text into clipboard.
     */
    public void copy() {
        // Nothing is copied when there is no highlight.
        if (mgr.getHighlightCount() > 0) {
            StringSelection contents = new StringSelection(getSelectText());
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(contents, null);
        }
    }

    /**
     * Select all the text.
     */
    public void selectAll() {
        // Highlights the whole buffer from 0 to its length and invalidates the cache and the view
        // so it is repainted; an empty buffer is left unchanged.
        int len = editor.getBuffer().getLength();
        if (len > 0) {
            this.stt = 0;
            this.end = editor.getBuffer().getLength();
            editor.getHighlightManager().setHighlight(new Highlight(stt, end));

            editor.getCache().invalidAll();
            editor.invalidAll();
        }
    }

    /**
     * Get the selected text.
     * @return The selected text.
     */
    public String getSelectText() {
        if (mgr.getHighlightCount() > 0) {
            // Only the first highlight is used; its text runs from getStt for getEnd - getStt
            // characters, and null is returned when there is none.
            Highlight highlight = mgr.getHighlightForIndex(0);
            return editor.getBuffer().getText(highlight.getStt(),
                    highlight.getEnd() - highlight.getStt());
        }
        return null;
    }

    /**
     * Check if any text is selected.
     * @return True if any text is selected else false.
     */
    public boolean hasSelection() {
        return mgr.getHighlightCount() > 0;
    }
}
