/*
 * Base type for query requests, carrying a query type string, a query target, an id, a synchronous
 * flag and a list of input channels. parse builds a concrete request from an HTTP request: the
 * type parameter picks IndexQueryRequest or CustomIndexQueryRequest, and fastjson decodes the para
 * parameter into it. The protocol check, error flag and waiting response return fixed values here
 * (null or false), while createErrorResponse delegates to QueryResponse.createErrorResult. equals
 * and hashCode compare the same five fields.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.obsavex.cloud.word.query.engine.InputChannel;

import org.codehaus.jackson.annotate.JsonIgnore;

public class QueryRequest {
    protected String queryType;
    protected QueryTargetType queryTarget;
    protected String id;

    @JsonIgnore
    public boolean isQueryCompany(){
        if(queryTarget == QueryTargetType.COMPANY)
            return true;

        return false;
    }

    public QueryTargetType getQueryTarget() {
        // Never returns null, since an unset target reads as DEFAULT; equals and hashCode still
        // see the raw null.
        return queryTarget == null? QueryTargetType.DEFAULT : queryTarget;
    }

    public void setQueryTarget(QueryTargetType queryTarget) {
        this.queryTarget = queryTarget;
    }

    public static QueryRequest parse(HttpServletRequest req) {
        // Any type other than index or customIndex yields null, so callers have to handle a null
        // request.
        String type = req.getParameter("type");
        String para = req.getParameter("para");
        if ("index".equals(type)) {
            return JSON.parseObject(para, IndexQueryRequest.class);
        } else if("customIndex".equals(type)){
            return JSON.parseObject(para, CustomIndexQueryRequest.class);
        }
        return null;
    }

    @JsonIgnore
    public boolean isIndexQuery() {
        return "index".equals(queryType);
    }

    @JsonIgnore
    public boolean isTopicQuery() {
        return "topic".equals(queryType);
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    /**
     * Filled only through addInputChannel. The getter hands out the list itself, and Jackson
     * leaves it out of its output.
     */
    private List<InputChannel> inputChannels = new ArrayList<InputChannel>();

    @JsonIgnore
    public List<InputChannel> getInputChannels() {
        return inputChannels;
    }

    public void addInputChannel(InputChannel inputChannel) {
        inputChannels.add(inputChannel);
    }

    public String validateProtocol() {
        return null;
    }

    public boolean isError() {
        return false;
    }

    public QueryResponse createWaitingResponse(Object queryEngine) {
        return null;
    }

    /**
     * Starts true, and no code here changes it.
     */
    private boolean synchronous = true;

    public boolean isSynchronous() {
        return synchronous;
    }

    public QueryResponse createErrorResponse(String msg) {
        return QueryResponse.createErrorResult(msg);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same values Boolean.hashCode gives for true and false.
        result = prime * result + (synchronous ? 1231 : 1237);
        result = prime * result + ((inputChannels == null) ? 0 : inputChannels.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((queryTarget == null) ? 0 : queryTarget.hashCode());
        result = prime * result + ((queryType == null) ? 0 : queryType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so an IndexQueryRequest never equals a plain
        // QueryRequest, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        QueryRequest other = (QueryRequest) obj;
        if (synchronous != other.synchronous)
            return false;
        if (inputChannels == null) {
            if (other.inputChannels != null)
                return false;
        } else if (!inputChannels.equals(other.inputChannels))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        // Compared by identity, so a null target matches only another null target.
        if (queryTarget != other.queryTarget)
            return false;
        if (queryType == null) {
            if (other.queryType != null)
                return false;
        } else if (!queryType.equals(other.queryType))
            return false;
        return true;
    }
}
