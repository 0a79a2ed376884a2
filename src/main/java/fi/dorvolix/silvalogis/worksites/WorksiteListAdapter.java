/*
 * Supplies rows for a worksite list in three kinds: a placeholder when the list is empty, section
 * headers, and worksite rows. A worksite row has a radio button marking the active worksite stored
 * in AppSettings, an info button that opens WorksiteInfoActivity, a driving-ban note and a
 * status/phase line. getCount and getView read the worksites field, which setWorksites replaces.
 */
package fi.dorvolix.silvalogis.worksites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;

public class WorksiteListAdapter extends ArrayAdapter<Worksite> {
	private LayoutInflater inflater;
	private WorksitesActivity activity;
	private ArrayList<Worksite> worksites;
	private int selectedIndex = 0;

	public WorksiteListAdapter(WorksitesActivity activity,  ArrayList<Worksite> worksites) {
		super(activity, 0, worksites);

		this.activity = activity;
		this.worksites = worksites;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Reports one row for an empty list so that getView returns the no-worksites placeholder
		// at position 0.
		return worksites.isEmpty() ? 1 : worksites.size();
	}

	public void setWorksites(ArrayList<Worksite> worksites) {
		this.worksites = worksites;
	}

	public ArrayList<Worksite> getWorksites() {
		return worksites;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = convertView;

		// When the list is empty the only position asked for is 0, and it always gets the
		// placeholder layout.
		if(worksites.isEmpty()) {
			view = inflater.inflate(R.layout.worksite_list_item_no_worksites_found, null);

		} else {
			final Worksite worksite = worksites.get(position);

			if (worksite != null) {
				// Header rows get their click listeners cleared and long click disabled.
				if(worksite.isSection()) {
					// Section view
					view = inflater.inflate(R.layout.worksite_list_item_section, null);
					view.setOnClickListener(null);
					view.setOnLongClickListener(null);
					view.setLongClickable(false);
					TextView label = (TextView)view.findViewById(R.id.list_item_section_text);
					label.setText(worksite.getTitle());
				} else {
					// Normal row with actual content
					view = inflater.inflate(R.layout.list_item_worksite, null);
					TextView text1 = (TextView) view.findViewById(android.R.id.text1);
					RadioButton radioButton = (RadioButton)view.findViewById(R.id.radioButton);
					View calendarIcon = view.findViewById(R.id.worksite_info_button);
					TextView drivingBanText = (TextView)view.findViewById(R.id.worksite_driving_ban_text);
					TextView statusText = (TextView)view.findViewById(R.id.worksite_status_text);
					drivingBanText.setVisibility(View.GONE);

					// The active worksite's row is also checked in the parent, so parent is
					// expected to be a ListView; the cast fails otherwise.
					if (worksite.getWorksiteId().equals(AppSettings.getActiveWorksiteId(activity))) {
						((ListView)parent).setItemChecked(position, true);
						radioButton.setChecked(true);
					} else {
						radioButton.setChecked(false);
					}
					// The radio button only reflects the active state and takes no clicks itself.
					radioButton.setClickable(false);

					calendarIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							WorksiteInfoActivity.start(getContext(), worksite.getWorksiteId());
						}
					});

					if (text1 != null) {
						text1.setText(worksite.getTitle() + " " + worksite.getSubtitle());
					}

					// The driving-ban note appears only for the special machine type and only when
					// the worksite has the ban flag.
					if (AppSettings.isSpecialMachineType(getContext()) && worksite.isDrivingBan()) {
						drivingBanText.setVisibility(View.VISIBLE);
					} else {
						drivingBanText.setVisibility(View.GONE);
					}

					// Joins whichever of status and phase are non-null, e.g. "Status: A, Työvaihe:
					// B". When both are null the line is hidden.
					String statusDescription = null;
					if (worksite.getStatus() != null) {
						statusDescription = "Status: " + worksite.getStatus();
					}
					if (worksite.getPhase() != null) {
						if (statusDescription != null) {
							statusDescription += ", " + "Työvaihe: " + worksite.getPhase();
						} else {
							statusDescription = "Työvaihe: " + worksite.getPhase();
						}
					}
					if (statusDescription != null) {
						statusText.setText(statusDescription);
						statusText.setVisibility(View.VISIBLE);
					} else {
						statusText.setVisibility(View.GONE);
					}
				}
			}
		}
		return view;
	}
}
