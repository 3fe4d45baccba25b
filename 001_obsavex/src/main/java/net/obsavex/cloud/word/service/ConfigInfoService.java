/*
 * Service for Xdb2ConfigInfo records, adding a single-record lookup by id and a list lookup by
 * configuration URI.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2ConfigInfo;

public interface ConfigInfoService extends BaseServiceI<Xdb2ConfigInfo> {

    public Xdb2ConfigInfo findById(String id);

    List<Xdb2ConfigInfo> findByConfigURI(String configURI);
}
