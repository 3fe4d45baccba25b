// Stand-in for system.io.Console, a class of a library no registry serves; called members only.
// The process's standard input and output.
package system.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

public final class Console {

	private static BufferedReader in;

	private Console() {
	}

	public static void WriteLine(String line) {
		System.out.println(line);
	}

	/** The next line of standard input, or null at its end. */
	public static synchronized String readLine() {
		try {
			if (in == null)
				in = new BufferedReader(new InputStreamReader(System.in));
			return in.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
