/*
 * Builds one app run under Robolectric in a fixed order: the service, then its binder registered
 * for bindService, then the activity. After that, every wait idles the main looper in small steps
 * while real time passes for the background threads. screen and savePicture read the result as
 * text or as an image, and close tears down in the order used when leaving the app.
 */
package com.selvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, done here as Android does it for the app: PlayerService is created and its
 * binder handed to bindService, SelvaVex is created with the launch intent, and the main looper
 * runs what the app's threads post to it. Shared by the launcher and the tests.
 */
public final class AppHost {
	public final ServiceController<PlayerService> service;
	public final ActivityController<SelvaVex> controller;
	public final SelvaVex activity;

	public AppHost(Intent launch) {
		Application app = RuntimeEnvironment.getApplication();
		// Created before the activity, so the binder already exists when SelvaVex binds during
		// setup.
		service = Robolectric.buildService(PlayerService.class).create();
		// Any bindService call for this component now receives the binder returned by onBind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
		controller = Robolectric.buildActivity(SelvaVex.class, launch).setup();
		activity = controller.get();
		// Gives the startup work the activity posts 200 ms to run before the caller inspects
		// anything.
		run(200);
	}

	/** Lets the app work for ms milliseconds, the main looper's clock moving with the real one. */
	public void run(long ms) {
		// A condition that never holds makes the wait last the full ms.
		waitFor(() -> false, ms);
	}

	/** Runs the app until the condition holds or ms milliseconds have passed; returns the condition. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		return until(condition, ms);
	}

	/** The same for what runs without a host (a service alone): the main looper runs meanwhile. */
	public static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Advances the looper clock 10 ms and runs what is due before the condition is
			// checked, so the condition is checked at least once even when ms is 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				// The real sleep lets worker threads make progress between looper steps.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** The text a user sees: header, times and each playlist row. */
	public String screen() {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.current_track_description, R.id.playing_time, R.id.play_time, R.id.timer}) {
			TextView view = activity.findViewById(id);
			// Missing or hidden views are left out, so the text holds only what is shown.
			if (view != null && view.getVisibility() == View.VISIBLE) {
				text.append(view.getText()).append('\n');
			}
		}
		ListView list = activity.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh, with no recycled view, so it reflects the adapter's current
			// data.
			View row = adapter.getView(i, null, list);
			text.append(((TextView) row.findViewById(R.id.playlist_row_text)).getText()).append(" | ").append(((TextView) row.findViewById(R.id.playlist_row_time)).getText()).append('\n');
		}
		return text.toString();
	}

	/** Draws the window into a PNG file. */
	public void savePicture(File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Needs the window laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Closes the screen and stops the service, as leaving the app does. */
	public void close() {
		controller.pause().stop().destroy();
		service.destroy();
		// Lets work posted during teardown run before the next test.
		run(100);
	}
}
