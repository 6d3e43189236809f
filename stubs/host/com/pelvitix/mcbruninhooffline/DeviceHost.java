package com.pelvitix.mcbruninhooffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of the Android system that Robolectric leaves out: Robolectric only records
 * the services that the app starts or binds and the activities that it starts. This host runs them
 * as a device would: it creates each started service and hands it the intent, binds the screens to
 * the real AudioService and AudioCacheService, destroys a service that stops itself, and opens a
 * started activity. It also starts the stub servers. Used by the tests and by AppHost.
 */
public final class DeviceHost
{
	private static final int NO_STOP = Integer.MIN_VALUE;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
	private int startId;

	public DeviceHost() throws IOException
	{
		StubServer.start();
		// A host is a fresh start of the app, as in a new process: Robolectric gives each test a new
		// application but keeps the static state of the classes, which would carry the last test's
		// broadcast receivers and download cache into this one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		// A device has its external storage mounted; Robolectric starts with it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every track plays, as with a device's decoders; Robolectric's player knows no source by itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Service audio = create(AudioService.class.getName());
		Service cache = create(AudioCacheService.class.getName());
		ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				cacheName, cache.onBind(null));
		dropBindsFromStartedServices();
	}

	/**
	 * Robolectric records each bindService as a started service too, while a device starts nothing
	 * for a bind: each bind adds its connection first, so the started entry that follows is left out.
	 */
	private static void dropBindsFromStartedServices()
	{
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		final int[] binds = { 0 };
		List<ServiceConnection> bound = ReflectionHelpers.getField(instrumentation, "boundServiceConnections");
		ReflectionHelpers.setField(instrumentation, "boundServiceConnections", new ArrayList<ServiceConnection>(bound)
		{
			@Override
			public boolean add(ServiceConnection connection)
			{
				binds[0]++;
				return super.add(connection);
			}
		});
		List<Intent.FilterComparison> started = ReflectionHelpers.getField(instrumentation, "startedServices");
		ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>(started)
		{
			@Override
			public boolean add(Intent.FilterComparison intent)
			{
				if (binds[0] == 0)
					return super.add(intent);
				binds[0]--;
				return true;
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type)
	{
		return (T) services.get(type.getName());
	}

	/** Delivers the services started so far and runs the main looper until neither has work. */
	public void settle()
	{
		for (int round = 0; round < 10000; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent stopped = shadowOf(app).getNextStoppedService();
			if (stopped != null && stopped.getComponent() != null)
				destroy(stopped.getComponent().getClassName());
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null)
				deliver(started);
			reapStopped();
			if (started == null && stopped == null && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	/** Settles again and again, giving worker threads time, until the condition holds. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			settle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/** Opens the activity that the app started last, as the system would, and settles. */
	public ActivityController<? extends Activity> openStartedActivity() throws ClassNotFoundException
	{
		Intent intent = shadowOf(app).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	private void deliver(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null)
			service = create(name);
		lastStartIds.put(name, ++startId);
		service.onStartCommand(intent, 0, startId);
	}

	private Service create(String name)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			Service service = Robolectric.buildService(type).create().get();
			ReflectionHelpers.setField(shadowOf(service), "stopSelfId", NO_STOP);
			services.put(name, service);
			return service;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A started-only service is destroyed once it stops itself for its last start, or for all. */
	private void reapStopped()
	{
		for (Iterator<Map.Entry<String, Service>> it = services.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, Service> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue());
			if (isBound(entry.getKey()) || !shadow.isStoppedBySelf())
				continue;
			Integer last = lastStartIds.get(entry.getKey());
			if (shadow.getStopSelfId() == NO_STOP || (last != null && shadow.getStopSelfId() == last))
			{
				entry.getValue().onDestroy();
				it.remove();
			}
			else
			{
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				ReflectionHelpers.setField(shadow, "stopSelfId", NO_STOP);
			}
		}
	}

	private void destroy(String name)
	{
		if (!isBound(name) && services.containsKey(name))
			services.remove(name).onDestroy();
	}

	private static boolean isBound(String name)
	{
		return name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
	}
}
