package ru.zalnodex.cubes;

import net.emome.hamiapps.sdk.ForwardActivity;

/**
 * Activity that names Cubes as its target and returns false for passOnUnavailableDataNetwork.
 */
public class LicenceCheck extends ForwardActivity {

	@Override
	public Class getTargetActivity() {
		return Cubes.class;
	}
	
	@Override
	public boolean passOnUnavailableDataNetwork() {
		return false;
	}
}
