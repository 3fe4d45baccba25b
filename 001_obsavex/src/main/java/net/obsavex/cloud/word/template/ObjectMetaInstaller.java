/*
 * Installs one report template's metadata into database tables. It compares files in the template
 * directory with the rows already stored for the template, then inserts, updates or deletes rows
 * to match. It runs as a Hibernate Work, so execute receives a JDBC connection and runs the steps
 * in a fixed order: report type, page codes from Normal.map, info items from REPORT_INFO.xml,
 * version values from Normal_tpl.xml and mapping.his, then the word template string held by
 * CloudTemplateInstallerImpl. The page and version steps share the documentMapping field, so the
 * page step has to run first. Most sync steps load the stored rows keyed by key code, build the
 * wanted rows, then split them into new, changed and leftover lists.
 */
package net.obsavex.cloud.word.template;

import com.alibaba.druid.util.JdbcUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.template.info.CrObjectInfoBase;
import net.obsavex.cloud.word.template.info.CrObjectMetaBase;
import net.obsavex.cloud.word.util.ObjectTypeConstants;
import net.obsavex.xbrl.db.storage.JdbcHelper;
import net.obsavex.xbrl.db.storage.JdbcResult;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.html.HtmlPages;
import org.xbrl.html.PageInfo;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapPlaceholder;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.XdmHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.util.IdBuilder;

/**
 * 模版元数据安装
 *
 */
public class ObjectMetaInstaller implements Work {

    private final static Logger logger = LoggerFactory.getLogger(ObjectMetaInstaller.class);

    /**
     * Object id that every CR_OBJECT_INFO and CR_OBJECT_META query and write in this class filters
     * on or stores.
     */
    private final String templateId;

    /**
     * Directory searched for Normal.map, Normal_tpl.xml, REPORT_INFO.xml, mapping.his and the
     * Normal.pageinfo files; when a step's file is missing, that step returns without touching the
     * database.
     */
    private final String templatePath;

    /**
     * Set only by syncPageInfo after Normal.map loads, and read by syncTemplateVersion to write
     * MAP_VERSION; it stays null until then.
     */
    private DocumentMapping documentMapping;

    /**
     * Only stores the two values; no file or database access happens until execute is called.
     */
    public ObjectMetaInstaller(String templateId, String templatePath){
        this.templateId = templateId;
        this.templatePath = templatePath;
    }

    /**
     * Keeps this template's CR_OBJECT_INFO rows of the page-code object type in line with the page
     * placeholders in Normal.map; the key code is the mapping name and the key value is its page
     * code.
     */
    private void syncPageInfo(Connection connection) throws SQLException {
        String templateId = this.templateId;
        String mapFile = Path.combine(this.templatePath, "Normal.map");
        if (!new File(mapFile).exists()) {
            return;
        }
        DocumentMapping documentMapping = new DocumentMapping();
        XdmDocument xdm = new XdmDocument();

        try {
            xdm.load(mapFile);
            documentMapping.load(xdm);
        } catch (IOException e1) {
            logger.error("load " + mapFile + " exception",e1);
            return;
        } catch (DataModelException e1) {
            logger.error("load " + mapFile + " exception",e1);
            return;
        }

        // Assigned only after a successful load, so a missing or unreadable map leaves the field
        // null and syncTemplateVersion can tell the difference.
        this.documentMapping = documentMapping;

        // Starts out holding every stored row and ends as the delete list, because each row
        // matched by a mapping is taken out of it below.
        List<CrObjectInfoBase> dblList = new ArrayList<CrObjectInfoBase>();

        Map<String, CrObjectInfoBase> dblMap = new HashMap<String, CrObjectInfoBase>();

        String sql = "select INFO_ID,META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_VALUE FROM CR_OBJECT_INFO WHERE object_type = ? and object_id = ?";

        // The object type constant keeps page-code rows apart from the version and word-template
        // rows that share CR_OBJECT_INFO under the same object id.
        Object[] args = new Object[]{ObjectTypeConstants.CR_TEMPLATE_PAGE_CODE.getOjectType(), templateId};

        JdbcHelper jdbc = new JdbcHelper();

        JdbcResult result = jdbc.jdbcQuery(connection, sql, args);

        try {
            while (result.getRows().next()) {
                CrObjectInfoBase value = new CrObjectInfoBase();

                value.setMetaId(result.getString("META_ID"));
                value.setObjectType(result.getInt("OBJECT_TYPE"));
                value.setObjectId(result.getString("OBJECT_ID"));
                value.setKeyCode(result.getString("KEY_CODE"));
                value.setInfoId(result.getString("INFO_ID"));
                value.setKeyValue(result.getString("KEY_VALUE"));
                // Only the first stored row per key code goes into dblMap; a later duplicate is
                // logged, and since it is never looked up it normally stays in dblList and is
                // deleted at the end.
                if (dblMap.get(value.getKeyCode()) == null) {
                    dblMap.put(value.getKeyCode(), value);
                }else{
                    logger.error( value.getKeyCode() + " duplicate."+ templateId);
                }
                dblList.add(value);
            }
        } finally {
            // Closing in finally releases the result even when reading a row throws; a failure
            // while closing is ignored.
            try {
                result.close();
            } catch (IOException e) {
                // ignore
            }
        }

        List<CrObjectInfoBase> curInfos = new ArrayList<CrObjectInfoBase>();

        List<CrObjectInfoBase> changedInfos = new ArrayList<CrObjectInfoBase>();

        // The double cast through the raw Collection type only changes the generic element type of
        // the mapping values; anything that is not a page MapPlaceholder with a page code is
        // skipped below.
        Collection<IMapInfo> maps = (Collection<IMapInfo>) (Collection) documentMapping.getAllMapping().values();

        for (IMapInfo objMapping : maps) {
            MapPlaceholder map = objMapping instanceof MapPlaceholder ? (MapPlaceholder) objMapping : null;
            if (map == null) {
                continue;
            }
            if (!map.isPage()) {
                continue;
            }
            // Page code after CLRString.trimAll; if the result is empty the placeholder is
            // ignored, and any stored row for it stays in dblList and is deleted.
            String pageCode = CLRString.trimAll(map.getPageCode());
            if (StringUtils.isEmpty(pageCode)) {
                continue;
            }
            CrObjectInfoBase value = new CrObjectInfoBase();
            value.setObjectType(ObjectTypeConstants.CR_TEMPLATE_PAGE_CODE.getOjectType());
            value.setObjectId(templateId);
            value.setKeyCode(map.getName());
            value.setKeyValue(pageCode);
            // Worked case: a placeholder named p1 with no stored row gets a fresh system id and is
            // inserted. If p1 is stored but not equal to the new value under
            // CrObjectInfoBase.equals, the new value takes the stored INFO_ID and is updated. If
            // the two are equal, nothing is written.
            CrObjectInfoBase base =dblMap.get(value.getKeyCode());
            if (base == null) {
                value.setInfoId(IdBuilder.nextSystemId());
                curInfos.add(value);
                continue;
            }
            // List.remove(Object) goes by equals and drops the first matching element, so the
            // matched stored row is not deleted later.
            dblList.remove(base);
            if (!base.equals(value)) {
                value.setInfoId(base.getInfoId());
                changedInfos.add(value);
            }
        }

        // Inserts, updates and deletes run in that order on the same connection; an exception in
        // one stops the rest and is passed up to execute.
        insertObjectInfo(connection, curInfos);

        updateObjectInfo(connection, changedInfos);

        deleteObjectInfo(connection, dblList);
    }


    /**
     * Runs the install steps in order on the connection that Hibernate hands in; failures are
     * logged or swallowed rather than thrown to the caller.
     */
    @Override
    public void execute(Connection connection) throws SQLException {

        try {
            // Report type handling is optional: any Throwable, including one from the table check,
            // is swallowed so the other steps still run.
            if (JdbcHelper.isTableExists("CR_REPORT_TYPE", connection)) {
                saveReportType(connection);
            }
        } catch (Throwable e1) {
            // ignore
        }

        try {
            // If CR_OBJECT_META is absent, or the check itself fails, the method returns at once
            // and none of the later steps run, the word template save included.
            if (!JdbcHelper.isTableExists("CR_OBJECT_META", connection)) {
                return;
            }
        } catch (Throwable e) {
            return;
        }

        // syncPageInfo must come before syncTemplateVersion because it sets documentMapping. An
        // SQLException in any of these three skips the ones after it, but not saveXdbWordTemplate
        // below.
        try {
            syncPageInfo(connection);
            syncObjectMeta(connection);
            syncTemplateVersion(connection);
        } catch (SQLException e) {
            logger.error("install template meta info", e);
        }

        //将模板元数据保存起来
        try {
            // Has its own try block, so it still runs after the sync steps above fail with an
            // SQLException.
            saveXdbWordTemplate(connection);
        } catch (SQLException e) {
            logger.error("install template meta info, save xdb_word_template info", e);
        }
    }

    /**
     * 保存模板的报告类型信息：系统中没有该报告类型时新增，名称不同时更新
     * @param connection
     */
    private void saveReportType(Connection connection) {
        // Takes the report type code and name from Normal_tpl.xml; if either one is empty, nothing
        // is written.
        String configFile = Path.combine(this.templatePath, "Normal_tpl.xml");
        if (!new File(configFile).exists()) {
            return;
        }

        XmtTemplate template = new XmtTemplate();
        XdmDocument xdm = new XdmDocument();
        try {
            xdm.load(configFile);
            template.load(xdm.getDocumentElement());
        } catch (IOException e1) {
            logger.error("load " + configFile + " exception", e1);
            return;
        }

        String reportType = template.getReportType();
        String reportName = template.getReportName();
        if( StringUtils.isEmpty(reportType) || StringUtils.isEmpty(reportName)){
            return;
        }

        try {
            String sql = "select type_code, type_name, parent_type FROM cr_report_type WHERE type_code = ?";
            Object[] args = new Object[]{reportType};

            JdbcHelper jdbc = new JdbcHelper();

            JdbcResult result = jdbc.jdbcQuery(connection, sql, args);
            boolean exists = false;
            boolean update = false;
            try {
                // getString(2) reads type_name, the second selected column. A stored row whose
                // name equals the template's name ends the method with no write; any other row
                // sets both exists and update.
                while (result.getRows().next()) {
                    exists = true;
                    String tmp = result.getString(2);
                    if(StringUtils.equals(tmp, reportName)){
                        return; //已经存在
                    }else{
                        update = true;
                    }
                }
            } finally {
                try {
                    result.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            // Example: a stored row with code R and name A, with template name B, gives update
            // true, so the name becomes B. With no stored row, exists stays false and the insert
            // below runs, leaving parent_type unset.
            if( update ){
                sql = "update cr_report_type SET type_name = ? where type_code = ?";
                List<Object> list = new ArrayList<Object>();
                list.add(reportName);
                list.add(reportType);
                JdbcUtils.executeUpdate(connection, sql, list);
                return;
            }

            if( !exists ){ //没有记录
                sql = "insert into cr_report_type(type_name, type_code) values(?, ?)";
                List<Object> list = new ArrayList<Object>();
                list.add(reportName);
                list.add(reportType);
                JdbcUtils.executeUpdate(connection, sql, list);
                return;
            }
        } catch (SQLException e){
            logger.error(String.format("save cr_report_type [%s][%s]",reportType, reportName), e);
        }
    }

    /**
     * Keeps this template's CR_OBJECT_META rows of the template object type in line with the
     * InfoItem elements of REPORT_INFO.xml, matched by KeyCode.
     */
    private void syncObjectMeta(Connection connection) throws SQLException {

        String templateId = this.templateId;
        String filePath = Path.combine(this.templatePath, "REPORT_INFO.xml");
        if (!new File(filePath).exists()) {
            return;
        }

        XdmDocument doc = new XdmDocument();
        try {
            doc.load(filePath);
        } catch (IOException e1) {
            logger.error("load " + filePath + " exception",e1);
            return;
        }

        // 从数据库中取得已有的模板元数据
        List<CrObjectMetaBase> tmpValues = new ArrayList<CrObjectMetaBase>();
        Map<String, CrObjectMetaBase> tmpKeys = new HashMap<String, CrObjectMetaBase>();
        String sql = "select META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_TYPE,KEY_CAPTION,KEY_EXPLAIN,ENUM_VALUE,DEFAULT_VALUE,KEY_VISIBLE,KEY_REQUIRED,VISIBLE_EXPRESSION,KEY_EXPRESSION,TEST_EXPRESSION,KEY_MEMO,KEY_ORDER,KEY_GROUP FROM CR_OBJECT_META WHERE object_type = ? and object_id = ?";
        Object[] args = new Object[]{ ObjectTypeConstants.CR_TEMPLATE.getOjectType(), templateId };
        JdbcHelper jdbc = new JdbcHelper();
        JdbcResult result = jdbc.jdbcQuery(connection, sql, args);

        try {
            while (result.getRows().next()) {
                CrObjectMetaBase value = new CrObjectMetaBase();
                value.setMetaId(result.getString("META_ID"));
                value.setObjectType(result.getInt("OBJECT_TYPE"));
                value.setObjectId(result.getString("OBJECT_ID"));
                value.setKeyCode(result.getString("KEY_CODE"));
                value.setKeyType(result.getInt("KEY_TYPE"));
                value.setKeyCaption(result.getString("KEY_CAPTION"));
                value.setKeyExplain(result.getString("KEY_EXPLAIN"));
                value.setEnumValue(result.getString("ENUM_VALUE"));
                value.setDefaultValue(result.getString("DEFAULT_VALUE"));
                value.setKeyVisible(result.getString("KEY_VISIBLE"));
                value.setKeyReqired(result.getString("KEY_REQUIRED"));
                value.setVisibleExpression(result.getString("VISIBLE_EXPRESSION"));
                value.setKeyExpression(result.getString("KEY_EXPRESSION"));
                value.setTestExpression(result.getString("TEST_EXPRESSION"));
                value.setKeyMemo(result.getString("KEY_MEMO"));
                value.setKeyOrder(result.getInt("KEY_ORDER"));
                value.setKeyGroup(result.getInt("KEY_GROUP"));

                // Same duplicate handling as the page step: only the first stored row per key code
                // is mapped, and later ones are logged and normally end up deleted.
                if (tmpKeys.get(value.getKeyCode()) == null) {
                    tmpKeys.put(value.getKeyCode(), value);
                }else{
                    logger.error( value.getKeyCode() + " duplicate."+ templateId);
                }

                tmpValues.add(value);
            }
        } finally {
            try {
                result.close();
            } catch (IOException e) {
                // ignore
            }
        }


        List<CrObjectMetaBase> curInfos = new ArrayList<CrObjectMetaBase>();
        List<CrObjectMetaBase> changedInfos = new ArrayList<CrObjectMetaBase>();
        // Counts InfoItems from 1 in the document order that XdmHelper.descendants returns, so
        // moving an item in the file changes the KEY_ORDER written for it and for the items it
        // passes.
        int order = 0;

        // The cast through Object only retypes the returned list; its elements are used as
        // XdmElement.
        java.util.List<XdmElement> items = (List<XdmElement>) (Object) XdmHelper.descendants(doc.getDocumentElement(), IQName.get("InfoItem"));
        for(XdmElement item : items){
            order++;
            CrObjectMetaBase value = new CrObjectMetaBase();
            value.setObjectType(ObjectTypeConstants.CR_TEMPLATE.getOjectType());
            value.setObjectId(templateId);
            value.setKeyCode(item.getAttributeValue("KeyCode"));
            value.setKeyType(Int32.parse(item.getAttributeValue("KeyType"), 0));
            value.setKeyCaption(item.getAttributeValue("KeyCaption"));
            value.setKeyExplain(item.getAttributeValue("Explain"));
            value.setEnumValue(item.getAttributeValue("EnumValue"));
            value.setDefaultValue(item.getAttributeValue("DefaultValue"));
            value.setKeyVisible(item.getAttributeValue("KeyVisible"));
            value.setKeyReqired(item.getAttributeValue("Required"));
            value.setVisibleExpression(item.getAttributeValue("VisibleExpression"));
            value.setKeyExpression(item.getAttributeValue("KeyExpression"));
            value.setTestExpression(item.getAttributeValue("TestExpression"));
            value.setKeyMemo(item.getAttributeValue("KeyMemo"));
            value.setKeyOrder(order);
            // The key group is set only when the item has a parent element; otherwise it keeps the
            // value that CrObjectMetaBase starts with.
            XdmElement parent = (XdmElement) item.getParent();
            if (parent != null) {
                String keyCaption = parent.getAttributeValue("KeyCaption");
                // equals is called on the literal, so a parent without a KeyCaption attribute
                // gives group 0.
                if ("基本信息".equals(keyCaption)) {
                    value.setKeyGroup(1);
                } else {
                    value.setKeyGroup(0);
                }
            }
            CrObjectMetaBase base =tmpKeys.get(value.getKeyCode());
            if (base == null) {
                // A new row's id is kept as a decimal string, which the insert parses back with
                // Long.valueOf.
                value.setMetaId( Long.toString( IdBuilder.nextSystemId()));
                curInfos.add(value);
                continue;
            }
            // Removing the matched stored row leaves tmpValues holding only rows with no InfoItem,
            // and those are deleted at the end.
            tmpValues.remove(base);
            if (!base.equals(value)) {
                value.setMetaId(base.getMetaId());
                changedInfos.add(value);
            }
        }

        // Each list is written row by row through one reused PreparedStatement that is closed in
        // finally; a failing row throws and stops the rows after it.
        if (!curInfos.isEmpty()) {
            sql = "insert into CR_OBJECT_META(META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_TYPE,KEY_CAPTION,KEY_EXPLAIN,ENUM_VALUE,DEFAULT_VALUE,KEY_VISIBLE,KEY_REQUIRED,VISIBLE_EXPRESSION,KEY_EXPRESSION,TEST_EXPRESSION,KEY_MEMO,KEY_ORDER,KEY_GROUP) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            List<Object> params = new ArrayList<Object>();
            PreparedStatement pst = null;
            try {
                pst = connection.prepareStatement(sql);
                for (CrObjectMetaBase value : curInfos) {
                    params.clear();
                    params.add(Long.valueOf(value.getMetaId()));
                    params.add(value.getObjectType());
                    params.add(value.getObjectId());
                    params.add(value.getKeyCode());
                    params.add(value.getKeyType());
                    params.add(value.getKeyCaption());
                    params.add(value.getKeyExplain());
                    params.add(value.getEnumValue());
                    params.add(value.getDefaultValue());
                    // KEY_VISIBLE and KEY_REQUIRED are stored as 1 or 0, taken from the boolean
                    // readings of the string attributes.
                    params.add(value.isKeyVisible() ? 1 : 0);
                    params.add(value.isKeyReqired() ? 1 : 0);
                    params.add(value.getVisibleExpression());
                    params.add(value.getKeyExpression());
                    params.add(value.getTestExpression());
                    params.add(value.getKeyMemo());
                    params.add(value.getKeyOrder());
                    params.add(value.getKeyGroup());
                    JdbcHelper.setParameters(pst, params);
                    pst.executeUpdate();
                }
            } finally {
                JdbcUtils.close(pst);
            }
        }

        if (!changedInfos.isEmpty()) {
            sql = "update CR_OBJECT_META SET OBJECT_TYPE = ?,OBJECT_ID= ?,KEY_CODE= ?,KEY_TYPE=?,KEY_CAPTION=?,KEY_EXPLAIN=?,ENUM_VALUE=?,DEFAULT_VALUE=?,KEY_VISIBLE=?,KEY_REQUIRED=?,VISIBLE_EXPRESSION=?,KEY_EXPRESSION=?,TEST_EXPRESSION=?,KEY_MEMO=?,KEY_ORDER=?,KEY_GROUP=? WHERE META_ID = ?";
            List<Object> params = new ArrayList<Object>();
            PreparedStatement pst = null;
            try {
                pst = connection.prepareStatement(sql);
                for (CrObjectMetaBase value : changedInfos) {
                    params.clear();
                    params.add(value.getObjectType());
                    params.add(value.getObjectId());
                    params.add(value.getKeyCode());
                    params.add(value.getKeyType());
                    params.add(value.getKeyCaption());
                    params.add(value.getKeyExplain());
                    params.add(value.getEnumValue());
                    params.add(value.getDefaultValue());
                    params.add(value.isKeyVisible() ? 1 : 0);
                    params.add(value.isKeyReqired() ? 1 : 0);
                    params.add(value.getVisibleExpression());
                    params.add(value.getKeyExpression());
                    params.add(value.getTestExpression());
                    params.add(value.getKeyMemo());
                    params.add(value.getKeyOrder());
                    params.add(value.getKeyGroup());
                    // META_ID is bound last because it fills the WHERE clause after the sixteen
                    // SET columns.
                    params.add(Long.valueOf(value.getMetaId()));
                    JdbcHelper.setParameters(pst, params);
                    pst.executeUpdate();
                }
            } finally {
                JdbcUtils.close(pst);
            }
        }

        // Stored rows whose key code no longer appears among the InfoItems, plus unmatched
        // duplicates, are deleted by META_ID.
        if( ! tmpValues.isEmpty()){
            sql = "DELETE FROM CR_OBJECT_META  WHERE META_ID = ?";
            List<Object> params = new ArrayList<Object>();
            PreparedStatement pst = null;
            try{
                pst = connection.prepareStatement(sql);
                for(CrObjectMetaBase value: tmpValues){
                    params.clear();
                    params.add( Long.valueOf(  value.getMetaId()));
                    JdbcHelper.setParameters(pst, params);
                    pst.executeUpdate();
                }
            }finally {
                JdbcUtils.close(pst);
            }
        }
    }

    /**
     * Writes the template's version values as CR_OBJECT_INFO rows of the version object type:
     * MAP_VERSION from Normal.map, TEMPLATE_VERSION from Normal_tpl.xml and the PAGE_INFO_CHANGED
     * flag from the page info files.
     */
    private void syncTemplateVersion(Connection connection) throws SQLException {
        String templateId = this.templateId;
        String configFile = Path.combine(this.templatePath, "Normal_tpl.xml");
        if (!new File(configFile).exists()) {
            return;
        }

        XdmDocument xdm = new XdmDocument();
        XmtTemplate template = new XmtTemplate();
        try {
            xdm.load(configFile);
            template.load(xdm.getDocumentElement());
        } catch (IOException e1) {
            logger.error("load " + configFile + " exception", e1);
            return;
        }

        boolean pageChanged;
        try{
            // An IOException while reading mapping.his or a page info file is logged and ends this
            // step before any version row is written.
            pageChanged = isPageInfoChanged(template);
        }catch (IOException e){
            logger.error("load mapping.his exception "+template.getReportTemplatePath(), e);
            return;
        }

        List<CrObjectInfoBase> dblList = new ArrayList<CrObjectInfoBase>();

        Map<String, CrObjectInfoBase> dblMap = new HashMap<String, CrObjectInfoBase>();

        String sql = "select INFO_ID,META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_VALUE FROM CR_OBJECT_INFO WHERE object_type = ? and object_id = ?";

        Object[] args = new Object[]{ObjectTypeConstants.CR_TEMPLATE_VERSION.getOjectType(), templateId};

        JdbcHelper jdbc = new JdbcHelper();

        JdbcResult result = jdbc.jdbcQuery(connection, sql, args);

        try {
            while (result.getRows().next()) {
                CrObjectInfoBase value = new CrObjectInfoBase();

                value.setMetaId(result.getString("META_ID"));
                value.setObjectType(result.getInt("OBJECT_TYPE"));
                value.setObjectId(result.getString("OBJECT_ID"));
                value.setKeyCode(result.getString("KEY_CODE"));
                value.setInfoId(result.getString("INFO_ID"));
                value.setKeyValue(result.getString("KEY_VALUE"));
                if (dblMap.get(value.getKeyCode()) == null) {
                    dblMap.put(value.getKeyCode(), value);
                }else{
                    logger.error( value.getKeyCode() + " duplicate."+ templateId);
                }
                dblList.add(value);
            }
        } finally {
            try {
                result.close();
            } catch (IOException e) {
                // ignore
            }
        }

        List<CrObjectInfoBase> curInfos = new ArrayList<CrObjectInfoBase>();

        List<CrObjectInfoBase> changedInfos = new ArrayList<CrObjectInfoBase>();

        // HashMap iteration order is not fixed, but each key is matched and written on its own, so
        // the order makes no difference.
        Map<String, Object> propValues = new HashMap<String, Object>();

        // Runs after syncPageInfo, which sets documentMapping only when Normal.map exists and
        // loads. If that file is absent or fails to load, documentMapping is still null here and
        // no MAP_VERSION is written, so a stored one is kept.
        if (this.documentMapping != null)
            propValues.put("MAP_VERSION", this.documentMapping.getVersion().toPlainString());
        propValues.put("TEMPLATE_VERSION", template.getVersion());
        propValues.put("PAGE_INFO_CHANGED", pageChanged);

        // Each key becomes one CR_OBJECT_INFO row of the version object type.
        // Booleans are stored as "1" or "0", and other values as their string form or null.
        for(Map.Entry<String,Object> entry : propValues.entrySet()){

            CrObjectInfoBase value = new CrObjectInfoBase();
            value.setObjectType(ObjectTypeConstants.CR_TEMPLATE_VERSION.getOjectType());
            value.setObjectId(templateId);
            value.setKeyCode(entry.getKey());

            if( entry.getValue() instanceof Boolean){
                value.setKeyValue( ((Boolean)entry.getValue()).booleanValue()?"1":"0");
            }else {
                value.setKeyValue(entry.getValue() != null ? entry.getValue().toString() : null);
            }

            // Matched the same way as in the page step: unknown keys get a new id and are
            // inserted, and known ones leave dblList and are updated only when not equal.
            CrObjectInfoBase base =dblMap.get(value.getKeyCode());

            if (base == null) {
                value.setInfoId(IdBuilder.nextSystemId());
                curInfos.add(value);
                continue;
            }

            dblList.remove(base);

            // PAGE_INFO_CHANGED is sticky: once a stored row reads true, the value is forced to 1.
            // Example: stored 1 with pageChanged false gives 1 again, so the row is unchanged;
            // stored 0 with pageChanged true gives 1 and an update.
            if( entry.getValue() instanceof Boolean
                    && entry.getKey().equals("PAGE_INFO_CHANGED") && base.getKeyBooleanValue(false) ){
                value.setKeyValue("1");
            }

            if (!base.equals(value)) {
                value.setInfoId(base.getInfoId());
                changedInfos.add(value);
            }
        }

        // Only inserts and updates happen here; stored version rows left in dblList are not
        // deleted, so keys not produced on this run are kept.
        insertObjectInfo(connection, curInfos);

        updateObjectInfo(connection, changedInfos);
    }

    /**
     * Stores the string from CloudTemplateInstallerImpl.getXdbWordTemplate as a CR_OBJECT_INFO row
     * of the word-template object type; a null or empty string, or one without the separator,
     * writes nothing.
     */
    private void saveXdbWordTemplate(Connection connection) throws SQLException {
        String metaInfo = CloudTemplateInstallerImpl.getXdbWordTemplate();
        if( metaInfo == null || metaInfo.length() == 0)
            return;
        int idx = metaInfo.indexOf("|^|");
        if( idx == -1)
            return;
        // The text before the first |^| is the key code, and the rest after the three separator
        // characters is the key value; for K|^|V that gives K and V.
        String keyCode = metaInfo.substring(0, idx);
        String keyValue = metaInfo.substring(idx + 3);
        String templateId = this.templateId;
        List<CrObjectInfoBase> dblList = new ArrayList<CrObjectInfoBase>();
        String sql = "select INFO_ID,META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_VALUE FROM CR_OBJECT_INFO WHERE object_type = ? and object_id = ?";
        Object[] args = new Object[]{ObjectTypeConstants.CR_TEMPLATE_FROM_XDB_WORD.getOjectType(), templateId};
        JdbcHelper jdbc = new JdbcHelper();
        JdbcResult result = jdbc.jdbcQuery(connection, sql, args);
        try {
            while (result.getRows().next()) {
                CrObjectInfoBase value = new CrObjectInfoBase();
                value.setMetaId(result.getString("META_ID"));
                value.setObjectType(result.getInt("OBJECT_TYPE"));
                value.setObjectId(result.getString("OBJECT_ID"));
                value.setKeyCode(result.getString("KEY_CODE"));
                value.setInfoId(result.getString("INFO_ID"));
                value.setKeyValue(result.getString("KEY_VALUE"));
                dblList.add(value);
            }
        } finally {
            try {
                result.close();
            } catch (IOException e) {
                // ignore
            }
        }
        // With no stored row, a new one is inserted with META_ID 0. Otherwise only the first
        // stored row takes the new key code and value, and every stored row goes to the update, so
        // any further rows are rewritten with their own values.
        if(dblList.isEmpty()){
            CrObjectInfoBase value = new CrObjectInfoBase();
            value.setInfoId(IdBuilder.nextSystemId());
            value.setMetaId(0L);
            value.setObjectType(ObjectTypeConstants.CR_TEMPLATE_FROM_XDB_WORD.getOjectType());
            value.setObjectId(templateId);
            value.setKeyCode(keyCode);
            value.setKeyValue(keyValue);
            dblList.add(value);
            insertObjectInfo(connection, dblList);
        }else{
            CrObjectInfoBase value = dblList.get(0);
            value.setKeyCode(keyCode);
            value.setKeyValue(keyValue);
            updateObjectInfo(connection, dblList);
        }
    }

    /**
     * Returns true when any page in any listed page info file reports a change. The template's doc
     * type names the section of the mapping.his INI file, and that section's versions key lists
     * the version suffixes.
     */
    private boolean isPageInfoChanged(XmtTemplate template) throws IOException {
        String reportType = template.getDocType().toString();
        String hisPath = StorageGate.makePath(templatePath,"mapping.his");
        if( ! new File(hisPath).exists())
            return false;
        IniReader ini = new IniReader(hisPath);
        String sections = ini.getValue(reportType,"versions");
        // Versions are separated by '|'. A missing section or key is taken as an empty list.
        String[] versions = StringUtils.split(StringUtils.defaultString(sections), '|');
        for(String version : versions){
            // Example: versions 1|2 lead to Normal.pageinfo.1 and Normal.pageinfo.2 in the
            // template directory. A missing file is skipped, and the first changed page found ends
            // the search.
            String pageFile = Path.combine(this.templatePath, "Normal.pageinfo."+version);
            if( ! new File(pageFile).exists()){
                continue;
            }
            String json = IOHelper.toString( new FileInputStream(pageFile));
            HtmlPages pages = (HtmlPages) JSonHelper.parseWithJackson(json, HtmlPages.class);
            for(PageInfo info : pages.values()){
                if(info.isPageChanged()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes each listed row by INFO_ID, running the statement once per row; an empty list does
     * nothing.
     */
    private void deleteObjectInfo(Connection connection, List<CrObjectInfoBase> dblList) throws SQLException {

        if( ! dblList.isEmpty()){
            String sql = "DELETE FROM CR_OBJECT_INFO  WHERE INFO_ID = ?";
            List<Object> params = new ArrayList<Object>();
            PreparedStatement pst = null;
            try{
                pst = connection.prepareStatement(sql);
                for(CrObjectInfoBase value: dblList){
                    params.clear();
                    params.add(Long.valueOf(value.getInfoId()));
                    JdbcHelper.setParameters(pst, params);
                    pst.executeUpdate();
                }
            }finally {
                JdbcUtils.close(pst);
            }
        }
    }

    /**
     * Rewrites every column of each listed row, matched by INFO_ID; INFO_ID and META_ID are parsed
     * with Long.valueOf before binding.
     */
    private void updateObjectInfo(Connection connection, List<CrObjectInfoBase> changedInfos) throws SQLException {

        if (!changedInfos.isEmpty()) {
            String sql = "update CR_OBJECT_INFO SET META_ID=?,OBJECT_TYPE = ?,OBJECT_ID= ?,KEY_CODE= ?,KEY_VALUE=? WHERE INFO_ID = ?";
            List<Object> params = new ArrayList<Object>();
            PreparedStatement pst = null;
            try {
                pst = connection.prepareStatement(sql);
                for (CrObjectInfoBase value : changedInfos) {
                    params.clear();
                    params.add(Long.valueOf(value.getMetaId()));
                    params.add(value.getObjectType());
                    params.add(value.getObjectId());
                    params.add(value.getKeyCode());
                    params.add(value.getKeyValue());
                    params.add(Long.valueOf(value.getInfoId()));

                    JdbcHelper.setParameters(pst, params);

                    pst.executeUpdate();
                }
            } finally {
                JdbcUtils.close(pst);
            }
        }
    }

    /**
     * Inserts each listed row through one reused statement. A failing row is logged with its bound
     * parameters and the exception is rethrown, which stops the loop; rows already executed are
     * left as the connection's transaction handles them.
     */
    private void insertObjectInfo(Connection connection, List<CrObjectInfoBase> curInfos) throws SQLException {

        if (!curInfos.isEmpty()) {
            String sql = "insert into CR_OBJECT_INFO(INFO_ID,META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_VALUE) VALUES(?,?,?,?,?,?)";
            List<Object> params = new ArrayList<Object>();
            PreparedStatement pst = null;
            try {
                pst = connection.prepareStatement(sql);
                for (CrObjectInfoBase value : curInfos) {
                    params.clear();
                    params.add(Long.valueOf(value.getInfoId()));
                    params.add(Long.valueOf(value.getMetaId()));
                    params.add(value.getObjectType());
                    params.add(value.getObjectId());
                    params.add(value.getKeyCode());
                    params.add(value.getKeyValue());
                    JdbcHelper.setParameters(pst, params);
                    try {
                        pst.executeUpdate();
                    }catch (SQLException e){
                        logger.error(String.format("CR_OBJECT_INFO [%s]", params), e);
                        throw e;
                    }
                }
            } finally {
                JdbcUtils.close(pst);
            }
        }
    }
}
