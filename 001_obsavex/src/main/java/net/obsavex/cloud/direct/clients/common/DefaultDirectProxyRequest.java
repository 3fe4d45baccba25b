/*
 * Request type for the direct proxy path. createParams copies its fields into an UploadParams and
 * renames some of them along the way: the handle becomes the direct id, getPwd becomes the sign
 * text, the user name becomes the org code and the entity code becomes the fund code. The body,
 * checksum, request UUID and report fields keep their names. save does nothing.
 */
package net.obsavex.cloud.direct.clients.common;

import net.obsavex.cloud.direct.clients.service.UploadParams;
import net.obsavex.cloud.direct.protocol.AbstractDirectFileRequest;

import org.xbrl.word.common.ServerContext;

public class DefaultDirectProxyRequest extends AbstractDirectFileRequest implements DirectProxyRequest {
    // 请求编号
    private String requestUUID;

    @Override
    public UploadParams createParams() {
        UploadParams params = new UploadParams();
        params.setDirectId(this.getHandle());

        params.setRequestUUID(this.getRequestUUID());

        // 基本信息
        params.setBody(this.getBody());
        params.setChecksum(this.getChecksum());
        params.setSignText(getPwd());// 验签

        params.setOrgCode(this.getUserName());
        params.setFundCode(this.getEntityCode());
        params.setReportEndDate(this.getReportEndDate());
        params.setReportType(this.getReportType());
        params.setXbrlFileName(this.getXbrlFileName());

        return params;
    }

    @Override
    public void save(ServerContext svrContext) {

    }

    @Override
    public String getRequestUUID() {
        return requestUUID;
    }

    @Override
    public void setRequestUUID(String requestUUID) {
        this.requestUUID = requestUUID;
    }

    @Override
    public String saveBodyAsFile() {
        throw new RuntimeException("未实现，或不该调用此方法");
    }

}
