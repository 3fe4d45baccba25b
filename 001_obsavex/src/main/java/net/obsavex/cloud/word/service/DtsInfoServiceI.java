/*
 * Service for XdbDtsInfo records with two list lookups, one through findByDtsKey and one by id.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.XdbDtsInfo;

public interface DtsInfoServiceI extends BaseServiceI<XdbDtsInfo> {

    public List<XdbDtsInfo> findByDtsKey(String dtsId);

    public List<XdbDtsInfo> findById(String id);
}
