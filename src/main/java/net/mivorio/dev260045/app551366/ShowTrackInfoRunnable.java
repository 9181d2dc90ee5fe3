/*
 * Fills the track info fields of a Radio227833 from the audio item alone: its title and
 * description, with artist, album, year and Shoutcast left blank. It prepares the dialog first,
 * then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app551366;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio227833 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio227833 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
