/*
 * A form that collects a tracker name and IMEI, requires both, and sends a TrackerAddRequest on a
 * background AsyncTask while a progress dialog is shown. On success the returned tracker is stored
 * in SyncDatabase2 under the current user id, and a toast confirms it. It then sends a local
 * "broadcast_sync_succeeded" broadcast, which TrackersActivity listens for to reload its list, and
 * closes the host activity. On failure the progress dialog is replaced by an error dialog under
 * the same tag.
 */
package com.melletor.karttaselaincore.trackers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.TrackerAddRequest;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

public class TrackerCreateFragment extends Fragment {
    /**
     * Holds the running task. It is cleared to null when the task completes.
     */
    AsyncTask createTask;
    EditText nameEdit;
    EditText imeiEdit;
    Button createButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment instance survives activity recreation, so the inner task's calls
        // to getFragmentManager and getActivity still reach a live fragment.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_tracker, container, false);

        nameEdit = (EditText) view.findViewById(R.id.add_tracker_name_edit_text);
        imeiEdit = (EditText) view.findViewById(R.id.add_tracker_imei_edit_text);
        createButton = (Button) view.findViewById(R.id.create_tracker_button);
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are checked before deciding, so an empty name and an empty IMEI are
                // flagged together in one tap.
                boolean exception = false;
                if (TextUtils.isEmpty(nameEdit.getText().toString()) == true) {
                    nameEdit.setError(getString(R.string.required_field));
                    exception = true;
                } else {

                    nameEdit.setError(null);
                }
                if (TextUtils.isEmpty(imeiEdit.getText().toString()) == true) {
                    imeiEdit.setError(getString(R.string.required_field));
                    exception = true;
                } else {

                    imeiEdit.setError(null);
                }
                if (exception == false) {
                    startCreate(nameEdit.getText().toString(), imeiEdit.getText().toString());
                }
            }
        });

        return view;
    }

    private void startCreate(String name, String imei) {
        // The keyboard is hidden through the window's decor view token, so it closes whichever
        // field had focus.
        InputMethodManager imm = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        // The tag "dialog_creating_tracker" is reused to dismiss this dialog and to show the
        // failure dialog in onRequestComplete.
        AlertDialogFragment.showDialog(getFragmentManager(), "dialog_creating_tracker", null, null, null, getString(R.string.dialog_adding_tracker), null, null, null, null, true, false);
        createTask = new CreateTrackerTask(getContext().getApplicationContext());
        // On API 11 and above, the thread pool executor lets this task run alongside other
        // AsyncTasks instead of queueing behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, imei);
        } else {
            createTask.execute(name, imei);
        }
    }

    /**
     * Receives params in the order name, then IMEI. It keeps the application context so that the
     * request and the success toast do not depend on the activity staying alive.
     */
    private class CreateTrackerTask extends AsyncTask<Object, Void, RequestResult> {
        String trackerName;
        TrackerAddRequest request;
        Context context;

        public CreateTrackerTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the background thread. The name is saved for the success toast, and the request
         * is kept so onRequestComplete can read its tracker response.
         */
        protected RequestResult executeRequest(Object... params) {
            trackerName = (String) params[0];
            request = new TrackerAddRequest((String) params[0], (String) params[1]);
            return request.execute(this.context);
        }

        protected void reportProgress(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the main thread once the request returns. The progress dialog is dismissed
         * first, whatever the outcome.
         */
        protected void onRequestComplete(RequestResult result) {
            super.onPostExecute(result);
            AlertDialogFragment.dismissDialog(getFragmentManager(), "dialog_creating_tracker");
            createTask = null;
            if (result.equals(RequestResult.Success) == true) {
                SyncDatabase2 syncDatabase2 = SyncDatabase2.getInstance(this.context);
                // The tracker is stored locally only after the backend reports success.
                syncDatabase2.insertTracker(request.getTrackerResponse(), CorePreferences.getUserId(context));
                Toast.makeText(this.context, String.format(this.context.getString(R.string.creating_tracker_successful), trackerName), Toast.LENGTH_SHORT).show();
                // This is the action TrackersActivity's receiver listens for, so an open tracker
                // list reloads from the database.
                Intent syncIntent = new Intent("broadcast_sync_succeeded");
                android.support.v4.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(syncIntent);
                // getActivity is null if the fragment is no longer attached. In that case there is
                // nothing to finish.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            } else {
                // When the fragment is detached, getContext is null and no dialog can be shown, so
                // a toast on the application context reports the failure instead.
                if (getContext() == null) {
                    Toast.makeText(this.context, R.string.creating_tracker_not_successful, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialogFragment.showDialog(getFragmentManager(), "dialog_creating_tracker", result.getMessage(getContext()), getString(R.string.back), null);
                }
            }

        }

        /**
         * The AsyncTask callbacks only forward to executeRequest, reportProgress and
         * onRequestComplete, where the actual work is done.
         */
        protected RequestResult doInBackground(Object... params) {
            return executeRequest(params);
        }

        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void onPostExecute(RequestResult result) {
            onRequestComplete(result);
        }
    }
}
