// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import java.util.ArrayList;
import java.util.List;

/**
 * A result that settles once. Callbacks added before settling run on the settling thread, later
 * ones at once on the caller's thread. A callback that throws rejects the future it returns.
 */
public abstract class Future<T> {
    private FutureState state = FutureState.Pending;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public synchronized FutureState getState() {
        return state;
    }

    /** Returns false, changing nothing, when already settled. */
    protected boolean settle(FutureState newState, T value, Exception error) {
        List<Runnable> run;
        synchronized (this) {
            if (state != FutureState.Pending) {
                return false;
            }
            state = newState;
            result = value;
            exception = error;
            run = new ArrayList<>(waiting);
            waiting.clear();
            notifyAll();
        }
        for (Runnable r : run) r.run();
        return true;
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (state == FutureState.Pending) {
                waiting.add(r);
                return;
            }
        }
        r.run();
    }

    public Future<T> then(IAction1<T> resolve) {
        return then(resolve, null);
    }

    public Future<T> then(final IAction1<T> resolve, final IAction1<Exception> reject) {
        final Promise<T> next = new Promise<>();
        whenDone(new Runnable() {
            public void run() {
                if (state == FutureState.Rejected) {
                    if (reject != null) reject.invoke(exception);
                    next.reject(exception);
                    return;
                }
                try {
                    if (resolve != null) resolve.invoke(result);
                } catch (Exception e) {
                    next.reject(e);
                    return;
                }
                next.resolve(result);
            }
        });
        return next;
    }

    /** The function may return a Future, which the returned future then follows. */
    public <R> Future<R> then(IFunction1<T, ?> resolve) {
        return then(resolve, null);
    }

    @SuppressWarnings("unchecked")
    public <R> Future<R> then(final IFunction1<T, ?> resolve, final IAction1<Exception> reject) {
        final Promise<R> next = new Promise<>();
        whenDone(new Runnable() {
            public void run() {
                if (state == FutureState.Rejected) {
                    if (reject != null) reject.invoke(exception);
                    next.reject(exception);
                    return;
                }
                Object value;
                try {
                    value = resolve.invoke(result);
                } catch (Exception e) {
                    next.reject(e);
                    return;
                }
                if (value instanceof Future) {
                    ((Future<R>) value).then(new IAction1<R>() {
                        public void invoke(R r) {
                            next.resolve(r);
                        }
                    }, new IAction1<Exception>() {
                        public void invoke(Exception e) {
                            next.reject(e);
                        }
                    });
                } else {
                    next.resolve((R) value);
                }
            }
        });
        return next;
    }

    public Future<T> fail(IAction1<Exception> reject) {
        return then((IAction1<T>) null, reject);
    }

    /** Blocks until settled; a rejection is thrown as a RuntimeException. */
    public T waitForResult() {
        synchronized (this) {
            while (state == FutureState.Pending) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            if (state == FutureState.Rejected) {
                throw exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
            }
            return result;
        }
    }
}
