/*
 * Contract for a query executor bound to a server context; isIdle reports whether it is running a
 * request.
 */
package net.obsavex.cloud.word.query.engine;

import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.QueryResponse;

public interface QueryProcessor {
    public QueryResponse process(QueryRequest req);

    public void setServerContext(XdbQueryServer ctx);

    public XdbQueryServer getServerContext();

    public boolean isIdle();
}
