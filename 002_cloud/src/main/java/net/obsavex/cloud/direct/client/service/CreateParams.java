/*
 * Parameters for creating a report from an Excel workbook, filled from one of three forms of
 * submission: a multipart HTTP form, an XML document or a JSON array. Each loader copies named
 * values into the inherited report fields, writes the uploaded workbook into the system temp
 * directory and records that path as excelFileName. The XML and JSON loaders name the saved file
 * after the request UUID, so that value must already be set when the workbook arrives. Errors
 * reported through the error-context interface are kept on the object as a process code and
 * message.
 */
package net.obsavex.cloud.direct.client.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.direct.server.processor.ErrorContext;

import org.apache.commons.io.FileUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.xbrl.word.common.io.StorageGate;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.Base64;

public class CreateParams extends ReportParams implements ErrorContext {

  /**
   * After a load this holds the full path of the saved workbook, not the name the client sent.
   */
  private String excelFileName; // EXCEL的录入文件名

  private String excelBody;

  private String companyID;

  private String reportTitle; // 报告的标题，例如xxxx年年度报告

  private Date   reportStartDate;

  /**
   * Kept as the raw submitted text; getSyncTimeout parses it again on each call.
   */
  private String syncTimeout;

  /**
   * In milliseconds; it is both the default and the floor of getSyncTimeout.
   */
  private static long defaultTimeout = 300000; //默认5分钟


  public Date getReportStartDate() {
    return reportStartDate;
  }

  public void setReportStartDate(Date reportStartDate) {
    this.reportStartDate = reportStartDate;
  }

  /**
   * @return 报告的标题，例如xxxx年年度报告
   */
  public String getReportTitle() {
    return reportTitle;
  }

  /**
   * 设置 报告的标题，例如xxxx年年度报告
   */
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
   * syncTimeout is taken as minutes and returned in milliseconds, only when that is over 300000
   * (5 minutes): a value of 10 returns 600000. Empty, non-numeric or smaller values give 300000.
   */
  public long getSyncTimeout() {
    if (!StringUtils.isEmpty(syncTimeout)) {
      try {
        Long timeoutMinutes = Long.valueOf(this.syncTimeout);
        // A value of 5 equals the default exactly and falls through to it, and zero or negative
        // minutes fall through the same way.
        if (timeoutMinutes != null && timeoutMinutes * 60000L > defaultTimeout)
          return timeoutMinutes * 60000L;
      }
      catch (Exception e) {
        // 忽略非法数值
      }

    }
    return defaultTimeout;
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
   * form提交的数据
   * @param request
   * @throws IOException
   */
  public void load(HttpServletRequest request) throws IOException {
    // Form fields are read under their submitted names, which differ from some setters:
    // companyCode sets the organisation code and fundID sets the stock ID.
    setOrgCode(request.getParameter("companyCode"));
    setCompanyID(request.getParameter("companyID"));
    // Only a multipart request can carry the workbook; a plain form leaves excelFileName as it
    // was.
    if (request instanceof MultipartHttpServletRequest) {
      MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
      MultipartFile configContentFile = multipartRequest.getFile("excelBody");
      String originalFilename = configContentFile.getOriginalFilename();
      // 只取文件名部分，防止路径穿越
      if (originalFilename != null)
        originalFilename = new File(originalFilename).getName();
      InputStream is = configContentFile.getInputStream();
      // The file is stored with the client's file name in its own directory under the temp dir,
      // so uploads with the same name stay apart.
      String fileName = StorageGate.makePath(StorageGate.makePath(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()), originalFilename);
      FileUtils.copyInputStreamToFile(is, new File(fileName));
      // Callers read the workbook from this temp path, not from the request.
      this.excelFileName = fileName;
    }
    setFundCode(request.getParameter("fundCode"));
    setStockId(request.getParameter("fundID"));
    setReportType(request.getParameter("reportType"));
    setReportEndDate(request.getParameter("reportEndDate"));
    setCompanyName(request.getParameter("companyName"));
    setFundName(request.getParameter("fundName"));
    setFundType(request.getParameter("fundType"));
    setRequestUUID(request.getParameter("requestUUID"));
    setSyncTimeout(request.getParameter("syncTimeout"));
    setManageType(request.getParameter("manageType"));
    setOrganizeType(request.getParameter("organizeType"));
    // refreshData changes only when it is sent; Boolean.valueOf gives true only for "true" in any
    // letter case, so any other text sets false.
    String s = request.getParameter("refreshData");
    if (!StringUtils.isEmpty(s)) {
      this.setRefreshData(Boolean.valueOf(s));
    }

  }

  /**
   * xml提交的数据
   * @param xml
   * @throws IOException
   */
  public void loadXml(String xml) throws IOException, XMLStreamException {
    // Reads only the direct children of the root element, each by its local name and inner text.
    XdmDocument doc = new XdmDocument();
    doc.loadXml(xml);

    XdmNode child = doc.getDocumentElement().getFirstChild();
    for (; child != null; child = child.getNextSibling()) {

      // Elements are applied in document order, so a later duplicate element overwrites an earlier
      // one.
      String localName = child.getLocalName();
      String value = child.getInnerText();
      if ("companyCode".equals(localName)) {
        setOrgCode(value);
      }
      else if ("requestUUID".equals(localName)) {
        setRequestUUID(value);
      }
      else if ("excelBody".equals(localName)) {
        byte[] xl = Base64.decode(value, Integer.MAX_VALUE);
        // The file is named after requestUUID (with the .xlsx the importer reads by), so
        // requestUUID must come before excelBody. Otherwise the name is null.xlsx.
        String fileName = StorageGate.makePath(System.getProperty("java.io.tmpdir"), fileNamePart(getRequestUUID()) + ".xlsx");
        IOHelper.saveAsFile(xl, fileName);
        this.excelFileName = fileName;
      }
      else if ("companyID".equals(localName)) {
        setCompanyID(value);
      }
      else if ("fundCode".equals(localName)) {
        setFundCode(value);
      }
      else if ("fundID".equals(localName)) {
        setStockId(value);
      }
      else if ("reportType".equals(localName)) {
        setReportType(value);
      }
      else if ("reportEndDate".equals(localName)) {
        setReportEndDate(value);
      }
      else if ("companyName".equals(localName)) {
        setCompanyName(value);
      }
      else if ("fundName".equals(localName)) {
        setFundName(value);
      }
      else if ("fundType".equals(localName)) {
        setFundType(value);
      }
      else if ("syncTimeout".equals(localName)) {

        setSyncTimeout(value);
      }
      else if ("syncTimeout".equals(localName)) {
        setSyncTimeout(value);
      }
      else if ("syncTimeout".equals(localName)) {
        setSyncTimeout(value);
      }
      else if ("manageType".equals(localName)) {
        setManageType(value);
      }
      else if ("organizeType".equals(localName)) {
        setOrganizeType(value);
      }
      else if ("refreshData".equals(localName)) {
        // Any text other than "true" (in any letter case) sets refreshData to false.
        setRefreshData(Boolean.valueOf(value));
      }
    }
  }

  /**
   * json提交的数据
   * @param json
   * @throws IOException
   */
  public void loadJson(String json) throws IOException, XMLStreamException {
    // Expects an array of objects, and each object sets only the first field it has in the order
    // tested below. Fields must therefore come as separate objects, e.g.
    // [{"requestUUID":"u1"},{"excelBody":"..."}]; an object holding both companyCode and fundCode
    // sets only the organisation code.
    JSONArray jsonArray = JSONArray.parseArray(json);
    if (jsonArray.size() > 0) {

      for (int i = 0; i < jsonArray.size(); i++) {
        // An element that is not a JSON object throws ClassCastException here, and the String
        // casts below throw the same way for non-string values.
        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
        if (jsonObject.get("companyCode") != null) {
          setOrgCode((String) jsonObject.get("companyCode"));
        }
        else if (jsonObject.get("requestUUID") != null) {
          setRequestUUID((String) jsonObject.get("requestUUID"));
        }
        else if (jsonObject.get("excelBody") != null) {
          byte[] xl = Base64.decode((String) jsonObject.get("excelBody"), Integer.MAX_VALUE);
          // As in loadXml, the file takes its name from the request UUID set by an earlier
          // element, reduced to its bare file name.
          String fileName = StorageGate.makePath(System.getProperty("java.io.tmpdir"), fileNamePart(getRequestUUID()) + ".xlsx");
          IOHelper.saveAsFile(xl, fileName);
          this.excelFileName = fileName;
        }
        else if (jsonObject.get("companyID") != null) {
          setCompanyID((String) jsonObject.get("companyID"));
        }
        else if (jsonObject.get("fundCode") != null) {
          setFundCode((String) jsonObject.get("fundCode"));
        }
        else if (jsonObject.get("fundID") != null) {
          setStockId((String) jsonObject.get("fundID"));
        }
        else if (jsonObject.get("reportType") != null) {
          setReportType((String) jsonObject.get("reportType"));
        }
        else if (jsonObject.get("reportEndDate") != null) {
          setReportEndDate((String) jsonObject.get("reportEndDate"));
        }
        else if (jsonObject.get("companyName") != null) {
          setCompanyName((String) jsonObject.get("companyName"));
        }
        else if (jsonObject.get("fundName") != null) {
          setFundName((String) jsonObject.get("fundName"));
        }
        else if (jsonObject.get("fundType") != null) {
          setFundType((String) jsonObject.get("fundType"));
        }
        else if (jsonObject.get("syncTimeout") != null) {
          setSyncTimeout((String) jsonObject.get("syncTimeout"));
        }
        else if (jsonObject.get("manageType") != null) {
          setManageType((String) jsonObject.get("manageType"));
        }
        else if (jsonObject.get("organizeType") != null) {
          setOrganizeType((String) jsonObject.get("organizeType"));
        }
        else if (jsonObject.get("refreshData") != null) {
          // Here refreshData must be a JSON boolean, unlike the text that the other two loaders
          // parse.
          setRefreshData((Boolean) jsonObject.get("refreshData"));
        }
      }

    }
  }

  /**
   * 只取文件名部分
   */
  private static String fileNamePart(String name) {
    // Drops any directory part, so a request UUID of a/../b yields just b and the file stays
    // directly in the temp directory; null stays null.
    return name == null ? null : new File(name).getName();
  }

  @Override
  public void sendError(String code, String message) {
    // Routes error-context reports into the coded process message, which also clears the success
    // flag.
    addException(code, message);
  }

}
