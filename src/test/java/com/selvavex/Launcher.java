/*
 * Runs the app outside a test suite by asking JUnitCore to run the one Robolectric test method
 * start, which builds an AppHost from an intent, runs it, and reports the screen and a picture.
 * The command-line arguments reach that test through system properties, because JUnitCore runs it
 * as a separate test, not a call from main.
 */
package com.selvavex;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: SelvaVex with the real PlayerService bound to
 * it, optionally opening the file or URL given as the first argument as a VIEW intent does. Prints
 * what the screen shows and saves a picture of the window to target/selvavex.png.
 */
public final class Launcher {
	public static void main(String[] args) {
		System.setProperty("selvavex.open", args.length > 0 ? args[0] : "");
		// The second argument is the run time in seconds, 5 when absent.
		System.setProperty("selvavex.seconds", args.length > 1 ? args[1] : "5");
		Result result = new JUnitCore().run(Request.method(Start.class, "start"));
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// The exit code is 0 only if start passed, and every failure's trace has been printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static final class Start {
		@Test
		public void start() throws Exception {
			String open = System.getProperty("selvavex.open");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// An existing path becomes an absolute file URI; anything else is parsed as a URI, so
			// a stream URL works as well.
			if (!open.isEmpty()) {
				File file = new File(open);
				intent = new Intent(Intent.ACTION_VIEW, file.exists() ? Uri.fromFile(file.getAbsoluteFile()) : Uri.parse(open));
			}
			AppHost host = new AppHost(intent);
			host.run(Long.parseLong(System.getProperty("selvavex.seconds")) * 1000);
			System.out.println(host.screen());
			host.savePicture(new File("target/selvavex.png"));
			System.out.println("Picture of the window: target/selvavex.png");
			host.close();
		}
	}
}
