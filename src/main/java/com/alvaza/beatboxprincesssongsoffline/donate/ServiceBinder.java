/*
 * Wraps a service so that a client in the same process that receives this binder can call the
 * service object directly.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to a client in this process.
 */
public class ServiceBinder<T extends Service> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
