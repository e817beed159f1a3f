package com.taldevo.alwabaasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android host that Robolectric leaves out: it runs the services that the
 * app starts (Robolectric only records them) and hands AudioCacheService's binder to bindService.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> running = new HashMap<>();
	final AudioCacheService cache;

	Host() throws ReflectiveOperationException {
		// LocalBroadcastManager is a static singleton: the receivers of earlier tests' services go with it.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		cache = service(AudioCacheService.class, new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
	}

	/**
	 * The launcher activity, created from the manifest's MAIN/LAUNCHER intent.
	 */
	Audioplayer_1586584099_55c704c8b1 launch() throws Exception {
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		run();
		return (Audioplayer_1586584099_55c704c8b1) activity;
	}

	/**
	 * Runs every service started so far, and those they start in turn, delivering the broadcasts
	 * on the way. An IntentService gets a new instance that handles its intent and is destroyed; other
	 * services keep one instance.
	 */
	void run() throws Exception {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.filterEquals(new Intent(app, AudioCacheService.class)))
				continue; // Robolectric records the screen's bindService as a start too
			final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(cls)) {
				final Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
				drain((IntentService) service);
				service.onDestroy();
			} else {
				service(cls, intent).onStartCommand(intent, 0, 1);
			}
			idle();
		}
	}

	<T extends Service> T service(Class<T> cls, Intent intent) {
		if (!running.containsKey(cls))
			running.put(cls, Robolectric.buildService(cls, intent).create().get());
		return cls.cast(running.get(cls));
	}

	/**
	 * Waits until the IntentService's worker has handled every intent queued so far.
	 */
	static void drain(IntentService service) throws ReflectiveOperationException {
		final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
