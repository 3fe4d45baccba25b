package net.obsavex.http.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pool of a fixed number of HTTP clients to one base URI. Requests are queued and handed to the
 * next idle client; each client sends its request on a worker thread over the JDK HTTP client
 * (HTTP/1.1) and completes the request's future with the Response or the failure, then returns
 * to the pool. The request path is appended to the base URI (a full http(s) URL is used as is).
 * The name is kept from its callers; no Netty is involved.
 */
public class NettyClientPool implements ClientPool {

	/**
	 * Numbers each pool in its thread names, so threads of separate pools can be told apart.
	 */
	private static final AtomicInteger POOL_NUMBER = new AtomicInteger();

	private final int size;

	private final URI baseUri;

	/**
	 * Guards clients, idleClients, pending and the start and stop transitions.
	 */
	private final Object syncObject = new Object();

	private final Set<Client> clients = new HashSet<Client>();

	private final Deque<Client> idleClients = new ArrayDeque<Client>();

	private final Deque<Request> pending = new ArrayDeque<Request>();

	private final AtomicLong clientIds = new AtomicLong();

	private volatile boolean running;

	private HttpClient httpClient;

	private ExecutorService workers;

	private ScheduledExecutorService timer;

	/**
	 * @param size number of clients, so of requests in flight at once (at least 1)
	 * @param baseUri scheme, host, port and optional path prefix of the server
	 */
	public NettyClientPool(int size, URI baseUri) {
		// Executors.newFixedThreadPool rejects 0, so smaller sizes become 1.
		this.size = Math.max(size, 1);
		this.baseUri = baseUri;
	}

	@Override
	public void start() {
		synchronized (syncObject) {
			// A second start is ignored, so clients are created only once per run.
			if (running) {
				return;
			}
			final String prefix = "http-client-pool-" + POOL_NUMBER.incrementAndGet() + "-";
			httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
					.connectTimeout(Duration.ofSeconds(30)).build();
			workers = Executors.newFixedThreadPool(size, daemonThreads(prefix + "worker-"));
			timer = Executors.newSingleThreadScheduledExecutor(daemonThreads(prefix + "timer-"));
			running = true;
		}
		// Each client is registered before it starts, because addClient ignores clients not in the
		// set.
		for (int i = 0; i < size; i++) {
			PooledClient client = new PooledClient(this, clientIds.incrementAndGet());
			synchronized (syncObject) {
				clients.add(client);
			}
			client.start();
		}
	}

	/**
	 * Stops the clients and the threads; queued requests fail with HttpProcessException.
	 */
	@Override
	public void stop() {
		Client[] all;
		Request[] waiting;
		synchronized (syncObject) {
			if (!running) {
				return;
			}
			// Once running is false, no request can join pending, so the snapshots below are
			// complete.
			running = false;
			all = clients.toArray(new Client[0]);
			waiting = pending.toArray(new Request[0]);
			pending.clear();
		}
		// Done outside the lock, on the snapshots taken above.
		for (Client client : all) {
			client.stop();
		}
		for (Request request : waiting) {
			request.getFuture().exception(new HttpProcessException("client pool stopped"));
		}
		// Workers finish requests already handed to them; the timer's pending time-outs are
		// dropped.
		workers.shutdown();
		timer.shutdownNow();
	}

	@Override
	public Object getSyncObject() {
		return syncObject;
	}

	@Override
	public boolean isPooling() {
		return true;
	}

	@Override
	public String getRemoteHost() {
		return baseUri.getHost();
	}

	@Override
	public int getRemotePort() {
		if (baseUri.getPort() != -1) {
			return baseUri.getPort();
		}
		// Default ports when the URI has none: 443 for https, 80 otherwise.
		return isSecureRequest() ? 443 : 80;
	}

	@Override
	public boolean isSecureRequest() {
		return "https".equalsIgnoreCase(baseUri.getScheme());
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public RequestFuture request(Request request) {
		return requestWithTimeOut(request, 0);
	}

	/**
	 * Queues the request; timeOut is in milliseconds (0 or less: no limit). A pool that is not
	 * started gives a future that already failed.
	 */
	@Override
	public RequestFuture requestWithTimeOut(Request request, int timeOut) {
		final RequestFuture future = new RequestFuture();
		request.setFuture(future);
		// Negative time-outs are stored as 0, meaning no limit.
		request.setTimeOut(Math.max(timeOut, 0));
		synchronized (syncObject) {
			// Checked under the lock, so no request is queued after stop has taken its snapshot.
			if (!running) {
				future.exception(new HttpProcessException("client pool not started"));
				return future;
			}
			pending.add(request);
		}
		// The timer calls timeOut on the future; dispatch drops queued requests whose future is
		// done.
		if (timeOut > 0) {
			schedule(new Runnable() {
				@Override
				public void run() {
					future.timeOut();
				}
			}, timeOut);
		}
		// Dispatch at once in case a client is already idle.
		dispatch();
		return future;
	}

	@Override
	public void addClient(Client client) {
		synchronized (syncObject) {
			// Ignores a stopped pool, clients removed from the pool and clients already idle, so a
			// client never sits twice in the idle queue.
			if (!running || !clients.contains(client) || idleClients.contains(client)) {
				return;
			}
			idleClients.add(client);
		}
		dispatch();
	}

	@Override
	public void removeClient(Client client) {
		synchronized (syncObject) {
			clients.remove(client);
			idleClients.remove(client);
		}
	}

	@Override
	public void clientExit(Client client) {
		// An exiting client is only forgotten and no replacement is started, so fewer requests can
		// run at once.
		removeClient(client);
	}

	/**
	 * Runs target after timeOut milliseconds.
	 */
	@Override
	public void schedule(Runnable target, int timeOut) {
		// Negative delays run at once.
		timer.schedule(target, Math.max(timeOut, 0), TimeUnit.MILLISECONDS);
	}

	/**
	 * Hands queued requests to idle clients; requests whose future already ended are dropped.
	 */
	private void dispatch() {
		synchronized (syncObject) {
			// Stops when either queue runs dry; the next request or addClient calls dispatch
			// again.
			while (running && !pending.isEmpty() && !idleClients.isEmpty()) {
				Request request = pending.poll();
				if (request.getFuture().isDone()) {
					continue;
				}
				// Handed over while holding the lock; PooledClient.request only submits the work
				// to a worker thread.
				idleClients.poll().request(request);
			}
		}
	}

	/**
	 * Sends the request and waits for the answer.
	 */
	Response send(Request request) throws IOException, InterruptedException {
		HttpRequest.Builder builder = HttpRequest.newBuilder(resolve(request.getUri()));
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		// A per-request limit on the exchange, in addition to the 30-second connect time-out.
		if (request.getTimeOut() > 0) {
			builder.timeout(Duration.ofMillis(request.getTimeOut()));
		}
		// Any method other than POST is sent as GET.
		if (request.getMethod() == Request.RequestMethod.POST) {
			builder.POST(HttpRequest.BodyPublishers.ofByteArray(request.getBody().toByteArray()));
		} else {
			builder.GET();
		}
		HttpResponse<byte[]> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
		// Only the body is kept; status code and headers are not passed on.
		return new Response(response.body());
	}

	private URI resolve(String path) {
		// Absolute URLs bypass the base URI, host included.
		if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
			return URI.create(path);
		}
		String base = baseUri.toString();
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		if (path == null || path.isEmpty()) {
			return URI.create(base + "/");
		}
		return URI.create(path.startsWith("/") ? base + path : base + "/" + path);
	}

	private void execute(Runnable task) {
		workers.execute(task);
	}

	private static ThreadFactory daemonThreads(final String prefix) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, prefix + count.incrementAndGet());
				// Daemon threads do not keep the JVM alive if stop is never called.
				t.setDaemon(true);
				return t;
			}
		};
	}

	/**
	 * One client of the pool: sends one request at a time on a worker thread.
	 */
	private static class PooledClient extends AbstractClient {

		private final NettyClientPool pool;

		private final long id;

		PooledClient(NettyClientPool pool, long id) {
			super(pool);
			this.pool = pool;
			this.id = id;
		}

		@Override
		public long getId() {
			return id;
		}

		/**
		 * Joins the pool's idle clients.
		 */
		@Override
		public void start() {
			setStatus(ClientStatus.Startting);
			ready();
		}

		@Override
		public void stop() {
			setStatus(ClientStatus.Stopped);
			super.stop();
		}

		@Override
		public void request(final Request request) {
			setRequest(request);
			setStatus(ClientStatus.Working);
			try {
				pool.execute(new Runnable() {
					@Override
					public void run() {
						send(request);
					}
				});
			} catch (RuntimeException e) {
				// execute throws once the workers are shut down; the request then fails and this
				// client is marked stopped.
				request.getFuture().exception(e);
				setStatus(ClientStatus.Stopped);
			}
		}

		private void send(Request request) {
			try {
				request.getFuture().success(pool.send(request));
			} catch (InterruptedException e) {
				request.getFuture().exception(e);
				// Restores the interrupt flag that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
			} catch (Throwable e) {
				// Catching Throwable means errors also complete the future, so the caller is not
				// left waiting.
				request.getFuture().exception(e);
			} finally {
				// Goes back to the pool only while still Working; a client stopped in the meantime
				// stays out.
				if (getStatus() == ClientStatus.Working) {
					ready();
				}
			}
		}
	}
}
