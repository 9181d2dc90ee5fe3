package net.mivorio.dev260045.app551366;

import android.widget.Toast;

final class Radio155964$18 implements Runnable {
    final Radio155964 this$0;

    Radio155964$18(Radio155964 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
