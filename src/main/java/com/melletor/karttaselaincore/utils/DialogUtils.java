/*
 * Builds and shows the app's alert dialogs: option lists for trackers, saved locations and a
 * tapped map point, feature and WFS info dialogs, keyword and ongoing-recording lists, and several
 * confirm or message dialogs. The in-place dialogs start from createTitledDialog, which returns an
 * unshown builder with a custom header. The three option-list dialogs go through
 * showOptionsDialog, which adds a coordinate subtitle and a Back button. Choices mostly write
 * CorePreferences values, start activities or start and stop route recordings. The list dialogs
 * are shown first and only then get their item listeners and adapters, because those listeners
 * need the shown AlertDialog to dismiss it.
 */
package com.melletor.karttaselaincore.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.annotations.AnnotationDetailsActivity;
import com.melletor.karttaselaincore.annotations.KeywordListAdapter;
import com.melletor.karttaselaincore.database.features.FeatureItem;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.routes.RouteRecordingManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.melletor.karttaselaincore.wfs.WfsFeature;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DialogUtils {
	/**
	 * Inflates the shared header layout and fills its title, subtitle and icon. A null subtitle or
	 * icon sets that view to GONE so it takes no space. Only null hides the subtitle: an empty
	 * string leaves a visible, blank line. The builder comes back unshown, so callers can still
	 * add items, views and buttons before calling show().
	 */
	public static AlertDialog.Builder createTitledDialog(Context context, String title, String subTitle, Integer iconResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent because the builder attaches it as the custom title.
		View customTitleView = layoutInflater.inflate(R.layout.marker_dialog_custom_title, null);
		((TextView)customTitleView.findViewById(R.id.marker_dialog_title_text)).setText(title);
		if (subTitle != null) {
			((TextView)customTitleView.findViewById(R.id.marker_dialog_subtitle_text)).setText(subTitle);
		}
		else {
			customTitleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE);
		}
		if (iconResId != null) {
			((ImageView)customTitleView.findViewById(R.id.marker_dialog_icon)).setImageResource(iconResId);
		}
		else {
			customTitleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);
		}
		builder.setCustomTitle(customTitleView);

		return builder;
	}

	/**
	 * Shows the option list for a tracker. The order of the items array is the contract with the
	 * switch below: index 0 hides, 1 hides all and 2 records. Reordering one means reordering the
	 * other.
	 */
	public static void showRecordedRouteOptions(final Context context, final TrackerInfo trackerInfo) {
		
		final CharSequence items[] = {
				context.getText(R.string.hide_tracker),
				context.getText(R.string.hide_all_trackers),
				context.getText(R.string.record_tracker_route),
		};
		
		// The subtitle shows the coordinates of trackerInfo.position; a null position gives an
		// empty subtitle.
		showOptionsDialog(context, trackerInfo.title, R.drawable.ic_tracker_dialog, trackerInfo.position, items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item) {
		        case 0: // hide
		        	// Hides only this tracker, identified by its tag.
		        	CorePreferences.setTrackerShown(context, trackerInfo.tag, false);
		            break;
		            
		        case 1: // hide all trackers
		            // Empties the set of shown tracker ids and also turns trackers off entirely,
		            // so the map shows none.
		            CorePreferences.setShownTrackerIds(context, new HashSet<String>());
					CorePreferences.setTrackersEnabled(context, false);
		            break;
		            
		        case 2: // record route
		        	// Starts recording the route of this tracker through the recording manager.
		        	RouteRecordingManager.getInstance(context).startRecording(context, trackerInfo);
		        	break;
		        }
		        // Every choice closes the dialog, including a choice with no case here.
		        dialog.dismiss();
		    }
		});
	}

	/**
	 * Shows the option list for a saved annotation. Each index keeps its meaning whatever the
	 * labels say: 0 opens details, 1 hides or stops, 2 hides all.
	 */
	public static void showLocationOptions(final Context context, final SyncItem item) {
		

		
		// Read once, when the dialog is built. If recording stops while the dialog is open, option
		// 1 still takes the stop-recording branch. A null recorded-route id simply makes this
		// false; item.id itself must not be null.
		final boolean isRecordedRoute = item.id.equals(CorePreferences.getRecordedRouteLocalId(context));
		
		final CharSequence items[] = {
				context.getText(R.string.location_info),
				context.getText(R.string.hide_location),
				context.getText(R.string.hide_all_locations),
		};
		
		// For the route being recorded, "hide" stops the recording instead
		if (isRecordedRoute) {
			// Only the label is swapped. The array keeps three entries, so the switch indices stay
			// valid.
			items[1] = context.getText(R.string.stop_recording);
		}
		
		int iconResId = R.drawable.ic_point;
		// Routes and single points get different header icons.
		if (item.isRoute()) iconResId = R.drawable.ic_route;
		
		// The annotation's notes serve as the dialog title.
		showOptionsDialog(context, item.notes, iconResId, item.location, items, new DialogInterface.OnClickListener() {
		    // Named item2 because item already names the captured SyncItem.
		    public void onClick(DialogInterface dialog, int item2) {
		        switch (item2) {
		        case 0: // show details
		        	Intent showAnnotationIntent = new Intent(context, AnnotationDetailsActivity.class);
		        	// The details screen receives the annotation id under the "id" extra.
		        	showAnnotationIntent.putExtra("id", item.id);
		        	context.startActivity(showAnnotationIntent);
		        	break;
		            
		        case 1: // hide
		        	if (isRecordedRoute) {
		        		RouteRecorder.getInstance().stopRecording(context);
		        	}
		        	else {
		        		CorePreferences.setAnnotationShown(context, item.id, false);
		        	}
		            break;
		            
		        case 2: // hide all locations
		            // Empties the set of shown annotation ids. Unlike hiding all trackers, no
		            // enabled flag is changed here.
		            CorePreferences.setShownAnnotationIds(context, new HashSet<String>());
		            break;
		        }
		        dialog.dismiss();
		    }
		});
	}
	
	/**
	 * Offers one action for a point picked during quick navigation: creating an annotation there.
	 */
	public static void showQuickNavigationDialog(final Context context, final LatLng location) {
		final CharSequence items[] = {
				context.getText(R.string.quick_navigation_dialog_create_annotation),
		};
		
		showOptionsDialog(context, context.getString(R.string.quick_navigation_dialog_title), R.drawable.ic_navigation_target_icon, location, items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item) {
		        case 0: // create annotation
		        	// Centres the map on the point first, then switches into annotation-creation
		        	// mode. Map-feedback creation is cleared at the same time.
		        	MapManager.getConfig().moveToLocation(location, null);
		        	CorePreferences.setCreatingAnnotation(context, true);
		        	CorePreferences.setMapFeedbackCreating(context, false);
		        	break;
		        }
		        dialog.dismiss();
		    }
		});
	}

	/**
	 * Builds and shows a list dialog whose subtitle gives the location twice. For lat 60.1699 and
	 * lon 24.9384 the first line is "60.169900, 24.938400". The second line is "N <x>, E <y>
	 * (ETRS-TM35FIN)". Locale.US keeps the decimal point a '.' on every device locale. A null
	 * location leaves the subtitle as "", which still shows as a blank line.
	 */
	private static AlertDialog showOptionsDialog(Context context, String name, int iconResId, LatLng location, final CharSequence items[], DialogInterface.OnClickListener buttonHandler) {
		String subTitle = "";
		if (location != null) {
			subTitle = String.format(Locale.US, "%.6f", location.getLatitude()) + ", " + String.format(Locale.US, "%.6f", location.getLongitude()) + "\n";
			// The grid point's x is printed after "N" and its y after "E".
			GeoUtils.GridPoint gp = GeoUtils.toTm35Grid(location.getLatitude(), location.getLongitude());
			subTitle += "N " + gp.x + ", E " + gp.y + " (ETRS-TM35FIN)";
		}
		
		AlertDialog.Builder builder = DialogUtils.createTitledDialog(context, name, subTitle, iconResId);
		// Tapping an item calls buttonHandler with the item's index. The handlers above dismiss
		// the dialog themselves.
		builder.setItems(items, buttonHandler);
		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// cancel() rather than dismiss(), so any cancel listener also runs before the
				// dialog closes.
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	/**
	 * Lists the items of a map cluster. Each cluster item must be a FeatureItem, because the click
	 * and row code casts it; another ClusterItem type would throw ClassCastException.
	 */
	public static void showFeatureDialog(final Context context, final GeoUtils.Cluster cluster) {
		AlertDialog.Builder builder = DialogUtils.createTitledDialog(context, context.getString(R.string.title_dialog_feature), null, null);
		ListView listView = new ListView(context);
		listView.setFocusable(false);
		
		builder.setView(listView);
		builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Opens the layers screen with the feature-category section requested. The AlertDialog
		// button also closes this dialog.
		builder.setPositiveButton(R.string.feature_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, LayersActivity.class);
				intent.putExtra("show_feature_categories", true);
				context.startActivity(intent);
			}
		});
		// Shown before the listener and adapter are set, so both can capture this AlertDialog and
		// dismiss it.
		final AlertDialog alert = builder.show();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				FeatureItem item = (FeatureItem)cluster.items.get(position);
				// Tapping a row selects the feature, resets the navigated ids by passing null,
				// then marks only this feature as navigated.
				CorePreferences.setSelectedFeatureId(context, item.id);
				CorePreferences.setNavigatedFeatureIds(context, null);
				CorePreferences.setFeatureNavigated(context, item.id, true);
				alert.dismiss();
			}
		});
		
		// A snapshot taken once. Every row's route button compares against this value, not the
		// live preference. That holds because each button press also closes the dialog.
		final String selectedId = CorePreferences.getSelectedFeatureId(context);
		
		// super.getView fills feature_title_text from each ClusterItem's toString(). The code
		// below then fills the other views of the row.
		ArrayAdapter<GeoUtils.ClusterItem> adapter = new ArrayAdapter<GeoUtils.ClusterItem>(context, R.layout.list_item_feature,  R.id.feature_title_text, cluster.items) {
		    @Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
		        View v = super.getView(position, convertView, parent);
		        
		        final FeatureItem item = (FeatureItem)cluster.items.get(position);
		        
		        TextView subtitle = ((TextView)v.findViewById(R.id.feature_subtitle_text));
		        
		        // VISIBLE is set explicitly because ListView recycles rows: a convertView may come
		        // from a row that set this view GONE.
		        if (!TextUtils.isEmpty(item.typeName)) {
		        	subtitle.setVisibility(View.VISIBLE);
		        	subtitle.setText(item.typeName);
		        }
		        else {
		        	subtitle.setVisibility(View.GONE);
		        }
		        
		        TextView description = ((TextView)v.findViewById(R.id.feature_description_text));
		        if (!TextUtils.isEmpty(item.info)) {
		        	description.setVisibility(View.VISIBLE);
		        	description.setText(item.info);
		        }
		        else {
		        	description.setVisibility(View.GONE);
		        }
		        
		        ((ImageView)v.findViewById(R.id.feature_icon)).setImageResource(item.getItemId());

		        Button showRouteButton = (Button)v.findViewById(R.id.show_feature_route_button);
		        
		        // Only route features get the button. Its label says hide when this route is the
		        // selected one, otherwise show.
		        if (item.isRoute()) {
		        	if (item.id.equals(selectedId)) {
		        		showRouteButton.setText(context.getString(R.string.hide_feature_route));
		        	}
		        	else {
		        		showRouteButton.setText(context.getString(R.string.show_feature_route));
		        	}
		        	showRouteButton.setVisibility(View.VISIBLE);
		        	showRouteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Acts as a toggle. If route A is selected, A's button clears the
							// selection to null; route B's button replaces it with B.
							if (item.id.equals(selectedId)) {
								CorePreferences.setSelectedFeatureId(context, null);
							}
							else {
								CorePreferences.setSelectedFeatureId(context, ((FeatureItem)cluster.items.get(position)).id);
							}
							alert.dismiss();
						}
					});
		        }
		        else {
		        	// Hidden explicitly for non-routes, again because a recycled row may have
		        	// shown it.
		        	showRouteButton.setVisibility(View.GONE);
		        }
		        
		        return v;
		    }
		};

		listView.setAdapter(adapter);
	}

	/**
	 * Shows a WFS feature with an uppercased title and one row per property. Each row holds the
	 * uppercased key and its value. Rows appear in the iteration order of the map that
	 * getProperties returns.
	 */
	public static void showWfsFeatureDialog(final Context context, WfsFeature feature) {
		AlertDialog.Builder builder = createTitledDialog(context, feature.getTitle(context).toUpperCase(), feature.getSubtitle(context), null);
		
		builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		Map<String, String> props = feature.getProperties(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		View fullView = layoutInflater.inflate(R.layout.dialog_wfs_feature_info, null);
		LinearLayout infoLayout = (LinearLayout)fullView.findViewById(R.id.wfs_info_dialog_layout);
		for (String f : props.keySet()) {
			View infoView = layoutInflater.inflate(R.layout.list_item_wfs_feature_info, null);
			TextView titleText = ((TextView)infoView.findViewById(R.id.wfs_feature_info_title));
			TextView infoText = ((TextView)infoView.findViewById(R.id.wfs_feature_info_text));
			titleText.setText(f.toUpperCase());
			infoText.setText(props.get(f));
			infoLayout.addView(infoView);
		}

		// The view is attached before the description row is added. That still works, because
		// infoLayout lives inside fullView, so later additions appear in the dialog.
		builder.setView(fullView);
		
		// If description is present, show it in another view.
		Spanned description = feature.getDescription();
		// A null description adds nothing. Otherwise the row hides its title, and
		// LinkMovementMethod makes links in the Spanned text respond to taps.
		if (description != null) {
			View descriptionView = layoutInflater.inflate(R.layout.list_item_wfs_feature_info, null);
			descriptionView.findViewById(R.id.wfs_feature_info_title).setVisibility(View.GONE);
			TextView infoText = ((TextView)descriptionView.findViewById(R.id.wfs_feature_info_text));
			infoText.setText(description);
			infoText.setMovementMethod(LinkMovementMethod.getInstance());
			infoLayout.addView(descriptionView);
		}
		
		builder.show();
	}
	
	/**
	 * Called only when the user confirms.
	 */
	public interface ConfirmListener {
		public abstract void onConfirm();
	}
	
	/**
	 * A selectionSize below 1 shows nothing. A size of 1 uses stringSingle as it is. A larger size
	 * formats stringMultiple with the count: for 3, String.format(stringMultiple, 3). Only the
	 * positive button calls the listener; the other callbacks do nothing.
	 */
	public static void showDeleteConfirmDialog(final Context context, int selectionSize, final ConfirmListener listener, String stringSingle, String stringMultiple) {
		if (selectionSize < 1) return;
		
		final String message = selectionSize > 1 ? String.format(stringMultiple, selectionSize) : stringSingle;
		
		KarttaselainCoreDialogActivity.show(context, "delete_confirm_dialog", message, context.getString(R.string.yes), context.getString(R.string.no), new AlertDialogFragment.DialogCallback() {
			@Override
			public void onPositiveClick(String message, String tag, String post) {
				listener.onConfirm();
			}
			
			@Override
			public void onNegativeClick(String message, String tag) {}
			
			@Override
			public void onNeutralClick(String message, String tag, String post) {}

			@Override
			public void onCancel2(String message, String tag) {}
			
		});
	}

	/**
	 * Same as above, with the app's default single and multiple removal texts.
	 */
	public static void showDefaultDeleteConfirmDialog(final Context context, int selectionSize, final ConfirmListener listener) {
		showDeleteConfirmDialog(context, selectionSize, listener, context.getString(R.string.remove_single_item_confirm_text), context.getString(R.string.remove_multiple_items_confirm_text));
	}

	/**
	 * The positive button opens the store page for this app's package id. It tries the market:
	 * scheme first. If no activity handles that, ActivityNotFoundException is thrown and the https
	 * store URL is opened instead.
	 */
	public static void showUpdateRequiredDialog(final Context context) {
		KarttaselainCoreDialogActivity.show(context, "dialog_update_required", context.getString(R.string.too_old_application_version), context.getString(R.string.update), context.getString(R.string.cancel), new AlertDialogFragment.DialogCallback() {
			@Override
			public void onPositiveClick(String message, String tag, String post) {
				String appName = context.getPackageName(); 

		        try {
		        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		        } 
		        catch (android.content.ActivityNotFoundException anfe) {
		        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
		        }
				
				
			}

			@Override
			public void onNegativeClick(String message, String tag) {}
			
			@Override
			public void onNeutralClick(String message, String tag, String post) {}

			@Override
			public void onCancel2(String message, String tag) {}
				
		});
	}
	
	/**
	 * A message dialog with no dismiss listener.
	 */
	public static void showMessageDialog(final Context context, String title, String message) {
		showMessageDialogWithDismiss(context, title, message, null);
	}
	/**
	 * Only an OK button is offered. The optional listener runs whenever the dialog is dismissed,
	 * whether by OK or by back or an outside touch, so it also covers closes that skip OK.
	 */
	public static void showMessageDialogWithDismiss(final Context context, String title, String message, DialogInterface.OnDismissListener onDismissListener) {
		AlertDialog.Builder builder = createTitledDialog(context, title, null, null);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		if (onDismissListener != null) builder.setOnDismissListener(onDismissListener);
		builder.show();
	}
	
	/**
	 * Shown through AlertDialogFragment under the fixed tag "dialog_old_map_data_in_cache", with
	 * clear and do-not-clear button labels.
	 */
	public static void showOldMapDataDialog(FragmentManager fm, final Context context) {
		AlertDialogFragment.showDialog(fm, "dialog_old_map_data_in_cache", context.getString(R.string.app_name), context.getString(R.string.old_map_data_in_cache), context.getString(R.string.clear_old_map_data), context.getString(R.string.do_not_clear_old_map_data));
	}
	
	public static void showNauticalMapsDisclaimer(FragmentManager fm, final Context context, String title) {
		// Uses the long form of showDialog, with accept and back labels plus the disclaimer title
		// and text.
		AlertDialogFragment.showDialog(fm, "dialog_nautical_maps_disclaimer", title, context.getString(R.string.nautical_maps_disclaimer_title), null, context.getString(R.string.nautical_maps_disclaimer_text), context.getString(R.string.accept), context.getString(R.string.back), null, null, false, true);
	}

	public static void showEmailNotConfirmedDialog(final Context context, String email) {
		// The email string is passed where the other dialogs pass a tag. All four callbacks are
		// empty, so no button does anything here.
		KarttaselainCoreDialogActivity.show(context, email, context.getString(R.string.dialog_email_not_confirmed), context.getString(R.string.back), context.getString(R.string.button_send_again), new AlertDialogFragment.DialogCallback() {
			@Override
			public void onPositiveClick(String message, String tag2, String post) {}

			@Override
			public void onNegativeClick(String message, String tag2) {}
			
			@Override
			public void onNeutralClick(String message, String tag2, String post) {}

			@Override
			public void onCancel2(String message, String tag2) {}
			
		});
	}
	
	public static void showOnlineModeRequestDialog(FragmentManager fm, final Context context) {
		// Asks whether to switch to online mode, under the tag "dialog_request_online_mode".
		AlertDialogFragment.showDialog(fm, "dialog_request_online_mode", context.getString(R.string.app_name), context.getString(R.string.request_online_mode), context.getString(R.string.yes), context.getString(R.string.no));
	}

	/**
	 * Receives each keyword the user picks from the list.
	 */
	public interface KeywordSelectionListener {
		void onKeywordSelected(String keyword);
	}

	/**
	 * A null or empty map shows only a message and a Back button. Otherwise the user can pick
	 * several keywords in a row. Each pick is reported and then removed from the caller's map, so
	 * the list shrinks, and the dialog closes after the last one.
	 */
	public static void showKeywordListDialog(Context context, final KeywordSelectionListener keywordSelectionListener, final TreeMap<String, Integer[]> keywordCounts) {
		AlertDialog.Builder builder = createTitledDialog(context, context.getString(R.string.new_annotation_add_keyword_from_list_title), null, null);

		if ((keywordCounts == null) || (keywordCounts.isEmpty())) {
			builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.setMessage(context.getString(R.string.new_annotation_add_keywords_no_keywords));
			builder.show();
		}
		else {
			ListView listView = new ListView(context);
			listView.setFocusable(false);
			builder.setView(listView);
			builder.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.show();

			final KeywordListAdapter adapter = new KeywordListAdapter(context, R.layout.single_item, keywordCounts);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is matched to the key at that index in the TreeMap's sorted key
					// order. With keys {a, b, c}, tapping position 1 yields "b" and leaves {a, c}.
					String keyword = (String) keywordCounts.keySet().toArray()[position];
					keywordSelectionListener.onKeywordSelected(keyword);
					// This mutates the map the caller passed in; the caller sees the removals.
					keywordCounts.remove(keyword);
					// Refreshes the adapter so the list reflects the removed key.
					adapter.notifyDataSetChanged();
					if (keywordCounts.isEmpty()) {
						alert.dismiss();
					}
				}
			});

			listView.setAdapter(adapter);
		}
	}

	/**
	 * The caller supplies the save and discard actions. Back only cancels, leaving route planning
	 * as it was.
	 */
	public static void showRoutePlanningFinishDialog(Context context, DialogInterface.OnClickListener saveOnClickListener, DialogInterface.OnClickListener discardOnClickListener) {
		AlertDialog.Builder builder = createTitledDialog(context, context.getString(R.string.dialog_title_route_planning), null, null);

		builder.setMessage(R.string.confirm_finish_route_planning);
		builder.setPositiveButton(R.string.route_planning_save_button, saveOnClickListener);
		builder.setNegativeButton(R.string.route_planning_discard_button, discardOnClickListener);
		builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Lists every ongoing recording. The user's own recorded route comes first, when its id is
	 * non-null. Then comes each tracker whose extraInfo is non-empty. For example, own route "r1"
	 * plus recording trackers "t1" and "t2" give ["r1", "t1", "t2"].
	 */
	public static void showOngoingRecordingsDialog(final Context context) {
		AlertDialog.Builder builder = createTitledDialog(context, context.getString(R.string.title_ongoing_recordings), null, null);

		String recordingId = CorePreferences.getRecordedRouteLocalId(context);
		final List<String> recordingIds = new ArrayList<String>();
		if (recordingId != null) {
			recordingIds.add(recordingId);
		}
		for (TrackerInfo trackerInfo : SyncDatabase2.getInstance(context).getAllTrackers()) {
			// A non-empty extraInfo is what counts a tracker as recording here.
			if (!TextUtils.isEmpty(trackerInfo.extraInfo)) {
				recordingIds.add(trackerInfo.tag);
			}
		}

		ListView listView = new ListView(context);
		listView.setFocusable(false);
		builder.setView(listView);
		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Shown before the listener and adapter are set, so both can capture this AlertDialog and
		// dismiss it.
		final AlertDialog alert = builder.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String recordingId = recordingIds.get(position);
				// Rechecks the current recorded-route id on each tap. A match moves the map to
				// that annotation's location at zoom 10; any other id is looked up as a tracker.
				if (TextUtils.equals(recordingId, CorePreferences.getRecordedRouteLocalId(context))) {
					SyncItem ai = SyncDatabase2.getInstance(context).getAnnotation(recordingId, true);
					if (ai != null) {
						MapManager.getConfig().moveToLocation(ai.location, 10);
					}
				}
				else {
					TrackerInfo trackerInfo = SyncDatabase2.getInstance(context).getTracker(recordingId);
					// Trackers that are missing or have no position leave the map where it is; the
					// dialog still closes.
					if (trackerInfo != null && trackerInfo.position != null) {
						MapManager.getConfig().moveToLocation(trackerInfo.position, 10);
					}
				}
				alert.dismiss();
			}

		});

		// super.getView first writes the raw id into the title view. That text is then replaced by
		// a name where one is found.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_ongoing_recording, R.id.stop_recording_title_text, recordingIds) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				TextView nameText = ((TextView)v.findViewById(R.id.stop_recording_title_text));
				ImageView icon = ((ImageView)v.findViewById(R.id.stop_recording_icon));

				final String recordingId = getItem(position);

				// Decided per row when it is bound, against the live preference.
				final boolean isRecording = TextUtils.equals(recordingId, CorePreferences.getRecordedRouteLocalId(context));		        

				if (isRecording) {
					SyncItem ai = SyncDatabase2.getInstance(context).getAnnotation(recordingId, false);
					if (ai != null) {
						nameText.setText(ai.notes);
					}
					else {
						// Falls back to a generic own-route label when the annotation cannot be
						// loaded.
						nameText.setText(R.string.own_route);
					}
					icon.setImageResource(R.drawable.ic_map_route_pin);
				}
				else {
					TrackerInfo trackerInfo = SyncDatabase2.getInstance(context).getTracker(recordingId);
					// An unknown tracker keeps the raw id text that super.getView wrote into the
					// row.
					if (trackerInfo != null) {
						nameText.setText(trackerInfo.title);
					}
					icon.setImageResource(R.drawable.ic_map_pin_tracker);
				}

				Button stopButton = (Button)v.findViewById(R.id.stop_recording_button);
				stopButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The user's own route is stopped through RouteRecorder; a tracker
						// recording is stopped by id through RouteRecordingManager. Either way the
						// dialog then closes.
						if (isRecording) {
							RouteRecorder.getInstance().stopRecording(context);
						}
						else {
							RouteRecordingManager.getInstance(context).stopRecording(context, recordingId);
						}
						alert.dismiss();
					}
				});

				return v;
			}
		};

		listView.setAdapter(adapter);
	}

}
