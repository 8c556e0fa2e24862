package com.meldatra.rotksea;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrelio.android.AppContext;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Engine;
import stubs.WindowSurface;

/**
 * Starts the game: launches MainActivity, creates its window surface as the host would, runs the
 * main looper for 100 ms and prints what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		Engine.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		new WindowSurface(AppContext.getGLView()).create(1280, 720);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (String call : Engine.calls()) {
			System.out.println("engine: " + call);
		}
	}
}
