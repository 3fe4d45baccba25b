/*
 * Builds, once at class load, a Velocity tools context from the classpath resource
 * /velocity-tools.xml and prints the names it holds to standard output; VelocityScope falls back
 * to this shared context.
 */
package net.obsavex.cloud.data;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;
import org.apache.velocity.tools.ToolManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板常量定义
 *
 */

public class VelocityConstants extends VelocityContext {
	private static final Logger logger = LoggerFactory.getLogger(VelocityConstants.class);

	public static final Context TOOL_CONTEXT = createToolContext();

	private static Context createToolContext() {
		Map<String, Object> params = new HashMap<>();
		params.put("log", logger);
		// Automatic configuration is off and the default tools are included, so the explicit
		// configure call below supplies the rest.
		ToolManager toolManager = new ToolManager(false, true);
		toolManager.configure("/velocity-tools.xml");
		Context r = toolManager.createContext();
		StringBuilder sb = new StringBuilder();
		// Example: tools named date and math print as "Velocity formats: $date, $math".
		for (String key : r.getKeys()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("$").append(key);
		}
		System.out.println(new StringBuilder().append("Velocity formats: ").append(sb.toString()).toString());
		return r;
	}

	public static void main(String[] args) {
		new VelocityConstants();
	}
}
