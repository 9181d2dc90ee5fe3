package net.mivorio.dev260045.app551366;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist. */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
