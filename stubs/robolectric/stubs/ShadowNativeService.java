package stubs;

import com.lorrelio.android.NativeService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of NativeService: each call is recorded in Engine.
 */
@Implements(NativeService.class)
public class ShadowNativeService {
	@Implementation
	protected static void onCreate(float w, float h) {
		Engine.record("onCreate", w, h);
	}

	@Implementation
	protected static void onStart() {
		Engine.record("onStart");
	}

	@Implementation
	protected static void onPause() {
		Engine.record("onPause");
	}

	@Implementation
	protected static void onResume() {
		Engine.record("onResume");
	}

	@Implementation
	protected static void onClose() {
		Engine.record("onClose");
	}

	@Implementation
	protected static void onWindowSizeChanged(int w, int h) {
		Engine.record("onWindowSizeChanged", w, h);
	}

	@Implementation
	protected static void onDrawFrame() {
		Engine.record("onDrawFrame");
	}

	@Implementation
	protected static void processEvent() {
		Engine.record("processEvent");
	}

	@Implementation
	protected static void onTick() {
		Engine.record("onTick");
	}

	@Implementation
	protected static void onTouchStart(int id, float x, float y) {
		Engine.record("onTouchStart", id, x, y);
	}

	@Implementation
	protected static void onTouchMoved(int id, float x, float y) {
		Engine.record("onTouchMoved", id, x, y);
	}

	@Implementation
	protected static void onTouchEnded(int id, float x, float y) {
		Engine.record("onTouchEnded", id, x, y);
	}

	@Implementation
	protected static void onTouchCancelled(int id, float x, float y) {
		Engine.record("onTouchCancelled", id, x, y);
	}

	@Implementation
	protected static void onInputPanelStart() {
		Engine.record("onInputPanelStart");
	}

	@Implementation
	protected static void onInputPanelClose() {
		Engine.record("onInputPanelClose");
	}

	@Implementation
	protected static void onInputChangeText(String text, int start, int before) {
		Engine.record("onInputChangeText", text, start, before);
	}

	@Implementation
	protected static void onInputDeleteText(int start, int before) {
		Engine.record("onInputDeleteText", start, before);
	}

	@Implementation
	protected static void onNotifyRemoteRegister(int code, String msg, String regid) {
		Engine.record("onNotifyRemoteRegister", code, msg, regid);
	}

	@Implementation
	protected static void onNotifyRemoteReceived(int code, String msg, String[] kvs) {
		Engine.record("onNotifyRemoteReceived", code, msg, kvs);
	}
}
