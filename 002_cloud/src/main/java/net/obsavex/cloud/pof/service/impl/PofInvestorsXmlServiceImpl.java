/*
 * Parses investor disclosure XML files, each naming a filing company code, a record date, fund
 * products and their investors, and stages the result either in database staging tables or in
 * per-company Redis hashes. The parse helpers fill shared instance fields (pofs, investor,
 * recordNo, recordDate, yearDate, monthdate) that the save code then reads, and the three methods
 * that parse files are synchronized on the singleton bean. savePofInvestors walks the queued XML
 * folder, stages each file through saveInvestXml, then promotes staged investors into
 * pof_invest_info and rebuilds report and holding relations through JDBC Work objects.
 * saveRedisInvestXml checks an upload against the logged-in company and parks it in Redis, and
 * showRedisPofStock and deleteRedisPofStock drain or clear those entries. Other methods copy the
 * previous month forward, test whether a month is still empty, count reported products and queue
 * upload records in a Redis list.
 */
package net.obsavex.cloud.pof.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.pof.model.Investor;
import net.obsavex.cloud.pof.model.Pof;
import net.obsavex.cloud.pof.model.PofInvestInfo;
import net.obsavex.cloud.pof.model.PofInvestInfoOV;
import net.obsavex.cloud.pof.model.StgStockUser;
import net.obsavex.cloud.pof.model.StgStockUserMap;
import net.obsavex.cloud.pof.model.StgStockUserOV;
import net.obsavex.cloud.pof.model.StgStockUserRecord;
import net.obsavex.cloud.pof.service.PofInvestInfoServiceI;
import net.obsavex.cloud.pof.service.PofInvestorsXmlServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.pof.service.PofStockUserMapServiceI;
import net.obsavex.cloud.pof.service.StgStockUserMapServiceI;
import net.obsavex.cloud.pof.service.StgStockUserRecordServiceI;
import net.obsavex.cloud.pof.service.StgStockUserServiceI;
import net.obsavex.cloud.pof.service.StkStockDictServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.utils.JSonHelper;

import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Pof披露投资者数据解析内容Service
 */
@Service
public class PofInvestorsXmlServiceImpl extends BaseServiceImpl implements PofInvestorsXmlServiceI {

	/**
	 * Hash of staged fund-investor map entries; the outer key is "stgStockMapRedis" plus a company
	 * code, and each field key is company code, fund code, certificate type, certificate id and
	 * "-year-month".
	 */
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, StgStockUserMap> stgStockMapOper;

	/**
	 * Hash of staged investor entries; the outer key is "stgStockUserRedis" plus a company code,
	 * and each field key is certificate type, certificate id, company code, fund code and
	 * "-year-month".
	 */
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, StgStockUser> stgStockUserOper;

	/**
	 * Redis list that saveEnqueRecord pushes JSON upload records onto.
	 */
	@Resource(name = "redisTemplate")
	private ListOperations<String, String> recordQueue;

	@Autowired
	private BaseDaoI<PofInvestInfoOV> pofInvestInfoOVDao;

	@Autowired
	public StgStockUserServiceI stgStockUserServiceImpl;

	/**
	 * Both this field and the next hold a StgStockUserMapServiceI; savePofInvestors queries
	 * through the second, the other methods through this one.
	 */
	@Autowired
	public StgStockUserMapServiceI stgStockUserMapServiceImpl;

	@Autowired
	public StgStockUserMapServiceI stgStockUserMapServiceI;

	@Autowired
	public PofInvestInfoServiceI pofInvestInfoServiceIImpl;

	@Autowired
	public PofStockUserMapServiceI pofStockUserMapServiceImpl;

	@Autowired
	private StkStockDictServiceI stkStockDictServiceImpl;

	@Autowired
	private StgStockUserRecordServiceI stgStockUserRecordService;

	@Autowired
	private BaseDaoI<StkStockDict> baseDao;

	@Autowired
	private IdentifierService identifierService;

	@Autowired
	private PofStockInfoServiceI pofStockInfoServiceImpl;


	/**
	 * Parse results for the file being handled; they are filled by processPof and processInvestor
	 * and read by whichever save method called the parse.
	 */
	private List<Pof> pofs = new ArrayList<Pof>();
	private List<Investor> investor = new ArrayList<Investor>();
	private Map<String, String> mappedPof = new HashMap<String, String>();
	private String managetName;// 上报管理人名称
	/**
	 * Company code from pof-record-no; it goes into staging rows, Redis keys, the history file
	 * name and the fund-code lookup in processPof.
	 */
	private String recordNo;// 机构代码
	/**
	 * Record date from the file; saveInvestXml stages under it and savePofInvestors collects it
	 * after each file to know which dates to promote.
	 */
	private Date recordDate;// 上报日期
	/**
	 * Year and month of the file being handled, set from the file name by savePofInvestors or from
	 * the arguments of saveRedisInvestXml, and used in Redis field keys and the history file name.
	 */
	private int yearDate;
	private int monthdate;

	/**
	 * Builds one Pof from the pof-name and pof-code children of a pof element and ignores other
	 * children.
	 */
	private void processPof(XdmElement element) {
		Pof pof = new Pof();
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement e = (XdmElement) child;
				String localName = e.getLocalName();
				if ("pof-name".equals(localName)) {
					String text = e.getInnerText();// 基金名称
					pof.setPofName(text);
				} else if ("pof-code".equals(localName)) {
					String text = e.getInnerText();// 基金代码
					// The second argument is looked up with the current recordNo, so pof-record-no
					// must come before the pof elements in the document; otherwise the lookup uses
					// the value left from the previous file or null.
					pof.setFundCode(text,pofStockInfoServiceImpl.getByFundCode(text,recordNo));
				}
			}
		}
		// pofs and mappedPof are instance fields of a singleton service, so parsed products pile
		// up across calls until saveInvestXml clears pofs at its end or saveRedisInvestXml clears
		// it at its start.
		this.pofs.add(pof); 
		mappedPof.put(pof.getStockCode(), pof.getStockCode()); 
	}

	/**
	 * Builds one Investor from the known child elements of an investor element; children with
	 * other names are skipped, so their setters are never called.
	 */
	private void processInvestor(XdmElement element) {
		Investor inv = new Investor();
		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement e = (XdmElement) child;
				String localName = e.getLocalName();
				if ("investor-name".equals(localName)) {
					String text = e.getInnerText();// 投资者姓名
					inv.setInvestorName(text);
				} else if ("ID-type".equals(localName)) {
					String text = e.getInnerText();// 证件类型
					inv.setIdType(text);
				} else if ("ID-code".equals(localName)) {
					String text = e.getInnerText();// 证件号码
					inv.setIdCode(text);
				} else if ("email".equals(localName)) {
					String text = e.getInnerText();// 邮箱
					inv.setEmail(text);
				} else if ("mobile-phone".equals(localName)) {
					String text = e.getInnerText();// 手机
					inv.setMobilePhone(text);
				} else if ("contact-name".equals(localName)) {
					String text = e.getInnerText();// 联系人姓名
					inv.setSecName(text);
				} else if ("pof-codes".equals(localName)) {
					String text = e.getInnerText();// 产品代码
					// pof-codes holds comma-separated fund codes, which the save methods split to
					// tie the investor to each product.
					inv.setPofCodes(text);
				}
			}
		}
		// The investor list is shared across calls like pofs and is cleared at the same points.
		this.investor.add(inv);
	}

	/**
	 * Stages one XML file into the database: parses it, clears earlier staging and investor rows
	 * for each fund in it, writes fresh staging rows, copies the file into the history folder and
	 * deletes it. yearDate and monthdate must be set before the call, as savePofInvestors does,
	 * because they appear in the Redis keys and the history file name.
	 */
	@Override 
	public synchronized void saveInvestXml(String fileName) {
		try {
			XdmDocument doc = new XdmDocument();
			doc.load(fileName);
			XdmElement rootElement = doc.getDocumentElement();
			for (XdmNode child = rootElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.isElement()) {
					XdmElement e = (XdmElement) child;
					String localName = e.getLocalName();
					if ("pof-manager-name".equals(localName)) {
						managetName = e.getInnerText();
					} else if ("pof-record-no".equals(localName)) {
						recordNo = e.getInnerText();
					} else if ("record-date".equals(localName)) {
						// Date.valueOf takes the yyyy-[m]m-[d]d form, so record-date must be in
						// that form.
						recordDate = Date.valueOf(e.getInnerText());
					} else if ("pof".equals(localName)) {
						processPof(e);
					} else if ("investor".equals(localName)) {
						processInvestor(e);
					}
				}
			}
			// For every fund in the file, the staging and pof_invest_info rows for its company and
			// record date are deleted first, so loading the same month again replaces rows instead
			// of adding to them.
			for (Pof pof : pofs) {
				Date reportdate = null;// 上报日期
				if (recordDate != null) {
					// A fresh Date is passed so the Work object does not share the field's
					// instance; it stays null when the file had no record-date.
					reportdate = new Date(recordDate.getTime());
				}
				initPof(reportdate, pof.getStockCode(),recordNo);
			}
		} catch (IOException e) {
			// 加载XML文件失败
			e.printStackTrace();
			System.out.println("PofInvestorsXmlServiceImpl 101: " + e.getMessage());
			// On a load failure the lists are cleared so the next file does not inherit this
			// file's products and investors.
			investor.clear();
			pofs.clear();
			return;
		}
		if (investor != null && pofs != null) {
			for (Investor in : investor) {
				String pofcode = null;
				// Each listed code is handled on its own; for example "F1,F2" gives one map row
				// per code that matches a parsed pof and one user row per code even when no pof
				// matched.
				String[] code = in.getPofCodes().split(",");
				for (int i = 0; i < code.length; i++) {
					pofcode = code[i];
					for (Pof pof : pofs) {
						if (pof.getStockCode().equals(pofcode)) { 
							// Field key of the matching Redis map entry, for example "P1" + "F1" +
							// "0" + "123" + "-2020-6" gives "P1F10123-2020-6"; the month is not
							// zero-padded.
							String keyMap=recordNo+pof.getStockCode()+in.getIdType()+in.getIdCode()+"-"+yearDate+"-"+monthdate;
							// 数据放入中间表
							StgStockUserMap userMap = stgStockUserMapServiceImpl.getByStgStockUserMap(in.getIdType(),
									in.getIdCode(), recordNo, pof.getStockCode(), recordDate);
							// An existing staging row for the same certificate, company, fund and
							// date is refreshed; otherwise a new row is created with the next id
							// from the identifier service.
							if (userMap != null) {
								userMap.setCertificateId(in.getIdCode());
								userMap.setCertificateType(in.getIdType());
								userMap.setCompanyId(recordNo);
								userMap.setFundName(pof.getPofName());
								userMap.setFundCode(pof.getStockCode());
								userMap.setReportDate(recordDate);
								stgStockUserMapServiceImpl.saveOrUpdate(userMap);
								// Once the row is in the database, the same entry is removed from
								// the company's Redis hash so it no longer shows as pending there.
								stgStockMapOper.delete("stgStockMapRedis".concat(recordNo),keyMap);
							} else {
								Long newid = identifierService.getNextId("stg_stock_user_map");// 获取id

								StgStockUserMap stockUserMap = new StgStockUserMap();
								stockUserMap.setId(newid.toString());
								stockUserMap.setCertificateId(in.getIdCode());
								stockUserMap.setCertificateType(in.getIdType());
								stockUserMap.setCompanyId(recordNo);
								stockUserMap.setFundName(pof.getPofName());
								stockUserMap.setFundCode(pof.getStockCode());
								stockUserMap.setReportDate(recordDate);
								stgStockUserMapServiceImpl.save(stockUserMap);
								stgStockMapOper.delete("stgStockMapRedis".concat(recordNo), keyMap); 
							}
						}
					}
					// 数据放入中间表
					String keyUser=in.getIdType()+in.getIdCode()+recordNo+pofcode+"-"+yearDate+"-"+monthdate;
					// The user staging row uses the key order type, id, company, fund, which
					// differs from the map key, so the two keys of one investor are not
					// interchangeable.
					StgStockUser users = stgStockUserServiceImpl.getByStgStockUser(in.getIdType(), in.getIdCode(),
							recordNo, pofcode, recordDate);
					if (users != null) {
						users.setCertificateId(in.getIdCode());
						users.setCertificateType(in.getIdType());
						users.setTelePhone(in.getMobilePhone());
						users.setEmail(in.getEmail());
						users.setCompanyId(recordNo);
						users.setSecName(in.getSecName());
						users.setName(in.getInvestorName());
						users.setStockCode(pofcode);//产品代码
						users.setReportDate(recordDate);
						stgStockUserServiceImpl.saveOrUpdate(users);
						// As with the map entry, the Redis copy of this user is dropped after the
						// database write.
						stgStockUserOper.delete("stgStockUserRedis".concat(recordNo), keyUser);
					} else {
						StgStockUser user = new StgStockUser();
						Long newid = identifierService.getNextId("stg_stock_user");// 获取id

						user.setId(newid.toString());
						user.setCertificateId(in.getIdCode());
						user.setCertificateType(in.getIdType());
						user.setTelePhone(in.getMobilePhone());
						user.setEmail(in.getEmail());
						user.setCompanyId(recordNo);
						user.setSecName(in.getSecName());
						user.setName(in.getInvestorName());
						user.setStockCode(pofcode);
						user.setReportDate(recordDate);
						stgStockUserServiceImpl.save(user);
						stgStockUserOper.delete("stgStockUserRedis".concat(recordNo), keyUser); 
					}
				}
			}
		} 
		ConfigProperties props=ConfigUtil.getConfigProperties();
		// Processed files go to REPORT_DISC_HOME/investors/history, named
		// recordNo_year_month_.xml; a later file for the same company and month overwrites the
		// earlier copy.
		String filePath = (String) props.getProperty("REPORT_DISC_HOME") + File.separator + "investors" + File.separator
				+ "history";
		String newFileName = PathUtil.makePath(filePath, recordNo + "_" + yearDate + "_" + monthdate + "_" + ".xml");//新文件名
		File file = new File(fileName);
        try{
        	 int bytesum = 0; 
        	 int byteread = 0; 
            if(file.exists()){
        		// The target must resolve inside the history folder; a recordNo such as "../x"
        		// would otherwise place the copy elsewhere, so that case is raised as an
        		// IOException and the source file is kept.
        		if (!isInsideFolder(new File(filePath), new File(newFileName))) {
        			throw new IOException("Output file is outside the history folder: " + newFileName);
        		}
        		InputStream inStream=new FileInputStream(fileName);
        		try {
        		// This output stream is closed in the finally block below.
        		FileOutputStream fs=new FileOutputStream(newFileName);
        		try {
        		  // Plain buffered copy: each read fills up to 1444 bytes and exactly the bytes
        		  // read are written, and the running total is printed after each chunk.
        		  byte[] buffer = new byte[1444];  
        		   
        		   while ( (byteread = inStream.read(buffer)) != -1) {  
        		     bytesum += byteread;  
        		     System.out.println(bytesum);  
        		     fs.write(buffer, 0, byteread);  
        		    }
        		} finally {
        			fs.close();
        		}
        		} finally {
    			inStream.close();
        		}
            }
            // The source file is deleted only after the copy above succeeded.
            file.delete();
        } catch (IOException e){
            e.printStackTrace();
        }
		// Clearing here keeps the next file from reprocessing this file's products and investors,
		// since the lists live on the singleton.
		investor.clear();
		pofs.clear();
	}
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The base gets a
	 * trailing separator so that, for example, ".../history2/a.xml" is not taken to be inside
	 * ".../history".
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Returns up to 30 investor rows of a company, newest report first, each joined with its
	 * product from stk_stock_dict by stock code; the "limit 0,30" form is MySQL syntax.
	 */
	@Override
	public List<Map> showPofStock(String code) {
		String sql = "select pti.id, pti.certificate_id ,pti.certificate_type ,pti.company_id ,pti.report_date ,pti.email ,pti.telephone ,pti.name ,pti.sec_name ,ssd.stock_id, ssd.stock_code,ssd.stock_name,ssd.stock_type "
				+ "from  pof_invest_info pti,stk_stock_dict ssd "
				+ "where  ssd.stock_code =pti.stock_code and pti.company_id=:company_id order by pti.report_date DESC limit 0,30";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("company_id", code);
		return pofInvestInfoOVDao.findBySql(sql, params);
	}
	/**
	 * Empties both Redis staging hashes of the logged-in user's company, which is read from the
	 * Shiro session attribute "SysUser".
	 */
	@Override
	public void deleteRedisPofStock() {
		Subject currentUser = SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();
		SystemUser user = (SystemUser) currentSession.getAttribute("SysUser");
		// Fields are deleted one at a time from the key set read first; entries added after the
		// keys call are left in place.
		Set<String> keys=stgStockUserOper.keys("stgStockUserRedis".concat(user.getOrgId()));
		for (String string : keys) {
			stgStockUserOper.delete("stgStockUserRedis".concat(user.getOrgId()), string);
		}
		// The map hash has keys of its own form (company, fund, certificate), so its own keys are deleted.
		for (String keyMap : stgStockMapOper.keys("stgStockMapRedis".concat(user.getOrgId()))) {
			stgStockMapOper.delete("stgStockMapRedis".concat(user.getOrgId()), keyMap);
		}
	}
	/**
	 * Drains the logged-in company's Redis investor hash: every entry read is deleted together
	 * with its matching map entry, and those whose product is in stk_stock_dict are returned
	 * joined with the product data. A second call returns an empty list unless new entries were
	 * staged meanwhile.
	 */
	@Override
	public List<StgStockUserOV> showRedisPofStock(HttpServletRequest request,HttpServletResponse response,String orgid) {
		List<StgStockUserOV> pofOVList = new ArrayList<StgStockUserOV>();
		Subject currentUser = SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();
		SystemUser user = (SystemUser) currentSession.getAttribute("SysUser");
		// The hash is chosen by the session user's organisation, not by the orgid argument.
		Set<String> keys=stgStockUserOper.keys("stgStockUserRedis".concat(user.getOrgId()));  
		if (!keys.isEmpty()) {
			for (String string : keys) { 
				StgStockUser pofUser=stgStockUserOper.get("stgStockUserRedis".concat(user.getOrgId()), string);
				stgStockUserOper.delete("stgStockUserRedis".concat(user.getOrgId()), string);
				// The map hash keys the same entry by company, fund, certificate type and id, then the same "-year-month".
				String period = string.substring((pofUser.getCertificateType() + pofUser.getCertificateId() + pofUser.getCompanyId() + pofUser.getStockCode()).length());
				// The map key is rebuilt from the user's fields plus the period cut from the user
				// key; for example user key "0123P1F1-2020-6" has the prefix "0123P1F1" of length
				// 8, giving "-2020-6" and the map key "P1F10123-2020-6".
				stgStockMapOper.delete("stgStockMapRedis".concat(user.getOrgId()), pofUser.getCompanyId() + pofUser.getStockCode() + pofUser.getCertificateType() + pofUser.getCertificateId() + period); 
				String hql="from StkStockDict where stockCode=:stockCode";
				Map<String, Object> params = new HashMap<String, Object>();
				// pofUser is dereferenced above, before the null check below, so a missing entry
				// throws there.
				params.put("stockCode", pofUser.getStockCode());
				// Only entries whose stock code is found in stk_stock_dict are added to the
				// result, though both Redis entries are already removed either way.
				StkStockDict stock=baseDao.getByHql(hql, params);
				if (pofUser != null && stock != null) {
					StgStockUserOV stgUser=new StgStockUserOV();
					stgUser.setId(pofUser.getId());
					stgUser.setCertificateId(pofUser.getCertificateId());
					stgUser.setCertificateType(pofUser.getCertificateType());
					stgUser.setCompanyId(pofUser.getCompanyId());
					stgUser.setEmail(pofUser.getEmail());
					stgUser.setName(pofUser.getName());
					stgUser.setSecName(pofUser.getSecName());
					stgUser.setReportDate(pofUser.getReportDate());
					stgUser.setStockCode(pofUser.getStockCode());
					stgUser.setStockId(stock.getStockId());
					stgUser.setStockName(stock.getStockName());
					stgUser.setStockPinyin(stock.getStockPinyin());
					stgUser.setStockType(stock.getStockType());
					stgUser.setTelePhone(pofUser.getTelePhone()); 
					pofOVList.add(stgUser);
				}
			} 
			return pofOVList;
		}else {
			return pofOVList;
		}
	}

	/**
	 * Rebuilds the links between investors, reports and products for one fund and report date from
	 * stg_stock_user_map. The five statements run in order on the session's connection, and the
	 * holding flags are set before new links are inserted so the inserted rows start with '1' and
	 * are not touched by the flag updates.
	 */
	class PofInsertInit implements Work {
		private Date reportDate;
		private String fundCode;

		public PofInsertInit(Date reportDate, String fundCode) {
			this.reportDate = reportDate;
			this.fundCode = fundCode;
		}

		@Override
		public void execute(Connection connection) throws SQLException {
			//删除投资者和报表关系
			StringBuffer sql = new StringBuffer();
			// Step one drops every investor-report link for the fund's reports on that date, so
			// step two can insert the full set again without duplicates.
			sql.append("delete from pof_report_user_map");
			sql.append(" where report_id in (select report_id from cr_report cr");
			sql.append(" where cr.report_mark_date=?");
			sql.append(" and cr.stock_code=?)");
			PreparedStatement pt = connection.prepareStatement(sql.toString());
			pt.setDate(1, reportDate);
			pt.setString(2, fundCode);
			pt.executeUpdate();
			//重新生成投资者和报表关系
			sql = new StringBuffer();
			// Step two links each pof_user whose certificate type and id match a staged entry to
			// the cr_report of the same fund and mark date.
			sql.append("insert into pof_report_user_map (USER_ID,report_id,stock_code,report_mark_date)");
			sql.append(" select pu.user_id,cr.report_id,cr.stock_code,cr.report_mark_date from stg_stock_user_map stgsum,cr_report cr ,pof_user pu ");
			sql.append(" where stgsum.report_date = cr.report_mark_date and cr.stock_code = stgsum.fund_code ");
			sql.append(" and pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type");
			sql.append(" and stgsum.report_date=?");
			sql.append(" and stgsum.fund_code=?");
			pt = connection.prepareStatement(sql.toString());
			pt.setDate(1, reportDate);
			pt.setString(2, fundCode);
			pt.executeUpdate();
			//不在最新报文中的投资者设置为未持有
			sql = new StringBuffer();
			// Step three marks as no longer held ('0') the fund's holdings whose user is missing
			// from the fund's latest staged report; only rows still at '1' change.
			sql.append("update pof_stock_user_map psum set hold_flag ='0' ");
			sql.append(" where not exists (select 1 from stg_stock_user_map stgsum,pof_user pu");
			sql.append(" where pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type  ");
			sql.append(" and psum.stock_code=stgsum.fund_code ");
			sql.append(" and stgsum.report_date = (select max(report_date) from stg_stock_user_map where stock_code = stgsum.fund_code)");
			sql.append(" and psum.user_id=pu.user_id)");
			sql.append(" and hold_flag='1'");
			sql.append(" and psum.stock_code=?");
			pt = connection.prepareStatement(sql.toString());
			pt.setString(1, fundCode);
			pt.executeUpdate();
			//最新报文中的投资者设置为持有
			sql = new StringBuffer();
			// Step four sets back to '1' the holdings whose user appears in the latest staged
			// report and that were at '0'.
			sql.append("update pof_stock_user_map psum set hold_flag ='1'");
			sql.append(" where exists (select 1 from stg_stock_user_map stgsum,pof_user pu");
			sql.append(" where pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type");
			sql.append(" and psum.stock_code=stgsum.fund_code");
			sql.append("  and stgsum.report_date = (select max(report_date) from stg_stock_user_map where stock_code = stgsum.fund_code)");
			sql.append(" and psum.user_id=pu.user_id)");
			sql.append(" and hold_flag='0'");
			sql.append(" and psum.stock_code=?");
			pt = connection.prepareStatement(sql.toString());
			pt.setString(1, fundCode);
			pt.executeUpdate();
			//新增尚不存在的投资者和产品关系
			sql = new StringBuffer();
			// Step five adds a holding at '1' for every matched user of this date and fund who has
			// no holding row for the fund yet.
			sql.append("insert into pof_stock_user_map (certificate_id,certificate_type,company_id ,stock_code,user_id,hold_flag)");
			sql.append(" select pu.certificate_id,pu.certificate_type,stgsum.company_id ,stgsum.fund_code,pu.user_id,'1' ");
			sql.append(" from stg_stock_user_map stgsum,pof_user pu ");
			sql.append(" where pu.certificate_id = stgsum.certificate_id ");
			sql.append(" and pu.certificate_type = stgsum.certificate_type");
			sql.append(" and not exists (select 1 from pof_stock_user_map psum  ");
			sql.append(" where psum.stock_code=stgsum.fund_code");
			sql.append(" and psum.user_id=pu.user_id)");
			sql.append(" and stgsum.report_date=?");
			sql.append(" and stgsum.fund_code=?");
			pt = connection.prepareStatement(sql.toString());
			pt.setDate(1, reportDate);
			pt.setString(2, fundCode);
			pt.executeUpdate();

		}
	}
	/**
	 * Deletes the staging map, staging user and pof_invest_info rows of one fund, report date and
	 * company, in that order, so a file can be reloaded without leaving the earlier rows.
	 */
	class Pofdelete implements Work {
		private Date reportDate;
		private String fundCode;
		private String companyID;

		public Pofdelete(Date reportDate, String fundCode,String recordNo) {
			this.reportDate = reportDate;
			this.fundCode = fundCode;
			this.companyID =recordNo;
		}

		@Override
		public void execute(Connection connection) throws SQLException {
			// 删除中间映射表
			StringBuffer sql = new StringBuffer();
			sql.append("DELETE FROM stg_stock_user_map");
			sql.append(" WHERE fund_code=?");
			sql.append(" and report_date=?");
			sql.append(" and company_id=?");
			PreparedStatement pt = connection.prepareStatement(sql.toString());
			pt.setString(1, fundCode);
			pt.setDate(2, reportDate);
			pt.setString(3, companyID);
			pt.executeUpdate();
			// 删除中间表
			sql = new StringBuffer();
			sql.append("delete from stg_stock_user");
			sql.append(" WHERE stock_code=?");
			sql.append(" and report_date=?");
			sql.append(" and company_id=?");
			pt = connection.prepareStatement(sql.toString());
			pt.setString(1, fundCode);
			pt.setDate(2, reportDate);
			pt.setString(3, companyID);
			pt.executeUpdate();
			// 删除投资者信息
			sql = new StringBuffer();
			sql.append("delete from pof_invest_info");
			sql.append(" WHERE stock_code=?");
			sql.append(" and report_date=?");
			sql.append(" and company_id=?");
			pt = connection.prepareStatement(sql.toString());
			pt.setString(1, fundCode);
			pt.setDate(2, reportDate);
			pt.setString(3, companyID);
			pt.executeUpdate();

		}
	}

	/**
	 * Runs PofInsertInit through the base service's doWork, which hands it a JDBC connection.
	 */
	@Override
	public void initPofInsert(Date reportDate, String fundCode) {
		PofInsertInit init = new PofInsertInit(reportDate, fundCode);
		super.doWork(init);
	}
	/**
	 * Runs Pofdelete for one fund, date and company through doWork; saveInvestXml calls it for
	 * each parsed fund before staging.
	 */
	public void initPof(Date reportDate, String fundCode,String recordNo) {
		Pofdelete init = new Pofdelete(reportDate, fundCode,recordNo);
		super.doWork(init);
	}

	/**
	 * Processes every file queued under REPORT_DISC_HOME/investors/Xml, creating the folder when
	 * missing and returning when it is empty. Each file is staged through saveInvestXml, then for
	 * each distinct record date met, the staged investors are copied into pof_invest_info and the
	 * relation rebuild is run per staged map row.
	 */
	@Override
	public synchronized void savePofInvestors() {
ConfigProperties props=ConfigUtil.getConfigProperties();
		String filePath = (String) props.getProperty("REPORT_DISC_HOME") + File.separator + "investors" + File.separator
				+ "Xml";
		File root = new File(filePath);
		if (!root.exists()) {
			root.mkdirs();// 创建完整路径
		}
		File[] fs = root.listFiles();// 遍历某目录下所有文件路径,包含文件夹
		if (fs.length==0) {
			return;
		}
		List<Date> reportDates = new ArrayList<Date>();
		for (int i = 0; i < fs.length; i++) {
			//年 + 月
			String[] path = fs[i].getAbsolutePath().split("_");
			// The year and month come from the absolute path split on "_", for example
			// ".../Xml/P1_2020_6_.xml" gives "2020" and "6"; this needs the folder path itself to
			// be free of "_" and every file in the folder to follow the name form, or parseInt
			// throws.
			yearDate = Integer.parseInt(path[1].toString());
			monthdate = Integer.parseInt(path[2].toString());
			// saveInvestXml deletes the file after copying it to history, so the same file is not
			// picked up on the next run.
			saveInvestXml(fs[i].getAbsolutePath());
			// recordDate still holds the value from the file just staged; Date.equals compares
			// milliseconds, so a date met twice is kept once.
			if (!reportDates.contains(recordDate)) {
				reportDates.add(recordDate);
			}
		}
		// Each distinct report date met in the queued files is promoted in turn.
		for (Date reportDateItem : reportDates) {
		// The staging rows are found by report date alone, so rows of every company staged for
		// that date are promoted, not only those from this run.
		String hqlUser = "from StgStockUser where reportDate=:reportDate";
		String hqlMapUser = "from StgStockUserMap where reportDate=:reportDate";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportDate", reportDateItem);
		List<StgStockUser> stgUser = stgStockUserServiceImpl.find(hqlUser, params);
		List<StgStockUserMap> stgUserMap = stgStockUserMapServiceI.find(hqlMapUser, params);
		for (StgStockUser stgStockUser : stgUser) {
			// An existing pof_invest_info row with the same certificate type, id, company, stock
			// code and date is updated; otherwise a row is inserted with a new id.
			PofInvestInfo pofInvest = pofInvestInfoServiceIImpl.getByPofInvestInfo(stgStockUser.getCertificateType(),
					stgStockUser.getCertificateId(), stgStockUser.getCompanyId(), stgStockUser.getStockCode(),
					stgStockUser.getReportDate());
			if (pofInvest != null) {
				pofInvest.setCertificateId(stgStockUser.getCertificateId());
				pofInvest.setCertificateType(stgStockUser.getCertificateType());
				pofInvest.setTelePhone(stgStockUser.getTelePhone());
				pofInvest.setEmail(stgStockUser.getEmail());
				pofInvest.setCompanyId(stgStockUser.getCompanyId());
				pofInvest.setReportDate(stgStockUser.getReportDate());
				pofInvest.setName(stgStockUser.getName());
				pofInvest.setSecName(stgStockUser.getSecName());
				pofInvest.setStockCode(stgStockUser.getStockCode());
				pofInvestInfoServiceIImpl.saveOrUpdate(pofInvest);
			} else {
				PofInvestInfo userInfo = new PofInvestInfo();
				Long newid = identifierService.getNextId("pof_invest_info");// 获取id
				userInfo.setId(newid.toString());
				userInfo.setCertificateId(stgStockUser.getCertificateId());
				userInfo.setCertificateType(stgStockUser.getCertificateType());
				userInfo.setTelePhone(stgStockUser.getTelePhone());
				userInfo.setEmail(stgStockUser.getEmail());
				userInfo.setCompanyId(stgStockUser.getCompanyId());
				userInfo.setReportDate(stgStockUser.getReportDate());
				userInfo.setName(stgStockUser.getName());
				userInfo.setSecName(stgStockUser.getSecName());
				userInfo.setStockCode(stgStockUser.getStockCode());
				pofInvestInfoServiceIImpl.save(userInfo);
			}
		}
		for (StgStockUserMap stgStockUserMap : stgUserMap) {
			Date reportdate = null;// 上报日期
			if (stgStockUserMap.getReportDate() != null) {
				reportdate = new Date(stgStockUserMap.getReportDate().getTime());
			}
			// The rebuild runs once per staged map row, so a fund with N investors runs it N
			// times; each run deletes and rebuilds the same rows, so the outcome equals a single
			// run.
			initPofInsert(reportdate, stgStockUserMap.getFundCode());
		}
		}
	}
	/**
	 * Shared formatter for "year-month" strings; it is lenient, so out-of-range months roll over
	 * into the next year.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
	/**
	 * Turns a "year-month" string into "year-month-lastDay", for example "2020-2" into "2020-2-29"
	 * and "2021-2" into "2021-2-28"; the input is echoed back unpadded and null is returned when
	 * parsing fails.
	 */
	public String getMonthDay(String date) {
		String source = null;
		try {
			java.util.Date dates = format.parse(date);//String每月的最后一天
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(dates);
			source = date + "-" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//返回当月的最后一天
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return source;
	}
	/**
	 * Checks an uploaded XML file for the chosen year and month and stages it in the company's
	 * Redis hashes without touching the database. It returns false when loading fails, when the
	 * record date is not the last day of that month, when the file's company code differs from the
	 * logged-in user's organisation, when a fund code is not in stk_stock_dict for that company,
	 * or when the month has not yet ended.
	 */
	@Override
	public synchronized Boolean saveRedisInvestXml(String fileName, String yearDate, String monthdate) {
		Boolean bool = true;
		// The lists are cleared at the start because an earlier call that returned false may have
		// left parse results in them.
		pofs.clear();
		investor.clear();
		this.yearDate = Integer.parseInt(yearDate);
		this.monthdate = Integer.parseInt(monthdate);
		String ymr = getMonthDay(this.yearDate + "-" + this.monthdate);//转换后年月日
		try {
			XdmDocument doc = new XdmDocument();
			doc.load(fileName);
			XdmElement rootElement = doc.getDocumentElement();
			for (XdmNode child = rootElement.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.isElement()) {
					XdmElement e = (XdmElement) child;
					String localName = e.getLocalName();
					if ("pof-manager-name".equals(localName)) {
						managetName = e.getInnerText();
					} else if ("pof-record-no".equals(localName)) {
						recordNo = e.getInnerText();
					} else if ("record-date".equals(localName)) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							java.util.Date start = sdf.parse(e.getInnerText());
							Date reportdates = null;// 上报日期
							if (start != null) {
								reportdates = new Date(start.getTime());
							}
							// The record date must equal the last day of the chosen month, for
							// example 2020-06-30 for year 2020 and month 6; any other date stops
							// the parse and returns false.
							if (reportdates.compareTo(Date.valueOf(ymr)) != 0) {
								bool = false;
								return bool;
							} else {
								recordDate = reportdates;
							}
						} catch (ParseException parseEx) {
							parseEx.printStackTrace();
						}
					} else if ("pof".equals(localName)) {
						processPof(e);
					} else if ("investor".equals(localName)) {
						processInvestor(e);
					}
				}
			}
		} catch (IOException e) {
			// 加载XML文件失败
			e.printStackTrace();
			System.out.println("PofInvestorsXmlServiceImpl 101: " + e.getMessage());
			bool = false;
			return bool;
		}
		Subject currentUser = SecurityUtils.getSubject();
		Session currentSession = currentUser.getSession();
		SystemUser systemUser = (SystemUser) currentSession.getAttribute("SysUser");
		// The session user's organisation must match the file's company code; otherwise false is
		// returned and nothing is staged.
		if(recordNo.equals(systemUser.getOrgId())){// 判断当前上传xml的公司代码是否为当前登录用户代码
			for (Pof pofas : pofs) {// 判断产品代码是否正确
				String hql="from StkStockDict where companyId =:companyId and stockCode =:stockCode";
				Map<String, Object> paramss = new HashMap<String, Object>();
				paramss.put("companyId", recordNo);
				paramss.put("stockCode", pofas.getStockCode());
				List<StkStockDict> stockDict = stkStockDictServiceImpl.find(hql, paramss);
				// The first fund code not registered for this company in stk_stock_dict ends the
				// check with false, and nothing is staged.
				if (stockDict.isEmpty()) {
					bool=false;
				    System.out.println("错误产品代码："+pofas.getFundCode());
					return bool;
				}
			}
			
			// 检查是否超期
			Calendar date = Calendar.getInstance();	
			// Today's date is built as "yyyy-m-d"; for month 6 of 2020 an upload on 2020-06-15 is
			// before 2020-06-30 and is refused, while from 2020-06-30 on it passes.
			int day=date.get(Calendar.DAY_OF_MONTH);
			int month=date.get(Calendar.MONTH)+1;
			int year=date.get(Calendar.YEAR);
			String sysDate= year + "-" + month + "-" + day;// 系统时间
			
			if (Date.valueOf(sysDate).getTime()< Date.valueOf(ymr).getTime()) {
				bool = false;
				return bool;
			}else if (recordDate.compareTo(Date.valueOf(ymr))!=0) {
				// 披露日期须为所选月份的最后一天，不然就是错误文件
				bool = false;
				return bool;
			}  
			
			if (investor != null && pofs != null) {
				for (Investor in : investor) {
					String pofcode = null;
					String[] code = in.getPofCodes().split(",");
					// Entries are collected per investor and per code and written with putAll, so
					// each investor costs one write to the user hash and each code one write to
					// the map hash.
					Map<String, StgStockUser> stgUser = new HashMap<String, StgStockUser>();
					for (int i = 0; i < code.length; i++) {
						pofcode = code[i];
						Map<String, StgStockUserMap> stgUserMap = new HashMap<String, StgStockUserMap>();
						for (Pof pof : pofs) {
							if (pof.getStockCode().equals(pofcode)) { 
								// Same field key form as saveInvestXml uses, so the later database
								// load can remove exactly these entries.
								String keyMap=recordNo+pof.getStockCode()+in.getIdType()+in.getIdCode()+"-"+this.yearDate+"-"+this.monthdate;
								// 数据放入中间表
								StgStockUserMap userMap = stgStockMapOper.entries("stgStockMapRedis").get(keyMap);
								// A matching entry already found is refreshed with the file's
								// values and keeps its id; otherwise a new id is taken from the
								// identifier service.
								if (userMap != null) {
									userMap.setCertificateId(in.getIdCode());
									userMap.setCertificateType(in.getIdType());
									userMap.setCompanyId(recordNo);
									userMap.setFundName(pof.getPofName());
									userMap.setFundCode(pof.getStockCode());
									userMap.setReportDate(recordDate);
									stgUserMap.put(keyMap, userMap);
								} else {
									Long newid = identifierService.getNextId("stg_stock_user_map");// 获取id									
									StgStockUserMap stockUserMap = new StgStockUserMap();
									stockUserMap.setId(newid.toString());
									stockUserMap.setCertificateId(in.getIdCode());
									stockUserMap.setCertificateType(in.getIdType());
									stockUserMap.setCompanyId(recordNo);
									stockUserMap.setFundName(pof.getPofName());
									stockUserMap.setFundCode(pof.getStockCode());
									stockUserMap.setReportDate(recordDate);
									stgUserMap.put(keyMap, stockUserMap); 
								}
							}
						}
						stgStockMapOper.putAll("stgStockMapRedis".concat(recordNo), stgUserMap);
						// 数据放入中间表
						String keyUser=in.getIdType()+in.getIdCode()+recordNo+pofcode+"-"+this.yearDate+"-"+this.monthdate;
						// An existing user entry keeps its id and takes the new contact details; a
						// new one gets the next stg_stock_user id.
						StgStockUser users = stgStockUserOper.entries("stgStockUserRedis").get(keyUser);										
						if (users != null) {
							users.setCertificateId(in.getIdCode());
							users.setCertificateType(in.getIdType());
							users.setTelePhone(in.getMobilePhone());
							users.setEmail(in.getEmail());
							users.setCompanyId(recordNo);
							users.setSecName(in.getSecName());
							users.setName(in.getInvestorName());
							users.setStockCode(pofcode);
							users.setReportDate(recordDate);
							stgUser.put(keyUser, users);
						} else {
							StgStockUser user = new StgStockUser();
							Long newid = identifierService.getNextId("stg_stock_user");// 获取id

							user.setId(newid.toString());
							user.setCertificateId(in.getIdCode());
							user.setCertificateType(in.getIdType());
							user.setTelePhone(in.getMobilePhone());
							user.setEmail(in.getEmail());
							user.setCompanyId(recordNo);
							user.setSecName(in.getSecName());
							user.setName(in.getInvestorName());
							user.setStockCode(pofcode);
							user.setReportDate(recordDate);
							stgUser.put(keyUser, user); 
						}
					}
					// After this write, showRedisPofStock lists the staged investors and
					// deleteRedisPofStock can discard them.
					stgStockUserOper.putAll("stgStockUserRedis".concat(recordNo), stgUser);
				}

			} else {
				return bool;
			}
		}else {
			bool = false; 
			System.out.println("私募基金公司代码不正确："+recordNo);
			return bool;
		}
		return bool;
	}

	@Override
	public List<StkStockDict> getStockDict(String code){
		String hql="from StkStockDict where companyId=:companyId";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyId", code);
		return stkStockDictServiceImpl.find(hql, params);
	}

	/**
	 * Copies one fund's investor, staging user and staging map rows of the previous month into the
	 * given month, each copy with a new id and the given month's last day as its date. It returns
	 * false and copies nothing when any of the three previous-month lists is empty.
	 */
	@Override
	public Boolean saveInvestShangQi(String orgId, String industryCode, String yearDate, String monthdate,
			StgStockUserRecord record) {
		Boolean bool = true;
		int md = Integer.parseInt(monthdate);
		int yed = Integer.parseInt(yearDate); 
		// Month 1 rolls back to month 12 of the year before, so year 2021 month 1 reads the rows
		// dated 2020-12-31.
		md = md - 1; 
		if (md == 0) {
			yed = yed - 1;
			md = 12;
		}
		String ymr = getMonthDay(yed + "-" + md);//转换上月年月日 
		String bdate = getMonthDay(yearDate + "-" + monthdate);//转换本月年月日
		String hqlInvestInfo = "from PofInvestInfo" + " where companyId=:companyId and stockCode=:stockCode and reportDate=:reportDate";
		String hqlStkUser = "from StgStockUser" + " where companyId=:companyId and stockCode=:stockCode and reportDate=:reportDate";
		String hqlStkUserMap = "from StgStockUserMap" + " where companyId=:companyId and fundCode=:stockCode and reportDate=:reportDate";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyId", orgId);
		params.put("stockCode", industryCode);
		params.put("reportDate", Date.valueOf(ymr));
		List<PofInvestInfo> stockDict = pofInvestInfoServiceIImpl.find(hqlInvestInfo, params);
		List<StgStockUser> stgUser = stgStockUserServiceImpl.find(hqlStkUser, params);
		List<StgStockUserMap> stgUserMap = stgStockUserMapServiceImpl.find(hqlStkUserMap, params);
		if (stockDict.isEmpty() || stgUser.isEmpty() || stgUserMap.isEmpty()) {
			bool=false;
			return bool;
		}
		for (PofInvestInfo pofInvestInfo : stockDict) {
			Long newid = identifierService.getNextId("pof_invest_info");// 获取id
			PofInvestInfo pf=new PofInvestInfo();
			pf.setId(newid.toString());
			pf.setCertificateId(pofInvestInfo.getCertificateId());
			pf.setCertificateType(pofInvestInfo.getCertificateType());
			pf.setTelePhone(pofInvestInfo.getTelePhone());
			pf.setEmail(pofInvestInfo.getEmail());
			pf.setCompanyId(pofInvestInfo.getCompanyId());
			pf.setReportDate(Date.valueOf(bdate));
			pf.setName(pofInvestInfo.getName());
			pf.setSecName(pofInvestInfo.getSecName());
			pf.setStockCode(pofInvestInfo.getStockCode());
			pofInvestInfoServiceIImpl.save(pf); 
		} 
		for (StgStockUser user : stgUser) {
			Long newid = identifierService.getNextId("stg_stock_user");// 获取id
			StgStockUser stguser = new StgStockUser(); 
			stguser.setId(newid.toString());
			stguser.setCertificateId(user.getCertificateId());
			stguser.setCertificateType(user.getCertificateType());
			stguser.setTelePhone(user.getTelePhone());
			stguser.setEmail(user.getEmail());
			stguser.setCompanyId(user.getCompanyId());
			stguser.setSecName(user.getSecName());
			stguser.setName(user.getName());
			stguser.setStockCode(user.getStockCode());
			stguser.setReportDate(Date.valueOf(bdate)); 
			stgStockUserServiceImpl.save(stguser);
		}
		// For each copied map row the relation rebuild is run for the new date, and record is
		// filled and saved, holding the copied user count and a stock count of 1.
		for (StgStockUserMap userMap : stgUserMap) { 
			Long newid = identifierService.getNextId("stg_stock_user_map");// 获取id									
			StgStockUserMap stockUserMap = new StgStockUserMap();
			stockUserMap.setId(newid.toString());
			stockUserMap.setCertificateId(userMap.getCertificateId());
			stockUserMap.setCertificateType(userMap.getCertificateType());
			stockUserMap.setCompanyId(userMap.getCompanyId());
			stockUserMap.setFundName(userMap.getFundName());
			stockUserMap.setFundCode(userMap.getFundCode());
			stockUserMap.setReportDate(Date.valueOf(bdate));
			stgStockUserMapServiceImpl.save(stockUserMap);
			initPofInsert(Date.valueOf(bdate), userMap.getFundCode());
			//保存入库信息
			record.setUserCount(stgUser.size()); 
			record.setStockCount(1);
			record.setUploadTime(Timestamp.valueOf(DateUtil.dateToString(new java.util.Date(), "yyyy-MM-dd HH:mm:ss")));
			record.setProcessTime(Timestamp.valueOf(DateUtil.dateToString(new java.util.Date(), "yyyy-MM-dd HH:mm:ss")));
			record.setProcessResult("引用成功");
			 stgStockUserRecordService.save(record);
		}
		return bool;
	}
	/**
	 * Returns true only when the month has ended and the fund has no investor, staging user or
	 * staging map rows for that month's last day; it writes nothing.
	 */
	@Override
	public Boolean saveInvestInfo(String orgId, String industryCode, String yearDate, String monthdate,
			StgStockUserRecord record) { 
		Boolean bool = true;
		String bdate = getMonthDay(yearDate + "-" + monthdate);//转换本月年月日
		// 检查是否超期
		Calendar date = Calendar.getInstance();	
		int day=date.get(Calendar.DAY_OF_MONTH);
		int month=date.get(Calendar.MONTH)+1;
		int year=date.get(Calendar.YEAR);
		String sysDate= year + "-" + month + "-" + day;// 系统时间
		// A month that has not ended yet returns false before any query runs.
		if (Date.valueOf(sysDate).getTime()< Date.valueOf(bdate).getTime()) {
			bool = false;
			return bool;
		}
		String hqlInvestInfo = "from PofInvestInfo" + " where companyId=:companyId and stockCode=:stockCode and reportDate=:reportDate";
		String hqlStkUser = "from StgStockUser" + " where companyId=:companyId and stockCode=:stockCode and reportDate=:reportDate";
		String hqlStkUserMap = "from StgStockUserMap" + " where companyId=:companyId and fundCode=:stockCode and reportDate=:reportDate";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyId", orgId);
		params.put("stockCode", industryCode);
		params.put("reportDate", Date.valueOf(bdate));
		List<PofInvestInfo> stockDict = pofInvestInfoServiceIImpl.find(hqlInvestInfo, params);
		List<StgStockUser> stgUser = stgStockUserServiceImpl.find(hqlStkUser, params);
		List<StgStockUserMap> stgUserMap = stgStockUserMapServiceImpl.find(hqlStkUserMap, params);
		// Any row in any of the three tables makes the result false.
		if (stockDict.isEmpty() && stgUser.isEmpty() && stgUserMap.isEmpty()) { 
			bool=true;
		}else {
			bool=false;
		}
		return bool;
	}

	/**
	 * Returns "date,stagedUserCount,reportedProductCount,unreportedProductCount" for a company on
	 * one date, for example "2020-06-30,5,2,1" when the company has products A, B and C in
	 * stk_stock_dict, A and C have staged map rows and five staged users exist.
	 */
	@Override
	public String showSumPofStock(String code,String sysDate) {
		String hqlStkUser="from StgStockUser where companyId=:companyId  and reportDate=:reportDate";
		// Native SQL giving one row per distinct staged fund of the company on that date; sysDate
		// must be in yyyy-[m]m-[d]d form for Date.valueOf.
		String hqlStkUserMap="select distinct fund_code ,company_id  from stg_stock_user_map where company_id=:companyId  and report_date=:reportDate and fund_code in (select distinct  fund_code from stg_stock_user_map) ";
		String hql="from StkStockDict where companyId=:companyId";
		Map<String, Object> paramss = new HashMap<String, Object>();
		paramss.put("companyId", code);
		List<StkStockDict> stockDict = stkStockDictServiceImpl.find(hql, paramss);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyId", code);
		params.put("reportDate", Date.valueOf(sysDate));
		List<StgStockUser> stgUser = stgStockUserServiceImpl.find(hqlStkUser, params);
		List<Map> pofOVList = pofInvestInfoOVDao.findBySql(hqlStkUserMap, params); 
		int yiBaoNumber = 0;
		String yiBaoPofName = null;
		int weiBaoNumber = 0;
		String weiBaoPofName = null;
		//所有产品
		for (StkStockDict stkStockDict : stockDict) {
			//报备产品
			for (Map pof : pofOVList) {
				// Each product matches at most one row because the query is distinct on fund and
				// company, so the reported count grows by one per reported product.
				if (stkStockDict.getStockCode().equals(pof.get("fund_code"))) {
					yiBaoNumber++;
					yiBaoPofName = stkStockDict.getStockCode();
				}
			}
			//未报备产品
			if (!stkStockDict.getStockCode().equals(yiBaoPofName)) {
				// yiBaoPofName holds the last reported code seen, which equals the current code
				// only when the current product matched, so each unreported product is counted
				// once.
				weiBaoNumber++;
				weiBaoPofName = stkStockDict.getStockCode();
			}
		}
		return	sysDate+","+ stgUser.size()+","+yiBaoNumber+","+weiBaoNumber;
	}
	/**
	 * Same counts as showSumPofStock, also printing them; the reported and unreported names are
	 * built as code, name and "、" but only the counts are returned.
	 */
	@Override
	public String showSumNamePofStock(String code,String sysDate) {
		String hqlStkUser="from StgStockUser where companyId=:companyId  and reportDate=:reportDate";
		String hqlStkUserMap="select distinct fund_code ,company_id  from stg_stock_user_map where company_id=:companyId  and report_date=:reportDate and fund_code in (select distinct  fund_code from stg_stock_user_map) ";
		String hql="from StkStockDict where companyId=:companyId";
		Map<String, Object> paramss = new HashMap<String, Object>();
		paramss.put("companyId", code);
		List<StkStockDict> stockDict = stkStockDictServiceImpl.find(hql, paramss);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("companyId", code);
		params.put("reportDate", Date.valueOf(sysDate));
		List<StgStockUser> stgUser = stgStockUserServiceImpl.find(hqlStkUser, params);
		List<Map> pofOVList = pofInvestInfoOVDao.findBySql(hqlStkUserMap, params); 
		int yiBaoNumber = 0;
		String yiBaoPofName = null;
		int weiBaoNumber = 0;
		String weiBaoPofName = null;
		//所有产品
		for (StkStockDict stkStockDict : stockDict) {
			//报备产品
			for (Map pof : pofOVList) {
				if (stkStockDict.getStockCode().equals(pof.get("fund_code"))) {
					yiBaoNumber++;
					yiBaoPofName = stkStockDict.getStockCode();
					// After this line yiBaoPofName also holds the stock name and "、", so the
					// test below compares against the same form.
					yiBaoPofName = yiBaoPofName + stkStockDict.getStockName() + "、";
				}
			}
			//未报备产品
			if (!(stkStockDict.getStockCode() + stkStockDict.getStockName() + "、").equals(yiBaoPofName)) {
				// A product is counted as unreported when the last reported string differs from
				// its own code, name and "、" string.
				weiBaoNumber++;
				weiBaoPofName = stkStockDict.getStockCode();
				weiBaoPofName = weiBaoPofName + stkStockDict.getStockName() + "、";
			}
		}
		System.out.println(sysDate+"投资者报备："+ stgUser.size()+"条，报备产品："+yiBaoNumber+"条"+",未报备产品："+weiBaoNumber+"条");
		return	sysDate+","+ stgUser.size()+","+yiBaoNumber+","+weiBaoNumber;
	}
	/**
	 * Saves the upload record, then pushes it as JSON onto the left end of the Redis record queue;
	 * the method returns true whenever no exception is raised.
	 */
	@Override
	public boolean saveEnqueRecord(StgStockUserRecord record) {
		stgStockUserRecordService.save(record);
		String json = JSonHelper.fromObject(record);
		recordQueue.leftPush(RedisConstants.REDIS_INVESTOR_RECORD_QUEUE,json);
		return true;
	}

}
