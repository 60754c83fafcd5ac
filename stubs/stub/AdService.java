package stub;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the ad services the game used: the banner, the more-games screens and the
 * interstitial shown after a won level. Nothing is shown; each request is logged and recorded
 * in requests, in order, so a test can read it back.
 */
public class AdService {

	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void request(String what) {
		requests.add(what);
		Log.i("AdService", "stand-in: " + what + " requested, nothing shown");
	}

	public void showInterstitial() {
		request("interstitial");
	}
}
