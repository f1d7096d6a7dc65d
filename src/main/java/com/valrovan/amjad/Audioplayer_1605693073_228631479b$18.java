package com.valrovan.amjad;

final class Audioplayer_1605693073_228631479b$18
  implements Runnable
{
  final Audioplayer_1605693073_228631479b activity;
  final AudioItem item;
  
  Audioplayer_1605693073_228631479b$18(Audioplayer_1605693073_228631479b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * This path fills only the title and path and blanks the rest. Unlike the track-info listener,
   * it calls access$5500 before the fields are set.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1605693073_228631479b.access$5300(this.activity);
    Audioplayer_1605693073_228631479b.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1605693073_228631479b.access$5100(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
