/*
 * Serves files from the html folder under the report home given by WordService's running
 * parameters, addressed by up to three path segments from the request attributes p0, p1 and p2.
 * doGet joins them, refuses paths that resolve outside that folder, and answers 200 with the file
 * bytes or 404 with a message. doPost routes by _method to handlers that only print.
 */
package net.obsavex.outbound.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.word.service.WordService;
import net.obsavex.restful.SummerServlet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xbrl.word.common.StartupParams;

import system.io.IOHelper;

/**
 * restful支持示例，按路径读取报告目录下html目录中的文件
 */
@SummerServlet(name = "detailServlet", urlPatterns = {"/html/*/*/*"})
public class OutboundHtmlServlet extends HttpServlet
{
	// Filled in init by looking up the wordService bean by name; doGet reads the report home
	// through it.
	@Autowired
	private WordService wordService;

	private static final long serialVersionUID = 8268477143225755822L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException
	{
		String p1 = (String)req.getAttribute("p0");
		String p2 = (String)req.getAttribute("p1");
		String p3 = (String)req.getAttribute("p2");
		StartupParams startupParams = wordService.getServer().getRunningParams();
		StringBuilder builder = new StringBuilder(startupParams.getReportHome());
		StringBuilder sb = new StringBuilder();
		// Segments are joined with slashes, and an empty or null second or third segment is
		// skipped, so a, "" and c give a/c.
		sb.append(p1);
		if (!StringUtils.isEmpty(p2)) {
			sb.append("/").append(p2);
		}
		if (!StringUtils.isEmpty(p3)) {
			sb.append("/").append(p3);
		}
		// Taken before the segments are appended, so it is the base that the containment check
		// compares against.
		File htmlDir = new File(builder.toString() + "/html");
		builder.append("/html/").append(sb);
		// A segment such as .. that resolves above the html folder gets a 404 here before any file
		// is opened.
		if (!isInsideDirectory(htmlDir, new File(builder.toString())))
		{
			resp.setStatus(HttpStatus.NOT_FOUND.value());
			resp.getOutputStream().write("文件不存在!".getBytes());
			return;
		}
		InputStream inputStream = null;
		byte[] message = null;
		try
		{
			inputStream = new FileInputStream(builder.toString());
			if (inputStream != null)
			{
				byte[] picture = IOHelper.toBytes(inputStream);
				resp.setStatus(HttpStatus.OK.value());
				resp.getOutputStream().write(picture);
				return;
			}
		}
		catch (Exception e)
		{
			message = new StringBuilder("文件异常,").append(e.getMessage()).toString().getBytes();
		}
		finally
		{
			// Also runs after a successful write to close the stream; a null stream means opening
			// failed, and then the message becomes the not-found text.
			if (inputStream != null)
			{
				inputStream.close();
			}
			else
			{
				message = "文件不存在!".getBytes();
			}
		}
		resp.setStatus(HttpStatus.NOT_FOUND.value());
		resp.getOutputStream().write(message);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Lets a form POST stand in for DELETE or PUT; any other _method value writes nothing.
		String method = req.getParameter("_method");
		// 根据 method 参数, 判断是 PUT 请求 , 还是 DELETE 请求 ..
		if (method != null)
		{
			if (method.equalsIgnoreCase("delete"))
				doDelete(req, resp);
			else if (method.equalsIgnoreCase("put"))
				doPut(req, resp);
		}
		else
		{
			_doPost(req, resp);
		}
		
	}

	/*
	 * 处理 DELETE 请求
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		System.out.println("do delete");
	}
	
	/*
	 * 处理 PUT 请求
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		System.out.println("do put");
	}
	
	/*
	 * 处理 POST 请求
	 */
	protected void _doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		System.out.println("do post");
	}

	// Canonical paths resolve .. and links first, and the trailing separator stops /r/html2/x
	// matching base /r/html; the base folder itself does not count as inside.
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		wordService = (WordService)WebApplicationContextUtils.getWebApplicationContext(config.getServletContext())
				.getBean("wordService");
	}
	
}
