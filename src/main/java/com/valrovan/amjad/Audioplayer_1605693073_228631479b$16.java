package com.valrovan.amjad;

final class Audioplayer_1605693073_228631479b$16
  implements PlaylistFetcher.Callback
{
  final Audioplayer_1605693073_228631479b activity;
  final AudioItem item;
  
  Audioplayer_1605693073_228631479b$16(Audioplayer_1605693073_228631479b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(FetchResult result)
  {
    Audioplayer_1605693073_228631479b.access$3300(this.activity, this.item, result);
  }
  
  /**
   * Codes -1 and -3 keep the message on the activity. Code -2 and any other code drop it.
   */
  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    default: 
      break;
    case -3: 
    case -1: 
      this.activity.errorMessage = message;
      break;
    case -2: 
      break;
    }
  }
}
