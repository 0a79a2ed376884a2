/*
 * Shows a dialog that lists storage amounts lying inside a small square of map around a storage's
 * worksite, grouped under worksite header rows, and lets the user tick each storage's
 * transport-done state and save it. showAtLocation builds the square and passes it in the fragment
 * arguments. onCreateDialog builds the AlertDialog and starts a background load, which runs again
 * on resume, after saving and when a journal-updated broadcast arrives. StorageLoadTask queries
 * the database off the main thread and hands the results to a callback that rebuilds the adapter.
 * Unsaved ticks live in modifiedStorages, which the adapter, the save button and saveChanges
 * share; they survive recreation through the saved state and are pruned against the current list
 * after each load.
 */
package fi.dorvolix.silvalogis.storages;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.ConsignmentContract;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.vividsolutions.jts.geom.Coordinate;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.truck_transportations.TruckTransportationsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Expects the arguments that showAtLocation sets, because onCreateDialog reads the search area
 * from them.
 */
public class StorageAtLocationDialog extends DialogFragment {
  private static final String TAG = "b";
  private View header;
  private ProgressBar progressBar;
  private ListView storageList;
  /**
   * Closed ring of five coordinates read from the arguments in onCreateDialog and passed unchanged
   * to every load.
   */
  private ArrayList<Coordinate> searchArea;
  /**
   * Maps a listed storage to the transport-done value the user picked. setStorageChecked keeps an
   * entry only while it differs from the storage's stored transportationDone, so an empty map
   * means nothing to save.
   */
  private HashMap<StorageAmountsSearchResult, Boolean> modifiedStorages = new HashMap<>();
  /**
   * Replaced on every load; pruneModified compares the pending keys against its rows.
   */
  private StorageListAdapter<ListRow> adapter;
  /**
   * Assigned only in the on-show listener, because the neutral button that updateSaveButton needs
   * exists only once the dialog is shown.
   */
  private AlertDialog dialog;

  /**
   * Argument keys shared by showAtLocation and onCreateDialog.
   */
  private static String ARG_PVT = "pvt";
  private static String ARG_VKOODI = "vkoodi";
  private static String ARG_BBOX = "bbox";

  public static void showAtLocation(FragmentManager fragmentManager,
                                    MapView map,
                                    String pvt,
                                    String vkoodi) {
    // The class name doubles as the fragment tag, so if an instance is already registered the call
    // does nothing and no second dialog opens.
    if (fragmentManager.findFragmentByTag(StorageAtLocationDialog.class.getSimpleName()) == null) {
      StorageAtLocationDialog dialog = new StorageAtLocationDialog();

      Bundle args = new Bundle();
      args.putString(ARG_PVT, pvt);
      args.putString(ARG_VKOODI, vkoodi);

      SyncDatabase db = SyncDatabase.getInstance(map.getContext());
      // The worksite geometry is cast to a JTS point whose x is used as longitude and y as
      // latitude below.
      com.vividsolutions.jts.geom.Point p = (com.vividsolutions.jts.geom.Point) db.getWorksiteGeometryForStorage(pvt, vkoodi).getGeometry();



      // Converted to screen pixels so that the square can be sized in pixels, not in degrees.
      PointF pointF = map.getProjection().toPixels(new LatLng(p.getCoordinate().y, p.getCoordinate().x), null);

      // Search area is a square around the tapped point, sized by the tap selection area
      Float tapAreaRadius = map.getContext().getResources().getDimension(R.dimen.map_tap_selection_area);
      // Screen y grows downward, so the top-left corner has the larger latitude; that is why maxY
      // comes from tl and minY from br. For a point at pixel (200, 300) and a radius of 24, the
      // corners are (176, 276) and (224, 324).
      ILatLng tl = map.getProjection().fromPixels(pointF.x - tapAreaRadius, pointF.y - tapAreaRadius);
      ILatLng br = map.getProjection().fromPixels(pointF.x + tapAreaRadius, pointF.y + tapAreaRadius);

      double minX = tl.getLongitude();
      double maxX = br.getLongitude();
      double minY = br.getLatitude();
      double maxY = tl.getLatitude();

      // Four corners counter-clockwise from (minX, minY), with the first repeated at the end to
      // close the ring.
      ArrayList<Coordinate> bbox = new ArrayList<>();
      bbox.add(new Coordinate(minX,minY));
      bbox.add(new Coordinate(maxX,minY));
      bbox.add(new Coordinate(maxX,maxY));
      bbox.add(new Coordinate(minX,maxY));
      bbox.add(new Coordinate(minX,minY));

      args.putSerializable(ARG_BBOX, bbox);

      dialog.setArguments(args);

      dialog.show(fragmentManager, StorageAtLocationDialog.class.getSimpleName());
    }
  }

  /**
   * Dismisses whichever instance is registered under the shared tag; does nothing when none is.
   */
  public static void closeDialog(FragmentManager fragmentManager) {
    DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(StorageAtLocationDialog.class.getSimpleName());
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Refreshes the list each time the fragment resumes, for example after returning from an
   * activity opened from a row.
   */
  @Override public void onResume() {
    super.onResume();
    reloadStorages(getView());
  }

  /**
   * Pending ticks are stored under "modifiedReceipts"; onCreateDialog restores them under the same
   * key, so both places must agree.
   */
  @Override public void onSaveInstanceState(Bundle bundle) {
    bundle.putSerializable("modifiedReceipts", modifiedStorages);
    super.onSaveInstanceState(bundle);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    searchArea = (ArrayList<Coordinate>) getArguments().getSerializable(ARG_BBOX);

    if (savedInstanceState != null) {
      // Restores unsaved ticks after recreation, replacing the empty map created with the field.
      modifiedStorages = (HashMap<StorageAmountsSearchResult, Boolean>) savedInstanceState.getSerializable("modifiedReceipts");
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);

    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Custom title
    View title = layoutInflater.inflate(R.layout.marker_dialog_custom_title, null);
    ((TextView) title.findViewById(R.id.marker_dialog_title_text)).setText(R.string.title_storages_at_location);

    // The shared title layout is used with only its title text visible.
    title.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE);
    title.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);

    builder.setCustomTitle(title);

    View dialogLayout = layoutInflater.inflate(R.layout.fragment_storage_preview, null);
    storageList = (ListView) dialogLayout.findViewById(R.id.storage_preview_list);
    storageList.setFocusable(false);
    progressBar = (ProgressBar) dialogLayout.findViewById(R.id.loading_preview_progress);
    header = dialogLayout.findViewById(R.id.header);

    builder.setView(dialogLayout);

    builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // No listener is given here. updateSaveButton attaches a View click listener directly to the
    // shown button, which replaces AlertDialog's handling, so pressing save runs saveChanges and
    // the dialog stays open.
    builder.setNeutralButton(R.string.save, null);

    // The first load starts before the dialog exists; its callback fills the list later, and only
    // if the fragment is still added.
    reloadStorages(dialogLayout);

    storageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows have a null storage, so only storage rows open the transportation activity.
        StorageAtLocationDialog.ListRow r = (StorageAtLocationDialog.ListRow) parent.getAdapter().getItem(position);
        if (r.storage != null) {
          StorageTransportationActivity.launch2(getActivity(), r.storage.PVT, r.storage.VKoodi);
        }
      }
    });

    // Registered here and unregistered in onDestroyView; each journal update triggers a reload.
    IntentFilter filter = new IntentFilter();
    filter.addAction("broadcast_journal_updated_succeeded");
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(journalReceiver, filter);
    final AlertDialog alertDialog = builder.create();
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override public void onShow(DialogInterface dialog) {
        // Captures the created dialog so that updateSaveButton can reach its buttons from now on.
        StorageAtLocationDialog.this.dialog = alertDialog;
        updateSaveButton();
      }
    });
    return alertDialog;
  }

  /**
   * Hides save while nothing is pending; otherwise shows it and wires it to saveChanges. It runs
   * after every tick, load and save, so the button tracks the map.
   */
  private void updateSaveButton() {
    final Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    if (modifiedStorages.isEmpty()) {
      button.setVisibility(View.GONE);
    }
    else {
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          saveChanges();
        }
      });
    }
  }

  /**
   * Drops pending entries for storages no longer listed. For each remaining storage it fetches
   * every harvest record matching its PVT, TSop, TKoodi and VKoodi and rewrites their
   * transportations with the chosen value.
   */
  public void saveChanges() {
    pruneModified();
    for (StorageAmountsSearchResult storage : modifiedStorages.keySet()) {
      Boolean transportDone = modifiedStorages.get(storage);
      if (transportDone != null) {
        ArrayList<HarvestRecord> related = SyncDatabase.getInstance(getContext()).getStorageAmounts(
                storage.PVT, storage.TSop, storage.TKoodi, storage.VKoodi, null);
        updateTransportations(related, transportDone);
      }
    }
    // Cleared before the reload so that the rebuilt rows show the saved database state, not the
    // old pending values.
    modifiedStorages.clear();
    updateSaveButton();
    reloadStorages(getView());
    // Tells local receivers of "storages_updated" that storage data has changed.
    Intent intent = new Intent("storages_updated");
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();

    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(journalReceiver);
  }

  private BroadcastReceiver journalReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Repeats the filter's single action as a guard.
      if (intent.getAction().equals("broadcast_journal_updated_succeeded")) {
        reloadStorages(getView());
      }
    }
  };

  /**
   * Starts a fresh StorageLoadTask. Its callback runs on the main thread and is skipped if the
   * fragment has been detached meanwhile, since the views and context would no longer be usable.
   */
  private void reloadStorages(final View dialogLayout) {
    StorageLoadTask loadTask = new StorageLoadTask(getContext(), searchArea, new StorageLoadTask.OnStoragesLoadedListener() {
      @Override public void onStoragesLoaded(ArrayList<StorageAmountsSearchResult> searchResults) {
        if (isAdded()) {
          progressBar.setVisibility(View.GONE);
          ArrayList<ListRow> items = new ArrayList<>();
          // A header row is added the first time each PVT appears, before that storage's own row.
          // Results with PVT A, A, B give header A, A1, A2, header B, B1.
          Set<String> ptls = new HashSet<>();
          for ( StorageAmountsSearchResult item : searchResults ) {
            if ( !ptls.contains(item.PVT)) {
              ptls.add(item.PVT);
              items.add(new ListRow(item.MyyNimi1, item.PVT));
            }
            items.add(new ListRow(item));
          }

          adapter = new StorageListAdapter<>(getContext(), R.layout.list_item_driver_filter_storage_line, items);
          // Pruning runs after the new adapter is assigned, so it checks pending entries against
          // the freshly loaded rows.
          pruneModified();
          storageList.setAdapter(adapter);
          storageList.setVisibility(View.VISIBLE);
          header.setVisibility(View.VISIBLE);
          updateSaveButton();
        }
      }
    });
    loadTask.execute();
  }

  /**
   * Holds the context weakly and the listener strongly; the result is kept in a field between
   * doInBackground and onPostExecute.
   */
  static class StorageLoadTask extends AsyncTask<Void, Void, Void> {

    interface OnStoragesLoadedListener {
      void onStoragesLoaded(ArrayList<StorageAmountsSearchResult> storages);
    }

    private ArrayList<StorageAmountsSearchResult> storages;

    private OnStoragesLoadedListener listener;
    private WeakReference<Context> contextRef;
    private ArrayList<Coordinate> searchArea;

    private StorageLoadTask(Context context,
                            ArrayList<Coordinate> searchArea,
                            OnStoragesLoadedListener callback) {
      this.listener = callback;
      this.searchArea = searchArea;
      this.contextRef = new WeakReference<>(context);
    }

    @Override protected Void doInBackground(Void... voids) {

      // The user's exclude filters and completed-flag are read from AppSettings on the background
      // thread.
      Set<String> ptlExclude = AppSettings.getPtlExcludeFilters(contextRef.get());
      Set<String> transferClassesExclude = AppSettings.getCustomerExcludeFilters(contextRef.get());
      Set<String> customerExclude = AppSettings.getTransferClassesExcludeFilters(contextRef.get());
      Set<String> deliveryDestinationExclude = AppSettings.getDeliveryDestinationsExcludeFilters(contextRef.get());
      boolean showCompleted = AppSettings.isShowCompletedFilter(contextRef.get());

      // First pass applies the user's filters, second pass limits those storages to the search area
      ArrayList<StorageAmountsSearchResult> storages = SyncDatabase.getInstance(contextRef.get()).searchStorageAmounts(
              AppSettings.getResourceId(contextRef.get()).intValue(),
              ptlExclude,
              transferClassesExclude,
              customerExclude,
              deliveryDestinationExclude,
              AppSettings.getStorageTextFilter(contextRef.get()),
              null,
              null,
              showCompleted);

      // The ids that pass the user's filters become the only allowed ids in the second query.
      // There, the other filters are passed as null and the search area is added, so the result is
      // storages that pass the filters and lie inside the square.
      Set<String> storageIds = new HashSet<>();
      for (StorageAmountsSearchResult item : storages) {
        storageIds.add(item.StorageId);
      }

      this.storages = SyncDatabase.getInstance(contextRef.get()).searchStorageAmounts(
              AppSettings.getResourceId(contextRef.get()).intValue(),
              null,
              null,
              null,
              null,
              null,
              storageIds,
              searchArea,
              showCompleted);
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // onPostExecute runs on the main thread, so the listener can touch views.
      deliverResult(aVoid);
    }

    protected void deliverResult(Void aVoid) {
      super.onPostExecute(aVoid);

      listener.onStoragesLoaded(storages);
    }
  }

  /**
   * Inflates a new view for every storage or header row rather than reusing convertView.
   */
  public class StorageListAdapter<T> extends ArrayAdapter {

    private int layoutRes;
    /**
     * Contract lookups keyed by TSop last as long as this adapter, so each load starts with an
     * empty cache.
     */
    private Map<String, ConsignmentContract> customerCache = new HashMap<>();
    private LayoutInflater inflater;
    private ArrayList<ListRow> items;

    private StorageListAdapter(Context context, int layoutRes, ArrayList<ListRow> items) {
      super(context, layoutRes, items);
      this.layoutRes = layoutRes;
      this.items = items;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private ArrayList<ListRow> getItems() {
      return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final StorageAtLocationDialog.ListRow row = items.get(position);

      if (row.storage != null) {
        final StorageAmountsSearchResult storage = row.storage;
        if (storage != null) {
          View itemView = inflater.inflate(R.layout.list_item_storage_preview_line, null);

          ((TextView) itemView.findViewById(R.id.assortment_name)).setText(storage.TKoodi);
          ((TextView) itemView.findViewById(R.id.storage_name)).setText(storage.VKoodi);

          ConsignmentContract consignmentContract = customerCache.get(storage.TSop);
          if (consignmentContract == null) {
            consignmentContract = SyncDatabase.getInstance(getContext()).getConsignmentContract(storage.TSop);
            customerCache.put(storage.TSop, consignmentContract);
          }
          TextView customerTextView = (TextView) itemView.findViewById(R.id.customer_name);
          // Falls back to the raw TSop when no contract is found or its name is empty.
          if ( consignmentContract != null && !TextUtils.isEmpty(consignmentContract.nimi) ) {
            customerTextView.setText(consignmentContract.nimi);
          } else {
            customerTextView.setText(storage.TSop);
          }

          String deliveryDestination = storage.TPiste;
          TextView deliveryDestinationTextView = (TextView) itemView.findViewById(R.id.delivery_destination);
          if (deliveryDestination != null) {
            deliveryDestinationTextView.setText(deliveryDestination);
          } else {
            deliveryDestinationTextView.setText("-");
          }

          ((TextView) itemView.findViewById(R.id.volume)).setText(String.format("%.1f", storage.VarastollaM3));

          // The whole layout is the tap target; which behaviour it gets depends on the storage's
          // transport state.
          final View layout = itemView.findViewById(R.id.storage_amount_complete_layout);
          final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.storage_amount_completed_checkbox);
          ImageView truckImage = (ImageView) itemView.findViewById(R.id.storage_amount_truck_icon);

          // A storage with ongoing transport receipts that is not yet done shows a truck icon that
          // opens the truck transportations screen, and has no checkbox.
          if (storage.ongoingTransportReceiptCount > 0 && !storage.transportationDone) {
            truckImage.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            layout.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) {
                TruckTransportationsActivity.start(getContext(), false, storage);
              }
            });
          } else {
            truckImage.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            // Shows the pending value when one exists, else the stored state. This is set before
            // the change listener is attached, so it records nothing.
            checkBox.setChecked(modifiedStorages.containsKey(storage) ? modifiedStorages.get(storage) : storage.transportationDone);
            layout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Toggling the box from the layout fires the change listener below, just as a
                // direct tap would.
                checkBox.setChecked(!checkBox.isChecked());
              }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setStorageChecked(storage, b);
              }
            });
            // The box is disabled when lohkoResourceWorkDone is set.
            checkBox.setEnabled(!storage.lohkoResourceWorkDone);
          }

          return itemView;
        }
      }
      else if (row.worksiteId != null) {
        View itemView = inflater.inflate(R.layout.list_item_worksite_title_selectable_line, null);
        ((TextView) itemView.findViewById(R.id.worksite_id)).setText(row.worksiteId);
        ((TextView) itemView.findViewById(R.id.worksite_name)).setText(row.title);
        Button showFromMapButton = (Button) itemView.findViewById(R.id.showWorksiteButton);
        showFromMapButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The worksite is looked up by the header's id, which holds the PVT. It is only
            // notified, and the dialog only closed, when the lookup finds it.
            WorkSite worksite = SyncDatabase.getInstance(getContext()).getLohko(row.worksiteId);
            if ( worksite != null ) {
              worksite.notifyChanged(getContext());
              dismiss();
            }
          }
        });
        View checkBoxFrame = itemView.findViewById(R.id.worksite_completed_checkbox_frame);
        checkBoxFrame.setVisibility(View.GONE);
        return itemView;
      }

      // A row with neither a storage nor a worksite id returns the given convertView unchanged.
      return convertView;
    }
  }

  /**
   * With stored transportationDone false, ticking puts true; unticking matches the stored value
   * and removes the entry. The save button then hides again.
   */
  private void setStorageChecked(StorageAmountsSearchResult storage, boolean checked) {
    if (storage.transportationDone != checked) {
      modifiedStorages.put(storage, checked);
    } else {
      modifiedStorages.remove(storage);
    }
    updateSaveButton();
  }

  /**
   * Each harvest record's transportation is looked up by its pvt and rivi, the chosen value and
   * the current resource id. When one is found, its sentFlag is set, it is marked as updated for
   * sync and then saved; records without a match are skipped.
   */
  private void updateTransportations(ArrayList<HarvestRecord> related, boolean checked) {
    for (HarvestRecord item : related) {
      Contract transportation = SyncDatabase.getInstance(getContext()).queryTransportation(
              null,
              null,
              item.pvt,
              item.rivi,
              checked,
              AppSettings.getResourceId(getContext()));
      if (transportation != null) {
        transportation.sentFlag = checked;
        transportation.status = SyncTypes.ChangeType.updated.name();

        SyncDatabase.getInstance(getContext()).saveTransportation(transportation);

        Log.d(TAG, "Update transportation " + transportation.party + " : " + transportation.reference + " Res: " + transportation.version + " TransportDone: " + checked);
      }
    }
  }

  // Drops pending changes for storages that are no longer listed
  private void pruneModified() {
    // Iterates over a copy of the keys so that removing from the map inside the loop cannot throw
    // ConcurrentModificationException.
    for (StorageAmountsSearchResult s : modifiedStorages.keySet().toArray(new StorageAmountsSearchResult[0])) {
      boolean exists = false;
      for (StorageAtLocationDialog.ListRow item : adapter.getItems()) {
        // Matching uses equals on the search-result objects, so a restored key counts as listed
        // only if it equals a freshly loaded one.
        if (item.storage != null && item.storage.equals(s)) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        modifiedStorages.remove(s);
      }
    }
  }

  /**
   * Either a storage row, with storage set, or a header row, with title and worksiteId set.
   * reloadStorages builds headers from (MyyNimi1, PVT), so the header id is the PVT.
   */
  private class ListRow {

    StorageAmountsSearchResult storage;
    String worksiteId;
    String title;

    public ListRow(StorageAmountsSearchResult storage) {
      this.storage = storage;
    }

    public ListRow(String title, String worksiteId) {
      this.title = title;
      this.worksiteId = worksiteId;
    }
  }
}
