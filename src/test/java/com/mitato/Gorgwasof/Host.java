package com.mitato.Gorgwasof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's host under Robolectric, for activity tests and the start command: the part of Android around the app.
 * Every MediaPlayer data source prepares with a 3 s duration; bindService hands out the AudioService's binder;
 * runServices() delivers the started-service intents to one long-lived instance per service class, runs the
 * AsyncTasks (on the calling thread) and waits for the IntentService threads, idling the main looper, until quiet.
 * The static helpers read a screen as a user sees it.
 */
final class Host
{
	/**
	 * In milliseconds; every data source reports this duration.
	 */
	static final int DURATION = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Concurrent, as tasks may be queued from threads other than the test's.
	 */
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	/**
	 * Grows across every delivery, so each onStartCommand gets a new id.
	 */
	private int startId;

	Host()
	{
		// The provider is static shadow state, so each new Host replaces any provider installed
		// earlier.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// AsyncTasks are queued here instead of running; runServices runs them on the calling
		// thread.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Intent bind = new Intent("com.mitato.Gorgwasof.audio.action.START", null, app, AudioService.class);
		// Registers this AudioService's binder, so an activity that binds gets the very instance
		// the tests read.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(AudioService.class).onBind(bind));
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		// One instance per class per Host; create() runs onCreate once, on first use.
		return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
	}

	@SuppressWarnings("unchecked")
	void runServices() throws ClassNotFoundException
	{
		// Repeats until a pass runs no task and delivers no intent, since each can start more
		// work.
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
		// Runs what the activity started while setting up, before the test checks anything.
		runServices();
		return activity;
	}

	/** Long-presses a row and picks an entry of its context menu, as a user does; then runs the services. */
	void choose(Activity a, int position, String label) throws ClassNotFoundException
	{
		pick(a, position, label);
		runServices();
	}

	/** Long-presses a row and picks an entry of its context menu; what it starts waits for runServices(). */
	static void pick(Activity a, int position, String label)
	{
		// The long press shows the context menu as an AlertDialog; entries are matched by label,
		// and no match clicks nothing.
		row(a, position).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(label))
				shadowOf(items).performItemClick(i);
	}

	/**
	 * Turns the screen as Android does: a new instance from the saved state, and the managed dialog that was showing
	 * made and prepared again (Android's part, which Robolectric leaves out) before anything queued for it runs.
	 */
	static void rotate(Activity a)
	{
		// The dialog is looked up before the recreate, since the old instance's state is gone
		// after it.
		Integer id = shadowOf(a).getLastShownDialogId();
		Dialog dialog = id != null ? shadowOf(a).getDialogById(id) : null;
		boolean showing = dialog != null && dialog.isShowing();
		Activity rotated = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).recreate().get();
		if (showing)
			rotated.showDialog(id);
	}

	/** The row of the screen's playlist at the position; null past the end. */
	static View row(Activity a, int position)
	{
		// The recycler's first child holds the rows; getChildAt gives null for a position past the
		// last row.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
	}

	static List<String> titles(Activity a)
	{
		List<String> titles = new ArrayList<>();
		// Stops at the first null row.
		for (int i = 0; row(a, i) != null; i++)
			titles.add(text(row(a, i), R.id.row_title));
		return titles;
	}

	static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id)
	{
		return text(d.getWindow().getDecorView(), id);
	}

	/** The data source by which the shadow MediaMetadataRetriever knows an asset (by its place in the package). */
	static DataSource assetSource(Context c, String path) throws IOException
	{
		// An asset is known by its offset in the package, so any descriptor for the same asset
		// gives the same source; the transform stays set afterwards.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = c.getAssets().openFd(path);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
}
