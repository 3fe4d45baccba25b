/*
 * Builds the data behind a taxonomy browser. Each public method gets a TaxonomySet for a
 * ViewParams request through loadTaxonomySet, which tries the server cache first. Otherwise it
 * reads a zipped taxonomy from the XdbDtsInfo table and parses it from an in-memory URL mapping.
 * Root-level calls turn presentation, calculation or definition role sets, or user schemas, into
 * folder nodes; getChildren and getColumns then expand one parent inside the chosen role or
 * schema, and createConceptNode fills each node from the concept and its Chinese labels. Develop
 * requests work on a row stored under the dts key plus "-dev", which is copied from the published
 * row on first use; saveOrUpdateDtsInfo writes edited documents back into that zip, and
 * saveOrUpdateDtsInfoPub copies develop content over the published row and clears the taxonomy
 * cache.
 */
package net.obsavex.cloud.xbrl.service.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.XdbDtsInfo;
import net.obsavex.cloud.word.service.DtsInfoServiceI;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.xbrl.model.NodeType;
import net.obsavex.cloud.xbrl.model.XbrlTreeNode;
import net.obsavex.cloud.xbrl.service.TaxonomyViewerServiceI;
import net.obsavex.cloud.xbrl.service.ViewParams;
import net.obsavex.xbrl.core.GenericLabel;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.utils.XbrlExtHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.compression.FlatEntry;
import system.io.compression.ZipStream;
import system.qizx.api.QName;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaObject;

/**
 * 分类标准展示Service
 */
@Service
public class TaxonomyViewerServiceImpl extends BaseServiceImpl implements
		TaxonomyViewerServiceI {
	private static final Logger logger = LoggerFactory.getLogger(TaxonomyViewerServiceImpl.class);

	/**
	 * Gives access to the server: its cache manager holds parsed taxonomy sets by key, and its
	 * repository unzips published content.
	 */
	@Autowired
	private WordService wordService;

    /**
     * Persists XdbDtsInfo rows for the develop copy, for saving and for publishing;
     * loadTaxonomySet queries through the inherited find instead.
     */
    @Autowired
    private DtsInfoServiceI dtsInfoService;

	/**
	 * Walks each root of one relationship set and collects only tuple concepts as nodes,
	 * descending below non-tuple roots through addChildTreeNodes; roots that are not concepts are
	 * skipped. A root tuple uses the standard label role because no arc supplies a preferred label
	 * at the root.
	 */
	private void addRootTreeNodes(TaxonomySet taxonomySet, List<XbrlTreeNode> treeNodeList, RelationshipSet relationshipSet) {
		for (Object root : relationshipSet.getRootNodes()) {
            if (root instanceof XbrlConcept) {
            	XbrlConcept concept = (XbrlConcept)root;
                // A tuple becomes a node tagged with this set's role URI; continue ends the
                // descent, so tuples nested under it are not listed separately.
                if (concept.isTuple()) {
                	String dbLabel = getDbLabelText(concept, taxonomySet);
                    XbrlTreeNode treeNode = createConceptNode(taxonomySet, concept,
                    		taxonomySet.getLabelRelationships(), "http://www.xbrl.org/2003/role/label", dbLabel, concept.getPrefixedName());
                    treeNode.setRoleURI(relationshipSet.getRoleURI());
                    treeNodeList.add(treeNode);
                    continue;
                }
                addChildTreeNodes(taxonomySet, treeNodeList, relationshipSet, root);
            }
        }
	}
	
	/**
	 * Only presentation arcs carry a preferred label role; any other arc gives null, and
	 * createConceptNode then falls back to the standard label role.
	 */
	private String getPreferredLabel2(Relationship rel){
		return rel.arc() instanceof PresentationArc ? ((PresentationArc)rel.arc()).getPreferredLabel() : null;
	}
	
	/**
	 * Returns the text of the first label whose role ends in "/db", used as the node's table name;
	 * null when none matches.
	 */
	private String getDbLabelText(XbrlConcept fromConcept, TaxonomySet taxonomySet) {
	    for (Label dbLabel : fromConcept.getLabels(taxonomySet)) {
	        if (dbLabel.getRole().endsWith("/db")){
	        	return dbLabel.getInnerText();
	        }
	    }
	    return null;
	}

	/**
	 * Depth-first walk over the children of parentRoot, casting each child to Relationship. A
	 * tuple ends its branch and other concepts recurse, while a target that is not a concept is
	 * skipped along with its subtree. Example: abstract root A -> tuple B -> C gives one node for
	 * B, carrying the preferred label of the A-B arc, and C is never visited.
	 */
	private void addChildTreeNodes(TaxonomySet taxonomySet, List<XbrlTreeNode> treeNodeList, RelationshipSet relationshipSet, Object parentRoot) {
		for (Object child : relationshipSet.getChildren(parentRoot)) {
			Relationship rel = (Relationship) child;
			Object obj = rel.toConcept();
			if (obj instanceof XbrlConcept) {
            	XbrlConcept childConcept = (XbrlConcept)obj;
                if (childConcept.isTuple()) {
                	String dbLabel = getDbLabelText(childConcept, taxonomySet);
                    XbrlTreeNode treeNode = createConceptNode(taxonomySet, childConcept,
                            taxonomySet.getLabelRelationships(), getPreferredLabel2(rel), dbLabel, childConcept.getPrefixedName());
                    treeNode.setRoleURI(relationshipSet.getRoleURI());
                    treeNodeList.add(treeNode);
                    continue;
                }
                addChildTreeNodes(taxonomySet, treeNodeList, relationshipSet, childConcept);
            }
        }
	}

	/**
	 * Lists tuples as table nodes in the Presentation view, optionally narrowed to one role URI;
	 * the other views give the same role or schema folders as getRootNodes. Returns null when the
	 * dts key or view type is missing or no taxonomy loads.
	 */
	@Override
	public List<XbrlTreeNode> getTableNodes(ViewParams viewParams) {
		if (StringUtils.isEmpty(viewParams.getDtsKey())|| viewParams.getViewType() == null) {return null;}
		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet != null && taxonomySet != null && taxonomySet
				!= null) {
			List<XbrlTreeNode> treeNodeList = new ArrayList<XbrlTreeNode>();
			switch (viewParams.getViewType()) {
			case Presentation: // 列表节点
				String roleURI;
				for (RelationshipSet roleSet : taxonomySet
						.getPresentationRelationships()) {
					roleURI = roleSet.getRoleURI();
					// An empty role URI in the request keeps every presentation role; a set one
					// keeps only the exactly matching role.
					if (StringUtils.isNotEmpty(viewParams.getRoleURI())) {
						if (!viewParams.getRoleURI().equals(roleURI)) {continue;}
					}
					addRootTreeNodes(taxonomySet, treeNodeList, roleSet);
				}
				break;
			// Calculation and definition views only list their roles here; their concepts are
			// reached through getChildren.
			case Calculation: // 计算公式 仅展示展示链接角色
				for (RelationshipSet roleSet : taxonomySet
						.getCalculationRelationships()) {
					XbrlTreeNode treeNode = createRoleNode(taxonomySet,
							roleSet.getRoleURI());
					treeNodeList.add(treeNode);
				}
				break;
			case Definition: // 维度实体化
				for (RelationshipSet roleSet : taxonomySet
						.getDefinitionRelationships()) {
					XbrlTreeNode treeNode = createRoleNode(taxonomySet,
							roleSet.getRoleURI());
					treeNodeList.add(treeNode);
				}
				break;
			case Elements: // 元素节点
				for (XmlSchema schema : taxonomySet.getSchemas()) {
					if (schema instanceof XbrlSchema) {
						String ns = schema.getTargetNamespace();
						// Only XBRL schemas that have a target namespace and at least one element
						// become folders, and only if that namespace does not start with an
						// xbrl.org or W3C XML Schema prefix, so the base specification schemas
						// stay hidden.
						if (!StringUtils.isEmpty(ns)
								&& schema.getElements().size() > 0
								&& !ns.startsWith("http://www.xbrl.org")
								&& !ns.startsWith("http://xbrl.org")
								&& !ns.startsWith("http://www.w3.org/2001/XMLSchema")
								&& !ns.startsWith("http://www.w3.org/2001/XMLSchema-instance")) {
							XbrlTreeNode treeNode = createSchemaNode(
									taxonomySet, (XbrlSchema) schema);
							treeNodeList.add(treeNode);
						}
					}
				}
				break;
			default:
				break;
			}
			return treeNodeList;
		}
		return null;
	}

	/**
	 * Thin wrapper over loadTaxonomySet that does not check the dts key or view type itself.
	 */
	@Override
	public TaxonomySet getTaxonomySet(ViewParams viewParams) {
		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet == null) {return null;}
		return taxonomySet;
	}

    /**
     * Same load as getTaxonomySet; when the request uses the cache, the parsed set stays cached
     * under the request key for later calls.
     */
    @Override
	public TaxonomySet initTaxonomySet(ViewParams viewParams) {
        return loadTaxonomySet(viewParams);
	}

	/**
	 * Produces the first tree level: one folder per role set for Presentation (only the requested
	 * role if one is given), Calculation and Definition, or one per user schema for Elements. Null
	 * when the dts key or view type is empty or the taxonomy cannot be loaded; an empty list when
	 * nothing matches.
	 */
	@Override
	public List<XbrlTreeNode> getRootNodes(ViewParams viewParams) {
		if (StringUtils.isEmpty(viewParams.getDtsKey())|| viewParams.getViewType() == null) {return null;}
		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet == null) {return null;}
		List<XbrlTreeNode> treeNodeList = new ArrayList<XbrlTreeNode>();
		switch (viewParams.getViewType()) {
		case Presentation: // 列表节点
			String roleURI;
			for (RelationshipSet roleSet : taxonomySet
					.getPresentationRelationships()) {
				roleURI = roleSet.getRoleURI();
				if (StringUtils.isNotEmpty(viewParams.getRoleURI())) {
					if (!viewParams.getRoleURI().equals(roleURI)) {continue;}
				}
				XbrlTreeNode treeNode = createRoleNode(taxonomySet, roleURI);
				treeNodeList.add(treeNode);
			}
			break;
		case Calculation: // 计算公式 仅展示展示链接角色
			for (RelationshipSet roleSet : taxonomySet.getCalculationRelationships()) {
				XbrlTreeNode treeNode = createRoleNode(taxonomySet, roleSet.getRoleURI());
				treeNodeList.add(treeNode);
			}
			break;
		case Definition: // 维度实体化
			for (RelationshipSet roleSet : taxonomySet.getDefinitionRelationships()) {
				XbrlTreeNode treeNode = createRoleNode(taxonomySet, roleSet.getRoleURI());
				treeNodeList.add(treeNode);
			}
			break;
		case Elements: // 元素节点
			for (XmlSchema schema : taxonomySet.getSchemas()) {
				if (schema instanceof XbrlSchema) {
					String ns = schema.getTargetNamespace();
					// Same namespace filter as in getTableNodes.
					if (!StringUtils.isEmpty(ns)
							&& schema.getElements().size() > 0
							&& !ns.startsWith("http://www.xbrl.org")
							&& !ns.startsWith("http://xbrl.org")
							&& !ns.startsWith("http://www.w3.org/2001/XMLSchema")
							&& !ns.startsWith("http://www.w3.org/2001/XMLSchema-instance")) {
						XbrlTreeNode treeNode = createSchemaNode(taxonomySet, (XbrlSchema) schema);
						treeNodeList.add(treeNode);
					}
				}
			}
			break;
		default:
			break;
		}
		return treeNodeList;
	}

	/**
	 * 创建角色节点
	 */
	private XbrlTreeNode createRoleNode(TaxonomySet taxonomySet, String roleURI) {
		// The caption starts as the role URI, so a role with no role type, definition or labels
		// still shows its URI.
		XbrlTreeNode treeNode = new XbrlTreeNode();
		treeNode.setRoleURI(roleURI);
		treeNode.setFolder(true);
		treeNode.setNodeType(NodeType.RoleType);
		treeNode.setCaption(roleURI);

		// Only the first role type declared for the URI is used.
		RoleType[] roleTypes = taxonomySet.getRoleTypes().get(roleURI);
		RoleType roleType = roleTypes == null || roleTypes.length <= 0 ? null: roleTypes[0];
		
		if (roleType == null) {return treeNode;}
		
		String s = roleType.getDefinitionText();
		if (!StringUtils.isEmpty(s)) {treeNode.setCaption(s);}
		
		Relationship rel;
		// Generic label links on the role type refine the node, reading only relationships whose
		// isOptional() is true and whose target is a GenericLabel. An English label sets the table
		// name and a Chinese label replaces the caption. break l1 leaves only the English block,
		// but the break after a Chinese label leaves the inner loop. So the first non-empty
		// Chinese label in each set wins, a later set can still overwrite it, and English labels
		// keep overwriting until that point.
		for (RelationshipSet rs : taxonomySet.getGenericRelationships()) {
			for (Object child : rs.getChildren(roleType)) {
				rel = (Relationship) child;
				if (rel.isOptional()				&& rel.toTarget() instanceof GenericLabel) {
					GenericLabel srcLabel = (GenericLabel) rel.toTarget();
					String lang = srcLabel.getLang();
					l1: if (lang != null && lang.startsWith("en")) {
						String label = srcLabel.getInnerText();
						if (!StringUtils.isEmpty(label)) {treeNode.setTableName(label);break l1;}
					}
					if (lang != null && lang.startsWith("zh")) {
						String label = srcLabel.getInnerText();
						if (!StringUtils.isEmpty(label)) {treeNode.setCaption(label);break;}
					}
				}
			}
		}
		return treeNode;
	}
	
	/**
	 * Builds a node for one concept with field metadata for a table mapping. The field name is the
	 * concept code, with "_QC" added when the arc prefers the period-start label, and the field
	 * type is the element's schema type name. tableName and tupleName come from the caller and can
	 * be replaced by a "/db" label found in labelSets.
	 */
	private XbrlTreeNode createConceptNode(TaxonomySet taxonomySet, XbrlConcept concept, Collection<RelationshipSet> labelSets, String preferredLabel, String tableName, String tupleName) {
		XbrlTreeNode treeNode = new XbrlTreeNode();
		// Tuples are folders here; callers in getChildren and getColumns overwrite this with
		// whether the relationship set has children.
		treeNode.setFolder(concept.isTuple());
		treeNode.setNodeType(NodeType.Item);
		treeNode.setConcept(concept.getPrefixedName());
		treeNode.setCaption(concept.getPrefixedName());

		treeNode.setTableName(tableName);
		treeNode.setTupleName(tupleName);
		treeNode.setFieldName(concept.getCode());
		// 期初值字段加 _QC 后缀
		if ("http://www.xbrl.org/2003/role/periodStartLabel".equals(preferredLabel)) {
			treeNode.setFieldName(treeNode.getFieldName() + "_QC");
		}
		treeNode.setFieldType(concept.getElementSchemaType().getName());

		// Node type is settled in steps, and later steps win: Item, then Member for item names
		// ending in "Member", then Axis or Table for abstract dimension or hypercube items, and
		// Tuple for tuples. For example, an abstract dimension item named "SegmentMember" ends up
		// as Axis.
		if (concept.isItem()) {
			if (concept.getName().endsWith("Member")) {
				treeNode.setNodeType(NodeType.Member);
			}
			if (concept.isAbstract()) {
				if (concept.isDimension()) {
					treeNode.setNodeType(NodeType.Axis);
				}else if (concept.isHypercube()) {
					treeNode.setNodeType(NodeType.Table);
				}
			}
			QName qName = concept.getSchemaTypeName();
			if (qName != null) {
				// Data type is the local part of the schema type name with a trailing "ItemType"
				// removed, so monetaryItemType becomes monetary.
				treeNode.setDataType(StringUtils.removeEnd(qName.getLocalPart(),
						"ItemType"));
			}
			treeNode.setPeriodType(concept.getPeriodType() != null ? concept
					.getPeriodType().toString() : null);
		}
		if (concept.isTuple()) {
			treeNode.setNodeType(NodeType.Tuple);
		}

		// An empty preferred label falls back to the standard label role before matching, so root
		// nodes and arcs without a preferred label show their standard Chinese label.
		if (labelSets != null && labelSets.size() > 0) {
			if (StringUtils.isEmpty(preferredLabel)) {
				preferredLabel = "http://www.xbrl.org/2003/role/label";
			}
			treeNode.setPreferredLabel(preferredLabel);
			for (RelationshipSet rs : labelSets) {
				for (Object child : rs.getChildren(concept)) {
					Relationship rel = (Relationship) child;
					// Only relationships whose isOptional() is true are read, the same filter
					// applied to child arcs elsewhere in this class.
					if (!rel.isOptional()) {continue;}
					if (rel.toTarget() instanceof Label) {
						Label srcLabel = (Label) rel.toTarget();
						String lang = srcLabel.getLang();
						String role = srcLabel.getRole();
						// A "/db" label in any language sets the table name and replaces the
						// caller's value; if several exist, the last one read wins.
						if (role != null && role.endsWith("/db")) {
							treeNode.setTableName(srcLabel.getInnerText());
						}
						// Only Chinese labels supply display text. The preferred-role match is
						// tested first, so when the preferred role is the period-start role, that
						// label becomes the caption and does not set periodStartLabel.
						if (lang != null && lang.startsWith("zh")) {
							if (preferredLabel.equals(role)) {
								String label = srcLabel.getInnerText();
								if (!StringUtils.isEmpty(label)) {
									treeNode.setCaption(label);
								}
							} else if ("http://www.xbrl.org/2003/role/disclosureGuidance".equals(srcLabel
									.getRole())) {
								String text = srcLabel.getInnerText();
								if (!StringUtils.isEmpty(text)) {
									treeNode.setComment(text);
								}
							} else if ("http://www.xbrl.org/2003/role/periodStartLabel".equals(srcLabel
									.getRole())) {
								String text = srcLabel.getInnerText();
								if (!StringUtils.isEmpty(text)) {
									treeNode.setPeriodStartLabel(text);
								}
							} else if ("http://www.xbrl.org/2003/role/periodEndLabel".equals(srcLabel
									.getRole())) {
								String text = srcLabel.getInnerText();
								if (!StringUtils.isEmpty(text)) {
									treeNode.setPeriodEndLabel(text);
								}
							}
						}
					}
				}
			}
		}
		return treeNode;
	}
	
	/**
	 * The schema's target namespace serves as both role URI and caption; getChildren's Elements
	 * view looks the schema up by the request's role URI, which matches this value.
	 */
	private XbrlTreeNode createSchemaNode(TaxonomySet taxonomySet, XbrlSchema schema) {
		XbrlTreeNode treeNode = new XbrlTreeNode();
		treeNode.setRoleURI(schema.getTargetNamespace());
		treeNode.setFolder(true);
		treeNode.setNodeType(NodeType.Schema);
		treeNode.setCaption(schema.getTargetNamespace());
		return treeNode;
	}

    /**
     * Saves a copy of a published row under dtsKey plus "-dev", with the same zip content and
     * dates and a suffixed description, and returns the copy. loadTaxonomySet and
     * saveOrUpdateDtsInfo call it when a develop request finds no develop row.
     */
    private XdbDtsInfo createDevDtsInfo(XdbDtsInfo dtsInfo) {
        XdbDtsInfo dtsInfoDev = new XdbDtsInfo();
        dtsInfoDev.setDtsContent(dtsInfo.getDtsContent());
        dtsInfoDev.setDtsDesc(dtsInfo.getDtsDesc() + "开发版（最新）勿删除");
        dtsInfoDev.setDtsKey(dtsInfo.getDtsKey() + "-dev");
        dtsInfoDev.setModifyDate(dtsInfo.getModifyDate());
        dtsInfoDev.setVersionDate(dtsInfo.getVersionDate());
        dtsInfoService.saveOrUpdate(dtsInfoDev);
        return dtsInfoDev;
    }

    /**
     * Resolves a taxonomy set for the request: cache first, then the stored zip for the dts key,
     * loaded through an in-memory URL mapping. With a non-empty entryURI the cache key is
     * "dtsKey_entryURI", with "-dev" after dtsKey in develop mode, as in the database lookup.
     */
    private TaxonomySet loadTaxonomySet(ViewParams viewParams) {
    	String dtsKey = viewParams.getDtsKey();
    	String entryURI = viewParams.getEntryURI();
    	// localPath is the entry URI mapped by XbrlUrlResolver to a local path with forward
    	// slashes; it is used only to test whether the zip already holds the entry.
    	String localPath = StringUtils.replace(XbrlUrlResolver.toLocalPath(entryURI),"\\", "/");
        String key = dtsKey;
        if(viewParams.isDevelop()){
        	key = key + "-dev";
    	}
    	// Appends the entryURI to the key built just above, so a develop and a published request
    	// with the same entryURI use separate cache slots.
    	if (StringUtils.isNotEmpty(entryURI)) {
    		key = key + "_" + entryURI;
    	}

        TaxonomySet taxonomySet = null;
        // With caching off, the taxonomy is read and parsed on every call, and the result is not
        // stored.
        if (viewParams.isUsingCache()) {
            taxonomySet = wordService.getServer().getCacheManager().getTaxonomySet(key);
        }
        if (taxonomySet != null) return taxonomySet;
        // The database key mirrors the cache key without the entry URI: dtsKey, or dtsKey-dev in
        // develop mode.
        String tmpDtsKey = dtsKey;
        if(viewParams.isDevelop()){
        	tmpDtsKey = dtsKey + "-dev";
    	}
        StringBuilder sql = new StringBuilder();
        sql.append("from XdbDtsInfo ");
        sql.append("where dtsKey = :dtsKey");
        Map<String, Object> values = new HashMap<>();
        values.put("dtsKey", tmpDtsKey);
        // If several rows share the key, the first one returned is used.
        List<XdbDtsInfo> dtsInfos = super.find(sql.toString(), values);
        XdbDtsInfo dtsInfo = (dtsInfos != null && dtsInfos.size() > 0) ? dtsInfos.get(0) : null;
        if (dtsInfo == null) {
            System.out.println("Xdb_Dts_Info " + tmpDtsKey + " not found.");
            // 开发版不存在时，从正式版复制一份
            if(viewParams.isDevelop()){
            	// Reruns the same query with the published key; if that finds a row, the develop
            	// copy is saved before loading, so the next develop call finds it directly.
            	values.put("dtsKey", dtsKey);
                dtsInfos = super.find(sql.toString(), values);
                dtsInfo = (dtsInfos != null && dtsInfos.size() > 0) ? dtsInfos.get(0) : null;
                if (dtsInfo != null) {
                	dtsInfo = this.createDevDtsInfo(dtsInfo);
                }
        	}
            // Null here means neither the requested row nor, in develop mode, its published source
            // exists.
            if (dtsInfo == null) return null;
        }
        ZipStream taxonomyZs = new ZipStream(dtsInfo.getDtsContent());
        // Without an entry URI, the UTF-8 text of the zip's entry.txt supplies it; otherwise the
        // first entry ending in .xsd, in the zip's iteration order, is used. A read error is only
        // printed and leaves entryURI null, so the .xsd fallback then runs.
        if (StringUtils.isEmpty(entryURI)) {
	        for (String entryName : taxonomyZs.getEntries()) {
	            if (entryName.equals("entry.txt")) {
					try {
						entryURI = new String(
								IOHelper.toBytes(taxonomyZs.getEntry(entryName)),
								"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	        }
	        if (entryURI == null) {
	            for (String entryName : taxonomyZs.getEntries()) {
	                if (entryName.endsWith(".xsd")) {
	                    entryURI = entryName;
	                    break;
	                }
	            }
	        }
        }else {
			// An entry already present in the zip, found by its URI or its local path, is loaded
			// as it is.
			if(taxonomyZs.getEntries().contains(entryURI) || taxonomyZs.getEntries().contains(localPath)){
			}else {
				// 入口不在压缩包中时，生成一个空的入口 schema
				XbrlSchema xbrlSchema = this.buildSchema(viewParams);
            	String SchemeURI = StringUtils.replace(StringUtils.replace(entryURI, ":", ""), "//", "/");
            	SchemeURI = StringUtils.replaceChars(SchemeURI, '\\', '/');
				FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
				try {
					// If saving or adding the entry fails, the error is only printed and loading
					// continues with the zip as it is.
					xbrlSchema.save(stream);
	 				taxonomyZs.putEntry(SchemeURI, stream.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        if (entryURI == null) {return null;}
    	// Example: C:\tax\a.xsd loses the colon to give C\tax\a.xsd, and the backslashes then
    	// become forward slashes, giving C/tax/a.xsd.
    	entryURI = StringUtils.replace(StringUtils.replace(entryURI, ":", ""), "//", "/");
    	entryURI = StringUtils.replaceChars(entryURI, '\\', '/');
        XbrlUrlResolver urlResolver = new XbrlUrlResolver();
        urlResolver.addZipMapping("http://zip.local/", taxonomyZs);
        InputSource inSource = new InputSource();
        inSource.setSystemId("http://zip.local/" + entryURI);
        XbrlLoader loader = new XbrlLoader();
    	// Messages raised while loading are gathered by MessageCollector and then stored as the
    	// set's tag; auto-fix is enabled in the collector's options before load runs.
    	MessageCollector collector = new MessageCollector();
    	loader.setHandlerContext(collector);
        collector.getOptions().setAutoFix(true);
        collector.setXmlResolver(urlResolver);
        loader.load(inSource);
        TaxonomySet loadedSet = loader.getActiveDTS();
        if (loadedSet != null) {
            loadedSet.setTag(collector.messages);
        }
        // Only a successfully loaded set is cached, under the key built at the start, including
        // the develop suffix and entry URI.
        if (loadedSet != null && viewParams.isUsingCache()) {
            wordService.getServer().getCacheManager().cacheTaxonomySet(key, loadedSet);
        }
        return loadedSet;
	}

    /**
     * Creates an empty entry schema whose target namespace is the request role URI, bound to the
     * request table name as its prefix. It also declares the xlink, link and xbrli prefixes and
     * imports the XBRL instance and linkbase schemas taken from the loader's XBRL core. Elements
     * are qualified and attributes unqualified by default.
     */
    private XbrlSchema buildSchema(ViewParams viewParams) {
    	String entryURI = viewParams.getEntryURI();
		XbrlSchema xbrlSchema = new XbrlSchema(entryURI);
		xbrlSchema.setTargetNamespace(viewParams.getRoleURI());
		xbrlSchema.getNamespaceContext().add(viewParams.getTableName(), viewParams.getRoleURI());
		xbrlSchema.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
		xbrlSchema.getNamespaceContext().add("link", "http://www.xbrl.org/2003/linkbase");
		xbrlSchema.getNamespaceContext().add("xbrli", "http://www.xbrl.org/2003/instance");

		XmlSchemaImport xmlSchemaImport = new XmlSchemaImport(xbrlSchema);
		xmlSchemaImport.setNamespace("http://www.xbrl.org/2003/instance");
		xmlSchemaImport.setSchemaLocation("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
		xmlSchemaImport.setSchema(XbrlExtHelper.getSchema(XbrlLoader.getXbrlCore(), "http://www.xbrl.org/2003/instance"));
		xbrlSchema.getExternals().add(xmlSchemaImport);

		xmlSchemaImport = new XmlSchemaImport(xbrlSchema);
		xmlSchemaImport.setNamespace("http://www.xbrl.org/2003/linkbase");
		xmlSchemaImport.setSchemaLocation("http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
		xmlSchemaImport.setSchema(XbrlExtHelper.getSchema(XbrlLoader.getXbrlCore(), "http://www.xbrl.org/2003/linkbase"));
		xbrlSchema.getExternals().add(xmlSchemaImport);


		xbrlSchema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
		xbrlSchema.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);
		return xbrlSchema;
    }

	/**
	 * Expands one tree level. An empty parent delegates to getRootNodes, a parent equal to the
	 * role URI lists the role's root concepts, and any other parent is resolved as a concept whose
	 * child arcs are listed. An unknown role, schema or parent concept gives an empty list, not
	 * null.
	 */
	@Override
	public List<XbrlTreeNode> getChildren(ViewParams viewParams) {
		if (StringUtils.isEmpty(viewParams.getDtsKey()) || viewParams.getViewType() == null) {return null;}

		if (StringUtils.isEmpty(viewParams.getParent())) {return this.getRootNodes(viewParams);}

		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet == null) {return null;}

		Collection<RelationshipSet> labelSets = taxonomySet.getLabelRelationships();
		String roleURI = viewParams.getRoleURI();
		List<XbrlTreeNode> treeNodeList = new ArrayList<XbrlTreeNode>();


		RelationshipSet relationshipSet = null;
		XbrlConcept parent = null;
		switch (viewParams.getViewType()) {
		case Presentation: // 列表节点
			// Presentation and definition nodes carry the request's table and tuple names;
			// calculation and element nodes get null for both.
			relationshipSet = taxonomySet.getPresentationRelationships(roleURI);
			if (relationshipSet != null) {
				String parentKey = viewParams.getParent();
				if (StringUtils.isEmpty(parentKey) || StringUtils.equals(roleURI, parentKey)) {
					for (Object root : relationshipSet.getRootNodes()) {
			            if (root instanceof XbrlConcept) {
			            	XbrlTreeNode treeNode = createConceptNode(taxonomySet, (XbrlConcept)root,
			                		labelSets, null, viewParams.getTableName(), viewParams.getTupleName());
			                // Overrides the tuple-based folder flag from createConceptNode with
			                // whether the concept has children in this role set.
			                treeNode.setFolder(relationshipSet.hasChildren(root));
			                treeNodeList.add(treeNode);
			            }
			        }
				}
				else {
					// The parent key is resolved through getConcept, and its children are read
					// from the same role's set, keeping only arcs whose isOptional() is true and
					// whose target is a concept.
					parent = taxonomySet.getConcept(parentKey);
					if (parent != null) {
						for (Object obj : relationshipSet.getChildren(parent)) {
							Relationship rel = (Relationship)obj;
							if (!rel.isOptional()) {continue;}
							if (rel.toConcept() == null) {continue;}
							String  preferredLabel = rel.arc() instanceof PresentationArc ? ((PresentationArc)rel.arc()).getPreferredLabel() : null;
							XbrlTreeNode treeNode = createConceptNode(taxonomySet, rel.toConcept(),
									labelSets, preferredLabel, viewParams.getTableName(), viewParams.getTupleName());
							treeNode.setFolder(relationshipSet.hasChildren(rel.toConcept()));
							treeNodeList.add(treeNode);
						}
					}
				}
			}
			break;
		case Calculation: // 计算公式 仅展示展示链接角色
			// Calculation sets are fetched by link name and role. A preferred label is read only
			// from presentation arcs, so any other arc falls back to the standard label role.
			relationshipSet = taxonomySet.getRelationshipSet(QNameConstants.calculationLink, roleURI);
			if (relationshipSet != null) {
				String parentKey = viewParams.getParent();
				if (StringUtils.isEmpty(parentKey) || StringUtils.equals(roleURI, parentKey)) {
					for (Object root : relationshipSet.getRootNodes()) {
			            if (root instanceof XbrlConcept) {
			            	XbrlTreeNode treeNode = createConceptNode(taxonomySet, (XbrlConcept)root,
			                		labelSets, null, null, null);
			                treeNode.setFolder(relationshipSet.hasChildren(root));
			                treeNodeList.add(treeNode);
			            }
			        }
				}
				else {
					parent = taxonomySet.getConcept(parentKey);
					if (parent != null) {
						for (Object obj : relationshipSet.getChildren(parent)) {
							Relationship rel = (Relationship)obj;
							if (!rel.isOptional()) {continue;}
							if (rel.toConcept() == null) {continue;}
							String  preferredLabel = rel.arc() instanceof PresentationArc ? ((PresentationArc)rel.arc()).getPreferredLabel() : null;
							XbrlTreeNode treeNode = createConceptNode(taxonomySet, rel.toConcept(),
									labelSets, preferredLabel, null, null);
							treeNode.setFolder(relationshipSet.hasChildren(rel.toConcept()));
							treeNodeList.add(treeNode);
						}
					}
				}
			}
			break;
		case Definition: // 维度实体化
			relationshipSet = taxonomySet.getDefinitionRelationships(roleURI);
			if (relationshipSet != null) {
				String parentKey = viewParams.getParent();
				if (StringUtils.isEmpty(parentKey) || StringUtils.equals(roleURI, parentKey)) {
					for (Object root : relationshipSet.getRootNodes()) {
			            if (root instanceof XbrlConcept) {
			            	XbrlTreeNode treeNode = createConceptNode(taxonomySet, (XbrlConcept)root,
			            			labelSets, null, viewParams.getTableName(), viewParams.getTupleName());
			                treeNode.setFolder(relationshipSet.hasChildren(root));
			                treeNodeList.add(treeNode);
			            }
			        }
				}
				else {
					parent = taxonomySet.getConcept(parentKey);
					if (parent != null) {
						for (Object obj : relationshipSet.getChildren(parent)) {
							Relationship rel = (Relationship)obj;
							if (!rel.isOptional()) {continue;}
							if (rel.toConcept() == null) {continue;}
							String  preferredLabel = rel.arc() instanceof PresentationArc ? ((PresentationArc)rel.arc()).getPreferredLabel() : null;
							XbrlTreeNode treeNode = createConceptNode(taxonomySet, rel.toConcept(),
									labelSets, preferredLabel, viewParams.getTableName(), viewParams.getTupleName());
							treeNode.setFolder(relationshipSet.hasChildren(rel.toConcept()));
							treeNodeList.add(treeNode);
						}
					}
				}
			}
			break;
		case Elements: // 元素节点
			// In the Elements view the role URI names a schema. A parent key equal to it lists the
			// schema's concepts in item order, and a concept parent lists the concepts returned by
			// its getChildConcepts.
			XbrlSchema xsdSchema = taxonomySet.getSchema(roleURI);
			if (xsdSchema != null) {
				String parentKey = viewParams.getParent();
				if (StringUtils.isEmpty(parentKey) || StringUtils.equals(roleURI, parentKey)) {
					for (XmlSchemaObject obj : xsdSchema.getItems()) {
			            if (obj instanceof XbrlConcept) {
			            	XbrlTreeNode treeNode = createConceptNode(taxonomySet, (XbrlConcept)obj,
			                		labelSets, null, null, null);
			                treeNodeList.add(treeNode);
			            }
			        }
				}
				else {
					parent = taxonomySet.getConcept(parentKey);
					if (parent != null) {
						XbrlConcept child;
						for (XbrlConcept con : parent.getChildConcepts()) {
							// Each child is resolved first by its ref name and then by its QName;
							// if neither resolves, it is skipped.
							child = taxonomySet.getConcept(con.getRefName());
							if (child == null) {
								child = taxonomySet.getConcept(con.getQName());
							}
							if (child != null) {
				            	XbrlTreeNode treeNode = createConceptNode(taxonomySet, child,
				                		labelSets, null, null, null);
								treeNodeList.add(treeNode);
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return treeNodeList;
	}

	/**
	 * Works like the Presentation view of getChildren, but under a concept parent the abstract
	 * children are flattened: addColumnNodes replaces each one with the non-abstract concepts
	 * beneath it, so only field columns remain. It always reads presentation relationships,
	 * whatever the view type; at the role level, root concepts are listed unchanged.
	 */
	@Override
	public List<XbrlTreeNode> getColumns(ViewParams viewParams) {
		if (StringUtils.isEmpty(viewParams.getDtsKey()) || viewParams.getViewType() == null) {return null;}

		if (StringUtils.isEmpty(viewParams.getParent())) {return this.getRootNodes(viewParams);}

		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet == null) {return null;}

		Collection<RelationshipSet> labelSets = taxonomySet.getLabelRelationships();
		String roleURI = viewParams.getRoleURI();
		List<XbrlTreeNode> treeNodeList = new ArrayList<XbrlTreeNode>();

		RelationshipSet relationshipSet = null;
		XbrlConcept parent = null;
		relationshipSet = taxonomySet.getPresentationRelationships(roleURI);
		if (relationshipSet != null) {
			String parentKey = viewParams.getParent();
			if (StringUtils.isEmpty(parentKey) || StringUtils.equals(roleURI, parentKey)) {
				for (Object root : relationshipSet.getRootNodes()) {
		            if (root instanceof XbrlConcept) {
		            	XbrlTreeNode treeNode = createConceptNode(taxonomySet, (XbrlConcept)root,
		                		labelSets, null, viewParams.getTableName(), viewParams.getTupleName());
		                treeNode.setFolder(relationshipSet.hasChildren(root));
		                treeNodeList.add(treeNode);
		            }
		        }
			}
			else {
				parent = taxonomySet.getConcept(parentKey);
				if (parent != null) {
					for (Object obj : relationshipSet.getChildren(parent)) {
						Relationship rel = (Relationship)obj;
						if (!rel.isOptional()) {continue;}
						if (rel.toConcept() == null) {continue;}
						String  preferredLabel = rel.arc() instanceof PresentationArc ? ((PresentationArc)rel.arc()).getPreferredLabel() : null;

						XbrlConcept childConcept = rel.toConcept();
						if (childConcept.isAbstract()) {
							this.addColumnNodes(childConcept, relationshipSet, treeNodeList, taxonomySet, labelSets, viewParams.getTableName(), viewParams.getTupleName());
						} else {
							XbrlTreeNode treeNode = createConceptNode(taxonomySet, rel.toConcept(),
									labelSets, preferredLabel, viewParams.getTableName(), viewParams.getTupleName());
							treeNode.setFolder(relationshipSet.hasChildren(rel.toConcept()));
							treeNodeList.add(treeNode);
						}
					}
				}
			}
		}
		
		return treeNodeList;
	}
	
	/**
	 * Depth-first walk below an abstract concept that appends every non-abstract descendant in arc
	 * order, each with its own arc's preferred label. Example: abstract A -> {x, abstract B -> {y,
	 * z}} yields x, y, z.
	 */
	private void addColumnNodes(XbrlConcept parent, RelationshipSet relationshipSet, List<XbrlTreeNode> treeNodeList, TaxonomySet taxonomySet, Collection<RelationshipSet> labelSets, String tableName, String tupleName) {
		if (parent != null) {
			for (Object obj : relationshipSet.getChildren(parent)) {
				Relationship rel = (Relationship)obj;
				if (!rel.isOptional()) {continue;}
				if (rel.toConcept() == null) {continue;}
				String  preferredLabel = rel.arc() instanceof PresentationArc ? ((PresentationArc)rel.arc()).getPreferredLabel() : null;

				XbrlConcept childConcept = rel.toConcept();
				if (childConcept.isAbstract()) {
					this.addColumnNodes(childConcept, relationshipSet, treeNodeList, taxonomySet, labelSets, tableName, tupleName);
				} else {
					XbrlTreeNode treeNode = createConceptNode(taxonomySet, rel.toConcept(),
							labelSets, preferredLabel, tableName, tupleName);
					// createConceptNode already adds "_QC" for the period-start label.
					treeNode.setFolder(relationshipSet.hasChildren(rel.toConcept()));
					treeNodeList.add(treeNode);
				}
			}
		}
	}

	/**
	 * Looks up a concept by name in the request's taxonomy; returns null when no taxonomy loads.
	 */
	@Override
	public XbrlConcept getConcept(ViewParams viewParams, String conceptName) {
		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet == null) {return null;}
		return taxonomySet.getConcept(conceptName);
	}

	/**
	 * Collects prefix and namespace pairs for schemas whose target namespace has a prefix declared
	 * in that schema, keeping only prefixes the whole set also maps to a namespace. Returns null
	 * when no taxonomy loads, otherwise a list that may be empty.
	 */
	@Override
	public List<Map> getNamespaces(ViewParams viewParams) {
		List<Map> maps = null;
		TaxonomySet taxonomySet = loadTaxonomySet(viewParams);
		if (taxonomySet != null && taxonomySet.getSchemas() != null) {
			maps = new ArrayList<Map>(taxonomySet.getSchemas().length);
			for (XmlSchema schema : taxonomySet.getSchemas()) {
				String ns = schema.getTargetNamespace();
				if (StringUtils.isNotEmpty(ns)) {
					String prefix = schema.getPrefixOfNamespace(ns);
					if (StringUtils.isNotEmpty(prefix)) {
						if (StringUtils.isNotEmpty(taxonomySet.getTargetNamespace(prefix))) {
							Map map = new HashMap<>();
							map.put("prefix", prefix);
							map.put("namespace", ns);
							maps.add(map);
						}
					}
				}
			}
		}
		return maps;
	}

	/**
	 * Writes the documents of an edited set back into the stored zip and saves the row. It finds
	 * the row the same way loadTaxonomySet does, including creating the develop copy. Returns
	 * false when no row exists or adding the entries fails; a document that fails to save is left
	 * out, with the error printed.
	 */
	@Override
	public boolean saveOrUpdateDtsInfo(ViewParams viewParams, TaxonomySet dtsSet) {
		String dtsKey = viewParams.getDtsKey();
		String tmpDtsKey = dtsKey;
        if(viewParams.isDevelop()){
        	tmpDtsKey = dtsKey + "-dev";
    	}
        StringBuilder sql = new StringBuilder();
        sql.append("from XdbDtsInfo ");
        sql.append("where dtsKey = :dtsKey");
        Map<String, Object> values = new HashMap<>();
        values.put("dtsKey", tmpDtsKey);
        List<XdbDtsInfo> dtsInfos = dtsInfoService.find(sql.toString(), values);
        XdbDtsInfo dtsInfo = (dtsInfos != null && dtsInfos.size() > 0) ? dtsInfos.get(0) : null;
        if (dtsInfo == null) {
            System.out.println("Xdb_Dts_Info " + tmpDtsKey + " not found.");
            if(viewParams.isDevelop()){
            	values.put("dtsKey", dtsKey);
                dtsInfos = dtsInfoService.find(sql.toString(), values);
                dtsInfo = (dtsInfos != null && dtsInfos.size() > 0) ? dtsInfos.get(0) : null;
                if (dtsInfo != null) {
                	dtsInfo = this.createDevDtsInfo(dtsInfo);
                }
        	}
            if (dtsInfo == null) return false;
        }
        ZipStream taxonomyZs = new ZipStream(dtsInfo.getDtsContent());
        
        List<FlatEntry> flatEntries = new ArrayList<>();
        String dd;
        for (IXbrlDocument doc : dtsSet.getDocuments()) {
            if (doc.getBaseURI().startsWith("http://zip.local/")) {
            	dd = StringUtils.substring(doc.getBaseURI(), "http://zip.local/".length());
            	FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
            	try {
                	doc.save(stream);
                	flatEntries.add(new FlatEntry(dd, stream.getInputStream()));
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }

        try {
			// All collected entries are added in one call, so a failure here returns false before
			// the row's content is changed.
			taxonomyZs.putEntries(flatEntries);
		} catch (IOException e1) {
			return false;
		}
		// The whole zip is serialised back into the row and saved through dtsInfoService.
		dtsInfo.setDtsContent(taxonomyZs.toByteArray());
        dtsInfoService.saveOrUpdate(dtsInfo);
		return true;
	}

	/**
	 * Publishes develop content. It needs exactly one row under the request key and exactly one
	 * published row under dtsKey, then copies the first row's content into the published row with
	 * the current time as modify date. It then unzips that content into the server's XBRL cache
	 * home and clears the taxonomy cache for the entry URI. Each failure sets an error message on
	 * viewParams and returns false; the row is saved before the unzip step runs.
	 */
	@Override
	public boolean saveOrUpdateDtsInfoPub(ViewParams viewParams) {
        String dtsKey = viewParams.getDtsKey();
        // Outside develop mode, both lookups use dtsKey, so the row's own content is copied onto
        // itself before the unzip.
        String tmpDtsKey = dtsKey;
    	if(viewParams.isDevelop()){
        	tmpDtsKey = dtsKey + "-dev";
    	}
        StringBuilder sql = new StringBuilder();
        sql.append("from XdbDtsInfo ");
        sql.append("where dtsKey = :dtsKey");
        Map<String, Object> values = new HashMap<>();
        values.put("dtsKey", tmpDtsKey);
        List<XdbDtsInfo> dtsInfos = dtsInfoService.find(sql.toString(), values);
        if (dtsInfos == null || dtsInfos.size() == 0) {
            viewParams.setErrorMessage("开发版分类标准未找到：" + tmpDtsKey);
            return false;
        }
        if (dtsInfos != null && dtsInfos.size() > 1) {
        	viewParams.setErrorMessage("开发版分类标准重复：" + tmpDtsKey);
            return false;
        }
        XdbDtsInfo dtsInfoDev = dtsInfos.get(0);
        values = new HashMap<>();
        values.put("dtsKey", dtsKey);
        dtsInfos = dtsInfoService.find(sql.toString(), values);
        if (dtsInfos == null || dtsInfos.size() == 0) {
        	viewParams.setErrorMessage("正式版分类标准未找到：" + dtsKey);
            return false;
        }
        if (dtsInfos != null && dtsInfos.size() > 1) {
        	viewParams.setErrorMessage("正式版分类标准重复：" + dtsKey);
            return false;
        }
        XdbDtsInfo dtsInfoPub = dtsInfos.get(0);
        dtsInfoPub.setModifyDate(new Date());
        dtsInfoPub.setDtsContent(dtsInfoDev.getDtsContent());
    	dtsInfoService.saveOrUpdate(dtsInfoPub);
		try {
	    	// The cache is cleared only after the repository reports a successful unzip.
	    	if (wordService.getServer().getRepository().unzipToXbrlCacheHome(dtsInfoPub.getDtsContent())) {
	        	wordService.getServer().clearCache(CacheType.Taxonomy, viewParams.getEntryURI());
	    		return true;
			}
	    	viewParams.setErrorMessage("分类标准发布失败：" + dtsKey);
	    	return false;
		} catch (ServerException e) {
			e.printStackTrace();
	    	viewParams.setErrorMessage("分类标准发布失败：" + e.getMessage());
	    	return false;
		}
	}
	
	/**
	 * Collects loader messages into a list created on first use, ignoring null messages and those
	 * whose id is "1", and prints each message it keeps. The list stays null when nothing is kept,
	 * and loadTaxonomySet stores it on the set as its tag.
	 */
	private static class MessageCollector extends HandlerContext{
		List<XbrlMessage> messages;
		@Override
		public void sendMessage(XbrlMessage m) 
		{
			if (m != null && !"1".equals(m.getId()))
			{
				if(messages == null)
					messages = new ArrayList<XbrlMessage>();
				if(messages != null){
					messages.add(m);
				}
				System.out.println(m);
			}
		}
	}
}
