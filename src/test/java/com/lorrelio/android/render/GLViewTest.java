/*
 * Runs MainActivity's GLView against a hand-driven window surface, checking the order of Engine
 * calls through create, ticking, resize, pause, resume and close, and how multi-touch events
 * become per-pointer calls. Time is advanced on Robolectric's main looper, so tick counts follow
 * the idled milliseconds.
 */
package com.lorrelio.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.lorrelio.android.AppContext;
import com.meldatra.rotksea.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Engine;
import stubs.WindowSurface;

@RunWith(RobolectricTestRunner.class)
public class GLViewTest {
	private ActivityController<MainActivity> controller;
	private GLView view;
	private WindowSurface window;

	@Before
	public void start() {
		Engine.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		view = AppContext.getGLView();
		window = new WindowSurface(view);
		// This size is what onCreate and onWindowSizeChanged are expected to report.
		window.create(800, 480);
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void frameLoop() throws Exception {
		idle(30);
		List<String> calls = Engine.calls();
		// The test expects one processEvent and onTick pair for each 10 ms idled: three pairs in
		// 30 ms.
		assertEquals(Arrays.asList("onCreate(800.0, 480.0)", "onStart()", "onWindowSizeChanged(800, 480)",
				"processEvent()", "onTick()", "processEvent()", "onTick()", "processEvent()", "onTick()"), calls);

		view.onSwapBuffer();
		// Drawing is awaited rather than read at once, as onDrawFrame is expected to arrive after
		// onSwapBuffer returns.
		assertNotNull(Engine.await("onDrawFrame"));

		window.change(1024, 600);
		assertEquals(1024f, view.getSize().w, 0);
		assertEquals(Arrays.asList(1024, 600), Arrays.asList(Engine.last("onWindowSizeChanged")));

		controller.pause();
		assertNotNull(Engine.last("onPause"));
		idle(20); // the tick already queued still runs
		Engine.clear();
		// After clearing, 50 idle ms bring no call at all while paused.
		idle(50);
		assertEquals(Arrays.asList(), Engine.calls());
		controller.resume();
		idle(10);
		assertEquals(Arrays.asList("onResume()", "processEvent()", "onTick()"), Engine.calls());

		controller.pause().stop().destroy();
		assertNotNull(Engine.last("onClose"));
		Engine.clear();
		view.onSwapBuffer();
		// Waits in real time, as the await above does, so a late onDrawFrame would still be
		// recorded before the check.
		Thread.sleep(100);
		assertNull(Engine.last("onDrawFrame"));
	}

	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids start at 5, so the ids in the expected calls (5, 6) come from the
			// event's pointer ids, not from pointer indices.
			ids[i].id = i + 5;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touches() {
		Engine.clear();
		// Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second pointer.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 20, 35, 45));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 10, 20, 36, 46));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 50, 60));
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 20, 50, 60));
		// Only changed pointers are reported: the move to 35,45 leaves pointer 5 at 10,20, so only
		// pointer 6 moves; lifting at 36,46 first reports that move, then the end; cancel reports
		// both pointers.
		assertEquals(Arrays.asList("onTouchStart(5, 10.0, 20.0)", "onTouchStart(6, 30.0, 40.0)",
				"onTouchMoved(6, 35.0, 45.0)", "onTouchMoved(6, 36.0, 46.0)", "onTouchEnded(6, 36.0, 46.0)",
				"onTouchStart(6, 50.0, 60.0)", "onTouchCancelled(5, 10.0, 20.0)", "onTouchCancelled(6, 50.0, 60.0)"),
				Engine.calls());
	}

	@Test
	public void closeStopsTicks() {
		idle(10);
		view.onClose();
		assertNotNull(Engine.last("onClose"));
		Engine.clear();
		// After onClose, 50 idle ms bring no tick.
		idle(50);
		assertEquals(Arrays.asList(), Engine.calls());
	}
}
