/*
 * Generates an XBRL taxonomy from a template's data mapping and points the template and its Office
 * files at it. build() reads template.ini beside the main file and goes on only when auto building
 * is enabled, loading the template and the mapping. It then writes an empty schema with a label
 * and a presentation linkbase into an in-memory zip and reloads it as a DTS through a resolver
 * over that zip. It fills in concepts, labels and presentation roles for the tables collected from
 * the mapping. The zip is saved again, recorded through the template service and unpacked into the
 * repository cache, after which the template, the mapping and the custom XML parts of Normal.xlsx
 * and Normal.docx are updated. Every step reads fields set by earlier steps, so the order inside
 * build() matters.
 */
package net.obsavex.cloud.word.template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.common.util.PinyinHelper;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtFile;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.XbrlExtHelper;
import org.xbrl.word.utils.XdmHelper;

import system.io.FastByteArrayOutputStream;
import system.io.compression.ZipStream;
import system.qizx.util.basic.FileUtil;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;
import system.xml.schema.XmlSchemaAttributeGroupRef;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaForm;
import system.xml.schema.XmlSchemaGroupBase;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaSequence;

/**
 * 分类自动生成器
 */
public class TaxonomyBuilder {

  private static final Logger logger = LoggerFactory.getLogger(TaxonomyBuilder.class);

  private DocumentMapping mapping;
  private XmtTemplate template;
  private TemplateServiceI templateService; // 模板服务

  private String taxonomyDir;
  private Repository repository;
  private String schemaFile;
  private String targetNamespace; // 分类命名空间
  private String prefix = "idx";
  private String labelFile;

  private String presentationFile;
  /**
   * DTS loaded back from the zip in buildSchema; later steps fetch the schema and linkbase
   * documents from it by file path.
   */
  private TaxonomySet taxonomySet;
  private NameTable nameTable = new NameTable();
  /**
   * In-memory archive holding every generated file, keyed by toZipEntryName; it is both what the
   * loader reads and what gets recorded and deployed.
   */
  private ZipStream zipStream = new ZipStream();

  /**
   * First the freshly created schema, then replaced in buildConcepts by the copy from taxonomySet,
   * which is the one saved in the end.
   */
  private XbrlSchema schema;
  private XbrlDocument labelDocument;
  private XbrlDocument presentationDocument;
  private ZipResolver zipResolver = new ZipResolver(zipStream);// 需要使用此对象注册文件，否则会找不到分类
  /**
   * Lookup by table name; tables holds the same objects in first-seen order, and that order drives
   * concept creation and presentation role numbering.
   */
  private Map<String, CmTable> tableMap = new HashMap<String, CmTable>();

  private List<CmTable> tables = new ArrayList<CmTable>();
  private String normalFile; // 模板路径

  /**
   * 创建对象。
   * 
   * @param normalFile 模板main文件，使用此文件判断是否开启自动构建
   */
  TaxonomyBuilder(String normalFile) {
    this.normalFile = normalFile;
  }

  public Repository getRepository() {
    return repository;
  }

  public void setRepository(Repository repository) {
    this.repository = repository;
  }

  /**
   * 获取 mapping
   * 
   * @return mapping
   */
  DocumentMapping getMapping() {
    return mapping;
  }

  /**
   * 获取 template
   * 
   * @return template
   */
  XmtTemplate getTemplate() {
    return template;
  }

  public TemplateServiceI getTemplateService() {
    return templateService;
  }

  public void setTemplateService(TemplateServiceI templateService) {
    this.templateService = templateService;
  }


  /**
   * Only on systems whose separator is '/', backslashes are turned into '/', so "a\\b" becomes
   * "a/b"; elsewhere the path is returned unchanged.
   */
  private String normalizePath(String path) {

    if (File.separatorChar == '/') path = StringUtils.replace(path, "\\", File.separator);

    return path;
  }

  private XmtTemplate loadTemplate(String path) throws Exception {

    path = normalizePath(path);

    XdmDocument doc = new XdmDocument();
    XmtTemplate template = new XmtTemplate();

    doc.load(path);

    template.load(doc.getDocumentElement());

    return template;
  }

  /**
   * Returns null when the file cannot be read, which loadBuildConfig treats the same as auto
   * building being disabled.
   */
  private IniReader readIni(String ini) {
    ini = normalizePath(ini);
    try {
      return new IniReader(ini);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Asks the repository for a translation of the trimmed name first; a result equal to the input
   * counts as "no translation" and the pinyin form of the path is used instead.
   */
  private String translatePathName(String p) {

    if (p != null) p = p.trim();

    String value = repository.translate(p);

    if (!StringUtils.equals(value, p)) // 能翻译则返回值
      return value;

    return PinyinHelper.translatePath(p); // 否则返回拼音
  }

  /**
   * Computed once and cached; it needs template to be loaded and also sets targetNamespace, which
   * is the same path without the trailing slash.
   */
  private String computeTaxonomyDir() throws BuildException {

    if (taxonomyDir == null) {

      // taxonomy目录
      String scheme = template.getInstance().getContexts().getScheme();
      if (StringUtils.isEmpty(scheme)) throw new BuildException("模板scheme未设置");

      // Ensures exactly one slash before "taxonomy/", so a scheme given with or without a trailing
      // slash yields the same directory.
      if (!scheme.endsWith("/")) scheme = scheme + "/";

      String dir = scheme + "taxonomy/" + translatePathName(template.getRegulator());
      dir += "/" + template.getReportType() + "/" + template.getGuidelineDate();

      String industry = template.getIndustry();
      if (!StringUtils.isEmpty(industry)) dir += "/" + translatePathName(industry);

      this.targetNamespace = dir;
      taxonomyDir = dir + "/";

    }

    return taxonomyDir;
  }

  /**
   * The result is also stored in the mapping field, not only returned.
   */
  private DocumentMapping loadMapping(String path) throws Exception {

    path = normalizePath(path);

    XdmDocument doc = new XdmDocument();
    mapping = new DocumentMapping();

    try {

      doc.load(path);

      // 加载前移除tuple和item上的label属性
      XdmElement map_root = doc.getDocumentElement();

      // Label attributes are stripped from every tuple and item before DocumentMapping parses the
      // document, so the loaded mapping never carries them.
      for (XdmElement map_tuple : XdmHelper.descendants(map_root,
          IQName.get(map_root.getNamespaceURI(), "tuple"))) {
        map_tuple.removeAttributeNode("label");
      }

      for (XdmElement map_item : XdmHelper.descendants(map_root,
          IQName.get(map_root.getNamespaceURI(), "item"))) {
        map_item.removeAttributeNode("label");
      }

      mapping.load(doc);

    } catch (Exception e) {
      throw e;
    }

    return mapping;
  }

  /**
   * Returns false, without loading anything, unless template.ini has auto_build_enabled set to the
   * exact string "true" in its dts section. Any failure while loading the template or mapping is
   * rethrown wrapped in IOException.
   */
  private boolean loadBuildConfig() throws BuildException, IOException {

    String mainDir = new File(normalFile).getParentFile().getCanonicalPath();

    IniReader ini = null;
    try {

      ini = readIni(StorageGate.makePath(mainDir, "template.ini"));
      if (ini != null && "true".equals(ini.getValue("dts", "auto_build_enabled"))) {

        template = loadTemplate(StorageGate.makePath(mainDir, "Normal_tpl.xml"));
        mapping = loadMapping(StorageGate.makePath(mainDir, "Normal.map"));

      } else
        return false;

    } catch (Exception e) {
      throw new IOException(e);
    }

    String dir = computeTaxonomyDir();

    String name = template.getReportType() + "_" + template.getGuidelineDate();

    // All three file names share the directory and the "reportType_guidelineDate" stem, differing
    // only in the ".xsd", "-lab.xml" and "-pre.xml" suffixes.
    schemaFile = dir + name + ".xsd";
    labelFile = dir + name + "-lab.xml";
    presentationFile = dir + name + "-pre.xml";
    return true;
  }

  private void buildSchema() throws IOException, BuildException {

    // The XBRL core set supplies the already parsed instance and linkbase schemas, so the imports
    // below resolve to loaded objects rather than only to locations.
    TaxonomySet coreTs = XbrlLoader.getXbrlCore();

    XbrlSchema schema = new XbrlSchema(schemaFile, nameTable);
    this.schema = schema;
    schema.setTargetNamespace(targetNamespace);
    schema.getNamespaceContext().add(prefix, targetNamespace);
    schema.getNamespaceContext().add("xlink", "http://www.w3.org/1999/xlink");
    schema.getNamespaceContext().add("link", "http://www.xbrl.org/2003/linkbase");
    schema.getNamespaceContext().add("xbrli", "http://www.xbrl.org/2003/instance");

    // imports
    XmlSchemaImport xmlSchemaImport = new XmlSchemaImport(schema);
    xmlSchemaImport.setNamespace("http://www.xbrl.org/2003/instance");
    xmlSchemaImport.setSchemaLocation("http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd");
    xmlSchemaImport.setSchema(XbrlExtHelper.getSchema(coreTs, "http://www.xbrl.org/2003/instance"));
    schema.getExternals().add(xmlSchemaImport);

    xmlSchemaImport = new XmlSchemaImport(schema);
    xmlSchemaImport.setNamespace("http://www.xbrl.org/2003/linkbase");
    xmlSchemaImport.setSchemaLocation("http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd");
    xmlSchemaImport.setSchema(XbrlExtHelper.getSchema(coreTs, "http://www.xbrl.org/2003/linkbase"));
    schema.getExternals().add(xmlSchemaImport);

    // defaults
    schema.setElementFormDefault(XmlSchemaForm.QUALIFIED);
    schema.setAttributeFormDefault(XmlSchemaForm.UNQUALIFIED);


    // add links
    addLabelLinkbase(schema, labelFile);

    // Both linkbases are registered as linkbaseRefs of the schema and start with one extended link
    // in the standard link role.
    addPresentationLinkbase(schema, presentationFile);

    // The skeleton has to be in the zip before loading, because the loader below can find the
    // files only through zipResolver.
    saveSchemaAndLinkbases();

    {
      // Loading turns the written files into a DTS whose documents buildConcepts, buildLabels and
      // buildPresentationLinks then edit in place.
      XbrlLoader xl = new XbrlLoader();
      xl.getHandlerContext().setXmlResolver(zipResolver);
      xl.load(schemaFile);
      taxonomySet = xl.getActiveDTS();
    }

  }

  /**
   * Creates the label linkbase document, links it from the schema and keeps it in labelDocument
   * for saving.
   */
  private void addLabelLinkbase(XbrlSchema schema, String filePath) throws IOException {

    XbrlDocument doc = new XbrlDocument(filePath, nameTable);
    Linkbase linkbase = doc.createLinkbase();
    doc.appendChild(linkbase);

    ExtendedLink el = linkbase.createExtendedLink(QNameConstants.labelLink);
    el.setRole("http://www.xbrl.org/2003/role/link");
    linkbase.appendChild(el);

    schema.addLinkbaseRef(doc);
    labelDocument = doc;
  }

  /**
   * Same as addLabelLinkbase, but for a presentation link, stored in presentationDocument.
   */
  private void addPresentationLinkbase(XbrlSchema schema, String filePath) throws IOException {

    XbrlDocument doc = new XbrlDocument(filePath, nameTable);
    Linkbase linkbase = doc.createLinkbase();
    doc.appendChild(linkbase);

    ExtendedLink el = linkbase.createExtendedLink(QNameConstants.presentationLink);
    el.setRole("http://www.xbrl.org/2003/role/link");
    linkbase.appendChild(el);

    schema.addLinkbaseRef(doc);
    presentationDocument = doc;
  }

  /**
   * Serializes the document into a buffer and stores the bytes in the zip under the converted
   * name; a null document is silently skipped.
   */
  void saveDocument(String file, IXbrlDocument doc) throws IOException {

    if (doc != null) {

      FastByteArrayOutputStream bs = new FastByteArrayOutputStream(1024 * 512);
      doc.save(bs);
      this.zipStream.putEntry(toZipEntryName(file), bs.toByteArray());

      bs.close();
      bs = null;
    }
  }

  private String toZipEntryName(String file) {

    return StringUtils.replace(file, "://", "/");
  }

  /**
   * Writes the current schema and both linkbases into the zip; called once for the skeleton and
   * again after the content is built, rewriting the same entries.
   */
  private void saveSchemaAndLinkbases() throws BuildException {
    try {
      saveDocument(schemaFile, this.schema);
      this.labelDocument.setOutputIndent(true);
      this.presentationDocument.setOutputIndent(true);

      saveDocument(labelFile, this.labelDocument);
      saveDocument(presentationFile, this.presentationDocument);

    } catch (IOException e) {
      throw new BuildException("保存失败", e);
    }
  }

  /**
   * Creates a table the first time its name is seen and appends it to tables, so each name maps to
   * a single CmTable.
   */
  private CmTable getOrCreateTable(String tableName) {
    CmTable t = tableMap.get(tableName);
    if (t == null) {
      t = new CmTable();
      t.setTableName(tableName);
      tableMap.put(tableName, t);
      tables.add(t);
    }
    return t;
  }

  /**
   * Walks the top level of the mapping. The added set keeps an item from being counted twice when
   * it is reached again by another route. A tuple is merged into the table named by its first
   * collected child item; a tuple with no usable item is only logged and dropped.
   */
  private void collectTables() {

    Set<IMapInfo> added = new HashSet<IMapInfo>();

    for (IMapInfo child : mapping.getChildren()) {

      if (added.contains(child)) continue;

      if (child instanceof MapItemType) {

        CmItem item = CmItem.build((MapItemType) child);
        if (item != null) {
          CmTable cmTable = getOrCreateTable(item.getTableName());
          cmTable.addItem(item);
        }
        added.add(child);

      } else if (child instanceof MapTuple) {
        MapTuple tuple = (MapTuple) child;
        CmTable table = CmTable.build(tuple);

        // Recursion registers the tuple's items in their own tables before the tuple's table data
        // is merged.
        List<CmItem> childItems = collectChildItems(child, added);
        if (childItems.size() > 0) {
          getOrCreateTable(childItems.get(0).getTableName()).merge(table);
        } else {
          logger.error("tuple not found item children @" + tuple.getName() + tuple.getLabel());
        }

      } else {
        collectChildItems(child, added);
      }
    }
  }

  /**
   * Recursive counterpart of collectTables; returns only the items found directly under mapInfo,
   * although deeper items are still registered in tables as a side effect.
   */
  private List<CmItem> collectChildItems(IMapInfo mapInfo, Set<IMapInfo> added) {

    List<CmItem> ret = new ArrayList<CmItem>();

    // A leaf node yields an empty list, which makes a parent tuple fall into the "not found item
    // children" branch.
    if (mapInfo.getChildren() == null) return ret;

    for (IMapInfo child : mapInfo.getChildren()) {

      if (added.contains(child)) continue;

      if (child instanceof MapItemType) {

        CmItem item = CmItem.build((MapItemType) child);
        if (item != null) {
          CmTable cmTable = getOrCreateTable(item.getTableName());
          cmTable.addItem(item);
          ret.add(item);
        }
        added.add(child);

      } else if (child instanceof MapTuple) {
        MapTuple tuple = (MapTuple) child;
        CmTable table = CmTable.build(tuple);

        List<CmItem> childItems = collectChildItems(child, added);

        if (childItems.size() > 0) {
          CmTable tmp = getOrCreateTable(childItems.get(0).getTableName());
          tmp.merge(table);

        } else {
          logger.error("tuple not found item children @" + tuple.getName() + tuple.getLabel());
        }

      } else {
        collectChildItems(child, added);
      }
    }

    return ret;
  }



  /**
   * Takes the schema object from the loaded DTS so new concepts belong to the document that will
   * be saved. Every table becomes one concept named after the table and every item one concept
   * named after its column, with ids of the form "idx_<name>".
   */
  private void buildConcepts() {

    this.schema = (XbrlSchema) this.taxonomySet.getDocument(schemaFile);
    for (CmTable table : tables) {

      // 元素对象
      XbrlConcept concept = new XbrlConcept(schema, true);
      concept.setName(table.getTableName());
      concept.setId(prefix + "_" + table.getTableName());

      XmlSchemaGroupBase eleBase = null;

      table.setConcept(concept);

      // complexType
      if (table.isTuple()) {
        // A tuple table becomes a tuple element whose type is a sequence (0 to unbounded) with the
        // instance tupleAttrs attribute group; its items are referenced inside that sequence.
        concept.setSubstitutionGroup(QNameConstants.Tuple);

        // complexType
        XmlSchemaComplexType complexType = new XmlSchemaComplexType(schema, false);

        XmlSchemaSequence eleSequence = new XmlSchemaSequence();
        eleSequence.setMinOccurs(0L);
        eleSequence.setMaxOccurs("unbounded");
        complexType.setParticle(eleSequence);

        IQName tupleAttrs = IQName.get("http://www.xbrl.org/2003/instance", "tupleAttrs");
        XmlSchemaAttributeGroupRef aref = new XmlSchemaAttributeGroupRef(schema);
        aref.setRefName(tupleAttrs);
        complexType.getAttributes().add(aref);

        concept.setSchemaType(complexType);
        eleBase = eleSequence; // item依附tuple

        // 更新tuple元素名称
        for (ITuple it : table.getTuples()) {
          // The mapping's tuple nodes are renamed to the generated concept, which is what
          // mapping.save later writes out.
          it.setConcept(concept.getPrefixedName());
        }

      } else { // 文本项

        // A non-tuple table gets an abstract string item concept that only groups its columns in
        // labels and presentation.
        concept.setSubstitutionGroup(QNameConstants.Item);
        concept.setSchemaTypeName(QNameConstants.stringItemType);
        concept.setPeriodType(PeriodType.Instant);
        concept.setAbstract(true); // 文本项为抽象项
      }

      for (CmItem item : table.getItems()) {
        XbrlConcept itemConcept = new XbrlConcept(schema, true);
        itemConcept.setName(item.getColumnName());
        itemConcept.setNillable(true);
        itemConcept.setSubstitutionGroup(QNameConstants.Item);
        itemConcept.setPeriodType(PeriodType.Instant);
        itemConcept.setSchemaTypeName(QNameConstants.stringItemType);

        // Only the prefix of the column type counts: a type starting with "NUMBER" becomes
        // decimal, one starting with "DATE" becomes dateTime, and any other type stays string.
        if (item.getColumnType().startsWith("NUMBER"))
          itemConcept.setSchemaTypeName(QNameConstants.decimalItemType);
        else if (item.getColumnType().startsWith("DATE"))
          itemConcept.setSchemaTypeName(QNameConstants.dateTimeItemType);

        itemConcept.setAbstract(false);
        itemConcept.setId(prefix + "_" + item.getColumnName());

        item.setConcept(itemConcept);

        // Only tuple tables have a sequence; each item is added to it as an optional reference
        // with an effectively unbounded maximum.
        if (eleBase != null) {
          XbrlConcept ref = new XbrlConcept(schema, false); // 无需命名，无需设置ID
          ref.getRef().setTargetQName(itemConcept.getQName());
          ref.setMinOccurs(0L);
          ref.setMaxOccurs(Long.MAX_VALUE);

          eleBase.getItems().add(ref);
        }

        // 更新item元素名称
        for (MapItemType it : item.getItems()) {
          // Each mapping item that maps to this column gets the prefixed concept name.
          it.setConcept(itemConcept.getPrefixedName());
        }
      }
    }
  }


  /**
   * 构建中文标签
   */
  private void buildLabels() {

    // Uses the loaded copy of the label linkbase and stores it back in labelDocument so the final
    // save writes the added labels.
    IXbrlDocument doc = taxonomySet.getDocument(labelFile);
    labelDocument = (XbrlDocument) doc;
    Linkbase linkbase = XbrlHelper.getLinkbase(doc);
    ExtendedLinkSummary linkSummary;

    ExtendedLink el =
        linkbase.getExtendedLink(QNameConstants.labelLink, "http://www.xbrl.org/2003/role/link");
    linkSummary = new ExtendedLinkSummary(el, taxonomySet);

    for (CmTable table : tables) {
      // One zh-CN label per table concept and per item concept, with id "<conceptId>_lbl", text
      // from the table or column comment and a relationship to its concept.
      Label label = (Label) el.createResource(QNameConstants.label,
          table.getConcept().getId() + "_lbl", "http://www.xbrl.org/2003/role/label");
      label.setLang("zh-CN");
      label.setInnerText(table.getTableComment());
      label.setXlinkType();
      el.appendChild(label);
      linkSummary.addRelationship(table.getConcept(), label, "1.0");

      for (CmItem item : table.getItems()) {
        Label label2 = (Label) el.createResource(QNameConstants.label,
            item.getConcept().getId() + "_lbl", "http://www.xbrl.org/2003/role/label");
        label2.setLang("zh-CN");
        label2.setInnerText(item.getColumnComment());
        label2.setXlinkType();
        el.appendChild(label2);
        linkSummary.addRelationship(item.getConcept(), label2, "1.0");
      }
    }
  }


  /**
   * 构建展示链接
   */
  private void buildPresentationLinks() {

    // Uses the loaded presentation linkbase and keeps it in presentationDocument for the final
    // save.
    IXbrlDocument doc = taxonomySet.getDocument(presentationFile);
    presentationDocument = (XbrlDocument) doc;
    Linkbase linkbase = XbrlHelper.getLinkbase(doc);

    String arcRole = "http://www.xbrl.org/2003/arcrole/parent-child";

    int c = 0;
    for (CmTable table : tables) {

      c++;
      // A one-based counter padded to four digits, e.g. the third table gives "0003", role id
      // "RT_0003_<name>" and definition "[0003] <comment>".
      String index = StringUtils.leftPad(Integer.toString(c), 4, '0');

      ExtendedLink el = null;

      // The role URI is the taxonomy directory plus the table name, so each table gets its own
      // role and extended link.
      String roleUri = taxonomyDir + table.getTableName();
      String roleId = "RT_" + index + "_" + table.getTableName();
      String description = "[" + index + "] " + table.getTableComment();

      RoleType rt = schema.createRoleType(roleUri, roleId);
      rt.setDefinitionText(description);
      rt.addUsedOn(QNameConstants.presentationLink);
      rt.addUsedOn(QNameConstants.definitionLink);
      rt.addUsedOn(QNameConstants.calculationLink);
      schema.addRoleType(rt);

      // Reuses an existing extended link for this role if the linkbase already has one, otherwise
      // appends a new one.
      el = linkbase.getExtendedLink(QNameConstants.presentationLink, roleUri);
      if (el == null) {
        el = linkbase.createExtendedLink(QNameConstants.presentationLink);
        el.setRole(roleUri);
        linkbase.appendChild(el);
      }

      // The roleRef is put at the front of the linkbase rather than appended after the links.
      linkbase.prependChild(linkbase.createRoleRef(rt));

      // 构建表间关系
      ExtendedLinkSummary linkSummary = new ExtendedLinkSummary(el, taxonomySet);

      for (CmItem item : table.getItems()) {
        // 构建表内关系
        linkSummary.addRelationship(table.getConcept(), item.getConcept(),
            QNameConstants.presentationArc, arcRole);

      }
    }
  }

  /**
   * collectTables must run first: the later steps iterate tables and read the concepts that
   * buildConcepts attaches.
   */
  private void buildAll() {

    collectTables();

    buildConcepts();

    buildLabels();

    buildPresentationLinks();

  }

  /**
   * 记录工作
   */
  private void recordWork() {

    String code, title;

    // 备注
    code = template.getReportType() + "_" + StringUtils.replace(template.getGuidelineDate(), "-", "");

    // The key is "reportType_date" with hyphens removed from the date, followed by the raw
    // industry and the translated regulator when each is non-empty.
    if (!StringUtils.isEmpty(template.getIndustry())) {
      code += "_" + template.getIndustry();
    }
    if (!StringUtils.isEmpty(template.getRegulator())) {
      code += "_" + this.translatePathName(template.getRegulator());
    }

    // Unlike the key, the title always includes all four parts, even empty or null ones.
    title = template.getReportName() + "_" + template.getGuidelineDate() + "_"
        + template.getIndustry() + "_" + template.getRegulator();

    DtsInfoSaveWork info = new DtsInfoSaveWork();
    info.dtsKey = code;
    info.dtsDesc = title;
    // The zip bytes are taken after the second save, so the recorded content includes the built
    // concepts, labels and roles.
    info.dtsContent = zipStream.toByteArray();

    info.versionDate = template.getGuidelineDate();
    info.modifyDate = new Date();

    this.templateService.saveWork(info);

  }

  /**
   * 部署分类
   * 
   * @throws BuildException
   */
  private void deployTaxonomy() throws BuildException {
    try {
      // The same archive is unpacked into the repository's XBRL cache; any failure becomes a
      // BuildException.
      repository.unzipToXbrlCacheHome(zipStream.toByteArray());
    } catch (Exception e) {
      throw new BuildException("deploy taxonomy error", e);
    }
  }

  /**
   * 构建
   * 
   * @throws BuildException
   * @throws IOException
   */
  void build() throws BuildException, IOException {

    // Nothing is built or changed when auto building is off or the ini file is missing.
    if (!loadBuildConfig()) return;

    buildSchema();

    // 收集表信息
    buildAll();

    // 重新保存分类
    saveSchemaAndLinkbases();

    // Runs after the re-save inside build(), so the saved work reflects the completed taxonomy.
    recordWork();

    deployTaxonomy();

    // Falls back to the first DTS and marks it active when none is active; with no DTS at all the
    // template keeps its old references.
    XmtDts dts = template.getInstance().getActiveDts();

    if (dts == null && template.getInstance().getAllDts().size() > 0) {
      dts = template.getInstance().getAllDts().get(0);
      dts.active = true;
    }

    if (dts != null) {

      dts.setTitle(FilenameUtils.getName(schemaFile));

      for (XmtFile file : dts.getFiles()) {

        // Only the first file entry of the DTS is repointed to the new schema; the loop stops
        // after one.
        file.officialFile = schemaFile;
        file.namespaceURI = this.targetNamespace;
        file.prefix = prefix;
        file.localFile = null;

        break;
      }

    }

    String mainDir = new File(normalFile).getParentFile().getCanonicalPath();

    try {
      // The template and the mapping hold the concept names set in buildConcepts, so they must be
      // saved after it.
      template.save(StorageGate.makePath(mainDir, "Normal_tpl.xml"));
      mapping.save(StorageGate.makePath(mainDir, "Normal.map"));

      // XMT包中也需要更新！
      if (this.updateOfficeMappings(StorageGate.makePath(mainDir, "Normal.xlsx"))) {
        // Template.xlsx is overwritten with the updated Normal.xlsx only when Normal.xlsx exists.
        FileUtil.copyFile(StorageGate.makePath(mainDir, "Normal.xlsx"),
            StorageGate.makePath(mainDir, "Template.xlsx"));
      }
      this.updateOfficeMappings(StorageGate.makePath(mainDir, "Normal.docx"));

      System.out.println("save " + StorageGate.makePath(mainDir, "Normal.map"));
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException(e);
    }
  }

  /**
   * Relationship type used to find the custom XML parts attached to the main document part.
   */
  private static final String CUSTOM_XML_REL_TYPE =
      "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

  /**
   * 更新OpenXml包中的映射文件和模板
   * 
   * @throws Exception
   */
  private boolean updateOfficeMappings(String path) throws Exception {

    // Returns false for a missing file and true otherwise, even if no custom XML part was changed.
    File file = new File(path);
    if (!file.exists()) return false;

    OPCPackage pkg = OPCPackage.open(file);
    // The main document part is the target of the first officeDocument relationship of the
    // package.
    PackagePart rootPart = pkg.getPart(
        pkg.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument")
            .getRelationship(0));

    for (PackageRelationship rel : rootPart.getRelationshipsByType(CUSTOM_XML_REL_TYPE)) {

      PackagePart part = pkg.getPart(PackagingURIHelper.createPartName(rel.getTargetURI()));

      // Relationships whose target part is not in the package are skipped.
      if (part == null) continue;
      InputStream in = part.getInputStream();

      XdmDocument doc = new XdmDocument();
      doc.load(in);
      XdmElement root = doc.getDocumentElement();

      String localName = root.getLocalName();
      String nsUri = root.getNamespaceURI();

      if (localName.equals("mapping")) {

        // Every item with a tabColumn gets concept "idx:<tabColumn>", matching the item concept
        // names built from column names.
        for (XdmElement e : XdmHelper.descendants(root, IQName.get(nsUri, "item"))) {

          String tabColumn = e.getAttributeValue("tabColumn");
          if (!StringUtils.isEmpty(tabColumn)) {
            e.setAttribute("concept", this.prefix + ":" + tabColumn);
          }
        }

        for (XdmElement e : XdmHelper.descendants(root, IQName.get(nsUri, "tuple"))) {

          XdmElement eItem = XdmHelper.childrenAny(e, IQName.get(nsUri, "item"));
          if (eItem == null) continue;

          String tabColumn = eItem.getAttributeValue("tabColumn");
          if (!StringUtils.isEmpty(tabColumn)) {

            // For a tuple the concept is the table part of "table.column"; a value without a dot
            // is used whole. A tuple without an item child is skipped.
            int pos = tabColumn.indexOf(".");
            if (pos > 0) {// 多数据集：取表名部分
              tabColumn = tabColumn.substring(0, pos);
            }
            e.setAttribute("concept", this.prefix + ":" + tabColumn);
          }
        }

        // The changed XML is written back into the same part; the package is persisted when it is
        // closed.
        doc.save(part.getOutputStream());

      } else if ("template".equals(localName)) {

        List<XdmElement> dtsList =
            XdmHelper.descendants(root, IQName.get(nsUri, "dts"));

        // Picks the dts element with active="true", otherwise the first one, mirroring what
        // build() does for the template object.
        XdmElement eDts = null;

        for (XdmElement eDts2 : dtsList) {
          if ("true".equals(eDts2.getAttributeValue("active"))) {
            eDts = eDts2;
            break;
          }
        }

        if (eDts == null && dtsList.size() > 0) {
          eDts = dtsList.get(0);
          eDts.setAttribute("active", "true");
        }

        if (eDts != null) {

          String title = FilenameUtils.getName(schemaFile);

          eDts.setAttribute("title", title);

          XdmElement eFile = XdmHelper.childrenAny(eDts, IQName.get(nsUri, "file"));

          // A dts with no file child gets one created with the dts element's prefix, so the
          // attributes below always have a target.
          if (eFile == null) {

            eFile = doc.createElement(eDts.getPrefix(), "file", nsUri);
            eDts.appendChild(eFile);
          }

          eFile.setAttribute("prefix", this.prefix);
          eFile.setAttribute("localFile", title);
          eFile.setAttribute("namespaceURI", targetNamespace);
          // localFile holds only the schema file name, while the element text carries the full
          // schema path.
          eFile.setInnerText(schemaFile);
        }

        doc.save(part.getOutputStream());
      }

    }

    // Closing the package saves the parts rewritten above to the file.
    pkg.close();
    return true;
  }

}
