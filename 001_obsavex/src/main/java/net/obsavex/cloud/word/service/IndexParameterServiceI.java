/*
 * Generic data service for index parameter records, adding nothing beyond the base service.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.StkIndexParameter;

public interface IndexParameterServiceI extends BaseServiceI<StkIndexParameter> {

}
