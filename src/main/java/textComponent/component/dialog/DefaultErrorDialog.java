/*
 * Shows an error dialog with an error icon and caption across the top, a read-only wrapping text
 * area in a scroll pane for the details, and one OK button at the bottom that disposes the dialog.
 * init() creates every component, so it must run before setCaption, setDetailMessage or
 * showDialog, because those write to fields that init fills. Only the Frame constructor calls init
 * itself; the other two leave it to the caller, as main does. From init until dispose the dialog
 * is registered as a global key-event post-processor, so Enter or Escape closes it.
 */
package textComponent.component.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import textComponent.component.MultiLabel;
import textComponent.util.SafeUtil;

/**
 * 错误信息弹出窗口
 */
public class DefaultErrorDialog extends JDialog
    implements MessageDialog, KeyEventPostProcessor {

  /**
   * Null until init runs; setDetailMessage writes into it.
   */
  private JTextArea detailArea; // 错误信息详细描述
  private MultiLabel captionLabel; // 错误信息标题
  private JButton okBtn;

  /**
   * Builds the whole UI at once through init.
   */
  public DefaultErrorDialog(Frame owner, boolean modal) {
    super(owner, modal);
    init();
  }

  /**
   * Does not call init, so the caller must call it before any setter or showDialog.
   */
  public DefaultErrorDialog(Dialog owner, boolean modal) {
    super(owner, modal);
  }

  /**
   * Also leaves init to the caller; main relies on this.
   */
  public DefaultErrorDialog() {
  }

  public void init() {
    // Registers this dialog for every key event in the application; postProcessKeyEvent acts only
    // while the dialog has the focus, and dispose() removes it.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(this);
    // The 12-pixel layout gaps and the empty border give margins between the caption, the details
    // and the button row.
    JPanel con = new JPanel(new BorderLayout(12, 12));
    con.setBorder(new EmptyBorder(12, 18, 12, 18));
    setContentPane(con);

    // The icon comes from the current look and feel, so it matches the standard option-pane error
    // icon.
    Icon icon = UIManager.getIcon("OptionPane.errorIcon");
    captionLabel = new MultiLabel();
    Box t = new Box(BoxLayout.X_AXIS);
    t.add(new JLabel(icon));
    t.add(Box.createHorizontalStrut(10));
    t.add(captionLabel);
    con.add(BorderLayout.NORTH, t);

    detailArea = new JTextArea();
    detailArea.setWrapStyleWord(true);
    detailArea.setLineWrap(true);
    detailArea.setEditable(false);
    detailArea.setCaretPosition(0);
    JScrollPane scrollPane = new JScrollPane(detailArea);
    con.add(BorderLayout.CENTER, scrollPane);

    Box b = new Box(BoxLayout.X_AXIS);
    b.add(Box.createGlue());
    // The button text is looked up under the key "ok" in SafeUtil.res.
    okBtn = new JButton(SafeUtil.res.getString("ok"));
    okBtn.setPreferredSize(new Dimension(80, 20));
    okBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    // The dialog is not shown yet at this point, so the windowOpened listener below requests the
    // focus again once the window is visible.
    okBtn.requestFocus(true);
    b.add(okBtn);
    b.add(Box.createGlue());
    con.add(BorderLayout.SOUTH, b);

    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        okBtn.requestFocus();
      }
    });

    // The size is fixed and not resizable, so long details scroll inside the text area instead of
    // growing the window.
    setSize(400, 250);
    setResizable(false);
    setLocationRelativeTo(getParent());
    // Closing through the title bar disposes the dialog, which runs the overridden dispose and so
    // unregisters the key processor.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
  }

  /**
   * 显示窗口
   */
  public void showDialog() {
    // For a modal dialog this call blocks until the dialog is disposed.
    setVisible(true);
  }

  /**
   * Enter or Escape on key press closes the dialog while it has the focus, even when focus is in
   * the detail text area. An event that is already consumed returns true without further handling.
   */
  public boolean postProcessKeyEvent(KeyEvent e) {
    if (e.isConsumed()) {
      return true;
    }

    if (isFocused() && e.getID() == KeyEvent.KEY_PRESSED
        && (e.getKeyCode() == KeyEvent.VK_ENTER
            || e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
      // doClick runs the OK listener, so Enter and Escape close the dialog the same way a click
      // does.
      okBtn.doClick();
      dispose();
      return true;
    }
    return false;
  }

  /**
   * Every close path ends here, whether OK, Enter/Escape or the window's close button, so the
   * processor is always removed; otherwise the global focus manager would keep this dialog
   * registered after it closes.
   */
  public void dispose() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager().
        removeKeyEventPostProcessor(this);
    super.dispose();
  }

  /**
   * 设置错误信息标题
   */
  public void setCaption(String caption) {
    // Needs init to have run, since captionLabel is created there.
    captionLabel.setText(caption);
  }

  /**
   * 设置错误信息详细描述
   */
  public void setDetailMessage(String detailMessage) {
    detailArea.setText(detailMessage);
  }

  /**
   * Demo entry that builds the dialog through the no-arg constructor and fills it from the
   * resource bundle keys "title", "caption" and "detailMsg".
   */
  public static void main(String[] args) {
    MessageDialog dlg = new DefaultErrorDialog();
    dlg.init();
    dlg.setTitle(SafeUtil.res.getString("title"));
    dlg.setCaption(SafeUtil.res.getString("caption"));
    dlg.setDetailMessage(SafeUtil.res.getString("detailMsg"));
    dlg.showDialog();
  }
}
