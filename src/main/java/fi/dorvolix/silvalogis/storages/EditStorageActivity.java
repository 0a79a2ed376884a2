/*
 * Shows an editable form for one storage record, looked up in SyncDatabase by the "pvt" and
 * "vkoodi" intent extras, and can carry a new map point to attach to it. loadForm fills the
 * spinners, checkboxes and text fields from the database. Every widget listener calls
 * invalidateOptionsMenu, and onPrepareOptionsMenu then runs hasFormChanged, which compares the
 * widgets with a fresh database copy to show or hide the save item. saveForm writes the point
 * geometry and the changed fields back, broadcasts "storages_updated" and starts a sync. Exit and
 * reload confirmations go through AlertDialogFragment and come back to onPositiveClick, keyed by
 * dialog tag.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBWriter;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.spinner.CodeSpinnerAdapter;
import fi.dorvolix.silvalogis.worksites.WorksiteInfoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements DialogCallback so that dialogs shown with the tags "confirm_exit_without_saving" and
 * "confirm_refresh_data" report the user's answer back to onPositiveClick.
 */
public class EditStorageActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {
    /**
     * Record loaded once in onCreate. Later code uses it mainly for its keys (pvt, vKoodi, id) and
     * for the initial enabled state of two fields; comparisons and saves fetch fresh copies from
     * the database instead.
     */
    private Delivery storage;
    /**
     * Created anew in each loadForm call. hasFormChanged and saveForm map selected spinner
     * positions back to codes through these, so loadForm must run before the menu is first
     * prepared. turningPlaceAdapter is only created when the schema version is 2 or more.
     */
    private CodeSpinnerAdapter transportEquipmentAdapter, transferClassAdapter, storageQualityAdapter, turningPlaceAdapter, storageLocationAdapter, transportedGoodsAdapter;
    /**
     * Map geometry linked to this storage, or null when the storage has no location yet;
     * onPrepareOptionsMenu uses it to enable the show-map item and to retitle the move item.
     */
    private MapFeature journalEntry;
    /**
     * Result of the most recent hasFormChanged call; the update receiver reads it to decide
     * whether to ask before reloading the form.
     */
    private boolean hasUnsavedChanges;
    /**
     * Pending point taken from the launching intent, with x as longitude and y as latitude. While
     * it is non-null the save item stays visible and exiting asks for confirmation; saveForm
     * clears it after writing the geometry.
     */
    private Coordinate newLocation;

    /**
     * Opens the editor for an existing storage with no pending location, so only the attribute
     * fields can be saved.
     */
    public static void start(Context context, String s_lohko, String s_varasto) {
        startWithLocation(context, s_lohko, s_varasto, null);
    }

    /**
     * The coordinate is built as (longitude, latitude) so that x is east and y is north, which is
     * the order the show-map bounding box relies on. Coordinate is Serializable, so onCreate reads
     * it back with getSerializableExtra.
     */
    public static void startWithLocation(Context context, String s_lohko, String s_varasto, LatLng newLocation) {
        Intent intent = new Intent(context, EditStorageActivity.class);
        intent.putExtra("pvt", s_lohko);
        intent.putExtra("vkoodi", s_varasto);
        if (newLocation != null) {
            intent.putExtra("new_location", new Coordinate(newLocation.getLongitude(), newLocation.getLatitude()));
        }
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the result of confirmExitIfChanged: true when the confirmation dialog is shown,
        // so the key is consumed, and false after finish() when there is nothing to lose.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return confirmExitIfChanged();

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Compares each widget with a fresh database copy and returns true at the first difference,
     * setting hasUnsavedChanges to match. Database nulls count as "" for text, "0" for codes and
     * false for flags. For example, a null varlaatu and a spinner whose selected code is 0 compare
     * "0" with "0" and count as unchanged.
     */
    private boolean hasFormChanged() {
        String title = ((EditText) findViewById(R.id.storageNameEditText)).getText().toString();
        String memo = ((EditText) findViewById(R.id.storageMemoEditText)).getText().toString();
        Spinner transportEquipmentSpinner = findViewById(R.id.transportEquipmentSpinner);
        Spinner storageQualitySpinner = findViewById(R.id.storageQualitySpinner);
        Spinner transferClassSpinner = findViewById(R.id.transferClassSpinner);
        Spinner storageLocationSpinner = findViewById(R.id.varastonSijaintiSpinner);
        Spinner goodsInStorageSpinner = findViewById(R.id.varastoitavatJakeetSpinner);
        CheckBox ploughingNeedCheckBox = findViewById(R.id.aurausTarveCheckBox);
        CheckBox transferForbiddenCheckBox = findViewById(R.id.kuljetusKieltoCheckBox);
        Spinner turningPlaceSpinner = findViewById(R.id.turningPlaceSpinner);
        CheckBox turningPlaceCheckbox = findViewById(R.id.turningPlaceCheckBox);
        CheckBox weightLimitationCheckBox = findViewById(R.id.painorajoitusCheckBox);
        EditText weightLimitationEditText = findViewById(R.id.painorajoitusTonnitEditText);
        // Re-read on every call, so after a save or a sync has updated the database, the new
        // values become the baseline.
        Delivery dbStorage = SyncDatabase.getInstance(this).getStorage(storage.pvt, storage.vKoodi);
        // The record can disappear, for example after it is removed by a sync. The screen then
        // shows a toast and closes itself, reporting no change so that callers do not go on to
        // show a save dialog.
        if (dbStorage == null) {
            Toast.makeText(this, "Varastoa ei löydy.", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        // The title is compared untrimmed. Typing a trailing space makes the form count as
        // changed, even though saveForm stores the trimmed name.
        String s = dbStorage.vSeli == null ? "" : dbStorage.vSeli;
        if (!TextUtils.equals(title, s)) {
            hasUnsavedChanges = true;
            return true;
        } else {
            s = dbStorage.vMemo == null ? "" : dbStorage.vMemo;

            if (!TextUtils.equals(memo, s)) {
                hasUnsavedChanges = true;
                return true;
            } else {
                // Codes are compared as decimal strings: the selected position is mapped to its
                // code through the adapter and then formatted with Integer.toString.
                s = dbStorage.varlaatu == null ? "0" : String.valueOf(dbStorage.varlaatu);
                if (!s.equals(Integer.toString(storageQualityAdapter.getCodeAt(storageQualitySpinner.getSelectedItemPosition())))) {
                    hasUnsavedChanges = true;
                    return true;
                } else {
                    s = dbStorage.kulkalu == null ? "0" : String.valueOf(dbStorage.kulkalu);
                    if (!s.equals(Integer.toString(transportEquipmentAdapter.getCodeAt(transportEquipmentSpinner.getSelectedItemPosition())))) {
                        hasUnsavedChanges = true;
                        return true;
                    } else {
                        s = dbStorage.kuljKelp == null ? "0" : String.valueOf(dbStorage.kuljKelp);
                        if (!s.equals(Integer.toString(transferClassAdapter.getCodeAt(transferClassSpinner.getSelectedItemPosition())))) {
                            hasUnsavedChanges = true;
                            return true;
                        } else {
                            s = dbStorage.varsuunta == null ? "0" : String.valueOf(dbStorage.varsuunta);
                            if (!s.equals(Integer.toString(storageLocationAdapter.getCodeAt(storageLocationSpinner.getSelectedItemPosition())))) {
                                hasUnsavedChanges = true;
                                return true;
                            } else {
                                s = dbStorage.varastoitavatJakeet == null ? "0" : String.valueOf(dbStorage.varastoitavatJakeet);
                                if (!s.equals(Integer.toString(transportedGoodsAdapter.getCodeAt(goodsInStorageSpinner.getSelectedItemPosition())))) {
                                    hasUnsavedChanges = true;
                                    return true;
                                } else {
                                    boolean b = dbStorage.aurausOk == null ? false : dbStorage.aurausOk;
                                    if (b != ploughingNeedCheckBox.isChecked()) {
                                        hasUnsavedChanges = true;
                                        return true;
                                    } else {
                                        b = dbStorage.kuljetusKielto == null ? false : dbStorage.kuljetusKielto;
                                        if (b != transferForbiddenCheckBox.isChecked()) {
                                            hasUnsavedChanges = true;
                                            return true;
                                        } else {
                                            // Fields introduced with schema version 2 are compared
                                            // only when the database reports that version or
                                            // later. This matches loadForm, which hides those
                                            // widgets otherwise.
                                            if (SyncDatabase.getInstance(this).getSchemaVersion() >= 2) {
                                                b = dbStorage.kaantoOk == null ? false : dbStorage.kaantoOk;
                                                if (b != turningPlaceCheckbox.isChecked()) {
                                                    hasUnsavedChanges = true;
                                                    return true;
                                                } else {
                                                    s = dbStorage.turningPlace == null ? "0" : String.valueOf(dbStorage.turningPlace);
                                                    if (!s.equals(Integer.toString(turningPlaceAdapter.getCodeAt(turningPlaceSpinner.getSelectedItemPosition())))) {
                                                        hasUnsavedChanges = true;
                                                        return true;
                                                    } else {
                                                        b = dbStorage.varastoPainorajoitus == null ? false : dbStorage.varastoPainorajoitus;
                                                        if (b != weightLimitationCheckBox.isChecked()) {
                                                            hasUnsavedChanges = true;
                                                            return true;
                                                        } else {
                                                            // The weight limit is compared as text. "12" matches
                                                            // a stored 12, but "012" does not, so a leading zero
                                                            // counts as a change.
                                                            s = weightLimitationEditText.getText().toString();
                                                            if (!TextUtils.equals(s, dbStorage.painorajoitus == null ? "" : String.valueOf(dbStorage.painorajoitus))) {
                                                                hasUnsavedChanges = true;
                                                                return true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Reached only when every field matches. It attaches
                                        // menu-refresh listeners to the three spinners that
                                        // onCreate leaves without one, so this wiring happens the
                                        // first time an unchanged form is checked.
                                        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                EditStorageActivity.this.invalidateOptionsMenu();
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                                EditStorageActivity.this.invalidateOptionsMenu();
                                            }
                                        };
                                        transportEquipmentSpinner.setOnItemSelectedListener(listener);
                                        storageQualitySpinner.setOnItemSelectedListener(listener);
                                        transferClassSpinner.setOnItemSelectedListener(listener);
                                        hasUnsavedChanges = false;
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Rebuilds every adapter and reselects the stored codes, discarding whatever the user had
     * entered. It is called at startup, after saving and on refresh confirmation.
     */
    private void loadForm() {
        Delivery varasto = SyncDatabase.getInstance(this).getStorage(storage.pvt, storage.vKoodi);

        // Example: vKoodi "3" and pvt "A/1" give the title "Varasto 3 - A/1"; an empty vKoodi
        // gives "Varasto ...".
        String title = "Varasto " + (varasto.vKoodi.isEmpty() ? "..." : varasto.vKoodi + " - " + varasto.pvt);
        setTitle(title);

        Spinner transportEquipmentSpinner = findViewById(R.id.transportEquipmentSpinner);
        transportEquipmentAdapter = new CodeSpinnerAdapter(this, SyncDatabase.TransportLoadColumn);
        transportEquipmentSpinner.setAdapter(transportEquipmentAdapter);
        // A null or zero code selects the first item. Any other code is located with findPosition,
        // called with 0 as its second argument.
        if (varasto.kulkalu != null && varasto.kulkalu != 0) {
            int position = transportEquipmentAdapter.findPosition(varasto.kulkalu, 0);
            transportEquipmentSpinner.setSelection(position);
        } else {
            transportEquipmentSpinner.setSelection(0);
        }

        Spinner storageQualitySpinner = findViewById(R.id.storageQualitySpinner);
        storageQualityAdapter = new CodeSpinnerAdapter(this, SyncDatabase.QualityColumn);
        storageQualitySpinner.setAdapter(storageQualityAdapter);
        if (varasto.varlaatu != null && varasto.varlaatu != 0) {
            int position = storageQualityAdapter.findPosition(varasto.varlaatu, 0);
            storageQualitySpinner.setSelection(position);
        } else {
            storageQualitySpinner.setSelection(0);
        }

        Spinner transferClassSpinner = findViewById(R.id.transferClassSpinner);
        transferClassAdapter = new CodeSpinnerAdapter(this, SyncDatabase.KulkeTranColumn);
        transferClassSpinner.setAdapter(transferClassAdapter);
        if (varasto.kuljKelp != null && varasto.kuljKelp != 0) {
            int position = transferClassAdapter.findPosition(varasto.kuljKelp, 0);
            transferClassSpinner.setSelection(position);
        } else {
            transferClassSpinner.setSelection(0);
        }

        // Finds the lowest positive number not used as a numeric vKoodi in this work site, after
        // removing "#" and surrounding spaces. Each match restarts the scan, so list order does
        // not matter. Example: codes "#1", "2" and "#4" give a nextIndex of 1, then 2, then 3 with
        // no match, so nextIndex ends at 3. Non-numeric codes are skipped.
        WorkSite lohko = SyncDatabase.getInstance(this).getLohko(varasto.pvt);
        List<Delivery> varastot = SyncDatabase.getInstance(this).getStorages(lohko.id);
        int nextIndex = 1;
        boolean indexMatch = true;
        while (indexMatch) {
            indexMatch = false;
            for (Delivery storage : varastot) {
                String name = storage.vKoodi.replace("#", "").trim();
                if (!TextUtils.isEmpty(name)) {
                    int code;
                    try {
                        code = Integer.parseInt(name);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (code == nextIndex) {
                        indexMatch = true;
                        nextIndex++;
                        break;
                    }
                }
            }
        }

        EditText storageNameTextView = findViewById(R.id.storageNameEditText);
        // During a reload these setText calls fire the watchers added in onCreate. Those only
        // refresh the menu, so reloading has no side effects.
        storageNameTextView.setText(varasto.vSeli);
        EditText storageMemoTextView = findViewById(R.id.storageMemoEditText);
        storageMemoTextView.setText(varasto.vMemo);

        Spinner storageLocationSpinner = findViewById(R.id.varastonSijaintiSpinner);
        storageLocationAdapter = new CodeSpinnerAdapter(this, SyncDatabase.DirectionColumn);
        storageLocationSpinner.setAdapter(storageLocationAdapter);
        if (varasto.varsuunta != null && varasto.varsuunta != 0) {
            int position = storageLocationAdapter.findPosition(varasto.varsuunta, 0);
            storageLocationSpinner.setSelection(position);
        } else {
            storageLocationSpinner.setSelection(0);
        }

        Spinner goodsTransportedSpinner = findViewById(R.id.varastoitavatJakeetSpinner);
        transportedGoodsAdapter = new CodeSpinnerAdapter(this, SyncDatabase.ParticlesColumn);
        goodsTransportedSpinner.setAdapter(transportedGoodsAdapter);
        if (varasto.varastoitavatJakeet != null && varasto.varastoitavatJakeet != 0) {
            int position = transportedGoodsAdapter.findPosition(varasto.varastoitavatJakeet, 0);
            goodsTransportedSpinner.setSelection(position);
        } else {
            goodsTransportedSpinner.setSelection(0);
        }

        CheckBox ploughingNeedCheckBox = findViewById(R.id.aurausTarveCheckBox);
        // A null flag is shown unchecked, which matches how hasFormChanged treats null, so an
        // untouched form does not count as changed.
        boolean b = varasto.aurausOk == null ? false : varasto.aurausOk;
        ploughingNeedCheckBox.setChecked(b);

        CheckBox transferForbiddenCheckBox = findViewById(R.id.kuljetusKieltoCheckBox);
        b = varasto.kuljetusKielto == null ? false : varasto.kuljetusKielto;
        transferForbiddenCheckBox.setChecked(b);

        TextView turningPlaceTextView = findViewById(R.id.turningPlaceCheckBoxTitle);
        CheckBox turningPlaceCheckbox = findViewById(R.id.turningPlaceCheckBox);
        TextView turningPlaceTextViewTitle = findViewById(R.id.turningPlaceSpinnerTitle);
        Spinner turningPlaceSpinner = findViewById(R.id.turningPlaceSpinner);
        TextView weightLimitationTextViewTitle = findViewById(R.id.painorajoitusTonnitEditTextTitle);
        EditText weightLimitationEditText = findViewById(R.id.painorajoitusTonnitEditText);
        TextView weightLimitationTextView = findViewById(R.id.painorajoitusCheckBoxTitle);
        CheckBox weightLimitationCheckBox = findViewById(R.id.painorajoitusCheckBox);
        // The turning place and weight limit widgets exist only from schema version 2. Below that
        // they are hidden and left unfilled, and hasFormChanged and saveForm skip them under the
        // same version check.
        if (SyncDatabase.getInstance(this).getSchemaVersion() >= 2) {
            turningPlaceTextView.setVisibility(View.VISIBLE);
            turningPlaceCheckbox.setVisibility(View.VISIBLE);
            turningPlaceTextViewTitle.setVisibility(View.VISIBLE);
            turningPlaceSpinner.setVisibility(View.VISIBLE);
            weightLimitationTextViewTitle.setVisibility(View.VISIBLE);
            weightLimitationEditText.setVisibility(View.VISIBLE);
            weightLimitationTextView.setVisibility(View.VISIBLE);
            weightLimitationCheckBox.setVisibility(View.VISIBLE);
            turningPlaceCheckbox.setChecked(varasto.kaantoOk == null ? false : varasto.kaantoOk);
            turningPlaceAdapter = new CodeSpinnerAdapter(this, SyncDatabase.TurnColumn);
            turningPlaceSpinner.setAdapter(turningPlaceAdapter);
            if (varasto.turningPlace != null && varasto.turningPlace != 0) {
                int position = turningPlaceAdapter.findPosition(varasto.turningPlace, 0);
                turningPlaceSpinner.setSelection(position);
            } else {
                turningPlaceSpinner.setSelection(0);
            }
            // A null limit shows as an empty field, which hasFormChanged compares against "".
            weightLimitationEditText.setText(varasto.painorajoitus != null ? String.valueOf(varasto.painorajoitus) : "");
            weightLimitationCheckBox.setChecked(varasto.varastoPainorajoitus != null ? varasto.varastoPainorajoitus : false);
        } else {
            turningPlaceTextView.setVisibility(View.GONE);
            turningPlaceCheckbox.setVisibility(View.GONE);
            turningPlaceTextViewTitle.setVisibility(View.GONE);
            turningPlaceSpinner.setVisibility(View.GONE);
            weightLimitationTextViewTitle.setVisibility(View.GONE);
            weightLimitationEditText.setVisibility(View.GONE);
            weightLimitationTextView.setVisibility(View.GONE);
            weightLimitationCheckBox.setVisibility(View.GONE);
        }

        // Recomputes the save item's visibility against the values just loaded; right after a
        // reload the form matches the database, so save is hidden unless a location is pending.
        invalidateOptionsMenu();
    }

    /**
     * The order matters here. The layout must be set before any findViewById call, storage must be
     * loaded before its keys are used for the geometry lookup, and loadForm must create the
     * adapters before the listeners below can cause the menu to be prepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyKeepScreenOn(this);
        setContentView(R.layout.activity_edit_storage);

        storage = SyncDatabase.getInstance(this).getStorage(getIntent().getStringExtra("pvt"), getIntent().getStringExtra("vkoodi"));
        journalEntry = SyncDatabase.getInstance(this).getWorksiteGeometryForStorage(storage.pvt, storage.vKoodi);
        // Null when the activity was opened through start() rather than startWithLocation().
        newLocation = (Coordinate) getIntent().getSerializableExtra("new_location");
        loadForm();

        EditText storageNameTextEdit = findViewById(R.id.storageNameEditText);
        storageNameTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any error marker on the name field as soon as the user types.
                storageNameTextEdit.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        final Spinner turningPlaceSpinner = findViewById(R.id.turningPlaceSpinner);
        turningPlaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invalidateOptionsMenu();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                invalidateOptionsMenu();
            }
        });

        final CheckBox turningPlaceCheckBox = findViewById(R.id.turningPlaceCheckBox);
        turningPlaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either way the selection resets to the first item. Unchecking also disables the
                // spinner, so saveForm then stores the code at position 0 for the turning place.
                if (!isChecked) {
                    turningPlaceSpinner.setSelection(0);
                    turningPlaceSpinner.setEnabled(false);
                } else {
                    turningPlaceSpinner.setSelection(0);
                    turningPlaceSpinner.setEnabled(true);
                }
                invalidateOptionsMenu();
            }
        });
        // The initial enabled state follows the flag loaded in onCreate; later reloads through
        // loadForm do not re-apply it.
        if (storage.kaantoOk == null || !storage.kaantoOk) {
            turningPlaceSpinner.setSelection(0);
            turningPlaceSpinner.setEnabled(false);
        }

        final EditText weightLimitationTonnsEditText = findViewById(R.id.painorajoitusTonnitEditText);
        weightLimitationTonnsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        final CheckBox weightLimitationCheckBox = findViewById(R.id.painorajoitusCheckBox);
        weightLimitationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking empties the tonnes field and disables it. saveForm then stores null
                // for painorajoitus, because the text is empty.
                if (!isChecked) {
                    weightLimitationTonnsEditText.setText(null);
                    weightLimitationTonnsEditText.setEnabled(false);
                } else {
                    weightLimitationTonnsEditText.setEnabled(true);
                }
                invalidateOptionsMenu();
            }
        });

        final Spinner storageLocationSpinner = findViewById(R.id.varastonSijaintiSpinner);
        storageLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invalidateOptionsMenu();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                invalidateOptionsMenu();
            }
        });

        final Spinner goodsInStorageSpinner = findViewById(R.id.varastoitavatJakeetSpinner);
        goodsInStorageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                invalidateOptionsMenu();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                invalidateOptionsMenu();
            }
        });

        CheckBox transferForbiddenCheckBox = findViewById(R.id.kuljetusKieltoCheckBox);
        transferForbiddenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                invalidateOptionsMenu();
            }
        });

        CheckBox ploughingNeedCheckBox = findViewById(R.id.aurausTarveCheckBox);
        ploughingNeedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                invalidateOptionsMenu();
            }
        });

        // The tonnes field starts disabled unless the loaded record has the weight limit flag set,
        // mirroring the checkbox listener above.
        if (storage.varastoPainorajoitus == null || !storage.varastoPainorajoitus) {
            weightLimitationTonnsEditText.setEnabled(false);
        }

        EditText storageMemoTextEdit = findViewById(R.id.storageMemoEditText);
        storageMemoTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Registered for the activity's whole lifetime and unregistered in onDestroy, so updates
        // also arrive while the activity is in the background.
        IntentFilter if2 = new IntentFilter();
        if2.addAction("broadcast_journal_updated_succeeded");
        LocalBroadcastManager.getInstance(this).registerReceiver(storageUpdateReceiver, if2);
    }

    /**
     * Reacts only when the broadcast's "storages" list contains this record's id. With unsaved
     * edits it asks through the "confirm_refresh_data" dialog, whose positive answer reloads the
     * form in onPositiveClick; otherwise it reloads at once.
     */
    private BroadcastReceiver storageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_journal_updated_succeeded")) {
                ArrayList<String> updatedStorages = intent.getStringArrayListExtra("storages");
                if (updatedStorages != null && storage != null && updatedStorages.contains(storage.id)) {
                    if (hasUnsavedChanges) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_refresh_data", getString(R.string.confirm_update_storage_data), getString(R.string.yes), getString(R.string.no));
                    } else {
                        loadForm();
                    }
                }
            }
        }
    };

    /**
     * Works in two phases, the point geometry first and then the attribute fields. needsSync
     * collects whether either phase wrote anything, so SyncManager.runSync runs at most once per
     * save.
     */
    private void saveForm() {
        // Re-fetched so that geometry changes made since onCreate, for example by a sync, form the
        // base for this save.
        journalEntry = SyncDatabase.getInstance(this).getWorksiteGeometryForStorage(storage.pvt, storage.vKoodi);
        Spinner goodsInStorageSpinner = findViewById(R.id.varastoitavatJakeetSpinner);

        boolean needsSync = false;
        if (newLocation != null) {
            Point point = new GeometryFactory().createPoint(newLocation);
            // The dimension argument 2 makes the writer emit two-dimensional well-known binary, so
            // only x and y are stored.
            WKBWriter writer = new WKBWriter(2);
            // With no geometry yet, a new feature is linked through reference = pvt and source =
            // vKoodi. featureGroup is the part of pvt before the first "/", so "A/1" gives "A".
            // The feature gets a random UUID as featureCode and is marked created. priority is
            // parsed from the organization certification number with Integer.valueOf, which throws
            // NumberFormatException on non-numeric text.
            if (journalEntry == null) {
                journalEntry = new MapFeature();
                journalEntry.featureGroup = storage.pvt.split("/")[0];
                journalEntry.reference = storage.pvt;
                journalEntry.rank = 0;
                journalEntry.flags = 0;
                journalEntry.featureType = 22;
                journalEntry.source = storage.vKoodi;
                journalEntry.priority = Integer.valueOf(CorePreferences.getOrganizationCertificationNumber(this));
                byte[] wkb = writer.write(point);
                journalEntry.setGeometryBytes(wkb);
                journalEntry.nameLocal = SyncTypes.ChangeType.created.name();
                journalEntry.featureCode = UUID.randomUUID().toString();
            } else {
                byte[] wkb = writer.write(point);
                journalEntry.setGeometryBytes(wkb);
                // The created marker survives only when nameLocal equals created and nameEn is
                // null; any other combination is switched to updated.
                if (journalEntry.nameLocal != null && journalEntry.nameLocal.equals(SyncTypes.ChangeType.created.name()) && journalEntry.nameEn == null) {
                    // Only modify change type to updated if it's not waiting to be created yet
                } else {
                    journalEntry.nameLocal = SyncTypes.ChangeType.updated.name();
                }
            }
            // Set in both branches from the selected goods code, so it also overrides the
            // featureType assigned for a new feature above.
            journalEntry.featureType = MapFeature.storageTypeFor(transportedGoodsAdapter.getCodeAt(goodsInStorageSpinner.getSelectedItemPosition()));
            SyncDatabase.getInstance(this).saveWorksiteGeometry(journalEntry);
            // Clearing the pending point hides the save item once the form also matches the
            // database. Passing null to setCreatingStorage ends the move mode started by the move
            // menu item.
            newLocation = null;
            AppSettings.setCreatingStorage(this, (Delivery) null);
            needsSync = true;
        } else {
            // Without a new point, the geometry is rewritten only when the goods code differs from
            // the database, because featureType is derived from that code.
            if (journalEntry != null) {
                // check just the transferable goods spinner
                Delivery dbStorage = SyncDatabase.getInstance(this).getStorage(storage.pvt, storage.vKoodi);
                String s = dbStorage.varastoitavatJakeet == null ? "0" : String.valueOf(dbStorage.varastoitavatJakeet);
                boolean transferableChanged = !s.equals(Integer.toString(transportedGoodsAdapter.getCodeAt(goodsInStorageSpinner.getSelectedItemPosition())));
                if (transferableChanged) {
                        journalEntry.featureType = MapFeature.storageTypeFor(transportedGoodsAdapter.getCodeAt(goodsInStorageSpinner.getSelectedItemPosition()));
                        if (journalEntry.nameLocal != null && journalEntry.nameLocal.equals(SyncTypes.ChangeType.created.name()) && journalEntry.nameEn == null) {
                            // Only modify change type to updated if it's not waiting to be created yet
                        } else {
                            journalEntry.nameLocal = SyncTypes.ChangeType.updated.name();
                        }
                        SyncDatabase.getInstance(this).saveWorksiteGeometry(journalEntry);
                        AppSettings.setCreatingStorage(this, (Delivery) null);
                        needsSync = true;
                }
            }
        }

        // Runs after the geometry phase and compares against the stored record, which has not been
        // written yet, so attribute edits are still detected here.
        if (hasFormChanged()) {
            EditText storageNameTextView = (EditText) findViewById(R.id.storageNameEditText);
            EditText storageMemoTextView = (EditText) findViewById(R.id.storageMemoEditText);
            String ename = storageNameTextView.getText().toString().trim();
            // An empty memo is stored as null, which hasFormChanged later reads back as "", so a
            // saved empty memo does not count as a change.
            String esj = !TextUtils.isEmpty(storageMemoTextView.getText().toString()) ? storageMemoTextView.getText().toString() : null;

            // Fetched again by the intent keys, marked with localChange updated, and then every
            // field is overwritten from the current widgets, not just the ones that differ.
            Delivery varasto = SyncDatabase.getInstance(this).getStorage(getIntent().getStringExtra("pvt"), getIntent().getStringExtra("vkoodi"));
            varasto.localChange = SyncTypes.ChangeType.updated.toString();
            varasto.vSeli = ename;

            varasto.vMemo = esj;

            Spinner transportEquipmentSpinner = findViewById(R.id.transportEquipmentSpinner);
            Spinner storageQualitySpinner = findViewById(R.id.storageQualitySpinner);
            Spinner transferClassSpinner = findViewById(R.id.transferClassSpinner);

            varasto.varlaatu = storageQualityAdapter.getCodeAt(storageQualitySpinner.getSelectedItemPosition());
            varasto.kuljKelp = transferClassAdapter.getCodeAt(transferClassSpinner.getSelectedItemPosition());
            varasto.kulkalu = transportEquipmentAdapter.getCodeAt(transportEquipmentSpinner.getSelectedItemPosition());

            if (SyncDatabase.getInstance(this).getSchemaVersion() >= 2) {
                Spinner turningPlaceSpinner = findViewById(R.id.turningPlaceSpinner);
                CheckBox turningPlaceCheckBox = findViewById(R.id.turningPlaceCheckBox);
                CheckBox weightLimitationCheckBox = findViewById(R.id.painorajoitusCheckBox);
                EditText weightLimitationEditText = findViewById(R.id.painorajoitusTonnitEditText);
                varasto.kaantoOk = turningPlaceCheckBox.isChecked();
                varasto.turningPlace = turningPlaceAdapter.getCodeAt(turningPlaceSpinner.getSelectedItemPosition());
                varasto.varastoPainorajoitus = weightLimitationCheckBox.isChecked();
                // An empty field stores null. Any other text is parsed as a base-10 int, and text
                // that cannot be parsed throws NumberFormatException.
                varasto.painorajoitus = !TextUtils.isEmpty(weightLimitationEditText.getText()) ? Integer.valueOf(Integer.parseInt(weightLimitationEditText.getText().toString())) : null;
            }

            Spinner storageLocationSpinner = findViewById(R.id.varastonSijaintiSpinner);
            CheckBox ploughingNeedCheckBox = findViewById(R.id.aurausTarveCheckBox);
            CheckBox transferForbiddenCheckBox = findViewById(R.id.kuljetusKieltoCheckBox);
            varasto.aurausOk = ploughingNeedCheckBox.isChecked();
            varasto.varsuunta = storageLocationAdapter.getCodeAt(storageLocationSpinner.getSelectedItemPosition());
            varasto.varastoitavatJakeet = transportedGoodsAdapter.getCodeAt(goodsInStorageSpinner.getSelectedItemPosition());
            varasto.kuljetusKielto = transferForbiddenCheckBox.isChecked();
            // Persists the record, asks the database to sync, and broadcasts "storages_updated" so
            // that other components listening locally can refresh their lists.
            SyncDatabase.getInstance(this).saveStorage(varasto);
            SyncDatabase.getInstance(this).triggerSync();
            Intent intent = new Intent("storages_updated");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            needsSync = true;
        }
        // A single sync covers the geometry and the attribute changes together.
        if (needsSync) {
            SyncManager.runSync(this);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(storageUpdateReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_storage_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide save button if nothing has changed
        MenuItem saveMenuItem = menu.findItem(R.id.menu_item_save);
        MenuItem showMapMenuItem = menu.findItem(R.id.menu_item_show_map);
        showMapMenuItem.setEnabled(true);
        if (hasFormChanged() || newLocation != null) {
            saveMenuItem.setVisible(true);
        } else {
            saveMenuItem.setVisible(false);
        }
        MenuItem moveStorageMenuItem = menu.findItem(R.id.menu_item_move_storage);
        moveStorageMenuItem.setEnabled(true);
        if (journalEntry == null) {
            // don't show map for storages with no location
            showMapMenuItem.setEnabled(false);
            // make menu item for adding a geometry for the storage using existing logic
            moveStorageMenuItem.setTitle(R.string.set_storage_location);
        } else if (TextUtils.isEmpty(journalEntry.featureCode)) {
            moveStorageMenuItem.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Relaunches this activity for the same keys with no pending location.
            case R.id.menu_edit_storage:
                // start edit storage activity without location needed to update the data
                start(this, storage.pvt, storage.vKoodi);
                break;
            case R.id.menu_item_move_storage:
                // start storage moving processing
                AppSettings.setCreatingStorage(this, storage);
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.menu_item_save:
                // The form is saved, a toast is shown, and then the form is reloaded from the
                // database whether or not anything was written.
                saveForm();
                Toast.makeText(this, "Tiedot tallennettu.", Toast.LENGTH_LONG).show();
                loadForm();// reload form regardless of if data was changed or not
                return super.onOptionsItemSelected(item);
            case R.id.menu_item_show_map:
                if (journalEntry == null) {
                    // don't show map for storages with no location
                    return true;
                }
                // The box is ±1e-05 around the point, with y as latitude and x as longitude.
                // Example: a point at x 24.0 and y 60.0 gives upper 60.00001, lower 59.99999,
                // right 24.00001 and left 23.99999, passed in the order upper, right, lower, left.
                // The broadcast is sent before MainActivity is started. CLEAR_TOP together with
                // SINGLE_TOP reuses an existing instance instead of stacking a new one.
                AppSettings.setActiveWorksiteId(this, storage.pvt);
                // Add a small margin around the storage point
                double upper = journalEntry.getGeometry().getCoordinate().y + 1e-05;
                double lower = journalEntry.getGeometry().getCoordinate().y - 1e-05;
                double right = journalEntry.getGeometry().getCoordinate().x + 1e-05;
                double left = journalEntry.getGeometry().getCoordinate().x - 1e-05;
                BoundingBox box = new BoundingBox(upper, right, lower, left);
                Intent intent = new Intent("broadcast_work_site_changed");
                intent.putExtra("worksite_boundingbox", (Parcelable) box);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                Intent mapIntent = new Intent(this, MainActivity.class);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mapIntent);
                return super.onOptionsItemSelected(item);
            case R.id.menu_item_worksite_info:
                WorksiteInfoActivity.start(this, storage.pvt);
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                // The up arrow goes through the same unsaved-changes confirmation as the back key.
                this.confirmExitIfChanged();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the confirmation dialog is shown, and false after finishing directly when
     * nothing is pending. A positive answer in the dialog leads to finish() in onPositiveClick.
     */
    private boolean confirmExitIfChanged() {
        if (hasFormChanged() || newLocation != null) {
            AlertDialogFragment.showDialog(
                    this.getSupportFragmentManager(),
                    "confirm_exit_without_saving",
                    getString(R.string.confirm_exit_without_saving),
                    getString(R.string.yes),
                    getString(R.string.no));
        } else {
            this.finish();
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event refreshes the menu, so edits made through hardware keys also update the
        // save item.
        invalidateOptionsMenu();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNegativeClick(String tag, String extraData) {
    }

    @Override
    public void onPositiveClick(String tag, String extraData, String editText) {
        // Dispatches on the tag given when the dialog was shown. Exit confirmation finishes the
        // activity, and refresh confirmation reloads the form, discarding edits.
        if (tag.equals("confirm_exit_without_saving")) {
            finish();
        } else if (tag.equals("confirm_refresh_data")) {
            loadForm();
        } else if (tag.equals("confirm_delete_storage")) {
            // Takes a fresh copy by this record's keys, sets its localChange to deleted,
            // broadcasts "storages_updated" and closes the activity.
            Delivery storage = SyncDatabase.getInstance(EditStorageActivity.this).getStorage(this.storage.pvt, this.storage.vKoodi);
            storage.localChange = SyncTypes.ChangeType.deleted.toString();
            Intent intent = new Intent("storages_updated");
            LocalBroadcastManager.getInstance(EditStorageActivity.this).sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onNeutralClick(String tag, String extraData, String editText) {
    }

    @Override
    public void onCancel2(String tag, String extraData) {
    }
}
