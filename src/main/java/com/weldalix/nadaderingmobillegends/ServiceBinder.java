package com.weldalix.nadaderingmobillegends;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound local service to its clients.
public class ServiceBinder<S extends Service> extends Binder
{
    final WeakReference<S> serviceReference;

    ServiceBinder(S service)
    {
        serviceReference = new WeakReference<S>(service);
    }
}
