package com.taldevo.alwabaasabyan;

import android.os.Binder;

/**
 * Hands a client in this process the service it is bound to.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
