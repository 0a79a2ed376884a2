/*
 * Runs a BackgroundTask on an AsyncTask owned by a retained, UI-less support fragment, so the work
 * survives activity recreation and its result reaches whichever activity is then attached.
 * getOrAdd adds the fragment under a tag with the task in its arguments, and onCreate reads the
 * task back and starts the worker at once. The hosting activity must implement TaskListener,
 * because onAttach casts it. When the work ends with no activity attached, finishPending holds the
 * result until the next onResume.
 */
package com.melletor.karttaselaincore.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

public class TaskFragment extends android.support.v4.app.Fragment  {

    private BackgroundWorker worker;
    public interface TaskListener {
        void onTaskFinished(BackgroundTask task, String tag);
        void onTaskCancelled(BackgroundTask task, String tag);
    }

    private TaskListener listener;
    private BackgroundTask task;
    /**
     * Set when the worker finished while no listener or activity was available; it is cleared once
     * the result is delivered.
     */
    private boolean finishPending;



    /**
     * If a fragment with this tag already exists, it is returned unchanged and backgroundTask is
     * ignored, so one tag runs at most one task at a time.
     */
    public static TaskFragment getOrAdd(android.support.v4.app.FragmentActivity activity, BackgroundTask backgroundTask, String tag) {
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        TaskFragment fragment = (TaskFragment)fm.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new TaskFragment();
            Bundle args = new Bundle();
            args.putSerializable("task", backgroundTask);
            fragment.setArguments(args);
            // Allowing state loss lets the fragment be added even after the activity has saved its
            // state.
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }

        return fragment;
    }

    public static boolean isAttached(android.support.v4.app.FragmentActivity activity, String tag) {
        android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
        TaskFragment fragment = (TaskFragment) fm.findFragmentByTag(tag);
        return fragment != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (TaskListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = (BackgroundTask)getArguments().getSerializable("task");
        // Retaining the instance keeps the fragment and its worker across configuration changes,
        // so onCreate does not run again and the task is not restarted.
        setRetainInstance(true);
        worker = new BackgroundWorker();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Uses the shared thread pool so the task does not queue behind other AsyncTasks on
            // the default serial executor.
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            worker.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishPending) {
            finishPending = false;
            // Replays the deferred completion on the main thread now that an activity is attached
            // again.
            worker.onPostExecute(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes a completion that arrives during recreation take the
        // deferred path instead of calling a stale activity.
        listener = null;
    }

    public class BackgroundWorker extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            task.execute();
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            if (listener == null || getActivity() == null) {
                finishPending = true;
                return;
            }
            android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
            // The fragment removes itself before notifying the listener, so the tag can be reused
            // for a new task.
            fm.beginTransaction().remove(TaskFragment.this).commitAllowingStateLoss();
            listener.onTaskFinished(task, getTag());
        }

        @Override
        protected void onCancelled() {
            listener.onTaskCancelled(task, getTag());
        }
    }
}
