/*
 * Runs OpenGL ES 2 in a SurfaceView through two EGL contexts that share objects. One context is
 * bound to a 512x512 pbuffer on the thread that builds the view. The other belongs to a background
 * thread and is bound to the window surface. Surface callbacks set a flag under one lock, signal
 * renderCondition and block on sharedCondition until the render thread has created, dropped or
 * rebound its window surface. After the first surface creation the native engine is created and
 * started, and a Handler tick processes native events on the shared context. onSwapBuffer asks the
 * render thread to draw and swap one frame, and touches become per-pointer start, move, end and
 * cancel calls.
 */
package com.lorrelio.android.render;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrelio.android.NativeService;
import com.lorrelio.android.types.Size;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * SurfaceHolder.Callback feeds surface events from the UI thread, and Runnable is the body of the
 * render thread started in initialize.
 */
public class GLView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig mEglConfig;
	/**
	 * Bound on the constructing thread to the pbuffer, so the Handler tick and surface callbacks
	 * can make native calls without the window surface.
	 */
	private EGLContext mEglContextShared;
	/**
	 * Used only by the render thread, paired with mEglSurfaceRender once the window surface
	 * exists.
	 */
	private EGLContext mEglContextRender;
	private EGLSurface mEglSurfaceShared;
	private EGLSurface mEglSurfaceRender;
	private int[] mEglAttributes;
	private Thread mGLThread;
	
	private EGLConfigChooser mEglConfigChooser = null;
	
	/**
	 * Written without the lock; the tick and the draw branch read it to skip native work while no
	 * window exists.
	 */
	private boolean mHasSurface;
	/**
	 * True only while the render thread holds a window surface; surfaceDestroyed skips the
	 * handshake when it is false.
	 */
	private boolean mRenderSurfaceCreated;
	/**
	 * One-shot requests: the render loop handles each, clears it and signals sharedCondition to
	 * release the waiting caller.
	 */
	private boolean mSurfaceCreated;
	private boolean mSurfaceDestroy;
	private boolean mSurfaceChanged;
	
	private Size msize = new Size();
	/**
	 * Makes NativeService.onCreate run once, and keeps onPause and onResume from acting before the
	 * engine exists.
	 */
	private boolean mEngineCreated;
	/**
	 * Decides whether each tick reposts itself, so clearing it ends the tick chain after the next
	 * message.
	 */
	private boolean mRenderRunning;
	private boolean mRequestRender;
	private boolean mThreadFinalize;
	
	/**
	 * The render thread holds this lock for its whole life and releases it only inside
	 * renderCondition.await; renderCondition wakes that thread and sharedCondition wakes the
	 * caller waiting for a reply.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition renderCondition = lock.newCondition();
	private final Condition sharedCondition = lock.newCondition();
	
	/**
	 * Last known position of one pointer id, compared against new positions to decide whether a
	 * move must be reported.
	 */
	private class TouchPointer {
		public TouchPointer(int id, float x, float y) {
			this.id = id;
			this.x = x;
			this.y = y;
		}
		public int id;
		public float x;
		public float y;
	}
	
	/**
	 * Only this constructor makes the view focusable in touch mode.
	 */
	public GLView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		initialize();
	}

	public GLView(Context context,AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Size getSize() {
		return msize;
	}
	
	/**
	 * Order matters: the render context must exist before the shared context, which names it as
	 * share partner, and the shared context is made current here before the render thread starts.
	 */
	public void initialize() {
		mRenderSurfaceCreated = false;
		mEngineCreated = false;
		mRenderRunning = false;
		mRequestRender = false;
		mThreadFinalize = false;
		mSurfaceCreated = false;
		mSurfaceDestroy = false;
		mSurfaceChanged = false;
		
		SurfaceHolder holder = getHolder();
	    holder.addCallback(this); 
	    mHasSurface = false;
	    
	    mEgl = (EGL10) EGLContext.getEGL();
	    mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	    if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
	        throw new RuntimeException("eglGetDisplay failed");
	    }
	    
	    // Receives the EGL major and minor version; the values are not used afterwards.
	    int[] version = new int[2];
	    if(!mEgl.eglInitialize(mEglDisplay, version)) {
	    	throw new RuntimeException("eglInitialize failed");
	    }
	    
	    // Requests an OpenGL ES 2 context for both the render and shared contexts.
	    mEglAttributes = new int[] {
	        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
	        EGL10.EGL_NONE
	    };
		
		// Asks for RGB 5/6/5 with no alpha and a depth buffer of at least 16 bits.
		mEglConfigChooser = new EGLConfigChooser(5,6,5,0,16);
		
		mEglConfig = mEglConfigChooser.ChooseConfig(mEgl, mEglDisplay);
		
		mEglContextRender = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
		                                     EGL10.EGL_NO_CONTEXT, mEglAttributes);
		if (mEglContextRender == EGL10.EGL_NO_CONTEXT) {
		    throw new RuntimeException("create glContext render failed");
		}
		
		// shares objects with the render context, used on the main thread
		mEglContextShared = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
				mEglContextRender, mEglAttributes);
		
		if (mEglContextShared == EGL10.EGL_NO_CONTEXT) {
			throw new RuntimeException("create glContext shared failed");
		}
		
		// A pbuffer gives the shared context a surface with no window behind it.
		int[] attributes = new int[] {
				EGL10.EGL_WIDTH, 512,
	    		EGL10.EGL_HEIGHT, 512,
	    		EGL10.EGL_NONE
		};
		mEglSurfaceShared = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, attributes);
		if (mEglSurfaceShared == EGL10.EGL_NO_SURFACE) {
	        throw new RuntimeException("eglCreatePbufferSurface failed, " + mEgl.eglGetError());
	    }
		
		// Binds the shared context to this thread, the same thread whose Handler runs the tick.
		if( !mEgl.eglMakeCurrent(mEglDisplay, mEglSurfaceShared, mEglSurfaceShared, mEglContextShared) ){
			throw new RuntimeException("eglMakeCurrent failed");
		}
		mGLThread = new Thread(this);
		mGLThread.start();
		Log.d("glview", "main thread make current glcontext success");
	}
	
	/**
	 * Unbinds whatever is current on the calling thread and destroys the shared context.
	 */
	@Override
	public void finalize() {	
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		mEgl.eglDestroyContext(mEglDisplay, mEglContextShared);
		mEglContextShared = EGL10.EGL_NO_CONTEXT;
		
		mEngineCreated = true;
	}

	/**
	 * Blocks until the render thread has created its window surface and made it current, then
	 * rebinds the shared context here. On the first creation a 1080x1920 frame, for example, gives
	 * onCreate(1080, 1920), then onStart and the first tick.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("GLView", "surfaceCreated");
		mHasSurface = true;
		lock.lock();
		try {
			mSurfaceCreated = true;
			renderCondition.signal();
			sharedCondition.await();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		if( !mEgl.eglMakeCurrent(mEglDisplay, mEglSurfaceShared, mEglSurfaceShared, mEglContextShared) ){
			throw new RuntimeException("eglMakeCurrent failed");
		}
		
		if(!mEngineCreated) {
			Rect rect = holder.getSurfaceFrame();
			msize.set(rect.width(), rect.height());
			NativeService.onCreate(msize.w, msize.h);
			mEngineCreated = true;
			NativeService.onStart();
			mRenderRunning = true;
			handler.sendMessageDelayed(new Message(), TICK_DELAY);
		}
	}

	/**
	 * mHasSurface is cleared first so ticks and draws stop; the wait makes the render thread
	 * release and destroy the window surface before this callback returns.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("GLView", "surfaceDestroyed");
		mHasSurface = false;
		if (mRenderSurfaceCreated) {
			lock.lock();
			try {
				mSurfaceDestroy = true;
				renderCondition.signal();
				sharedCondition.await();
			} catch (Exception e) {
				e.printStackTrace();
				return ;
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Native code hears the new size before the render thread rebinds its context, and this call
	 * blocks until that rebind is signalled.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d("GLView", "surfaceChanged size:"+w+"*"+h);
		msize.set(w,h);
		NativeService.onWindowSizeChanged(w, h);
		lock.lock();
		try {
			mSurfaceChanged = true;
			renderCondition.signal();
			sharedCondition.await();
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * May be called from any thread; repeated calls before the render thread wakes collapse into
	 * one frame, since the flag is cleared only after a frame is drawn.
	 */
	public void onSwapBuffer() {
		lock.lock();
		mRequestRender = true;
		renderCondition.signal();
		lock.unlock();
	}
	

	/**
	 * The tick chain stops and the render thread is told to leave its loop before native close is
	 * called.
	 */
	public void onClose() {
		// Stopping the tick first keeps processEvent and onTick from running while native close
		// proceeds.
		mRenderRunning = false;
		handler.removeCallbacksAndMessages(null);
		lock.lock();
		mThreadFinalize = true;
		renderCondition.signal();
		lock.unlock();
		
		NativeService.onClose();
	}
	
	/**
	 * Stops the tick from reposting; a tick already queued still runs once.
	 */
	public void onPause() {
		if( mEngineCreated ){
			mRenderRunning = false;
			NativeService.onPause();
		}
	}
	

	/**
	 * Starts a new tick chain and then resumes the native engine.
	 */
	public void onResume() {
		if( mEngineCreated ){
			mRenderRunning = true;
			handler.sendMessageDelayed(new Message(), TICK_DELAY);
			NativeService.onResume();
		}
	}
	
	/**
	 * The lock is taken once for the thread's whole life; the finally block unbinds the render
	 * context when the loop ends or throws.
	 */
	public void run() {
		try {
			lock.lock();
			guardedRun();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			lock.unlock();
		}
	}
	
	// render thread loop: waits for requests from the main thread and answers surface events via sharedCondition
	private void guardedRun() throws InterruptedException {
        Log.d("glthread", "thrad start >>>>>>>>>>>>>>>>>>>>>>>>");
		for(;;) {
            // Each wake handles at most one request, tested in the order finalize, created,
            // destroyed, changed, draw; if mSurfaceCreated and mRequestRender are both set, only
            // the surface is created and the frame waits for another signal.
            renderCondition.await();
            if (mThreadFinalize){
            	Log.d("glthread", "xxxxxxxxxxxxxxxx  mShouldFinal ");
            	mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            	if(mEglSurfaceRender == null || mEglSurfaceRender == EGL10.EGL_NO_SURFACE){
            		
            	} else {
            		mEgl.eglDestroySurface(mEglDisplay, mEglSurfaceRender);
            	}
            	mThreadFinalize = false;
            	break;
            } else if( mSurfaceCreated ) {
            	Log.d("glthread", "xxxxxxxxxxxxxxxx  mSurfaceCreated ");
            	// The window surface comes from this view's holder with no extra attributes.
            	mEglSurfaceRender = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, getHolder(), null);
            	if(mEglSurfaceRender == null || mEglSurfaceRender == EGL10.EGL_NO_SURFACE ){
            		throw new RuntimeException("create glsurface window fail");
            	}
            	if( !mEgl.eglMakeCurrent(mEglDisplay, mEglSurfaceRender, mEglSurfaceRender, mEglContextRender) ) {
            		throw new RuntimeException("glthread make current context failed");
            	}
            	mRenderSurfaceCreated = true;
            	mSurfaceCreated = false;
            	// Releases the surfaceCreated caller, which then rebinds its shared context.
            	sharedCondition.signal();
            } else if( mSurfaceDestroy ) {
            	Log.d("glthread", "xxxxxxxxxxxxxxxx  mSurfaceDestroy ");
            	// The context is unbound before the surface is destroyed so the destroyed surface
            	// is never current.
            	mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            	
            	if(mEglSurfaceRender == null || mEglSurfaceRender == EGL10.EGL_NO_SURFACE){
            		
            	} else {
            		mEgl.eglDestroySurface(mEglDisplay, mEglSurfaceRender);
            		mEglSurfaceRender = EGL10.EGL_NO_SURFACE;
            	}
            	mRenderSurfaceCreated = false;
            	mSurfaceDestroy = false;
            	sharedCondition.signal();
            }else if( mSurfaceChanged ) {
            	Log.d("glthread", "xxxxxxxxxxxxxxxx  mSurfaceChanged ");
				// The context is unbound and then bound again to the same window surface after a
				// size change.
				if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
					throw new RuntimeException("glthread surface changed drop current context failed");
				}
            	if( !mEgl.eglMakeCurrent(mEglDisplay, mEglSurfaceRender, mEglSurfaceRender, mEglContextRender) ) {
            		throw new RuntimeException("glthread surface changed make current context failed");	
            	}
            	mSurfaceChanged =  false;
            	sharedCondition.signal();
            } else if (mRequestRender && mHasSurface) {
            	NativeService.onDrawFrame();
            	mEgl.eglSwapBuffers(mEglDisplay, mEglSurfaceRender);
            	mRequestRender = false;
            } 
        }
	}
	
	// main thread tick: processes native events on the shared context while the engine runs
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The shared context is made current again before each batch of native calls on this
			// thread.
			if (mHasSurface) {
			    if( !mEgl.eglMakeCurrent(mEglDisplay, mEglSurfaceShared, mEglSurfaceShared, mEglContextShared) ){
					throw new RuntimeException("eglMakeCurrent failed");
				}
				NativeService.processEvent();
				NativeService.onTick();
			}
			
			if (mRenderRunning) {
				// Each repost is queued 10 ms after the current message, so ticks are at least
				// TICK_DELAY apart plus handling time.
				handler.sendMessageDelayed(new Message(), TICK_DELAY);
			}
		}
	};
	
	public boolean onTouchEvent(MotionEvent event) {
		
		int id;
		float x,y;
		int pointerCount = event.getPointerCount();
		// For down and up actions this index names the one pointer that changed.
		int changeIndex = event.getActionIndex();
		switch( event.getActionMasked() ) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			id = event.getPointerId(changeIndex);
			x = event.getX(changeIndex);
			y =  event.getY(changeIndex);
			touches.put(id, new TouchPointer(id,x,y));
			NativeService.onTouchStart(id, x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			id = event.getPointerId(changeIndex);
			x = event.getX(changeIndex);
			y =  event.getY(changeIndex);
			TouchPointer prepointer = touches.get(id);
			touches.remove(id);
			// If the pointer moved since its last stored position, a move is sent first so native
			// code sees the final spot; a stored (10, 20) lifted at (12, 20) gives onTouchMoved
			// then onTouchEnded.
			if( x != prepointer.x || y !=  prepointer.y ){
				NativeService.onTouchMoved(id, x, y);
				NativeService.onTouchEnded(id, x, y);
			} else {
				NativeService.onTouchEnded(id, x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event carries every active pointer; each is stored anew but reported only if
			// its position changed.
			for(int i=0; i<pointerCount; ++i){
				id = event.getPointerId(i);
				x = event.getX(i);
				y =  event.getY(i);
				prepointer = touches.get(id);
				touches.put(id, new TouchPointer(id,x,y));
				if( x != prepointer.x || y !=  prepointer.y ){
					NativeService.onTouchMoved(id, x, y);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// Every pointer still down is cancelled.
			for(int i=0; i<pointerCount; ++i){
				id = event.getPointerId(i);
				x = event.getX(i);
				y =  event.getY(i);
				prepointer = touches.get(id);
				touches.remove(id);
				if( x != prepointer.x || y !=  prepointer.y ){
					NativeService.onTouchMoved(id, x, y);
					NativeService.onTouchCancelled(id, x, y);
				} else {
					NativeService.onTouchCancelled(id, x, y);
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Keyed by pointer id; entries are added on down, replaced on move and removed on up or
	 * cancel.
	 */
	private SparseArray<TouchPointer> touches = new SparseArray<TouchPointer>();
	
	/**
	 * Milliseconds between Handler ticks.
	 */
	private final int TICK_DELAY = 10;
	
	/**
	 * Picks an EGL config in two steps: eglChooseConfig lists candidates, then chooseConfig keeps
	 * the first with exact colour and alpha sizes and enough depth.
	 */
	public class EGLConfigChooser {

		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int stencilSize;
		/**
		 * Shared buffer for attribute queries, overwritten by each findConfigAttrib call.
		 */
		private int[] mValue = new int[1];
		
		public EGLConfigChooser(int r, int g, int b, int a, int depth) {
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;
			stencilSize = 0;
		}
		
		public EGLConfig ChooseConfig(EGL10 egl, EGLDisplay display) {
			
			int[] configSpec = new int[] {
	                EGL10.EGL_RED_SIZE, mRedSize,
	                EGL10.EGL_GREEN_SIZE, mGreenSize,
	                EGL10.EGL_BLUE_SIZE, mBlueSize,
	                EGL10.EGL_ALPHA_SIZE, mAlphaSize,
	                EGL10.EGL_DEPTH_SIZE, mDepthSize,
	                EGL10.EGL_STENCIL_SIZE, stencilSize,
	                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
	                EGL10.EGL_NONE
	            };
			
			int[] num_config = new int[1];
	        // The first call passes no array and only reports the number of matching configs,
	        // which sizes the array for the second call.
	        if (!egl.eglChooseConfig(display, configSpec, null, 0,
	                num_config)) {
	            throw new IllegalArgumentException("eglChooseConfig failed");
	        }

	        int numConfigs = num_config[0];

	        if (numConfigs <= 0) {
	            throw new IllegalArgumentException(
	                    "No configs match configSpec");
	        }

	        EGLConfig[] configs = new EGLConfig[numConfigs];
	        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs,
	                num_config)) {
	            throw new IllegalArgumentException("eglChooseConfig#2 failed");
	        }
	        EGLConfig config = chooseConfig(egl, display, configs);
	        if (config == null) {
	            throw new IllegalArgumentException("No config chosen");
	        }
	        return config;
		}
		
		/**
		 * Depth may be larger than asked but colour and alpha must match exactly: for 5/6/5/0 with
		 * depth 16, a 5/6/5/0 config with depth 24 is taken and an 8/8/8/8 one is skipped. Returns
		 * null when none match.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                EGLConfig[] configs) {
			
			  for (EGLConfig config : configs) {
		            int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
		            if (d >= mDepthSize) {
		                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
		                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
		                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
		                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
		                if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize) {
		                    return config;
		                }
		            }
		        }
		        return null;
		 }
		 
		 private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                 EGLConfig config, int attribute, int defaultValue) {

				// A failed query yields defaultValue; with 0 as default, a failed depth query
				// fails the at-least-16 test.
				if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
					return mValue[0];
				}
				return defaultValue;
			}
	}
}
