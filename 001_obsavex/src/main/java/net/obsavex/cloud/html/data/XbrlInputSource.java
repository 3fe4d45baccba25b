/*
 * Extends the SAX InputSource so that an already built XbrlInstance can travel with the source and
 * be read back through getXbrl.
 */
package net.obsavex.cloud.html.data;

import net.obsavex.xbrl.core.XbrlInstance;

import org.xml.sax.InputSource;

/**
 * 自定义 InputSource，带有 XbrlInstance 属性
 */
public class XbrlInputSource extends InputSource {

    private XbrlInstance xbrl;

    // 返回 XbrlInstance 对象
    public XbrlInstance getXbrl() {
        return xbrl;
    }

    public void setXbrl(XbrlInstance value) {
        xbrl = value;
    }
}
