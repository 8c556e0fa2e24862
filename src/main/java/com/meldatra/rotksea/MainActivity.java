/*
 * Builds the game's screen and passes Android lifecycle and activity results on to the engine's
 * services. onCreate publishes the activity and GLView through AppContext first, then starts the
 * device, notification, logger and Google sign-in helpers, then lays out the view.
 */
package com.meldatra.rotksea;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.lorrelio.android.AppContext;
import com.lorrelio.android.device.SystemService;
import com.lorrelio.android.market.MarketService;
import com.lorrelio.android.notify.NotifyService;
import com.lorrelio.android.remotelogger.RemoteLogger;
import com.lorrelio.android.render.Editer;
import com.lorrelio.android.render.GLView;
import com.meldatra.facebook.FacebookHelper;
import com.meldatra.googlePlus.googlePlusSDK;

/**
 * The game's activity: the engine draws into the GLView, and the Editer takes text input for it.
 */
public class MainActivity extends FragmentActivity {
	private GLView glView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glView = new GLView(this);
		// Runs before the service initialisers so that anything reading AppContext during their
		// setup already sees this activity and view.
		AppContext.set(this, glView);
		SystemService.initial(this);
		NotifyService.initial(this);
		RemoteLogger.set_activity(this);
		googlePlusSDK.Init(this);
		
		RelativeLayout layout = new RelativeLayout(this);
		// The Editer is added first; RelativeLayout draws later children on top, so the full-size
		// GLView covers it.
		layout.addView(new Editer(this));
		layout.addView(glView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
		Editer.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MarketService.onActivityResult(requestCode, resultCode, data);
		googlePlusSDK.getInstance().onActivityResult(requestCode, resultCode, data);
		// The Facebook helper only gets results while a Facebook session is active.
		if (Session.getActiveSession() != null) {
			FacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		googlePlusSDK.getInstance().onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The GLView is closed before the activity is torn down by super.onDestroy.
		glView.onClose();
		super.onDestroy();
	}
}
