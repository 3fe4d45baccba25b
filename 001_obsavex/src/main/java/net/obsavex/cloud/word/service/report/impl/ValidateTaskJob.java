/*
 * Spring component holding seven injected services and a logger. processMessage runs once after
 * injection because of @PostConstruct, and close runs before the bean is destroyed because of
 * @PreDestroy; both bodies are empty, so creating or destroying the component performs no work.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.RecMessageI;
import net.obsavex.cloud.word.service.report.SendMessageI;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("validateTaskJob")
public class ValidateTaskJob 
{
	Logger logger = Logger.getLogger(ValidateTaskJob.class);
	@Autowired
	private SendMessageI sendMessage;
	@Autowired
	private RecMessageI recMessage;
	@Autowired
	private SysUserServiceI sysUserService;
	@Autowired
	private CrReportServiceI reportService;
	@Autowired
	private CrReportScheduleServiceI reportScheduleService;
	@Autowired
	private ChatService chatService;
	@Autowired
	private IdentifierService identifierService;
	
	public ValidateTaskJob() {
		
	}
	
	
	@PostConstruct
    public void processMessage() throws IOException, TimeoutException, InterruptedException
    {
    }
	
	 @PreDestroy
	 public void close() throws IOException, TimeoutException {
	 }
}
