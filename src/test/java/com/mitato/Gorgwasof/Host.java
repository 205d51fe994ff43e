package com.mitato.Gorgwasof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's host under Robolectric, for activity tests and the start command: the part of Android around the app.
 * Every MediaPlayer data source prepares with a 3 s duration; bindService hands out the AudioService's binder;
 * runServices() delivers the started-service intents to one long-lived instance per service class, runs the
 * AsyncTasks (on the calling thread) and waits for the IntentService threads, idling the main looper, until quiet.
 */
final class Host
{
	static final int DURATION = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private int startId;

	Host()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Intent bind = new Intent("com.mitato.Gorgwasof.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(AudioService.class).onBind(bind));
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
	}

	@SuppressWarnings("unchecked")
	void runServices() throws ClassNotFoundException
	{
		for (boolean busy = true; busy; ) {
			busy = false;
			for (Service s : services.values())
				if (s instanceof IntentService)
					shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
			for (Runnable task; (task = tasks.poll()) != null; busy = true)
				task.run();
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true)
				service((Class<? extends Service>) Class.forName(i.getComponent().getClassName())).onStartCommand(i, 0, ++startId);
		}
	}

	/** Opens a screen (class simple name; null: the app's first launcher activity) through its launcher intent. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T launch(String screen) throws ClassNotFoundException
	{
		Intent launcher = screen == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
			: Intent.makeMainActivity(new ComponentName(app, app.getPackageName() + "." + screen));
		T activity = Robolectric.buildActivity((Class<T>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
		runServices();
		return activity;
	}
}
