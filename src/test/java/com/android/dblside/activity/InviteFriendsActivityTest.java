/*
 * Robolectric tests of InviteFriendsActivity's SMS invite. The Contacts provider, registered under
 * the contacts authority, answers both the contact lookup and the phone query. pickContact plays
 * the contact picker's result, and ShadowSmsManager records the outgoing text. The tests then fire
 * the message's sent and delivery PendingIntents with result codes to check the toasts and the
 * spinner.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import com.android.dblside.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Inviting a phone contact by SMS: the contact pick, the message to its number, and the send results. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {
	/** The device's contacts: contact 7 has one number, contact 8 none. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The phone query takes the contact id from the first selection argument. Only "7"
			// gets a row, so contact 8 yields an empty cursor. Any other uri returns one row whose
			// id is the uri's last path segment.
			if (uri.equals(Phone.CONTENT_URI)) {
				MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER});
				if ("7".equals(args[0])) {
					phones.addRow(new Object[] {"138 0013 8000"});
				}
				return phones;
			}
			MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
			contact.addRow(new Object[] {uri.getLastPathSegment()});
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private InviteFriendsActivity invite;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Clearing the last recorded message lets a null result after picking contact 8 mean that
		// nothing was sent in this test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
	}

	private ShadowSmsManager.TextSmsParams pickContact(int id) {
		// The address-book entry is tapped by its string resource through
		// SettingsActivityTest.click.
		SettingsActivityTest.click(invite, R.string.invite_addressbook);
		Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id))));
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	@Test
	public void smsInvitationIsSentAndDelivered() throws Exception {
		ShadowSmsManager.TextSmsParams sms = pickContact(7);
		// The contact's number "138 0013 8000" arrives with its spaces removed.
		assertEquals("13800138000", sms.getDestinationAddress());
		assertTrue(sms.getText().contains("http://www.home.example"));
		assertTrue(invite.spinnerIsShow());

		// Sending the PendingIntent with a result code and then idling delivers the broadcast to
		// the activity's receiver, which shows the toast and hides the spinner.
		sms.getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("短信发送成功", ShadowToast.getTextOfLatestToast());
		assertFalse(invite.spinnerIsShow());

		sms.getDeliveryIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("对方接收成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSmsToastsFailure() throws Exception {
		pickContact(7).getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertFalse(invite.spinnerIsShow());
	}

	@Test
	public void contactWithoutNumberSendsNothing() {
		assertNull(pickContact(8));
		assertFalse(invite.spinnerIsShow());
	}
}
