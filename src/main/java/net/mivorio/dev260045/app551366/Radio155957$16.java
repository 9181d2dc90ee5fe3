package net.mivorio.dev260045.app551366;

final class Radio155957$16 implements TrackInfoListener {
    final Radio155957 radio;
    final AudioItem item;

    Radio155957$16(Radio155957 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio155957.access$5300(radio);
        radio.trackTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than keeping the
        // previous track's values. Dialog 3 is removed before dialog 2 is shown.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio155957.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio155957.access$5500(radio);
        radio.showDialog(2);
    }
}
