/*
 * Describes one regulator and its list of servers, and picks a server from that list either by
 * report type or by IO code. Both searches apply the same profile rule and return the first match
 * in list order.
 */
package net.obsavex.cloud.direct.conf;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

//监管机构基本信息。
public class DirectIoRegulator {
	private String comment;
	private String code;
	private String name;
	private List<DirectIoServer> servers;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<DirectIoServer> getServers() {
		return servers;
	}

	public void setServers(List<DirectIoServer> servers) {
		this.servers = servers;
	}

	// 获得监管机构下指定报表类型和profile的服务器，profile为空时使用"prod"。
	public DirectIoServer getServer(String reportType, String profile) {
		// An empty profile means "prod", and DirectIoServer.getProfile also reports "prod" for a
		// server with no profile, so such servers match an empty request profile.
		if (StringUtils.isEmpty(profile)) {
			profile = "prod";
		}
		if (servers == null) {
			return null;
		}
		// The first server in list order that matches both profile and report type wins; a server
		// with no report type configured matches any type.
		for (DirectIoServer svr : this.servers) {
			if (StringUtils.equalsIgnoreCase(svr.getProfile(), profile) && svr.containsReportType(reportType)) {
				return svr;
			}
		}
		return null;
	}

	// 通过DirectIOCode获取server。
	public DirectIoServer getServerIoCode(String ioCode, String profile) {
		if (StringUtils.isEmpty(profile)) {
			profile = "prod";
		}
		if (servers == null) {
			return null;
		}
		for (DirectIoServer svr : this.servers) {
			// StringUtils.equalsIgnoreCase treats two nulls as equal, so a null ioCode matches a
			// server that has no ioCode.
			if (StringUtils.equalsIgnoreCase(svr.getProfile(), profile)
					&& StringUtils.equalsIgnoreCase(svr.getIoCode(), ioCode)) {
				return svr;
			}
		}
		return null;
	}

}
