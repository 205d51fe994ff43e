/*
 * Lists the player types; STREAM is the only value.
 */
package com.mitato.Gorgwasof;

public enum PlayerType
{
	STREAM
}
