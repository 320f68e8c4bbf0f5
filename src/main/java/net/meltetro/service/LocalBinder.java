package net.meltetro.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to activities bound to a local service, giving them the service object itself.
 * Only a weak reference is kept so a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    private final WeakReference<S> mService;

    public LocalBinder(S service) {
        mService = new WeakReference<S>(service);
    }

    public S getService() {
        return mService.get();
    }
}
