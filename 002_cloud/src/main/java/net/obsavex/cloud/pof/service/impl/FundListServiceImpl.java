/*
 * Syncs an array of public fund records into two stores: a stock dictionary entry keyed by an
 * "a"-prefixed fund id, and a fund info record keyed by stock code. updateFundList loads both
 * stores into maps and removes each entry it matches. Matched entries go through the updateInfo
 * overloads, which skip the write when isNotChanged finds no difference. Missing entries are
 * created under a code from getStockCode. Info records still left in the map after the loop are
 * flagged with type 99 and dataFrom "99". The fund-type-to-mark table is cached in a field,
 * cleared at the start of each sync and reloaded on first use.
 */
package net.obsavex.cloud.pof.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.pof.model.FundList;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.pof.model.PofStockTemplate;
import net.obsavex.cloud.pof.service.FundListServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.pof.service.PofStockTemplateServiceI;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.StockDictServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公募基金基础信息(原始数据）
 */
@Service("pofFundList")
public class FundListServiceImpl extends BaseServiceImpl implements
		FundListServiceI {

	@Autowired
	private PofStockInfoServiceI pofPofStockInfoServiceImpl;
	@Autowired
	private StockDictServiceI stockDictService;

	@Autowired
	private CrCompanyServiceI CrCompanyService;

	@Autowired
	private PofStockTemplateServiceI stockTplService;

	Logger log = Logger.getLogger(FundListServiceImpl.class);


	@Override
	public void updateFundList(FundList[] fundList){

		// Clearing the cache makes getFundMark reload the templates during this run, so template
		// changes made since the last sync take effect.
		fundType2Mark = null;

		// Both maps are consumed by remove calls below. The dictionary map is keyed by stock id
		// and the info map by stock code, so whatever stays in stockInfoMap after the loop is a
		// record that no synced fund matched.
		Map<String, StkStockDict> stockDictMap = stockDictService.getAll();
		Map<String, PofStockInfo> stockInfoMap = pofPofStockInfoServiceImpl.getAll();

		// stockCodeSet gathers every code already in use plus codes assigned during this run, so
		// getStockCode's suffix search also avoids codes handed out earlier in the same sync.
		Set<String> stockCodeSet = new HashSet<String>();
		stockCodeSet.addAll(stockInfoMap.keySet());

		int count = 0;
		for (FundList f : fundList) {
			// A skipped fund's existing info record stays in stockInfoMap and is handled as
			// unmatched after the loop.
			if (f.getPassDate()==null) { //过滤掉过会日为空的基金
				continue;
			}

			// Example: userId 15 and id 203 give compId "a15" and stockId "a203".
			String compId = new StringBuilder("a").append(f.getUserId()).toString();
			String stockId = new StringBuilder("a").append(f.getId()).toString();

			StkStockDict stockDict = stockDictMap.remove(stockId);
			if (stockDict != null) { //update
				updateInfo(f, stockDict);
				String stockCode = stockDict.getStockCode();
				PofStockInfo stockInfo = stockInfoMap.remove(stockCode);
				// A dictionary entry can exist without an info record; in that case a new info
				// record is created under the dictionary's existing code.
				if (stockInfo == null) {
					stockInfo = createPofStockInfo(f, stockCode, compId);
					stockCodeSet.add(stockCode);
				}else {
					updateInfo(f, stockInfo);
				}
			}else { //insert
				String stockCode = getStockCode(f.getFundCode(), f.getId(), stockCodeSet);
				createStkStockDict(f, stockCode, compId, stockId);
				createPofStockInfo(f, stockCode, compId);
				stockCodeSet.add(stockCode);

				// count covers only newly inserted funds, not updates.
				count++;
			}

		}

		//新同步的数据中不存在的基金设为删除状态
		if (stockInfoMap.size()>0) {
			// Records with dataFrom "0" are left as they are. Records already at type 99 with
			// dataFrom "99" are skipped, so their modify date is not bumped again on every sync.
			for (Map.Entry<String, PofStockInfo> e : stockInfoMap.entrySet()) {
				if ("0".equals(e.getValue().getDataFrom())) {
					continue;
				}
				if (e.getValue().getType()!=null && e.getValue().getType()==99 && "99".equals(e.getValue().getDataFrom())) {
					continue;
				}
				e.getValue().setType(99);
				e.getValue().setDataFrom("99");
				e.getValue().setModifyDate(new Date());
				// A save failure is printed and the loop goes on to the next record.
				try {
					pofPofStockInfoServiceImpl.saveOrUpdate(e.getValue());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}

		log.info(new StringBuilder("fundList插入").append(count).append("条数据").toString());
	}

	/**
	 * Builds and merges a new dictionary entry, with stock type "N" when the fund has no mark-up
	 * and "1" otherwise. A merge failure is printed and the object is still returned.
	 */
	private StkStockDict createStkStockDict(FundList f, String stockCode, String compId, String stockId){
		StkStockDict stockDict = new StkStockDict();
		stockDict.setStockCode(stockCode);
		if (f.noMarkUp()) {
			stockDict.setStockType("N");
		}else {
			stockDict.setStockType("1");
		}
		stockDict.setStockId(stockId);
		stockDict.setStockName(f.getProductFullName());
		stockDict.setCompanyId(compId); 

		try {
			stockDictService.merge(stockDict);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return stockDict;
	}

	/**
	 * companyId and fundType are set before setManagerType, because that method reads the company
	 * id for the advisor lookup and the fund type for the mark. A fund not in use gets type 99
	 * and, when one is given, its liquidation date.
	 */
	private PofStockInfo createPofStockInfo(FundList f, String stockCode, String compId){
		PofStockInfo pofStockInfo = new PofStockInfo();
		pofStockInfo.setStockCode(stockCode);
		pofStockInfo.setFundType(f.getFundInvestType()); //公募基金投资类型
		pofStockInfo.setFundName(f.getProductFullName());
		pofStockInfo.setCompanyId(compId);
		pofStockInfo.setOrganizeType(f.getOperationMode()); //组织形式
		pofStockInfo.setDetailType(f.getDetailInvestType()); //投资类型代码
		pofStockInfo.setFundCode(f.getFundCode());

		pofStockInfo.setFundCapital(f.getPaidInCapital());  //实收资本
		pofStockInfo.setFundEnddate(f.getProductDueDate()); //终止日
		pofStockInfo.setFundStartdate(f.getDatetimeOfEstablishment());
		pofStockInfo.setFundTrustee(f.getCustodianName()); //托管人
		pofStockInfo.setDataFrom(f.getDataFrom());

		setManagerType(pofStockInfo, f);
		if (!f.isFundInUse()) {
			pofStockInfo.setType(99);
			if (f.getLiquidationDate()!=null) {
				pofStockInfo.setLiquidatedDate(f.getLiquidationDate());
			}
		}
		try {
			pofPofStockInfoServiceImpl.merge(pofStockInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return pofStockInfo;
	}

	/**
	 * An empty or non-matching fund code becomes "F" plus the id left-padded with zeros to three
	 * characters: id "7" gives "F007" and id "1234" gives "F1234". These codes are not checked
	 * against stockCodeSet.
	 */
	private String getStockCode(String fundCode, String id, Set<String> stockCodeSet){
		String regex = "^[a-zA-Z][a-zA-Z0-9]{5}$";
		StringBuffer sb = new StringBuffer();

		if (StringUtils.isEmpty(fundCode)){  
			sb.append(id);
			while(sb.length()<3){
				sb.insert(0, "0");
			}
			return sb.insert(0, "F").toString();
		}

		if (fundCode.matches(regex)){ //判断首字母是字母,且由6位字母数字组成
			sb.append(fundCode.trim());
			char i = 'A';
			int n = 1;
			// Each clash replaces the previous one-letter suffix, so for "ABC123" the candidates
			// run "ABC123", "ABC123A", "ABC123B" and so on up to "ABC123Y". When i reaches 'Z',
			// the letter is dropped and "A1" is appended. Each later clash then replaces the last
			// character with the next n, giving "ABC123A2" up to "ABC123A9".
			while(stockCodeSet.contains(sb.toString())){
				if (i!='A'){
					sb.deleteCharAt(sb.length()-1);
				}
				if (i=='Z'){ //若A~Z都被占用 追加数字
					if (n==1){
						sb.append("A").append(String.valueOf(n));
					}else{
						sb.append(String.valueOf(n));
					}
					n++;
					continue;
				}
				sb.append(i);
				i++;
			}
			return sb.toString();
		}else{
			sb.append(id);
			while(sb.length()<3){
				sb.insert(0, "0");
			}
			return sb.insert(0, "F").toString();
		}
	}
	/**
	 * Returns true only when every synced field equals the stored one. A stored type 99, or any
	 * exception, counts as changed, so records flagged 99 are rewritten on every sync that matches
	 * them. Dates are compared by calendar day and capital through compareFloat.
	 */
	public boolean isNotChanged(PofStockInfo pofStockInfo, FundList f) {
		if (pofStockInfo.getType()!=null && pofStockInfo.getType()==99) {
			return false;
		}
		boolean result;
		try {
			String compId = new StringBuilder("a").append(f.getUserId()).toString();
			result =  StringUtils.equals(f.getFundInvestType(), pofStockInfo.getFundType())&&
					StringUtils.equals(f.getDetailInvestType(), pofStockInfo.getDetailType())&&
					StringUtils.equals(f.getProductFullName(), pofStockInfo.getFundName())&&
					StringUtils.equals(compId, pofStockInfo.getCompanyId())&&
					StringUtils.equals(f.getFundCode(), pofStockInfo.getFundCode())&&
					StringUtils.equals(f.getManageType(), pofStockInfo.getManageType())&& //管理方式
					StringUtils.equals(f.getOperationMode(), pofStockInfo.getOrganizeType())&&
					compareFloat(pofStockInfo.getFundCapital(), f.getPaidInCapital())==0 && //实收资本
					isSameDate(pofStockInfo.getFundEnddate(), f.getProductDueDate()) &&//存续期限
					isSameDate(pofStockInfo.getFundStartdate(), f.getDatetimeOfEstablishment())&& //成立日期
					StringUtils.equals(pofStockInfo.getFundTrustee(), f.getCustodianName())&& //托管人
					isSameDate(pofStockInfo.getPassDate(), f.getPassDate())&& //过会日期
					!liquidationChanged(pofStockInfo,f) ;				
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Compares only stock type, name and company id; any exception counts as changed.
	 */
	public boolean isNotChanged(StkStockDict stockDict, FundList f){
		
		boolean result;
		try {
			String compId = new StringBuilder("a").append(f.getUserId()).toString();
			String stockId = new StringBuilder("a").append(f.getId()).toString();
			String stockType="";
			if (f.noMarkUp()) {
				stockType="N";
			}else {
				stockType="1";
			}
			result =  StringUtils.equals(stockType, stockDict.getStockType())&&
					StringUtils.equals(f.getProductFullName(), stockDict.getStockName())&&
					StringUtils.equals(compId, stockDict.getCompanyId());
				} catch (Exception e) {
					result = false;
				}
				return result;
	}
	/**
	 * 清盘期间  type ==99
	 * @param pofStockInfo
	 * @param f
	 * @return
	 */
	private boolean liquidationChanged(PofStockInfo pofStockInfo, FundList f) {
		// From isNotChanged, a stored type 99 has already returned there, so on that path the
		// result equals !f.isFundInUse(). In general, a fund in use counts as changed only when
		// its stored type is 99. A fund out of use whose record is already 99 counts as changed
		// only when a new liquidation date is given and the stored date is missing or differs.
		if (f.isFundInUse()) {
			if (pofStockInfo.getType()!=null && pofStockInfo.getType()==99) {
				return true;
			}else {
				return false;
			}
		}
		
		if (pofStockInfo.getType()!=null && pofStockInfo.getType()==99) {
			if (f.getLiquidationDate()!=null && pofStockInfo.getLiquidatedDate()==null||
					f.getLiquidationDate()!=null && f.getLiquidationDate().compareTo(pofStockInfo.getLiquidatedDate())!=0) {
				return true;
			}
			return false;
		}		
		return true;
	}
	
	/**
	 * Orders null before any value: (null, null) gives 0, (null, 2.5) gives -1 and (2.5, null)
	 * gives 1.
	 */
	private int compareFloat(Float f1, Float f2) {
		if (f1==null) { //小于
			return f2==null? 0: -1;
		}
		return f2==null? 1: f1.compareTo(f2);
	}
	
	private boolean isSameDate(Date date1, Date date2){
		if (date1 == null && date2 == null) {
			return true;
		} else if (date1 == null || date2 == null) {
			return false;
		} else {
			// Only the calendar day in the default time zone is compared, so 10:00 and 18:00 on
			// the same day are equal.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dataStr1 = sdf.format(date1);
			String dataStr2 = sdf.format(date2);
			return dataStr1.equals(dataStr2);
		}
	}

	/**
	 * 判断管理的类型
	 * @param info
	 * @param fund
	 */
	private void setManagerType(PofStockInfo info, FundList fund) {
		// The advisor name is looked up by info's company id, so companyId must already be set,
		// and an existing non-empty advisor is kept. passDate and fundMark are set on both paths,
		// and fundMark is derived from info's fund type.
		if(("顾问管理".equals(fund.getManageType()))
				&&(info.getFundAdvistor() ==null || StringUtils.isEmpty(info.getFundAdvistor())) ){
			info.setManageType(fund.getManageType());
			info.setFundAdvistor(CrCompanyService.getNeeqNameById(info.getCompanyId()));
		}else{
			info.setManageType(fund.getManageType());
		}
		info.setPassDate(fund.getPassDate());
		int fundmark = getFundMark(info.getFundType());
		info.setFundMark(fundmark);
	}

	
	private Map<String, Integer> fundType2Mark=null; //基金类型与券商规则表的对应关系
	/**
	 * The map is built once from all templates, and a repeated fund type keeps the last template's
	 * mark. A type with no entry gives 0.
	 */
	private int getFundMark(String fundType) {
		if (fundType2Mark==null) {
			fundType2Mark = new HashMap<String, Integer>();
			List<PofStockTemplate> list = stockTplService.find();
			for (PofStockTemplate obj : list) {
				fundType2Mark.put(obj.getFundType(), obj.getFundMark());
			}
		}

		Integer val = fundType2Mark.get(fundType);
		if (val==null) {
			return 0;
		}
		return val.intValue();
	}
	
	/**
	 * Writes only when isNotChanged finds a difference. A null product name keeps the stored name.
	 * The stored stock type is kept when the fund has mark-up but no invest type. Stock id and
	 * company id are always overwritten, and a merge failure is logged, not thrown.
	 */
	private void updateInfo(FundList fund, StkStockDict stockDict) {
		if (isNotChanged(stockDict, fund)) {
			return;
		}
		String compId = new StringBuilder("a").append(fund.getUserId()).toString();
		String stockId = new StringBuilder("a").append(fund.getId()).toString();

		if (fund.noMarkUp()) {
			stockDict.setStockType("N");
		}else if(fund.getFundInvestType()!=null) {
			stockDict.setStockType("1");
		}
		stockDict.setStockId(stockId);
		if(fund.getProductFullName()!=null) {
			stockDict.setStockName(fund.getProductFullName());
		}
		stockDict.setCompanyId(compId);
		try {
			stockDictService.merge(stockDict);
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * Null fields from the sync keep their stored values, and an empty invest type keeps the
	 * stored fund type. Company id and dataFrom are always overwritten. Type becomes 99 for a fund
	 * out of use and null otherwise, so a fund back in use loses its 99 flag.
	 */
	private void updateInfo(FundList fund, PofStockInfo stockInfo) {
		if(isNotChanged(stockInfo, fund)) {
			return;
		}
		String compId = new StringBuilder("a").append(fund.getUserId()).toString();
		String stockId = new StringBuilder("a").append(fund.getId()).toString();
		
		if (!StringUtils.isEmpty(fund.getFundInvestType())) {
			stockInfo.setFundType(fund.getFundInvestType()); //公募基金投资类型
		}
		if (fund.getProductFullName()!=null) {
			stockInfo.setFundName(fund.getProductFullName());
		}
		stockInfo.setCompanyId(compId);
		if (fund.getFundCode()!=null) {
			stockInfo.setFundCode(fund.getFundCode());
		}

		if (fund.getOperationMode()!=null) {
			stockInfo.setOrganizeType(fund.getOperationMode()); //组织形式
		}
		if (fund.getDetailInvestType()!=null) {
			stockInfo.setDetailType(fund.getDetailInvestType()); //种类
		}
		if (fund.getPaidInCapital()!=null) {
			stockInfo.setFundCapital(fund.getPaidInCapital());
		}
		if (fund.getDatetimeOfEstablishment()!=null) {
			stockInfo.setFundStartdate(fund.getDatetimeOfEstablishment());
		}
		if (fund.getProductDueDate()!=null) {
			stockInfo.setFundEnddate(fund.getProductDueDate()); //终止日
		}
		if (fund.getCustodianName()!=null) {
			stockInfo.setFundTrustee(fund.getCustodianName()); //托管人
		}
		stockInfo.setDataFrom(fund.getDataFrom());
		stockInfo.setModifyDate(new Date());
		setManagerType(stockInfo, fund);
		if (!fund.isFundInUse()) {
			stockInfo.setType(99);
			if (fund.getLiquidationDate()!=null) {
				stockInfo.setLiquidatedDate(fund.getLiquidationDate());
			}					
		}else {
			stockInfo.setType(null);
		}
		try {
			pofPofStockInfoServiceImpl.merge(stockInfo);
		} catch (Exception e) {
			log.error(e);
		}
	}
	@Override
	public List<FundList> getFundList() {
		// HQL over all FundList rows in ascending pass-date order.
		return this.find( " from FundList order by passDate");
	}
	
	
	
}
