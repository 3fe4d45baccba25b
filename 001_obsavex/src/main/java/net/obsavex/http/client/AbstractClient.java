/*
 * Base for pooled clients. It holds the owning ClientPool, copies the pool's host once at
 * construction (the port is asked of the pool on each call), and keeps the current Request and a
 * ClientStatus that starts as Startting. ready() moves a Working or Startting client to Ready,
 * clears its request and hands it back through the pool's addClient. In any other state, ready()
 * only logs and calls start(). stop() passes the client to the pool's clientExit.
 */
package net.obsavex.http.client;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractClient implements Client {
    private String remoteHost;
    private final ClientPool clientPool;
    /**
     * 当前请求
     */
    private volatile Request request;
    /**
     * 状态.
     */
    private AtomicReference<ClientStatus> status = new AtomicReference<>(ClientStatus.Startting);

    public AbstractClient(ClientPool clientPool) {
        this.clientPool = clientPool;
        remoteHost = clientPool.getRemoteHost();
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public ClientPool getClientPool() {
        return clientPool;
    }

    @Override
    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return clientPool.getRemotePort();
    }

    @Override
    public void cancel() {
    }

    /**
     * 停止
     */
    @Override
    public void stop() {
        getClientPool().clientExit(this);
    }

    @Override
    public ClientStatus getStatus() {
        return status.get();
    }

    @Override
    public void setStatus(ClientStatus status) {
        ClientStatus old = this.status.get();
        boolean ready = (status == ClientStatus.Working);
        // 状态流转检查，目前不限制任何流转
        if (old == ClientStatus.Ready && ready) {

        } else if (old == ClientStatus.Startting && status == ClientStatus.Startting) {

        } else if (status == ClientStatus.Ready && old == ClientStatus.Working) {

        } else if (old == ClientStatus.Startting && status == ClientStatus.Ready) {

        } else if (old == ClientStatus.Working && status == ClientStatus.Startting) {

        } else if (old == ClientStatus.Working && status == ClientStatus.Stopped) {

        } else if (old == ClientStatus.Stopped) {

        }
        // Whatever the old status was, it is replaced by the new one.
        this.status.getAndSet(status);
    }

    @Override
    public void ready() {
        if (getStatus().equals(ClientStatus.Working) || getStatus().equals(ClientStatus.Startting)) {
            setStatus(ClientStatus.Ready);
            // Another thread may change the status between the set and this read; the unexpected
            // value is then printed, and the client is still returned to the pool.
            if (getStatus() != ClientStatus.Ready) {
                System.out.println("addClient: " + getStatus());
            }

            // The request is cleared before addClient, so a client taken from the pool never
            // carries the request it just finished.
            setRequest(null);
            getClientPool().addClient(this);
        } else {
            System.out.println("client准备好了，但是client的状态不对啊" + getStatus());
            start();
        }
    }


}
