package net.obsavex.cloud.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.word.config.SystemConfig;

import org.junit.Test;

/**
 * The console start (WordReportServer.main, what `mvn exec:java` runs) in a JVM of its own: it
 * brings up the root context with the report server, and stops when "exit" is typed.
 */
public class WordReportServerConsoleTest {

	@Test
	public void consoleServerStartsAndStopsOnExit() throws Exception {
		List<String> command = new ArrayList<String>();
		// The child runs on the same JVM installation and the same class path as the test.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// its own Redis keys, so its workers take nothing from the queues of this JVM's context
		command.add("-Dredis.key.prefix=" + SystemConfig.getInstance().getRedisKeyPrefix() + "console:");
		command.add(WordReportServer.class.getName());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// The reader drains the child's merged output, so the child never blocks on a full pipe.
		// As a daemon thread, a read that hangs cannot keep this JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.add(line);
			} catch (Exception e) {
				// the process has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			boolean prompted = false;
			// Waits up to 120 s for the prompt, and stops earlier if the child dies.
			long end = System.currentTimeMillis() + 120000;
			while (!prompted && System.currentTimeMillis() < end && process.isAlive()) {
				String line = lines.poll(1, TimeUnit.SECONDS);
				prompted = line != null && line.contains("Enter exit or quit to stop.");
			}
			// On failure, the message shows the output lines that were not yet consumed.
			assertTrue("no prompt; last output: " + lines, prompted);
			OutputStream in = process.getOutputStream();
			in.write("exit\n".getBytes(StandardCharsets.UTF_8));
			in.flush();
			assertTrue("still running after exit", process.waitFor(60, TimeUnit.SECONDS));
			// Exit code 0 shows that the stop on "exit" was orderly.
			assertEquals(0, process.exitValue());
		} finally {
			// Runs on every path, so a hung child never outlives the test; after a normal exit it
			// has no effect.
			process.destroyForcibly();
		}
	}
}
