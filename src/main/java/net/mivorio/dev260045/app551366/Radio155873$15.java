package net.mivorio.dev260045.app551366;

/** Stream info listener that passes the item's metadata on to the Radio */
final class Radio155873$15 implements StreamInfoTask.Listener {
        final Radio155873 radio;
        final AudioItem item;

        Radio155873$15(Radio155873 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        /** Keep the url in the radio for error codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE. */
        @Override
        public  final void onError(String url, int errorCode) {
            // Only codes ERROR_HTTP and ERROR_NOT_STATUS_PAGE store url. Any other code leaves
            // lastBadHtml unchanged.
            if (errorCode != StreamInfoTask.ERROR_HTTP && errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE)
                return;
            this.radio.lastBadHtml = url;
        }

        @Override
        public  final void onMetadata(TrackMetadata metadata) {
            // Hands the item and the metadata back to the radio.
            this.radio.showTrackInfo(this.item, metadata);
        }
    }
