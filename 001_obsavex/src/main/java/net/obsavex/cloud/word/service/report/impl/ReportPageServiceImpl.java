/*
 * Tracks the version rows that CR_OBJECT_INFO keeps for templates and reports, and uses them to
 * redistribute a report's page JSON files when the template's page layout has changed. Template
 * versions are read through VersionLoader into a Caffeine cache, and each report's own MAP_VERSION
 * is cached separately. updatePageContentRelocation compares the two map versions and calls
 * syncPageFiles to back up the pages and regroup controls by the tags in the template's
 * Normal.page. It then writes the template's map version back as the report's version. Version
 * lookups, relocation and cache clearing all do nothing unless setup found the CR_OBJECT_META
 * table.
 */
package net.obsavex.cloud.word.service.report.impl;

import com.alibaba.druid.util.JdbcUtils;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.ClearCacheCallback;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.util.ObjectTypeConstants;
import net.obsavex.xbrl.db.storage.JdbcHelper;
import net.obsavex.xbrl.db.storage.JdbcResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.html.HtmlPageTags;
import org.xbrl.html.HtmlPages;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.utils.JSonHelper;

import system.io.Path;
import system.lang.CLRString;
import system.util.IdBuilder;
import system.xml.XmlBoolean;

@Service
public class ReportPageServiceImpl implements ClearCacheCallback, ReportPageServiceI {

    /**
     * Hibernate work that reads every CR_OBJECT_INFO row of the template-version object type for
     * one object id and folds the recognised keys into a Version; unknown keys are ignored, and
     * keys without a row leave their field null or false.
     */
    private static class VersionLoader implements ReturningWork<Version> {

        private final String objectId;

        VersionLoader(String objectId) {
            this.objectId = objectId;
        }

        /**
         * If several rows share a key, the one read last wins, because each match simply
         * overwrites the field.
         */
        public Version queryVersion(Connection connection) throws SQLException {
            Version version = new Version();
            final String sql = "select KEY_CODE,KEY_VALUE FROM CR_OBJECT_INFO WHERE object_type = ? and object_id = ?";
            // Filtering on the template-version object type keeps these rows apart from report
            // rows (CR_REPORT_VERSION) stored in the same table under other object ids.
            final Object[] params = { ObjectTypeConstants.CR_TEMPLATE_VERSION.getOjectType(), objectId };
            JdbcResult result = new JdbcHelper().jdbcQuery(connection, sql, params);
            try {
                while (result.getRows().next()) {
                    String key = result.getString(1);
                    String val = result.getString(2);
                    if ("MAP_VERSION".equals(key)) {
                        version.mapVersion = val;
                    }
                    else if ("TEMPLATE_VERSION".equals(key)) {
                        version.templateVersion = val;
                    }
                    else if ("PAGE_INFO_CHANGED".equals(key)) {
                        version.pageInfoChanged = XmlBoolean.valueOf(val);
                    }
                }
            } finally {
                // An IOException from closing is ignored, so a version already read is still
                // returned.
                try {
                    result.close();
                } catch (IOException e) {                    
                }
            }
            return version;
        }
        
        @Override
        public Version execute(Connection connection) throws SQLException {
            return queryVersion(connection);
        }

    }
    
    private static final Logger log = LoggerFactory.getLogger(ReportPageServiceImpl.class);
    
    /**
     * Tried first when storing a report's MAP_VERSION; insertVersionSql is only used when this
     * updates no row.
     */
    private static final String updateVersionSql = "UPDATE cr_object_info set key_value = ? WHERE object_type = ? and object_id = ? and key_code = ?";
    /**
     * Inserted rows get a fresh id from IdBuilder and META_ID 0.
     */
    private static final String insertVersionSql = "insert into CR_OBJECT_INFO(INFO_ID,META_ID,OBJECT_TYPE,OBJECT_ID,KEY_CODE,KEY_VALUE) VALUES(?,?,?,?,?,?)";
    

    /**
     * Template id to Version; entries expire six hours after last access, with at most 200 kept.
     * Misses are filled by loadVersion.
     */
    private Cache<String, Version> versionCache;
    /**
     * Report id to that report's stored MAP_VERSION, with the same expiry and size limits.
     */
    private Cache<String, String> reportMapVersionCache;
    /**
     * Set once in setup from the existence of CR_OBJECT_META; while false, the caches are bypassed
     * and the lookups return their defaults.
     */
    private boolean supportObjectInfo;
    
    @Override
    public boolean isSupportObjectInfo() {
        return this.supportObjectInfo;
    }

    @Autowired
    private CrReportServiceI reportService;
    
    @Autowired
    private WordService wordService;
    
    /**
     * Plain holder for one template's versions; its fields are filled only by VersionLoader.
     */
    public static final class Version {
        String mapVersion;
        String templateVersion;
        boolean pageInfoChanged;
    }
    
    /**
     * Both caches are built before the callback is registered, so clearCache never runs against a
     * null cache.
     */
    @PostConstruct
    protected void setup() {
        // In this class versionCache is only read with getIfPresent, so misses are filled by
        // loadVersion rather than by this loader.
        versionCache = Caffeine.newBuilder().expireAfterAccess(6,TimeUnit.HOURS).maximumSize(200).<String,Version>build(new CacheLoader<String,Version>(){
            public Version loadVersion(String key) throws Exception {
                return reportService.doReturningWork(new VersionLoader(key));
            }
            @Override
            public Version load(String key) throws Exception {
                return loadVersion(key);
            }});
        reportMapVersionCache = Caffeine.newBuilder().expireAfterAccess(6,TimeUnit.HOURS).maximumSize(200).build();
        wordService.registerCacheCallback(this);
        supportObjectInfo = reportService.isTableExists("CR_OBJECT_META");//判断系统是否存在CR_OBJECT_META表,如果存在就要更新版本
    }

    public static void main(String[] args) {
        
    }
    
    /**
     * Returns false when object info is unsupported, and otherwise the PAGE_INFO_CHANGED flag of
     * the template, which is false when no such row exists.
     */
    @Override
    public boolean isTemplatePageChanged(String templateId){
        if(versionCache != null && supportObjectInfo){
            Version version = versionCache.getIfPresent(templateId);
            if(version == null)
                version = loadVersion(templateId);
            if(version != null)
                return version.pageInfoChanged;
        }
        return false;
    }
    
    /**
     * Drops only the template's version; cached report map versions stay until
     * clearCache(CacheType, ...) or expiry.
     */
    public void clearCache(String templateId){
        if (templateId != null && supportObjectInfo) {
            versionCache.invalidate(templateId);
        }
    }
    
    /**
     * The result is cached even when the template has no rows, so an all-empty Version is reused
     * until it expires or is invalidated.
     */
    private Version loadVersion(String templateId){
        Version version = reportService.doReturningWork(new VersionLoader(templateId));
        versionCache.put(templateId, version);
        return version;
    }

    /**
     * Same as the two-argument form with force set to false, so files are only touched when the
     * versions differ.
     */
    @Override
    public boolean updatePageContentRelocation(final CrReport report) {
        return updatePageContentRelocation(report, false);
    }
    
    /**
     * Example: template MAP_VERSION "3" and report MAP_VERSION "2", with the page info flag set,
     * leads to a sync. If it changes files, "3" is written for the report and cached, and the
     * method returns true. Returns false when support is off, the report is null, the layout flag
     * is unset, the versions match without force, or the sync does nothing.
     */
    @Override
    public boolean updatePageContentRelocation(final CrReport report,boolean force) {
        if (supportObjectInfo && versionCache != null && report != null) {            
            String templateId = report.getTemplateId().getId();
            Version version = versionCache.getIfPresent(templateId);
            if (version == null)
                version = loadVersion(templateId);
            if (version != null && version.pageInfoChanged) {//页面布局信息有变化
                final Version freshVersion = version;
                final String reportId = report.getId();
                // The report's version is computed once per report id and then served from
                // reportMapVersionCache until it is invalidated or expires.
                String reportMapVersion = reportMapVersionCache.get(reportId,new Function<String, String>(){
                    public String loadMapVersion(String key) {
                        String reportMapVersion = reportService.doReturningWork(new ReturningWork<String>(){
                            public String queryMapVersion(Connection connection) throws SQLException {
                               final String sql = "select KEY_VALUE FROM CR_OBJECT_INFO WHERE object_type = ? and object_id = ? and KEY_CODE = ?";
                               final Object[] params = { ObjectTypeConstants.CR_REPORT_VERSION.getOjectType(), key, "MAP_VERSION" };
                               JdbcResult result = new JdbcHelper().jdbcQuery(connection, sql, params);
                               try {
                                   if (result.getRows().next()) {
                                       String val = result.getString(1);
                                       // A stored but empty value becomes "0", so it compares
                                       // unequal to any non-"0" template version and triggers a
                                       // sync.
                                       return StringUtils.isEmpty(val) ? "0" : val;
                                   }                                   
                               } finally {
                                   try {
                                       result.close();
                                   } catch (IOException e) {                    
                                   }
                               }                               
                               // With no stored row, the template's own version is returned, so
                               // the report counts as current and is only synced when force is
                               // set.
                               return freshVersion.mapVersion;
                            }       
                            @Override
                            public String execute(Connection connection) throws SQLException {
                                return queryMapVersion(connection);
                            }});
                        return reportMapVersion;
                    }

                    @Override
                    public String apply(String key) {
                        return loadMapVersion(key);
                    }});
                // With force, the sync runs even when both versions are equal.
                if (StringUtils.equals(version.mapVersion, reportMapVersion) == false || force) {
                    //同步过滤页面节点
                    boolean changed = syncPageFiles(report,reportMapVersion,version.mapVersion);
                    if (changed) {
                        // Update-then-insert: the existing MAP_VERSION row is overwritten if
                        // present, otherwise a new row is inserted; true means one of them touched
                        // a row.
                        boolean suss = reportService.doReturningWork(new ReturningWork<Boolean>(){
                            public Boolean updateOrInsertMapVersion(Connection connection) throws SQLException {
                                //update
                                int rt = JdbcUtils.executeUpdate(connection, updateVersionSql, 
                                        Arrays.asList(new Object[]{freshVersion.mapVersion,ObjectTypeConstants.CR_REPORT_VERSION.getOjectType(),reportId,"MAP_VERSION"}));
                                if (rt != 0)
                                    return true;
                                rt = JdbcUtils.executeUpdate(connection, insertVersionSql, 
                                        Arrays.asList(new Object[]{IdBuilder.nextSystemId(),0,ObjectTypeConstants.CR_REPORT_VERSION.getOjectType(),reportId,"MAP_VERSION",freshVersion.mapVersion}));
                                if (rt != 0)
                                    return true;                                
                                return false;
                            }
                            @Override
                            public Boolean execute(Connection connection) throws SQLException {                                
                                return updateOrInsertMapVersion(connection);
                            }});
                        // The cache is refreshed only after a successful write; otherwise the old
                        // value stays cached and the next call syncs again.
                        if(suss) {
                            reportMapVersionCache.put(reportId, version.mapVersion);
                        }
                        // Returns true once files were changed, whether or not the version row was
                        // written.
                        return true;
                    }
                }
            }
        }        
        return false;
    }

    /**
     * 按模板页面布局重新分配报告各页面的节点
     * @param report
     * @param reportMapVersion
     * @param dtsMapVersion
     */
    private boolean syncPageFiles(final CrReport report,String reportMapVersion, String dtsMapVersion) {
        // Returns false when Normal.page is missing or any exception occurs, which is printed.
        // Returns true after either finding every page already current or saving the redistributed
        // pages.
        try {
            String dataPath = report.getDataPath(0);
            String templatePath = report.getTemplatePath(0);
            String path = null;
            path = Path.combine(templatePath, "Normal.page");
            File file = new File(path);
            // Without Normal.page, no file is read, copied or written.
            if (file.exists()) {
                String html = FileUtils.readFileToString(new File(path), CLRString.UTF8);
                // Maps each template page name to the set of tag names that belong on that page.
                HtmlPageTags pageTags = (HtmlPageTags)JSonHelper.parseWithJackson(html,HtmlPageTags.class);
                //读取模板上已经设置的页面文件名,如果模板没设置就读取原有文件
                Map<String,File> fileMap = new HashMap<String,File>();
                List<File> files = new ArrayList<File>();
                // For report version "2" this reads "Normal.pageinfo.2". Listed pages whose JSON
                // file is missing from the data folder are skipped.
                String pageInfoFilePath = Path.combine(templatePath, "Normal.pageinfo." + reportMapVersion);
                File pageFileList = null;
                path = null;
                if (new File(pageInfoFilePath).exists()) {
                    html = FileUtils.readFileToString(new File(pageInfoFilePath), CLRString.UTF8);
                    HtmlPages pages = JSonHelper.fastParse(html, HtmlPages.class);
                    for (String key : pages.keySet()) {
                        path = Path.combine(dataPath, key + ".json");
                        File pageFile = new File(path);
                        if (pageFile.exists() == false) {
                            continue;
                        }
                        files.add(pageFile);
                        fileMap.put(key, pageFile);
                    }                    
                }
                else {
                    // Without a pageinfo file, every .json file in the data folder is a page,
                    // keyed by its name minus the 5-character ".json" suffix, so "p1.json" becomes
                    // "p1".
                    for (File tmpFile : new File(dataPath).listFiles()) {
                        String nm = tmpFile.getName();
                        if (nm.endsWith(".json") == false)
                            continue;
                        files.add(tmpFile);
                        fileMap.put(nm.substring(0, nm.length() - 5), tmpFile);
                    }
                }
                //将页面文件copy到备份目录中以供对比
                File fileList = new File(dataPath, "him." + reportMapVersion); 
                // The backup folder is "him.<report version>" inside the data folder;
                // copyFileToDirectory overwrites earlier copies, so a repeated sync at the same
                // version keeps only the latest copies.
                if (fileList.exists() == false) {
                    fileList.mkdirs();
                }
                // If the folder could not be created, the copy is skipped and the sync still goes
                // on.
                if (fileList.exists()) {
                    for (File fileItem : files) {
                        FileUtils.copyFileToDirectory(fileItem, fileList,true);                        
                    }                    
                }
                //如果所有页面的 mapVersion已经与模板一致或页面已无节点，返回true
                boolean all = true;
                Map<String,ValueDocument> pages = new HashMap<String,ValueDocument>();
                for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                    File pageFile = entry.getValue();
                    ValueDocument doc = ValueDocument.fromJsonFile(report.createPasswdToken(), pageFile.getAbsolutePath());
                    pages.put(entry.getKey(), doc);
                    String mapVersion = doc.getMapVersion();
                    // A mismatched page with no top controls is stamped with the template version
                    // and saved at once, so it does not stop the early return.
                    if(StringUtils.equals(mapVersion, dtsMapVersion) == false) {//不一致
                        List<HtmlControl> controls = doc.getTopControls();
                        if (controls.isEmpty() == false) {//有多余节点
                            all = false;
                        } else {//若文档已经不存在节点，更新文档上的模板版本为最新版本
                            doc.setMapVersion(dtsMapVersion);
                            doc.save(Path.combine(dataPath, entry.getKey() + ".json"));
                        }
                    }
                }  
                // Nothing is redistributed and nothing more is saved; the caller still records the
                // template version for the report.
                if (all)
                    return true;
                //按模板页面标签重新分配节点
                for (Map.Entry<String, Set<String>> entry : pageTags.entrySet()) {
                    String pageName = entry.getKey();
                    ValueDocument doc = pages.get(pageName);
                    if (doc == null) {
                        doc = ValueDocument.fromJson(report.createPasswdToken(), "{}");
                        pages.put(pageName,doc);
                    }
                    // Every template page is stamped with the template version, even if it
                    // receives no controls.
                    doc.setMapVersion(dtsMapVersion);
                    Set<String> templateTags = entry.getValue();
                    // New ids continue from the target page's highest id, so moved controls never
                    // clash with ids it already has.
                    int maxID = doc.getMaxId();                    
                    for (String tag : templateTags) {
                        if (doc.getContentControlFromName(tag) != null) {
                            continue;
                        }
                        for(ValueDocument otherDoc : pages.values()) {
                            if( otherDoc == doc)
                                continue;
                            if( otherDoc.containsControl(tag)) {
                                // Each matching control is detached from its element tree and from
                                // the other page's index, then renumbered and added to the target
                                // page.
                                for(HtmlControl cont : otherDoc.getContentControlsFromName(tag)) {
                                    cont.remove();
                                    otherDoc.removeControl(cont);
                                    maxID = addControlWithIds(doc, cont, maxID);
                                    log.info(String.format("[%s] 重分配[%s] Page[%s] Ver[%s]", report.getId(),cont.getTag(),pageName,dtsMapVersion));
                                }
                            }
                        }
                    }
                }
                
                // Every loaded or newly created page is written back as <name>.json, including
                // pages that the template does not list.
                for (Map.Entry<String, ValueDocument> entry : pages.entrySet()) {
                    ValueDocument doc = entry.getValue();                    
                    doc.save(Path.combine(dataPath, entry.getKey() + ".json"));
                    log.info(String.format("[%s] 保存[%s]", report.getId(), entry.getKey()));
                }
                return true;
            }            
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }
    
    /**
     * Renumbers before adding, so the target document indexes the control under its new ids.
     * Example: maxId 10 and a control with two childless children gives ids 11, 12 and 13 and
     * returns 13.
     */
    private int addControlWithIds(ValueDocument doc, HtmlControl control, int maxId) {
        maxId =assignControlIds(control, maxId);
        addControlTree(doc, control);        
        return maxId;
    }

    /**
     * Registers the control and then its descendants depth-first; the child list is copied so that
     * registering cannot disturb the loop.
     */
    private void addControlTree(ValueDocument doc, HtmlControl control) {
        doc.addControl(control);
        if (control.hasChildren()) {
            for(HtmlControl child : new ArrayList<HtmlControl>(control.getChildren())) {
                addControlTree(doc, child);
            }
            return;
        }
    }
    
    /**
     * Numbers the subtree in pre-order, starting at maxId + 1, and points each child's parent id
     * at its parent's new id; returns the last id used.
     */
    private int assignControlIds(HtmlControl control, int maxId){
        maxId++;
        control.setId(Integer.toString(maxId));
        if (control.hasChildren()) {
            for(HtmlControl child : control.getChildren()) {
                maxId = assignControlIds(child, maxId);
                child.setParentId(control.getId());
            }
            return maxId;
        }
        return maxId;
    }

    /**
     * Only WordTemplate clears anything, and then both caches are cleared in full.
     */
    @Override
    public void clearCache(CacheType cacheType) {
        if (supportObjectInfo && cacheType == CacheType.WordTemplate) {
            versionCache.invalidateAll();
            reportMapVersionCache.invalidateAll();
        }
    }

    /**
     * Only the named template's version is dropped, but all report map versions are cleared, since
     * those entries are keyed by report id rather than template.
     */
    @Override
    public void clearCache(CacheType cacheType, String code) {
        if (supportObjectInfo && cacheType == CacheType.WordTemplate && code != null) {
            versionCache.invalidate(code);
            reportMapVersionCache.invalidateAll();
        }
    }

    /**
     * Returns null when object info is unsupported; otherwise the template's MAP_VERSION, which is
     * null if no such row exists.
     */
    @Override
    public String getMapVersion(String templateId) {
        if(versionCache != null && supportObjectInfo) {
            Version version = versionCache.getIfPresent(templateId);
            if(version == null)
                version = loadVersion(templateId);
            if(version != null) {
                return version.mapVersion;
            }            
        }
        return null;
    }
}
