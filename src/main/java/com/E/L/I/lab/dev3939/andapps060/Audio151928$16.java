/*
 * Forwards stream metadata for the captured item to the outer object's onStreamMetadata, and on
 * error codes -3 or -1 stores the received HTML in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps060;

final class Audio151928$16 implements MetadataParser.MetadataListener
{

	final Audio151928 this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadata(StreamMetadata metadata) {	
		Audio151928.onStreamMetadata(this$0, val$item, metadata); 
	}
	
	@Override
	public final void onError(String html, int error) {
		// Any other error code is ignored.
		if (error == -3 || error == -1) {
			this$0.lastBadHtml = html;
			return;
		}
	}
	
	   Audio151928$16(Audio151928 audio151928, AudioItem audioitem)
	    {
	        super();
	        this$0 = audio151928;
	        val$item = audioitem;
	    }
}
