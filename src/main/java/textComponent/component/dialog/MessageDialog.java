package textComponent.component.dialog;

/**
 * 错误信息窗口接口; SafeUtil builds one and calls init before the setters.
 */
public interface MessageDialog {
  public void init();

  public void setTitle(String title);

  public void setCaption(String caption);

  public void setDetailMessage(String detailMessage);

  public void showDialog();
}
