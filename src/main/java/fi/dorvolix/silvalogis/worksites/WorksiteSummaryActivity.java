/*
 * Summary screen listing the distinct transports of one worksite. onCreate loads the worksite by
 * its "worksite_id" extra and calls loadStyle on each of its shapes. It keeps the first transport
 * for each weight, sorts them by weight and hands them to WorksiteSummaryAdapter. Without an id it
 * shows an info dialog instead. All dialog callbacks do nothing.
 */
package fi.dorvolix.silvalogis.worksites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.Transport;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows a worksite summary view.
 */
public class WorksiteSummaryActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {
	private WorksiteSummaryAdapter adapter;

	public static void start(Context context, String worksiteId) {
		Intent intent = new Intent(context, WorksiteSummaryActivity.class);
		intent.putExtra("worksite_id", worksiteId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worksite_summary);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		final String worksiteId = getIntent().getStringExtra("worksite_id");

		ArrayList<Transport> summaryData = new ArrayList<Transport>();
		// Holds the weight strings already taken, so a later transport whose weight has the same
		// string form is skipped.
		ArrayList<String> transportIds = new ArrayList<String>();
		if (worksiteId != null) {
			for (MapFeature feature : SyncDatabase.getInstance(this).getLohko(worksiteId).getShapes(this)) {
				final Transport transport = feature.loadStyle(this);
				// Shapes with no transport or no weight are left out of the summary.
				if (transport != null && transport.weight != null) {
					if (!transportIds.contains(transport.weight.toString())) {
						summaryData.add(transport);
						transportIds.add(transport.weight.toString());
					}
				}
			}
			setTitle(getString(R.string.title_activity_summary_with_id, worksiteId));
			try {
				// Sorts ascending by weight. If comparing throws, the exception is printed and the
				// list is shown in whatever order it then has.
				Collections.sort(summaryData, new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareTransports((Transport) o1, (Transport) o2);
					}
					public int compareTransports(Transport t1, Transport t2) {
						return t1.weight.compareTo(t2.weight);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter = new WorksiteSummaryAdapter(this, summaryData);
			ListView lv = (ListView)findViewById(R.id.summaryDataContainer);
			lv.setAdapter(adapter);
		} else {
			// Tagged "dialog_info"; onPositiveClick ignores every tag, so the screen stays open
			// behind the dialog.
			AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info", getString(R.string.invalid_worksite_text), getString(R.string.back), null);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onPositiveClick(String id, String message, String extraParams) {
		// Unused
	}

	@Override
	public void onNeutralClick(String id, String message, String extraParams) {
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
