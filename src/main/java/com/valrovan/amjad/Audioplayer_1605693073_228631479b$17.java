package com.valrovan.amjad;

final class Audioplayer_1605693073_228631479b$17
  implements TrackInfoCallback
{
  final Audioplayer_1605693073_228631479b activity;
  final AudioItem item;
  
  Audioplayer_1605693073_228631479b$17(Audioplayer_1605693073_228631479b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audioplayer_1605693073_228631479b.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // Without track info, the fields are blanked so nothing from an earlier track is shown.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1605693073_228631479b.access$5100(this.activity);
    // infoReady is set before the dialog is requested.
    this.activity.infoReady = true;
    Audioplayer_1605693073_228631479b.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
