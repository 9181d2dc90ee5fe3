package net.mivorio.dev260045.app551366;

/** Shows the track info dialog with the AudioItem's own title and description */
final class Radio155873$17 implements Runnable {
        final Radio155873 radio;
        final AudioItem item;

        Radio155873$17(Radio155873 paramRadio, AudioItem paramAudioItem)
        {
            this.radio = paramRadio;
            this.item = paramAudioItem;
        }

        @Override
        public  final void run() {
            // Same steps as the track-info listener, but artist, album, genre and year are always
            // empty here.
            this.radio.removeDialog(3);
            Radio155873.access$5300(this.radio);
            // Called before the fields are set, unlike the track-info listener.
            Radio155873.access$5500(this.radio);

            this.radio.trackTitle = this.item.title;
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackGenre = "";
            this.radio.trackYear = "";
            this.radio.trackDescription = this.item.description;

            Radio155873.access$5000(this.radio);

            this.radio.trackInfoAvailable = true;
            this.radio.showDialog(2);
        }
    }
