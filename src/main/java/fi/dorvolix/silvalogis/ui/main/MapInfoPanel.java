/*
 * Wraps an already-inflated map info panel and keeps it in step with the sync database and app
 * settings. The constructor resolves the child views once. updateInfoPanel is called repeatedly to
 * decide the panel's visibility, the text colours, the worksite label, the driving-ban notice and
 * the truck loading button. updateRouteLegend rebuilds a row of coloured distributor labels, but
 * only when the colour map differs from the last one it drew. isInfoPanelEnabled returns the flag
 * that updateInfoPanel sets, so it is false until updateInfoPanel has run with a database file
 * present.
 */
package fi.dorvolix.silvalogis.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Machine;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.storages.StorageTransportationActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapInfoPanel {

    private Context context;
    /**
     * Set to true only in updateInfoPanel when the sync database file exists, and never set back
     * to false.
     */
    private boolean syncEnabled;
    private LinearLayout mapInfoPanel;
    private TextView worksiteText;
    private ImageView truckLoadingButton;
    private TextView drivingBanText;

    private View themeLegend;
    /**
     * Theme legend labels whose text colour follows the current map type.
     */
    TextView clearcutText;
    TextView thinningText;
    TextView firstThinningText;
    TextView otherHarvestText;
    private LinearLayout routeLegendLayout;
    /**
     * Snapshot of the colour map last rendered. It starts empty, so the first non-empty map always
     * triggers a build.
     */
    private Map<String, Integer> routeColors = new HashMap<>();

    /**
     * Views are looked up in the given root, so that root must already contain the panel layout.
     * findViewById also returns the root itself when the root carries the map_info_panel id.
     */
    public MapInfoPanel(View mapInfoPanel, Context context) {
        this.context = context;
        this.mapInfoPanel = mapInfoPanel.findViewById(R.id.map_info_panel);
        this.worksiteText = mapInfoPanel.findViewById(R.id.map_worksite);
        this.drivingBanText = mapInfoPanel.findViewById(R.id.map_worksite_driving_ban);
        this.truckLoadingButton = mapInfoPanel.findViewById(R.id.truck_loading_button);
        this.themeLegend = mapInfoPanel.findViewById(R.id.map_info_panel_theme_legend);
        this.clearcutText = mapInfoPanel.findViewById(R.id.avohakkuuTextView);
        this.thinningText = mapInfoPanel.findViewById(R.id.harvennusTextView);
        this.firstThinningText = mapInfoPanel.findViewById(R.id.ensiharvennusTextView);
        this.otherHarvestText = mapInfoPanel.findViewById(R.id.muuHakkuutapaTextView);
        this.routeLegendLayout = mapInfoPanel.findViewById(R.id.route_legend_layout);
    }

    public boolean isInfoPanelEnabled() {
        return syncEnabled;
    }

    /**
     * The panel can only be shown when showPanel is true, hidePanel is false, and neither offline
     * map creation nor storage creation is in progress.
     */
    public void updateInfoPanel(boolean showPanel, boolean hidePanel) {

        // This hide is not final: the branch below can make the panel visible again.
        if (SyncDatabase.getInstance(context).isDatabaseFile()) syncEnabled = true;
        else {
            mapInfoPanel.setVisibility(LinearLayout.GONE);
        }

        // The listener is replaced on every call. It reads the active worksite id when clicked,
        // not when it is set.
        truckLoadingButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                StorageTransportationActivity.launch2(context, AppSettings.getActiveWorksiteId(context),  null);
            }
        });

        if (showPanel && !CorePreferences.isCreatingOfflineMap(context) &&  !hidePanel  && !AppSettings.hasCreatingStorage(context) ) {

            // Start hidden, then show the panel only when a worksite is found or the machine is a
            // special type.
            mapInfoPanel.setVisibility(LinearLayout.GONE);
            drivingBanText.setVisibility(View.GONE);

            // Theme colours are used on non-orthophoto maps or when lightening is enabled. On a
            // plain orthophoto map the label and legend text is white.
            if (!CorePreferences.getMapType(context).isOrto() || CorePreferences.isLightenMapEnabled(context)) {
                worksiteText.setTextColor(context.getResources().getColor(R.color.prdPanelBackground));
                clearcutText.setTextColor(context.getResources().getColor(R.color.primaryText));
                thinningText.setTextColor(context.getResources().getColor(R.color.primaryText));
                firstThinningText.setTextColor(context.getResources().getColor(R.color.primaryText));
                otherHarvestText.setTextColor(context.getResources().getColor(R.color.primaryText));
            } else {
                worksiteText.setTextColor(Color.WHITE);
                clearcutText.setTextColor(Color.WHITE);
                thinningText.setTextColor(Color.WHITE);
                firstThinningText.setTextColor(Color.WHITE);
                otherHarvestText.setTextColor(Color.WHITE);
            }

            com.melletor.karttaselaincore.database.sync.WorkSite ws = null;

            // Before the initial sync is done no worksite is looked up, so ws stays null.
            if (CorePreferences.isInitialSyncDone(context)) {
                ws = SyncDatabase.getInstance(context).getLohko(AppSettings.getActiveWorksiteId(context));
            }

            if (ws != null) {
                mapInfoPanel.setVisibility(LinearLayout.VISIBLE);
                // A worksite with tPiste "12" and worksiteCode "A7" shows "12 | A7".
                worksiteText.setText(ws.tPiste + " | " + ws.worksiteCode);
            } else {
                // Without a worksite, special machine types still get a visible panel with an
                // empty label.
                if(AppSettings.isSpecialMachineType(context)){
                    worksiteText.setText("");
                    mapInfoPanel.setVisibility(LinearLayout.VISIBLE);
                }else {
                    mapInfoPanel.setVisibility(LinearLayout.GONE);
                }
            }

            if (AppSettings.isMapLegendVisible(context))
                themeLegend.setVisibility(View.VISIBLE);
            else
                themeLegend.setVisibility(View.GONE);



            // The truck loading button needs a special machine type and an active worksite id. The
            // driving-ban text also needs the loaded worksite to have printed set.
            if (AppSettings.isSpecialMachineType(context) && AppSettings.getActiveWorksiteId(context)!=null) {
                truckLoadingButton.setVisibility(View.VISIBLE);
                if (ws != null && ws.printed) {
                    drivingBanText.setVisibility(View.VISIBLE);
                }else{
                    drivingBanText.setVisibility(View.GONE);
                }
            }else{
                drivingBanText.setVisibility(View.GONE);
                truckLoadingButton.setVisibility(View.GONE);
            }

        } else {
            // Only the panel and the button are changed on this path. The driving-ban text keeps
            // its previous visibility.
            mapInfoPanel.setVisibility(LinearLayout.GONE);
            truckLoadingButton.setVisibility(View.GONE);
        }
    }

    /**
     * The context parameter builds the views and reads the database, while the stored context
     * supplies the own resource id. Map.equals skips the rebuild when keys and colours are
     * unchanged.
     */
    public void updateRouteLegend(Context context, Map<String, Integer> routeColors) {
        if (!this.routeColors.equals(routeColors)) {
            // clear existing legend elements
            routeLegendLayout.removeAllViews();
            // sort routes so that route belonging to own distributor is first
            final String resourceId = AppSettings.getResourceId(this.context).toString();
            // The list is backed by a fresh array, so sorting it leaves the map's key set
            // untouched.
            List<String> sortedRouteKeys = Arrays.asList(routeColors.keySet().toArray(new String[0]));
            Collections.sort(sortedRouteKeys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // The own distributor sorts first and the rest sort by numeric value, so keys
                    // other than the own id must parse as integers. With own id "7" and keys "12",
                    // "7", "3", the order is "7", "3", "12".
                    if (o1.equals(o2)) return 0;
                    else if (o1.equals(resourceId)) return -1;
                    else if (o2.equals(resourceId)) return 1;
                    else return Integer.valueOf(o1) - Integer.valueOf(o2);
                }
            });
            // One padding value is applied on all four sides of each label.
            int padding = context.getResources().getDimensionPixelOffset(R.dimen.route_color_legend_padding);
            // add new elements according to new route colors
            for (String distributorResourceId : sortedRouteKeys) {
                // Keys with no machine in the database get no label.
                Machine machine = SyncDatabase.getInstance(context).getMachine(distributorResourceId);
                if (machine != null) {
                    TextView tv = new TextView(context);
                    if (machine.registrationNumber != null) {
                        tv.setText(machine.registrationNumber);
                    } else {
                        tv.setText(R.string.route_title_unknown_machine);
                    }
                    tv.setTextColor(Color.WHITE);
                    tv.setPadding(padding, padding, padding, padding);
                    tv.setBackgroundColor(routeColors.get(distributorResourceId));
                    routeLegendLayout.addView(tv);
                }
            }
            // A copy is kept, so the next comparison is against exactly what was drawn here.
            this.routeColors = new HashMap<>(routeColors);
        }
    }
}
