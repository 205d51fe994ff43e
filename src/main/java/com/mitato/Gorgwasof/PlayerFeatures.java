package com.mitato.Gorgwasof;

/**
 * Features a player may support.
 */
public final class PlayerFeatures {
	/**
	 * SEEK_TO is the only feature listed.
	 */
	public enum Feature { SEEK_TO }
}
