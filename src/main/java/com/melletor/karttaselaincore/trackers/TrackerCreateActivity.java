/*
 * Hosts the tracker creation screen from activity_create_tracker, with an Up arrow in the action
 * bar. It implements the dialog callbacks with empty handlers, so dialogs reporting to this
 * activity cause no action.
 */
package com.melletor.karttaselaincore.trackers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

public class TrackerCreateActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_create_tracker);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen and returns to the one beneath it. The item is still
        // passed on to the superclass afterwards.
        if(item.getItemId()==android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onNegativeClick(String title, String message) {

    }
    @Override
    public void onPositiveClick(String title, String message, String listItem) {

    }

    @Override
    public void onCancel2(String title, String message) {

    }

    @Override
    public void onNeutralClick(String title, String message, String listItem) {

    }


}
