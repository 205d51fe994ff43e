package com.mitato.Gorgwasof;

/** Audio131019Test's set on its sibling screen. */
public class Audio131022Test extends Audio131019Test
{
	public Audio131022Test()
	{
		// JUnit uses this constructor to run every inherited test on Audio131022.
		super("Audio131022");
	}
}
