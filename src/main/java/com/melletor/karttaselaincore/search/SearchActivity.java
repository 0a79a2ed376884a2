/*
 * Search screen that runs a query through the SearchProvider list passed in its launch intent and
 * shows the results grouped by provider. A query comes from the action-bar SearchView, a tapped
 * suggestion or the query extra. performSearch may record it in recent suggestions, cancels any
 * running SearchTask and starts a new one. The task calls each provider's search on a background
 * thread, then collects the results on the UI thread for showResults, which builds one card per
 * provider. Tapping a row hands the result to its provider and closes the screen, while a route
 * button opens a maps URL after confirmation.
 */
package com.melletor.karttaselaincore.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements
        AlertDialogFragment.DialogCallback {
    private static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * The map center, passed to every provider as the search origin for distances.
     */
    private LatLng mapCenter;
    private LatLng currentLocation;
    /**
     * Set by a result's route button and read in onPositiveClick; saved in the instance state so
     * it survives recreation while the dialog is open.
     */
    private LatLng routeDestination;

    /**
     * Kept so that a new search can cancel the one still running.
     */
    private SearchTask searchTask;
    private SearchView searchView;
    private ProgressBar progressBar;
    private TextView noResultsText;
    private ViewGroup resultsLayout;
    private List<SearchProvider> searchProviders;
    /**
     * Null while a search runs or after one was cancelled; showResults then shows no cards.
     */
    private List<SearchResult> results = new ArrayList<>();
    /**
     * The suggestions provider authority that SearchRecentSuggestions uses for both saving and
     * clearing history.
     */
    private String providerAuthority;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The SearchView must exist before the query extra is applied at the end of onCreate.
        setupSearchView();

        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        noResultsText = (TextView) findViewById(R.id.search_no_results_text);
        resultsLayout = (ViewGroup) findViewById(R.id.search_results_layout);

        // The launch intent must carry extras, or getExtras returns null; a missing key just
        // yields a null location.
        mapCenter = (LatLng)getIntent().getExtras().getSerializable("extra_map_center");
        currentLocation = (LatLng)getIntent().getExtras().getSerializable("extra_current_location");
        if(savedInstanceState != null){
            routeDestination = (LatLng)savedInstanceState.getSerializable("route_destination");
        }

        if(getIntent().hasExtra("search_provider_list")){
            // The list can travel in the intent because SearchProvider implements Serializable.
            searchProviders = (ArrayList<SearchProvider>)getIntent().getSerializableExtra("search_provider_list");
        }

        if(searchProviders == null){
            Log.e(TAG, "Search provider not found.");
            // finish does not return from onCreate, so the remaining lines still run.
            finish();
        }

        if(getIntent().hasExtra("info_text")){
            noResultsText.setText(getIntent().getStringExtra("info_text"));
        }

        if(getIntent().hasExtra("provider_authority")){
            providerAuthority = getIntent().getStringExtra("provider_authority");
        }

        if(getIntent().hasExtra("query")){
            // Submitting (true) runs the query through the same path as a user's submission.
            searchView.setQuery(getIntent().getStringExtra("query"), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The query is read first because putExtras copies the old intent's query extra over it,
        // so it is restored afterwards. Copying the old extras keeps the providers, locations and
        // authority available through getIntent.
        String query = intent.getStringExtra("query");
        intent.putExtras(getIntent());
        intent.putExtra("query", query);
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent i){
        // Only ACTION_SEARCH intents start a search; other intents are ignored.
        if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            performSearch(i.getStringExtra("query"));
        }
    }

    private void setupSearchView(){
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The view is built with the action bar's themed context and installed as its custom view.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        getSupportActionBar().setCustomView(searchView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The searchable configuration of this component supplies the suggestions adapter used
        // below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // unpack the query from the suggestion
                searchView.setQuery(suggestionText(position), true);
                return true;
            }

            private String suggestionText(int position) {
                // The adapter item is a Cursor row, and SUGGEST_COLUMN_TEXT_1 holds the suggested
                // query.
                Cursor cursor = (Cursor)searchView.getSuggestionsAdapter().getItem(position);
                return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves selection to the default handling.
                return false;
            }
        });

        // These calls keep the field expanded and focused as soon as the screen opens.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setQueryRefinementEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    private void performSearch(final String query) {
        // Clear the list first
        noResultsText.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        // The query is saved to history only while history is enabled.
        if(CorePreferences.isSearchHistoryEnabled(this)){
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, providerAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);
        }

        if(searchTask != null){
            // cancel only sets a flag: the old task stops before its next provider and does not
            // display its results.
            searchTask.cancel();
        }

        // With results null, showResults clears the previous cards and hides the message while the
        // progress bar shows.
        results = null;
        showResults();
        searchTask = new SearchTask(this);
        searchTask.execute(query);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // With history off, the adapter is removed so no suggestions appear; setting the
        // searchable info again restores it.
        if(CorePreferences.isSearchHistoryEnabled(this)){
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }else{
            searchView.setSuggestionsAdapter(null);
        }

        // The item title offers the opposite of the current history setting.
        MenuItem toggleHistoryItem = menu.findItem(R.id.action_toggle_search);
        if(CorePreferences.isSearchHistoryEnabled(this)){
            toggleHistoryItem.setTitle(R.string.menu_disable_search_history);
        }else{
            toggleHistoryItem.setTitle(R.string.menu_enable_search_history);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }else if(id == R.id.action_clear_search_history){
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, providerAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.clearHistory();
        }else if(id == R.id.action_toggle_search){
            CorePreferences.setSearchHistoryEnabled(this, !CorePreferences.isSearchHistoryEnabled(this));
            // Invalidating makes onPrepareOptionsMenu run again, updating the title and the
            // suggestions adapter.
            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the query and returns it, or null when cancelled before every provider ran.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {
        /**
         * Checked before each provider and again when the search finishes.
         */
        private boolean cancelled;
        Context context;

        public SearchTask(Context context){
            this.context = context;
        }

        public void cancel(){
            cancelled = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // Run the query through each provider
            String query = params[0];

            // Providers run one after another on the background thread and keep their own results
            // for getResults.
            for(SearchProvider provider : searchProviders){
                if(cancelled){
                    // Cancelling skips the remaining providers, but onPostExecute still runs with
                    // null.
                    return null;
                }

                provider.search(context, query, mapCenter);
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(String query) {
            onSearchFinished(query);
        }

        /**
         * Runs on the UI thread, collecting every provider's results and displaying them only if
         * the task was not cancelled.
         */
        protected void onSearchFinished(String query) {
            super.onPostExecute(query);

            results = new ArrayList<>();
            for(SearchProvider provider : searchProviders){
                results.addAll(provider.getResults(SearchActivity.this));
            }

            if(!cancelled){
                SearchActivity.this.showResults();
                progressBar.setVisibility(View.GONE);
            }else{
                // The results of a cancelled task are discarded, so showResults from a newer
                // search is not affected.
                results = null;
            }
        }
    }

    protected void showResults(){
        // The layout is rebuilt from scratch on every call.
        resultsLayout.removeAllViews();
        if(results == null){
            noResultsText.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean hasAnyResults = true;
        for(final SearchProvider provider : searchProviders){
            List<SearchResult> results = provider.getResults(this);
            if(results != null && !results.isEmpty()){
                hasAnyResults = false;

                // One card per provider with a non-empty result list, titled with the provider's
                // title.
                View card = inflater.inflate(R.layout.search_results_cardview, null);
                TextView title = ((TextView)card.findViewById(R.id.search_results_card_title));
                title.setText(provider.getTitle(this));

                LinearLayout content = ((LinearLayout)card.findViewById(R.id.search_results_card_content));

                for(final SearchResult result : provider.getResults(SearchActivity.this)){
                    View view = createResultView(result, inflater, content);
                    // Tapping a row lets its provider act on the result, then closes the screen.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            provider.onResultSelected(SearchActivity.this, result);
                            finish();
                        }
                    });
                }

                resultsLayout.addView(card);
            }
        }

        if(hasAnyResults){
            noResultsText.setVisibility(View.VISIBLE);
            noResultsText.setText(R.string.search_no_results);
        }else{
            noResultsText.setVisibility(View.GONE);
        }
    }


    private View createResultView(final SearchResult result, LayoutInflater inflater, ViewGroup container){
        // A divider is inflated straight into the container before each row, so every row,
        // including the first, follows a divider.
        inflater.inflate(R.layout.list_view_divider, container);

        // A view to inflate
        View view = inflater.inflate(R.layout.list_item_search_result, null);

        // Get views from the result view
        TextView title_text = (TextView) view.findViewById(R.id.search_result_title_text);
        TextView address_text = (TextView) view.findViewById(R.id.search_result_subtitle_text);
        TextView distance_text = (TextView) view.findViewById(R.id.search_result_distance_text);
        final ImageView iconView = (ImageView) view.findViewById(R.id.search_result_icon);

        final Button routeButton = (Button) view.findViewById(R.id.search_result_route_button);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination is stored before the dialog opens, because the confirmation
                // arrives later through onPositiveClick.
                routeDestination = result.location;

                // The route_confirm tag identifies this dialog in onPositiveClick; the message and
                // button texts are fixed.
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "route_confirm", null, null,
                        "Avataan ohjeellinen reititys.", "Jatka", "Peruuta");
            }
        });

        // Only results with a location can be routed to.
        if(result.location != null) {
            routeButton.setVisibility(View.VISIBLE);
        }else{
            routeButton.setVisibility(View.GONE);
        }

        if(result.title != null) {
            title_text.setVisibility(View.VISIBLE);
            title_text.setText(result.title);
        }else{
            title_text.setVisibility(View.GONE);
        }

        if(result.subtitle != null) {
            address_text.setVisibility(View.VISIBLE);
            address_text.setText(result.subtitle);
        }else{
            address_text.setVisibility(View.GONE);
        }

        if(result.distance != null){
            distance_text.setVisibility(View.VISIBLE);
            distance_text.setText(result.distance);
        }else{
            distance_text.setVisibility(View.GONE);
        }

        // A resource id of 0 means no icon.
        if(result.iconResId != 0){
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(result.iconResId);
        }else{
            iconView.setVisibility(View.GONE);
        }

        container.addView(view);

        return view;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("route_destination", routeDestination);
    }

    @Override
    public void onPositiveClick(String tag, String extra1, String extra2) {
        // The destination becomes the daddr parameter; for example, 60.1, 24.9 gives
        // daddr=60.1,24.9, opened with ACTION_VIEW by any app that handles it.
        if(tag.equals("route_confirm")){
            Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + routeDestination.getLatitude() + "," + routeDestination.getLongitude());
            startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
        }
    }

    /**
     * The other dialog outcomes need no action.
     */
    @Override
    public void onNegativeClick(String tag, String extra1) {}

    @Override
    public void onNeutralClick(String tag, String extra1, String extra2) {}

    @Override
    public void onCancel2(String tag, String extra1) {}
}
