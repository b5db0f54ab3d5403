/*
 * A binder that only holds a service reference, for same-process clients to fetch through
 * getService.
 */
package com.dorretec.temollaarnon;

import android.os.Binder;

/**
 * Hands a bound service to its clients in the same process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return (service);
	}
}
