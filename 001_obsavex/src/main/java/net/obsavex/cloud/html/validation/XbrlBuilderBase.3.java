package net.obsavex.cloud.html.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.tagging.EmptyControl;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.MapDimension;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.RangeUtils;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;

/**
 * Xbrl实例生成程序基类。
 */
public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder
{
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
	protected XbrlInstance _instance;
	XbrlInstance instance;
	ContextBuilder contextBuilder;
	DocumentMapping mapping;
	Map<QName, List<Fact>> factsByName;
	int counter;
	Map<String, CellGroupContext> groupsByKey = new HashMap<String, CellGroupContext>();
	Map<IContentControl, CellGroupContext> controlGroups = new HashMap<IContentControl, CellGroupContext>();
	private Map<ExtendedLink, ExtendedLinkSummary> extendedLinkSummaries;
	String outputPath;

	String getPrefix()
	{
		return this.outputPath;
	}

	// 返回控件绑定的分组对象
	private CellGroupContext getOrCreateGroup(IContentControl control)
	{
		CellGroupContext group = controlGroups.get(control);
		if (group != null)
			return group;
		if (control != EmptyControl.NULL)
		{
			IContentControl parent = control.getParentControl();
			if (parent == null)
				parent = EmptyControl.NULL;
			// 从父容器继承
			CellGroupContext parentGroup = this.getOrCreateGroup(parent);
			group = new CellGroupContext(parentGroup);
			group.setId(++counter + "");
			controlGroups.put(control, group);
			return group;
		}
		group = new CellGroupContext(null);
		controlGroups.put(control, group);
		return group;
	}

	private boolean isDuplicateFact(Fact fact)
	{
		List<Fact> facts = factsByName.get(fact.getNodeName());
		if (facts == null || facts.size() == 0)
			return false;
		for (Fact other : facts)
		{
			if (fact.isDuplicate(other))
				return true;
		}
		return false;
	}

	private void processForEach(WdContentControl control, ForEach forEach, DocumentMapping documentMapping)
	{
		if (forEach == null)
		{
			return;
		}
	}

	private void processTuple(WdContentControl control, MapTuple tuple, DocumentMapping documentMapping,
			XdmElement element)
	{
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept()))
			return;
		logMessage((Object) ("" + tuple));
	}

	private boolean linkDimensionToDomain(MapDimension dm, String domainNs, String domainName, String conceptLabel)
	{
		if (StringUtils.isEmpty(domainNs))
			return false;
		XmlSchema[] schemas = instance.getOwnerDTS().getSchemas(domainNs);
		if (schemas == null || schemas.length == 0)
			return false;
		XbrlSchema domainSchema = (XbrlSchema) schemas[0];
		XbrlConcept domainConcept;
		XmlSchemaElement schemaElement = domainSchema.getElementByName(domainName);
		if (schemaElement == null)
		{
			String prefix = domainSchema.getPrefixOfNamespace(domainNs);
			domainConcept = new XbrlConcept(domainSchema, true);
			domainConcept.setName(domainName);
			domainConcept.setId(prefix + "_" + domainName); // ID规则.
			domainConcept.setNillable(true);
			domainConcept.setAbstract(true);
			domainConcept.setSubstitutionGroup(QNameConstants.Item);
			domainConcept.setSchemaTypeName(QNameConstants.nonnumDomainItemType);
			domainConcept.setPeriodType(PeriodType.Duration);
			domainConcept.getSchema().setModified(true);

			// 导入Schema和相关联的Core Schema.
			importSchemaFor(_instance.getOwnerDTS(), domainSchema, QNameConstants.nonnumDomainItemType);
			setConceptLabel(domainConcept, _instance.getOwnerDTS(), conceptLabel);
		}
		else
		{
			domainConcept = (XbrlConcept) schemaElement;
		}

		TaxonomySet dts = _instance.getOwnerDTS();
		XbrlConcept dimConcept = dts.getConcept(dm.getConcept());
		if (dimConcept == null)
			return true;
		String presentationRole = dm.presentationRole;
		RelationshipSet rs = dts.getPresentationRelationships(presentationRole);
		if (rs == null)
		{
			for (RelationshipSet relSet : dts.getPresentationRelationships())
			{
				if (!relSet.contains(dimConcept))
					continue;
				String roleUri = relSet.getRoleURI();
				linkPresentationParent(dimConcept, domainConcept, dts, relSet);
				// 只处理第一个匹配的定义关系集
				for (RelationshipSet rsd : dts.getDefinitionRelationships())
				{
					if (rsd.getRoleURI().startsWith(roleUri) && rsd.contains(dimConcept))
					{
						linkDimensionDomain(dimConcept, domainConcept, dts, rsd);
						break;
					}
				}
			}
			return true;
		}

		linkPresentationParent(dimConcept, domainConcept, dts, rs);
		for (RelationshipSet rsd : dts.getDefinitionRelationships())
		{
			if (rsd.getRoleURI().startsWith(presentationRole) && rsd.contains(dimConcept))
			{
				linkDimensionDomain(dimConcept, domainConcept, dts, rsd);
				break;
			}
		}
		return true;
	}

	private boolean linkDimensionDomain(XbrlConcept dimConcept, XbrlConcept domainConcept, TaxonomySet dts,
			RelationshipSet rsd)
	{
		// 检查成员是否已经在Rs中
		Collection<Relationship> rss = rsd.getChildren(dimConcept, "http://xbrl.org/int/dim/arcrole/dimension-domain");
		XbrlConcept parent = null;
		if (rss == null || rss.size() == 0)
		{
			parent = dimConcept;
		}
		else if (rss.size() > 1)
		{
			for (Relationship rt : rss)
			{
				if (rt.toTarget() == domainConcept)
					return true;
			}
			parent = dimConcept;
		}
		else
		{
			for (Relationship rt : rss)
			{
				if (rt.toTarget() == domainConcept)
					return true;
				parent = rt.toConcept();
			}
		}

		if (parent == null)
			return false;
		List<Relationship> children = rsd.getChildren(parent);
		for (Relationship rt : children)
		{
			if (rt.toTarget() == domainConcept)
				return true;
		}

		BigDecimal order = BigDecimal.ONE;
		if (children.size() > 0)
		{
			Relationship last = children.get(children.size() - 1);
			// 顺序加一
			order = last.arc().getOrder().add(BigDecimal.ONE);
		}

		ExtendedLink el = null; // new extended link
		Linkbase linkbase = null;
		List<Linkbase> linkbases = XbrlHelper.getEditableLinkbases(dts, QNameConstants.definitionLink);
		for (Linkbase lb : linkbases)
		{
			List<ExtendedLink> extendedLinks = lb.getExtendedLinks(QNameConstants.definitionLink, rsd.getRoleURI());
			for (ExtendedLink k : extendedLinks)
			{
				el = k;
				linkbase = lb;
				break;
			}
			if (linkbase != null)
				break;
		}
		if (linkbase == null)
		{
			for (Linkbase lb : linkbases)
			{
				linkbase = lb;
				break;
			}
		}

		if (linkbase == null)
		{
			logger.error("Build Xbrl Instance --> create definitionLink, not found linkbase.");
			return false;
		}

		if (el == null)
		{
			String roleUri = rsd.getRoleURI();
			el = linkbase.addExtendedLink(QNameConstants.definitionLink, roleUri);
			if (!"http://www.xbrl.org/2003/role/link".equals(roleUri))
			{
				// 添加roleRef到Linkbase中。
				if (linkbase.getRoleRef(roleUri) == null)
				{
					RoleType[] roleTypes = dts.getRoleTypes().get(roleUri);
					if (roleTypes.length > 0)
						linkbase.addRoleRef(roleTypes[0]);
				}
				RoleType roleType = dts.getRoleTypes().getSingle(roleUri);
				if (roleType != null)
				{
					if (!roleType.canUsedOn(QNameConstants.definitionLink))
						roleType.addUsedOn(QNameConstants.definitionLink); // 该角色在definition链接里面使用
				}
			}
			linkbase.getOwnerDocument().setModified(true);
		}
		ExtendedLinkSummary els = getExtendedLinkSummary(el, dts);
		Map arcAttributes = null;
		String arcRole = "http://xbrl.org/int/dim/arcrole/domain-member";
		if (parent.isDimension())
			arcRole = "http://xbrl.org/int/dim/arcrole/dimension-domain";

		if (linkbase.getArcroleRef(arcRole) == null)
		{
			ArcroleType arcRef = dts.getArcroleTypes().getSingle(arcRole);
			if (arcRef != null)
			{
				ArcroleRef arcroleRef = linkbase.createArcroleRef();
				arcroleRef.setArcroleType(arcRef);
				linkbase.prependChild(arcroleRef);
			}
		}

		els.addRelationship(parent, domainConcept, QNameConstants.definitionArc, arcRole, order.toPlainString(), 0, ArcUse.Optional,
				arcAttributes);
		rsd.removeRoot(domainConcept);
		return true;
	}

	private boolean linkPresentationParent(XbrlConcept parent, XbrlConcept child, TaxonomySet dts, RelationshipSet presentationRelSet)
	{
		Collection<Relationship> prels = presentationRelSet.getChildren(parent, false, false);
		XbrlConcept from = null;
		if (prels == null || prels.size() == 0 || prels.size() > 1)
		{
			if (prels != null)
			{
				for (Relationship rt : prels)
				{
					if (rt.toTarget() == child)
						return true;
				}
			}
			from = parent;
		}
		else
		{
			for (Relationship rt : prels)
			{
				if (rt.toTarget() == child)
					return true;
				from = rt.toConcept();
			}
		}

		if (from == null)
			return false;
		// 最后位置添加
		List<Relationship> toRels = presentationRelSet.getChildren(from);
		for (Relationship rt : toRels)
		{
			if (rt.toTarget() == child)
				return true;
		}

		BigDecimal order = BigDecimal.ONE;
		if (toRels.size() > 0)
		{
			Relationship last = toRels.get(toRels.size() - 1);
			// 顺序加一
			order = last.arc().getOrder().add(BigDecimal.ONE);
		}
		ExtendedLink el = null; // new extended link
		Linkbase linkbase = null;
		List<Linkbase> linkbases = XbrlHelper.getEditableLinkbases(dts, QNameConstants.presentationLink);
		for (Linkbase lb : linkbases)
		{
			List<ExtendedLink> extendedLinks = lb.getExtendedLinks(QNameConstants.presentationLink,
					presentationRelSet.getRoleURI());
			for (ExtendedLink k : extendedLinks)
			{
				el = k;
				linkbase = lb;
				break;
			}
			if (linkbase != null)
				break;
		}
		if (linkbase == null)
		{
			for (Linkbase lb : linkbases)
			{
				linkbase = lb;
				break;
			}
		}

		if (linkbase == null)
		{
			logger.error("Build Xbrl Instance --> create presentation, not found linkbase.");
			return false;
		}

		if (el == null)
		{
			String roleUri = presentationRelSet.getRoleURI();
			el = linkbase.addExtendedLink(QNameConstants.presentationLink, roleUri);
			if (!"http://www.xbrl.org/2003/role/link".equals(roleUri))
			{
				// 添加roleRef到Linkbase中。
				if (linkbase.getRoleRef(roleUri) == null)
				{
					RoleType[] roleTypes = dts.getRoleTypes().get(roleUri);
					if (roleTypes.length > 0)
						linkbase.addRoleRef(roleTypes[0]);
				}
				RoleType roleType = dts.getRoleTypes().getSingle(roleUri);
				if (roleType != null)
				{
					if (!roleType.canUsedOn(QNameConstants.presentationLink))
						roleType.addUsedOn(QNameConstants.presentationLink); // 该角色在presentation链接里面使用
				}
			}
			linkbase.getOwnerDocument().setModified(true);
		}

		ExtendedLinkSummary els = getExtendedLinkSummary(el, dts);
		els.addRelationship(from, child, QNameConstants.presentationArc, "http://www.xbrl.org/2003/arcrole/parent-child",
				order.toPlainString(), 0, ArcUse.Optional, null);
		presentationRelSet.removeRoot(child);

		return true;
	}

	// 设置和清除标签
	// 已经存在标签，则更新标签值，如果没有标签则添加，默认标签角色(http://www.xbrl.org/2003/role/label).
	private boolean setConceptLabel(XbrlConcept concept, TaxonomySet dts, String innerText)
	{
		String labelLink = "http://www.xbrl.org/2003/role/link";
		String labelRole = "http://www.xbrl.org/2003/role/label";
		String lang = "";
		Linkbase linkbase = null;
		List<Linkbase> linkbases = XbrlHelper.getEditableLinkbases(dts, QNameConstants.labelLink);
		for (Linkbase lb : linkbases)
		{
			List<ExtendedLink> extendedLinks = lb.getExtendedLinks(QNameConstants.labelLink);
			for (ExtendedLink k : extendedLinks)
				if (k.getFirstResourceLang().startsWith(lang))
				{
					linkbase = lb;
					break;
				}
			if (linkbase != null)
				break;
		}
		if (linkbase == null) // 按文件名查找标签链接库
		{
			for (Linkbase lb : linkbases)
			{
				String baseUri = lb.getOwnerDocument().getBaseURI();
				if (baseUri.endsWith(lang + ".xml") || (lang.equals("") && baseUri.endsWith("cn.xml")))
				{
					linkbase = lb;
					break;
				}
			}
		}
		if (linkbase == null)
		{
			logger.error("Build Xbrl Instance --> create label, not found label linkbase.");
			return false;
		}

		ExtendedLink el = linkbase.getExtendedLink(QNameConstants.labelLink, labelLink);
		if (el == null)
		{
			el = linkbase.addExtendedLink(QNameConstants.labelLink, labelLink);
		}

		if (!"http://www.xbrl.org/2003/role/link".equals(labelLink))
		{
			if (linkbase.getRoleRef(labelLink) == null)
			{
				RoleType[] roleTypes = dts.getRoleTypes().get(labelLink);
				if (roleTypes.length > 0)
					linkbase.addRoleRef(roleTypes[0]);
			}
		}

		Loc locFrom = null;
		for (RelationshipSet rs : dts.getLabelRelationships())
		{
			for (Relationship rt : new ArrayList<Relationship>(rs.getChildren(concept)))
			{
				if (!(rt.toTarget() instanceof Label))
					continue;
				Label label = (Label) rt.toTarget();
				if (!label.getRole().equals(labelRole))
					continue;
				if (!label.getLang().startsWith(lang))
					continue;
				String t = label.getInnerText();
				if (lang.startsWith(lang))
				{
					Loc fromPoint = (Loc) rt.fromPoint();
					if (t.equals(innerText)) // value equal
						return true;
					// 删除所有关联标签
					if (StringUtils.isEmpty(innerText))
						rs.purgeRelationships(label);
					else
						label.setInnerText(innerText);
					label.getOwnerDocument().setModified(true);
					return true;
				}
			}
		}

		if (StringUtils.isEmpty(labelRole))
			labelRole = "http://www.xbrl.org/2003/role/label";

		// 创建或清除标签标签
		ExtendedLinkSummary els = getExtendedLinkSummary(el, dts);
		if (StringUtils.isEmpty(innerText))
		{
			RelationshipSet rs = els.getRelationshipSet();
			List<Relationship> rels = rs.getChildren(concept);
			if (rels == null || rels.size() == 0)
				return true;
			for (Relationship k : rels)
			{
				if (!(k.toTarget() instanceof Label))
					continue;
				Label label = (Label) k.toTarget();
				String labLang = label.getLang();
				if (!labLang.startsWith(lang))
					continue;
				if (!label.getRole().equals(labelRole))
					continue;
				if (k.isReadOnly())
					continue;
				rs.purgeRelationship(k);
			}
			return true;
		}

		XbrlDocument doc = el.getOwnerDocument();

		String newLoc = els.getNextLabel(concept.getName());
		if (locFrom == null)
		{
			locFrom = el.createLoc(concept, newLoc);
			el.appendChild(locFrom);
		}

		String newResource = els.getNextLabel("label_" + concept.getName());
		Resource newLabel = el.createResource(QNameConstants.label, newResource, labelRole);
		newLabel.setAttribute(QNameConstants.xmlLang, lang);
		newLabel.appendChild(doc.createTextNode(innerText));
		el.appendChild(newLabel);

		Arc arc = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
		arc.setAttribute(QNameConstants.xlinkFrom, newLoc);
		arc.setAttribute(QNameConstants.xlinkTo, newResource);
		el.appendChild(arc);

		els.addRelationship(locFrom, newLabel, arc);
		els.getExtendedLink().getOwnerDocument().setModified(true);

		return true;
	}

	private ExtendedLinkSummary getExtendedLinkSummary(ExtendedLink extLink, TaxonomySet taxonomySet)
	{
		if (extendedLinkSummaries == null)
			extendedLinkSummaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
		else
		{
			ExtendedLinkSummary els = extendedLinkSummaries.get(extLink);
			if (els != null)
				return els;
		}
		ExtendedLinkSummary els = new ExtendedLinkSummary(extLink, taxonomySet);
		extendedLinkSummaries.put(extLink, els);
		return els;
	}

	private void importSchemaFor(TaxonomySet ts, XbrlSchema schema, QName conceptType)
	{
		if (conceptType == null || conceptType.isEmpty()
				|| conceptType.getNamespaceURI().equals("http://www.xbrl.org/2003/instance"))
		{
			return;
		}

		String namespace = conceptType.getNamespaceURI();
		List<XmlSchemaExternal> schemaExternals = schema.getExternals();
		if (schemaExternals != null)
			for (XmlSchemaExternal external : schemaExternals)
			{
				if (!(external instanceof XmlSchemaImport))
					continue;
				XmlSchemaImport import_ = (XmlSchemaImport) external;
				if (namespace.equals(import_.getNamespace()))
					return;
			}

		XmlSchema[] downloadedSchemas = ts.getSchemas(namespace);
		XmlSchema loadedSchema;
		if (downloadedSchemas != null && downloadedSchemas.length != 0)
			loadedSchema = downloadedSchemas[0];
		else
			loadedSchema = XbrlLoader.getCoreSchema(namespace); // 加载Core Schema

		if (loadedSchema != null)
			ts.importCoreSchema(schema, namespace, loadedSchema.getSourceURI()); // 引入Core Schema
	}

	private class SelectBinding
	{
		XmtSelect select;
		Fact fact;
		MapItemType itemType;

		private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType)
		{
			this.select = select;
			this.fact = fact;
			this.itemType = itemType;
		}
	}

	private static class CellGroupContext extends CellGroup
	{
		CellGroupContext(CellGroup parent)
		{
			if (parent != null)
			{
				setConceptName(parent.getConceptName());
				setGroupType(parent.getGroupType());
				setId(parent.getId());
				setName(parent.getName());
				setParentId(parent.getParentId());
				setAction(parent.getAction());
			}
			else
			{
				setId("");
			}
		}

		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Fact fact;
		String key;
		Map<String, CellValue> otherValuesByName;

		String getTupleName()
		{
			if ("tuple".equals(this.getGroupType()))
				return this.getConceptName();
			return "";
		}

		/**
		 * 向组内添加值
		 */
		void putValue(CellValue value)
		{
			valuesByName.put(value.getName(), value);
		}
	}

	// 多行矩阵定位器
	class CellLocator
	{
		XlRange xlRange;
		XlRangeContext rangeContext;

		Sheet sheet;

		MapTuple tuple;
		ForEach forEach;
		int rowSpan;
		int colSpan;
		int offset;
		// 处理的事实
		List<Fact> facts;
		DocumentMapping mapping;
		Range range;
		Range currentRange;

		private Range cellAt(int row, int col)
		{
			Row r = sheet.getRow(row);
			if (r != null)
			{
				Cell cell = r.getCell(col);
				if (cell != null)
				{
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		private boolean isGridLayout()
		{
			if (rowSpan > 1)
			{
				return colSpan > 1;
			}
			return true;
		}

		// 按偏移量定位单元格
		Range getRange2(int rowIndex, int colIndex)
		{
			int row = xlRange.getRowIndex() + rowIndex;
			int col = xlRange.getColIndex() + colIndex;
			if (isGridLayout())
			{
				row += offset * rowSpan;
			}
			else
			{
				col += offset * colSpan;
			}
			return this.cellAt(row, col);
		}
	}
}
