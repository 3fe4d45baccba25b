/*
 * Turns a jdbc:sqlite: URL that contains the {webapp} placeholder into one that points at an
 * absolute, canonical file under the web application's real path. On the way it creates the parent
 * directory and makes the file writable. Other URLs come back trimmed, and empty input comes back
 * as is. The servlet context must be injected through setServletContext before getUrlDatabase is
 * called.
 */
package net.obsavex.cloud.word.config;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;

import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.ServletContextAware;

public class DatabasePathResolver implements ServletContextAware {
	private ServletContext servletContext;
	
	public String getUrlDatabase(final String urlDatabase) {
		if (StringUtils.isEmpty(urlDatabase))
			return urlDatabase;
		String url = urlDatabase.trim();
		String sqlite = "jdbc:sqlite:";
		if (url.startsWith(sqlite)) {
			if (url.contains("{webapp}")) {
				String db = url.substring(sqlite.length());
				String realPath = servletContext.getRealPath("/");
				// With no real path (for example a webapp run from an unpacked archive) the URL is
				// rewritten to a file under the XBRL cache base, keeping the
				// jdbc:sqlite: prefix.
				if (StringUtils.isEmpty(realPath)) {
					XbrlUrlResolver xbrUrl = new XbrlUrlResolver();
	    			return new StringBuilder().append(sqlite).append(xbrUrl.getCacheBase())
	    					.append(File.separator).append("xbrlqy.db")
	    					.toString();
				}
				
				// E.g. "jdbc:sqlite:{webapp}/db/a.db" with real path "/srv/app/" gives
				// "/srv/app//db/a.db", which the steps below reduce to "/srv/app/db/a.db".
				String dbfile = db.replace("{webapp}", realPath);
				try {
					dbfile = dbfile.replace("\\/", "/");
					if (dbfile.contains("//")) {
						dbfile = dbfile.replace("//", "/");
					}
					if(File.separatorChar == '\\'){
						dbfile = dbfile.replace("/", "\\");
					}
					else if(File.separatorChar == '/'){
						dbfile = dbfile.replace("\\", "/");
					}
					
					File f = new File(dbfile);
					dbfile = f.getCanonicalPath();
					// Failures while creating the directory or changing the permission are
					// ignored, so the URL is still returned.
					try{
						if (!f.exists()) {
							File dir = f.getParentFile();
							if (!dir.exists())
								dir.mkdirs();
						}
						if (f.exists() && f.isFile() && !f.canWrite()) {
							Method method = File.class.getMethod("setWritable",	boolean.class);
							if (method != null)
								method.invoke(f, true);
						}
					}
					catch(Throwable e){
					}
				} catch (Throwable e) {
					// On failure dbfile keeps the last normalized form it reached, and that form
					// is still used in the URL.
					e.printStackTrace();
				}
				
				System.out.println("SQLite: " + dbfile);
				url = new StringBuilder().append(sqlite).append(dbfile).toString();
			}
		}
		
		return url;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
