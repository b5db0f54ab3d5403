/*
 * Has no state and no instances; isDownloadAllowed answers true on every call.
 */
package com.dorretec.temollaarnon;

/**
 * Decides whether the cache may download. Nothing here tells it otherwise, so downloads are
 * allowed.
 */
final class NetworkPolicy
{
	private NetworkPolicy()
	{
	}

	static boolean isDownloadAllowed()
	{
		return (true);
	}
}
