/*
 * Wraps one XML element, such as a fact returned by XbrlQuery, exposing its text, its parent and
 * its atomized typed value.
 */
package net.obsavex.cloud.data.velocity;

import system.qizx.api.EvaluationException;
import system.qizx.xdm.XdmElement;
import system.qizx.xquery.dt.Atomizer;

public class XdmValue {
    private final XdmElement element;

    public XdmValue(XdmElement fact) {
        this.element = fact;
    }

    @Override
    public String toString() {
        return this.element.getInnerText();
    }

    public XdmElement getDom() {
        return this.element;
    }

    public XdmElement getParent() {
        return this.element.getParent();
    }

    public Object value() {
        try {
            // On an EvaluationException the stack trace is printed and null is returned.
            return Atomizer.toAtomValue(this.element);
        } catch (EvaluationException e) {
            e.printStackTrace();
        }
        return null;
    }
}
