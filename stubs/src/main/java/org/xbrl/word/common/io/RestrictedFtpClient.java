// Stand-in for the maker's org.xbrl.word.common.io.RestrictedFtpClient (library not served by any registry): the FTP
// client of the file gates, the commons-net FTPClient.
package org.xbrl.word.common.io;

import org.apache.commons.net.ftp.FTPClient;

public class RestrictedFtpClient extends FTPClient {
}
