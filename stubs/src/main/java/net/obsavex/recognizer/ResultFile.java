// Stand-in for net.obsavex.recognizer.ResultFile, a class of a library no registry serves; called members
// only. Plain: a file a recognition produced: its type and full name (a URL).
package net.obsavex.recognizer;

public class ResultFile {

	private final String type;
	private final String fullName;

	public ResultFile(String type, String fullName) {
		this.type = type;
		this.fullName = fullName;
	}

	public String getType() {
		return type;
	}

	public String getFullName() {
		return fullName;
	}
}
