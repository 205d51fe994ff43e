/*
 * Receives metadata lookup results for one item of an Audio131013: a successful result goes to
 * Audio131013.showTrackInfo with that item, and an error records the stream URL in lastBadHtml
 * only for codes -3 and -1.
 */
package com.mitato.Gorgwasof;

final class Audio131013ShoutcastListener implements MetadataTask.TrackListener {
    final Audio131013 owner;
    final AudioItem item;

    Audio131013ShoutcastListener(final Audio131013 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onLoaded(final ShoutcastInfo loadResult) {
		Audio131013.showTrackInfo(owner, item, loadResult);
	}
	
	@Override
	public final void onError(final String streamUrl, final int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = streamUrl;
			break;
		default:
			break;
		}
    }
}
