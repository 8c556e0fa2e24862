package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the GPU's EGL driver, which Robolectric can't load (EGLContext.getEGL() comes from
 * outside its sandbox, so a shadow can't reach it; this class comes first on the test class path).
 * One display with a few configs; contexts and surfaces are handles, and making them current or
 * swapping succeeds while they exist.
 */
public class EGLImpl implements EGL10 {
	private static final int ES2 = 4; // EGL_OPENGL_ES2_BIT
	// red, green, blue, alpha, depth, stencil, renderable type; config handles are 1, 2, ...
	private static final int[][] CONFIGS = {
		{8, 8, 8, 8, 24, 8, ES2},
		{8, 8, 8, 0, 16, 0, ES2},
		{5, 6, 5, 0, 24, 0, ES2},
		{5, 6, 5, 0, 16, 0, ES2},
	};
	private static final int[] KEYS = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
		EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE};

	private final Set<Long> live = new HashSet<>();
	private long next = 100;
	private int error = EGL_SUCCESS;

	private synchronized long create() {
		live.add(++next);
		return next;
	}

	private synchronized boolean check(boolean ok, int failure) {
		error = ok ? EGL_SUCCESS : failure;
		return ok;
	}

	private synchronized boolean exists(long handle) {
		return handle == 0 || live.contains(handle);
	}

	private static int attrib(long config, int key) {
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == key && config > 0 && config <= CONFIGS.length) {
				return CONFIGS[(int) config - 1][i];
			}
		}
		return -1;
	}

	public EGLDisplay eglGetDisplay(Object display) {
		return new EGLDisplayImpl(1);
	}

	/**
	 * Always succeeds and reports version 1.4, whatever the display; a real driver reports its own
	 * version.
	 */
	public boolean eglInitialize(EGLDisplay display, int[] version) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	/** Sizes are minimums and the renderable type a mask, as EGL matches them. */
	public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] count) {
		int found = 0;
		// Matches come back in table order, whereas real EGL sorts them by its own precedence
		// rules before filling configs.
		for (int c = 1; c <= CONFIGS.length; c++) {
			boolean match = true;
			for (int i = 0; spec[i] != EGL_NONE; i += 2) {
				int have = attrib(c, spec[i]);
				match &= spec[i] == EGL_RENDERABLE_TYPE ? (have & spec[i + 1]) == spec[i + 1] : have >= spec[i + 1];
			}
			if (match && configs != null && found < size) {
				configs[found++] = new EGLConfigImpl(c);
			} else if (match && configs == null) {
				found++;
			}
		}
		count[0] = found;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int key, int[] value) {
		value[0] = attrib(((EGLConfigImpl) config).get(), key);
		return check(value[0] >= 0, EGL_BAD_ATTRIBUTE);
	}

	/**
	 * Never fails and ignores config, share and attribs; a real driver can return EGL_NO_CONTEXT
	 * and set an error.
	 */
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContextImpl(create());
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return new EGLSurfaceImpl(create());
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return new EGLSurfaceImpl(create());
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		return check(exists(((EGLSurfaceImpl) draw).mEGLSurface) && exists(((EGLSurfaceImpl) read).mEGLSurface)
				&& exists(((EGLContextImpl) context).mEGLContext), EGL_BAD_MATCH);
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		long handle = surface == null ? 0 : ((EGLSurfaceImpl) surface).mEGLSurface;
		return check(handle != 0 && exists(handle), EGL_BAD_SURFACE);
	}

	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return check(context != null && live.remove(((EGLContextImpl) context).mEGLContext), EGL_BAD_CONTEXT);
	}

	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return check(surface != null && live.remove(((EGLSurfaceImpl) surface).mEGLSurface), EGL_BAD_SURFACE);
	}

	/**
	 * Unlike EGL, reading the error does not reset it to EGL_SUCCESS, and only calls that go
	 * through check change it.
	 */
	public synchronized int eglGetError() {
		return error;
	}

	// The rest is not used by the game.
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return EGL_NO_SURFACE; }
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return false; }
	/**
	 * Stays EGL_NO_CONTEXT even after a successful eglMakeCurrent, unlike EGL.
	 */
	public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
	public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
	public String eglQueryString(EGLDisplay display, int name) { return null; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
