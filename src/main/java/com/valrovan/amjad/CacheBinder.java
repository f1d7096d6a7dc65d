package com.valrovan.amjad;

import android.os.Binder;

/**
 * The binder a cache service returns from onBind: it hands the service to the bound client.
 */
public class CacheBinder<T> extends Binder {

	private final T service;

	public CacheBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
