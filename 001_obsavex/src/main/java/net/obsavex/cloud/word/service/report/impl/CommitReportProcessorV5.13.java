package net.obsavex.cloud.word.service.report.impl;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.util.AttFileUtils;
import net.obsavex.cloud.word.util.DateUtil;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.io.StorageGate;

/**
 * Stamps watermark and seal images onto existing PDFs, and saves a report's attachments into an
 * "attachment" directory.
 */
public class CommitReportProcessorV5 extends HtmlReportSubProcessor {
  private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

  /**
   * 给PDF打上水印 Add watermark at 0.7 of width and 0.05 of height;
   */
  public void pdfWaterMark(String source, String dest, String pdfWaterMarkPath) {
    PdfStamper stamper = null;
    PdfReader reader = null;
    try {
      reader = new PdfReader(source);
      stamper = new PdfStamper(reader, new FileOutputStream(dest));
      PdfGState gs = new PdfGState();
      Image imgWaterMark = Image.getInstance(pdfWaterMarkPath);
      // Pages are numbered from 1, so total is one past the last page and the loop stops before
      // it.
      int total = stamper.getReader().getNumberOfPages() + 1;
      PdfContentByte under;
      Rectangle pageSizeWithRotation;
      float waterMarkWidth = imgWaterMark.getWidth();

      for (int i = 1; i < total; i++) {
        pageSizeWithRotation = stamper.getReader().getPageSizeWithRotation(i);
        under = stamper.getOverContent(i);
        under.saveState();
        // The same graphics state is reused on every page; 0.3 sets the fill to 30% opacity.
        gs.setFillOpacity(0.3f);
        under.setGState(gs);
        under.beginText();
        under.setColorFill(BaseColor.GRAY);
        // The image is centred horizontally at 70% of the page width, with its bottom edge at 5%
        // of the height. Example: a 595-wide page and a 100-wide image give x = 416.5 - 50 =
        // 366.5.
        imgWaterMark
            .setAbsolutePosition((float) (pageSizeWithRotation.getWidth() * 0.7) - (waterMarkWidth / 2),
                (float) (pageSizeWithRotation.getHeight() * 0.05));
        //  Set the coordinates of the watermark
        under.endText();
        under.addImage(imgWaterMark);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (stamper != null) {
          stamper.close();
        }
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // This runs in finally, so the source PDF is deleted even when stamping failed. When the
      // reader could not open it, dest may then be empty or missing.
      File file = new File(source);
      if (file.exists()) {
        try {
          FileUtils.forceDelete(file);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 给PDF打上水印 增加了一张印签水印
   */
  public void pdfWaterMark(String source, String dest, String pdfWaterMarkPath,
      String pdfWaterMarkPath2) {
    PdfStamper stamper = null;
    PdfReader reader = null;
    try {
      reader = new PdfReader(source);
      stamper = new PdfStamper(reader, new FileOutputStream(dest));
      //  Create a transparent graphic
      PdfGState gs = new PdfGState();
      Image imgWaterMark = Image.getInstance(pdfWaterMarkPath);
      Image imgWaterMark2 = Image.getInstance(pdfWaterMarkPath2);
      int total = stamper.getReader().getNumberOfPages() + 1;
      PdfContentByte under;
      Rectangle pageSizeWithRotation;
      float width = imgWaterMark.getWidth();
      float width2 = imgWaterMark2.getWidth();
      for (int i = 1; i < total; i++) {
        pageSizeWithRotation = stamper.getReader().getPageSizeWithRotation(i);
        under = stamper.getOverContent(i);
        under.saveState();
        gs.setFillOpacity(0.3f);
        under.setGState(gs);
        under.beginText();
        under.setColorFill(BaseColor.GRAY);
        under.endText();
        // The first image is centred at 30% of the width and the second at 70%, both with their
        // bottom edge at 5% of the height.
        imgWaterMark
            .setAbsolutePosition((float) (pageSizeWithRotation.getWidth() * 0.3) - (width / 2),
                (float) (pageSizeWithRotation.getHeight() * 0.05));
        under.addImage(imgWaterMark);
        imgWaterMark2
            .setAbsolutePosition((float) (pageSizeWithRotation.getWidth() * 0.7) - (width2 / 2),
                (float) (pageSizeWithRotation.getHeight() * 0.05));
        under.addImage(imgWaterMark2);
        // The state is restored on every page, pairing with saveState so the opacity does not
        // build up across content streams.
        under.restoreState();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (stamper != null) {
          stamper.close();
        }
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      File file = new File(source);
      if (file.exists()) {
        try {
          FileUtils.forceDelete(file);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * PDF中插入的图片分割
   */
  public static Image[] slicingImages(String path, int n)
      throws IOException, BadElementException {
    if (path == null || n <= 0) {
      throw new IllegalArgumentException("Path cannot be null and n must be greater than 0");
    }

    BufferedImage imgOld = ImageIO.read(new File(path));
    if (imgOld == null) {
      throw new IOException("Could not read image from " + path);
    }

    int height = imgOld.getHeight();
    int width = imgOld.getWidth();
    // Integer division: every slice but the last is width / n pixels wide. Example: width 1000, n
    // 3 gives 333, so the slices are 333, 333 and 334 pixels. If n exceeds the width, avgImg is 0
    // and getSubimage rejects the zero-width slices.
    int avgImg = width / n;
    Image[] created = new Image[n];
    BufferedImage tmpScr;
    ByteArrayOutputStream templateOutputStream = new ByteArrayOutputStream();

    try {
      for (int i = 0; i < n; i++) {
        // The last slice takes whatever the division left over, so together the slices cover the
        // full image width.
        if (i == n - 1) {
          tmpScr = imgOld.getSubimage(i * avgImg, 0, width - i * avgImg, height);
        } else {
          tmpScr = imgOld.getSubimage(i * avgImg, 0, avgImg, height);
        }
        // The format is the text after the last dot of the path. For "seal.png" this is "png". A
        // path with no dot passes the whole path as the format name.
        String formatName = path.substring(path.lastIndexOf('.') + 1);
        ImageIO.write(tmpScr, formatName, templateOutputStream);
        created[i] = Image.getInstance(templateOutputStream.toByteArray());
        // One buffer is reused for every slice, so it must be cleared here or the next slice's
        // bytes would follow this one's.
        templateOutputStream.reset(); // Reset the stream for the next image
      }
    } finally {
      templateOutputStream.close();
    }

    return created;
  }


  /**
   * PDF中插入的图片 水印图片插到右边
   */
  public void stamperCheckMarkPDF(String infilePath, String outFilePath, String picPath)
      throws IOException, DocumentException {
    if (infilePath == null || outFilePath == null || picPath == null) {
      throw new IllegalArgumentException(
          "Input file, output file, and picture path cannot be null");
    }
    PdfReader reader = null;
    PdfStamper stamper = null;
    try {
      reader = new PdfReader(infilePath);
      stamper = new PdfStamper(reader, new FileOutputStream(outFilePath));
      // Only page 1's size is used, so pages of other sizes still get the slice placed against
      // page 1's right edge and middle.
      Rectangle pageSize = reader.getPageSize(1); // First page size
      float height = pageSize.getHeight();
      float width = pageSize.getWidth();
      int total = reader.getNumberOfPages();
      // The image is cut into one slice per page, so the slices read as the whole image across the
      // pages' edges.
      Image[] images = slicingImages(picPath, total);
      Image checkImg;
      PdfContentByte under;
      for (int i = 1; i <= total; i++) {
        under = stamper.getOverContent(i);
        checkImg = images[i - 1];
        // The slice sits flush with the right edge and is centred vertically on the page.
        checkImg.setAbsolutePosition(width - checkImg.getWidth(),
            height / 2 - checkImg.getHeight() / 2);
        under.addImage(checkImg);
      }
    } finally {
      if (stamper != null) {
        stamper.close();
      }
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * PDF中插入的图片 两张水印图片分两处插到右边
   */
  public void stamperCheckMarkPDF(String infilePath, String outFilePath, String picPath,
      String picPath2) throws IOException, DocumentException {
    if (infilePath == null || outFilePath == null ||
        picPath == null || picPath2 == null) {
      throw new IllegalArgumentException(
          "Input file, output file, and picture paths cannot be null");
    }
    PdfReader reader = null;
    PdfStamper stamper = null;
    try {
      reader = new PdfReader(infilePath);
      stamper = new PdfStamper(reader, new FileOutputStream(outFilePath));
      Rectangle pageSize = reader.getPageSize(1); // First page size
      float height = pageSize.getHeight();
      float width = pageSize.getWidth();
      int total = reader.getNumberOfPages();
      Image[] images = slicingImages(picPath, total);
      Image[] images2 = slicingImages(picPath2, total);
      Image checkImg;
      PdfContentByte under;
      for (int i = 1; i <= total; i++) {
        under = stamper.getOverContent(i);
        // slicingImages returns exactly total slices, so these checks always pass for the arrays
        // it builds.
        if (images != null && i <= images.length) {
          checkImg = images[i - 1];
          // The two seals are centred at 30% and 70% of page 1's height.
          checkImg.setAbsolutePosition(width - checkImg.getWidth(), height * 0.3f - checkImg.getHeight() / 2);
          under.addImage(checkImg);
        }
        if (images2 != null && i <= images2.length) {
          checkImg = images2[i - 1];
          checkImg.setAbsolutePosition(width - checkImg.getWidth(), height * 0.7f - checkImg.getHeight() / 2);
          under.addImage(checkImg);
        }
      }
    } finally {
      if (stamper != null) {
        stamper.close();
      }
      if (reader != null) {
        reader.close();
      }
    }
  }

  /** 保存附件 */
  private Map<String, String> saveReportAttachments(String reportCode, String dirPath, String filePath,String fileType,String date) {
    Map<String, String> result = new HashMap<>();
    try {
      File attachmentDir = new File(StorageGate.makePath(dirPath, "attachment"));
      // mkdirs can fail even when the directory already exists, so existence is checked first.
      if (!attachmentDir.exists() && !attachmentDir.mkdirs()) {
        result.put("stockCode", reportCode);
        result.put("errorMsg", "无法创建目录："+attachmentDir.getPath());
        return result;
      }

      CrReport cr = reportService.getReport(null, reportCode, fileType, DateUtil.parseDate(date, "yyyy-MM-dd"));
      if (cr == null) {
        result.put("stockCode", reportCode);
        result.put("errorMsg", "报告不存在");
        return result;
      }

      // If the attachment is a zip file, proceed with decompression and
      // processing
      if (StringUtils.isNotEmpty(filePath) && filePath.toLowerCase().endsWith(".zip")) {
        
        String sseReportHome = SystemConfig.getInstance().getString("SSE_REPORT_HOME", "");
        // All reports share one temp directory, so calls that run at the same time can overwrite
        // each other's unpacked files.
        String tempReportAttachPath = StorageGate.makePath(sseReportHome + File.separator + "temp", "attachment");

        File tempReportAttach = new File(tempReportAttachPath);
        if (!tempReportAttach.exists() && !tempReportAttach.mkdirs()) {
          logger.error("无法创建目录 ：" + tempReportAttach);
          result.put("stockCode", reportCode);
          result.put("errorMsg", "无法创建目录 ：" + tempReportAttach);
          return result;
        }

        // The directory is emptied before unzipping, so leftovers from an earlier report are not
        // taken as this report's files.
        AttFileUtils.clearDirectory(tempReportAttach);

        File zip = new File(filePath);
        try (InputStream input = new FileInputStream(zip)) {
          // Entry names are decoded as GBK.
          AttFileUtils.decompression(input, "GBK", tempReportAttachPath);
        } catch (IOException e) {
          logger.error("文件解压失败：" + e.getMessage());
          result.put("stockCode", reportCode);
          result.put("errorMsg", "文件解压失败：" + e.getMessage());
          return result;
        }

        // listFiles returns null on an I/O error. That case and subdirectories both count as
        // having no files, so only top-level files are taken.
        File[] uploadFiles = Optional.ofNullable(new File(tempReportAttachPath).listFiles(path -> !path.isDirectory())).orElse(new File[0]);
        if (uploadFiles.length == 0) {
          logger.error("附件文件异常，无附件文件：" + tempReportAttachPath);
          result.put("stockCode", reportCode);
          result.put("errorMsg", "附件文件异常，无附件文件");
          return result;
        }
        
        // 先从上期报告拿取历史附件
        String dateReport = AttFileUtils.getPreviousReportDate(fileType, date);
        CrReport cr1 = reportService.getReport(null, reportCode, fileType, DateUtil.parseDate(dateReport, "yyyy-MM-dd"));
        if(cr1!=null) {
          neeqFileTypeService.savePreviousAttachments(cr1, attachmentDir, cr, null);
        }
        
      for (File uploadFile : uploadFiles) {
        neeqFileTypeService.saveInterFaceProcessFiles(attachmentDir, uploadFile, cr);
      }

        return result;
      }
      
      // 如果不是zip
      //先从上期报告拿取历史附件
        String dateReport = AttFileUtils.getPreviousReportDate(fileType, date);
        CrReport cr1 = reportService.getReport(null, reportCode, fileType, DateUtil.parseDate(dateReport, "yyyy-MM-dd"));

        if (cr1 != null) {
          neeqFileTypeService.savePreviousAttachments(cr1, attachmentDir, cr, null);
          // The attachment count is saved only when a previous report exists. The zip branch never
          // calls it.
          neeqFileTypeService.saveAttachmentCount(cr, attachmentDir);
        }
    } catch (Exception e) {
      e.printStackTrace();
      result.put("stockCode", reportCode);
      result.put("errorMsg", e.getMessage());
    }

    return result;
  }


  
}
