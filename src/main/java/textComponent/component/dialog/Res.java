/*
 * Default English resource bundle for the error dialog, mapping the keys "title", "caption",
 * "detailMsg" and "ok", which DefaultErrorDialog looks up through SafeUtil.res. The detail message
 * is a multi-line text built from several sentences.
 */
package textComponent.component.dialog;

import java.util.ListResourceBundle;

public class Res extends ListResourceBundle {

  /**
   * The platform line separator makes the detail text break into lines inside the dialog's text
   * area.
   */
  private String strSeparator = System.getProperty("line.separator");

  /**
   * ListResourceBundle reads this array on the first lookup and caches it, so the separator field
   * is already set by then.
   */
  protected Object[][] getContents() {
    return new String[][] {
        {"title", "Error"},
        {"caption", "Memory insufficient. The operation failed."},
        {"detailMsg", new StringBuffer()
            .append("The memory of this process is not sufficient for the operation. Therefore, the operation is cancelled.")
            .append(this.strSeparator).append(this.strSeparator)
            .append("Suggestions:").append(this.strSeparator)
            .append("1. The operations such as copy, cut, paste, and undo are applicable to small data volume that is smaller than 2 MB and you are not advised to repeat these operations.")
            .append(this.strSeparator)
            .append("2. For the large data volume, you are advised to open it in a file.")
            .append(this.strSeparator)
            .append("3. Restart the client.")
        .toString()},
        {"ok", "OK"}
    };
  }
}
