/*
 * Maintains the block dictionary (stk_block_dict) and the links between stocks and blocks, on top
 * of the generic base service for StkBlockDict. Query methods build JPQL or SQL with named
 * parameters and pass them to the injected DAO or to the inherited find, findBySql and findBySql2
 * helpers. The industry methods read two block types from SystemConfig and share the same
 * selection and padding logic. Bulk writes run as Hibernate Work callbacks on a raw JDBC
 * connection: one replaces a stock's industry links, the other pulls company data from a
 * configured web endpoint and rebuilds companyinfo, helper views, stk_stock_dict and the
 * stock-block map. saveCustomBlock and saveStockIndustries finish by clearing the matching
 * IndexDictionary entries of the common cache.
 */
package net.obsavex.cloud.word.service.impl;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.DefaultBlock;
import net.obsavex.cloud.word.model.xdb.StkBlockDict;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.BlockDictServiceI;
import net.obsavex.cloud.word.service.StockBlockMapServiceI;
import net.obsavex.cloud.word.service.StockBlocks;
import net.obsavex.cloud.word.service.StockDictServiceI;
import net.obsavex.cloud.word.service.WordService;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.utils.SendRequest;

/**
 * Registered under the bean name blockDictServiceImpl; inner Work classes reach the outer instance
 * for the industry types and the stock dictionary service.
 */
@Service("blockDictServiceImpl")
public class BlockDictServiceImpl extends BaseServiceImpl<StkBlockDict> implements BlockDictServiceI {

	/**
	 * Only the company sync work writes to this logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BlockDictServiceImpl.class);

	/**
	 * DAO for StkBlockDict rows, used directly by the lookup and save methods; other methods go
	 * through the inherited helpers.
	 */
	@Autowired
	private BaseDaoI<StkBlockDict> dao;

	/**
	 * Its only use here is getStockIds inside saveCustomBlock.
	 */
	@Autowired
	private StockBlockMapServiceI stockBlockMapService;

	/**
	 * Source of the common cache that is cleared after custom blocks or stock industries change.
	 */
	@Autowired
	private WordService wordService;

	/**
	 * Looks up and saves StkStockDict rows, converts code lists to stock entities, and reports
	 * whether the database is MySQL or PostgreSQL for the SQL dialect choices below.
	 */
	@Autowired
	private StockDictServiceI stockDictService;

	/**
	 * Returns every block whose blockId is not the given one, in whatever order the DAO yields.
	 */
	@Override
	public List<StkBlockDict> getBesidesBlock(String blockId) {
		StringBuffer jpql = new StringBuffer(" from StkBlockDict ");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("blockId", blockId);
		jpql.append(" where blockId<>:blockId");
		return dao.find(jpql.toString(), params);
	}

	/**
	 * Matches the name across all owners; if several blocks share it, the first row returned wins,
	 * and null comes back when there is none.
	 */
	@Override
	public StkBlockDict getByName(String blockName) {
		StkBlockDict obj = null;
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuffer jpql = new StringBuffer(" from StkBlockDict where blockName=:blockName ");
		params.put("blockName", blockName);
		List<StkBlockDict> list = dao.find(jpql.toString(), params);
		if (list != null && list.size() > 0) {
			obj = list.get(0);
		}

		return obj;
	}

	/**
	 * Same lookup as getByName but also restricted to one owner, so two users can each hold a
	 * block with the same name.
	 */
	public StkBlockDict getByNameAndOwner(String blockName, String owner) {
		StkBlockDict obj = null;
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuffer jpql = new StringBuffer(" from StkBlockDict where blockName=:blockName and owner=:owner");
		params.put("blockName", blockName);
		params.put("owner", owner);
		List<StkBlockDict> list = dao.find(jpql.toString(), params);
		if (list != null && list.size() > 0) {
			obj = list.get(0);
		}

		return obj;
	}

	/**
	 * Unordered list of all blocks owned by the user; getCustomBlocksByUser returns the same rows
	 * sorted by name.
	 */
	@Override
	public List<StkBlockDict> getByOwner(String owner) {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuffer jpql = new StringBuffer(" from StkBlockDict where owner=:owner");
		params.put("owner", owner);
		return dao.find(jpql.toString(), params);
	}

	/**
	 * Makes the user's custom blocks match the request. Each map key is a block name and its value
	 * holds the stock codes for that block. Owned blocks whose names are absent from the keys are
	 * deleted. Listed blocks are created or refilled. One timestamp is shared by every block
	 * changed in the call.
	 */
	@Override
	public void saveCustomBlock(Map<String, String[]> reqMap, String userName) {
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		Map<String, Object> params = new HashMap<>();
		// Deletion runs first, so a user who submits an empty map loses all of their owned blocks.
		List<StkBlockDict> blockList = getByOwner(userName);
		Set<String> blockNameSet = reqMap.keySet();
		for (StkBlockDict block : blockList) {
			if (!blockNameSet.contains(block.getBlockName())) {
				dao.delete(block);
			}
		}
		for (Map.Entry<String, String[]> entry : reqMap.entrySet()) {
			String customerBlock = entry.getKey(); // 自定义板块名称
			String[] dataCodes = entry.getValue(); // 股票代码组
			// An empty key is skipped entirely, but a block stored under an empty name is still
			// deleted above because its name is not among the non-empty keys.
			if (StringUtils.isEmpty(customerBlock)) {
				continue;
			}
			// 将不存在的数据插进公司表
			String jpql = "from StkStockDict where stockCode=:stockCode";
			// Each trimmed, non-blank code missing from StkStockDict gets a stub row whose
			// stockId, companyId and stockCode all equal the code. getStocks below can then
			// resolve every requested code.
			for (String stockCode : dataCodes) {
				if (stockCode != null && StringUtils.isNotEmpty(stockCode.trim())) {
					stockCode = stockCode.trim();
					// The params map is shared across iterations, so it is cleared before each
					// code is bound.
					params.clear();
					params.put("stockCode", stockCode);

					List<StkStockDict> stockDictList = stockDictService.find(jpql, params);
					if (stockDictList == null || stockDictList.size() < 1) {
						StkStockDict stkStockDict = new StkStockDict();
						stkStockDict.setStockId(stockCode);
						stkStockDict.setCompanyId(stockCode);
						stkStockDict.setStockCode(stockCode);
						stockDictService.save(stkStockDict);
					}
				}
			}
			List<String> exsitsCompanyCodeList = stockBlockMapService.getStockIds(customerBlock, userName);
			// The lookup is by name and owner. The parent lookup below is by name only, so the
			// root block is shared by all users.
			StkBlockDict block = getByNameAndOwner(customerBlock, userName);
			if (block == null) {// 板块不存在时新建，挂在“自定义板块”下
				// The parent root block is created on first use with only its name set, and every
				// new custom block hangs under it.
				StkBlockDict rootCustomBlock = getByName("自定义板块");
				if (rootCustomBlock == null) {
					rootCustomBlock = new StkBlockDict();
					rootCustomBlock.setBlockName("自定义板块");
					dao.saveOrUpdate(rootCustomBlock);
				}
				block = new StkBlockDict();
				// One random UUID serves as both blockId and blockCode, so codes of custom blocks
				// never collide with each other.
				String id = UUID.randomUUID().toString();
				block.setBlockCode(id);
				block.setBlockId(id);
				block.setBlockName(customerBlock);
				block.setOwner(userName);
				block.setParentBlock(rootCustomBlock);
				dao.saveOrUpdate(block);
			} else {
				// If the stored stock list already equals the requested stocks, the block is
				// skipped and its change time stays as it was.
				if (ListUtils.isEqualList(block.getStockList(), stockDictService.getStocks(Arrays.asList(dataCodes)))) {
					continue;
				}
			}
			// The stock list is cleared before being refilled, so the saved block ends up holding
			// exactly the stocks that getStocks returns for the requested codes.
			block.getStockList().clear();
			// 自定义板块下对应的所有公司id
			if (dataCodes != null) {
				List<String> companyCodeList = Arrays.asList(dataCodes);
				block.getStockList().addAll(stockDictService.getStocks(companyCodeList));
			}
			// Only blocks that were created or whose stock list changed reach this point and get
			// the shared timestamp.
			block.setChangeTime(ts);
			dao.saveOrUpdate(block);
		}
		// 清缓存
		CacheManager cm = wordService.getQueryServer().getCacheManager().getCommonCache();
		// Both cache entries are cleared after the loop, once per call rather than once per block.
		cm.clearCache(CacheType.IndexDictionary, "stk_stock_block_map");
		cm.clearCache(CacheType.IndexDictionary, "stk_block_dict");
	}

	/**
	 * Returns a map with the single key "blocks" whose value holds rows with blockCode and
	 * blockName columns. The literal "ALL" returns every block, and any other value filters to
	 * that exact code.
	 */
	@Override
	public Map<String, List<Map>> getBlockName(String blockCode) {
		Map<String, List<Map>> result = new HashMap<>();
		// The constant true predicate lets the optional filter be appended with a plain "and".
		String sql = "select t.block_code as blockCode , t.block_name as blockName from stk_block_dict t where 1=1 ";
		Map<String, Object> map = new HashMap<>();
		if (!"ALL".equals(blockCode)) {
			sql += "and t.block_code=:blockCode";
			map.put("blockCode", blockCode);
		}
		List<Map> blocks = dao.findBySql(sql, map);
		result.put("blocks", blocks);
		return result;
	}

	/**
	 * Returns image objects for all blocks whose blockType is among the given types. Null or empty
	 * input returns an empty list without querying.
	 */
	@Override
	public List<DefaultBlock> getBlocks(String[] blockTypes) {
		if (blockTypes == null || blockTypes.length == 0) {
			return new ArrayList<>();
		}
		Map<String, Object> params = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		// Builds one named parameter per type. For example, {"SSE_IND","CSRC"} produces "blockType
		// in (:v0, :v1)" with v0=SSE_IND and v1=CSRC.
		sb.append("from StkBlockDict where blockType in (:v0");

		params.put("v0", blockTypes[0]);
		for (int i = 1; i < blockTypes.length; i++) {
			sb.append(", :v").append(Integer.toString(i));

			params.put("v" + Integer.toString(i), blockTypes[i]);
		}
		// Sorting by level first puts parents ahead of their children in the result, with
		// blockOrder and then blockCode breaking ties.
		sb.append(") order by blockLevel, blockOrder, blockCode");

		List<StkBlockDict> blocks = super.find(sb.toString(), params);

		List<DefaultBlock> result = new ArrayList<>(blocks.size());
		for (StkBlockDict e : blocks) {
			result.add(e.createImage());
		}
		return result;
	}

	/**
	 * Builds the industry picker state for one stock. The result holds the ids of its currently
	 * mapped industry blocks, the selectable blocks of both industry types with padding entries,
	 * and one default block. Returns null when the stock has no mapping to either type.
	 */
	@Override
	public StockBlocks getStockIndustries(String stockId) {
		// Callers read element 0, so at least one type must be configured. With the default
		// "SSE_IND,CSRC", blockType1 is SSE_IND and blockType2 is CSRC.
		String[] industryBlockTypes = this.getIndustryBlockTypes();
		String blockType1 = industryBlockTypes[0];

		// When only one type is configured, the literal "?" fills the second IN parameter so the
		// query keeps both placeholders bound.
		String blockType2 = "?";

		if (industryBlockTypes.length > 1) {
			blockType2 = industryBlockTypes[1];
		}
		String sql = "select b.block_id, b.block_level,b.block_type, b.block_name from stk_stock_block_map m , stk_block_dict b where m.stock_id = :stockId and m.block_id = b.block_id and b.block_type in (:type1,:type2)";
		Map<String, Object> params = new HashMap<>();
		params.put("stockId", stockId);
		params.put("type1", blockType1);
		params.put("type2", blockType2);

		List<String> blockIds = new ArrayList<>();
		// blockIds is handed to findBySql2 and only its size is tested afterwards. It is then
		// cleared and refilled with the block_id of every returned row.
		List<Map> blocks = super.findBySql2(sql, params, blockIds, 1);
		if (blockIds.size() > 0) {
			blockIds.clear();
			String csrcId = null;
			String sseId = null;
			String csrcName = null;
			String sseName = null;

			for (Map row : blocks) {
				String id = row.get("block_id").toString();
				blockIds.add(id);

				String type = row.get("block_type").toString();

				Object levelObj = row.get("block_level");
				// A non-numeric or null block_level counts as 0, so such rows are listed as
				// selected but can never become the default.
				Integer level = 0;
				if (levelObj instanceof Number) {
					level = ((Number) levelObj).intValue();
				}
				// If several level-2 rows share a type, the last one in row order wins for that
				// type.
				if (level == 2) {// 只取二级分类
					if (blockType1.equals(type)) {
						sseId = id;
						sseName = String.valueOf(row.get("block_name"));
					} else if (blockType2.equals(type)) {
						csrcId = id;
						csrcName = String.valueOf(row.get("block_name"));
					}
				}
			}

			StockBlocks result = new StockBlocks();
			result.setStockId(stockId);
			result.setSelectedIndustries(blockIds);

			List<DefaultBlock> all = getBlocks(industryBlockTypes);

			result.setSelectableBlocks(all);
			// The first configured type takes precedence. Say a stock maps to level-2 blocks X of
			// SSE_IND and Y of CSRC: the default becomes X. With only Y mapped, it becomes Y.
			if (sseId != null) {
				result.setBlockId(sseId);
				result.setBlockName(sseName);
			} else {
				result.setBlockId(csrcId);
				result.setBlockName(csrcName);
			}
			// The length is captured before the loop, so the padding entries appended inside it
			// are not scanned again and cannot spawn padding of their own.
			int length = all.size();
			for (int i = 0; i < length; i++) {
				DefaultBlock block = all.get(i);
				if (blockType1.equals(block.getBlockType()) && block.getBlockLevel() != null && block.getBlockLevel() == 1) {
					// Each level-1 block of the first type gets a synthetic level-2 child with id
					// "NONE_" plus the parent id and an empty code. This gives users a way to
					// choose that parent without a real sub-category.
					DefaultBlock blank = new DefaultBlock();
					blank.setBlockCode("");
					blank.setBlockId("NONE_" + block.getBlockId());
					blank.setBlockName("无2级分类");
					blank.setBlockType(block.getBlockType());
					blank.setPid(block.getBlockId());
					blank.setBlockLevel(2);
					all.add(blank);
				}
			}

			// Marks every selectable block of level above 0 whose id was among the stock's
			// mappings as checked and opened. Level-0 blocks and rows with no level stay unmarked.
			for (String id : blockIds) {
				for (DefaultBlock block : result.getSelectableBlocks()) {
					if (block.getBlockLevel() != null && block.getBlockLevel() > 0 && StringUtils.equals(id, block.getBlockId())) {
						block.setChecked(true);
						block.setOpen(true);
					}
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Same selectable list as getStockIndustries, including the "NONE_" padding children, but with
	 * no stock and therefore nothing checked.
	 */
	@Override
	public List<DefaultBlock> getSelectableBlockNode() {
		String[] industryBlockTypes = this.getIndustryBlockTypes();
		String blockType1 = industryBlockTypes[0];
		List<DefaultBlock> all = getBlocks(industryBlockTypes);
		int length = all.size();
		for (int i = 0; i < length; i++) {
			DefaultBlock block = all.get(i);
			if (blockType1.equals(block.getBlockType()) && block.getBlockLevel() != null && block.getBlockLevel() == 1) {
				DefaultBlock blank = new DefaultBlock();
				blank.setBlockCode("");
				blank.setBlockId("NONE_" + block.getBlockId());
				blank.setBlockName("无2级分类");
				blank.setBlockType(block.getBlockType());
				blank.setPid(block.getBlockId());
				blank.setBlockLevel(2);
				all.add(blank);
			}
		}
		return all;
	}

	/**
	 * Replaces one stock's links to the two industry block types and stamps change_time on every
	 * block that gained or lost that stock. saveStockIndustries must set stockId and blockIds
	 * before the work runs.
	 */
	class StockBlockSaveWork implements Work {

		String stockId;
		List<String> blockIds;

		@Override
		public void execute(Connection conn) throws SQLException {
			String[] industryBlockTypes = BlockDictServiceImpl.this.getIndustryBlockTypes();
			String blockType1 = industryBlockTypes[0];

			String blockType2 = "?";
			if (industryBlockTypes.length > 1) {
				blockType2 = industryBlockTypes[1];
			}

			// The current mapped ids are read before the delete below, because they are needed
			// afterwards to work out which blocks actually changed.
			PreparedStatement st1 = conn
					.prepareStatement("SELECT block_id from stk_stock_block_map m where m.block_id is not null and m.stock_id = ? and m.block_id in (select block_id from stk_block_dict d where  d.block_type in (?, ?))");
			st1.setString(1, this.stockId);
			st1.setString(2, blockType1);
			st1.setString(3, blockType2);

			ResultSet m = st1.executeQuery();

			Set<String> mappedIds = new HashSet<>();
			while (m.next()) {
				mappedIds.add(m.getString(1));
			}
			m.close();
			st1.close();

			// Removes only links to blocks of the two industry types. The stock's links to other
			// blocks are kept.
			st1 = conn.prepareStatement(
					"delete from stk_stock_block_map m where m.stock_id = ? and m.block_id in (select block_id from stk_block_dict d where  d.block_type in (?, ?))");
			st1.setString(1, this.stockId);
			st1.setString(2, blockType1);
			st1.setString(3, blockType2);

			st1.executeUpdate();
			st1.close();

			st1 = conn.prepareStatement("insert into stk_stock_block_map(stock_id, block_id) values(?, ?)");

			// Every id in blockIds is inserted, with no check for duplicates.
			for (String blockId : blockIds) {
				st1.setString(1, this.stockId);
				st1.setString(2, blockId);
				st1.addBatch();
			}
			st1.executeBatch();
			st1.close();

			Timestamp t = new Timestamp(new Date().getTime());
			st1 = conn.prepareStatement("update stk_block_dict d set change_time = ? where block_id = ?");
			// Turns mappedIds into the symmetric difference of old and new links. For example, old
			// {A,B} and new [B,C] leave {A,C}. A new list that repeats an old id flips it back in,
			// so [B,B] against {B} touches B.
			for (String id : blockIds) {
				if (mappedIds.contains(id)) {
					mappedIds.remove(id);
				} else {
					mappedIds.add(id);
				}
			}
			for (String id : mappedIds) {
				st1.setTimestamp(1, t);
				st1.setString(2, id);
				st1.addBatch();
			}
			st1.executeBatch();
			st1.close();
		}
	}

	/**
	 * Runs the replacement on the session connection via doWork, then drops the cached map and
	 * dictionary entries so readers reload them.
	 */
	@Override
	public void saveStockIndustries(String stockId, List<String> blockIDs) {
		StockBlockSaveWork work = new StockBlockSaveWork();
		work.blockIds = blockIDs;
		work.stockId = stockId;
		super.doWork(work);

		// 清缓存
		CacheManager cm = wordService.getQueryServer().getCacheManager().getCommonCache();
		cm.clearCache(CacheType.IndexDictionary, "stk_stock_block_map");
		cm.clearCache(CacheType.IndexDictionary, "stk_block_dict");
	}

	/**
	 * Reads the configured industry block types, with "SSE_IND,CSRC" as the fallback.
	 * StringUtils.split treats adjacent commas as one separator, so no empty entries are returned.
	 */
	private String[] getIndustryBlockTypes() {
		SystemConfig config = SystemConfig.getInstance();

		String blockTypes = config.getString("stock.industry.blocks", "SSE_IND,CSRC");
		return StringUtils.split(blockTypes, ',');
	}

	/**
	 * Returns only the default block id that getStockIndustries would choose: the last level-2
	 * block of the first type, else of the second type. Returns null when the stock has no
	 * industry mapping or no level-2 match.
	 */
	@Override
	public String getDefaultIndustryBlockId(String stockId) {
		String[] industryBlockTypes = this.getIndustryBlockTypes();
		String blockType1 = industryBlockTypes[0];

		String blockType2 = "?";
		if (industryBlockTypes.length > 1) {
			blockType2 = industryBlockTypes[1];
		}

		String sql = "select b.block_id, b.block_level,b.block_type, b.block_name from stk_stock_block_map m , stk_block_dict b where m.stock_id = :stockId and m.block_id = b.block_id and b.block_type in (:type1, :type2)";
		Map<String, Object> params = new HashMap<>();
		params.put("stockId", stockId);
		params.put("type1", blockType1);
		params.put("type2", blockType2);

		List<String> blockIds = new ArrayList<>();
		List<Map> blocks = super.findBySql2(sql, params, blockIds, 1);
		if (blockIds.size() > 0) {
			blockIds.clear();
			String csrcId = null;
			String sseId = null;

			for (Map row : blocks) {
				String id = row.get("block_id").toString();
				blockIds.add(id);

				String type = row.get("block_type").toString();

				Object levelObj = row.get("block_level");
				Integer level = 0;
				if (levelObj instanceof Number) {
					level = ((Number) levelObj).intValue();
				}
				if (level == 2) {// 只取二级分类
					if (blockType1.equals(type)) {
						sseId = id;
					} else if (blockType2.equals(type)) {
						csrcId = id;
						String.valueOf(row.get("block_name"));
					}
				}
			}
			if (sseId != null) {
				return sseId;
			} else {
				return csrcId;
			}
		}
		return null;
	}

	/**
	 * Lists a user's blocks sorted by name, the ordered counterpart of getByOwner.
	 */
	@Override
	public List<StkBlockDict> getCustomBlocksByUser(String userName) {
		String jpql = "from StkBlockDict where owner = :owner order by blockName";
		Map<String, Object> params = new HashMap<>();
		params.put("owner", userName);
		return super.find(jpql, params);
	}

	/**
	 * Returns the children of one parent among blocks of type "excelTemp". The block code is
	 * exposed as both id and value, and the block name as name.
	 */
	@Override
	public List<Map> getComBoboxDatas(String pid) {
		String sql = "SELECT block_code AS id ,block_code AS value, block_name AS name FROM stk_block_dict WHERE block_type =:blockType AND pid = :pid";
		Map<String, Object> params = new HashMap<>();
		params.put("blockType", "excelTemp");
		params.put("pid", pid);
		return super.findBySql(sql, params);
	}

	/**
	 * Loads the whole dictionary in one query and returns only the root blocks, with their
	 * descendants reachable through the child links.
	 */
	@Override
	public List<StkBlockDict> findBlockTree() {
		return super.doReturningWork(new BlockTreeWork());
	}

	private class BlockTreeWork implements ReturningWork<List<StkBlockDict>> {

		/**
		 * Keeps SQL NULL distinct from 0. getInt alone would report 0 for a null column, so
		 * wasNull is checked after the read.
		 */
		Integer readInteger(ResultSet rs, int idx) throws SQLException {
			int v = rs.getInt(idx);
			if (rs.wasNull()) {
				return null;
			} else {
				return v;
			}
		}

		/**
		 * Builds the tree in two passes: first every row is read and indexed by id, then each
		 * block is attached to its parent. The index must be complete first, because a child row
		 * can come before its parent in the result set.
		 */
		public List<StkBlockDict> queryTree(Connection conn) throws SQLException {
			ResultSet rs = conn.prepareStatement(
					"select block_id, block_code, block_level, block_name, block_subtype, block_type, pid, owner, change_time, block_order from stk_block_dict order by pid, block_order, block_name").executeQuery();
			Map<String, StkBlockDict> blocks = new HashMap<>();
			List<StkBlockDict> top = new ArrayList<>();
			List<StkBlockDict> all = new ArrayList<>();

			while (rs.next()) {
				StkBlockDict block = new StkBlockDict();
				block.setBlockId(rs.getString(1));
				block.setBlockCode(rs.getString(2));
				block.setBlockLevel(this.readInteger(rs, 3));
				block.setBlockName(rs.getString(4));
				block.setBlockSubtype(rs.getString(5));
				block.setBlockType(rs.getString(6));
				block.setPid(rs.getString(7));
				block.setOwner(rs.getString(8));
				block.setChangeTime(rs.getTimestamp(9));
				block.setBlockOrder(rs.getBigDecimal(10));
				all.add(block);
			}

			for (StkBlockDict block : all) {
				String pid = block.getPid();
				// A block with a null or empty pid is a root.
				if (StringUtils.isEmpty(pid)) {
					pid = "";
					top.add(block);
				}

				String id = block.getBlockId();
				if (!StringUtils.isEmpty(id)) {
					blocks.put(id, block);
				}
			}
			for (StkBlockDict block : all) {
				String pid = block.getPid();
				if (!StringUtils.isEmpty(pid)) {
					// A block whose pid matches no loaded id is neither a root nor attached, so it
					// is absent from the returned tree. Children are added in query order, that is
					// by block_order and then block_name.
					StkBlockDict parent = blocks.get(pid);
					if (parent != null) {
						parent.addChild(block);
						block.setParentBlock(parent);
					}
				}
			}
			return top;
		}

		@Override
		public List<StkBlockDict> execute(Connection connection) throws SQLException {
			return this.queryTree(connection);
		}

	}

	/**
	 * Syncs company data from the remote endpoint configured under cbmn.web.url into companyinfo,
	 * then rebuilds the dependent views, stk_stock_dict and stk_stock_block_map. It records the
	 * ids of blocks whose membership changed so their change_time can be stamped at the end.
	 */
	class CompanyBlockUpdateWork implements Work {

		@Override
		public void execute(Connection connection) throws SQLException {
			PreparedStatement pbt = null; // 查询板块表
			PreparedStatement psi = null; // 查询公司表
			PreparedStatement pi = null; // 插入公司表
			PreparedStatement pu = null; // 更新公司表
			PreparedStatement pd = null; // 删除节点板块映射表
			PreparedStatement st = null;

			try {

				// A missing URL or a payload with fewer than 1000 entries ends the work before any
				// statement is prepared or any row is touched.
				String webUrl = SystemConfig.getInstance().getString("cbmn.web.url");
				if (StringUtils.isEmpty(webUrl)) {
					LOG.warn("cbmn.web.url not config");
					return;
				}
				LOG.info("cbmn.web.url:{}", webUrl);
				String res = SendRequest.sendGet(webUrl + "/action?XBRLAuditAction=22&sqlId=INFO_COMPANY_BLOCKS");
				LOG.info("Api result content,{}", res);

				List<?> companyList = JSON.parseArray(res);

				// A null parse result or a list under 1000 entries is logged and nothing is
				// written.
				if (companyList == null || companyList.size() < 1000) {
					LOG.info(" ERROR INFO_COMPANY_BLOCKS, company size less than 1000.");
					return;
				}

				/**
				 * 按名称查询板块id SQL
				 */
				String query_blocks_sql = "SELECT block_id FROM stk_block_dict WHERE BLOCK_NAME=?";

				/**
				 * 获得公司数据 SQL
				 */
				String query_companyinfo_sql = "SELECT company_name,a_stock_id, a_stock_name, a_stock_status, b_stock_id, b_stock_name, b_stock_status, csrc_stock_menlei, csrc_stock_dalei, csrc_stock_zhonglei, area, c_180,c_50,c_bonus FROM companyinfo WHERE company_id=?";

				String insert_companyinfo_sql = "INSERT INTO companyinfo (company_id, company_name, a_stock_id, a_stock_name, a_stock_status, b_stock_id, b_stock_name, b_stock_status, csrc_stock_menlei, csrc_stock_dalei, csrc_stock_zhonglei, area, c_180, c_50, c_bonus)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

				String update_companyinfo_sql = "UPDATE companyinfo SET company_name=?, a_stock_id=?, a_stock_name=?, a_stock_status=?, b_stock_id=?, b_stock_name=?, b_stock_status=?, csrc_stock_menlei=?, csrc_stock_dalei=?, csrc_stock_zhonglei=?, area=?, c_180=?, c_50=?, c_bonus=? WHERE company_id=?";

				String clear_map_sql = "DELETE from stk_stock_block_map where stock_id=? and block_id in(select block_id from STK_BLOCK_DICT where block_name=? )";

				pbt = connection.prepareStatement(query_blocks_sql);

				psi = connection.prepareStatement(query_companyinfo_sql);

				pi = connection.prepareStatement(insert_companyinfo_sql);

				pu = connection.prepareStatement(update_companyinfo_sql);

				pd = connection.prepareStatement(clear_map_sql);

				// replaceIds collects the ids of blocks whose membership changed. cpyMap holds one
				// payload entry per company code; a later entry with the same code replaces an
				// earlier one.
				Set<String> replaceIds = new HashSet<>();
				Map<String, Map<String,String>> cpyMap = new HashMap<>();
				for (Object objTest : companyList) {
					if (objTest == null) {
						continue;
					}
					@SuppressWarnings("unchecked")
					Map<String, String> mapTest = (Map<String, String>) JSON.parse(objTest.toString());
					// COMPANY_CODE is preferred as the key and COMPANY_ID is the fallback. An
					// entry with neither is skipped.
					String companyCode = mapTest.get("COMPANY_CODE");
					if (StringUtils.isEmpty(companyCode)) {
						companyCode = mapTest.get("COMPANY_ID");
					}
					if (StringUtils.isEmpty(companyCode)) {
						continue;
					}
					cpyMap.put(companyCode, mapTest);
				}
				for (Map.Entry<String, Map<String, String>> entry : cpyMap.entrySet()) {
					Map<String, String> companyMap = entry.getValue();
					String company_id = entry.getKey();

					if (StringUtils.isEmpty(company_id) || companyMap == null) {
						continue;
					}

					psi.setString(1, company_id);

					ResultSet rs = psi.executeQuery();

					// 如果公司存在，更新或添加映射关系
					if (rs.next()) {
						String company_name = rs.getString("company_name");
						String a_stock_id = rs.getString("a_stock_id");
						String a_stock_name = rs.getString("a_stock_name");
						String a_stock_status = rs.getString("a_stock_status");
						String b_stock_id = rs.getString("b_stock_id");
						String b_stock_name = rs.getString("b_stock_name");
						String b_stock_status = rs.getString("b_stock_status");
						String csrc_stock_menlei = rs.getString("csrc_stock_menlei");
						String csrc_stock_dalei = rs.getString("csrc_stock_dalei");
						String csrc_stock_zhonglei = rs.getString("csrc_stock_zhonglei");
						String area = rs.getString("area");
						String c_180 = rs.getString("c_180");
						String c_50 = rs.getString("c_50");
						String c_bonus = rs.getString("c_bonus");

						String company_name2 = companyMap.get("COMPANY_NAME");
						String a_stock_id2 = companyMap.get("A_STOCK_ID");
						String a_stock_name2 = companyMap.get("A_STOCK_NAME");
						String a_stock_status2 = companyMap.get("A_STOCK_STATUS");
						String b_stock_id2 = companyMap.get("B_STOCK_ID");
						String b_stock_name2 = companyMap.get("B_STOCK_NAME");
						String b_stock_status2 = companyMap.get("B_STOCK_STATUS");
						// The three CSRC names are normalized to the spelling the dictionary knows
						// before being compared, so a stored normalized name does not count as a
						// change. Passing null keeps these lookups from recording ids.
						String csrc_stock_menlei2 = resolveBlockName(pbt, companyMap.get("CSRC_STOCK_MENLEI"), null);
						String csrc_stock_dalei2 = resolveBlockName(pbt, companyMap.get("CSRC_STOCK_DALEI"), null);
						String csrc_stock_zhonglei2 = resolveBlockName(pbt, companyMap.get("CSRC_STOCK_ZHONGLEI"), null);
						String area2 = companyMap.get("AREA");
						String c_1802 = companyMap.get("C_180");
						String c_502 = companyMap.get("C_50");
						String c_bonus2 = companyMap.get("C_BONUS");
						// 判断服务器公司表数据是否改变
						if (!StringUtils.equals(company_name, company_name2) || !StringUtils.equals(a_stock_id, a_stock_id2) || !StringUtils.equals(a_stock_name, a_stock_name2) || !StringUtils.equals(a_stock_status, a_stock_status2)
								|| !StringUtils.equals(b_stock_id, b_stock_id2) || !StringUtils.equals(b_stock_name, b_stock_name2) || !StringUtils.equals(b_stock_status, b_stock_status2) || !StringUtils.equals(csrc_stock_menlei, csrc_stock_menlei2)
								|| !StringUtils.equals(csrc_stock_dalei, csrc_stock_dalei2) || !StringUtils.equals(csrc_stock_zhonglei, csrc_stock_zhonglei2) || !StringUtils.equals(area, area2) || !StringUtils.equals(c_180, c_1802)
								|| !StringUtils.equals(c_50, c_502) || !StringUtils.equals(c_bonus, c_bonus2)) {

							pu.setString(1, company_name2);
							pu.setString(2, a_stock_id2);
							pu.setString(3, a_stock_name2);
							pu.setString(4, a_stock_status2);
							pu.setString(5, b_stock_id2);
							pu.setString(6, b_stock_name2);
							pu.setString(7, b_stock_status2);
							pu.setString(8, csrc_stock_menlei2);
							pu.setString(9, csrc_stock_dalei2);
							pu.setString(10, csrc_stock_zhonglei2);
							pu.setString(11, area2);
							pu.setString(12, c_1802);
							pu.setString(13, c_502);
							pu.setString(14, c_bonus2);
							pu.setString(15, company_id);
							pu.addBatch();

							// 三级分类或地区发生改变
							if (!StringUtils.equals(csrc_stock_menlei, csrc_stock_menlei2)) {
								pd.setString(1, company_id);
								pd.setString(2, csrc_stock_menlei);
								pd.addBatch();
								resolveBlockName(pbt, csrc_stock_menlei, replaceIds);
								resolveBlockName(pbt, csrc_stock_menlei2, replaceIds);
							}

							if (!StringUtils.equals(csrc_stock_dalei, csrc_stock_dalei2)) {
								pd.setString(1, company_id);
								pd.setString(2, csrc_stock_dalei);
								pd.addBatch();
								resolveBlockName(pbt, csrc_stock_dalei, replaceIds);
								resolveBlockName(pbt, csrc_stock_dalei2, replaceIds);
							}

							if (!StringUtils.equals(csrc_stock_zhonglei, csrc_stock_zhonglei2)) {
								pd.setString(1, company_id);
								pd.setString(2, csrc_stock_zhonglei);
								pd.addBatch();
								resolveBlockName(pbt, csrc_stock_zhonglei, replaceIds);
								resolveBlockName(pbt, csrc_stock_zhonglei2, replaceIds);
							}

							if (!StringUtils.equals(area, area2)) {
								pd.setString(1, company_id);
								pd.setString(2, area);
								pd.addBatch();
								resolveBlockName(pbt, area, replaceIds);
								resolveBlockName(pbt, area2, replaceIds);
							}

							// A change to one of the three flag columns marks its fixed block id
							// for a timestamp update.
							if (!StringUtils.equals(c_180, c_1802)) {
								replaceIds.add("000010.BK");
							}
							if (!StringUtils.equals(c_50, c_502)) {
								replaceIds.add("000016.BK");
							}
							if (!StringUtils.equals(c_bonus, c_bonus2)) {
								replaceIds.add("000015.BK");
							}
						}

					} else {
						// 新增公司
						replaceIds.add("000001.BK");
						// A new company is inserted with normalized CSRC names. The fixed
						// all-companies id and the blocks for its category and area names go into
						// replaceIds. A flag block is added only when its column equals "是".
						pi.setString(1, company_id);
						pi.setString(2, companyMap.get("COMPANY_NAME"));
						pi.setString(3, companyMap.get("A_STOCK_ID"));
						pi.setString(4, companyMap.get("A_STOCK_NAME"));
						pi.setString(5, companyMap.get("A_STOCK_STATUS"));
						pi.setString(6, companyMap.get("B_STOCK_ID"));
						pi.setString(7, companyMap.get("B_STOCK_NAME"));
						pi.setString(8, companyMap.get("B_STOCK_STATUS"));
						String menlei = resolveBlockName(pbt, companyMap.get("CSRC_STOCK_MENLEI"), replaceIds);
						pi.setString(9, menlei);
						String dalei = resolveBlockName(pbt, companyMap.get("CSRC_STOCK_DALEI"), replaceIds);
						pi.setString(10, dalei);
						String leiqi = resolveBlockName(pbt, companyMap.get("CSRC_STOCK_ZHONGLEI"), replaceIds);
						pi.setString(11, leiqi);
						pi.setString(12, companyMap.get("AREA"));
						pi.setString(13, companyMap.get("C_180"));
						pi.setString(14, companyMap.get("C_50"));
						pi.setString(15, companyMap.get("C_BONUS"));
						resolveBlockName(pbt, companyMap.get("AREA"), replaceIds);
						if ("是".equals(companyMap.get("C_180"))) {
							replaceIds.add("000010.BK");
						}
						if ("是".equals(companyMap.get("C_50"))) {
							replaceIds.add("000016.BK");
						}
						if ("是".equals(companyMap.get("C_BONUS"))) {
							replaceIds.add("000015.BK");
						}
						pi.addBatch();
					}
					rs.close();
				}
				// Batches run as update, insert, delete. The update and insert batches only touch
				// companyinfo, and the delete batch only touches stk_stock_block_map.
				pu.executeBatch();
				pi.executeBatch();
				pd.executeBatch();
				pu.close();
				pi.close();
				pd.close();
				String area_all_sql = "";
				// Fills an empty or null csrc_stock_menlei from another company with the same
				// csrc_stock_dalei. MySQL takes one grouped row per dalei through a join, and
				// other databases use a correlated subquery limited to one row.
				if (stockDictService.isMySQL()) {
					area_all_sql = "update  companyinfo c1 inner join ( " + " select " + "  c2.csrc_stock_menlei, " + "  c2.csrc_stock_dalei " + " from "
							+ "  companyinfo c2 " + " where " + "  c2.csrc_stock_menlei is not null " + "  and c2.csrc_stock_menlei <> '' " + " group by "
							+ "  c2.csrc_stock_dalei " + ") dt on  dt.csrc_stock_dalei = c1.csrc_stock_dalei set  c1.csrc_stock_menlei = dt.csrc_stock_menlei where  c1.csrc_stock_menlei is null "
							+ " or c1.csrc_stock_menlei = ''";
				} else {
					area_all_sql = "update companyinfo c1 set csrc_stock_menlei = (select csrc_stock_menlei from companyinfo c2 where c2.csrc_stock_dalei = c1.csrc_stock_dalei and c2.csrc_stock_menlei is not null limit 1) "
							+ "where c1.csrc_stock_menlei is null or c1.csrc_stock_menlei = ''";
				}
				st = connection.prepareStatement(area_all_sql);
				st.executeUpdate();
				st.close();

				/**
				 * V_ALL_AREA，所有区域块中，而公司中没有的添加
				 */
				if (stockDictService.isMySQL()) {
					LOG.info("current DB isMySQL");
					String delete_area_all_sql = "delete from v_all_area";
					st = connection.prepareStatement(delete_area_all_sql);
					st.execute();
					st.close();

					StringBuilder insert_area_all_sql = new StringBuilder();
					insert_area_all_sql.append("insert into v_all_area (xh, area) ");
					insert_area_all_sql.append("select ar.xh, ar.area from ( ");
					insert_area_all_sql.append("select lpad( (@cnt := @cnt + 1), 2, '0') xh , a.* from ( ");
					insert_area_all_sql.append("select distinct area ");
					insert_area_all_sql.append("from companyinfo c1 ");
					insert_area_all_sql.append("order by area");
					insert_area_all_sql.append(") a");
					insert_area_all_sql.append(") ar ");
					insert_area_all_sql.append("cross join ( select @cnt := 0) as tem where ar.xh not in ( select xh from v_all_area)");
					st = connection.prepareStatement(insert_area_all_sql.toString());
					st.execute();
					st.close();
				}
				// On PostgreSQL, v_all_area is recreated as a view that numbers the distinct areas
				// with row_number, padded to two digits.
				if (stockDictService.isPostgreSQL()) {
					LOG.info("current isPostgreSQL ");
					StringBuilder v_all_area_sql = new StringBuilder();
					v_all_area_sql.append("create or replace view v_all_area as ");
					v_all_area_sql.append("select ar.* from (");
					v_all_area_sql.append("select lpad( (row_number() over())::text,2,'0') xh , a.* from (");
					v_all_area_sql.append("select distinct area ");
					v_all_area_sql.append("from companyinfo c1 ");
					v_all_area_sql.append("order by area");
					v_all_area_sql.append(") a");
					v_all_area_sql.append(") ar");
					st = connection.prepareStatement(v_all_area_sql.toString());
					st.execute();
					st.close();
				}

				/**
				 * V_STOCK_BLOCK_MAP_AREA，地区信息
				 */
				StringBuilder v_area_sql = new StringBuilder();
				// Links each company to the block named after its area and, for level-2 area
				// blocks, also to that block's parent through pid.
				v_area_sql.append("create or replace view v_stock_block_map_area as ");
				v_area_sql.append("select ");
				v_area_sql.append("ci.company_id stock_id, ");
				v_area_sql.append("bk.block_id from companyinfo ci ");
				v_area_sql.append("join stk_block_dict bk on ci.area = bk.block_name ");
				v_area_sql.append("union ");
				v_area_sql.append("select ");
				v_area_sql.append("ci.company_id stock_id, ");
				v_area_sql.append("bk.pid ");
				v_area_sql.append("from companyinfo ci, stk_block_dict bk ");
				v_area_sql.append("where ci.area = bk.block_name and block_level = 2");
				st = connection.prepareStatement(v_area_sql.toString());
				st.execute();
				st.close();

				/**
				 * V_STK_STOCK_DICT，查询公司信息
				 */
				StringBuilder v_stk_stock_dict_sql = new StringBuilder();
				// A one-to-one view of companyinfo in stk_stock_dict's column names. company_id
				// serves as stock_id, company_id and stock_code.
				v_stk_stock_dict_sql.append("create or replace view v_stk_stock_dict as ");
				v_stk_stock_dict_sql.append("SELECT ");
				v_stk_stock_dict_sql.append("ci.company_id AS stock_id,");
				v_stk_stock_dict_sql.append("ci.company_id,");
				v_stk_stock_dict_sql.append("ci.company_id AS stock_code,");
				v_stk_stock_dict_sql.append("ci.company_name AS stock_name,");
				v_stk_stock_dict_sql.append("ci.a_stock_id AS a_stock_id,");
				v_stk_stock_dict_sql.append("ci.a_stock_name AS a_stock_name,");
				v_stk_stock_dict_sql.append("ci.a_stock_status AS a_stock_status,");
				v_stk_stock_dict_sql.append("ci.b_stock_id AS b_stock_id,");
				v_stk_stock_dict_sql.append("ci.b_stock_name AS b_stock_name,");
				v_stk_stock_dict_sql.append("ci.b_stock_status AS b_stock_status,");
				v_stk_stock_dict_sql.append("ci.csrc_stock_menlei AS csrc_stock_menlei,");
				v_stk_stock_dict_sql.append("ci.csrc_stock_dalei AS csrc_stock_dalei,");
				v_stk_stock_dict_sql.append("ci.csrc_stock_zhonglei AS csrc_stock_zhonglei,");
				v_stk_stock_dict_sql.append("ci.area AS area,");
				v_stk_stock_dict_sql.append("ci.c_180 AS c_180,");
				v_stk_stock_dict_sql.append("ci.c_50 AS c_50,");
				v_stk_stock_dict_sql.append("ci.c_bonus AS c_bonus ");
				v_stk_stock_dict_sql.append("FROM companyinfo ci");
				st = connection.prepareStatement(v_stk_stock_dict_sql.toString());
				st.execute();
				st.close();

				// 同步 stk_stock_dict

				String stk_stock_dict_sql = "";
				// Existing stk_stock_dict rows are overwritten from the view using
				// dialect-specific join-update syntax, and the insert below then adds the stocks
				// that are still missing.
				if (stockDictService.isMySQL()) {
					stk_stock_dict_sql = "update stk_stock_dict t inner join v_stk_stock_dict t2 on t.stock_id = t2.stock_id set t.company_id = t2.company_id, t.stock_code = t2.stock_code, t.stock_name = t2.stock_name, "
							+ "t.a_stock_id = t2.a_stock_id, t.a_stock_name = t2.a_stock_name, t.a_stock_status = t2.a_stock_status, t.b_stock_id = t2.b_stock_id, t.b_stock_name = t2.b_stock_name, "
							+ "t.b_stock_status = t2.b_stock_status, t.csrc_stock_menlei = t2.csrc_stock_menlei, t.csrc_stock_dalei = t2.csrc_stock_dalei, "
							+ "t.csrc_stock_zhonglei = t2.csrc_stock_zhonglei, t.area = t2.area, t.c_180 = t2.c_180, t.c_50 = t2.c_50, t.c_bonus = t2.c_bonus where t.stock_id = t2.stock_id";
				} else {
					stk_stock_dict_sql = "UPDATE stk_stock_dict t "
							+ "SET company_id = t2.company_id, stock_code = t2.stock_code, stock_name = t2.stock_name,"
							+ "a_stock_id = t2.a_stock_id,a_stock_name = t2.a_stock_name,a_stock_status = t2.a_stock_status,"
							+ "b_stock_id = t2.b_stock_id,b_stock_name = t2.b_stock_name,b_stock_status = t2.b_stock_status,"
							+ "csrc_stock_menlei = t2.csrc_stock_menlei,csrc_stock_dalei = t2.csrc_stock_dalei,csrc_stock_zhonglei = t2.csrc_stock_zhonglei,"
							+ "area = t2.area,c_180 = t2.c_180,c_50 = t2.c_50,c_bonus = t2.c_bonus " + "FROM v_stk_stock_dict t2 where t.stock_id=t2.stock_id";
				}
				st = connection.prepareStatement(stk_stock_dict_sql);
				st.executeUpdate();
				st.close();
				String rt_stk_stock_dict_sql = "insert into stk_stock_dict(stock_id,company_id, stock_code,stock_name,a_stock_id,a_stock_name,a_stock_status,b_stock_id,"
						+ "b_stock_name,b_stock_status,csrc_stock_menlei,csrc_stock_dalei,csrc_stock_zhonglei,area,c_180,c_50,c_bonus)"
						+ " select stock_id,company_id, stock_code,v.stock_name,v.a_stock_id,v.a_stock_name,v.a_stock_status,v.b_stock_id,v.b_stock_name,"
						+ "v.b_stock_status,v.csrc_stock_menlei,v.csrc_stock_dalei,v.csrc_stock_zhonglei,v.area,v.c_180,v.c_50,v.c_bonus from v_stk_stock_dict v where not exists (select 1 from stk_stock_dict d where v.stock_id = d.stock_id)";
				st = connection.prepareStatement(rt_stk_stock_dict_sql);
				st.executeUpdate();
				st.close();

				/**
				 * STK_STOCK_BLOCK_MAP_INFO中生成公司板块映射信息
				 */
				String drop_stk_stock_block_map_info_sql = "DROP TABLE IF EXISTS stk_stock_block_map_info";
				// The staging table is dropped and recreated on every run, so it only holds the
				// mappings gathered in this pass.
				st = connection.prepareStatement(drop_stk_stock_block_map_info_sql);
				st.executeUpdate();
				st.close();
				StringBuilder create_stk_stock_block_map_info_sql = new StringBuilder();
				create_stk_stock_block_map_info_sql.append("CREATE TABLE stk_stock_block_map_info ");
				create_stk_stock_block_map_info_sql.append("(block_id varchar(72) NOT NULL,");
				create_stk_stock_block_map_info_sql.append("stock_id varchar(72) NOT NULL)");
				st = connection.prepareStatement(create_stk_stock_block_map_info_sql.toString());
				st.executeUpdate();
				st.close();

				// 地区映射
				String insert_stk_stock_block_map_sql = "insert into stk_stock_block_map_info (stock_id, block_id ) select stock_id,block_id from v_stock_block_map_area where block_id is not null ";
				st = connection.prepareStatement(insert_stk_stock_block_map_sql);
				st.executeUpdate();
				st.close();

				/**
				 * 删除固有板块下的股票SQL
				 */
				String delete_stock_block = "delete from stk_stock_block_map "
						+ "where block_id in( '000001.BK', '000002.BK','000003.BK','000010.BK','000015.BK','000016.BK')";
				// Mappings to the six fixed block ids are deleted outright and regenerated below
				// from the current companyinfo flags and stock columns.
				st = connection.prepareStatement(delete_stock_block);
				st.executeUpdate();
				st.close();

				/**
				 * 插入至板块映射临时表
				 */

				String insert_all_1 = "INSERT INTO stk_stock_block_map_info "
						+ "(BLOCK_ID, STOCK_ID) SELECT '000001.BK' BLOCK_ID, COMPANY_ID STOCK_ID " + "FROM COMPANYINFO WHERE COMPANY_ID IS NOT NULL ";
				st = connection.prepareStatement(insert_all_1);
				st.executeUpdate();
				st.close();
				// The second fixed block is keyed by the A-share stock id, while the third is
				// keyed by company_id for companies that have a B-share id.
				String insert_all_2 = "INSERT INTO stk_stock_block_map_info "
						+ "(BLOCK_ID, STOCK_ID) SELECT '000002.BK' BLOCK_ID, A_STOCK_ID STOCK_ID " + "FROM COMPANYINFO WHERE A_STOCK_ID IS NOT NULL";
				st = connection.prepareStatement(insert_all_2);
				st.executeUpdate();
				st.close();
				String insert_all_3 = "INSERT INTO stk_stock_block_map_info "
						+ "(BLOCK_ID, STOCK_ID) SELECT '000003.BK' BLOCK_ID, company_id STOCK_ID " + "FROM COMPANYINFO WHERE B_STOCK_ID IS NOT NULL";
				st = connection.prepareStatement(insert_all_3);
				st.executeUpdate();
				st.close();
				String insert_all_4 = "INSERT INTO stk_stock_block_map_info "
						+ "(BLOCK_ID, STOCK_ID) SELECT '000010.BK' BLOCK_ID, COMPANY_ID STOCK_ID " + "FROM COMPANYINFO WHERE C_180 = '是'";
				st = connection.prepareStatement(insert_all_4);
				st.executeUpdate();
				st.close();
				String insert_all_5 = "INSERT INTO stk_stock_block_map_info " + "(BLOCK_ID, STOCK_ID) " + "SELECT '000015.BK' BLOCK_ID, COMPANY_ID STOCK_ID "
						+ "FROM COMPANYINFO WHERE C_BONUS = '是'";
				st = connection.prepareStatement(insert_all_5);
				st.executeUpdate();
				st.close();
				String insert_all_6 = "INSERT INTO stk_stock_block_map_info " + "(BLOCK_ID, STOCK_ID) " + "SELECT '000016.BK' BLOCK_ID, COMPANY_ID STOCK_ID "
						+ "FROM COMPANYINFO WHERE C_50 = '是'";
				st = connection.prepareStatement(insert_all_6);
				st.executeUpdate();
				st.close();

				// 为二级 CSRC 分类设置一级分类 PID
				String update_oneBlockPid_sql = "";
				// A level-2 CSRC block without a parent gets, as its pid, the block of the same
				// type whose code equals the first character of its own code.
				if (stockDictService.isMySQL()) {
					update_oneBlockPid_sql = "update STK_BLOCK_DICT D inner join ( select B.BLOCK_ID, B.BLOCK_CODE, B.BLOCK_TYPE "
							+ "from STK_BLOCK_DICT B) C on C.BLOCK_CODE = SUBSTR(D.BLOCK_CODE, 1, 1) and C.BLOCK_TYPE = D.BLOCK_TYPE set D.PID = C.BLOCK_ID "
							+ "where D.BLOCK_TYPE = 'CSRC' and D.PID is null and D.BLOCK_LEVEL = 2";
				} else {
					update_oneBlockPid_sql = "" + "UPDATE STK_BLOCK_DICT D " + " SET PID = " + "(SELECT BLOCK_ID " + "FROM STK_BLOCK_DICT B "
							+ "WHERE B.BLOCK_CODE = SUBSTR(D.BLOCK_CODE,1,1) "
							+ "AND B.BLOCK_TYPE = D.BLOCK_TYPE) " + "  WHERE BLOCK_TYPE = 'CSRC' AND PID IS NULL AND BLOCK_LEVEL = 2";
				}
				st = connection.prepareStatement(update_oneBlockPid_sql);
				st.executeUpdate();
				st.close();

				/**
				 * v_stock_block_map_hy，行业信息
				 */
				StringBuilder v_stock_block_map_hy_sql = new StringBuilder();
				// Resolves each company's category names to block ids. The menlei name is matched
				// to SSE blocks, dalei to level-1 CSRC blocks, and zhonglei to level-2 CSRC
				// blocks.
				v_stock_block_map_hy_sql.append("create or replace view v_stock_block_map_hy as ");
				v_stock_block_map_hy_sql.append("select company_id stock_id, ");
				v_stock_block_map_hy_sql.append("csrc_stock_menlei sse_hy, ");
				v_stock_block_map_hy_sql.append("(select block_id from stk_block_dict where block_name = csrc_stock_menlei and block_type = 'SSE') sse_hy_id, ");
				v_stock_block_map_hy_sql.append("(select block_id from stk_block_dict where block_name = csrc_stock_dalei and block_type = 'CSRC' and block_level = 1) CSRC_hy_1, ");
				v_stock_block_map_hy_sql.append(
						"(select block_id from stk_block_dict where block_name = csrc_stock_zhonglei and block_type = 'CSRC' and block_level = 2) CSRC_hy_2, csrc_stock_dalei, csrc_stock_zhonglei ");
				v_stock_block_map_hy_sql.append("from companyinfo");
				st = connection.prepareStatement(v_stock_block_map_hy_sql.toString());
				st.execute();
				st.close();
				// Only the two CSRC levels are staged here; the SSE column of the view is not
				// copied.
				String insert_all_hy_sql = "insert into stk_stock_block_map_info"
						+ "(stock_id, block_id) select stock_id, csrc_hy_1 block_id from v_stock_block_map_hy where csrc_hy_1 is not null union "
						+ " select stock_id, csrc_hy_2 block_id from v_stock_block_map_hy where csrc_hy_2 is not null ";
				st = connection.prepareStatement(insert_all_hy_sql);
				st.executeUpdate();
				st.close();

				/**
				 * 将其插入节点-板块映射表
				 */

				String map_sql = "insert into stk_stock_block_map (stock_id, block_id) "
						+ "(select stock_id , block_id from stk_stock_block_map_info where block_id is not null and stock_id is not null and stock_id <> '' and block_id <> '' and stock_id in ( select stock_id from stk_stock_dict) and (stock_id , block_id) not in ( select stock_id , block_id from stk_stock_block_map) "
						+ " group by stock_id ,block_id)";
				st = connection.prepareStatement(map_sql);
				st.executeUpdate();
				st.close();

				// 更新有变动板块的更新时间
				if (replaceIds.size() > 0) {
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					StringBuilder u = new StringBuilder("update stk_block_dict d set change_time = ? where block_id in(");
					for (int i = 1; i <= replaceIds.size(); i++) {
						u.append("?,");
					}
					st = connection.prepareStatement(u.substring(0, u.length() - 1) + ")");
					st.setTimestamp(1, ts);
					int j = 2;
					for (String blockId : replaceIds) {
						st.setString(j, blockId);
						j++;
					}
					st.executeUpdate();
					st.close();
				}
			} catch (Exception e) {
				if (connection != null) {
					connection.rollback();
				}
				LOG.warn("UpdateCompanyAndBlockAction execute Error.", e);
			} finally {
				// Statements already closed in the try block are closed again here; closeStatement
				// tolerates nulls, which covers the early returns.
				closeStatement(pbt);
				closeStatement(psi);
				closeStatement(pi);
				closeStatement(pu);
				closeStatement(pd);
				closeStatement(st);

			}
		}

		/**
		 * 关闭数据库游标
		 * 
		 * @param stat
		 */
		private void closeStatement(Statement stat) {
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 根据名称查找分类ID
		 * 
		 * @param pbt
		 *            prepareStatement数据库游标
		 * @param blockName
		 *            分类名称
		 * @param replaceIds
		 *            更新时间板块ID
		 * @return 是否查询到结果
		 */
		private boolean lookupBlockId(PreparedStatement pbt, String blockName, Set<String> replaceIds) {
			if (blockName == null) {
				return false;
			}
			ResultSet rs = null;
			try {
				pbt.setString(1, blockName);
				rs = pbt.executeQuery();
				if (rs.next()) {
					if (replaceIds != null) {
						String blockId = rs.getString("block_id");
						if (StringUtils.isNotBlank(blockId)) {
							replaceIds.add(blockId);
						}
					}
					return true;
				}
			} catch (SQLException e) {
				// 查询出错按未找到处理
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		/**
		 * 查询板块名称信息
		 * 
		 * @param pbt
		 *            prepareStatement数据库游标
		 * @param blockName
		 *            分类名称
		 * @param replaceIds
		 *            更新时间板块ID
		 * @return 板块名称
		 */
		private String resolveBlockName(PreparedStatement pbt, String blockName, Set<String> replaceIds) {
			if (blockName == null) {
				return null;
			}
			if (lookupBlockId(pbt, blockName, replaceIds)) {
				return blockName;
			}
			if (blockName.contains("和") && lookupBlockId(pbt, blockName.replace("和", "及"), replaceIds)) {
				return blockName.replace("和", "及");
			}
			if (blockName.contains("传输传输") && lookupBlockId(pbt, blockName.replace("传输传输", "传输"), replaceIds)) {
				return blockName.replace("传输传输", "传输");
			}
			return blockName;
		}

	}

	/**
	 * Runs the whole company sync synchronously on the session connection. Unlike the save
	 * methods, it does not clear the cache afterwards.
	 */
	@Override
	public void updateCompanyBlockInfo() {
		super.doWork(new CompanyBlockUpdateWork());
	}
}
