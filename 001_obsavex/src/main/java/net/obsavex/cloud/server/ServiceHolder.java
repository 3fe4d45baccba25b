/*
 * Carries the shared services a processor needs (session factory, Redis template, company, report,
 * rule and page services, and the server context) as plain get and set pairs. The server builds
 * one instance lazily and hands that same object to each direct and data-init processor, so they
 * all hold the same references. Fields keep whatever was last set, and nothing is checked for
 * null. Beyond storage, the holder makes Redis locks from its stored template and reports a fixed
 * process type.
 */
package net.obsavex.cloud.server;

import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.processor.ProcessType;

/**
 * Bundle of shared services handed to processors that take a single holder instead of one setter
 * per service. WordReportServer fills every field.
 */
public class ServiceHolder {
    /**
     * Set to the WordReportServer itself in createServiceHolder, so holders give processors a
     * route back to the running server.
     */
    private ServerContext serverContext;
    private SessionFactory sessionFactory;
    private RedisTemplate<String, String> redisTemplate;
    private WordService wordService;
    
    /**
     * Field injection only happens if Spring manages this object; an instance made with new, as in
     * createServiceHolder, gets this value only through setRuleValueService.
     */
    @Autowired
    private CrRuleValueServiceI ruleValueService;
    
    private RuleLevelService ruleLevelService;
    
    private CrCompanyServiceI companyService;

    private CrCompanyInfoServiceI companyInfoService;

    private SystemService systemService;

    private CrReportScheduleServiceI scheduleService;
    private CrReportServiceI reportService;
    private ReportPageServiceI pageService;
    private CrDbServiceI dbService;
    private IdentifierService identifierService;

    public RedisTemplate<String, String> getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Builds a new lock on every call from the lock name, the template's connection factory and
     * the current System.nanoTime() value. setRedisTemplate must have been called first; otherwise
     * redisTemplate is null and this throws NullPointerException.
     */
    public RedisLock getRedisLock(String lockName) {
        return new RedisLock(lockName, redisTemplate.getConnectionFactory(), System.nanoTime());
    }

    public RuleLevelService getRuleLevelService() {
        return ruleLevelService;
    }

    public void setRuleLevelService(RuleLevelService ruleLevelService) {
        this.ruleLevelService = ruleLevelService;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Always returns HtmlValidate whatever the holder is used for; there is no setter, so callers
     * cannot change it.
     */
    public ProcessType getProcessType() {
        return ProcessType.HtmlValidate;
    }

    public void setServerContext(ServerContext context) {
        this.serverContext = context;
    }

    public ServerContext getServerContext() {
        return this.serverContext;
    }

    public SystemService getSystemService() {
        return systemService;
    }

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public CrCompanyInfoServiceI getCompanyInfoService() {
        return companyInfoService;
    }

    public void setCompanyInfoService(CrCompanyInfoServiceI companyInfoService) {
        this.companyInfoService = companyInfoService;
    }

    public CrRuleValueServiceI getRuleValueService() {
        return ruleValueService;
    }

    public void setRuleValueService(CrRuleValueServiceI ruleValueService) {
        this.ruleValueService = ruleValueService;
    }

    public CrCompanyServiceI getCompanyService() {
        return companyService;
    }

    public void setCompanyService(CrCompanyServiceI companyService) {
        this.companyService = companyService;
    }

    public CrReportScheduleServiceI getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(CrReportScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    public CrReportServiceI getReportService() {
        return reportService;
    }

    public void setReportService(CrReportServiceI reportService) {
        this.reportService = reportService;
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

    public ReportPageServiceI getPageService() {
        return pageService;
    }

    public void setPageService(ReportPageServiceI pageService) {
        this.pageService = pageService;
    }

    public WordService getWordService() {
        return wordService;
    }

    public void setWordService(WordService value) {
        this.wordService = value;
    }
}
