/*
 * Shows and edits one transport receipt (a Stock row) together with the transportation (a
 * Contract) it belongs to, inside an AlertDialog built by a retained DialogFragment.
 * onCreateDialog loads the receipt twice from SyncDatabase: editedReceipt takes every keystroke
 * and spinner choice, and originalReceipt keeps the stored values. Each editor change calls
 * updateSaveButton, which runs applyChanges(false) to compare the two without writing anything and
 * enables Save only when they differ. Pressing Save runs applyChanges(true), which copies the
 * differing fields, checks the destination and "done" rules, saves, then triggers a sync and
 * notifies the ReceiptChangeListener. The cancel button instead deletes the receipt after a
 * confirmation dialog.
 */
package fi.dorvolix.silvalogis.truck_transportations;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.ConsignmentContract;
import com.melletor.karttaselaincore.database.sync.ConsignmentProduct;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.ResourceSummary;
import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.NumberUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.storages.TrailerVolumeTracker;
import fi.dorvolix.silvalogis.storages.TruckLoadView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class TransportReceiptDialog extends DialogFragment {

    /**
     * Holds the stored field values; applyChanges compares against these and copies the accepted
     * edits into this object before saving it.
     */
    Stock originalReceipt;
    /**
     * Working copy that the text watchers and the spinner write into; it is never saved itself.
     */
    Stock editedReceipt;
    /**
     * The transportation the receipt belongs to; its sentFlag drives the "done" checkbox, hides
     * the cancel button and gates destination removal.
     */
    Contract loadReceipt;
    /**
     * Last non-empty text typed into the VAT field; saveVatHistory adds it to the stored
     * suggestion list.
     */
    private String vatCode;
    /**
     * Spinner position of the last accepted destination choice, used to jump back when a removal
     * of the destination is blocked; null until a choice is recorded.
     */
    private Integer selectedDestinationPosition = null;

    /**
     * Callback for the caller, fired after a save or a delete so it can refresh its own lists.
     */
    public interface ReceiptChangeListener {
        void onChanged();
    }

    ReceiptChangeListener receiptChangeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the fields, including the listener set in show(), when the
        // activity is recreated.
        setRetainInstance(true);

        // The id comes only from the argument bundle set in show(), so the dialog has to be opened
        // through that method.
        String receiptId = getArguments().getString("transportReceiptId");
        originalReceipt = SyncDatabase.getInstance(getActivity()).getTransportReceipt(receiptId);
        // Read a second time so that applyChanges can compare edits field by field against
        // originalReceipt; the two reads are expected to give separate objects.
        editedReceipt = SyncDatabase.getInstance(getActivity()).getTransportReceipt(receiptId);
        // The receipt's rivi field is the key used to look up its transportation.
        loadReceipt = SyncDatabase.getInstance(getActivity()).getTransportationById(originalReceipt.rivi);

        // Get dialog title
        HarvestRecord storageAmount = SyncDatabase.getInstance(getContext()).getStorageAmountForRivi(loadReceipt.party, loadReceipt.reference);
        // The storage amount's tsop and tKoodi pick the consignment contract and product, and the
        // product's tPiste picks the delivery destination shown under the title.
        ConsignmentContract cc = SyncDatabase.getInstance(getContext()).getConsignmentContract(storageAmount.tsop);
        ConsignmentProduct cp = SyncDatabase.getInstance(getContext()).getConsignmentProduct(storageAmount.tsop, storageAmount.tKoodi);
        ResourceSummary deliveryDestination = SyncDatabase.getInstance(getContext()).getDeliveryDestination(cp.tPiste);

        String title = cp.tuoteNo + " " + cp.ni;
        AlertDialog.Builder builder = DialogUtils.createTitledDialog(getContext(), title, null, null);

        // Prepare dialog view
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogLayout = inflater.inflate(R.layout.dialog_transport_receipts, null);

        TruckLoadView truckLoadView = (TruckLoadView)dialogLayout.findViewById(R.id.truck_load);
        // The load view only displays the trailer volumes for this receipt; it is disabled so it
        // cannot be edited here.
        truckLoadView.setLoadInfo(new TrailerVolumeTracker(getActivity(), null, SyncDatabase.getInstance(getActivity()), originalReceipt));
        truckLoadView.setEnabled(false);

        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(5);

        TextView deliveryDestinationTitle = (TextView)dialogLayout.findViewById(R.id.delivery_destination_title);
        // A missing destination record is shown as a question mark instead of failing.
        if (deliveryDestination != null) {
            deliveryDestinationTitle.setText(deliveryDestination.name + " " + deliveryDestination.code);
        } else {
            deliveryDestinationTitle.setText("?");
        }

        TextView consignmentContractTitle = (TextView)dialogLayout.findViewById(R.id.title_consignment_contract);
        consignmentContractTitle.setText(cc.oKoodi + " " + cc.nimi);

        TextView worksiteInfoTextView = (TextView)dialogLayout.findViewById(R.id.title_worksite_info);
        worksiteInfoTextView.setText("Korjuulohko: " + storageAmount.pvt + " Varasto: " + storageAmount.varasto);

        int selectedTargetPosition = 0;
        // The editors are built only when a receipt was found; otherwise the layout's no-receipts
        // info view is made visible instead.
        if (originalReceipt != null) {
            final EditText volumeEditText = (EditText) dialogLayout.findViewById(R.id.query_m3_value_edit_text);
            volumeEditText.setHint("Syötä tehdasmitattu tilavuus");
            volumeEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The field is filled before its watcher is attached, so loading the stored value does
            // not count as an edit.
            if (originalReceipt.volume != null) {
                volumeEditText.setText(originalReceipt.volume.toString());
            }
            volumeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Clearing the field stores 0.0 rather than null; for example a receipt stored
                    // with a null volume that is typed into and then cleared ends at 0.0, which
                    // differs from null, so Save becomes enabled.
                    if (!TextUtils.isEmpty(charSequence)) {
                        editedReceipt.volume = NumberUtils.parseNumber(charSequence.toString());
                    } else {
                        editedReceipt.volume = 0.0;
                    }

                    updateSaveButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Despite the field's id, this editor reads and writes the receipt's price field, with
            // the same rule of empty text becoming 0.0.
            final EditText kgEditText = (EditText) dialogLayout.findViewById(R.id.query_tons_value_edit_text);
            kgEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (originalReceipt.price != null) {
                kgEditText.setText(originalReceipt.price.toString());
            }
            kgEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!TextUtils.isEmpty(charSequence)) {
                        editedReceipt.price = NumberUtils.parseNumber(charSequence.toString());
                    } else {
                        editedReceipt.price = 0.0;
                    }

                    updateSaveButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // The spinner list is this list plus a placeholder at position 0, so list index i is
            // shown at spinner position i + 1.
            final ArrayList<ResourceSummary> deliveryDestinations = SyncDatabase.getInstance(getContext()).getDeliveryDestinations(true);
            ArrayList<String> displayOptions = new ArrayList<>();
            displayOptions.add("Valitse toimituspaikka");

            ResourceSummary originalDestination = null;
            // The receipt's source name decides which destination is marked as the original one.
            for (ResourceSummary rs : deliveryDestinations) {
                if (rs.name.equals(editedReceipt.source)) {
                    originalDestination = rs;
                    break;
                }
            }

            // The original destination is moved to the front of the list, so it shows at spinner
            // position 1 with a suffix added.
            if (originalDestination != null) {
                deliveryDestinations.remove(originalDestination);
                deliveryDestinations.add(0, originalDestination);
            }

            for (int i = 0; i < deliveryDestinations.size(); i++) {
                ResourceSummary rs = deliveryDestinations.get(i);

                String s;
                // The unit is appended only when present, giving "name | code, unit" or "name |
                // code".
                if (rs.unit != null)
                    s = rs.name + " | " + rs.code + ", " + rs.unit;
                else
                    s = rs.name + " | " + rs.code;

                if (i == 0 && originalDestination != null) {
                    s += " (alkuperäinen)";
                }

                displayOptions.add(s);

                // The preselected position comes from the receipt's target; for example a target
                // matching the list entry at index 2 selects spinner position 3, and no match
                // leaves the placeholder at 0.
                if (rs.name.equals(originalReceipt.target))
                    selectedTargetPosition = i + 1;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, displayOptions);

            final Spinner spinner = (Spinner) dialogLayout.findViewById(R.id.deliveryDestinationSpinner);
            spinner.setAdapter(adapter);
            spinner.setSelection(selectedTargetPosition);
            spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
                    // Position 0 (the placeholder) or an entry with an empty name both mean "no
                    // destination".
                    if (position == 0 || TextUtils.isEmpty(deliveryDestinations.get(position - 1).name)) {
                        editedReceipt.target = null;
                        // Removing a destination that was set is checked with
                        // canRemoveDestination: when that returns false a warning is shown and the
                        // empty choice is kept; when it returns true (it has already shown its own
                        // message) the spinner is moved back to the last recorded position.
                        if (originalReceipt.target != null) {
                            if (!canRemoveDestination(loadReceipt.sentFlag)) {
                                DialogUtils.showMessageDialog(getContext(), getString(R.string.app_name), "Huom! Toimituspisteen poistaminen lisää tämän suoritteen nykyiseen kuljetuksessa olevaan kuormaan.");
                                selectedDestinationPosition = position;
                            } else {
                                if (selectedDestinationPosition != null) {
                                    spinner.setSelection(selectedDestinationPosition);
                                }
                            }
                        }
                    } else {
                        // Entries are mapped back to the list with position - 1 because of the
                        // placeholder.
                        editedReceipt.target = deliveryDestinations.get(position - 1).name;
                        selectedDestinationPosition = position;
                    }

                    updateSaveButton();
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

                }
            });

            EditText kilometersEditText = (EditText) dialogLayout.findViewById(R.id.query_kilometers_value_edit_text);
            if (originalReceipt.level != null) {
                kilometersEditText.setText(originalReceipt.level.toString());
            }
            kilometersEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!TextUtils.isEmpty(charSequence)) {
                        // Parsed with Integer.valueOf, so the text has to be a whole number; an
                        // empty field stores null.
                        editedReceipt.level = Integer.valueOf(charSequence.toString());
                    } else {
                        editedReceipt.level = null;
                    }

                    updateSaveButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            final AutoCompleteTextView vatEditText = (AutoCompleteTextView)dialogLayout.findViewById(R.id.vat_edit_text);
            // The stored suggestions are kept oldest first, so they are reversed here to put the
            // newest at the top of the dropdown.
            ArrayList<String> suggestions = AppSettings.getVatSuggestions(getContext());
            Collections.reverse(suggestions);
            if (suggestions.size() > 0) {
                ArrayAdapter<String> vatHistoryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions);
                vatEditText.setAdapter(vatHistoryAdapter);
            }

            if (originalReceipt.note != null) {
                vatEditText.setText(originalReceipt.note);
            }

            vatEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Non-empty text is also kept in vatCode so that closing or saving records it
                    // in the suggestion history.
                    if (!TextUtils.isEmpty(charSequence)) {
                        editedReceipt.note = charSequence.toString();
                        vatCode = editedReceipt.note;
                    } else {
                        // Empty text clears the note and vatCode only when the note was set.
                        if (!TextUtils.isEmpty(editedReceipt.note)) {
                            editedReceipt.note = null;
                            vatCode = null;
                        }
                    }

                    updateSaveButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            EditText receiptInfoOus = (EditText) dialogLayout.findViewById(R.id.receipt_info_edit_text);

            if (originalReceipt.reference != null) {
                receiptInfoOus.setText(originalReceipt.reference);
            }

            receiptInfoOus.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // An empty field is stored as null rather than as an empty string.
                    if (!TextUtils.isEmpty(charSequence)) {
                        editedReceipt.reference = charSequence.toString();
                    } else {
                        editedReceipt.reference = null;
                    }

                    updateSaveButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            View noTransportInfo = dialogLayout.findViewById(R.id.no_transport_receipts_info);
            noTransportInfo.setVisibility(View.VISIBLE);
        }

        builder.setView(dialogLayout);

        final AlertDialog dialog = builder.create();

        Button closeButton = (Button) dialogLayout.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing keeps the typed VAT code in the history but does not save the receipt
                // changes.
                saveVatHistory();

                dialog.dismiss();
            }
        });

        final CheckBox doneCheckBox = (CheckBox) dialogLayout.findViewById(R.id.transport_done);
        // The checkbox starts from the transportation's sentFlag; applyChanges compares it against
        // that flag to detect a change.
        doneCheckBox.setChecked(loadReceipt.sentFlag);
        doneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSaveButton();
            }
        });

        Button cancelButton = (Button)dialogLayout.findViewById(R.id.cancelButton);
        // A transportation marked as sent cannot have its receipts cancelled, so the button is
        // hidden.
        if (loadReceipt.sentFlag) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete();
                }
            });
        }

        // Resizing the window for the keyboard keeps the lower editors and buttons reachable.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first call has to wait until the dialog exists, because updateSaveButton finds its
        // views through getDialog().
        updateSaveButton();
    }

    /**
     * Refreshes Save's enabled state and colour from a dry run of applyChanges, and reattaches its
     * click listener each time it is called.
     */
    private void updateSaveButton() {
        final Dialog dialog = getDialog();

        final Button saveButton = (Button)dialog.findViewById(R.id.save);
        if (applyChanges(false)) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_dark));
        } else {
            saveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.buttonDisabled));
            saveButton.setEnabled(false);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // After a successful store the edits equal the stored values, so the recursive
                // call disables the button again before the sync, the listener call and the
                // dismissal.
                if (applyChanges(true)) {
                    updateSaveButton();

                    SyncManager.runSync(getContext());

                    if (receiptChangeListener != null) {
                        receiptChangeListener.onChanged();
                    }

                    saveVatHistory();

                    dismiss();
                }
            }
        });
    }

    /**
     * Keeps at most 50 VAT suggestions, oldest first, without duplicates; for example with 50
     * stored entries a new code makes 51, and the loop drops index 0, the oldest.
     */
    private void saveVatHistory() {
        ArrayList<String> suggestions = AppSettings.getVatSuggestions(getContext());

        if (!TextUtils.isEmpty(vatCode)) {
            if (!suggestions.contains(vatCode)) {
                suggestions.add(vatCode);
            }
        }

        while (suggestions.size() > 50) {
            suggestions.remove(0);
        }

        AppSettings.setVatSuggestions(getContext(), suggestions);
    }

    /**
     * Returns whether any field or the done flag differs from the stored values; with shouldStore
     * false it only compares, and with shouldStore true it also copies the edits into
     * originalReceipt and saves the receipt and the transportation.
     */
    private boolean applyChanges(boolean shouldStore) {
        final Dialog dialog = getDialog();

        final CheckBox doneCheckBox = (CheckBox) dialog.findViewById(R.id.transport_done);
        boolean transportDone = doneCheckBox.isChecked();

        if (shouldStore) {
            // Storing starts from a fresh read of the transportation, looked up by its pvt field.
            loadReceipt = SyncDatabase.getInstance(getContext()).getTransportationByEraId(loadReceipt.pvt);
        }

        boolean changes = false;
        boolean receiptModified = false;

        // Each boxed field is compared null-safely: both null counts as equal and one null as a
        // change.
        if (!(originalReceipt.volume == null ? editedReceipt.volume == null : originalReceipt.volume.equals(editedReceipt.volume))) {
            if (shouldStore) {
                originalReceipt.volume = editedReceipt.volume;
            }

            receiptModified = true;
            changes = true;
        }

        if (!(originalReceipt.price == null ? editedReceipt.price == null : originalReceipt.price.equals(editedReceipt.price))) {
            if (shouldStore) {
                originalReceipt.price = editedReceipt.price;
            }

            receiptModified = true;
            changes = true;
        }

        if (!(originalReceipt.level == null ? editedReceipt.level == null : originalReceipt.level.equals(editedReceipt.level))) {
            if (shouldStore) {
                originalReceipt.level = editedReceipt.level;
            }

            receiptModified = true;
            changes = true;
        }

        if (!TextUtils.equals(originalReceipt.target, editedReceipt.target)) {
            if (shouldStore) {
                originalReceipt.target = editedReceipt.target;

                // When the destination is cleared and canRemoveDestination returns true, the
                // stored receipt is read again and false is returned, which also discards any
                // fields already copied above.
                if (originalReceipt.target == null) {
                    if (canRemoveDestination(transportDone)) {
                        originalReceipt = SyncDatabase.getInstance(getContext()).getTransportReceipt(getArguments().getString("transportReceiptId"));
                        return false;
                    }
                }
            }

            receiptModified = true;
            changes = true;
        }

        if (!TextUtils.equals(originalReceipt.note, editedReceipt.note)) {
            if (shouldStore) {
                originalReceipt.note = editedReceipt.note;
            }

            receiptModified = true;
            changes = true;
        }

        if (!TextUtils.equals(originalReceipt.reference, editedReceipt.reference)) {
            if (shouldStore) {
                originalReceipt.reference = editedReceipt.reference;
            }

            receiptModified = true;
            changes = true;
        }

        // A change of the done checkbox counts as a change but does not mark the receipt itself as
        // modified.
        if (loadReceipt.sentFlag != transportDone) {
            if (shouldStore) {
                // Every receipt of the transportation must have a destination before the done
                // state can change.
                ArrayList<Stock> allReceipts = SyncDatabase.getInstance(getContext()).getTransportReceiptsForTransportation(loadReceipt.pvt, false);
                for (Stock r : allReceipts) {
                    Stock stock = r;
                    // The current receipt is checked in its in-memory form, because its
                    // destination may have been changed earlier in this same run.
                    if (stock.pvt.equals(originalReceipt.pvt)) {
                        stock = originalReceipt;
                    }

                    if (TextUtils.isEmpty(stock.target)) {
                        String errorStr = "Kaikki ajettu -tilaa ei voi muuttaa, koska kuljetuseriään kuuluvien suoritteiden toimituspaikkaa ei ole asetettu.";
                        DialogUtils.showMessageDialog(getContext(), getString(R.string.app_name), errorStr);
                        originalReceipt = SyncDatabase.getInstance(getContext()).getTransportReceipt(getArguments().getString("transportReceiptId"));
                        return false;
                    }
                }

                loadReceipt.sentFlag = transportDone;
                loadReceipt.status = SyncTypes.ChangeType.updated.toString();
                SyncDatabase.getInstance(getContext()).saveTransportation(loadReceipt);
            }

            changes = true;
        }

        // The receipt is saved only when one of its own fields changed; a done-flag change alone
        // saves just the transportation.
        if (receiptModified && shouldStore) {
            originalReceipt.label = SyncTypes.ChangeType.updated.toString();
            SyncDatabase.getInstance(getContext()).saveTransportReceipt(originalReceipt);
        }

        return changes;
    }

    /**
     * Entry point for opening the dialog: it puts the receipt id in the arguments that
     * onCreateDialog reads and keeps the listener on the instance.
     */
    public static void show(FragmentManager fragmentManager, String transportReceiptId, ReceiptChangeListener receiptChangeListener) {
        TransportReceiptDialog truckLoadDialog = new TransportReceiptDialog();
        truckLoadDialog.receiptChangeListener = receiptChangeListener;
        Bundle args = new Bundle();
        args.putString("transportReceiptId", transportReceiptId);
        truckLoadDialog.setArguments(args);
        truckLoadDialog.show(fragmentManager, "truck_load_lines");
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);

        TextView titleTextView = (TextView)titleView.findViewById(R.id.marker_dialog_title_text);
        titleTextView.setText("Perutaanko suorite?");

        titleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE);
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);

        builder.setCustomTitle(titleView);
        builder.setCancelable(false);
        builder.setMessage("Suorite poistetaan pysyvästi. Jatketaanko?");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The receipt is deleted locally first, then a sync is started and the caller is
                // notified.
                SyncDatabase.getInstance(getContext()).deleteTransportReceipt(originalReceipt.pvt);

                SyncManager.runSync(getContext());

                if (receiptChangeListener != null) {
                    receiptChangeListener.onChanged();
                }
                dialog.dismiss();

                // The outer reference is needed because the parameter named dialog is the
                // confirmation dialog, not this fragment.
                TransportReceiptDialog.super.dismiss();
            }
        });

        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Returns true after showing a message when the destination may not be removed: either the
     * transportation is already sent and the done box is still checked, or an ongoing load exists
     * for this resource and the receipt's owner is a different load. Otherwise returns false
     * without a message.
     */
    private boolean canRemoveDestination(boolean transportDone) {
        if (loadReceipt.sentFlag && transportDone) {
            String errorStr = "Toimituspistettä ei voi poistaa, koska tuotteen kuljetus on merkitty valmiiksi.";
            DialogUtils.showMessageDialog(getContext(), getString(R.string.app_name), errorStr);
            return true;
        }

        String activeLoadId = SyncDatabase.getInstance(getContext()).getOngoingLoadId(AppSettings.getResourceId(getContext()));
        if (activeLoadId != null && !TextUtils.equals(originalReceipt.owner, activeLoadId)) {
            String errorStr = "Toimituspistettä ei voi poistaa, koska uusi kuorma on jo aloitettu.";
            DialogUtils.showMessageDialog(getContext(), getString(R.string.app_name), errorStr);
            return true;
        }

        return false;
    }
}
