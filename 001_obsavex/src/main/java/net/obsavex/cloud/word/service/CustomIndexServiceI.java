/*
 * Service for StkCustomIndex records adding two batch lookups that each take a list of strings,
 * one through findByCustom and one by category id.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkCustomIndex;

public interface CustomIndexServiceI extends BaseServiceI<StkCustomIndex> {

	public List<StkCustomIndex> findByCustom(List<String> ids);

	public List<StkCustomIndex> findByCatId(List<String> string);
}
