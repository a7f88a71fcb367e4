package com.zalvavik.liveplay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvavik.liveplay.component.App;

/**
 * Shows the "message" extra as a toast for the "toastLength" extra (Toast.LENGTH_SHORT or
 * LENGTH_LONG), then finishes. Lets a notification tap show a message.
 */
public class SimpleToastActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String message = getIntent().getStringExtra("message");
		int toastLength = getIntent().getIntExtra("toastLength", Toast.LENGTH_SHORT);

		// The application context keeps the toast up after this activity has finished
		if (message != null)
			App.toastMsg(message, toastLength);

		finish();
	}
}
