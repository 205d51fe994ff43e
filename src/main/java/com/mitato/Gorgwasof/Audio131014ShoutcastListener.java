/*
 * Receives stream metadata results for one audio item of an Audio131014 owner: a successful lookup
 * is passed to the owner's track-info display, and error codes -1 and -3 store the stream URL in
 * owner.lastBadHtml, while other codes are ignored.
 */
package com.mitato.Gorgwasof;

final class Audio131014ShoutcastListener implements MetadataTask.TrackListener {

	Audio131014ShoutcastListener(Audio131014 owner, AudioItem item) { this.owner = owner;this.item = item;}
	
	@Override
	public void onLoaded(ShoutcastInfo shoutcastInfo) {
		Audio131014.showTrackInfo(owner, item, shoutcastInfo);
	}

	@Override
	public void onError(String streamUrl, int code) {
		switch (code) {
		case -1:
		case -3:
			owner.lastBadHtml = streamUrl;
			break;
		}		
	}

	final Audio131014 owner;
	final AudioItem item;
}
