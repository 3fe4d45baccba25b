/*
 * Looks up and stores block index data rows through an injected DAO, on top of the generic base
 * service. find matches block id, index code and report mark date exactly and returns the first
 * hit; findDefault reuses find with fixed keys. saveBlockIndexData saves or updates each list
 * entry in turn.
 */
package net.obsavex.cloud.word.service.impl;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkBlockIndexData;
import net.obsavex.cloud.word.service.StkBlockIndexDataServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("stkBlockIndexDataServiceImpl")
public class StkBlockIndexDataServiceImpl extends BaseServiceImpl<StkBlockIndexData> implements StkBlockIndexDataServiceI {
	
	@Autowired
	private BaseDaoI<StkBlockIndexData> dao;

	@Override
	public StkBlockIndexData find(String blockId, String indexCode, java.sql.Date reportMarkDate) {
		String hql = "from StkBlockIndexData where blockId = :blockId and indexCode = :indexCode and reportMarkDate = :date";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("blockId", blockId);
		param.put("indexCode", indexCode);
		param.put("date", reportMarkDate);
		List<StkBlockIndexData> list = dao.find(hql, param);
		// Returns null when the DAO gives null or no rows; with several matches only the first is
		// returned, in the order the query without ORDER BY gives.
		if(list == null || list.size() == 0)
			return null;
		return list.get(0);
	}

	@Override
	public StkBlockIndexData findDefault(String indexCode) {
		// The default row is the one stored under block id "_" and this constant report mark date.
		java.sql.Date d = java.sql.Date.valueOf("4000-01-01");
		return find("_", indexCode, d);
	}
	
	@Override
	public void saveBlockIndexData(List<StkBlockIndexData> blockIndexDatas) {
		// A null list throws NullPointerException and an empty list does nothing; each element
		// gets its own saveOrUpdate call.
		for(StkBlockIndexData data : blockIndexDatas) {
			this.saveOrUpdate(data);
		}
	}
}
