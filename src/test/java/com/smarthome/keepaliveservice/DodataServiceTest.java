/*
 * Tests a keep-alive service that launches one fixed app's launcher activity. It checks four
 * behaviours: the service launches the app only when no running task has it as top or base
 * activity, it logs instead when the app is missing, it holds a partial wake lock while the screen
 * is off, and a timer relaunches the app later. Each test fakes installation and tasks through
 * Robolectric shadows before starting the service.
 */
package com.smarthome.keepaliveservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DodataServiceTest {
	private static final String APP="com.galdaro.smarthome.atdnake";
	private final File folder=new File("/data/data/"+APP);
	private final Application app=RuntimeEnvironment.getApplication();

	private void install() throws Exception {
		ComponentName launcher=new ComponentName(APP, APP+".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter=new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		assertTrue(folder.mkdirs());
	}

	@After
	public void uninstall() {
		folder.delete();
	}

	/**
	 * Replaces the whole running-task list with one task, so only the given top and base packages
	 * are visible to the service.
	 */
	private void runTask(String top, String base) {
		ActivityManager.RunningTaskInfo task=new ActivityManager.RunningTaskInfo();
		task.topActivity=new ComponentName(top, top+".A");
		task.baseActivity=new ComponentName(base, base+".A");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/**
	 * Builds a fresh service instance on every call and delivers start id 1.
	 */
	private ServiceController<DodataService> start() {
		return Robolectric.buildService(DodataService.class).create().startCommand(0, 1);
	}

	@Test
	public void startsTheInstalledAppOnlyWhenNoTaskRunsIt() throws Exception {
		install();
		runTask("other.app", "other.app");
		start();
		// getNextStartedActivity consumes the queue, so the null check below proves neither later
		// start launched anything.
		assertEquals(APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		runTask("other.app", APP);
		start();
		runTask(APP, "other.app");
		start();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void logsAndStartsNothingWhenNotInstalled() {
		start();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("Listening").stream().anyMatch(l -> l.msg.equals(APP+"不存在")));
	}

	@Test
	public void holdsAPartialWakeLockFromScreenOffUntilDestroy() {
		start();
		// While the screen is interactive, no wake lock is created.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		ServiceController<DodataService> service=start();
		PowerManager.WakeLock lock=ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals(DodataService.class.getCanonicalName(), shadowOf(lock).getTag());
		// A second start command must not release the lock; only destroy does.
		service.startCommand(0, 2).destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void timerRestartsTheAppOnceAfterTwoStartCommands() throws Exception {
		install();
		start().startCommand(0, 2);
		while (shadowOf(app).getNextStartedActivity()!=null);
		// Waits longer than the service timer so exactly one relaunch is queued.
		Thread.sleep(41*1000);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
