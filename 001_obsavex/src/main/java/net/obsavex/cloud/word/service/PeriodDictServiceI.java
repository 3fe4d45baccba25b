/*
 * Generic data service for period dictionary records, with nothing beyond the base service.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.StkPeriodDict;

public interface PeriodDictServiceI extends BaseServiceI<StkPeriodDict> {

}
