/*
 * Simplified Chinese counterpart of Res with the same four keys, which ResourceBundle picks for
 * the zh_CN locale.
 */
package textComponent.component.dialog;

import java.util.ListResourceBundle;

public class Res_zh_CN extends ListResourceBundle {

  /**
   * The separators split the detail message into lines as in Res.
   */
  private String strSeparator = System.getProperty("line.separator");

  protected Object[][] getContents() {
    return new String[][]{
        {"title", "错误"},
        {"caption", "内存不足，操作失败。"},
        {"detailMsg", new StringBuffer()
            .append("当前进程获得的内存不足以完成上述操作，操作被取消。")
            .append(this.strSeparator).append(this.strSeparator)
            .append("建议如下：").append(this.strSeparator)
            .append("1、复制、剪切、粘贴和撤销仅适用于小数据量操作，内容不宜超过2M，且尽量避免反复操作。")
            .append(this.strSeparator)
            .append("2、大数据量操作建议使用文件打开方式。").append(this.strSeparator)
            .append("3、建议重启客户端。")
            .toString()},
        {"ok", "确定"}
    };
  }
}
