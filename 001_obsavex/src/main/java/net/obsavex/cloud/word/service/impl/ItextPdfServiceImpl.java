/*
 * Queues watermark jobs for single PDFs or zip archives in a Redis list, and later drains that
 * list, stamping a semi-transparent image on every page of each PDF. manipulatePdf checks a
 * source/destination pair and left-pushes a {source, dest, "delete"|"save"} task; taskJobWaterMark
 * right-pops tasks, so the oldest runs first. For a zip it unpacks into a temp folder, moves each
 * PDF aside to a ".tmp" copy, stamps it back to its original path and rezips only the PDFs to the
 * destination. The image path is fixed once when the class loads, and a job run stops early if
 * that file is missing.
 */
package net.obsavex.cloud.word.service.impl;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.service.ItextPdfServiceI;
import net.obsavex.cloud.word.util.ConfigUtil;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.ConfigProperties;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.qizx.util.basic.PathUtil;

@Service
public class ItextPdfServiceImpl implements ItextPdfServiceI {
	public final static String waterMark = "示例机构";
	
	/**
	 * Built when the class loads; a missing SSE_REPORT_HOME property becomes the literal folder
	 * name "null" through String.valueOf.
	 */
	public final static String waterMarkPic = new StringBuilder(String.valueOf(ConfigUtil.getConfigProperties().getProperty("SSE_REPORT_HOME"))).append(File.separator).append("waterMark").append(File.separator).append("logo-china.png").toString();
	
	/**
	 * Redis list key shared by the producer (manipulatePdf) and the consumer (taskJobWaterMark).
	 */
	public final static String PDFWATERMARK = RedisConstants.REDIS_PDF_WATER_MARK;
	
	public static Boolean isWaiting = true;
	
	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	/**
	 * List operations on the task list; each element is a three-item array {source, dest, "delete"
	 * or "save"}.
	 */
	@Resource(name="redisTemplate")
	private ListOperations<String, String[]> waterMarkQueue;
	Logger logger = Logger.getLogger(ItextPdfServiceImpl.class);
	@Override
	public boolean manipulatePdf(String source,String dest,Boolean delSource) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("task source").append(source).append("task dest").append(dest).append("task delSource").append(delSource).toString());
		// Equal paths are refused because the stamper reads the source while writing the
		// destination.
		if (StringUtils.isEmpty(source) || StringUtils.isEmpty(dest) || source.equals(dest)) {
			return false;
		}
		File file = new File(source);
		if (file.exists()) {
			if (delSource == null) {
				return false;
			}
			if (source.endsWith("zip") || source.endsWith("pdf")) {
				String[] task = new String[]{source,dest,(delSource?"delete":"save")};
				// Pushing on the left while the consumer pops from the right keeps tasks in
				// arrival order.
				waterMarkQueue.leftPush( PDFWATERMARK,task);
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("task PDFWATERMARK").append(task).toString());
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void taskJobWaterMark() throws IOException {
		if (!new File(waterMarkPic).exists()) {
			logger.error(new StringBuilder(waterMarkPic).append(" not exists!!").toString());
			return;
		}
		if (logger.isDebugEnabled())
			logger.debug("task PDFWATERMARK prossing " );
		ConfigProperties configProperties=ConfigUtil.getConfigProperties();
		// Temp folder is SSE_REPORT_HOME/<random UUID without dashes>/.
		String tempPath = new StringBuilder(String.valueOf(configProperties.getProperty("SSE_REPORT_HOME"))).append(File.separator).append(UUID.randomUUID().toString().replace("-", "")).append(File.separator).toString();
		while (waterMarkQueue.size(PDFWATERMARK) > 0) {
			String[] task = waterMarkQueue.rightPop(PDFWATERMARK);
			try {
			// Dispatch ignores case, unlike the check in manipulatePdf.
			if (StringUtils.endsWithIgnoreCase(task[0], "zip")) {
				List<String[]> zipFiles = extractZip(task[0], tempPath);
				// Null means extraction failed; the task is dropped and its source kept.
				if (zipFiles == null) {
					FileUtils.deleteQuietly(new File(tempPath));
					continue;
				}
				if (zipFiles != null && !zipFiles.isEmpty()) {
					for (String[] pdf : zipFiles) {
						// Example: temp/a.pdf is moved to temp/a.pdf.tmp, then stamped back into
						// temp/a.pdf. The .tmp copies are not listed in zipFiles, so they are not
						// rezipped and go away with the temp folder.
						File file = new File(pdf[0].concat(".tmp"));
						if (file.exists()) {
							FileUtils.forceDelete(file);
						}
						FileUtils.moveFile(new File(pdf[0]), file);
						pdfWaterMark(pdf[0].concat(".tmp"), pdf[0]);
					}
				}
				// Any existing destination archive is removed before the new one is written.
				File zipFile = new File(task[1]);
				if (zipFile.exists()) {
					FileUtils.forceDelete(zipFile);
				}
				// Only PDF entries are rezipped, under their original entry names; other extracted
				// entries are left out.
				writeZip(zipFiles, task[1]);
				if (new File(tempPath).exists()) {
					FileUtils.forceDelete(new File(tempPath));
				}
			} else if (StringUtils.endsWithIgnoreCase(task[0], "pdf")) {
				// A single PDF is stamped directly from source to destination.
				pdfWaterMark(task[0], task[1]);
			}
			} catch (IllegalStateException e) {
				// A file that cannot be stamped drops only its own task; its source is kept.
				FileUtils.deleteQuietly(new File(tempPath));
				continue;
			}
			// Reached only when stamping did not throw IllegalStateException; other IOExceptions
			// escape the method and end the run. The source is deleted only for "delete" tasks.
			if ("delete".equals(task[2])) {
				File file = new File(task[0]);
				if (file.exists()) {
					FileUtils.forceDelete(file);
				}
			}
		}		
	}
	
	/**
	 * Errors are logged and rethrown unchecked, so the caller does not treat an unstamped file as done.
	 * Pages are numbered from 1 through getNumberOfPages().
	 */
	public void pdfWaterMark(String src,String dest){
		PdfReader reader = null;
		PdfStamper stamper = null;
		try {
			reader = new PdfReader(src);
			stamper = new PdfStamper(reader, new FileOutputStream(dest));		
			PdfGState gs  = new PdfGState();	
			BaseFont base = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);		
			Image image =  Image.getInstance(waterMarkPic);
			int total = stamper.getReader().getNumberOfPages() + 1;
			float pictureWidth = image.getWidth();
			Rectangle pageRect = null;
			PdfContentByte content = null;
				for (int i = 1; i < total; i++) {
					// The rotation-aware size gives the page as displayed; a 595x842 page rotated
					// 90 degrees yields 842x595, so the center is (421, 297.5).
					pageRect = stamper.getReader().getPageSizeWithRotation(i);
					float width  = pageRect.getWidth() / 2;
					float height = pageRect.getHeight() / 2;
					content = stamper.getOverContent(i);
					content.saveState();
					// The 0.3 fill opacity is set through the graphics state before the image is
					// drawn over the page content.
					gs.setFillOpacity(0.3f);
					content.setGState(gs);
					content.beginText();
					content.setColorFill(BaseColor.GRAY);
					content.setFontAndSize(base, 60);
					// The image's lower-left corner is placed half its width left of center at
					// mid-height, so it is centered horizontally and rests on the vertical
					// midpoint; a 595-wide page and a 200-wide image give x = 197.5.
					image.setAbsolutePosition(width-(pictureWidth/2),height);
					content.endText();
					content.addImage(image);
				}
			// Closing the stamper writes the destination file; the reader is closed afterwards.
			stamper.close();
			reader.close();
		}catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} catch (DocumentException e) {
			logger.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		} finally{
			stamper = null;
			reader = null;
		}
	}
	
	
	/**
	 * Standalone run of the same per-page stamping as pdfWaterMark, with fixed input, output and
	 * image paths.
	 */
	public static void main(String[] args) {
        PdfReader reader = null;  
        PdfStamper stamper = null;  
        try {  
        	String pdf = "D://600958_2015_n.pdf";
        	String output = "D://600958_2015_nm.pdf";
        	String copyright = "示例机构版权所有";
            reader = new PdfReader(pdf);  
            stamper = new PdfStamper(reader, new FileOutputStream(output));  
            Image image =  Image.getInstance("D://logo-china.png");
            PdfGState gs  = new PdfGState();
            BaseFont base = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
            Font font = new Font(base, 22, 0);
            Phrase phrase = new Phrase(copyright,font);  
            float pictureWidth = image.getWidth();
            int total = stamper.getReader().getNumberOfPages() + 1;  
            Rectangle pageRect = null;  
            PdfContentByte content = null;  
            for (int i = 1; i < total; i++) {  
                pageRect = stamper.getReader().getPageSizeWithRotation(i);  
                float width  = pageRect.getWidth() / 2;  
                float height = pageRect.getHeight() / 2;  
                content = stamper.getOverContent(i); 
                content.saveState();
                gs.setFillOpacity(0.3f);
                content.setGState(gs);
                content.beginText();
                //指定字体
                content.setColorFill(BaseColor.GRAY);
                content.setFontAndSize(base, 60);             
                image.setAbsolutePosition(width-(pictureWidth/2),height);    
                content.endText();
                content.addImage(image);
            }  
            stamper.close();  
            reader.close();  
        } catch (IOException e) {  
            e.printStackTrace();  
       } catch (DocumentException e) {  
            e.printStackTrace();  
        }  
    
	}

	

	/**
	 * Returns pairs of {extracted path, entry name} for PDF entries only. Any failure yields
	 * null. Entry names are decoded as GBK.
	 */
	private List<String[]> extractZip(String src,String dest){
		ZipStream zip = null;
		InputStream is = null;
		try {
			// The whole archive is read into memory before its entries are listed.
			zip = new ZipStream(FileUtils.readFileToByteArray(new File(src)), "GBK");
			List<String[]> filesList = new ArrayList<>();
			for (String name : (Collection<String>) (Collection<?>) zip.getEntries()) {				
				// Directory entries and entries ending in "mapping.his" are skipped.
				if (name.endsWith("/") || name.endsWith("mapping.his")) {
					continue;
				}				
				// Each entry's resolved path must stay under dest; an entry such as "../x.pdf" is
				// logged and skipped.
				if (!isInsideFolder(dest, new File(PathUtil.makePath(dest, name)))) {
					logger.error(new StringBuilder("zip entry outside target folder: ").append(name).toString());
					continue;
				}
				is = zip.getEntry(name);
				if (is != null) {
					String saveFile = PathUtil.makePath(dest, name);
					File file = new File(saveFile);
					// A stale file at the same path is removed before the entry is written.
					if (file.exists()) {
						file.delete();
					}
					IOHelper.saveAsFile(is, file.getCanonicalPath());
					// Non-PDF entries are still written to disk but are not returned.
					if (StringUtils.endsWithIgnoreCase(saveFile, ".pdf")) {
						String[] files = new String[]{saveFile,name};
						filesList.add(files);
					}
				}
				
			}
			return filesList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (zip!=null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator added to the folder, so "/tmp/ab/x" is
	 * not taken as inside "/tmp/a", while "/tmp/a/../a/x" resolves to "/tmp/a/x" and is accepted.
	 */
	private static boolean isInsideFolder(String folder, File file) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Writes each {path, entry name} pair into a new archive at dest, copying 1024 bytes at a
	 * time. Errors propagate to taskJobWaterMark, which does not catch IOException.
	 */
	private void writeZip(List<String[]> filesList,String dest) throws IOException{
		ZipOutputStream zipfile = null;
		zipfile = new ZipOutputStream(new FileOutputStream(dest));		
		for (String[] file : filesList) {
			zipfile.putNextEntry(new ZipEntry(file[1]));		
			BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file[0]));
			int count;
			byte data[] = new byte[1024];
			while ((count = origin.read(data, 0, 1024)) != -1) {
				zipfile.write(data, 0, count);
			}
			origin.close();
		}
		zipfile.closeEntry();
		zipfile.close();
	}

	@Override
	public boolean manipulatePdf(String src, String dest) {
		return manipulatePdf(src, dest, true);
	}
}
