package stubs;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the window system's part (the host's): creates, resizes and destroys a SurfaceView's
 * surface, calling the callbacks that the view added to its holder, with a frame of the given size.
 */
public class WindowSurface extends ShadowSurfaceView.FakeSurfaceHolder {
	private final Rect frame = new Rect();
	private final SurfaceView view;

	public WindowSurface(SurfaceView view) {
		this.view = view;
	}

	private Iterable<SurfaceHolder.Callback> callbacks() {
		ShadowSurfaceView shadow = Shadow.extract(view);
		return shadow.getFakeSurfaceHolder().getCallbacks();
	}

	public void create(int w, int h) {
		frame.set(0, 0, w, h);
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceCreated(this);
			callback.surfaceChanged(this, PixelFormat.RGB_565, w, h);
		}
	}

	public void change(int w, int h) {
		frame.set(0, 0, w, h);
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceChanged(this, PixelFormat.RGB_565, w, h);
		}
	}

	public void destroy() {
		for (SurfaceHolder.Callback callback : callbacks()) {
			callback.surfaceDestroyed(this);
		}
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(frame);
	}
}
