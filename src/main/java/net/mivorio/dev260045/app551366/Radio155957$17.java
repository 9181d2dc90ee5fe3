package net.mivorio.dev260045.app551366;

final class Radio155957$17 implements Runnable {
    final Radio155957 radio;
    final AudioItem item;

    Radio155957$17(Radio155957 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info path, but clears artist, album, year and
        // shoutcast, keeping only the item's title and description.
        radio.removeDialog(3);
        Radio155957.access$5300(radio);
        Radio155957.access$5500(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio155957.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
