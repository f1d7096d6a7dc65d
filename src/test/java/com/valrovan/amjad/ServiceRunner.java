package com.valrovan.amjad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part in tests: runs the services the app starts (Robolectric only records
 * startService and startForegroundService), one instance per class while it runs, answers
 * bindService with that instance's binder, and lets the main looper's work (broadcasts) run.
 */
final class ServiceRunner {

	private final Map<String, Service> running = new HashMap<>();
	private final Set<String> bound = new HashSet<>();
	private int startId;

	/** Each test is a new app process: no cache registered, a new LocalBroadcastManager. */
	ServiceRunner() {
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** The running instance of the given service, created (as the system does) when there is none. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = running.get(serviceClass.getName());
		if (service == null || shadowOf(service).isStoppedBySelf()) {
			service = Robolectric.buildService(serviceClass).create().get();
			running.put(serviceClass.getName(), service);
		}
		return (T) service;
	}

	/** Lets bindService on the given service connect to its running instance. */
	<T extends Service> T bindable(Class<T> serviceClass) {
		T service = service(serviceClass);
		bound.add(serviceClass.getName());
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, serviceClass), service.onBind(new Intent(application, serviceClass)));
		return service;
	}

	/** Runs every service start recorded so far, and those that they start in turn. */
	void runStartedServices() {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			// Robolectric records a bind as a start too (an intent with no action here); the system
			// does not hand it to onStartCommand.
			if (bound.contains(intent.getComponent().getClassName()) && intent.getAction() == null) continue;
			try {
				Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Records the local broadcasts of the given actions, in the order they arrive. */
	List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Runs services and the main looper until done answers true; fails after ten seconds. */
	void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
