/*
 * Keeps a map from service class to its created controller, so that start, startRequested and
 * runUntil all reach the same instance the tests hold. runUntil is the loop tests drive: it drains
 * recorded starts, idles the main looper, checks the condition and sleeps 10 ms.
 */
package com.dorretec.temollaarnon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, which only records startService: it
 * creates each service the app starts (one instance a class, as Android keeps a started service),
 * hands it the intent, binds AudioCacheService for its clients, gives MediaPlayer the media info it
 * asks for, and idles the main looper. Used by the start and by the tests.
 */
final class AndroidHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	AndroidHost()
	{
		// Every data source reports a 1000 ms duration with no preparation delay, so playback code
		// can prepare without real media.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioCacheService cache = service(AudioCacheService.class);
		// Registering the binder makes bindService calls for AudioCacheService connect to this
		// same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent(app, AudioCacheService.class)));
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		// create() runs onCreate once, on the first request for a class, and later calls reuse
		// that instance.
		return ((T) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create()).get());
	}

	/** Hands the intent to its service, as Android does for startService. */
	void start(Intent intent)
	{
		try
		{
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// startId increases with each start, as Android's does.
			service.onStartCommand(intent, 0, ++startId);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Starts every service the app asked for since the last call; true when there was one. */
	boolean startRequested()
	{
		boolean started = false;
		Intent intent;
		// getNextStartedService removes each intent it returns, so each recorded start is handled
		// once.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Robolectric records bindService as a start too; the cache's own starts carry an action.
			if ((intent.getAction() == null) && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
				continue;
			start(intent);
			started = true;
		}
		return (started);
	}

	/** Runs started services and the main looper until the condition holds; false on time-out. */
	boolean runUntil(BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			startRequested();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return (true);
			// The sleep lets other threads make progress between checks.
			try { Thread.sleep(10); }
			catch (InterruptedException e) { return (false); }
		}
		return (false);
	}
}
