/*
 * Hosts AddStorageFragment and gives it the location and worksite that start() put into the
 * intent. start() turns the map LatLng into a JTS Coordinate with longitude as x and latitude as
 * y, and onCreate reads it back as a serializable extra. The fragment registers through
 * setFragment, and the save item is shown only while the fragment reports its creating layout
 * hidden. Save is forwarded to the fragment, a positive click on the storage creation failure
 * dialog closes the activity, and the map item opens MainActivity.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.MainActivity;

public class AddStorageActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    private Coordinate location;
    private String worksiteId;
    /**
     * Set by the fragment; the menu methods dereference it, so it must be set before the menu is
     * prepared.
     */
    private AddStorageFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_add_storage);
        location = (Coordinate)getIntent().getSerializableExtra("storage_location");
        worksiteId = getIntent().getStringExtra("extra_worksite_id");
        AppSettings.applyKeepScreenOn(this);
    }

    @Override
    public void onPositiveClick(String id, String comment, String productId) {
        // Only this dialog's positive button acts; the other callbacks do nothing.
        switch(id) {
            case "storage_creation_failed_dialog":
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(String id, String comment) {

    }

    @Override
    public void onNeutralClick(String id, String comment, String productId) {

    }
    @Override
    public void onCancel2(String id, String comment) {

    }

    protected Coordinate getLocation() {
        return location;
    }

    /**
     * Looked up from the database on each call by worksiteId rather than cached; a null worksiteId
     * is passed straight to getLohko.
     */
    protected WorkSite getWorksite() {
        return SyncDatabase.getInstance(this).getLohko(worksiteId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_storage_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_item_save_storage).setVisible(fragment.isCreatingLayoutHidden());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.menu_item_save_storage) {
            fragment.saveStorage();
            // Refreshes the menu so the save item hides once the fragment switches to its creating
            // layout.
            invalidateOptionsMenu();
        } else if(item.getItemId() == R.id.menu_item_show_map) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    public void setFragment(AddStorageFragment fragment) {
        this.fragment = fragment;
    }

    public static void start(Context context, LatLng location, String worksiteId) {
        Intent intent = new Intent(context, AddStorageActivity.class);
        // Coordinate takes x and then y, so longitude comes first; getLocation returns this same
        // order.
        intent.putExtra("storage_location", new Coordinate(location.getLongitude(), location.getLatitude()));
        intent.putExtra("extra_worksite_id", worksiteId);
        context.startActivity(intent);
    }
}
