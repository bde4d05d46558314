/*
 * Passes the results of a remote track-info lookup back to the activity. Metadata is shown through
 * showTrackInfo, and path results only matter when the lookup failed.
 */
package com.E.L.I.lab.dev3939.andapps060;

import com.E.L.I.lab.dev3939.andapps060.RemoteTrackInfoTask.ResultListener;

final class ShowTrackInfoListener implements ResultListener {
  final Audio151925 activity;
  final AudioItem item;

  ShowTrackInfoListener(Audio151925 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataResult(StreamMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onPathResult(String html, int code) {
    // For LOAD_PROBLEM and NOT_FOUND the returned HTML is kept in lastBadHtml; CANCELLED and every
    // other code are ignored.
    switch (code) {
      case RemoteTrackInfoTask.LOAD_PROBLEM:
      case RemoteTrackInfoTask.NOT_FOUND:
        activity.lastBadHtml = html;
        return;
      case RemoteTrackInfoTask.CANCELLED:
      default:
        return;
    }
  }
}
