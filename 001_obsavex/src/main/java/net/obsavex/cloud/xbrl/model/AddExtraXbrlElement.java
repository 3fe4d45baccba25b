/*
 * Mutable holder for four strings (a period, a concept name, a fund class and a text), with
 * getters, setters and a toString that prints all four inside single quotes. Nothing is checked,
 * so any field may stay null, and toString then prints it as null.
 */
package net.obsavex.cloud.xbrl.model;

public class AddExtraXbrlElement {
    private String period;
    private String conceptName;
    private String fundClass;
    private String text;

    public String getFundClass() {
        return fundClass;
    }

    public void setFundClass(String fundClass) {
        this.fundClass = fundClass;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getConceptName() {
        return conceptName;
    }

    public void setConceptName(String conceptName) {
        this.conceptName = conceptName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "AddExtraXbrlElement{" +
                "period='" + period + '\'' +
                ", conceptName='" + conceptName + '\'' +
                ", fundClass='" + fundClass + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
