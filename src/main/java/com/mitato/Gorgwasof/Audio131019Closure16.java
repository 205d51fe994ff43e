package com.mitato.Gorgwasof;

final class Audio131019Closure16 implements MetadataTask.TrackListener
{
	final /* synthetic */ Audio131019 audio;
	
	final /* synthetic */ AudioItem item;
	
	Audio131019Closure16(final Audio131019 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo result)
	{
		Audio131019.access$3000(audio, item, result);
	}
	
	@Override
	public final void onError(final String html, final int errorTypeId)
	{
		switch (errorTypeId)
		{
			case -3:
			case -1:
			{
				audio.lastBadHtml = html;
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
