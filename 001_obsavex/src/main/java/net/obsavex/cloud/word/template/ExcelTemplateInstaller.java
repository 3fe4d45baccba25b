/*
 * Installs an Excel entry template. The workbook's custom XML parts are unpacked into a mapping
 * and a template model, and the template is recorded in the database. Each mapped sheet is
 * converted into JSON page files, and the outline and page records are synced. The mapping and
 * template are then rewritten under the Word namespace as Normal.map, Normal_tpl.xml and
 * Normal.page. install drives every step in a fixed order. Fields set by unpackTemplate (workbook,
 * workbookMapping, template) and the merge flag set by install are shared state that the later
 * steps read, so each call of install must finish before the next one starts.
 */
package net.obsavex.cloud.word.template;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplateControl;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.service.report.CrReportTypeServiceI;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.xbrl.excel.report.ExcelNameContext;
import net.obsavex.xbrl.excel.spreadjs.BuildOptions;
import net.obsavex.xbrl.excel.spreadjs.NameInfo;
import net.obsavex.xbrl.excel.spreadjs.SpreadBuilder;
import net.obsavex.xbrl.excel.spreadjs.SpreadSheet;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.Jackson2Helper;
import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.util.ArrayUtil;
import org.hibernate.Session;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineNodeCollection;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * One instance carries state from an install call through its helpers; nameContext is created only
 * while it is null and is then kept for later calls on the same instance.
 */
public class ExcelTemplateInstaller
{

    /**
     * Filled by unpackTemplate from the custom XML part whose root is "template"; it stays null
     * when the workbook has no such part.
     */
    private XmtTemplate template;
    /**
     * Parsed from the custom XML part whose root is "mapping"; install, saveMergeFiles and the
     * default-value filling all read it.
     */
    private WorkbookMapping workbookMapping;

    private TemplateControlServiceI controlService;

    private String templateId;

    private Map<String, String> controlIds;

    static Logger logger = Logger.getLogger(ExcelTemplateInstaller.class);

    private TemplateServiceI templateService;
    private CrReportTypeServiceI reportTypeService;
    private TemplateOutlineServiceI outlineService;
    private TemplatePageServiceI pageService;

    /**
     * Optional; when set, unpackTemplate passes each parsed template to it so it can add options
     * before the template is used.
     */
    private DataTypeProcessor dataTypeProcessor = null;

    /**
     * Relationship type of the workbook's custom XML parts; it is used to find them when unpacking
     * and to strip them from the download copy.
     */
    private static final String CUSTOM_XML_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

    /**
     * Must be called before install, because saveTemplateRecord, syncOutlines and syncPages use
     * these services; the report type service is set separately through setReportTypeService.
     */
    public void setTemplateInfo(TemplateControlServiceI aService, TemplateServiceI templateService,
            TemplateOutlineServiceI outlineService, TemplatePageServiceI pageService)
    {
        this.controlService = aService;
        this.templateService = templateService;
        this.outlineService = outlineService;
        this.pageService = pageService;
    }

    @Deprecated
    public void setLog(Logger log)
    {
    }

    private boolean assignControlIds(String templateId, String whereStr, SpreadWorkbook helper) throws IOException
    {
        if (!SystemConfig.getInstance().getBoolean("template.install.shorten.cc.tag", true))
            return false;

        controlIds = this.controlService.findByTemplateId(templateId);
        Map<String, String> names = new HashMap<String, String>((int) (controlIds.size() * 1.25));
        for (Entry<String, String> entry : controlIds.entrySet())
        {
            names.put(entry.getValue(), entry.getKey());
        }

        int seed = controlIds.size();
        Set<Entry<String, IMapInfo>> items = workbookMapping.getAllMapping().entrySet();
        for (Entry<String, IMapInfo> entry : items)
        {
            String key = entry.getKey();
            if (key.length() > 0 && key.charAt(0) != '_')
                continue;

            IMapInfo mapInfo = entry.getValue();
            String tagValue = controlIds.get(key);
            if (tagValue == null)
            {
                String prefix = "i";
                switch (mapInfo.getMapType())
                {
                case Tuple:
                    prefix = "t";
                    break;
                case AxisTuple:
                    prefix = "t";
                    break;
                default:
                    break;
                }

                if (prefix != null)
                {
                    tagValue = prefix + (++seed);
                    while (names.containsKey(tagValue))
                    {
                        tagValue = prefix + (++seed);
                    }
                }

                CrTemplateControl tc = new CrTemplateControl();
                tc.setTagId(key);
                tc.setControlId(tagValue);
                tc.setTemplateId(templateId);
                this.controlService.saveOrUpdate(tc);
                controlIds.put(key, tagValue);
            }
        }

        for (Entry<String, String> entry : controlIds.entrySet())
        {
        }
        return true;
    }

    /**
     * Joins regulator, report class, report type, guideline date and industry with "|"; for
     * example "R", "C", "0101", "G", "I" give "R|C|0101|G|I". This key identifies a template row,
     * and a null field is appended as the text "null".
     */
    private String buildAppKey(XmtTemplate template)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(template.getRegulator()).append("|");
        sb.append(template.getReportClass()).append("|");
        sb.append(template.getReportType()).append("|");
        sb.append(template.getGuidelineDate()).append("|");
        sb.append(template.getIndustry());
        return sb.toString();
    }

    /**
     * 创建或更新系统模板信息
     */
    private String saveTemplateRecord(XmtTemplate template, String filePath)
    {
        // Keeps the path from the first "Template" on, with backslashes turned into slashes; for
        // example "D:\\data\\Template\\x\\Normal.xlsx" becomes "Template/x/Normal.xlsx".
        String fileName = filePath.substring(filePath.indexOf("Template"));
        fileName = StringUtils.replace(fileName, "\\", "/");

        if (template == null)
        {
            logger.error("unpack template is null -> " + filePath);
            return null;
        }

        String appKey = this.buildAppKey(template);
        String hql = "from CrTemplate where appKey = :appKey";
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("appKey", appKey);
        // Templates are matched by appKey; more than one match is logged and null is returned, and
        // install then carries that null on as the template id.
        List<CrTemplate> list = this.templateService.find(hql, p);
        if (list.size() > 1)
        {
            logger.error("db cr_template error: " + appKey);
            return null;
        }
        // An existing row keeps its id and has its name, industry, modify date, report type
        // reference (a new object carrying only the id), optional publish date and relative path
        // refreshed.
        if (list.size() == 1)
        {
            CrTemplate model = list.get(0);
            model.setIndustry(template.getIndustry());
            model.setModifyDate(new Date());
            model.setName(template.getTitle());

            CrReportType reportType = new CrReportType();
            reportType.setId(template.getReportType());
            model.setReportType(reportType);

            // The publish date comes from a system property parsed by java.sql.Date.valueOf, which
            // accepts only yyyy-[m]m-[d]d; a value that fails to parse is printed and the date is
            // left unchanged.
            String issueDate = System.getProperty("ISSUE_TEMPLATE_VERSION_DATE");
            if (!StringUtils.isEmpty(issueDate))
            {
                try
                {
                    model.setPublishDate(java.sql.Date.valueOf(issueDate));
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            model.setRelativePath(fileName);
            this.templateService.saveOrUpdate(model);
            return model.getId();
        }

        CrTemplate model = new CrTemplate();
        model.setAppKey(appKey);
        model.setName(template.getTitle());
        // A new row gets this far-future fallback as its report mark date unless the guideline
        // date is non-empty and parses as yyyy-mm-dd.
        java.sql.Date date = java.sql.Date.valueOf("4000-01-01");
        if (!StringUtils.isEmpty(template.getGuidelineDate()))
        {
            try
            {
                date = java.sql.Date.valueOf(template.getGuidelineDate());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        model.setReportMarkDate(date);

        String issueDate = System.getProperty("ISSUE_TEMPLATE_VERSION_DATE");
        if (!StringUtils.isEmpty(issueDate))
        {
            try
            {
                model.setPublishDate(java.sql.Date.valueOf(issueDate));
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        // A report type missing from the database is created with the template's report name; its
        // parent id is the first two characters, so "0102" gets parent "01", which is created
        // empty if absent; an id of two characters or fewer gets no parent.
        String reportTypeId = template.getReportType();
        if (!StringUtils.isEmpty(reportTypeId))
        {
            CrReportType reportType = this.reportTypeService.getById(reportTypeId);
            if (reportType == null && !StringUtils.isEmpty(reportTypeId))
            {
                reportType = new CrReportType();
                reportType.setId(reportTypeId);
                reportType.setName(template.getReportName());

                String pid = reportTypeId.substring(0, Math.min(reportTypeId.length(), 2));
                if (!reportTypeId.equals(pid))
                {
                    CrReportType parent = this.reportTypeService.getById(pid);
                    if (parent == null)
                    {
                        parent = new CrReportType();
                        parent.setId(pid);
                        this.reportTypeService.save(parent);
                    }
                    reportType.setParent(parent);
                }
                this.reportTypeService.save(reportType);
            }
            model.setReportType(reportType);
        }

        // The report year is taken from the mark date, so a template without a usable guideline
        // date gets the fallback's year.
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        model.setReportYear(c.get(Calendar.YEAR));
        model.setIndustry(template.getIndustry());
        model.setModifyDate(new Date());
        model.setRelativePath(fileName);

        // The new id starts at the row count plus one and is raised until no row has it; for
        // example, with a count of 5 and id "6" taken, the id becomes "7".
        long max = this.templateService.count() + 1;
        while (this.templateService.getById(Long.toString(max)) != null)
        {
            max++;
        }

        model.setId(Long.toString(max));

        this.templateService.save(model);

        return model.getId();
    }

    /**
     * Opens the .xlsx as an OPC package and keeps the POI workbook in the field. It then follows
     * the main officeDocument relationship to the workbook part and reads each customXml part it
     * links to. A "mapping" root is saved to tmp/mapping.xml, parsed, and has its defaults filled;
     * a "template" root is saved to tmp/template.xml and parsed; any other root is ignored. It
     * returns the template, or null when there is no template part.
     */
    private XmtTemplate unpackTemplate(File templateFile, String filePath) throws IOException, InvalidFormatException,
            XMLStreamException, DataModelException
    {
        // Reset first, so a template from an earlier call is not returned for a workbook that has
        // no template part.
        this.template = null;

        // filePath already ends with a separator, so "/a/b/" gives the working folder "/a/b/tmp".
        String mappingFile = filePath + "tmp";
        File tmpDir = new File(mappingFile);
        if (!tmpDir.exists())
            tmpDir.mkdirs();

        InputStream is = new FileInputStream(templateFile);
        try
        {
            OPCPackage oPackage = OPCPackage.open(is);
            workbook = WorkbookFactory.create(oPackage);

            // 获取mapping.xml和template.xml
            PackageRelationshipCollection rels = oPackage
                    .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");

            // The first officeDocument relationship leads to the workbook part, which owns the
            // customXml relationships.
            PackagePart bookPart = oPackage.getPart(rels.getRelationship(0));

            rels = bookPart.getRelationshipsByType(CUSTOM_XML_REL_TYPE);
            for (PackageRelationship rel : rels)
            {
                PackagePart docpart = oPackage.getPart(PackagingURIHelper.createPartName(rel.getTargetURI()));
                if (docpart == null)
                {
                    // A relationship whose target part is not in the package stops the whole
                    // install with an exception.
                    throw new IllegalArgumentException("No data found for customXml with r:id " + rel.getId());
                }

                InputStream in2 = docpart.getInputStream();
                XdmDocument dom = new XdmDocument();
                dom.load(in2);

                String rootName = dom.getDocumentElement().getLocalName();

                if (rootName.equals("mapping"))
                {
                    String ini = mappingFile + File.separator + "mapping.xml";
                    dom.save(ini);

                    WorkbookMapping workbookMapping = new WorkbookMapping();
                    workbookMapping.load(dom);
                    this.workbookMapping = workbookMapping;
                    // Filling defaults can mark the mapping modified, in which case the file
                    // written a few lines above is overwritten with the filled values.
                    fillDefaultValues(workbook, this.workbookMapping);
                    if (this.workbookMapping.isModified())
                    {
                        this.workbookMapping.save(mappingFile + File.separator + "mapping.xml");
                    }
                }
                else if ("template".equals(rootName))
                {
                    String ini = mappingFile + File.separator + "template.xml";
                    dom.save(ini);

                    XmtTemplate p = new XmtTemplate();
                    p.load(dom.getDocumentElement());
                    this.template = p;

                    if (dataTypeProcessor != null)
                    {
                        dataTypeProcessor.addOptions(this.template);
                    }
                }
            }
        }
        finally
        {
            is.close();
        }

        return this.template;
    }

    /**
     * Walks every sheet mapping and fills empty word texts from the workbook's defined names. Any
     * error is logged and not thrown, so the install goes on with whatever defaults were filled.
     */
    private void fillDefaultValues(Workbook workbook2, WorkbookMapping workbookMapping2)
    {
        if (workbook2 == null || workbookMapping2 == null)
            return;
        try
        {
            if (this.nameContext == null)
            {
                nameContext = new ExcelNameContext(workbook2);
            }

            List<SheetMapping> items = workbookMapping2.getSheetMappings();
            for (SheetMapping item : items)
            {
                fillDefaultWordValues(workbook2, item);
            }
        }
        catch (Throwable e)
        {
            logger.error("init default value", e);
        }
    }

    /**
     * Turns the tmp files into the Word-side outputs. The mapping is saved again when sync is on
     * or it was modified, and the template is saved when it was modified. A fresh install also
     * writes Normal_tpl.xml. Normal.map and Normal.page are then rebuilt or, in merge mode,
     * extended.
     */
    private void saveMergeFiles(String filePath, boolean sync)
    {
        if (sync || this.workbookMapping.isModified())
        {
            try
            {
                this.workbookMapping.save(filePath + "tmp" + File.separator + "mapping.xml");
            }
            catch (IOException e)
            {
                logger.error("mergeTemplate.tmp", e);
            }
        }

        if (this.template.isModified())
        {
            try
            {
                this.template.save(filePath + "tmp" + File.separator + "template.xml");
            }
            catch (IOException e)
            {
                logger.error("template.tmp", e);
            }
        }

        if (!merge)
        {
            String temp = IOHelper.readAllUtf8(filePath + "tmp" + File.separator + "template.xml");
            // replaceFirst changes only the first occurrence of the Excel template namespace to
            // the Word one.
            temp = temp.replaceFirst("http://mapping.excel.org/2012/template", "http://mapping.word.org/2012/template");
            try
            {
                IOHelper.saveAsFile(temp.getBytes("UTF-8"), filePath + "Normal_tpl.xml");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        String content = IOHelper.readAllUtf8(filePath + "tmp" + File.separator + "mapping.xml");
        String oldNS = "http://mapping.excel.org/2012/mapping";
        String newNS = "http://mapping.word.org/2012/mapping";
        content = content.replaceFirst(oldNS, newNS);
        try
        {
            XdmDocument d = new XdmDocument();

            // Fresh install: the converted mapping becomes Normal.map, and the children of each
            // top-level node are moved under one new m:document element, while those top-level
            // nodes are removed. For example, root(S1(a,b), S2(c)) becomes root(document(a,b,c)).
            // The inner loop ends only because appendChild moves tmp2 out of tmp, so firstChild
            // moves on to the next child.
            if (merge == false)
            {
                IOHelper.saveAsFile(content.getBytes("UTF-8"), filePath + "Normal.map");
                // load 默认xml，修改自定义部分
                d.load(filePath + "Normal.map");
                XdmElement root = d.getDocumentElement();
                XdmElement doc = d.createElement("m", "document", newNS);

                XdmNode tmp = root.firstChild();
                while (tmp != null)
                {
                    XdmNode tmp2 = tmp.firstChild();
                    while (tmp2 != null)
                    {
                        doc.appendChild(tmp2);
                        tmp2 = tmp.firstChild();
                    }
                    root.removeChild(tmp);
                    tmp = root.firstChild();
                }
                root.appendChild(doc);
            }
            else
            {
                // load 默认xml，修改自定义部分
                d.load(filePath + "Normal.map");
                XdmElement root = d.getDocumentElement();

                XdmNode doc = root.firstChild();
                while (doc != null && (!doc.isElement() || !"document".equals(doc.getLocalName())))
                {
                    doc = doc.nextSibling();
                }

                if (doc == null)
                {
                    doc = d.createElement("m", "document", newNS);
                    root.appendChild(doc);
                }

                XdmDocument d2 = new XdmDocument();
                d2.loadXml(content);
                XdmNode root2 = d2.getDocumentElement();
                XdmNode tmp = root2.firstChild();
                while (tmp != null)
                {
                    XdmNode tmp2 = tmp.firstChild();
                    while (tmp2 != null)
                    {
                        XdmNode n = tmp2.nextSibling();
                        try
                        {
                            doc.appendChild(d.importNode(tmp2, true));
                        }
                        catch (DataModelException e)
                        {
                            e.printStackTrace();
                        }
                        tmp2 = n;
                    }
                    tmp = tmp.nextSibling();
                }
            }

            d.save(filePath + "Normal.map");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XMLStreamException e)
        {
            e.printStackTrace();
        }

        // 生成page
        Map<String, Set<String>> pages = null;
        // In merge mode the existing Normal.page map (sheet id to names) is loaded, so entries for
        // sheets not in this workbook survive and entries with the same sheet id are replaced.
        if (merge)
        {
            String content2 = IOHelper.readAllUtf8(filePath + File.separator + "Normal.page");
            pages = JSonHelper.readValue(content2, HashMap.class);
        }

        if (pages == null)
        {
            pages = new HashMap<String, Set<String>>();
        }

        // A page entry is written only for a sheet that has a sheet id and at least one mapped
        // name.
        List<SheetMapping> list = workbookMapping.getSheetMappings();
        for (SheetMapping sm : list)
        {
            Set<String> set = new LinkedHashSet<String>();
            collectMapNames(sm.getMapItems(), set);
            if (set.size() != 0 && !StringUtils.isEmpty(sm.getSheetId()))
            {
                pages.put(sm.getSheetId(), set);
            }
        }

        content = JSonHelper.fromObject(pages);
        try
        {
            if (content != null)
                IOHelper.saveAsFile(content.getBytes("UTF-8"), filePath + File.separator + "Normal.page");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds names in depth-first pre-order; the LinkedHashSet keeps the first position of a
     * repeated name. For example, A(B,C), D gives A, B, C, D.
     */
    private void collectMapNames(List<IMapInfo> mapItems, Set<String> set)
    {
        if (mapItems == null)
            return;
        for (IMapInfo mi : mapItems)
        {
            set.add(mi.getName());
            collectMapNames(mi.getChildren(), set);
        }
    }

    /**
     * True only when template.ini exists in the folder and its "sync" section holds "decimals"
     * equal to exactly "true"; a read error gives false.
     */
    private boolean hasDecimalSync(String filePath)
    {
        File ini = new File(StorageGate.makePath(filePath, "template.ini"));
        if (ini.exists())
        {
            try
            {
                IniReader ir = new IniReader(ini.getAbsolutePath());
                return "true".equals(ir.getValue("sync", "decimals"));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when IniReader throws an IOException, and callers skip their ini work in that
     * case.
     */
    private IniReader openTemplateIni(String filePath)
    {
        File ini = new File(StorageGate.makePath(filePath, "template.ini"));
        try
        {
            return new IniReader(ini.getAbsolutePath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /** 隐藏工作表中的ini配置项将合并更新到template.ini中 */
    private void updateIniFromSheet(String filePath, Workbook workbook)
    {
        // Only a hidden or very hidden sheet with this fixed name is read, so a visible one is
        // ignored. Rows from index 1 on (row 0 is skipped) give key column A and value column B,
        // and each pair is written to the "io" section. The ini is opened only on the first usable
        // pair and saved only when at least one pair was set.
        try
        {
            IniReader ini = null;
            int count = 0;
            Sheet sheet = workbook.getSheet("配置信息");
            if (sheet != null)
            {
                int index = workbook.getSheetIndex(sheet);
                if (index == -1)
                    return;

                if (!(workbook.isSheetHidden(index) || workbook.isSheetVeryHidden(index)))
                    return;

                for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++)
                {
                    Row row = sheet.getRow(rowIndex);
                    // Reading stops at the first missing row; for example, with rows 1, 2 and 4
                    // present, row 4 is never read.
                    if (row == null)
                        break;

                    Cell cell = row.getCell(0);
                    Cell cellValue = row.getCell(1);
                    if (cell != null)
                    {
                        String key = RangeUtils.getText(cell);
                        String value = RangeUtils.getText(cellValue);
                        // A pair with an empty key or an empty value is skipped.
                        if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(key))
                        {
                            if (ini == null)
                            {
                                ini = openTemplateIni(filePath);
                            }

                            if (ini != null)
                            {
                                ini.setValue("io", key, value);
                                count++;
                            }
                        }
                    }
                }
            }

            if (count > 0 && ini != null)
            {
                ini.save(StorageGate.makePath(filePath, "template.ini"));
            }
        }
        catch (Throwable e)
        {
            logger.error("update template.ini from template.xlsx", e);
        }
    }

    /**
     * 安装用Excel录入模板称为Normal.xlsx
     */
    public String install(String normalFile, Session session, boolean closeSession, boolean mergeTpl) throws Exception
    {
        // The merge flag is stored first because saveMergeFiles and the outline writing below read
        // it. The steps run in order: read the sync flag, unpack, save the template row, build one
        // .all file per mapped sheet, write template.all and outline.html, sync the database rows,
        // write the Word-side files, and prepare download.xlsx. The result is the template id, or
        // null when the template or mapping part is missing.
        this.merge = mergeTpl;

        InputStream is = null;
        try
        {
            File templateFile = new File(normalFile);

            is = IOHelper.toInputStream(templateFile);

            // The template's folder with a trailing separator, for example "/t/Normal.xlsx" gives
            // "/t/"; every output file goes there.
            String filePath = templateFile.getParent().toString() + File.separator;
            boolean sync = hasDecimalSync(filePath);
            XmtTemplate mergeTemplate = unpackTemplate(templateFile, filePath);
            // Without both a template part and a mapping part nothing is recorded, and only the
            // tmp files may already have been written.
            if (mergeTemplate == null || workbookMapping == null)
                return null;

            String appKey = saveTemplateRecord(mergeTemplate, filePath);
            this.templateId = appKey;

            // The workbook opened by unpackTemplate is reused; the stream is parsed only when that
            // field is null.
            Workbook workbook = (this.workbook != null) ? this.workbook : WorkbookFactory.create(is);
            updateIniFromSheet(filePath, workbook);
            SpreadBuilder spreadSheet = new SpreadBuilder();
            SpreadWorkbook helper = new SpreadWorkbook();

            // One options object and one SpreadWorkbook are shared by all sheets, so names, named
            // styles and the sheet count build up across the loop.
            BuildOptions option = new BuildOptions();
            option.setProtectSheet(true);
            option.setBook(helper);
            option.setTrimTailEmptyRows(true);
            option.setUseFormula(true);

            String allStr = "";
            // Sized for every sheet but filled only for mapped ones; outlinePos counts mapped
            // sheets, so the unused slots at the tail stay null until removeNulls.
            ExcelOutline[] outlines = new ExcelOutline[workbook.getNumberOfSheets()];
            int outlinePos = 0;
            for (int i = 0; i < workbook.getNumberOfSheets(); i++)
            {
                Sheet sheet = workbook.getSheetAt(i);
                boolean sheetHidden = workbook.isSheetHidden(i) || workbook.isSheetVeryHidden(i);
                SheetMapping mapping = this.workbookMapping.getSheetMapping(sheet.getSheetName());
                // A sheet missing from the mapping gets no .all file, outline or page entry.
                if (mapping == null)
                    continue;
                String sheetId = mapping.getSheetId();
                // A missing sheet id becomes "SHA_" plus the 1-based sheet index padded to three
                // digits, so index 4 gives "SHA_005". It is written back to the mapping so the
                // saved mapping and Normal.page use the same id.
                if (StringUtils.isEmpty(sheetId))
                {
                    logger.warn(sheet.getSheetName() + " sheetId = null");
                    sheetId = "SHA_" + StringUtils.leftPad(Integer.toString(i + 1), 3, '0');
                    mapping.setSheetId(sheetId);
                }

                option.setSheet(sheet);
                SpreadSheet spSheet = spreadSheet.build(option);
                spSheet.setTag(sheetId);

                outlines[outlinePos] = new ExcelOutline(sheet.getSheetName(), sheetId);
                // A comma goes before every entry after the first, building entries such as "S1":
                // {"name":"S1","tag":"SHA_001","visible":false}, where visible appears only for
                // hidden sheets.
                if (outlinePos++ > 0)
                {
                    allStr += ",";
                }

                allStr += "\"" + sheet.getSheetName() + "\": {\"name\":\"" + sheet.getSheetName() + "\",\"tag\":\""
                        + sheetId + "\"";
                if (sheetHidden)
                {
                    allStr += ",\"visible\":false";
                }
                allStr += "}";
                spSheet.getProtectionOption().setAllowResizeColumns(true);
                spSheet.getProtectionOption().setAllowResizeRows(true);

                //绑定sheet名称
                List<NameInfo> names = helper.getNames();
                // The name list is walked from its end and stops at the first name of another
                // sheet, so only the trailing names that belong to the current sheet are bound;
                // decimals are saved for them only when sync is on.
                if (names != null)
                {
                    for (int m = names.size() - 1; m >= 0; m--)
                    {
                        NameInfo ni = names.get(m);
                        if (sheet.getSheetName().equals(ni.getSheetName()) == false)
                            break;
                        spreadSheet.processNameInfo(spSheet, mapping, mergeTemplate, ni);
                        if (sync)
                        {
                            spreadSheet.saveDecimals(spSheet, mapping, ni);
                        }
                    }
                }

                // 保存到sheetId.all
                String mapStr = JSonHelper.fromObjectWithTrim(mapping.getMapItems(), "");
                // Each mapped sheet gets "<sheetId>.all" holding {"isSuccess": true, "map": ...,
                // "html": ...}, with its map items and the built sheet as JSON.
                String json = Jackson2Helper.fromObject(spSheet);
                String sheetAll = "{\"isSuccess\": true,\"map\":" + mapStr + ",\"html\":" + json + "}";
                IOHelper.saveAsFile(sheetAll.getBytes("UTF-8"), filePath + sheetId + ".all");
            }

            // Workbook-level part of the page JSON: the sheet count, the sheet entries keyed by
            // name, and the named styles gathered while building.
            String allStr2 = "\"sheetCount\":" + helper.getSheetCount();
            allStr2 += ",\"sheets\": {" + allStr + "}";
            allStr2 += ",\"namedStyles\": " + Jackson2Helper.fromObject(helper.getNamedStyles());

            // 其他配置信息
            String json = Jackson2Helper.fromObject(readPageConfig(filePath));
            // 级联下拉框

            String cascadeSelects = Jackson2Helper.fromObject(this.template.getOptions().getCascadeSelects());
            // template.all combines the pageConfig section of template.ini, an empty map, the
            // workbook HTML part and the template's cascade selects.
            allStr = "{\"isSuccess\": true,\"config\": " + json + ",\"map\":\"\",\"html\":{" + allStr2
                    + "},\"selects\":" + cascadeSelects + "}";
            IOHelper.saveAsFile(allStr.getBytes("UTF-8"), filePath + "template.all");

            outlines = ArrayUtil.removeNulls(outlines);
            // In merge mode the new outlines are appended as nodes to the collection already in
            // outline.html; otherwise the file is overwritten with this install's outline array.
            if (this.merge)
            {
                String s = IOHelper.readAllUtf8(filePath + "outline.html");
                OutlineNodeCollection coll = JSonHelper.readValue(s, OutlineNodeCollection.class);
                ExcelTemplateInstaller.ExcelOutline[] temp = outlines;
                for (int j = 0, len = outlines.length; j < len; j++)
                {
                    ExcelTemplateInstaller.ExcelOutline temp2 = temp[j];
                    if (temp2 != null)
                    {
                        OutlineNode node = new OutlineNode();
                        node.setText(temp2.getText());
                        node.setPageId(temp2.getPageId());
                        node.setOutline(temp2.getOutline());
                        coll.add(node);
                    }
                }

                json = JSonHelper.fromObject(coll);
                IOHelper.saveAsFile(json.getBytes("UTF-8"), filePath + "outline.html");
            }
            else
            {
                json = Jackson2Helper.fromObject(outlines);
                IOHelper.saveAsFile(json.getBytes("UTF-8"), filePath + "outline.html");
            }

            // Outline and page rows are keyed by the id returned from saveTemplateRecord.
            syncOutlines(appKey, outlines);
            syncPages(appKey, outlines);

            // Runs after the rows are synced, with the same sync flag that controlled decimal
            // saving.
            saveMergeFiles(filePath, sync);

            // A prepared download1.xlsx replaces download.xlsx; otherwise a stripped copy of the
            // template is generated unless "create_down_load_file" is configured false.
            File download1 = new File(filePath + "download1.xlsx");
            if (download1.exists())
            {
                File file2 = new File(filePath + "download.xlsx");
                if (file2.exists())
                    file2.delete();
                FileUtils.moveFile(download1, file2);
            }
            else
            {
                if (SystemConfig.getInstance().getBoolean("create_down_load_file", true))
                {
                    createDownloadFile(templateFile, filePath);
                }
            }
        }
        catch (Exception e)
        {
            // Errors are printed and rethrown; the stream is still closed in finally.
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return this.templateId;
    }

    /**
     * Copies every key of the pageConfig section into a map; the map is empty when the ini cannot
     * be opened or the section has no keys.
     */
    private Map<String, String> readPageConfig(String filePath)
    {
        Map<String, String> map = new HashMap<String, String>();
        String section = "pageConfig";
        IniReader ini = openTemplateIni(filePath);
        // When template.ini cannot be opened, the page config is left empty.
        if (ini == null)
            return map;
        List<String> keys = ini.getKeys(section);

        if (keys != null && keys.size() > 0)
        {
            for (String key : keys)
            {
                map.put(key, ini.getValue(section, key));
            }
        }
        return map;
    }

    /**
     * Built from the workbook the first time it is needed and then kept for the life of this
     * instance.
     */
    private ExcelNameContext nameContext;

    /**
     * Walks the mapping tree recursively. Each MapItemType with an empty word text takes the text
     * of the Excel name equal to its item name, when that text is non-empty, and marks its owning
     * document modified; this flag is what makes unpackTemplate save mapping.xml again. An error
     * is logged and stops the remaining children at that level.
     */
    private void fillDefaultWordValues(Workbook workbook, IMapInfo mapInfo)
    {
        if (workbook == null || mapInfo == null)
            return;

        try
        {
            if (this.nameContext == null)
                this.nameContext = new ExcelNameContext(workbook);

            List<IMapInfo> children = mapInfo.getChildren();
            if (children != null)
            {
                for (IMapInfo mi : children)
                {
                    if (mi instanceof MapItemType)
                    {
                        MapItemType item = (MapItemType) mi;
                        if (StringUtils.isEmpty(item.getWordText()))
                        {
                            // 获取excel中的默认值
                            String val = this.nameContext.getText(item.getName());
                            if (!StringUtils.isEmpty(val))
                            {
                                item.setWordText(val);
                                item.getOwnerDocument().setModified(true);
                            }
                        }
                    }
                    fillDefaultWordValues(workbook, mi);
                }
            }
        }
        catch (Throwable e)
        {
            logger.error("setDefaultWordValue", e);
        }
    }

    public void setReportTypeService(CrReportTypeServiceI reportTypeService)
    {
        this.reportTypeService = reportTypeService;
    }

    /**
     * Reads the whole file into a byte array sized by File.length and decodes it as UTF-8; it
     * returns null only when UTF-8 is unsupported.
     */
    public static String readToString(String fileName)
    {
        String encoding = "utf-8";
        File file = new File(fileName);
        Long filelength = file.length();
        byte[] filecontent = new byte[filelength.intValue()];
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            in.read(filecontent);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e1)
                {
                }
            }
        }
        try
        {
            return new String(filecontent, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            System.err.println("The OS does not support " + encoding);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads writeName fully, then streams readName line by line, changing the Excel mapping
     * namespace to the Word one and collecting every block from a line containing "<m:sheet"
     * through a line containing "</m:sheet>". It then rewrites writeName with those lines inserted
     * after the first "</m:document>". Any exception gives false.
     */
    public static boolean xmlmove(String readName, String writeName)
    {
        String data = "";
        String data2;
        int f_key = 0;
        int isOut = 0;
        data2 = "\r\n";
        String result = readToString(writeName);
        if (result == null)
            return false;
        int num = result.indexOf("</m:document>");
        System.out.println(num);

        try
        {
            InputStreamReader read = new InputStreamReader(new FileInputStream(readName), "UTF-8");
            BufferedReader bufferid = new BufferedReader(read);

            // Opening this writer empties writeName, which is why its content was read into result
            // before this point.
            OutputStreamWriter writeResource = new OutputStreamWriter(new FileOutputStream(writeName), "UTF-8");
            BufferedWriter bufferWrite = new BufferedWriter(writeResource);

            while ((data = bufferid.readLine()) != null)
            {
                String temp = data.replaceAll("http://mapping.excel.org/2012/mapping",
                        "http://mapping.word.org/2012/mapping");
                // f_key counts lines inside a sheet block; it is reset only after this test, so
                // the line holding "</m:sheet>" is still collected.
                boolean out = (temp.indexOf("<m:sheet") >= 0) | f_key > 0;
                if (out)
                {
                    data2 += temp + "\r\n";
                    f_key++;
                }
                if (temp.indexOf("</m:sheet>") >= 0)
                {
                    f_key = 0;
                }
            }

            // 插入到</m:document>之后
            num = num + 13;
            // 13 is the length of "</m:document>", so the collected lines go right after that tag.
            data = result.substring(0, num) + data2 + result.substring(num, result.length());

            bufferWrite.write(data);
            System.out.println(data);
            bufferid.close();
            bufferWrite.flush();
            bufferWrite.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Loads this template's outline rows, tracks the highest numeric id and indexes the rows by
     * text. Each outline with a page id reuses the row that has its text, or gets a new row with
     * the next id; for example, existing ids 3 and 7 give two new rows 8 and 9. Ids must parse as
     * integers.
     */
    private void syncOutlines(String appKey, ExcelOutline[] outlines)
    {
        String hql = "from CrTemplateOutline where templateId = :tempalteId";
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("tempalteId", appKey);

        Set<String> ids = new HashSet<String>();
        int max = 0;

        List<CrTemplateOutline> list = this.outlineService.find(hql, p);
        CrTemplateOutline[] excels = list.toArray(new CrTemplateOutline[list.size()]);
        Map<String, CrTemplateOutline> exists = new HashMap<String, CrTemplateOutline>();

        for (CrTemplateOutline m : excels)
        {
            String id = m.getId();
            if (max < Integer.valueOf(id))
            {
                max = Integer.valueOf(id);
            }
            ids.add(m.getId());

            String text = m.getOutlineText();
            if (!StringUtils.isEmpty(text))
            {
                exists.put(text, m);
            }
        }

        int pos = 0;
        for (ExcelOutline excel : outlines)
        {
            if (excel != null && !StringUtils.isEmpty(excel.getPageId()))
            {
                String text = excel.getText();
                CrTemplateOutline m = exists.get(text);
                if (m != null)
                {
                    // Matched rows are taken out of the list, so after the loop the list holds
                    // only rows absent from this workbook.
                    list.remove(m);
                }
                else
                {
                    m = new CrTemplateOutline();
                    m.setTemplateId(appKey);
                    max++;
                    m.setId(String.valueOf(max));
                }
                m.setOutlineText(text);
                m.setPageId(excel.getPageId());
                m.setPageType(excel.getOutline());
                m.setPageWeight(1);//页面权重
                // The order is the position in the array plus one; the position also advances for
                // outlines without a page id.
                m.setOutlineOrder(pos + 1);//目录顺序

                this.outlineService.saveOrUpdate(m);
            }
            pos++;
        }

        for (CrTemplateOutline m : list)
        {
            // Only leftover rows of type 10, the type every ExcelOutline carries, are deleted;
            // rows of other types are kept.
            if (m.getPageType() == 10)
            {
                this.outlineService.delete(m);
            }
        }
    }

    /**
     * Works like syncOutlines but matches rows by page id, sets buildImage to 0, and calls save
     * for both reused and new rows; leftover rows of type 10 are deleted.
     */
    private void syncPages(String appKey, ExcelOutline[] outlines)
    {
        String hql = "from CrTemplatePage where templateId = :tempalteId";
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("tempalteId", appKey);

        Set<String> ids = new HashSet<String>();

        List<CrTemplatePage> list = this.pageService.find(hql, p);
        CrTemplatePage[] excels = list.toArray(new CrTemplatePage[list.size()]);
        Map<String, CrTemplatePage> exists = new HashMap<String, CrTemplatePage>();

        for (CrTemplatePage m : excels)
        {
            ids.add(m.getPageId());
            exists.put(m.getPageId(), m);
        }

        for (int i = 0; i < outlines.length; i++)
        {
            ExcelOutline excel = outlines[i];
            if (excel == null)
                continue;

            CrTemplatePage m = exists.get(excel.getPageId());
            if (m != null)
            {
                list.remove(m);
            }
            else
            {
                m = new CrTemplatePage();
                m.setTemplateId(appKey);
                m.setPageId(excel.getPageId());
            }

            m.setPageType(excel.getOutline());
            m.setPageWeight(1);//页面权重
            m.setBuildImage(0);

            this.pageService.save(m);
        }

        for (CrTemplatePage m : list)
        {
            if (m.getPageType() == 10)
            {
                this.pageService.delete(m);
            }
        }
    }

    /**
     * Inner, non-static class, so an instance needs an enclosing installer. outline starts at 10
     * and has no setter, so every outline built by install has type 10, the value the sync methods
     * delete by.
     */
    public class ExcelOutline
    {

        public String text;
        public String pageId;
        public int outline = 10;

        public ExcelOutline()
        {
        }

        public ExcelOutline(String text, String pageId)
        {
            this.text = text;
            this.pageId = pageId;
        }

        public String getText()
        {
            return text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        public String getPageId()
        {
            return pageId;
        }

        public void setPageId(String pageId)
        {
            this.pageId = pageId;
        }

        public int getOutline()
        {
            return outline;
        }

    }

    /**
     * Must be set before install to have its options added to the parsed template.
     */
    public void setDataTypeProcessor(DataTypeProcessor dataTypeProcessor)
    {
        this.dataTypeProcessor = dataTypeProcessor;
    }

    /**
     * Set again at the start of each install.
     */
    private boolean merge = false;
    /**
     * Replaced by each unpackTemplate call; install prefers it over parsing the stream again.
     */
    private Workbook workbook;

    /**
     * Copies the template to download.xlsx and opens the copy. It removes every customXml part
     * with its relationship and every defined name, last index first, then writes the workbook
     * back over the same file. Errors are only printed.
     */
    private void createDownloadFile(File templateFile, String filePath)
    {
        try
        {

            File download = new File(filePath + "download.xlsx");
            FileUtils.copyFile(templateFile, download);

            FileInputStream in = new FileInputStream(download);
            XSSFWorkbook book = new XSSFWorkbook(in);
            OPCPackage oPackage = book.getPackage();

            PackageRelationshipCollection rels = oPackage
                    .getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");

            PackagePart bookPart = oPackage.getPart(rels.getRelationship(0));
            PackageRelationshipCollection coll = bookPart.getRelationshipsByType(CUSTOM_XML_REL_TYPE);

            for (PackageRelationship rel : coll)
            {
                oPackage.removePart(PackagingURIHelper.createPartName(rel.getTargetURI()));
                bookPart.removeRelationship(rel.getId());
            }
            List<? extends Name> names = book.getAllNames();
            for (int i = names.size() - 1; i >= 0; i--)
            {
                book.removeName(names.get(i));
            }

            FileOutputStream out = new FileOutputStream(download);
            try
            {
                book.write(out);
            }
            finally
            {
                out.close();
            }
            in.close();
            book.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
