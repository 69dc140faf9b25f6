/*
 * A binder for in-process services that holds its service only weakly, so a bound client must
 * check serviceRef.get() for null.
 */
package net.mivorio.dev540217.app656642;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; bound clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
