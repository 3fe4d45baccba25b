/*
 * Holds one JavaScript snippet that runs in its own Nashorn sandbox. The constructor screens the
 * text against configured strings, reads a leading sort number, applies CPU, memory, load and
 * Java-type limits from SystemConfig, then injects the supplied beans. eval runs the script, and
 * compareTo sorts containers by that number. JscriptContext savepoints are linked back through
 * addSavepoint and removeSavepoint.
 */
package net.obsavex.cloud.data.javaScript;

import delight.nashornsandbox.NashornSandbox;
import delight.nashornsandbox.NashornSandboxes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptException;

import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.Int32;

/**
 * One sandboxed JavaScript snippet with its index id and sort order. Each instance gets its own
 * Nashorn sandbox; all instances share one executor.
 */
public class JavaScriptContainer extends JavaScriptScope implements Comparable<JavaScriptContainer> {
	private static final Logger logger = LoggerFactory.getLogger(JavaScriptContainer.class);
	private static final SystemConfig config = SystemConfig.getInstance();
	/**
	 * Shared by every sandbox; its threads are daemon threads, so they do not keep the JVM from
	 * exiting.
	 */
	private static final ExecutorService sandboxExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});
	private final String script;
	/**
	 * Unfiltered source as passed in, kept even when filtering leaves script empty.
	 */
	private final String originalJs;

	private final String indexId;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, used when sandbox.maxMemory is not configured.
	 */
	private final long defaultMaxMemory = (long) 10 * 1024 * 1024;// 10M

	private NashornSandbox sandbox;

	private List<JscriptContext> savepoints;
	private int order;

	public JavaScriptContainer(JavaScriptContext parent, String s, String indexId, Map<String, Object> beans) {
		super(parent);
		originalJs = s;
		String stemp = filterScript(s);
		this.script = stemp == null ? "" : stemp;
		this.indexId = indexId == null ? "" : indexId;
		parseOrder(script);
		// The sandbox must exist before beans are injected into it, which is why this call comes
		// before setInjectJavaBeans.
		configureSandbox();
		setInjectJavaBeans(beans);

	}

	/**
	 * 配置文件 sandbox.sential.sentence
	 * 过滤敏感字符串，如过滤返回空置
	 * 
	 *@param s
	 */
	private String filterScript(String s) {
		// The script is lowercased for matching, while the configured entries are split on commas
		// and used as written. Null or empty input returns null. A leading "##js" marker is
		// removed with replace, which drops every occurrence. Any match logs all matched entries
		// joined by 、, for example "a、b", and returns null, so script becomes empty.
		String sentinelSentences = config.getString("sandbox.sential.sentence");
		String st = s == null ? null : s.toLowerCase();
		if (StringUtils.isEmpty(s)) {
			return null;
		} else {
			if (s.startsWith("##js")) {
				s = s.replace("##js", "");
			}
		}
		if (StringUtils.isNotEmpty(sentinelSentences)) {
			//拆分逗号
			String[] sens = sentinelSentences.split(",");
			String rcontains = "";
			boolean flag = false;
			for (String s1 : sens) {
				if (st.contains(s1)) {
					rcontains += s1 + "、";
					flag = true;
				}
			}
			if (flag) {
				//去掉最后一个“、”
				rcontains = rcontains.substring(0, rcontains.length() - 1);
				logger.error("当前js: " + s + "包含敏感查询: " + rcontains);
				return null;
			} else {
				return s;
			}
		}

		return s;
	}

	private void configureSandbox() {
		if (sandbox == null) {
			sandbox = NashornSandboxes.create();
			logger.info("sandBox created :" + sandbox);
		}
		boolean allowLoadFunctions = config.getBoolean("sandbox.allow.loadFunctions", false);
		int maxCPUTime = config.getInt32("sandbox.maxCpuTime", 300); // 300 milliseconds
		String allowJavaTypes = config.getString("sandbox.allow.javaType");

		String maxMemory = config.getString("sandbox.maxMemory");
		// A non-numeric sandbox.maxMemory makes Long.valueOf throw NumberFormatException out of
		// the constructor.
		Long maxMem = StringUtils.isEmpty(maxMemory) ? defaultMaxMemory : Long.valueOf(maxMemory);
		sandbox.setMaxCPUTime(maxCPUTime);
		sandbox.setMaxMemory(maxMem);
		sandbox.allowLoadFunctions(allowLoadFunctions);
		sandbox.setExecutor(sandboxExecutor);
		allowJavaTypes(allowJavaTypes);
	}

	private void parseOrder(String s) {
		if (script.length() > 0) {
			StringBuilder sb = new StringBuilder();
			// Reads the digits at the start of the filtered script after any spaces: "##js 5 ..."
			// becomes " 5 ..." and gives order 5, while a leading non-digit leaves order at 0.
			for (int i = 0; i < script.length(); i++) {
				char ch = script.charAt(i);
				if (ch == ' ') {
					if (sb.length() == 0) {
						continue;
					} else {
						break;
					}
				} else {
					// 允许设入数字
					if ((ch >= '0') && (ch <= '9')) {
						sb.append(ch);
						continue;
					}
					break;
				}

			}
			if (sb.length() > 0) {
				this.order = Int32.parse(sb.toString(), 0);
			}
			return;
		}
	}

	/**
	 * Only ScriptException is caught and logged, so a null result can mean either that failure or
	 * a script that yields null.
	 */
	public Object eval() {

		try {
			return sandbox.eval(script);
		} catch (ScriptException e) {
			logger.error(new StringBuilder().append("eval javaScript ").append(this.indexId).append(" ")
					.append(this.script).toString(), e);
		}
		return null;
	}

	public void allowJavaTypes(HashSet<Class> setClazz) {
		if (!setClazz.isEmpty()) {
			setClazz.forEach(i -> sandbox.allow(i));
		}
	}

	/**
	 * Each comma-separated name is loaded with Class.forName and allowed, and unknown names are
	 * logged and skipped. When no names are configured, BigDecimal is the only type allowed here.
	 */
	public void allowJavaTypes(String names) {
		if (StringUtils.isNotEmpty(names)) {
			String[] split = names.split(",");
			if (split.length > 0) {
				for (String className : split) {
					try {
						Class<?> forName = Class.forName(className);
						sandbox.allow(forName);
					} catch (ClassNotFoundException e) {
						logger.error("sandbox配置可调用类: " + className + " 未找到");
					}
				}
			}
		} else {
			//不配置可调用类，默认放入bigdecimal
			sandbox.allow(BigDecimal.class);

		}
	}

	/**
	 * 将给定的Map值插入到js对应的键上
	 * 键名称应该与js中注册的一致
	 * @param beans
	 */
	public void setInjectJavaBeans(Map<String, Object> beans) {
		// Each entry is injected into the sandbox under its key, which must be a String.
		if (beans != null && !beans.isEmpty()) {
			for (Map.Entry entry : beans.entrySet()) {
				sandbox.inject((String) entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public int compareTo(JavaScriptContainer obj) {
		return this.order - obj.order;
	}

	public void addSavepoint(JscriptContext ctx) {
		if (ctx == null) {
			return;
		}
		if (savepoints == null) {
			savepoints = new ArrayList<>();
		}
		ctx.setContainer(this);
		savepoints.add(ctx);
	}

	public List<JscriptContext> getSavepoints() {
		return savepoints;
	}

	public void setSavepoints(List<JscriptContext> savepoints) {
		this.savepoints = savepoints;
	}

	public String getOriginalJs() {
		return originalJs;
	}

	public void removeSavepoint(JscriptContext savepoint) {
		if (savepoints != null) {
			savepoints.remove(savepoint);
			savepoint.setContainer(null);
		}
	}

}
