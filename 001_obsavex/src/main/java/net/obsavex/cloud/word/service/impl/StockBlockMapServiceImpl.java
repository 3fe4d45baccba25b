/*
 * Reads and adds block memberships in stk_stock_block_map, where a block is found in
 * stk_block_dict by its name and owner.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkStockBlockMap;
import net.obsavex.cloud.word.service.StockBlockMapServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StockBlockMapServiceImpl extends BaseServiceImpl<StkStockBlockMap> implements StockBlockMapServiceI {

    @Autowired
    private BaseDaoI<StkStockBlockMap> blockMapDao;

    @Override
    public List<String> getStockIds(String blockName, String userName) {
        List<String> stockIds = new ArrayList<String>();
        Map<String, Object> params = new HashMap<String, Object>();
        // Native SQL joining the block dictionary to the map on block_id; if one owner has two
        // blocks with the same name, stocks of both are returned.
        String hql = "select m.stock_id from stk_block_dict d , stk_stock_block_map m where d.block_name = :blockName and d.owner=:userName and d.block_id = m.block_id";
        params.put("userName", userName);
        params.put("blockName", blockName);
        List<Map> result = blockMapDao.findBySql(hql, params);
        // Values are read by the raw column name stock_id, since the query gives no alias.
        for (Map map : result) {
            stockIds.add((String) map.get("stock_id"));
        }
        return stockIds;
    }

    @Override
    public void saveblock(String blockId, String stockId) {
        // Each call saves a new map row; no check for an existing blockId and stockId pair is made
        // here.
        StkStockBlockMap stkStockBlockMap = new StkStockBlockMap(blockId, stockId);
        blockMapDao.save(stkStockBlockMap);
    }
}
