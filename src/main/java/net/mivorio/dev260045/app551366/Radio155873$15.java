package net.mivorio.dev260045.app551366;

/** Listener that passes dialog results on to the Radio */
final class Radio155873$15 implements StreamInfoTask.Listener {
        final Radio155873 radio;
        final AudioItem item;

        Radio155873$15(Radio155873 paramRadio, AudioItem paramAudioItem)
        {
            this.radio = paramRadio;
            this.item = paramAudioItem;
        }

        /** Keep the result text in the radio for result codes -3 and -1. */
        @Override
        public  final void onError(String resultData, int resultCode) {
            // Only codes -3 and -1 store resultData. Any other code leaves lastDialogInput
            // unchanged.
            if (resultCode != -3 && resultCode != -1)
                return;
            this.radio.lastBadHtml = resultData;
        }

        @Override
        public  final void onMetadata(TrackMetadata dialogResult) {
            // Hands the item and the dialog result back to the radio.
            this.radio.showTrackInfo(this.item, dialogResult);
        }
    }
