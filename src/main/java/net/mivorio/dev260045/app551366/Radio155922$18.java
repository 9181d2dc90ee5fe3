package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155922$18 implements Runnable {
    final /* synthetic */ Radio155922 this$0;

    Radio155922$18(Radio155922 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
