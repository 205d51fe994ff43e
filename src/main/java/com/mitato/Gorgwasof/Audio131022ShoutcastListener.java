/*
 * Receives the metadata lookup result for one AudioItem. Loaded Shoutcast info is passed with the
 * item to Audio131022.showTrackInfo, and error codes -3 and -1 store the stream URL in
 * lastErrorHtml. Other codes are ignored.
 */
package com.mitato.Gorgwasof;

final class Audio131022ShoutcastListener
implements MetadataTask.TrackListener
{
    final Audio131022 audio;
    final AudioItem item;

    Audio131022ShoutcastListener(Audio131022 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Audio131022.showTrackInfo(this.audio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.audio.lastErrorHtml = streamUrl;
                break;
            }
            default:
                break;
        }
    }

}
