/*
 * Contract for browsing a taxonomy. Each call takes a ViewParams that names the DTS, view, role
 * and parent to look at, and returns tree nodes, namespaces, a concept or the TaxonomySet itself.
 * The two saveOrUpdate methods report their result as a boolean.
 */
package net.obsavex.cloud.xbrl.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.xbrl.model.XbrlTreeNode;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

public interface TaxonomyViewerServiceI  {
    List<XbrlTreeNode> getRootNodes(ViewParams query);

    TaxonomySet getTaxonomySet(ViewParams query);

    List<XbrlTreeNode> getChildren(ViewParams query);

    XbrlConcept getConcept(ViewParams query, String concept);

    List<Map> getNamespaces(ViewParams query);

    List<XbrlTreeNode> getColumns(ViewParams query);

    List<XbrlTreeNode> getTableNodes(ViewParams query);

    TaxonomySet initTaxonomySet(ViewParams query);

    boolean saveOrUpdateDtsInfo(ViewParams query, TaxonomySet taxonomySet);

    boolean saveOrUpdateDtsInfoPub(ViewParams query);
}
