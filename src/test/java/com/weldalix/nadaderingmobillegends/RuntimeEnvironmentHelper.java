package com.weldalix.nadaderingmobillegends;

import org.robolectric.RuntimeEnvironment;

final class RuntimeEnvironmentHelper
{
    static String string(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
