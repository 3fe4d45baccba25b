/*
 * Holds the one outcome of a request and passes it to listeners. success, timeOut, exception and
 * cancel all call finish. Under the lock, finish records the status, event and data only when no
 * outcome exists yet. It then notifies the listeners added so far and clears them. After the end,
 * addListener notifies the new listener at once, outside the lock. notify wraps a non-Throwable
 * exception payload in an HttpProcessException and prints, rather than rethrows, anything a
 * listener throws.
 */
package net.obsavex.http.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Future of one Request. It ends once, by success (the Response), timeOut, exception or cancel;
 * later outcomes are ignored. Listeners hear the outcome once, also when they are added after the
 * end.
 */
public class RequestFuture implements Future {

	private final List<Future.Listener> listeners = new ArrayList<Future.Listener>();

	private FutureStatus status = FutureStatus.Pendding;

	private EventType outcome;

	private Object outcomeData;

	@Override
	public synchronized FutureStatus getStatus() {
		return status;
	}

	@Override
	public synchronized void setStatus(FutureStatus value) {
		// Sets status only and leaves outcome alone, so it neither ends the future nor notifies
		// anyone, and a later finish still overwrites it.
		this.status = value;
	}

	/**
	 * True once the request has an outcome.
	 */
	public synchronized boolean isDone() {
		return outcome != null;
	}

	@Override
	public void cancel() {
		finish(FutureStatus.Canceled, EventType.Exception, new CancellationException("request canceled"));
	}

	@Override
	public void addListener(Future.Listener listener) {
		EventType event;
		Object data;
		synchronized (this) {
			if (outcome == null) {
				listeners.add(listener);
				return;
			}
			event = outcome;
			data = outcomeData;
		}
		// Runs outside the monitor, so listener code never executes while this object is locked.
		notify(listener, event, data);
	}

	@Override
	public void fireEvent(EventType event, Object data) {
		List<Future.Listener> copy;
		synchronized (this) {
			// The loop walks a snapshot, so listeners added or cleared meanwhile cannot disturb
			// it.
			copy = new ArrayList<Future.Listener>(listeners);
		}
		for (Future.Listener listener : copy) {
			notify(listener, event, data);
		}
	}

	@Override
	public void success(Object response) {
		finish(FutureStatus.Success, EventType.Complete, response);
	}

	@Override
	public void timeOut() {
		finish(FutureStatus.Timeout, EventType.Exception, new HttpProcessException("request timed out"));
	}

	@Override
	public void exception(Throwable e) {
		finish(FutureStatus.Error, EventType.Exception, e);
	}

	private void finish(FutureStatus newStatus, EventType event, Object data) {
		synchronized (this) {
			if (outcome != null) {
				return;
			}
			status = newStatus;
			outcome = event;
			outcomeData = data;
		}
		fireEvent(event, data);
		synchronized (this) {
			listeners.clear();
		}
	}

	private static void notify(Future.Listener listener, EventType event, Object data) {
		try {
			if (event == EventType.Complete) {
				listener.complete(data);
			} else {
				listener.exception(data instanceof Throwable ? (Throwable) data : new HttpProcessException(String.valueOf(data)));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
