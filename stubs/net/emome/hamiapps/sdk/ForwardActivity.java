package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * STAND-IN for ForwardActivity of the outside licence SDK (not available to this build). The
 * real one asks a licence server and starts getTargetActivity() when the licence is good. No
 * licence server exists here, so this stand-in always refuses: it never starts the target
 * activity, logs that it refused, and finishes. Runs and tests start the target directly.
 */
public abstract class ForwardActivity extends Activity {

	public abstract Class getTargetActivity();

	public abstract boolean passOnUnavailableDataNetwork();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("ForwardActivity", "licence stand-in: licence refused, "
				+ getTargetActivity().getSimpleName() + " not started");
		finish();
	}
}
