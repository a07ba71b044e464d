/*
 * Handles the mouse for the editor by moving its caret and selection. A left press sets the caret,
 * or with Shift extends the selection, and a double click calls doubleClickSelection; a press
 * within 500 ms of that double click calls threeClickSelection instead. Dragging extends the
 * selection to the pointer, and while the pointer is outside the editor a 50 ms timer keeps moving
 * the caret that way until release, return inside or loss of focus. Unit wheel scrolling moves the
 * view by whole lines.
 */
package textComponent.component;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This is the default mouse handle for the Editor
 * to handle the mouse actions.
 */
public class DefaultMouseHandler extends MouseHandler {

    private Editor lmtEditor;
    private Timer scrollTimer;
    private ScrollAction scrollAction;
    /**
     * Timer period and the triple-click window, both in milliseconds.
     */
    private static final int delay = 50;
    private static long intervalTime = 500;
    /**
     * Time of the last double click, or 0 when none counts; it is cleared after a triple click and
     * on any plain mouse move.
     */
    private long lastDoubleClickTime;

    /**
     * initialize the DefaultMouseHandler.
     * @param editor The Editor to handle.
     */
    public DefaultMouseHandler(Editor editor) {
        lmtEditor = editor;
    }

    /**
     * Process mouse event.
     * @param e MouseEvent
     */
    protected void processMouseEvent(MouseEvent e) {
        int id = e.getID(); // event id
        int modify = e.getModifiers(); // event modify

        // handle event
        if (id == MouseEvent.MOUSE_PRESSED) {
            // when the Editor haven't focus, it need focus
            if (!lmtEditor.hasFocus()) {
                lmtEditor.requestFocus();
            }

            if ((modify & InputEvent.BUTTON1_MASK)
                    == InputEvent.BUTTON1_MASK) {
                // get timestamp, and select quickly twice is three click
                // selection
                if (e.getWhen() - lastDoubleClickTime < intervalTime) {
                    lmtEditor.threeClickSelection();
                    lastDoubleClickTime = 0;
                } else {
                    // when one click, shift is pressed, extend selection.
                    if ((modify & InputEvent.SHIFT_MASK)
                            == InputEvent.SHIFT_MASK) {
                        lmtEditor.selectCaretPosition(e.getX(), e.getY());
                    } else {
                        lmtEditor.setCaretPosition(e.getX(), e.getY());
                    }
                }
                // The caret is shown after every left press, whichever branch ran.
                lmtEditor.showCaret();
            }
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            // Stop Timer.
            if ((modify & InputEvent.BUTTON1_MASK)
                    == InputEvent.BUTTON1_MASK) {
                stopScrollTimer();
            }
        } else if (id == MouseEvent.MOUSE_CLICKED) {
            // press quickly twice is double click.
            if (SwingUtilities.isLeftMouseButton(e)) {
                // remember the double click time for three click selection.
                if (e.getClickCount() == 2) {
                    // Only a count of exactly two records the time and selects, so the CLICKED
                    // event of a third click, with count 3, changes neither.
                    lastDoubleClickTime = e.getWhen();
                }

                if (e.getClickCount() == 2) {
                    lmtEditor.doubleClickSelection();
                }
            }
        }
    }

    /**
     * Process mouse motion event.
     * @param e MouseEvent.
     */
    protected void processMouseMotionEvent(MouseEvent e) {
        int id = e.getID(); // event id
        int modify = e.getModifiers(); // mouse event modify
        // Drag
        if (id == MouseEvent.MOUSE_DRAGGED) {
            if ((modify & InputEvent.BUTTON1_MASK)
                    == InputEvent.BUTTON1_MASK) {
                // CENTER is always set, so CENTER alone means the pointer is inside; x = -5 inside
                // the height gives CENTER | LEFT, a leftward scroll.
                short direction = Editor.CENTER;
                // The selection follows the pointer before the bounds are checked, so it extends
                // even when the pointer is outside.
                lmtEditor.selectCaretPosition(e.getX(), e.getY());

                // scroll action
                if (e.getX() < 0) {
                    direction |= Editor.LEFT;
                } else if (e.getX() >= lmtEditor.getWidth()) {
                    direction |= Editor.RIGHT;
                }
                if (e.getY() < 0) {
                    direction |= Editor.UP;
                } else if (e.getY() >= lmtEditor.getHeight()) {
                    direction |= Editor.DOWN;
                }

                // if the mouse is out of the component, start a timer.
                if (direction != Editor.CENTER) {
                    // The timer is created on the first outside drag and reused afterwards; later
                    // drags only change its direction.
                    startScrollTimerIfNecessary(direction);
                } else {
                    stopScrollTimer();
                }

                lmtEditor.showCaret();
            }
        } else if (id == MouseEvent.MOUSE_MOVED) {
            // Any move without a button cancels a pending triple click.
            lastDoubleClickTime = 0;
        }
    }

    /**
     * Start the scroll timer for scrolling the view port.
     * @param direction short The scroll direction.
     */
    private void startScrollTimerIfNecessary(short direction) {
        if (null == scrollTimer) {
            scrollAction = new ScrollAction(direction);
            scrollTimer = new Timer(delay, scrollAction);
        } else {
            scrollAction.setDirection(direction);
        }

        // A running timer keeps going with the updated direction.
        if (scrollTimer.isRunning()) {
            return;
        }
        scrollTimer.start();
    }

    /**
     * Stop the scroll timer.
     */
    private void stopScrollTimer() {
        if (null != scrollTimer && scrollTimer.isRunning()) {
            scrollTimer.stop();
        }
    }

    /**
     * Use to scroll out of bounds for mouse dragging in horizontal and
     * vertical directions.
     */
    private class ScrollAction extends AbstractAction {

        private short direction;

        /**
         * Construct a ScrollAction that cause the associated component
         * to scroll in the given direction.
         * @param direction short The direction to scroll, a combination of
         *                  direction flags.
         */
        public ScrollAction(short direction) {
            this.direction = direction;
        }

        /**
         * The scroll action performed every 50 ms.
         * @param e ActionEvent
         */
        public void actionPerformed(ActionEvent e) {
            // Stop Timer
            if (null == lmtEditor || !lmtEditor.hasFocus()) {
                stopScrollTimer();
                return;
            }
            // Each tick moves the caret one step left or right and one line up or down as the bits
            // say, passing true as the second argument like Shift navigation in DefaultKeyHandler.
            if ((direction & Editor.LEFT) == Editor.LEFT) {
                lmtEditor.moveLeft(false, true);
            } else if ((direction & Editor.RIGHT) == Editor.RIGHT) {
                lmtEditor.moveRight(false, true);
            }

            if ((direction & Editor.UP) == Editor.UP) {
                lmtEditor.moveUp(false, true);
            } else if ((direction & Editor.DOWN) == Editor.DOWN) {
                lmtEditor.moveDown(false, true);
            }
        }

        /**
         * Get the scroll direction.
         * @return short The direction to scroll, a combination of
         *         direction flags.
         */
        public short getDirection() {
            return direction;
        }

        /**
         * Set the scroll direction.
         * @param direction The direction to scroll, a combination of
         *        direction flags.
         */
        public void setDirection(short direction) {
            this.direction = direction;
        }
    }

    /**
     * Process mouse wheel event.
     * @param e MouseWheelEvent.
     */
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        // Only unit scrolling moves the view, by getUnitsToScroll lines; block scrolling is
        // ignored.
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            lmtEditor.setFirstScreenLine(lmtEditor.getFirstScreenLine()
                    + e.getUnitsToScroll());
        }
    }
}
