/*
 * Passes listener stats for the item to the owner's showTrackInfo; on error keeps the returned
 * HTML only for response codes -1 and -3 and ignores the rest.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class TrackInfoResultListener implements HtmlInfoTask.ResultListener
{
	final Audio151931 owner;
	final AudioItem item;

	 TrackInfoResultListener(Audio151931 audio,
			AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onStats(ListenerStats stats)
	{
		owner.showTrackInfo(item, stats);
	}
	
	@Override
	public final void onError(String html, int responseCode)
	{
		if (responseCode == -1 || responseCode == -3)
			owner.lastBadHtml = html;
	}	
}
