package net.mivorio.dev260045.app551366;

/** Listener that shows the received track info in the Radio */
final class Radio155873$16 implements TrackInfoListener {
        final Radio155873 radio;
        final AudioItem item;

        Radio155873$16(Radio155873 paramRadio, AudioItem paramAudioItem)
        {
            this.radio = paramRadio;
            this.item = paramAudioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed first. Dialog 2 is shown only after every track field is set.
            this.radio.removeDialog(3);
            Radio155873.access$5300(this.radio);

            // Leave no field unset; use an empty string where nothing is known.
            this.radio.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.radio.trackArtist = trackInfo.artist;
                this.radio.trackAlbum = trackInfo.album;
                this.radio.trackGenre = trackInfo.genre;
            } else {
                this.radio.trackArtist = "";
                this.radio.trackAlbum = "";
                this.radio.trackGenre = "";
            }
            // Year is always empty, even when trackInfo is present.
            this.radio.trackYear = "";
            this.radio.trackDescription = this.item.description;

            Radio155873.access$5000(this.radio);

            // Set only after all track fields are filled.
            this.radio.trackInfoAvailable = true;
            Radio155873.access$5500(this.radio);
            this.radio.showDialog(2);
        }
    }
