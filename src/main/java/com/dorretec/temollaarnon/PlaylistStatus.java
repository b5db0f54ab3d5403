/*
 * Stages persisted by PlaylistManager: loading, saving and expanding outcomes, with UNKNOWN before
 * any.
 */
package com.dorretec.temollaarnon;

/**
 * What the playlist manager is doing or how its last job ended.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
