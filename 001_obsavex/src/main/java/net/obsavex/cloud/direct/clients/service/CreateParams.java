/*
 * Collects the parameters of a report-creation request from one of three sources: servlet request
 * parameters with an optional multipart upload, an XML document, or a JSON array. Each loader
 * copies named values into this class's fields and into those inherited from ReportParams. Each
 * loader also writes the Excel content to a file under the JVM temp directory and keeps only that
 * file's path in excelFileName. getSyncTimeout turns the stored text into a number with a floor,
 * and sendError records failures on the inherited result fields.
 */
package net.obsavex.cloud.direct.clients.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.xbrl.word.common.io.StorageGate;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.Base64;

public class CreateParams extends ReportParams {
	private String reportTitle;
	private Date reportStartDate;
	private String companyID;
	/**
	 * Path of the saved Excel file, set by whichever loader handled the upload; it stays null
	 * until then.
	 */
	private String excelFileName;
	/**
	 * Kept as the raw text from the request; getSyncTimeout parses it again on every call.
	 */
	private String syncTimeout;

	/**
	 * EXCEL文件内容。
	 */
	private String excelBody;

	/** 默认同步超时时间。 */
	private static long defaultSyncTimeout = 300000;

	public Date getReportStartDate() {
		return reportStartDate;
	}

	public void setReportStartDate(Date reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getCompanyID() {
		return companyID;
	}

	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	public String getExcelFileName() {
		return excelFileName;
	}

	public void setExcelFileName(String excelFileName) {
		this.excelFileName = excelFileName;
	}

	/**
	 * The result is never below defaultSyncTimeout: empty, non-numeric or too-small input falls
	 * back to it. The value is multiplied by 60, e.g. "6000" gives 360000 > 300000 and returns
	 * 360000, while "100" gives 6000 and returns 300000.
	 */
	public long getSyncTimeout() {
		if (!StringUtils.isEmpty(syncTimeout)) {
			try {
				Long l = Long.valueOf(syncTimeout);
				if (l != null && l * 60 > defaultSyncTimeout) {
					return l * 60;
				}
			} catch (Exception e) {
			}
		}
		return defaultSyncTimeout;
	}

	public void setSyncTimeout(String syncTimeout) {
		this.syncTimeout = syncTimeout;
	}

	public String getExcelBody() {
		return excelBody;
	}

	public void setExcelBody(String excelBody) {
		this.excelBody = excelBody;
	}

	/**
	 * Reads each value by its request parameter name, so a missing parameter sets that field to
	 * null. companyCode goes to orgCode and fundID goes to stockId.
	 */
	public void load(javax.servlet.http.HttpServletRequest request) throws IOException {
		setOrgCode(request.getParameter("companyCode"));
		this.setCompanyID(request.getParameter("companyID"));
		// Only a multipart request carries the file part; for other requests excelFileName keeps
		// whatever value it had.
		if( request instanceof MultipartHttpServletRequest) {
			MultipartFile file = ((MultipartHttpServletRequest)request).getFile("excelBody");
			// keep only the file name part so the upload cannot leave the temp directory
			String fileName = FilenameUtils.getName(file.getOriginalFilename());
			InputStream inputStream = file.getInputStream();
			// The upload goes to its own directory under the JVM temp directory, keeping its client
			// file name.
			String excelFileName = StorageGate.makePath(
					StorageGate.makePath(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()), fileName);
			// copyInputStreamToFile creates the new UUID directory before writing the file.
			FileUtils.copyInputStreamToFile(inputStream, new File(excelFileName));
			this.setExcelFileName(excelFileName);
		}
		setFundCode(request.getParameter("fundCode"));
		this.setStockId(request.getParameter("fundID"));
		setReportType(request.getParameter("reportType"));
		setReportEndDate(request.getParameter("reportEndDate"));
		setCompanyName(request.getParameter("companyName"));
		setFundName(request.getParameter("fundName"));
		setFundType(request.getParameter("fundType"));
		setRequestUUID(request.getParameter("requestUUID"));
		setSyncTimeout(request.getParameter("syncTimeout"));

		setManageType(request.getParameter("manageType"));
		setOrganizeType(request.getParameter("organizeType"));
		// refreshData changes only when the parameter is present and non-empty. Boolean.valueOf
		// gives true only for "true" in any letter case, so "yes" or "1" set false.
		String value = request.getParameter("refreshData");
		if (!StringUtils.isEmpty(value)) {
			setRefreshData(Boolean.valueOf(value));
		}

	}

	/**
	 * Walks only the direct children of the root element and matches each local name to a field,
	 * ignoring unknown names. If an element repeats, the later value wins.
	 */
	public void loadXml(String content) throws IOException, XMLStreamException {
		XdmDocument doc = new XdmDocument();
		doc.loadXml(content);

		XdmNode node = doc.getDocumentElement().getFirstChild();
		while (node != null) {
			String name = node.getLocalName();
			String value = node.getInnerText();
			if ("companyCode".equals(name)) {
				setOrgCode(value);
			} else if ("requestUUID".equals(name)) {
				setRequestUUID(value);
			} else if ("excelBody".equals(name)) {
				// save as file.
				byte[] buffer = Base64.decode(value, Integer.MAX_VALUE);
				// The file is named after the requestUUID already read, so a requestUUID element
				// must come before excelBody; FilenameUtils.getName drops any directory part of
				// that value.
				String excelFileName = StorageGate.makePath(System.getProperty("java.io.tmpdir"),
						FilenameUtils.getName(getRequestUUID()));
				IOHelper.saveAsFile(buffer, excelFileName);
				this.setExcelFileName(excelFileName);
			} else if ("companyID".equals(name)) {
				this.setCompanyID(value);
			} else if ("fundCode".equals(name)) {
				setFundCode(value);
			} else if ("fundID".equals(name)) {
				this.setStockId(value);
			} else if ("reportType".equals(name)) {
				setReportType(value);
			} else if ("reportEndDate".equals(name)) {
				this.setReportEndDate(value);
			} else if ("companyName".equals(name)) {
				this.setCompanyName(value);
			} else if ("fundName".equals(name)) {
				this.setFundName(value);
			} else if ("fundType".equals(name)) {
				this.setFundType(value);
			} else if ("syncTimeout".equals(name)) {
				this.setSyncTimeout(value);
			} else if ("syncTimeout".equals(name)) {
				this.setSyncTimeout(value);
			} else if ("syncTimeout".equals(name)) {
				this.setSyncTimeout(value);
			} else if ("manageType".equals(name)) {
				setManageType(value);
			} else if ("organizeType".equals(name)) {
				setOrganizeType(value);
			} else if ("refreshData".equals(name)) {
				setRefreshData(Boolean.valueOf(value));
			}

			node = node.getNextSibling();
		}
	}

	/**
	 * Expects a JSON array of objects. Each object sets only one value: the first key in this
	 * chain's order whose value is non-null, so an object holding several keys sets just one of
	 * them.
	 */
	public void loadJson(String content) throws IOException, XMLStreamException {
		JSONArray jsonArray = JSONArray.parseArray(content);
		if (jsonArray.size() > 0) {
			for (int i = 0; i < jsonArray.size(); i++) {
				// Every element must be a JSON object, or this cast throws ClassCastException.
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				if (jsonObject.get("companyCode") != null) {
					setOrgCode((String)jsonObject.get("companyCode"));
				} else if (jsonObject.get("requestUUID") != null) {
					setRequestUUID((String)jsonObject.get("requestUUID"));
				} else if (jsonObject.get("excelBody") != null) {
					// save as file.
					byte[] buffer = Base64.decode((String)jsonObject.get("excelBody"), Integer.MAX_VALUE);
					// As in loadXml, the file name comes from the requestUUID, which must come in
					// an earlier array element than excelBody.
					String excelFileName = StorageGate.makePath(System.getProperty("java.io.tmpdir"),
							FilenameUtils.getName(getRequestUUID()));
					IOHelper.saveAsFile(buffer, excelFileName);
					this.setExcelFileName(excelFileName);
				} else if (jsonObject.get("companyID") != null) {
					this.setCompanyID((String)jsonObject.get("companyID"));
				} else if (jsonObject.get("fundCode") != null) {
					setFundCode((String)jsonObject.get("fundCode"));
				} else if (jsonObject.get("fundID") != null) {
					this.setStockId((String)jsonObject.get("fundID"));
				} else if (jsonObject.get("reportType") != null) {
					setReportType((String)jsonObject.get("reportType"));
				} else if (jsonObject.get("reportEndDate") != null) {
					this.setReportEndDate((String)jsonObject.get("reportEndDate"));
				} else if (jsonObject.get("companyName") != null) {
					this.setCompanyName((String)jsonObject.get("companyName"));
				} else if (jsonObject.get("fundName") != null) {
					this.setFundName((String)jsonObject.get("fundName"));
				} else if (jsonObject.get("fundType") != null) {
					this.setFundType((String)jsonObject.get("fundType"));
				} else if (jsonObject.get("syncTimeout") != null) {
					this.setSyncTimeout((String)jsonObject.get("syncTimeout"));
				} else if (jsonObject.get("manageType") != null) {
					setManageType((String)jsonObject.get("manageType"));
				} else if (jsonObject.get("organizeType") != null) {
					setOrganizeType((String)jsonObject.get("organizeType"));
				} else if (jsonObject.get("refreshData") != null) {
					// refreshData must be a JSON boolean; a string such as "true" makes this cast
					// throw.
					setRefreshData((Boolean)jsonObject.get("refreshData"));
				}
			}
		}
	}

	// 发送错误信息。
	public void sendError(String code, String message) {
		// Marks the request as failed, replaces processCode with the given code and appends the
		// message to processMessage.
		this.addException(code, message);
	}
}
