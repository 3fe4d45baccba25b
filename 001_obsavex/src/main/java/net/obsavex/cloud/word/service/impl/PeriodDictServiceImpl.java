/*
 * Spring service named periodDictServiceImpl; it inherits every StkPeriodDict data operation from
 * BaseServiceImpl and adds none.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.StkPeriodDict;
import net.obsavex.cloud.word.service.PeriodDictServiceI;

import org.springframework.stereotype.Service;

@Service("periodDictServiceImpl")
public class PeriodDictServiceImpl extends BaseServiceImpl<StkPeriodDict> implements PeriodDictServiceI {

}
