/*
 * Gives bound clients the service through a weak reference, so serviceRef.get() may return null.
 */
package com.mitato.Gorgwasof;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
