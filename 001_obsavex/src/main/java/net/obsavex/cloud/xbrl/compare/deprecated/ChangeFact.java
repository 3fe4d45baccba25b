/*
 * Records one difference between two versions of an XBRL fact, v1 and v2, which may have nested
 * differences as children. getChangeType works out insert, update, delete or same from which facts
 * are present and caches the result, unless a constructor set the type explicitly. isChanged and
 * isSame build on that result. toString prints a marker and the concept label, then either a row
 * title built from primaryConcepts (with a count of changed children) or the old and new text.
 * Most accessors need at least one of the two facts to be non-null.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.report.ReportConstants;

import system.qizx.api.QName;

public class ChangeFact {
    public final static int CHANGE_TYPE_SAME = 0;
    public final static int CHANGE_TYPE_INSERT = 1;
    public final static int CHANGE_TYPE_UPDATE = 2;
    public final static int CHANGE_TYPE_DELETE = 3;
    /**
     * Never derived by getChangeType; an instance is IGNORE only when the three-argument
     * constructor sets it.
     */
    public final static int CHANGE_TYPE_IGNORE = 4;//识别为可忽略
    public final static int CHANGE_TYPE_UNKOWN = -1;

    /**
     * UNKOWN means the type is not yet computed; getChangeType overwrites it on the first call.
     */
    private int changeType = CHANGE_TYPE_UNKOWN;

    private Fact v1Fact;
    private Fact v2Fact;

    /**
     * When non-empty, toString prints the row title built from these names instead of the "old ->
     * new" values.
     */
    private QName[] primaryConcepts;
    private String primaryTitle;

    private List<ChangeFact> children;

    public List<ChangeFact> getChildren() {
        return children;
    }

    public void setChildren(List<ChangeFact> children) {
        this.children = children;
    }

    public ChangeFact() {

    }

    /**
     * The result is cached, so a later setV1Fact or setV2Fact does not change it. When both facts
     * are null the type is SAME.
     */
    public int getChangeType() {
        //如果 fact1 不为空 fact2 不为空 则为 CHANGE_TYPE_UPDATE
        //如果 fact1 不为空 fact2 为空 则为 CHANGE_TYPE_DELETE
        //如果 fact1 为空 fact2 不为空 则为 CHANGE_TYPE_INSERT
        if (changeType == CHANGE_TYPE_UNKOWN) {
            if (v1Fact != null) {
                changeType = (v2Fact != null) ? CHANGE_TYPE_UPDATE : CHANGE_TYPE_DELETE;
            } else {
                changeType = (v2Fact != null) ? CHANGE_TYPE_INSERT : CHANGE_TYPE_SAME;
            }
        }
        return changeType;
    }

    public boolean isChanged() {
        int chg = getChangeType();
        // An ignored change counts as unchanged here.
        if (chg == CHANGE_TYPE_SAME || chg == CHANGE_TYPE_IGNORE) return false;
        return true;
    }

    public ChangeFact(Fact v1Fact, Fact v2Fact) {
        this.v1Fact = v1Fact;
        this.v2Fact = v2Fact;
    }

    /**
     * An explicit type skips inference, so this is how a pair with both facts present can be
     * marked SAME or IGNORE.
     */
    public ChangeFact(Fact v1Fact, Fact v2Fact, int changeType) {
        this.v1Fact = v1Fact;
        this.v2Fact = v2Fact;
        this.changeType = changeType;
    }

    /**
     * Reads the field directly without inferring a type, so an instance whose type is still
     * uncomputed reports false.
     */
    public boolean isIgnored() {
        if (changeType == CHANGE_TYPE_IGNORE) return true;
        return false;
    }

    public boolean isSame() {
        if (getChangeType() == CHANGE_TYPE_SAME) return true;
        return false;
    }

    public ChangeFact(Fact v1Fact, Fact v2Fact, List<ChangeFact> children) {
        this.v1Fact = v1Fact;
        this.v2Fact = v2Fact;
        this.children = children;
    }

    public Fact getV1Fact() {
        return v1Fact;
    }

    public void setV1Fact(Fact v1Fact) {
        this.v1Fact = v1Fact;
    }

    public Fact getV2Fact() {
        return v2Fact;
    }

    public void setV2Fact(Fact v2Fact) {
        this.v2Fact = v2Fact;
    }

    public String getPrefixedName() {
        // Prefers v1; throws if both facts are null.
        return v1Fact != null ? v1Fact.getPrefixedName() : v2Fact.getPrefixedName();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        Fact ref = null;
        if (v1Fact != null) {
            ref = v1Fact;
            if (v2Fact != null) {
                //更新
                if (changeType == CHANGE_TYPE_SAME) {
                    buf.append("[=] ");
                } else
                    buf.append("[*] ");
            } else {
                //删除
                buf.append("[-] ");
            }
        } else {
            ref = v2Fact;
            buf.append("[+] ");
        }
        // The label comes from the DTS of the preferred fact, in zh-CN, and the "[tuple]" marker
        // is replaced with the Chinese word for row.
        String tmp = XbrlHelper.getLabel(getConcept(), ref.getOwnerDTS(), LabelView.Label, "zh-CN");
        tmp = StringUtils.replace(tmp, "[tuple]", "[行]");
        buf.append(tmp).append(" ");
        if (primaryConcepts != null && primaryConcepts.length > 0) {
            buf.append(getPrimaryTitle());
            if (getChildren() != null && getChildren().size() > 0) {
                // Counts the children whose type is not SAME, so IGNORE children are counted: for
                // children of types SAME, UPDATE and IGNORE, cc is 2.
                int cc = 0, size = getChildren().size();
                for (int i = 0; i < size; i++) {
                    if (getChildren().get(i).getChangeType() != CHANGE_TYPE_SAME) cc++;
                }
                if (cc > 0) {
                    buf.append("，含").append(cc).append("处子项");
                }
            }
        } else {
            // A missing side prints " - ", so an inserted fact with text 5 prints " -  -> 5".
            buf.append(v1Fact != null ? v1Fact.getInnerText() : " - ").append(" -> ");
            buf.append(v2Fact != null ? v2Fact.getInnerText() : " - ");
        }

        return buf.toString();
    }

    public boolean isItem() {
        return getConcept().isItem();
    }

    public boolean isTuple() {
        return getConcept().isTuple();
    }

    public XbrlConcept getConcept() {
        return v1Fact != null ? v1Fact.getConcept() : v2Fact.getConcept();
    }

    /**
     * Uses v1 when present, otherwise v2. A key and value give "key ~ value"; a null key gives the
     * value alone, cast to String. With no facts the result is empty.
     */
    public String getPeriod() {
        if (v1Fact != null) {
            Pair p = v1Fact.getContext().getPeriodDuration();
            return (p.getKey() != null) ? p.getKey() + " ~ " + p.getValue() : (String) p.getValue();
        } else if (v2Fact != null) {
            Pair p = v2Fact.getContext().getPeriodDuration();
            return (p.getKey() != null) ? p.getKey() + " ~ " + p.getValue() : (String) p.getValue();
        } else {
            return "";
        }
    }

    public QName[] getPrimaryConcepts() {
        return primaryConcepts;
    }

    public void setPrimaryConcepts(QName[] primaryConcepts) {
        // Copies the array so that later changes to the caller's array do not alter this instance.
        this.primaryConcepts = (primaryConcepts != null)
                ? Arrays.copyOf(primaryConcepts, primaryConcepts.length) : null;
    }

    /**
     * Also builds the title eagerly from the facts of the keys, each one prefixed with a space:
     * keys with text "A" and "B" give " A B". Every key and its fact must be non-null.
     */
    public void setPrimaryConcepts(QName[] primaryConcepts, ConceptFactHolder[] keys) {
        this.primaryConcepts = (primaryConcepts != null)
                ? Arrays.copyOf(primaryConcepts, primaryConcepts.length) : null;
        StringBuilder buf = new StringBuilder();
        for (ConceptFactHolder key : keys) {
            buf.append(" ").append(key.getFact().getInnerText());
        }
        primaryTitle = buf.toString();
    }

    public String getPrimaryTitle() {
        // Built lazily from child facts found under v1, or under v2 if v1 is null; names with no
        // matching fact are skipped. With no primary concepts or no fact it stays null and is
        // retried on the next call.
        if (primaryTitle == null) {
            if (primaryConcepts != null && primaryConcepts.length > 0) {
                Fact fact = (v1Fact != null) ? v1Fact : v2Fact;
                if (fact != null) {
                    StringBuilder buf = new StringBuilder();
                    for (QName qn : primaryConcepts) {
                        Fact f = fact.getSingleFact(qn);
                        if (f != null) {
                            buf.append(" ").append(f.getInnerText());
                        }
                    }
                    primaryTitle = buf.toString();
                }
            }
        }
        return primaryTitle;
    }

    public void setPrimaryTitle(String primaryTitle) {
        this.primaryTitle = primaryTitle;
    }

    /**
     * Only a v1 fact with a non-empty tag yields a location, and that tag is added to the caller's
     * set. Tag "T1" with id "f3" gives "T1!f3"; an id starting with "__TMP" gives "T1!". Facts
     * that exist only in v2 give null.
     */
    public String getLocation(Set<String> tags) {
        if (v1Fact != null) {
            String tag = v1Fact.getAttributeValue(ReportConstants.tag);
            String id = v1Fact.getAttributeValue(ReportConstants.id);

            if (tag != null && tag.length() > 0) {
                tags.add(tag);
                String location = tag + "!";
                if (id != null && !id.startsWith("__TMP")) {
                    location += id;
                }
                return location;
            }
        }

        return null;
    }
}
