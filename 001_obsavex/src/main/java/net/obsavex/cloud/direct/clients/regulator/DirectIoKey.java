/*
 * Value key used to batch waiting adaptors that target the same server instance, URI and user.
 */
package net.obsavex.cloud.direct.clients.regulator;

import net.obsavex.cloud.direct.conf.DirectIoServer;

import org.apache.commons.lang3.StringUtils;

public class DirectIoKey {

    private final DirectIoServer server;
    private final String user;
    private final String serverURI;

    public DirectIoKey(DirectIoServer activeServer, String serverURI, String u) {
        this.server = activeServer;
        this.user = u;
        this.serverURI = serverURI;
    }

    /**
     * @return the serverURI
     */
    public String getServerURI() {
        return serverURI;
    }

    public DirectIoServer getServer() {
        return this.server;
    }

    public String getUser() {
        return this.user;
    }

    /**
     * The server is compared by reference, not with equals. Two keys match only when they share
     * the same DirectIoServer object, and their URI and user strings are equal or both null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DirectIoKey)) {
            return false;
        }
        DirectIoKey other = (DirectIoKey) obj;
        if (other.server == this.server && StringUtils.equals(serverURI, other.serverURI)
                && StringUtils.equals(other.user, user))
            return true;
        return false;
    }
    
    @Override
    public int hashCode() {
        // Null parts add 0. With a server hash of 2 and URI and user hashes of 5 and 7, the result
        // is 2*13+5+7 = 38.
        return (server != null ? server.hashCode() : 0) * 13 + (serverURI != null ? serverURI.hashCode() : 0) + (user != null ? user.hashCode() : 0);
    }
}
