/*
 * Detail screen for one worksite, opened through start with its id as the "worksite_id" extra.
 * onCreate restores a pending phone number, registers for the local "broadcast_sync_succeeded"
 * broadcast and calls showWorksite. showWorksite reads the worksite, its owner, its contact
 * resource and its storages from SyncDatabase and fills the layout, and it runs again after each
 * successful sync. Phone-number spans and the route button only open a confirm dialog. The
 * positive answer comes back through onPositiveClick, which uses the selectedPhoneNumber or
 * worksiteCenter stored before the dialog opened.
 */
package fi.dorvolix.silvalogis.worksites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.ForestOwner;
import com.melletor.karttaselaincore.database.sync.ResourceDetails;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorksiteInfoActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

	/**
	 * Center of the worksite's bounding box, set by showWorksite only when a box exists, and read
	 * when the route confirmation is accepted.
	 */
	private LatLng worksiteCenter;
	private String worksiteId;
	/**
	 * Number picked from a clickable span. It is kept between the click and the dialog answer,
	 * survives recreation through the saved state, and is cleared after dialing.
	 */
	private String selectedPhoneNumber;
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Saved so that a phone dialog still open when the activity is recreated dials the same
		// number.
		outState.putString("selectedPhoneNumber", selectedPhoneNumber);
		super.onSaveInstanceState(outState);
	}

	public static void start(Context context, String worksiteId) {
		// While the initial sync hasn't finished, only a message dialog is shown and the activity
		// is not started.
		if (!CorePreferences.isInitialSyncDone(context)) {
			DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_database_loading));
			return;
		}
		Intent intent = new Intent(context, WorksiteInfoActivity.class);
		intent.putExtra("worksite_id", worksiteId);
		context.startActivity(intent);
	}

	/**
	 * Redraws the screen after every successful sync so newly synced data replaces what is shown;
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast_sync_succeeded")) {
				showWorksite();
			}
		}
	};

	/**
	 * Returns the start index of the first match of the regex reg, or -1 when nothing matches; the
	 * pattern is compiled on every call. Example: "040 123" with "\\d" gives 0.
	 */
	public static int indexOfMatch(String string, String reg) {
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(string);
		if(matcher.find()) {
			return matcher.start();
		}
		return -1;
	}

	/**
	 * Walks through every match and keeps the start of the last one, or returns -1 when there is
	 * none. Example: "p. 040 1" with "\\d" gives 7, the position of the final digit.
	 */
	public static int lastIndexOfMatch(String s, String substring) {
		final Matcher matcher = Pattern.compile(substring).matcher(s);
		int lastIndex = -1;
		while (matcher.find()) {
			lastIndex = matcher.start();
		}
		return lastIndex;
	}

	/**
	 * Fills the whole layout from the database; a null or unknown id shows only the no-worksite
	 * label. Because the method reruns after each sync, every optional block is set visible or
	 * gone explicitly in both branches rather than relying on the layout's initial state.
	 */
	private void showWorksite() {
		WorkSite worksite = null;
		if (worksiteId != null) {
			worksite = SyncDatabase.getInstance(this).getLohko(worksiteId);
		}
		final LinearLayout worksiteContent = (LinearLayout)findViewById(R.id.worksite_info_content);
		final TextView noWorksiteLabel = (TextView)findViewById(R.id.no_worksite_label);
		if (worksite != null) {
			// Owner record looked up by the worksite's storageCode; it is read only in the
			// contact-details branch below.
			ForestOwner forestOwner = SyncDatabase.getInstance(this).getWorksite(worksite.storageCode);
			noWorksiteLabel.setVisibility(View.GONE);
			worksiteContent.setVisibility(View.VISIBLE);
			BoundingBox bbox = worksite.getBoundingBox(this);
			Button routeButton = (Button)findViewById(R.id.button_route);
			if (bbox != null) {
				worksiteCenter = bbox.getCenter();
				// The click only opens the confirm dialog tagged "route_confirm"; navigation
				// starts in onPositiveClick.
				routeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialogFragment.showDialog(getSupportFragmentManager(), "route_confirm", null, null, "Avataan ohjeellinen reititys työmaalle.", "Jatka", "Peruuta");
					}
				});
				routeButton.setVisibility(View.VISIBLE);
			} else {
				// If worksite does not have a geometry, routing does not work.
				// So hide the routing button.
				routeButton.setVisibility(View.GONE);
			}
			((Button)findViewById(R.id.button_summary)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WorksiteSummaryActivity.start(WorksiteInfoActivity.this, worksiteId);
				}
			});
			((TextView)findViewById(R.id.worksite_id)).setText(worksite.worksiteCode);
			TextView workNoteTitle = (TextView)findViewById(R.id.worksite_harvester_info_title);
			TextView workNote = (TextView)findViewById(R.id.worksite_harvester_info);
			// Each optional text block and its title are shown only when the value is non-empty,
			// otherwise both are hidden.
			if (!TextUtils.isEmpty(worksite.workNote)) {
				workNoteTitle.setVisibility(View.VISIBLE);
				workNote.setVisibility(View.VISIBLE);
				workNote.setText(worksite.workNote);
			} else {
				workNoteTitle.setVisibility(View.GONE);
				workNote.setVisibility(View.GONE);
			}
			TextView workStateTitle = (TextView)findViewById(R.id.worksite_forwarder_info_title);
			TextView workState = (TextView)findViewById(R.id.worksite_forwarder_info);
			if (!TextUtils.isEmpty(worksite.workState)) {
				workStateTitle.setVisibility(View.VISIBLE);
				workState.setVisibility(View.VISIBLE);
				workState.setText(worksite.workState);
			} else {
				workStateTitle.setVisibility(View.GONE);
				workState.setVisibility(View.GONE);
			}
			TextView workNumberTitle = (TextView)findViewById(R.id.worksite_truck_info_title);
			TextView workNumber = (TextView)findViewById(R.id.worksite_truck_info);
			if (!TextUtils.isEmpty(worksite.workNumber)) {
				workNumberTitle.setVisibility(View.VISIBLE);
				workNumber.setVisibility(View.VISIBLE);
				workNumber.setText(worksite.workNumber);
			} else {
				workNumberTitle.setVisibility(View.GONE);
				workNumber.setVisibility(View.GONE);
			}
			TextView forestOwnerContactDetailsLabel = (TextView)findViewById(R.id.forest_owner_contact_details_label);
			TextView forestOwnerContactDetails = (TextView)findViewById(R.id.forest_owner_contact_details);
			// Owner details appear only when tPiste is non-empty. vSeli and the two-part name are
			// appended on their own lines when present. Otherwise the label, the text and all
			// three phone rows are hidden together.
			if (!TextUtils.isEmpty(worksite.tPiste)) {
				forestOwnerContactDetailsLabel.setVisibility(View.VISIBLE);
				forestOwnerContactDetails.setVisibility(View.VISIBLE);
				String text = worksite.tPiste;
				if (!TextUtils.isEmpty(worksite.vSeli)) {
					text = text + "\n" + worksite.vSeli;
				}
				// The name is added only when both parts are non-empty, so a half name is never
				// shown.
				if (!TextUtils.isEmpty(forestOwner.nimi1A) && !TextUtils.isEmpty(forestOwner.nimi1B)) {
					text = text + "\n" + forestOwner.nimi1A + " " + forestOwner.nimi1B;
				}
				forestOwnerContactDetails.setText(text);
				linkPhoneNumbers((TextView)findViewById(R.id.forest_owner_contact_details_phone_number_home), "Puh koti: ", forestOwner.puhKoti);
				linkPhoneNumbers((TextView)findViewById(R.id.forest_owner_contact_details_phone_number_work), "Puh työ: ", forestOwner.puhTyo);
				linkPhoneNumbers((TextView)findViewById(R.id.forest_owner_contact_details_phone_number_travel), "Puh matka: ", forestOwner.puhMatka);
			} else {
				forestOwnerContactDetailsLabel.setVisibility(View.GONE);
				forestOwnerContactDetails.setVisibility(View.GONE);
				findViewById(R.id.forest_owner_contact_details_phone_number_home).setVisibility(View.GONE);
				findViewById(R.id.forest_owner_contact_details_phone_number_work).setVisibility(View.GONE);
				findViewById(R.id.forest_owner_contact_details_phone_number_travel).setVisibility(View.GONE);
			}
			TextView mhyContactDetailsLabel = (TextView)findViewById(R.id.mhy_contact_details_label);
			TextView mhyContactDetails = (TextView)findViewById(R.id.mhy_contact_details);
			TextView mhyContactDetailsEmail = (TextView)findViewById(R.id.mhy_contact_details_email);

			// Both start as "-", so the contact block shows a dash when getContact finds no record
			// for ownerCode. In that case the phone rows are not touched.
			String mhyContactDetailsText = "-";
			Spanned mhyContactDetailsEmailText = Html.fromHtml("-");
			ResourceDetails rd = SyncDatabase.getInstance(this).getContact(worksite.ownerCode);
			if (rd != null) {
				mhyContactDetailsText = rd.code + " " + rd.name;
				// The record's type and unit fields are passed as the phone-number strings for the
				// mobile and office rows.
				linkPhoneNumbers((TextView)findViewById(R.id.mhy_contact_details_phone_number_mobile), "Puh matka: ", rd.type);
				linkPhoneNumbers((TextView)findViewById(R.id.mhy_contact_details_phone_number_office), "Puh toimisto: ", rd.unit);
				if (!TextUtils.isEmpty(rd.info)) {
					// The info field becomes a mailto link; LinkMovementMethod is what makes the
					// link respond to taps.
					mhyContactDetailsEmailText = Html.fromHtml("<a href=\"mailto:" + rd.info + "\">" + rd.info + "</a>");
					mhyContactDetailsEmail.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}

			if (!TextUtils.isEmpty(mhyContactDetailsText)) {
				mhyContactDetailsLabel.setVisibility(View.VISIBLE);
				mhyContactDetails.setVisibility(View.VISIBLE);
				mhyContactDetailsEmail.setVisibility(View.VISIBLE);
				mhyContactDetails.setText(mhyContactDetailsText);
				mhyContactDetailsEmail.setText(mhyContactDetailsEmailText);
			} else {
				mhyContactDetailsLabel.setVisibility(View.GONE);
				mhyContactDetails.setVisibility(View.GONE);
				mhyContactDetailsEmail.setVisibility(View.GONE);
				findViewById(R.id.mhy_contact_details_phone_number_mobile).setVisibility(View.GONE);
				findViewById(R.id.mhy_contact_details_phone_number_office).setVisibility(View.GONE);
			}
			// Storages are looked up by worksiteCode. The container is cleared first so that a
			// rerun after sync does not append duplicate rows.
			List<Delivery> storages = SyncDatabase.getInstance(this).getStorages(worksite.worksiteCode);
			LinearLayout storagesList = (LinearLayout)findViewById(R.id.worksite_storages_list);
			storagesList.removeAllViews();
			for (Delivery storage:storages) {
				LinearLayout storageItem = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.worksite_info_view_storage_item, null);
				TextView storageName = (TextView)storageItem.findViewById(R.id.storage_name);
				if (!TextUtils.isEmpty(storage.vSeli)) {
					// The name shows the code, followed by vSeli in parentheses when vSeli is
					// non-empty.
					storageName.setText("Varasto " + storage.vKoodi + " (" + storage.vSeli + ")");
				} else {
					storageName.setText("Varasto " + storage.vKoodi);
				}
				TextView storageInfo = (TextView)storageItem.findViewById(R.id.storage_info);
				// The info text collects vMemo and the labels for kulkalu and varlaatu, one per
				// line. A newline is inserted only when text already has content, so there is
				// never a leading blank line.
				String text = "";
				if (storage.vMemo != null) {
					text = text + storage.vMemo;
				}
				if (storage.kulkalu != null) {
					if (storage.kulkalu.equals("0")) {
						if (text.length() > 0) text = text + "\n";
						text = text + "Nuppi";
					} else if (storage.kulkalu.equals("")) {
						if (text.length() > 0) text = text + "\n";
						text = text + "Lyhyt yhdistelmä";
					} else if (storage.kulkalu.equals(3)) {
						if (text.length() > 0) text = text + "\n";
						text = text + "Pitkä yhdistelmä";
					}
				}
				if (storage.varlaatu != null) {
					if (storage.varlaatu.equals(1)) {
						if (text.length() > 0) text = text + "\n";
						text = text + "Läpiajo";
					} else if (storage.varlaatu.equals(2)) {
						if (text.length() > 0) text = text + "\n";
						text = text + "Peruutuspisto";
					}
				}
				// A fixed fallback text is shown when no part contributed anything.
				if (!TextUtils.isEmpty(text)) {
					storageInfo.setText(text);
				} else {
					storageInfo.setText("Ei lisätietoja");
				}
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes pixels: 10 above and 5 below each storage row.
				layoutParams.setMargins(0, 10, 0, 5);
				storagesList.addView(storageItem, layoutParams);
			}
		} else {
			noWorksiteLabel.setVisibility(View.VISIBLE);
			worksiteContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows prefix plus the raw phoneNumbers string and makes each number clickable; several
	 * numbers are separated by "/". Each part's span runs from its first to its last digit,
	 * shifted by the lengths of the earlier parts plus one per slash. Parts without digits get no
	 * span, and empty input hides the view.
	 */
	private void linkPhoneNumbers(TextView tv, String prefix, String phoneNumbers) {
		if (!TextUtils.isEmpty(phoneNumbers)) {
			tv.setVisibility(View.VISIBLE);
			List<Integer> indexStartArray = new ArrayList<Integer>();
			List<Integer> indexEndArray = new ArrayList<Integer>();
			final List<String> activeNumbers = new ArrayList<String>();
			String[] numbers = phoneNumbers.split("/");
			// Position of the current number within the whole phone number string
			int offset = 0;
			for (String number:numbers) {
				int indexStart = indexOfMatch(number, "\\d");
				int indexEnd = lastIndexOfMatch(number, "\\d");
				if (indexStart != -1 && indexEnd != -1) {
					int spanStart = offset + indexStart;
					indexStartArray.add(spanStart);
					// Example: "040 12/ 050 3" gives the span 0 to 6 for "040 12". Then offset
					// becomes 7, and " 050 3" has digits at 1 and 5, giving 8 to 8+5-1+1=13.
					indexEndArray.add(spanStart + indexEnd - indexStart + 1);
					// Only the digits are kept for dialing, so "040 12" becomes "04012".
					String activePhoneNumber = number.replaceAll("\\D+","");
					activeNumbers.add(activePhoneNumber);
				}
				offset += number.length() + 1;
			}

			String text = prefix + phoneNumbers;
			Spannable spanText = Spannable.Factory.getInstance().newSpannable(text);

			if (indexStartArray.size() > 0) {
				for (int j = 0; j < indexStartArray.size(); j++) {
					// j is copied to a final local so that each span's listener reads its own
					// entry in activeNumbers.
					final int index = j;
					spanText.setSpan(new ClickableSpan() {
										 @Override
										 public void onClick(View widget) {
											 // The number is stored first because the dialog's
											 // answer arrives later in onPositiveClick, which
											 // reads this field.
											 selectedPhoneNumber = activeNumbers.get(index);
											 AlertDialogFragment.showDialog(getSupportFragmentManager(), "phone_confirm", null, null, "Kopioidaan metsänomistajan numero " + selectedPhoneNumber + " puhelimen valintanäyttöön.", "Jatka", "Peruuta");
										 }
									 },
							indexStartArray.get(j)+ prefix.length(),
							indexEndArray.get(j)+ prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			tv.setText(spanText);
			// Without LinkMovementMethod, taps on the ClickableSpans are not delivered.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			tv.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restores a number picked before recreation so that a still-open dialog can use it.
			selectedPhoneNumber = savedInstanceState.getString("selectedPhoneNumber");
		}

		setContentView(R.layout.activity_worksite_info);

		setTitle("Työmaan tiedot");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast_sync_succeeded");
		// Registered before the first showWorksite call, so a sync that finishes afterwards still
		// redraws the screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);

		worksiteId = getIntent().getStringExtra("worksite_id");
		showWorksite();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow simply closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPositiveClick(String id, String message, final String extra) {
		if (id.equals("phone_confirm")) {
			// ACTION_DIAL only fills the dialer and does not place the call, so the user confirms
			// there.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + selectedPhoneNumber));
			startActivity(callIntent);
			selectedPhoneNumber = null;
		} else if (id.equals("route_confirm")) {
			// Sends the worksite center as the destination of a maps URL through a view intent;
			// the system picks which app handles it.
			Uri routeUri = Uri.parse("http://maps.google.com/maps?daddr=" + worksiteCenter.getLatitude() + "," + worksiteCenter.getLongitude());
			Intent routeIntent = new Intent(Intent.ACTION_VIEW, routeUri);
			startActivity(routeIntent);
		}
	}

	@Override
	public void onNeutralClick(String id, String message, String extra) {
		// Unused
	}

	@Override
	public void onNegativeClick(String id, String message) {
		// Unused
	}

	@Override
	public void onCancel2(String id, String message) {
		// Unused
	}
}
