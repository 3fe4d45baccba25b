/*
 * Service contract for StkBlockDict records on top of BaseServiceI: lookups by name, owner, user
 * and block id, saving a user's custom blocks from a map of string arrays, saving and reading a
 * stock's industry blocks, tree and combobox listings, and a bulk company block update.
 */
package net.obsavex.cloud.word.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.DefaultBlock;
import net.obsavex.cloud.word.model.xdb.StkBlockDict;

public interface BlockDictServiceI extends BaseServiceI<StkBlockDict> {

    StkBlockDict getByName(String name);

    void saveCustomBlock(Map<String, String[]> blockParams, String userId);

    List<StkBlockDict> getCustomBlocksByUser(String userId);

    List<StkBlockDict> getBesidesBlock(String blockId);

    List<DefaultBlock> getBlocks(String[] ids);
    
    List<DefaultBlock> getSelectableBlockNode();

    void saveStockIndustries(String stockKey, List<String> bockIdList);

	List<StkBlockDict> getByOwner(String ownerValue);

	  Map<String, List<Map>> getBlockName(String blockId);
	  
    List<Map> getComBoboxDatas(String value);

    List<StkBlockDict> findBlockTree();

    StockBlocks getStockIndustries(String stockKey);

    String getDefaultIndustryBlockId(String stockKey);

    void updateCompanyBlockInfo();
}
