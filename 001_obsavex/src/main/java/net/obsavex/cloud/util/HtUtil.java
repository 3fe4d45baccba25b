/*
 * Guards file access by checking paths against a whitelist of root directories built once when the
 * class loads: three roots from configuration and four fixed ones. judgeFilePathLawful normalizes
 * the path with java.nio and answers true or false. judgeFilePathLawful1, judgeFilePathLawful2 and
 * judgeFilePathOutputStream first pass the path through filter, which drops ".." segments and
 * rejoins the rest with the platform separator; they then return a File or an open
 * FileOutputStream, or throw Exception. Rejected paths are printed to standard output.
 */
package net.obsavex.cloud.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.obsavex.cloud.word.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.xbrl.word.common.ConfigProperties;

@Component("htApiUtil")
public class HtUtil {
	
	/**
	 * Filled only in the static block below; a path passes when it matches any entry, so the order
	 * only decides which root matches first.
	 */
	public static final List<String> LAWFULFILEPATHLIST = new ArrayList<String>();
	
	static {
		ConfigProperties config = ConfigUtil.getConfigProperties();
		LAWFULFILEPATHLIST.add(config.getProperty("SSE_REPORT_HOME"));
		LAWFULFILEPATHLIST.add(config.getProperty("ERRORXBRL_EXPORT_PATH"));
		LAWFULFILEPATHLIST.add(config.getProperty("REPORT_DISC_HOME"));
		LAWFULFILEPATHLIST.add("D:\\usr\\files\\ht");
		LAWFULFILEPATHLIST.add("D:\\usr\\files\\ht2");
		LAWFULFILEPATHLIST.add("\\usr\\files\\ht\\report");
		LAWFULFILEPATHLIST.add("\\usr\\files\\ht\\report2");
	}
	
	public static boolean judgeFilePathLawful(String filePath){
		boolean NewFileFlag = false;
		if(StringUtils.isNotEmpty(filePath)){
			String normalizedPath = normalizePath(filePath);
			if(normalizedPath != null){
				for (String tmpLawFilePath : LAWFULFILEPATHLIST) {
					if(filePath.startsWith(tmpLawFilePath)
							&& (isWithinLawfulPath(normalizedPath, tmpLawFilePath)
									|| (normalizedPath + File.separator).equals(tmpLawFilePath))){
						NewFileFlag = true;
						break;
					}
				}
			}
		}
		if(!NewFileFlag){
			System.out.println("文件路径不在白名单中："+filePath);
		}
		return NewFileFlag;
	}
	
	/**
	 * Example: path /r/ab with root /r/a gives false, /r/a/b gives true, and /r/a itself gives
	 * true because the lengths are equal.
	 */
	private static boolean isWithinLawfulPath(String path, String lawPath){
		if(!path.startsWith(lawPath)){
			return false;
		}
		if(path.length() == lawPath.length() || lawPath.endsWith("/") || lawPath.endsWith("\\")){
			return true;
		}
		char next = path.charAt(lawPath.length());
		return next == '/' || next == '\\';
	}
	
	/**
	 * Returns null for a string the platform cannot parse as a path, which makes
	 * judgeFilePathLawful reject it; normalize removes "." and resolves ".." without touching the
	 * disk.
	 */
	private static String normalizePath(String filePath){
		try {
			return Paths.get(filePath).normalize().toString();
		} catch (InvalidPathException e) {
			return null;
		}
	}
	
	/**
	 * 判断路径合法性
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static File judgeFilePathLawful1(String filePath) throws Exception{
		// Accepts when the filtered path starts with any root, then wraps it in a File without
		// checking that the file exists.
		File file = null;
		String newFilePath = filePath;
		newFilePath = filter(newFilePath);
		if(StringUtils.isNotEmpty(newFilePath)){
			for (String tmpLawFilePath : LAWFULFILEPATHLIST) {
				if(newFilePath.startsWith(tmpLawFilePath)){
					file = new File(newFilePath);
					break;
				}
			}
		}
		if(file == null){
			System.out.println("文件路径不合法："+filePath);
			throw new Exception("文件路径不合法！");
		}
		return file;
	}
	
	/**
	 * 判断路径和文件名合法性
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static File judgeFilePathLawful2(String fileName,String filePath) throws Exception{
		// The file name must come through filter1 unchanged, so a name like "a b.txt" or "x/y"
		// throws before any path is joined; the joined and filtered path must then pass
		// isWithinLawfulPath.
		File file = null;
		String newFilePath = "";
		if(StringUtils.isNotEmpty(fileName)){
			if(!filter1(fileName).equals(fileName)){
				System.out.println("文件路径不合法："+fileName);
				throw new Exception("文件路径不合法！");
			}
			newFilePath = filePath+File.separator+fileName;
			newFilePath = filter(newFilePath);
		}else{
			// With no file name, only the directory path is filtered and checked.
			newFilePath = filter(filePath);
		}
		
		if(StringUtils.isNotEmpty(newFilePath)){
			for (String tmpLawFilePath : LAWFULFILEPATHLIST) {
				if(isWithinLawfulPath(newFilePath, tmpLawFilePath)){
					file = new File(newFilePath);
					break;
				}
			}
		}
		if(file == null){
			System.out.println("文件路径不合法："+filePath+File.separator+fileName);
			throw new Exception("文件路径不合法！");
		}
		return file;
	}
	
	
	public static String filter1(String str) {
		
		// Strips whitespace, backslash, slash, colon, asterisk, question mark, double quote, angle
		// brackets and pipe.
		str = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]")
				.matcher(str).replaceAll("");// 去掉文件名中的非法字符
		return str;
	} 
	
	/**
	 * Turns backslashes into '/', splits on '/', removes each ".." together with the segment
	 * before it, then rejoins the parts with File.separator. Example: "/a/b/../c" splits into ["",
	 * "a", "b", "..", "c"] and is cut down to ["", "a", "c"], which gives "/a/c" on Linux and
	 * "\a\c" on Windows.
	 */
	public static String filter(String newFilePath) {
		if(StringUtils.isNotEmpty(newFilePath)){
			newFilePath = newFilePath.replace("\\", "/");
			List<String> filePathList = Arrays.asList(newFilePath.split("/"));
			List<String> tmpFilePathList = new ArrayList<String>(filePathList);
			for (int i = 0; i < tmpFilePathList.size(); i++) {
				String existFilePath = tmpFilePathList.get(i);
				if("..".equals(existFilePath)){
					// Removing index i first leaves i-1 pointing at the segment before the "..",
					// ready for the second removal; a ".." at index 0 has no segment before it and
					// is dropped alone.
					tmpFilePathList.remove(i);
					if(i>=1){
						tmpFilePathList.remove(i-1);
					}
					List<String> coverTmpFilePathList = new ArrayList<String>();
					for (String existFilePathFile : tmpFilePathList) {
						coverTmpFilePathList.add(existFilePathFile);
					}
					tmpFilePathList = coverTmpFilePathList;
					i = 0;
				}
			}
			String tmpFilePath = "";
			// A missing os.name counts as Linux; only names beginning with "win", in any case,
			// select the Windows join.
			String os = System.getProperty("os.name");
			boolean linux = true;
			if (os != null && os.toLowerCase(Locale.ENGLISH).startsWith("win")) {
				linux = false;
			}
			if(linux){
				for (int i = 0; i < tmpFilePathList.size(); i++) {
					// Only an empty first segment, as left by a leading '/', is kept without a
					// prefix; a relative "a/b" comes out as "/a/b" here, while the Windows branch
					// below gives "a\b".
					if(i == 0 && StringUtils.isEmpty(tmpFilePathList.get(i))){
						tmpFilePath += tmpFilePathList.get(i);
					}else{
						tmpFilePath += File.separator+tmpFilePathList.get(i);
					}
				}
			}else{
				for (int i = 0; i < tmpFilePathList.size(); i++) {
					if(i == 0){
						tmpFilePath += tmpFilePathList.get(i);
					}else{
						tmpFilePath += File.separator+tmpFilePathList.get(i);
					}
				}
			}
			newFilePath = tmpFilePath;
		}
		return newFilePath;
	}
	
	/**
	 * Uses the same filter and plain prefix test as judgeFilePathLawful1, then opens the file for
	 * writing, which creates it or truncates it. The caller owns the returned stream and must
	 * close it.
	 */
	public static FileOutputStream judgeFilePathOutputStream(String filePath) throws Exception{
		FileOutputStream output = null;
		String newFilePath = filePath;
		newFilePath = filter(newFilePath);
		if(StringUtils.isNotEmpty(newFilePath)){
			for (String tmpLawFilePath : LAWFULFILEPATHLIST) {
				if(newFilePath.startsWith(tmpLawFilePath)){
					output = new FileOutputStream(newFilePath);
					break;
				}
			}
		}
		if(output == null){
			System.out.println("文件路径不合法："+filePath);
			throw new Exception("文件路径不合法！");
		}
		return output;
	}
	
	
	
}
