/*
 * Service for StkIndexCat categories: lookups by label or id, root StkIndexDict entries for
 * category ids passed as one string, updateIndexWidth returning a name-to-Integer map, and tree
 * listings with leaves optionally included.
 */
package net.obsavex.cloud.word.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;

public interface IndexCatServiceI extends BaseServiceI<StkIndexCat> {

    List<StkIndexCat> getBesidesIndexCat(String indexCatId);

    public List<StkIndexDict> getCatRootIndex(String indexCatIds);

    StkIndexCat getByLabelOrId(String indexCatId);

    public Map<String,Integer> updateIndexWidth(String indexCatId);

	public List<StkIndexCat> findIndexTree();
	public List<StkIndexCat> findIndexTree(boolean includeLeaf);

}
