/*
 * Reads the publish configuration XML at configPath, parses it into a PublishConfig and syncs four
 * kinds of database records from it: DTS entries, Word templates, XBRL-to-DB configs and config
 * sets. Each loader finds an existing record by id or a fallback key, or creates one, copies the
 * fields over and saves it. An attachment path is resolved against configPath, and its bytes
 * become the record's content. After every saved record, a dictionary entry named after its table
 * is stamped with the current time. The XBRL loader must run before the set loader, because the
 * sets link to configs through the database ids that the XBRL loader records.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.Xdb2ConfigInfo;
import net.obsavex.cloud.word.model.xdb.Xdb2ConfigSet;
import net.obsavex.cloud.word.model.xdb.XdbDtsInfo;
import net.obsavex.cloud.word.model.xdb.XdbWordTemplate;
import net.obsavex.cloud.word.service.ConfigInfoService;
import net.obsavex.cloud.word.service.ConfigSetServiceI;
import net.obsavex.cloud.word.service.DictUpdateService;
import net.obsavex.cloud.word.service.DtsInfoServiceI;
import net.obsavex.cloud.word.service.PublishConfigService;
import net.obsavex.cloud.word.service.WordTemplateServiceI;
import net.obsavex.cloud.word.util.ResourceResolver;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.util.config.DtsConfigInfo;
import org.xbrl.word.common.util.config.PublishConfig;
import org.xbrl.word.common.util.config.WordTemplatesInfo;
import org.xbrl.word.common.util.config.Xbrl2dbConfigInfo;
import org.xbrl.word.common.util.config.Xbrl2dbSetConfigInfo;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.xml.XmlUrlResolver;

@Service
public class PublishConfigServiceImpl implements PublishConfigService {

    private static final Logger log = LoggerFactory.getLogger(PublishConfigServiceImpl.class);
    /**
     * Location of the publish XML, defaulting to /online/sse-config.xml. It is also passed to
     * URI.create as the base for resolving every attachment, so it must be a valid URI string.
     */
    @Value("${publishConfig.path:/online/sse-config.xml}")
    private String configPath;

    @Autowired
    private DtsInfoServiceI dtsInfoService;
    
    @Autowired
    private WordTemplateServiceI wordTemplateService;
    
	@Autowired
	private ConfigInfoService configInfoService;

	@Autowired
	private ConfigSetServiceI configSetService;
	
	@Autowired
	private DictUpdateService dictUpdateService;
	/**
	 * Returns false if the config stream cannot be opened, if parsing fails, or if the set loader
	 * throws. The other three loaders catch and log their own exceptions, so their failures still
	 * yield true.
	 */
	@Override
    public boolean updatePublishConfig() {
        boolean isSuccess = false;
        log.info("publishConfig.path: {}", configPath);
        final InputStream readStream = ResourceResolver.getInstance().resolveAsStream(configPath);
        if (readStream != null) {
            try {
                final XdmDocument doc = new XdmDocument();
                doc.load(readStream);
                final PublishConfig config = new PublishConfig();
                config.load(doc);
                // 加载dts
                loadDtsConfigs(config.getDtsList());
                // 加载word模板
                loadWordTemplates(config.getWordList());        
                // 加载XBRL
                loadXbrlConfigs(config.getXbrlList(), config);
                // 加载XBRL配置集
                loadXbrlSetConfigs(config.getXbrlSetList(), config);
                isSuccess = true;
            } catch (Exception e) {
                log.error("problem during updatePublishConfig {}", e);
                isSuccess = false;
            } finally {
                try {
                    // Runs on success and on failure, so the stream opened above is closed in both
                    // cases.
                    readStream.close();
                } catch (IOException e) {
                    log.error("problem during updatePublishConfig {}", e);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Entries without a name or updateTime are skipped. A record is looked up by template id, then
     * by template key (the entry's name). An existing record is overwritten only when the
     * published time is strictly later than its stored modifyDate, or when it has none. One try
     * wraps the whole loop, so any exception, such as an unparsable time, stops all remaining
     * entries.
     */
    private void loadWordTemplates(List<WordTemplatesInfo> wordList) {
        try {
            for (WordTemplatesInfo cfg : wordList) {
                String updateTime = cfg.getUpdateTime();
                String deviceId = cfg.getName();
                String id = cfg.getId();
                if (StringUtils.isEmpty(deviceId) || StringUtils.isEmpty(updateTime)) {
                    continue;
                }
                SimpleDateFormat dateFormat = null;
                // The format is chosen by length: a 10-character value in the yyyy-MM-dd form
                // parses as date only, and anything longer must also carry HH:mm:ss.
                if (updateTime.length() > 10) {
                	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else{
                	dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                Date publishDate = dateFormat.parse(updateTime);

                XdbWordTemplate wordTemplate = null;
                //1. 如果模板存在，且发布时间之后, 更新模板          
                List<XdbWordTemplate> findval = wordTemplateService.findBytemplateId(id);
                if (findval == null || findval.isEmpty()) {
                    findval = wordTemplateService.findByTemplateKey(deviceId);
                }
                if (findval != null && !findval.isEmpty()) {
                	XdbWordTemplate info = findval.get(0);
                    Date dbDate = info.getModifyDate();  
                    // Equal timestamps count as already published, so re-running the same file
                    // leaves the record untouched.
                    if (dbDate == null || publishDate.after(dbDate)) {
                        wordTemplate = info;
                    }
                    else {
                        continue;
                    }
                }

                //2. 模板不存在，创建
                if (wordTemplate == null) {
                    wordTemplate = new XdbWordTemplate();
                    // Only a new record takes the config id; a found record keeps its own id even
                    // if it was found by key.
                    wordTemplate.setTemplateId(cfg.getId());
                }
                wordTemplate.setTemplateDesc(cfg.getDescription());
                wordTemplate.setTemplateKey(cfg.getName());
                wordTemplate.setVersionDate(cfg.getVersion());
                wordTemplate.setModifyDate(publishDate);
                
                String attachment = cfg.getAttachment();
                if (!StringUtils.isEmpty(attachment)) {
                    XmlUrlResolver resolver = new XmlUrlResolver();
                    // A relative attachment is resolved against the config file's location, so it
                    // sits beside the publish XML.
                    URI resolveUri = resolver.resolveUri(URI.create(configPath), attachment);
                    InputStream is = ResourceResolver.getInstance().resolveAsStream(resolveUri.toString());
                    if(is != null){
						try {
							byte[] bt = IOHelper.toBytes(is);
	                       // An empty or unreadable attachment leaves any existing template
	                       // content in place, rather than clearing it.
	                       if(bt.length > 0) wordTemplate.setTemplateContent(bt);
						} catch (Exception e) {
							log.error("problem during loadWord {}", e);
						}finally {
			                try {
			                    if(is != null)
								is.close();
			                } catch (IOException e) {
			                    log.error("problem during loadWord {}", e);
			                }
			            }
                    }
                }
                wordTemplateService.saveOrUpdate(wordTemplate);
                // The dictionary timestamp is refreshed once per saved template, not once per run.
                dictUpdateService.saveOrUpdateDict("XDB_WORD_TEMPLATE",new Date());
            }
        } catch (Exception e) {
            log.error("problem during loadWord {}", e);
        } 
    
    }

    // 加载xbrl
    private void loadXbrlConfigs(List<Xbrl2dbConfigInfo> xbrlConfigList, PublishConfig config) {
        // Collects only the entries that pass the emptiness check, each tagged with its database
        // id, to replace the config's XBRL list.
        List<Xbrl2dbConfigInfo> newXbrlConfigList = new ArrayList<Xbrl2dbConfigInfo>();
        try {
            // Unlike the DTS and template loaders, this one matches by location URI alone and
            // never compares timestamps, so a found record is overwritten on every run.
            for (Xbrl2dbConfigInfo cfg : xbrlConfigList) {
                String updateTime = cfg.getUpdateTime();
                String locuri = cfg.getLocation();
                if (StringUtils.isEmpty(locuri) || StringUtils.isEmpty(updateTime)) {
                    continue;
                }

                Xdb2ConfigInfo dbXdb2ConfigInfo = null;
                List<Xdb2ConfigInfo> findval = configInfoService.findByConfigURI(locuri);
                if (findval != null && !findval.isEmpty()) {
                    Xdb2ConfigInfo dbXdb2ConfigInfo2 = findval.get(0);
                    dbXdb2ConfigInfo = dbXdb2ConfigInfo2;
                }else{
                	dbXdb2ConfigInfo = new Xdb2ConfigInfo();
                	// A new record takes the config id; a found record keeps its stored id, which
                	// may differ from the config id.
                	dbXdb2ConfigInfo.setId(cfg.getId());
                }

                dbXdb2ConfigInfo.setIndustryCode(cfg.getIndustryCode());
                dbXdb2ConfigInfo.setConfigDesc(cfg.getDescription());
                dbXdb2ConfigInfo.setConfigURI(cfg.getLocation());
                   
                String attachment = cfg.getAttachment();
                if (!StringUtils.isEmpty(attachment)) {
                    XmlUrlResolver resolver = new XmlUrlResolver();
                    URI resolveUri = resolver.resolveUri(URI.create(configPath), attachment);
                    InputStream is = ResourceResolver.getInstance().resolveAsStream(resolveUri.toString());
                    if(is!=null){
	                	try {
	                		byte[] bt =IOHelper.toBytes(is);
	                		if(bt.length > 0 ) dbXdb2ConfigInfo.setConfigContent(bt);
	                	} catch (Exception e) {
	                		log.error("problem during loadXbrl2db {}", e);
	    				}finally {
	    		            try {
	    		                if(is != null)
							is.close();
	    		            } catch (IOException e) {
	    		                log.error("problem during loadXbrl2db {}", e);
	    		            }
	                	}
                    }
                }
                // Records which database row this entry maps to. loadXbrlSetConfigs turns a set's
                // infoIds into these ids.
                cfg.setDbId(dbXdb2ConfigInfo.getId());
                // Skipped entries are left out of the list, so sets that refer to them find no
                // match.
                newXbrlConfigList.add(cfg);
                configInfoService.saveOrUpdate(dbXdb2ConfigInfo);
                dictUpdateService.saveOrUpdateDict("XDB2_CONFIG_INFOS",new Date()); 
            }
            // Reached only if the loop finishes; after an exception, the config keeps its original
            // list, and the set loader then works from that list.
            config.setXbrlList(newXbrlConfigList);
        } catch (Exception e) {
            log.error("problem during loadXbrl2db {}", e);
        } 
    }

    // 加载xbrl配置集
    private void loadXbrlSetConfigs(List<Xbrl2dbSetConfigInfo> xbrlSetConfigList, PublishConfig config) {
        // This list comes from loadXbrlConfigs, so its entries carry database ids. No try/catch
        // wraps this method, so any exception reaches updatePublishConfig and makes it return
        // false.
        List<Xbrl2dbConfigInfo> xbrlConfigList = config.getXbrlList();
        // Query parameter map reused across iterations, which is why it is cleared before each
        // query.
        Map<String, Object> ct = new HashMap<>();
        for (Xbrl2dbSetConfigInfo cfg : xbrlSetConfigList) {
            String updateTime = cfg.getUpdateTime();
            String description = cfg.getDescription();
            String id = cfg.getId();
            if (StringUtils.isEmpty(description) || StringUtils.isEmpty(updateTime)) {
                continue;
            }

            // Found by config-set id first, then by description. No timestamp check is made, so
            // every qualifying entry is saved again.
            Xdb2ConfigSet dbXdb2ConfigSet = null;
            List<Xdb2ConfigSet> findval = configSetService.findById(id);
            if (findval == null || findval.isEmpty()) {
                findval = configSetService.findByConfigSetDesc(description);
            }
            if (findval != null && !findval.isEmpty()) {
               Xdb2ConfigSet xdb2ConfigSet = findval.get(0);
                dbXdb2ConfigSet = xdb2ConfigSet;
            } else {
                dbXdb2ConfigSet = new Xdb2ConfigSet();
                dbXdb2ConfigSet.setConfigSetId(cfg.getId());
            }

            dbXdb2ConfigSet.setIndustryCode(cfg.getIndustryCode());
            dbXdb2ConfigSet.setReportType(cfg.getReportType());
            dbXdb2ConfigSet.setConfigSetDesc(cfg.getDescription());
            dbXdb2ConfigSet.setUseDefaultSet(cfg.getUseDefaultSet());
            dbXdb2ConfigSet.setVersionDate(cfg.getVersion());
            dbXdb2ConfigSet.setDeptCode(cfg.getDeptCode());
            
            List<String> infoIdList = cfg.getInfoIdList();
            List<String> infoUUIDList = new ArrayList<>();
            // Nested scan: for each infoId, the dbId of every XBRL entry with that id is
            // collected. For example, infoIds [a, b] with only a present in the XBRL list give one
            // database id.
            if (infoIdList != null && !infoIdList.isEmpty() && !xbrlConfigList.isEmpty()) {
                for (String infoId : infoIdList) {
                    for (Xbrl2dbConfigInfo xbrlCfg : xbrlConfigList) {
                        if (infoId.equals(xbrlCfg.getId())) {
                        	infoUUIDList.add(xbrlCfg.getDbId());
                        }
                    }
                }
                // When no infoId matches, the set's existing config links are kept unchanged, not
                // cleared.
                if (infoUUIDList.size() > 0) {
                    ct.clear();
                    ct.put("idList",infoUUIDList);
                    dbXdb2ConfigSet.getConfigList().clear();
                    // Replaces the links with the stored Xdb2ConfigInfo rows whose ids are in the
                    // collected list, using HQL with a named list parameter.
                    dbXdb2ConfigSet.getConfigList().addAll(configInfoService.find(" from Xdb2ConfigInfo where id in(:idList)",ct));
                }
            } else {
                 //没有选择配置集,则删除
                dbXdb2ConfigSet.getConfigList().clear();
            }
            configSetService.saveOrUpdate(dbXdb2ConfigSet);
            dictUpdateService.saveOrUpdateDict("XDB2_CONFIG_SETS",new Date()); 
        }
    }

    /**
     * Same flow as loadWordTemplates, keyed by DTS id and then by DTS key (the entry's name). Any
     * exception is caught and logged here, which stops the remaining DTS entries without failing
     * the run.
     */
    private void loadDtsConfigs(List<DtsConfigInfo> dtsConfigList) throws FileNotFoundException {
        try {
            for (DtsConfigInfo cfg : dtsConfigList) {
                String updateTime = cfg.getUpdateTime();
                String deviceId = cfg.getName();
                String id = cfg.getId();
                if (StringUtils.isEmpty(deviceId) || StringUtils.isEmpty(updateTime)) {
                    continue;
                }
                SimpleDateFormat dateFormat = null;
                // A value longer than 10 characters is parsed with a time of day; otherwise it is
                // parsed as date only.
                if (updateTime.length() > 10) {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                Date publishDate = dateFormat.parse(updateTime);

                XdbDtsInfo dtsInfo = null;
                List<XdbDtsInfo> findval = dtsInfoService.findById(id);
                if (findval == null || findval.isEmpty()) {
                    findval = dtsInfoService.findByDtsKey(deviceId);
                }
                if (findval != null && !findval.isEmpty()) {
                    XdbDtsInfo info = findval.get(0);
                    Date dbDate = info.getModifyDate();
                    // A record is updated only when the published time is strictly later than its
                    // stored one, or when none is stored; otherwise the entry is skipped.
                    if (dbDate == null || publishDate.after(dbDate)) {
                        dtsInfo = info;
                    } else {
                        continue;
                    }
                }
                // dts不存在，创建
                if (dtsInfo == null) {
                    dtsInfo = new XdbDtsInfo();
                    dtsInfo.setDtsId(cfg.getId());
                }
                dtsInfo.setDtsKey(cfg.getName());
                dtsInfo.setDtsDesc(cfg.getDescription());
                dtsInfo.setModifyDate(publishDate);
                dtsInfo.setVersionDate(cfg.getVersion());

                String attachment = cfg.getAttachment();
                if (!StringUtils.isEmpty(attachment)) {
                    XmlUrlResolver resolver = new XmlUrlResolver();
                    URI resolveUri = resolver.resolveUri(URI.create(configPath), attachment);
                    InputStream is = ResourceResolver.getInstance().resolveAsStream(resolveUri.toString());
                    if (is != null) {
                        try {
                            byte[] bt = IOHelper.toBytes(is);
                            // An empty attachment keeps the existing DTS content.
                            if (bt.length > 0)
                                dtsInfo.setDtsContent(bt);
                        } catch (Exception e) {
                            log.error("problem during loadDts {}", e);
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                            } catch (IOException e) {
                                log.error("problem during loadDts {}", e);
                            }
                        }
                    }
                }
                dtsInfoService.saveOrUpdate(dtsInfo);
                dictUpdateService.saveOrUpdateDict("XDB_DTS_INFO",new Date());
            }
        } catch (Exception e) {
            log.error("problem during loadDts {}", e);
        }
    }

}
