// Stand-in for the maker's org.xbrl.eureka.dto.ResponseContext (library not served by any registry):
// carries the file record a storage upload answers with; plain holder, called members only.
package org.xbrl.eureka.dto;

public class ResponseContext {

	public UploadFile responseUploadFile;

	/** The uploaded file's record as the storage reports it. */
	public static class UploadFile {
		private String id;

		public String getId() {
			return id;
		}
	}
}
