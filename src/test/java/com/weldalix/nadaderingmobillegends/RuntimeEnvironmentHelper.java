package com.weldalix.nadaderingmobillegends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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
    static AudioService bindAudioService()
    {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }
}
