/*
 * Hosts AddProductFragment and forwards the save menu action to it. The fragment registers itself
 * through setFragment when it is attached. The save item's visibility follows the fragment's
 * canSave and is refreshed with invalidateOptionsMenu after each save. start() passes the worksite
 * id and the transportation flag, which the fragment reads from this activity's intent, and the
 * only dialog callback that acts is a positive click on the creation failure dialog, which closes
 * the activity.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

import fi.dorvolix.silvalogis.R;

public class AddProductActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    /**
     * Set by the fragment from its onAttach; the menu methods dereference it, so it must be set
     * before the options menu is prepared.
     */
    AddProductFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_add_product);
        AppSettings.applyKeepScreenOn(this);
    }

    @Override
    public void onPositiveClick(String id, String comment, String productId) {
        // The fragment shows its failure dialog under this id, and confirming it ends the
        // activity.
        switch(id) {
            case "product_creation_failed_dialog":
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_product_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_item_save_product).setVisible(fragment.canSave());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only finishes the activity; there is no up navigation here.
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.menu_item_save_product) {
            fragment.save();
            // Makes onPrepareOptionsMenu run again, so the save item hides once the fragment has
            // switched to its creating layout.
            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    public void setFragment(AddProductFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A null pvtId makes the fragment offer a worksite picker instead of using a fixed worksite.
     */
    public static void start(Context context, String pvtId, boolean transportation) {
        Intent intent = new Intent(context, AddProductActivity.class);
        intent.putExtra("extra_create_transportation", transportation);
        intent.putExtra("extra_create_for_pvt", pvtId);
        context.startActivity(intent);
    }
}
