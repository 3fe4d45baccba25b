/*
 * Keeps a list of HTML controls with duplicates and nulls skipped, and looks up the control whose
 * owner document is a given document.
 */
package net.obsavex.cloud.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HtmlControlRegistry {

  private List<HtmlControl> controls;

  HtmlControlRegistry() {
    controls = new ArrayList<HtmlControl>();
  }

  void addControl(HtmlControl c) {
    if (c != null && !controls.contains(c))
      controls.add(c);
  }

  /**
   * 查找该文档对应的控件。
   * 
   * @return 找不到返回 null。
   */
  public HtmlControl findControl(ValueDocument doc) {
    Iterator<HtmlControl> iterator = this.controls.iterator();
    while (iterator.hasNext()) {
      HtmlControl c = iterator.next();
      // Documents are compared by reference, not equals; the first match wins, and null means no
      // registered control belongs to the document.
      if (doc == c.getOwnerDocument())
        return c;
    }
    return null;
  }

}
