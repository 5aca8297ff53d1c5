package app.teldarel.aa21314191872;

import android.os.Binder;

/**
 * The binder a bound service returns, giving the bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * The service is set once here, and getService returns that same object on every call.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
