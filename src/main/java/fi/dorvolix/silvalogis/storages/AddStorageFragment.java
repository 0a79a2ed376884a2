/*
 * Shows a form for a new storage site and keeps a draft Delivery in AppSettings in step with every
 * edit, so each text, spinner or checkbox change writes one field and saves the whole draft again.
 * onCreateView loads that draft, wires listeners to the widgets, and then restores the widgets
 * from the draft. The host AddStorageActivity calls saveStorage, which fills in the remaining
 * fields and writes a map point feature and then the storage to SyncDatabase. It then clears the
 * draft and closes the activity. The turning-place and weight-limit widgets are active only when
 * the database schema version is at least 2.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKBWriter;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.spinner.CodeSpinnerAdapter;

import java.util.Date;
import java.util.UUID;

public class AddStorageFragment extends Fragment {
  private static final String logTag = AddStorageFragment.class.getSimpleName();

  /**
   * Each adapter lists the codes of one SyncDatabase column: getCodeAt turns a spinner position
   * into the code stored on the draft, and findPosition maps a stored code back to a position when
   * the form is restored.
   */
  private CodeSpinnerAdapter transportationEquipmentAdapter;
  private CodeSpinnerAdapter storageQualityAdapter;
  private CodeSpinnerAdapter transportationClassAdapter;
  private CodeSpinnerAdapter storageLocationAdapter;
  private CodeSpinnerAdapter storedItemsAdapter;
  private CodeSpinnerAdapter turningPlaceAdapter;
  /**
   * Draft under edit, loaded from AppSettings in onCreateView; every listener writes into this
   * object and saves it, and saveStorage sets it to null.
   */
  private Delivery storage;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment instance, and with it the draft reference, survives configuration changes such
    // as rotation instead of being rebuilt.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View view = inflater.inflate(R.layout.fragment_add_storage, container, false);

    // Without a draft there is nothing to edit, so the activity is closed and the inflated but
    // unwired view is returned.
    storage = AppSettings.getCreatingStorage(getContext());
    if (storage == null) {
      getActivity().finish();
      return view;
    }

    // create an EditText view for the storage name
    final EditText storageName = (EditText) view.findViewById(R.id.editTextStorageName);
    storageName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke, so the saved draft always holds the current name, even if the
        // activity is killed before saveStorage.
        storage.vSeli = s.toString();
        AppSettings.setCreatingStorage(getContext(), storage);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // do nothing
      }
    });
    // create transport equipment spinner
    Spinner transportEquipment = (Spinner) view.findViewById(R.id.spinnerTransportationEquipment);
    transportationEquipmentAdapter = new CodeSpinnerAdapter(this.getContext(),
        SyncDatabase.TransportLoadColumn);
    transportEquipment.setAdapter(transportationEquipmentAdapter);
    transportEquipment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selecting a position stores that position's code rather than its label, for example
        // whatever code sits at position 2 of the transport-load column.
        storage.kulkalu = transportationEquipmentAdapter.getCodeAt(position);
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });
    // create storage quality spinner
    Spinner storageQuality = (Spinner) view.findViewById(R.id.spinnerStorageQuality);
    storageQualityAdapter = new CodeSpinnerAdapter(this.getContext(),
        SyncDatabase.QualityColumn);
    storageQuality.setAdapter(storageQualityAdapter);
    storageQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
       //do nothing
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        storage.varlaatu = storageQualityAdapter.getCodeAt(position);
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });
    // create transport class spinner
    Spinner transportClass = (Spinner) view.findViewById(R.id.spinnerTransportationClass);
    transportationClassAdapter = new CodeSpinnerAdapter(this.getContext(),
        SyncDatabase.KulkeTranColumn);
    transportClass.setAdapter(transportationClassAdapter);
    transportClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
       storage.kuljKelp = transportationClassAdapter.getCodeAt(position);
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });
    // create storage location spinner
    Spinner storageLocation = (Spinner) view.findViewById(R.id.varastonSijaintiSpinner);
    storageLocationAdapter = new CodeSpinnerAdapter(this.getContext(),
        SyncDatabase.DirectionColumn);
    storageLocation.setAdapter(storageLocationAdapter);
    storageLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        storage.varsuunta = storageLocationAdapter.getCodeAt(position);
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });
    // create storage items spinner
    Spinner storedItems = (Spinner) view.findViewById(R.id.varastoitavatJakeetSpinner);
    storedItemsAdapter = new CodeSpinnerAdapter(this.getContext(),
        SyncDatabase.ParticlesColumn);
    storedItems.setAdapter(storedItemsAdapter);
    storedItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        storage.varastoitavatJakeet = storedItemsAdapter.getCodeAt(position);
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });

    // create aurausTarve and kuljetusKielto checkboxes
    final CheckBox aurausTarveCheckBox = (CheckBox) view.findViewById(R.id.aurausTarveCheckBox);
    aurausTarveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        storage.aurausOk = isChecked;
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });

    final CheckBox kuljetusKieltoCheckBox = (CheckBox) view.findViewById(R.id.kuljetusKieltoCheckBox);
    kuljetusKieltoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        storage.kuljetusKielto = isChecked;
        AppSettings.setCreatingStorage(getContext(), storage);
      }
    });

    // create turning place check boxes and turning place spinner if needed


    // create the turning place areas if needed
    final TextView turningPlaceCheckBoxTitle = (TextView) view.findViewById(R.id.turningPlaceCheckBoxTitle);
    final CheckBox turningPlaceCheckBox = (CheckBox) view.findViewById(R.id.turningPlaceCheckBox);
    final TextView turningPlaceSpinnerTitle = (TextView) view.findViewById(R.id.turningPlaceSpinnerTitle);
    final Spinner turningPlaceSpinner = (Spinner) view.findViewById(R.id.turningPlaceSpinner);
    final TextView painorajoitusTonnitTitle = (TextView) view.findViewById(R.id.painorajoitusTonnitEditTextTitle);
    final EditText painorajoitusTonnitEditText = (EditText) view.findViewById(R.id.painorajoitusTonnitEditText);
    final TextView painorajoitusCheckBoxTitle = (TextView) view.findViewById(R.id.painorajoitusCheckBoxTitle);
    final CheckBox painorajoitusCheckBox = (CheckBox) view.findViewById(R.id.painorajoitusCheckBox);


    // Schema versions below 2 lack these fields, so the widgets are hidden and no listeners or
    // turning-place adapter are created; the same check is repeated when restoring values because
    // turningPlaceAdapter is null otherwise.
    if( SyncDatabase.getInstance(getContext()).getSchemaVersion() >= 2 ) {
      turningPlaceCheckBoxTitle.setVisibility(View.VISIBLE);
      turningPlaceCheckBox.setVisibility(View.VISIBLE);
      turningPlaceSpinnerTitle.setVisibility(View.VISIBLE);
      turningPlaceSpinner.setVisibility(View.VISIBLE);
      painorajoitusTonnitTitle.setVisibility(View.VISIBLE);
      painorajoitusTonnitEditText.setVisibility(View.VISIBLE);
      painorajoitusCheckBoxTitle.setVisibility(View.VISIBLE);
      painorajoitusCheckBox.setVisibility(View.VISIBLE);

      turningPlaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Both branches reset the spinner to position 0 and clear turningPlace; they differ only
          // in whether the spinner can be used. Once the spinner is enabled, its own listener may
          // store the code at position 0 when that selection is reported.
          storage.kaantoOk = isChecked;
          if (!isChecked) {
            turningPlaceSpinner.setSelection(0);
            turningPlaceSpinner.setEnabled(false);
            storage.turningPlace = null;
          } else {
            turningPlaceSpinner.setSelection(0);
            turningPlaceSpinner.setEnabled(true);
            storage.turningPlace = null;
          }
          AppSettings.setCreatingStorage(getContext(), storage);
        }
      });
      // create turning place spinner
      turningPlaceAdapter = new CodeSpinnerAdapter(this.getContext(),
          SyncDatabase.TurnColumn);
      turningPlaceSpinner.setAdapter(turningPlaceAdapter);
      turningPlaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          //do nothing
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          storage.turningPlace = turningPlaceAdapter.getCodeAt(position);
          AppSettings.setCreatingStorage(getContext(), storage);
        }
      });
      // A draft with kaantoOk null or false starts with the spinner disabled, matching what the
      // checkbox listener does on uncheck.
      if (storage.kaantoOk == null || !storage.kaantoOk)
        turningPlaceSpinner.setEnabled(false);

      // Ton limit areas
      painorajoitusTonnitEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Empty text stores null and any other text is parsed as an int, so "40" stores 40; the
          // field therefore has to contain only digits that fit in an int.
          storage.painorajoitus = !TextUtils.isEmpty(s.toString()) ? Integer.parseInt(s.toString()) : null;
          AppSettings.setCreatingStorage(getContext(), storage);
        }
        @Override
        public void afterTextChanged(Editable s) {
          // do nothing
        }
      });
      // The tonnage field starts disabled unless the draft already has the weight limit flag set.
      if( storage.varastoPainorajoitus == null || !storage.varastoPainorajoitus )
        painorajoitusTonnitEditText.setEnabled(false);

      painorajoitusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // Unchecking clears both the text and painorajoitus, so a tonnage can't be kept without
          // the flag; the setText(null) also fires the text watcher, which stores null as well.
          storage.varastoPainorajoitus = isChecked;
          if( storage.varastoPainorajoitus == null || !storage.varastoPainorajoitus ) {
            painorajoitusTonnitEditText.setText(null);
            painorajoitusTonnitEditText.setEnabled(false);
            storage.painorajoitus = null;
          }
          else {
            painorajoitusTonnitEditText.setEnabled(true);
          }
          AppSettings.setCreatingStorage(getContext(), storage);
        }
      });
    }
    else {
      turningPlaceCheckBoxTitle.setVisibility(View.GONE);
      turningPlaceCheckBox.setVisibility(View.GONE);
      turningPlaceSpinnerTitle.setVisibility(View.GONE);
      turningPlaceSpinner.setVisibility(View.GONE);
      painorajoitusTonnitTitle.setVisibility(View.GONE);
      painorajoitusTonnitEditText.setVisibility(View.GONE);
      painorajoitusCheckBoxTitle.setVisibility(View.GONE);
      painorajoitusCheckBox.setVisibility(View.GONE);

    }

    // create an EditText view for adding an additional info for the storage
    final EditText additionalInfoEditText = (EditText) view.findViewById(R.id.editTextAdditionalInfo);
    additionalInfoEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        storage.vMemo = s.toString();
        AppSettings.setCreatingStorage(getContext(), storage);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // do nothing
      }
    });

    // Values are restored only after all listeners are attached, so each restore fires its
    // listener and writes the same value back into the draft.
    storageName.setText(storage.vSeli);
    // A code that is not found in the adapter still yields a valid selection; findPosition is
    // given 0 as its second argument.
    transportEquipment.setSelection(transportationEquipmentAdapter.findPosition(storage.kulkalu, 0));
    storageQuality.setSelection(storageQualityAdapter.findPosition(storage.varlaatu, 0));
    transportClass.setSelection(transportationClassAdapter.findPosition(storage.kuljKelp, 0));
    storageLocation.setSelection(storageLocationAdapter.findPosition(storage.varsuunta, 0));
    storedItems.setSelection(storedItemsAdapter.findPosition(storage.varastoitavatJakeet, 0));
    // Boolean fields can be null on a fresh draft, and null counts as unchecked.
    aurausTarveCheckBox.setChecked(storage.aurausOk != null && storage.aurausOk);
    kuljetusKieltoCheckBox.setChecked(storage.kuljetusKielto != null && storage.kuljetusKielto);
    if (SyncDatabase.getInstance(getContext()).getSchemaVersion() >= 2) {
      // The turning-place position and the tonnage text are read before the checkboxes are set,
      // because checking turningPlaceCheckBox runs its listener, which clears storage.turningPlace
      // and selects position 0. The saved values are then re-applied after the checkbox changes.
      int turningPlacePosition = turningPlaceAdapter.findPosition(storage.turningPlace, 0);
      String tonnit = storage.painorajoitus != null ? String.valueOf(storage.painorajoitus) : null;
      turningPlaceCheckBox.setChecked(storage.kaantoOk != null && storage.kaantoOk);
      turningPlaceSpinner.setSelection(turningPlacePosition);
      painorajoitusCheckBox.setChecked(storage.varastoPainorajoitus != null && storage.varastoPainorajoitus);
      painorajoitusTonnitEditText.setText(tonnit);
    }
    additionalInfoEditText.setText(storage.vMemo);

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ((AddStorageActivity) this.getActivity()).setFragment(this);
  }

  /**
   * Needs the view to exist, so it can only be used between onCreateView and view destruction.
   */
  public boolean isCreatingLayoutHidden() {
    View layout = this.getView().findViewById(R.id.add_product_creating_layout);
    return (layout.getVisibility() != View.VISIBLE);
  }

  /**
   * Finalises the draft and stores it together with its map point, then clears the draft and
   * finishes the activity whether or not the save succeeded. The storage row is written only after
   * the geometry save returns true.
   */
  public void saveStorage() {
    AddStorageActivity activity = (AddStorageActivity) getActivity();
    WorkSite worksite = activity.getWorksite();

    // Tri-state flags left null by an untouched checkbox are stored as false.
    if (storage.kuljetusKielto == null)
      storage.kuljetusKielto = false;
    if (storage.aurausOk == null)
      storage.aurausOk = false;
    if( storage.varastoPainorajoitus == null )
      storage.varastoPainorajoitus = false;
    if( storage.kaantoOk == null )
      storage.kaantoOk = false;

    storage.vKoodi = "";
    storage.valiVarOk = false;
    storage.alkaenPv = new Date().getTime();
    storage.localChange = SyncTypes.ChangeType.created.toString();
    // The id joins the worksite code and a random UUID with ";", for example "W1;" followed by 36
    // UUID characters, and the same id links the map feature to the storage through
    // mapFeature.source.
    storage.id = worksite.worksiteCode + ";" + UUID.randomUUID().toString();
    storage.pvt = worksite.worksiteCode;

    // Blank memo and name texts, which the text watchers store as "", are saved as null.
    if (storage.vMemo != null && storage.vMemo.isEmpty())
      storage.vMemo = null;
    if (storage.vSeli != null && storage.vSeli.isEmpty())
      storage.vSeli = null;

    GeometryFactory gf = new GeometryFactory();
    // The point comes from the location the activity holds, not from anything entered in this
    // form.
    Point point = gf.createPoint(activity.getLocation());

    // Output dimension 2 writes only X and Y to the WKB bytes, dropping any Z value of the
    // coordinate.
    WKBWriter wkbWriter = new WKBWriter(2);

    MapFeature mapFeature = new MapFeature();
    mapFeature.featureGroup = worksite.storageCode;
    mapFeature.reference = worksite.worksiteCode;
    mapFeature.majorCode = 0;
    mapFeature.styleCode = 0;
    mapFeature.rank = 22;
    mapFeature.source = storage.id;
    // The feature type is derived from the stored-items code picked in the form.
    mapFeature.featureType = MapFeature.storageTypeFor(storage.varastoitavatJakeet);
    mapFeature.priority = Integer.valueOf(CorePreferences.getOrganizationCertificationNumber(getContext()));
    mapFeature.setGeometryBytes(wkbWriter.write(point));
    mapFeature.nameLocal = SyncTypes.ChangeType.created.toString();
    mapFeature.featureCode = UUID.randomUUID().toString();

    if (SyncDatabase.getInstance(getContext()).saveWorksiteGeometry(mapFeature)) {
      if (SyncDatabase.getInstance(getContext()).saveStorage(storage)) {
        Log.d(logTag, "Created new storage with code " + storage.vKoodi);
        Toast.makeText(getContext(), "Varasto " + storage.vKoodi + " luotu.", Toast.LENGTH_LONG).show();
        // A sync is started right away only when an auth token exists and full sync is enabled;
        // otherwise the created change waits, marked by localChange.
        if( CorePreferences.hasAuthToken(getContext()) && CorePreferences.isFullSyncEnabled(getContext())) {
          SyncManager.runSync(getContext());
        }
      } else {
        Toast.makeText(getContext(), "Varaston luonti epäonnistui.", Toast.LENGTH_LONG).show();
      }

    } else {
      Toast.makeText(getContext(), "Varaston luonti epäonnistui.", Toast.LENGTH_LONG).show();

    }
    // Clearing the draft both here and in AppSettings means the next opening of the form finds no
    // draft and finishes immediately unless a new draft has been set.
    storage = null;
    AppSettings.setCreatingStorage(getContext(), (Delivery) null);
    activity.finish();
    // Refreshes map overlays so the new storage point can show once the activity is gone.
    MapManager.getConfig().refreshOverlays();
  }
}
