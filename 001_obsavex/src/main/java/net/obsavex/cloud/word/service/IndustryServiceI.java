/*
 * Generic data service for industry records, with no operations beyond the base service.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.XdbIndustry;

public interface IndustryServiceI extends BaseServiceI<XdbIndustry> {

}
