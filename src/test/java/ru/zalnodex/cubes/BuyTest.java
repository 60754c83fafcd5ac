package ru.zalnodex.cubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Job 15: buying the full version in demo mode, by a purchase SMS.
 */
public class BuyTest extends HostCase {

	static final String SMS = IGame.DEMO_SMS_NUMBER + ": " + IGame.DEMO_SMS_CODE;

	/**
	 * Demo menu: Buy instead of Continue. Buy asks the country (107); Russia (109) asks first and
	 * No returns to the menu; Ukraine (110) asks the operator (118-121), whose Yes sends the SMS.
	 * The operator leaves it unpaid: dialog 102, still demo, and OK returns to the menu.
	 */
	@Test
	public void unpaidKeepsDemo() throws Exception {
		Settings.setDemo(true);
		saved(settingsFile(1, 13, 0, 1, new int[] {0, 1, -1, -1, -1}));
		menu();
		assertItems(1, 10, 5, 7, 8, 9);
		open(10, 107);
		assertItems(109, 110);
		open(109, 109);
		assertItems(13, 14);
		open(14, 0);
		open(10, 107);
		open(110, 110);
		assertItems(118, 119, 120, 121);
		open(120, 120);
		open(13, 102);
		assertEquals(Arrays.asList(SMS), host.sms);
		assertEquals(3, Cubes.RU_UA_INDEX);
		assertTrue(Settings.isDemo());
		open(17, 0);
		assertItems(1, 10, 5, 7, 8, 9);
	}

	/**
	 * A paid SMS (answered here, not by the operator's stand-in) gives dialog 100 and ends demo
	 * mode: the menu has no Buy.
	 */
	@Test
	public void paidEndsDemo() throws Exception {
		Settings.setDemo(true);
		Cubes.RU_UA_INDEX = -1;
		menu();
		host.operator = false;
		open(10, 107);
		open(109, 109);
		assertTrue(host.tapItem(13));
		ShadowSmsManager operator = shadowOf(SmsManager.getDefault());
		assertTrue(host.runUntil(() -> operator.getLastSentTextMessageParams() != null, WAIT));
		ShadowSmsManager.TextSmsParams p = operator.getLastSentTextMessageParams();
		operator.clearLastSentTextMessageParams();
		assertEquals(SMS, p.getDestinationAddress() + ": " + p.getText());
		assertEquals(0, Cubes.RU_UA_INDEX);
		p.getSentIntent().send(Activity.RESULT_OK);
		assertTrue(host.waitForDialog(100, WAIT));
		assertFalse(Settings.isDemo());
		open(17, 0);
		assertItems(1, 5, 7, 8, 9);
	}
}
