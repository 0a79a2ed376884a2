/*
 * Shows the active worksite's saved drawings and turns the list selection into edit and delete
 * actions. The list fragment registers itself through setListFragment when attached and reports
 * every selection change through setSelectedItems, which drives which menu items are enabled.
 * Editing hands the selected drawing to DrawAndMeasureManager as a working copy, then broadcasts a
 * worksite change and closes. Deleting first asks for confirmation; a positive answer marks the
 * current resource's features as deleted, refreshes the list, starts a sync and broadcasts a
 * drawing update.
 */
package fi.dorvolix.silvalogis.draw_and_measure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.mapbox.mapboxsdk.geometry.BoundingBox;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The delete confirmation dialog reports its answer back through the DialogCallback methods below.
 */
public class DrawAndMeasureListActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    /**
     * Assigned by the fragment in its onAttach; onPositiveClick calls refresh on it.
     */
    private DrawAndMeasureListFragment listFragment;

    public static void launch(Context context) {
        Intent openIntent = new Intent(context, DrawAndMeasureListActivity.class);
        context.startActivity(openIntent);
    }

    /**
     * Replaced as a whole by setSelectedItems rather than edited in place; the menu state and both
     * actions read it.
     */
    ArrayList<MapFeature> selectedItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_and_measure_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is prefixed with the worksite id only when a worksite is active; otherwise the
        // layout's default title stays.
        String activeWorksiteId = AppSettings.getActiveWorksiteId(this);
        if (activeWorksiteId != null) {
            setTitle(activeWorksiteId + " " + getString(R.string.title_activity_draw_and_measure));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.draw_and_measure_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteDrawing = menu.findItem(R.id.menu_item_delete_drawing);
        if (deleteDrawing != null) {
            // Delete needs at least one selected drawing.
            deleteDrawing.setEnabled(selectedItems.size() > 0);
        }

        MenuItem editDrawing = menu.findItem(R.id.menu_item_edit_drawing);
        if (editDrawing != null) {
            // Edit needs exactly one, e.g. two selected leaves delete enabled and edit disabled.
            editDrawing.setEnabled(selectedItems.size() == 1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            case R.id.menu_item_edit_drawing: {
                // Taking element 0 relies on the edit item being enabled only when exactly one
                // drawing is selected.
                MapFeature selected = selectedItems.get(0);
                DrawAndMeasureManager drawMgr = new DrawAndMeasureManager(this);
                // startDrawingFrom makes a working copy under a new id and does nothing if another
                // edit is already in progress; selectDrawingWorkSite then closes this screen.
                drawMgr.startDrawingFrom(selected.featureCode);
                selectDrawingWorkSite(selected);
                return true;
            }

            case R.id.menu_item_delete_drawing: {
                // The tag given here is the one onPositiveClick checks.
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_delete_confirm", "Poistetaanko valitut karttamerkinn\u00e4t?", getString(R.string.yes), getString(R.string.no));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Also called when a row is tapped in the fragment; the bounding box extra is left out when
     * the feature has none, and the activity finishes after broadcasting.
     */
    public void selectDrawingWorkSite(MapFeature geometry) {
        BoundingBox boundingBox = geometry.getBoundingBox();

        Intent workSiteIntent = new Intent("broadcast_work_site_changed");
        if (boundingBox != null) {
            workSiteIntent.putExtra("worksite_boundingbox", (Parcelable) boundingBox);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(workSiteIntent);

        finish();
    }

    /**
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the enabled state follows the
     * new selection.
     */
    public void setSelectedItems(Collection<MapFeature> geometries) {
        selectedItems = new ArrayList<>(geometries);
        invalidateOptionsMenu();
    }

    @Override
    public void onPositiveClick(String tag, String extra, String input) {
        if (tag.equals("dialog_delete_confirm")) {
            for (MapFeature feature : selectedItems) {
                // Only features whose extraLabel, read as an integer, equals the current resource
                // id are marked; others in the selection stay as they are. Deletion is a mark in
                // nameLocal that is saved for sync to carry, not a row removal.
                if (Integer.valueOf(feature.extraLabel).equals(AppSettings.getResourceId(this))) {
                    feature.nameLocal = SyncTypes.ChangeType.deleted.toString();
                    SyncDatabase.getInstance(this).saveWorksiteGeometry(feature);
                }
            }
        }
        // The refresh, sync and broadcast run for any positive click, whatever the tag.
        listFragment.refresh();
        SyncManager.runSync(this);

        Intent cartoonsUpdatedIntent = new Intent("broadcast_draw_and_measure_update");
        LocalBroadcastManager.getInstance(this).sendBroadcast(cartoonsUpdatedIntent);
    }

    /**
     * The negative, cancel and neutral answers leave the selection and data unchanged.
     */
    @Override
    public void onNegativeClick(String tag, String extra) {

    }

    @Override
    public void onCancel2(String tag, String extra) {

    }

    @Override
    public void onNeutralClick(String tag, String extra, String input) {

    }

    public void setListFragment(DrawAndMeasureListFragment listFragment) {
        this.listFragment = listFragment;
    }
}
