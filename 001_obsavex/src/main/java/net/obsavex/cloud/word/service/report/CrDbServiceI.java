package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.html.XdbService;

/**
 * 要素库的上下文接口
 * 
 */
public interface CrDbServiceI extends XdbService {

    
}
