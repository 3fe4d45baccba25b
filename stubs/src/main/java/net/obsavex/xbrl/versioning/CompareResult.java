// Stand-in for net.obsavex.xbrl.versioning.CompareResult, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.versioning;

import java.util.ArrayList;
import java.util.List;

public class CompareResult {
	private String errorMessage;
	private final List<Object> changeFacts = new ArrayList<Object>();

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public List<Object> getChangeFacts() {
		return changeFacts;
	}
}
