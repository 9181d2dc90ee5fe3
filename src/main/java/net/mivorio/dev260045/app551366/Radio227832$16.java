/*
 * Callback that fills the activity's track fields from a fetched TrackInfo and swaps dialog 3 for
 * dialog 2. A null result leaves artist, album and year empty, while title and description come
 * from the AudioItem either way.
 */
package net.mivorio.dev260045.app551366;

final class Radio227832$16 implements TrackInfoListener {
   final Radio227832 radio;
   final AudioItem item;

   Radio227832$16(Radio227832 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      radio.removeDialog(3);
      radio.clearTrackInfoState();

      radio.trackTitle = item.title;
      if (trackInfo != null) {
         radio.trackArtist = trackInfo.artist;
         radio.trackAlbum = trackInfo.album;
         radio.trackYear = trackInfo.year;
      } else {
         radio.trackArtist = "";
         radio.trackAlbum = "";
         radio.trackYear = "";
      }

      radio.trackShoutcast = "";
      radio.trackDescription = item.description;
      radio.refreshTrackInfoViews();

      // The flag is set before prepareTrackInfoDialog and showDialog run.
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();

      radio.showDialog(2);
   }
}
