/*
 * Metadata callback bound to one activity and audio item: stream metadata goes to the activity's
 * showTrackInfo, and a status message is stored on the activity only for the two codes kept below.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151927$16 implements StreamMetadataLoader.PlaylistItem
{
	Audio151927$16 ( Audio151927 activity, AudioItem item )
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamMetadata ( StreamMetadata metadata )
	{
		activity.showTrackInfo ( item, metadata );
	}

	@Override
	public final void onStatus ( String message, int status )
	{
		// only these two status codes keep their message
		if ( status!=-3 && status!=-1 )
			return;

		activity.metadataErrorMessage = message;
	}

	final Audio151927 activity;
	final AudioItem item;

};
