/*
 * Runs the report server: it wires the services set on it into queue processors, a template
 * installer and optional file channels, and main starts it from a Spring context. initializeServer
 * registers monitors and the validate and query processors, then registerProcessors builds HTML
 * report, post, direct and data-init processors in counts read from startup parameters. HTML
 * processors receive every service by setter, while direct and data-init processors share one
 * lazily built ServiceHolder. Setters need to run before initializeServer and before the first
 * getServiceHolder call, because both copy the field values as they are at that moment. The inner
 * factory supplies pooled import processors that point back to this server.
 */
package net.obsavex.cloud.server;

import java.io.IOException;
import java.util.List;

import net.obsavex.cloud.direct.channel.AbstractMultipleClientChannel;
import net.obsavex.cloud.direct.clients.common.DirectProxyProcessorImpl;
import net.obsavex.cloud.html.data.CommonInputProcessor;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RedisCacheService;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrReportTypeServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.FileTypeServiceI;
import net.obsavex.cloud.word.service.report.ReportDirectServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.service.report.impl.HtmlReportDataInitProcessor;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;
import net.obsavex.cloud.word.template.CloudTemplateInstallerImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;
import org.xbrl.word.common.BasePooledProcessorFactory;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.common.processor.PooledProcessor;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.server.processor.WordQueryProcessor;
import org.xbrl.word.server.processor.WordValidateProcessor;

import system.io.Console;

public class WordReportServer extends WordServerBase {
    /**
     * Created fresh in each initializeServer call and handed to the repository, which uses it to
     * install templates.
     */
    private CloudTemplateInstallerImpl templateInstaller;
    /**
     * Fallback processor, built only when no running HTML report processor is registered and then
     * reused on every later lookup.
     */
    private HtmlReportProcessor htmlReportProcessor;
    private WordService wordService;
    private SessionFactory sessionFactory;
    private TemplateServiceI templateService;
    private TemplateOutlineServiceI templateOutlineService;
    private CrReportTypeServiceI reportTypeService;
    private TemplatePageServiceI templatePageService;
    private TemplateControlServiceI templateControlService;
    private ApplicationContext applicationContext;
    private SystemService systemService;
    private RedisCacheService redisCacheService;
    private RedisTemplate<String, String> redisTemplate;
    private RestTemplate restTemplate;
    private RedisTemplate<String, Object> objRedisTemplate;
    /**
     * Built on the first getServiceHolder call; setters called afterwards change this server's
     * fields but not the holder's copies.
     */
    private ServiceHolder serviceHolder;
    @Autowired
    private CrReportScheduleServiceI scheduleService;
    private CrCompanyServiceI companyService;
    private CrCompanyInfoServiceI companyInfoService;
    private CrReportPermServiceI crReportPermService;
    private FileTypeServiceI neeqFileTypeService;
    private CrDbServiceI dbService;
    private IdentifierService identifierService;
    private CrReportServiceI reportService;
    private CrPageStatusServiceI crPageStatusService;
    /**
     * With required = false this field stays null when no matching bean exists, and that null is
     * passed on to every processor and the holder.
     */
    @Autowired(required = false)
    private ReportPageServiceI pageService;
    
    private ReportDirectServiceI directService;
    private CrRuleValueServiceI ruleValueService;
    
    private RuleLevelService ruleLevelService;

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public TemplateServiceI getTemplateService() {
        return templateService;
    }

    public void setTemplateService(TemplateServiceI templateService) {
        this.templateService = templateService;
    }

    public TemplateOutlineServiceI getTemplateOutlineService() {
        return templateOutlineService;
    }

    public void setTemplateOutlineService(TemplateOutlineServiceI templateOutlineService) {
        this.templateOutlineService = templateOutlineService;
    }

    public TemplateControlServiceI getTemplateControlService() {
        return templateControlService;
    }

    public void setTemplateControlService(TemplateControlServiceI templateControlService) {
        this.templateControlService = templateControlService;
    }

    public CrReportTypeServiceI getReportTypeService() {
        return reportTypeService;
    }

    public void setReportTypeService(CrReportTypeServiceI reportTypeService) {
        this.reportTypeService = reportTypeService;
    }

    /**
     * Takes its parameters from loadDefaultStartupParams instead of an argument, so the counts
     * read in registerProcessors come from that default source.
     */
    public WordReportServer() {
        super(loadDefaultStartupParams());
    }    

    public WordReportServer(StartupParams params) {
        super(params);
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public SystemService getSystemService() {
        return systemService;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public RedisCacheService getRedisCacheService() {
        return redisCacheService;
    }

    public void setRedisCacheService(RedisCacheService redisCacheService) {
        this.redisCacheService = redisCacheService;
    }

    @Override
    public void initializeServer() throws ServerException {
        // Each monitor is registered only when its service was set; a missing service is skipped
        // quietly instead of failing startup.
        if (systemService != null)
            this.registerMoniter(systemService);
        if (this.redisCacheService != null) {
            this.registerMoniter(this.redisCacheService);
        }
        registerProcessor(WordValidateProcessor.class);
        registerQueryProcessor(WordQueryProcessor.class);

        // Queue processors are registered before the template installer is built, so
        // getHtmlReportProcessor below can find one of them if it is already running instead of
        // falling back.
        registerProcessors();

        // Import requests go through the pooled factory defined at the bottom of this class.
        super.setPooledProcessorFactory(new ImportProcessorFactory());

        templateInstaller = new CloudTemplateInstallerImpl();
        templateInstaller.setApplicatonContext(this.applicationContext);
        templateInstaller.setTemplateService(this.templateService);
        templateInstaller.setTemplateOutlineService(templateOutlineService);
        templateInstaller.setTemplatePageService(templatePageService);
        templateInstaller.setReportTypeService(reportTypeService);
        templateInstaller.setTemplateControlService(this.templateControlService);
        templateInstaller.setHtmlReportProcessor(this.getHtmlReportProcessor());
        this.getRepository().setTemplateInstaller(this.templateInstaller);

        // "|"-separated list of channel class names to register as async IO processors
        String fileChannel = SystemConfig.getInstance().getString("direct.file.channel");
        // An empty or missing setting ends initialization here; everything above is already in
        // place, so only the file channels are skipped.
        if (StringUtils.isEmpty(fileChannel)) {
            return;
        }
        // Commons split drops empty tokens, so "a.X||b.Y" yields two class names; the isEmpty
        // check below only guards what split would already remove.
        String[] channels = StringUtils.split(fileChannel, "|");
        for (String clazz : channels) {
            if (StringUtils.isEmpty(clazz)) {
                continue;
            }
            try {
                // Each class is loaded and instantiated once with its no-arg constructor, only to
                // read its channel type; the class itself is what gets registered. Any failure
                // (class not found, wrong type, no usable constructor) is printed and that entry
                // is skipped while the remaining names are still tried.
                Class cls = Class.forName(clazz);
                AbstractMultipleClientChannel channel = (AbstractMultipleClientChannel) cls.newInstance();
                this.registerAsyncIOProcessor(channel.getChannelType(), cls);
            } catch (Throwable e) {
                System.err.println("config error: direct.file.channel = " + clazz);
                e.printStackTrace();
            }
        }
    }

    public RedisTemplate<String, String> getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Each count comes from startup parameters with a default. With defaults only, that is 1 HTML
     * processor and 1 data-init processor, with no post or direct processors, so two queue
     * processors in all.
     */
    private void registerProcessors() throws ServerException {
        int htmlCount = this.getStartupParams().getInt32("html.process.count", 1);
        for (int i = 0; i < htmlCount; i++) {
            // Indexes run 0 to htmlCount - 1; the false flag marks these as main, not post,
            // processors.
            this.registerRedisProcessor(createHtmlReportProcessor(i, false));
        }

        int postCount = this.getStartupParams().getInt32("html.post.process.count", 0);
        for (int i = 0; i < postCount; i++) {
            // Post processors reuse the same index range as the main ones and differ only by the
            // true flag, so an index alone does not identify a processor.
            this.registerRedisPostProcessor(createHtmlReportProcessor(i, true));
        }

        int directCount = this.getStartupParams().getInt32("html.direct.process.count", 0);
        for (int i = 0; i < directCount; i++) {
            // Direct processors are registered in the post list as well, each given its index and
            // the total count.
            this.registerRedisPostProcessor(createDirectProcessor(i, directCount));
        }
        int initCount = this.getStartupParams().getInt32("report.init.process.count", 1);
        for (int i = 0; i < initCount; i++) {
            // Data-init processors go into the main list, also with index and total count.
            this.registerRedisProcessor(htmlReportDataInitProcessor(i, initCount));
        }
    }

    public RedisTemplate<String, Object> getObjRedisTemplate() {
        return objRedisTemplate;
    }

    public void setObjRedisTemplate(RedisTemplate<String, Object> objRedisTemplate) {
        this.objRedisTemplate = objRedisTemplate;
    }

    /**
     * Searches the post list from its last entry to its first, then the main list the same way,
     * and returns the first HtmlReportProcessor that is running. If post entries p0 and p1 both
     * run, p1 is returned; if none run in either list, the cached fallback is used.
     */
    public HtmlReportProcessor getHtmlReportProcessor() {
        List<RedisProcessor> postProcessors = this.getRedisPostProcessors();
        if (postProcessors != null && postProcessors.size() > 0) {
            for (int i = postProcessors.size() - 1; i > -1; i--) {
                RedisProcessor processor = postProcessors.get(i);
                if (processor.isRunning() && processor instanceof HtmlReportProcessor) {
                    return (HtmlReportProcessor) processor;
                }
            }
        }
        List<RedisProcessor> processors = this.getRedisProcessors();
        if (processors != null && processors.size() > 0) {
            for (int i = processors.size() - 1; i > -1; i--) {
                RedisProcessor processor = processors.get(i);
                if (processor.isRunning() && processor instanceof HtmlReportProcessor) {
                    return (HtmlReportProcessor) processor;
                }
            }
        }
        if (this.htmlReportProcessor == null) {
            // Index 9999 keeps the fallback apart from the registered processors, which are
            // numbered from 0. It is never registered, only created once and cached.
            this.htmlReportProcessor = this.createHtmlReportProcessor(9999, false);
        }
        return this.htmlReportProcessor;
    }

    /**
     * Copies the current value of each service field into the new processor, so a service set
     * after this call never reaches it, and a field that is still null is passed on as null.
     */
    public HtmlReportProcessor createHtmlReportProcessor(int index, boolean post) {
        HtmlReportProcessor processor = new HtmlReportProcessor(index, post);
        processor.setSessionFactory(sessionFactory);
        processor.setRedisTemplate(redisTemplate);
        processor.setRestTemplate(restTemplate);
        processor.setCompanyService(companyService);
        processor.setTemplateService(templateService);
        processor.setTemplatePageService(templatePageService);
        processor.setCrPageStatusService(crPageStatusService);
        processor.setCrReportPermService(crReportPermService);
        processor.setNeeqFileTypeService(neeqFileTypeService);
        processor.setCompanyInfoService(companyInfoService);
        processor.setDbService(this.dbService);
        processor.setIdentifierService(identifierService);
        processor.setReportService(this.reportService);
        processor.setPageService(this.pageService);
        processor.setDirectService(this.directService);
        processor.setRuleValueService(this.ruleValueService);
        processor.setScheduleService(scheduleService);
        processor.setTemplateOutlineService(templateOutlineService);
        processor.setSystemService(systemService);
        processor.setRuleLevelService(ruleLevelService);
        return processor;
    }
    
    /**
     * Every direct processor receives the same shared holder instead of its own set of services.
     */
    public DirectProxyProcessorImpl createDirectProcessor(int index, int count) {
        DirectProxyProcessorImpl proxy = new DirectProxyProcessorImpl(index, count);
        proxy.setServiceHolder(this.getServiceHolder());
        return proxy;
    }
    
    /**
     * Besides the shared holder, each data-init processor gets the report service, the session
     * factory and the object-valued Redis template, not the string template the HTML processors
     * use.
     */
    public HtmlReportDataInitProcessor htmlReportDataInitProcessor(int index, int count) {
    	HtmlReportDataInitProcessor processor = new HtmlReportDataInitProcessor(index, count);
    	processor.setServiceHolder(this.getServiceHolder());
		processor.setReportServiceI(reportService);
        processor.setSessionFactory(sessionFactory);
		processor.setRedisTemplate(getObjRedisTemplate());
		return processor;
    }

    /**
     * Not synchronized: two threads calling this for the first time at once could each build a
     * holder, and the second one stored wins.
     */
    public ServiceHolder getServiceHolder() {
        if (this.serviceHolder == null) {
            this.serviceHolder = createServiceHolder();
        }
        return serviceHolder;
    }

    /**
     * Fills the holder from this server's fields as they are now; template, permission,
     * page-status, file-type and direct services are not part of the holder.
     */
    private ServiceHolder createServiceHolder() {
        ServiceHolder sh = new ServiceHolder();
        sh.setSessionFactory(sessionFactory);
        sh.setRedisTemplate(redisTemplate);
        sh.setCompanyService(companyService);
        sh.setCompanyInfoService(companyInfoService);
        sh.setDbService(dbService);
        sh.setIdentifierService(identifierService);
        sh.setReportService(this.reportService);
        sh.setPageService(this.pageService);
        sh.setRuleValueService(this.ruleValueService);
        sh.setScheduleService(scheduleService);
        sh.setSystemService(systemService);
        sh.setRuleLevelService(ruleLevelService);
        // Taken through the getter, so it is null unless setWordService ran before the holder was
        // first built.
        sh.setWordService(this.getWordService());
        // The server itself serves as the holder's server context.
        sh.setServerContext(this);
        return sh;
    }

    public CrReportScheduleServiceI getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(CrReportScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    public CrCompanyServiceI getCompanyService() {
        return companyService;
    }

    public void setCompanyService(CrCompanyServiceI companyService) {
        this.companyService = companyService;
    }

    public CrDbServiceI getDbService() {
        return dbService;
    }

    public void setDbService(CrDbServiceI dbService) {
        this.dbService = dbService;
    }

    public IdentifierService getIdentifierService() {
        return identifierService;
    }

    public void setIdentifierService(IdentifierService identifierService) {
        this.identifierService = identifierService;
    }

    public CrReportServiceI getReportService() {
        return reportService;
    }

    public void setReportService(CrReportServiceI reportService) {
        this.reportService = reportService;
    }

    public ReportPageServiceI getPageService() {
        return pageService;
    }

    public void setPageService(ReportPageServiceI pageService) {
        this.pageService = pageService;
    }

    public CrRuleValueServiceI getRuleValueService() {
        return ruleValueService;
    }

    public void setRuleValueService(CrRuleValueServiceI ruleValueService) {
        this.ruleValueService = ruleValueService;
    }

    public CrCompanyInfoServiceI getCompanyInfoService() {
        return companyInfoService;
    }

    public void setCompanyInfoService(CrCompanyInfoServiceI companyInfoService) {
        this.companyInfoService = companyInfoService;
    }

    public CrReportPermServiceI getCrReportPermService() {
        return crReportPermService;
    }

    public void setCrReportPermService(CrReportPermServiceI crReportPermService) {
        this.crReportPermService = crReportPermService;
    }

    public FileTypeServiceI getNeeqFileTypeService() {
        return neeqFileTypeService;
    }

    public void setNeeqFileTypeService(FileTypeServiceI neeqFileTypeService) {
        this.neeqFileTypeService = neeqFileTypeService;
    }

    public CrPageStatusServiceI getCrPageStatusService() {
        return crPageStatusService;
    }

    public void setCrPageStatusService(CrPageStatusServiceI crPageStatusService) {
        this.crPageStatusService = crPageStatusService;
    }

    public RuleLevelService getRuleLevelService() {
        return ruleLevelService;
    }

    public void setRuleLevelService(RuleLevelService ruleLevelService) {
        this.ruleLevelService = ruleLevelService;
    }

    @Override
    protected int getRequestChannel(WordRequest req) {
        // Every request is given the same channel value, whatever the request contains.
        return 5;
    }
    
    private static final Logger logger = Logger.getLogger(WordReportServer.class);

    /**
     * Runs until a line reading exit or quit in any letter case is typed, then closes the server.
     * The server needs its services (database, Redis, report services): the root Spring context
     * (applicationContext.xml) creates WordService, which builds, wires and starts the server, and
     * closing that context closes the server.
     */
    public static void main(String[] args) throws IOException,
            InterruptedException, ServerException {
        // Loading the context builds every bean it defines, so the server is created and running
        // before the prompt below is shown.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        // The hook closes the context when the JVM shuts down by other means, such as a signal, so
        // the server is closed even without an exit command.
        context.registerShutdownHook();

        String line = null;
        Console.WriteLine("Enter exit or quit to stop.");
        while (true) {
            line = Console.readLine();
            if (line == null) {
                // No console input: keep serving until the JVM is stopped; the shutdown hook closes the context.
                Thread.currentThread().join();
            }
            // Any other line, including an empty one, is ignored and the loop waits for the next
            // line.
            if ("exit".equalsIgnoreCase(line)
                    || "quit".equalsIgnoreCase(line)) {
                break;
            }
        }

        // Reached only after exit or quit; closing the context shuts down its beans, including the
        // server.
        context.close();
    }

    public TemplatePageServiceI getTemplatePageService() {
        return templatePageService;
    }

    public void setTemplatePageService(TemplatePageServiceI templatePageService) {
        this.templatePageService = templatePageService;
    }

    public ReportDirectServiceI getDirectService() {
        return directService;
    }

    public void setDirectService(ReportDirectServiceI directIoService) {
        this.directService = directIoService;
    }

    /**
     * Builds a new CommonInputProcessor only for ImportFile and returns null for any other process
     * type, linking each processor back to the enclosing server as its context.
     */
    class ImportProcessorFactory extends BasePooledProcessorFactory {
        @Override
        public PooledProcessor create(ProcessType key) throws Exception {
            if (key == ProcessType.ImportFile) {
                CommonInputProcessor processor = new CommonInputProcessor();
                processor.setServerContext(WordReportServer.this);
                return processor;
            }

            return null;
        }
    }

    public WordService getWordService() {
        return wordService;
    }

    public void setWordService(WordService wordService) {
        this.wordService = wordService;
    }
}
