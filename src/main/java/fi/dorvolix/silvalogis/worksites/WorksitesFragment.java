/*
 * Shows, in one tab, the worksites assigned to the configured resource whose derived status
 * matches the tab's NEW, ONGOING or DONE filter. reloadWorksites builds the list from active
 * LohkoResource rows joined with their WorkSite records. It runs when the view is created and
 * again on each local sync-success or journal-update-failure broadcast. Tapping a row makes it the
 * active worksite, stops route recording when switching to a different worksite, broadcasts the
 * change with the worksite's bounding box and closes the host activity. A TabChangeListener lets
 * the fragment ask its host to show this tab.
 */
package fi.dorvolix.silvalogis.worksites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.BoundingBox;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.Map;

public class WorksitesFragment extends ListFragment {
    /**
     * Implemented by the host to switch to the tab at the given index; the index is the one
     * newInstance stores in the arguments.
     */
    public interface TabChangeListener {
        public void selectTab(int index);
    }
    private TabChangeListener tabListener;
    private WorksiteListAdapter adapter;
    /**
     * Reloads the list on either registered action; only the failure action also shows a toast.
     * That toast is long when the extra flags the app version as too old, and short with the
     * generic error otherwise.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadWorksites();
            if (intent.getAction().equals("broadcast_journal_updated_failed")) {
                if (!intent.getBooleanExtra("broadcast_sync_failed_extra_too_old_app_version", false)) {
                    String errorMessage = getString(R.string.error_while_updating_worksites);
                    Toast.makeText(WorksitesFragment.this.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WorksitesFragment.this.getContext(), "Päivitä SilvaLOGIS-sovellus käytön jatkamiseksi.", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_journal_updated_failed");
        // Paired with the unregister in onDestroy, so the receiver stays registered for as long as
        // this fragment instance exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    /**
     * The filter and tab index go into the arguments, where reloadWorksites reads them; the
     * listener is held only in a field.
     */
    public static WorksitesFragment newInstance(WorksiteStatusFilter filter, int index, TabChangeListener listener) {
        WorksitesFragment fragment = new WorksitesFragment();
        fragment.tabListener = listener;
        Bundle args = new Bundle();
        args.putSerializable("worksiteFilter", filter);
        args.putInt("tabIndex", index);
        fragment.setArguments(args);
        return fragment;
    }

    private void reloadWorksites() {
        Bundle args = getArguments();
        // Without a filter argument nothing is loaded, and the adapter keeps whatever list it
        // already has.
        if (args != null && args.containsKey("worksiteFilter")) {
            WorksiteStatusFilter filter = (WorksiteStatusFilter) args.getSerializable("worksiteFilter");
            boolean newWorksiteHasActivationStatus = false;

            int activeResourceId = AppSettings.getResourceId(getContext());

            // Only resources for the currently configured resource id are considered; the second
            // argument is passed as null.
            ArrayList<LohkoResource> lohkoResources = SyncDatabase.getInstance(getContext()).getLohkoResources(AppSettings.getResourceId(getContext()),null);

            // Check only the worksites which are in the status selected by the filter
            ArrayList<Worksite> worksites = new ArrayList<Worksite>();
            // The block-state value list is read once, then used to turn both the worksite's work
            // description and the resource's status into display text.
            Map<Double, ValueList> blockStates = SyncDatabase.getInstance(getContext()).getValueList(SyncDatabase.BlockStateColumn);
            for (LohkoResource lohkoResource : lohkoResources) {
                if (!lohkoResource.active) {
                    continue; // ignore resources that are not set active
                }

                WorkSite worksite = SyncDatabase.getInstance(getContext()).getLohko(lohkoResource.worksiteCode);

                // Worksites flagged either closed or open are left out of every tab.
                if (worksite.closed || worksite.open) {
                    continue;
                }

                // A null status counts as 0, so a resource with no status that is not done is NEW.
                // Any non-zero status, or done, makes it ONGOING, and status 50 or done then
                // overrides that with DONE. For example, status 20 gives ONGOING, status 50 gives
                // DONE, and a null status with done set gives DONE.
                int status = lohkoResource.status == null ? 0 : Integer.valueOf(lohkoResource.status);
                WorksiteStatusFilter worksiteStatus = WorksiteStatusFilter.NEW;
                if (status != 0 || lohkoResource.done) {
                    worksiteStatus = WorksiteStatusFilter.ONGOING;
                }
                if (status == 50 || lohkoResource.done) {
                    worksiteStatus = WorksiteStatusFilter.DONE;
                }
                
                // Only resources whose derived status equals this tab's filter are listed here;
                // the others appear in the sibling tabs.
                if (worksiteStatus.equals(filter)) {
                    String activationId = lohkoResource.worksiteCode;
                    // Records that this tab holds the active worksite, so the tab can be selected
                    // once the list is set.
                    if (lohkoResource.worksiteCode.equals(AppSettings.getActiveWorksiteId(getContext()))) {
                        newWorksiteHasActivationStatus = true;
                    }

                    String workStatus = null;
                    if (worksite.workDescription != null) {
                        // A code with no entry in the value list leaves the text null instead of
                        // failing.
                        ValueList valueList = blockStates.get(Double.valueOf(worksite.workDescription));
                        if (valueList != null) {
                            workStatus = valueList.selite;
                        }
                    }
                    String blockStatus = null;
                    if (lohkoResource.status != null) {
                        ValueList valueList = blockStates.get(Double.valueOf(lohkoResource.status));
                        if (valueList != null) {
                            blockStatus = valueList.selite;
                        }
                    }
                    Worksite newWorksite = new Worksite(false, activeResourceId, lohkoResource.worksiteCode, activationId,
                            worksite.tPiste, worksite.vSeli, worksite.printed, workStatus, blockStatus);
                    // Entries the Worksite class considers equal are added only once.
                    if (!worksites.contains(newWorksite)) {
                        worksites.add(newWorksite);
                    }
                }
            }

            // Replaces the adapter's data, then notifies so the ListView redraws with the new
            // rows.
            adapter.setWorksites(worksites);
            adapter.notifyDataSetChanged();

            // Select this tab if it holds the active worksite, or if no worksite is active and this tab has worksites
            if ((newWorksiteHasActivationStatus || (AppSettings.getActiveWorksiteId(getContext()) == null && worksites.isEmpty() == false))
                    && tabListener != null) {
                tabListener.selectTab(getArguments().getInt("tabIndex"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final ArrayList<Worksite> worksites = new ArrayList<Worksite>();
        // The adapter must exist before reloadWorksites runs, because reloading writes into it.
        adapter = new WorksiteListAdapter((WorksitesActivity)getActivity(), worksites);
        setListAdapter(adapter);
        reloadWorksites();
        return super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row is read from the adapter's current list, so the position matches the list
        // reloadWorksites last set.
        String worksiteId = ((Worksite) adapter.getWorksites().get(position)).getWorksiteId();
        // Recording stops only when switching to a different worksite while a recorded route id is
        // stored; picking the already active worksite leaves it running.
        if (!worksiteId.equals(AppSettings.getActiveWorksiteId(getContext())) &&
                CorePreferences.getRecordedRouteLocalId(getContext()) != null) {
            RouteRecorder.getInstance().stopRecording(getContext());
            Toast.makeText(getContext(), R.string.machine_route_recording_stopped, Toast.LENGTH_LONG).show();
        }
        // Stored before the broadcast is sent, so the saved active id already names the new
        // worksite when the broadcast goes out.
        AppSettings.setActiveWorksiteId(getContext(), worksiteId);
        BoundingBox bb = null;
        WorkSite worksite = SyncDatabase.getInstance(getContext()).getLohko(worksiteId);
        // An id with no WorkSite record means the broadcast goes out without a bounding-box extra.
        if (worksite != null) {
            bb = worksite.getBoundingBox(getContext());
        }
        // Broadcast the changed worksite together with its bounding box
        Intent mapIntent = new Intent("broadcast_work_site_changed");
        if (bb != null) {
            mapIntent.putExtra("worksite_boundingbox", (Parcelable) bb);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(mapIntent);

        // Closes the host activity once the selection is stored and announced.
        getActivity().finish();
    }

    /**
     * The three tab categories; each is stored as a Serializable argument and compared with equals
     * in reloadWorksites.
     */
    public enum WorksiteStatusFilter {
        NEW,
        ONGOING,
        DONE;
    }
}
