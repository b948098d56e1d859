package com.weldalix.nadaderingmobillegends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class RuntimeEnvironmentHelper
{
    static String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // Robolectric hands a bound connection no binder of its own: create the service as Android
    // would and register its binder, so bindService connects the activity to it.
    private static AudioService boundService;

    static AudioService bindAudioService()
    {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(null));
        boundService = service;
        return service;
    }

    // Robolectric records startService without running it: hand each started IntentService its
    // intent as Android's worker thread would, the bound AudioService its start command, then
    // deliver the broadcasts they sent.
    static void runStartedServices() throws ClassNotFoundException
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type))
            {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            }
            else if (type == AudioService.class && boundService != null)
            {
                boundService.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
