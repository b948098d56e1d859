package com.weldalix.nadaderingmobillegends;

import android.os.Handler;

// Runs a toggle twice a second, to blink a view while playback is paused.
final class Blinker
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable toggle;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable toggle)
    {
        this.toggle = toggle;
    }

    void start()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop()
    {
        handler.removeCallbacks(tick);
    }
}
