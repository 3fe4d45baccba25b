/*
 * Finds an XBRL instance's facts for a concept name and keeps those whose segment and scenario
 * members match an axis filter, returning each match wrapped as an XdmValue. query and
 * executeQuery pass into queryFacts, which takes the concept's facts from a name-keyed map built
 * on first use and cached on this object. It then narrows them by ancestor element and finally by
 * the filter. Facts are copied into a fresh list first, so removals never touch the cached map.
 */
package net.obsavex.cloud.data.velocity;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.data.HtmlDataInitializer;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmElement;

public class XbrlQuery {

    private static final Logger logger = LoggerFactory.getLogger(XbrlQuery.class);

    private XbrlInstance xbrlInstance;
    private TaxonomySet taxonomySet;
    /**
     * Filled on the first lookup from getAllFacts(true) and reused by every later query on this
     * object.
     */
    private Map<QName, List<Fact>> factsByName;
    private HtmlDataInitializer initializer;
    private NamespaceContext namespaceContext;

    public XbrlQuery(XbrlInstance instance, HtmlDataInitializer initializer) {
        this.xbrlInstance = instance;
        // Stays null when there is no instance; queryFacts then returns an empty list before any
        // taxonomy lookup.
        this.taxonomySet = instance != null ? instance.getOwnerDTS() : null;
        this.initializer = initializer;
    }

    private List<Fact> findFactsByConcept(String nameKey) {
        if (this.factsByName == null)
            this.factsByName = this.xbrlInstance.getAllFacts(true);
        // An unknown concept name yields null, which queryFacts treats as no facts rather than as
        // an error.
        XbrlConcept concept = this.taxonomySet.getConcept(nameKey);
        if (concept == null)
            return null;
        return this.factsByName.get(concept.getQName());
    }

    private NamespaceContext getNamespaceContext() {
        // Built once from the instance's namespaces, then reused.
        if (this.namespaceContext == null) {
            this.namespaceContext = new NamespaceContext();
            this.xbrlInstance.addNamespacesTo(this.namespaceContext);

        }
        return this.namespaceContext;
    }

    public List<XdmValue> query(String nameKey, String contextRefKey, String extendedQNames[]) {
        return executeQuery(nameKey, contextRefKey, extendedQNames);
    }

    /**
     * Queries the whole instance, since the context passed on is null; returns null only when
     * queryFacts caught an exception.
     */
    public List<XdmValue> executeQuery(String nameKey, String contextRefKey, String extendedQNames[]) {
        List<Fact> facts = this.queryFacts(null, nameKey, contextRefKey, extendedQNames);
        if (facts != null) {
            List<XdmValue> data = new ArrayList<XdmValue>(facts.size());
            for (Fact d : facts)
                data.add(new XdmValue(d));
            return data;
        }
        return null;
    }

    private List<Fact> queryFacts(Object context, String nameKey, String contextRefKey, String axisFilter[]) {
        try {
            if (this.xbrlInstance == null)
                return new ArrayList<Fact>();
            List<Fact> arr = findFactsByConcept(nameKey);
            // Copied so that removing entries below leaves the cached lists in factsByName
            // unchanged.
            List<Fact> c = new ArrayList<Fact>(arr == null ? 0 : arr.size());
            if (arr != null)
                c.addAll(arr);
            // A context of any other type also leaves the list unrestricted.
            if (context == null || context == this.xbrlInstance) {
                // whole instance: no restriction by ancestor element
            } else if (context instanceof XdmElement) {
                XdmElement xdmEl = (XdmElement) context;
                // Walks backwards so that removing index i does not shift entries still to be
                // checked.
                for (int i = c.size() - 1; i > -1; i--) {
                    if (!XdmHelper.isDecedantOf(c.get(i), xdmEl)) {
                        c.remove(i);
                    }
                }
            } else if (context instanceof XdmValue) {
                XdmElement xdmEl = ((XdmValue) context).getDom();
                for (int i = c.size() - 1; i > -1; i--) {
                    if (!XdmHelper.isDecedantOf(c.get(i), xdmEl)) {
                        c.remove(i);
                    }
                }
            }

            // Only the first fact is checked: if it is a tuple, the whole list is returned with no
            // dimension filtering.
            if (c.size() == 0 || c.get(0).isTuple())
                return c;

            // With no filter, only facts whose context has neither segment nor scenario are kept;
            // a fact with no context at all also stays.
            if (axisFilter == null || axisFilter.length == 0) {
                for (int i = c.size() - 1; i > -1; i--) {
                    Context t = c.get(i).getContext();
                    if (t != null && t.getSegment() != null) {
                        c.remove(i);
                    } else if (t != null && t.getScenario() != null) {
                        c.remove(i);
                    }
                }
                return c;
            }
            // A lone "any" keeps every fact whatever its dimensions; "any" alongside other entries
            // is matched as a member text.
            if (axisFilter.length == 1 && "any".equals(axisFilter[0]))
                return c;

            for (int i = c.size() - 1; i > -1; i--) {
                Context t = c.get(i).getContext();
                // Segment and scenario members are pooled, so an entry matches wherever its member
                // sits.
                List<XdmElement> eles = new ArrayList<XdmElement>();
                if (t != null && t.getSegment() != null) {
                    XdmElement ts[] = t.getSegment().elements();
                    if (ts != null && ts.length > 0)
                        for (XdmElement ele : ts)
                            eles.add(ele);
                }
                if (t != null && t.getScenario() != null) {
                    XdmElement ts[] = t.getScenario().elements();
                    if (ts != null && ts.length > 0)
                        for (XdmElement ele : ts)
                            eles.add(ele);
                }
                boolean find = false;
                boolean neFind = false;
                for (String ax : axisFilter) {
                    // A "!" entry drops the fact when some member's inner text equals the entry
                    // without its leading "!". It does not consume members.
                    if (ax.startsWith("!")) {
                        neFind = true;
                        boolean eqF = false;
                        String member = ax.substring(1);
                        for (int j = eles.size() - 1; j > -1; j--) {
                            if (StringUtils.equals(eles.get(j).getInnerText(), member)) {
                                eqF = true;
                                break;
                            }
                        }
                        if (eqF) {
                            find = true;
                            c.remove(i);
                            break;
                        }
                    } else if (ax.startsWith("<")) {
                        // Entries starting with "<" take no part in the match.
                        continue;
                    } else {
                        // A plain entry must match a member not yet used; the match is removed, so
                        // {"A","A"} needs two members with text A.
                        boolean eqF = false;
                        for (int j = eles.size() - 1; j > -1; j--) {
                            if (StringUtils.equals(eles.get(j).getInnerText(), ax)) {
                                eqF = true;
                                eles.remove(j);
                                break;
                            }
                        }
                        if (!eqF) {
                            find = true;
                            c.remove(i);
                            break;
                        }
                    }
                }
                // Without any "!" entry a fact survives only if every member was consumed: filter
                // {"A","B"} keeps members [A,B] but drops [A,B,C]. Filter {"A","!C"} keeps [A,B],
                // since leftovers are then allowed.
                if (!find && !neFind && eles.size() > 0) {
                    c.remove(i);
                }
            }
            return c;
        } catch (Exception e) {
            // Any failure is logged and becomes null, not an empty list.
            logger.error("executeQuery", e);
        }
        return null;
    }
}
