/*
 * Builds the worksite dialogs on the support AlertDialog: a list for picking one map geometry or
 * WFS feature, a transport-ban warning, and two yes/cancel confirmations. Picking a geometry goes
 * through setSelectedGeometry, which stores the chosen feature code in AppSettings and sends a
 * local broadcast only when the stored code changes. The two confirmations share one layout and a
 * don't-show-again checkbox whose flag AppSettings keeps under the dialog's message text. Once
 * that flag is set, the dialog is skipped and the listener is called at once as if yes had been
 * pressed. Every dialog uses the same custom title view, with its subtitle and icon hidden.
 */
package fi.dorvolix.silvalogis.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.wfs.WfsFeature;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.stands.StandInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class WorksiteDialogs {
    /**
     * Lists geometries first and then WFS features, each in the given order. Tapping a geometry
     * selects it and closes the dialog. Tapping a feature opens that feature's own dialog and
     * leaves this list open. Either list may be null.
     */
    public static void showGeometrySelectDialog(final Context context, List<MapFeature> geometries, List<WfsFeature> features) {
        // With no geometries the current selection is cleared before anything is shown, so it is
        // dropped even when only WFS features are listed. If both lists are empty, the method ends
        // after clearing.
        if (geometries == null || geometries.isEmpty()) {
            // Deselect selected geometry
            setSelectedGeometry(context, null);

            if (features == null || features.isEmpty()) {
                // No geometries to choose from - do nothing
                return;
            }
        }

        final List<GeometryOption> items = new ArrayList<>(); // dialog list items
        if (geometries != null) {
            for (MapFeature g : geometries) {
                items.add(new GeometryOption(g));
            }
        }
        if (features != null) {
            for (WfsFeature feature: features) {
                items.add(new GeometryOption(feature));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        ((TextView)titleView.findViewById(R.id.marker_dialog_title_text)).setText(R.string.title_select_geometry);
        titleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE); // Don't show subtitle
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE); // Don't show icon
        builder.setCustomTitle(titleView);

        ListView lv = new ListView(context);
        lv.setFocusable(false);
        builder.setView(lv);

        // The geometry rows' click handlers capture this dialog instance so they can dismiss it
        // after a selection.
        final AlertDialog dialog = builder.show();

        // Rows are inflated fresh on every call and convertView is ignored. Each option picks its
        // layout by which of its two fields is set.
        ArrayAdapter<GeometryOption> adapter = new ArrayAdapter<GeometryOption>(context, R.layout.list_item_feature, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final GeometryOption option = getItem(position);

                View view = null;
                // WFS options are checked first. An option built by either constructor has only
                // one non-null field, so the order does not change which branch runs.
                if (option.wfsFeature != null) {
                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.list_item_wfs_feature, null);
                    TextView title = (TextView) layout.findViewById(R.id.feature_title_text);
                    TextView subtitle = (TextView) layout.findViewById(R.id.feature_subtitle_text);

                    title.setText(option.wfsFeature.getTitle(getContext()).toUpperCase());
                    subtitle.setText(option.wfsFeature.getSubtitle(getContext()));

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.showWfsFeatureDialog(context, option.wfsFeature);
                        }
                    });

                    view = layout;
                } else if (option.geometry != null) {
                    LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.list_item_geometry, null);

                    TextView title = (TextView)layout.findViewById(R.id.geometry_item_title);
                    TextView text = (TextView)layout.findViewById(R.id.geometry_item_text);

                    title.setText(option.geometry.getDisplayName(context));
                    // Without label text, the second line keeps whatever text the layout gives it.
                    if (option.geometry.getLabelText() != null) {
                        text.setText(option.geometry.getLabelText());
                    }

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSelectedGeometry(context, option.geometry);
                            dialog.dismiss();
                        }
                    });

                    view = layout;
                }

                return view;
            }
        };

        lv.setAdapter(adapter);

        dialog.setView(lv);
        dialog.show();
    }

    /**
     * Wraps one list entry. Each constructor sets only its own field and leaves the other null,
     * and getView relies on that to choose the row type.
     */
    private static class GeometryOption {
        MapFeature geometry;
        WfsFeature wfsFeature;
        public GeometryOption(WfsFeature feature) {
            this.wfsFeature = feature;
        }
        public GeometryOption(MapFeature geom) {
            this.geometry = geom;
        }
    }

    /**
     * Works out the new selection code and stores it. A null geometry and a stand both leave
     * newGeom null, so either one clears the stored selection; a stand also opens
     * StandInfoActivity with its group, major and minor codes. Example: the stored code is "A1"
     * and the user taps a stand, so newGeom is null, which differs from "A1", and the setting is
     * cleared and the broadcast sent.
     */
    private static void setSelectedGeometry(Context context, MapFeature geometry) {

        String newGeom = null;

        String currentGeom = AppSettings.getSelectedGeometry(context);

        if (geometry != null) {
            // Feature type 70 is a stand: open its info instead of selecting it
            if (geometry.featureType != 70) {
                newGeom = geometry.featureCode;
            } else {
                StandInfoActivity.start(context, geometry.featureGroup, geometry.majorCode, geometry.minorCode);
            }
        }

        // TextUtils.equals treats two nulls as equal, so clearing an already empty selection
        // writes nothing and sends no broadcast. Receivers therefore hear only of real changes.
        if (!TextUtils.equals(currentGeom, newGeom)) {
            AppSettings.setSelectedGeometry(context, newGeom);

            // The intent carries no extras, so receivers must read the new code back from
            // AppSettings.
            Intent broadcast = new Intent("broadcast_geometry_selection_changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }

    /**
     * Warns about active transport bans before a load is recorded, and runs listener only when yes
     * is pressed. An empty list shows nothing, and the listener is not called in that case.
     */
    public static void showTransportBanDialog(Context context, List<String> list, final DialogInterface.OnClickListener listener) {

        if (list.isEmpty()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        ((TextView)titleView.findViewById(R.id.marker_dialog_title_text)).setText("Kuljetuskieltoja voimassa");
        titleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE); // Don't show subtitle
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE); // Don't show icon
        builder.setCustomTitle(titleView);

        // Each ban gets its own bulleted line. For the list ["A", "B"] the message ends with "\n\n
        // - A\n - B".
        String message = "Seuraavat kuljetuskiellot ovat voimassa. Haluatko varmasti tehdä kuormasuoritteen?\n\n - " + TextUtils.join("\n - ", list.toArray(new String[]{}));

        builder.setMessage(message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is dismissed before the listener runs, and the same dialog and button
                // id are passed on to it.
                dialog.dismiss();
                listener.onClick(dialog, id);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * completed chooses between the mark-done wording and the undo wording. The title and the body
     * both follow that choice, and workSiteTitle appears only in the title.
     */
    public static void showCompleteWorksiteDialog(final Context context, String workSiteTitle, boolean completed, final DialogInterface.OnClickListener listener) {
        final String message;
        if (completed == false) {
            message = "Työmaan merkitään takaisin keskeneräiseksi. Jatketaanko?";
        } else {
            message = "Työmaa ja sen kuljetukset merkataan valmiiksi. Jatketaanko?";
        }

        // The message text doubles as the don't-show-again key, so each of the two wordings keeps
        // its own flag, and changing a message string resets its flag. The skipped path passes a
        // null dialog and id 0, so listeners must not rely on the dialog argument.
        if (AppSettings.isDialogDontShowAgain(context, message)) {
            // Just call through with positive answer without showing dialog
            listener.onClick(null, 0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        titleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE); // Don't show subtitle
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE); // Don't show icon

        View confirmView = inflater.inflate(R.layout.dialog_confirm_complete_worksite, null);
        final TextView text = (TextView)confirmView.findViewById(R.id.completed_worksite_text);

        if (completed == false) {
            ((TextView) titleView.findViewById(R.id.marker_dialog_title_text)).setText("Perutaanko työmaan " + workSiteTitle + " valmiiksi merkkaus?");
            text.setText(message);
        } else {
            ((TextView) titleView.findViewById(R.id.marker_dialog_title_text)).setText("Merkitäänkö työmaa " + workSiteTitle + " valmiiksi?");
            text.setText(message);
        }

        builder.setCustomTitle(titleView);
        builder.setView(confirmView);

        CheckBox cb = (CheckBox)confirmView.findViewById(R.id.completed_worksite_dont_show_again_checkbox);
        // The flag is saved on every toggle, before any button is pressed. Checking the box and
        // then cancelling still suppresses the dialog next time. The key read back from the
        // TextView equals message, which matches the lookup above.
        cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setDialogDontShowAgain(context, isChecked, text.getText().toString());
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                listener.onClick(dialog, id);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same confirm flow as the worksite dialog, reusing its layout and checkbox. The title and
     * message come from string resources. The key is the localized message, so the flag follows
     * the text of the current language.
     */
    public static void showDeleteMeasurementConfirm(final Context context, final DialogInterface.OnClickListener listener) {
        final String message = context.getString(R.string.dialog_text_select_measurement_file_delete_confirm);

        if (AppSettings.isDialogDontShowAgain(context, message)) {
            // Just call through with positive answer without showing dialog
            listener.onClick(null, 0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        titleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE); // Don't show subtitle
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE); // Don't show icon

        View confirmView = inflater.inflate(R.layout.dialog_confirm_complete_worksite, null);
        final TextView text = (TextView)confirmView.findViewById(R.id.completed_worksite_text);

        ((TextView) titleView.findViewById(R.id.marker_dialog_title_text)).setText(context.getString(R.string.dialog_title_select_measurement_file_delete_confirm));
        text.setText(message);

        builder.setCustomTitle(titleView);
        builder.setView(confirmView);

        CheckBox cb = (CheckBox)confirmView.findViewById(R.id.completed_worksite_dont_show_again_checkbox);
        cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // As in the worksite confirmation, the flag is written on each toggle under the
                // displayed message text.
                AppSettings.setDialogDontShowAgain(context, isChecked, text.getText().toString());
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, id);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
