/*
 * Service for Xdb2ConfigSet records whose extra lookups, even the one by id, return lists; the
 * other matches the set description.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2ConfigSet;

public interface ConfigSetServiceI extends BaseServiceI<Xdb2ConfigSet> {

    List<Xdb2ConfigSet> findById(String id);

    List<Xdb2ConfigSet> findByConfigSetDesc(String configSetDesc);
}
