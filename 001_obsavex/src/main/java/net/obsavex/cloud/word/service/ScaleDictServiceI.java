/*
 * Declares the service for StkScaleDict records and adds nothing to the inherited BaseServiceI
 * operations.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.StkScaleDict;

public interface ScaleDictServiceI extends BaseServiceI<StkScaleDict> {
}
