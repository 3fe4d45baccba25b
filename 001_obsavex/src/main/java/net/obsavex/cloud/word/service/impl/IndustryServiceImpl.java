/*
 * Spring service for XdbIndustry entities, adding nothing to what BaseServiceImpl provides.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.XdbIndustry;
import net.obsavex.cloud.word.service.IndustryServiceI;

import org.springframework.stereotype.Service;

@Service
public class IndustryServiceImpl extends BaseServiceImpl<XdbIndustry> implements
        IndustryServiceI {

}
