/*
 * Artist, album and genre start as empty strings, never null.
 */
package com.dorretec.temollaarnon;

/**
 * Details read from a track's file.
 */
public class TrackInfo
{
	public String artist = "";
	public String album = "";
	public String genre = "";
}
