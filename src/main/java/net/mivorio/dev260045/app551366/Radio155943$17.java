package net.mivorio.dev260045.app551366;

final class Radio155943$17 implements Runnable {
    final Radio155943 radio;
    final AudioItem item;

    Radio155943$17(Radio155943 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio155943.clearTrackInfoState(radio);
        Radio155943.removeTrackInfoDialogs(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio155943.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
