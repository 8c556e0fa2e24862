package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.Random;

/**
 * Stand-in for the Facebook SDK 3's request and feed dialogs (the social service can't be had): a
 * plain dialog with the title and message it was given and one button. The button completes with
 * the values (a request id and its recipients, or a post id); closing it any other way completes
 * with a FacebookException.
 */
public class WebDialog extends Dialog {
	private static final Random ids = new Random();

	private final OnCompleteListener listener;
	private final Bundle values;
	private boolean completed = false;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, String title, String message, String button, Bundle values, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		this.values = values;
		setTitle(title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setId(android.R.id.message);
		text.setText(message);
		layout.addView(text);
		Button done = new Button(context);
		done.setId(android.R.id.button1);
		done.setText(button);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				completed = true;
				WebDialog.this.listener.onComplete(WebDialog.this.values, null);
				dismiss();
			}
		});
		layout.addView(done);
		setContentView(layout);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!completed) {
					WebDialog.this.listener.onComplete(null, new FacebookException("User canceled the dialog."));
				}
			}
		});
	}

	private static String newId() {
		return String.valueOf(100000000000L + (ids.nextLong() & 0xffffffffL));
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;
		private String to;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public RequestsDialogBuilder setTo(String id) {
			this.to = id;
			return this;
		}

		public WebDialog build() {
			Bundle values = new Bundle();
			values.putString("request", newId());
			if (to != null) {
				values.putString("to[0]", to);
			}
			return new WebDialog(context, parameters.getString("title"), parameters.getString("message"), "Send", values, listener);
		}
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			Bundle values = new Bundle();
			values.putString("post_id", newId() + "_" + newId());
			return new WebDialog(context, parameters.getString("name"), parameters.getString("description"), "Share", values, listener);
		}
	}
}
