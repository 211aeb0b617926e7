/*
 * Wraps a service in a weak reference inside a Binder for binding within the same process.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. Clients read the service back through the weak reference,
 * so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been collected.
	 */
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
