/*
 * Builds a HarvestRecord from spinner choices, stores it locally, and waits for sync to give it a
 * valid row number. onCreateView fills the contract, product code, cutting type, worksite and
 * storage spinners. Each selection listener writes its choice straight into the shared product
 * field, and choosing a contract or a worksite rebuilds the dependent product-code or storage
 * spinner. save() checks the required fields, then creates, restores or resumes the matching
 * record, starts a sync and polls it with checkCreation every second. Once the row is ready it
 * either finishes or, for transportation requests, finds or creates a Contract for that row.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.ConsignmentContract;
import com.melletor.karttaselaincore.database.sync.ConsignmentProduct;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.CrashLogHandler;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.spinner.CodeSpinnerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AddProductFragment extends Fragment {

    private static final String TAG = AddProductFragment.class.getSimpleName();

    /**
     * Runs the checkCreation polls; each run clears this handler's queue before deciding whether
     * to post again.
     */
    private Handler handler = new Handler();

    private HarvestRecord product;
    private boolean transportation;
    private String pvtId;
    private WorkSite worksite;
    /**
     * Set once save() starts a creation; because the instance is retained, a recreated view checks
     * it and shows the progress layout instead of the pickers.
     */
    private boolean creating;

    Map<ConsignmentContract, List<ConsignmentProduct>> productsByContract = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps product, creating and the polling handler when the activity
        // is recreated.
        setRetainInstance(true);
        // The defaults are: marked as created, zero amount and price, unit m3, and hTapa 0 until
        // the cutting-type listener sets a code.
        product = new HarvestRecord();
        product.localChange = SyncTypes.ChangeType.created.toString();
        product.ptlM3 = 0.0;
        product.yks = "m3";
        product.hinta = 0.0;
        product.hTapa = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are read on every view creation; a null pvtId switches populateWorksites to the
        // picker.
        transportation = getActivity().getIntent().getBooleanExtra("extra_create_transportation", false);
        pvtId = getActivity().getIntent().getStringExtra("extra_create_for_pvt");

        View v = inflater.inflate(R.layout.fragment_add_product, container, false);

        // While a creation is in progress only the progress layout is shown, and none of the
        // spinners are built.
        if(creating) {
            v.findViewById(R.id.add_product_creating_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.add_product_options_layout).setVisibility(View.GONE);
            return v;
        }

        Spinner spinnerConsignmentContract = (Spinner)v.findViewById(R.id.spinnerConsignmentContract);
        final ArrayAdapter<String> spinnerConsignmentContractArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);

        final List<ConsignmentContract> filtered = new ArrayList<>();
        List<ConsignmentContract> contracts = SyncDatabase.getInstance(getContext()).getActiveConsignmentContracts();
        for(final ConsignmentContract contract : contracts) {
            // Contracts with lepo set are skipped, and filtered is kept in the same order as the
            // adapter so that a spinner position indexes straight into it.
            if(!contract.lepo) {
                filtered.add(contract);
                spinnerConsignmentContractArrayAdapter.add(contract.oKoodi + " | " + contract.nimi);
            }
        }

        spinnerConsignmentContract.setAdapter(spinnerConsignmentContractArrayAdapter);
        spinnerConsignmentContract.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ConsignmentContract contract = filtered.get(position);
                populateProductCodes(getView(), contract);

                // The contract choice sets tsop; the product-code listener later overwrites it
                // with the chosen product's oKoodi.
                product.tsop = contract.oKoodi;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Preselects from the current tsop, or else from the extra_tsop intent value, choosing the
        // first label that starts with it; labels begin with oKoodi followed by " | ".
        String tsop = product.tsop != null ? product.tsop : getActivity().getIntent().getStringExtra("extra_tsop");
        if(tsop != null) {
            for (int i = 0; i < spinnerConsignmentContractArrayAdapter.getCount(); i++) {
                if (spinnerConsignmentContractArrayAdapter.getItem(i).toString().startsWith(tsop)) {
                    spinnerConsignmentContract.setSelection(i);
                    break;
                }
            }

        }

        // Codes for the selected contract are filled now. The selection callback refills them for
        // whichever contract ends up selected.
        if(!filtered.isEmpty()) {
            // getSelectedItemPosition returns -1 when nothing is selected, and Math.max turns that
            // into the first contract.
            populateProductCodes(v, filtered.get(Math.max(spinnerConsignmentContract.getSelectedItemPosition(), 0)));
        }

        populateCuttingTypes(v);

        populateWorksites(v);

        populateStorages(v);

        return v;
    }

    private void populateWorksites(View v) {
        Spinner spinnerWorksite = (Spinner)v.findViewById(R.id.spinnerWorksite);

        // With no fixed pvtId the user picks among the resource's worksites. The preselected entry
        // is the one matching product.pvt if set, otherwise the active worksite from AppSettings.
        if(pvtId == null) {
            spinnerWorksite.setVisibility(View.VISIBLE);
            v.findViewById(R.id.worksiteSpinnerTitle).setVisibility(View.VISIBLE);
            final List<WorkSite> worksites = SyncDatabase.getInstance(getContext()).getLohkosForResource(AppSettings.getResourceId(getContext()));
            WorkSite selected = SyncDatabase.getInstance(getContext()).getLohko(product.pvt != null ? product.pvt : AppSettings.getActiveWorksiteId(getContext()));
            final ArrayAdapter<String> worksiteArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
            // iter tracks the adapter position as entries are added; selectedPos stays 0 when
            // nothing matches, so the first worksite is used.
            int iter = -1;
            int selectedPos = 0;
            for(final WorkSite worksite : worksites) {
                ++iter;
                worksiteArrayAdapter.add(worksite.worksiteCode + " " + worksite.tPiste);
                if(selected != null) {
                    if(worksite.worksiteCode.equals(selected.worksiteCode)) {
                        selectedPos = iter;
                    }
                }
            }
            spinnerWorksite.setAdapter(worksiteArrayAdapter);
            if(!worksites.isEmpty()) {
                spinnerWorksite.setSelection(selectedPos);
                // These are set here as well as in the listener, so product.pvt and worksite are
                // correct even if no selection event fires.
                product.pvt = worksites.get(selectedPos).worksiteCode;
                worksite = worksites.get(selectedPos);
            }
            spinnerWorksite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    worksite = worksites.get(position);
                    product.pvt = worksite.worksiteCode;
                    // Storages depend on the worksite, so they are rebuilt on every worksite
                    // change.
                    populateStorages(getView());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        } else {
            // A fixed pvtId is used as it stands and the picker is hidden; worksite stays unset,
            // so populateStorages falls back to pvtId.
            product.pvt = pvtId;
            spinnerWorksite.setVisibility(View.GONE);
            v.findViewById(R.id.worksiteSpinnerTitle).setVisibility(View.GONE);

        }
    }


    /**
     * Rebuilds the product-code spinner for one contract; it is called from onCreateView and again
     * from the contract listener on each change.
     */
    private void populateProductCodes(View v, ConsignmentContract contract) {
        Spinner spinner = (Spinner) v.findViewById(R.id.spinnerProductCode);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        final List<ConsignmentProduct> products = new ArrayList<>();
        List<ConsignmentProduct> contractProducts = SyncDatabase.getInstance(getContext()).getConsignmentProducts(contract.oKoodi);
        for (final ConsignmentProduct product : contractProducts) {
            // A product is listed only if tRyhma is 1, active is not FALSE and lepo is not TRUE,
            // so a null active or lepo still counts as allowed.
            if (product.tRyhma != null && product.tRyhma.intValue() == 1 && !Boolean.FALSE.equals(product.active) && !Boolean.TRUE.equals(product.lepo)) {
                // "_TV" products are hidden for special machine types
                if(!AppSettings.isSpecialMachineType(getContext()) || !product.tPiste.equals("_TV")) {
                    adapter.add(product.tuoteNo + " | " + product.ni);
                    products.add(product);
                }
            } else{
                Log.d(TAG, "Product "+ product.oKoodi+", " +product.tuoteNo + " not available. TRyhma: " + product.tRyhma + " Active: "+product.active + " Lepo: " + product.lepo);
            }
        }

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This local product shadows the field, which is why the record is reached through
                // AddProductFragment.this.
                ConsignmentProduct product = products.get(position);
                AddProductFragment.this.product.tsop = product.oKoodi;
                AddProductFragment.this.product.tKoodi = product.tuoteNo;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same prefix preselection as for contracts, using the current code or extra_tkoodi.
        String tKoodi = product.tKoodi != null ? product.tKoodi : getActivity().getIntent().getStringExtra("extra_tkoodi");
        if(tKoodi != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).toString().startsWith(tKoodi)) {
                    spinner.setSelection(i);
                    break;
                }
            }

        }

        // An empty list clears tKoodi, so save() reports that no product is selected instead of
        // keeping a code from the previous contract.
        if(products.isEmpty()) {
            product.tKoodi = null;
        } else {
            // tKoodi is written directly here as well as in the listener, so it holds the shown
            // product before any selection event fires.
            product.tKoodi = products.get(Math.max(spinner.getSelectedItemPosition(), 0)).tuoteNo;
        }
    }


    private void populateCuttingTypes(View v) {
        Spinner spinner = (Spinner)v.findViewById(R.id.spinnerCuttingType);
        // Entries come from the LeiTyColumn value list; the listener stores the code at the chosen
        // position, not the position itself.
        final CodeSpinnerAdapter adapter = new CodeSpinnerAdapter(getContext(), SyncDatabase.LeiTyColumn);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                product.hTapa = adapter.getCodeAt(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Intent intent = getActivity().getIntent();
        // extra_htapa is applied as a spinner position, and only when it lies between 0 and count
        // minus 1; the default -1 leaves the spinner's own initial selection.
        int htapa = intent.getIntExtra("extra_htapa", -1);
        if(htapa > -1 && htapa < adapter.getCount()) {
            spinner.setSelection(htapa);
        }

    }


    private void populateStorages(View view) {
        final Spinner spinnerStorage = (Spinner)view.findViewById(R.id.spinnerStorage);
        final ArrayAdapter<String> storageArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        final List<Delivery> storageList = new ArrayList<>();
        // The storage source is chosen in this order: the picked worksite, then the fixed pvtId,
        // then the active worksite from AppSettings.
        List<Delivery> storages = worksite != null ? SyncDatabase.getInstance(getContext()).getStorages(worksite.worksiteCode) : (pvtId != null ? SyncDatabase.getInstance(getContext()).getStorages(pvtId) : SyncDatabase.getInstance(getContext()).getStorages(AppSettings.getActiveWorksiteId(getContext())));
        for(final Delivery storage : storages) {
            String name = storage.vKoodi;
            // The label is vKoodi alone, or vKoodi plus " | " and vSeli when vSeli is non-empty.
            if(!TextUtils.isEmpty(storage.vSeli)) {
                name += " | " + storage.vSeli;
            }
            storageArrayAdapter.add(name);
            storageList.add(storage);
        }
        spinnerStorage.setAdapter(storageArrayAdapter);
        spinnerStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                product.varasto = storageList.get(position).vKoodi;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the current storage if listed, else the first. With none it is null, which save()
        // reports as no storage selected.
        if(!storageList.isEmpty()) {
            int pos = 0;
            for (int i = 0; i < storageList.size(); i++) {
                if (storageList.get(i).vKoodi.equals(product.varasto)) {
                    pos = i;
                    break;
                }
            }
            spinnerStorage.setSelection(pos);
            product.varasto = storageList.get(pos).vKoodi;

        } else {
            product.varasto = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registers with the host before the menu needs the reference; the host must be an
        // AddProductActivity, or the cast throws.
        super.onAttach(context);
        ((AddProductActivity)getActivity()).setFragment(this);
    }

    // Polls until the created row has received its row number, then finishes or reports failure.
    Runnable checkCreation = new Runnable() {
        @Override
        public void run() {
            // Clears any queued run first, so at most one check is pending at a time.
            handler.removeCallbacksAndMessages(null);
            Context context = getContext();
            // Without a context the fragment is detached, and the poll stops without posting
            // again.
            if(context != null) {
                // Looks the record up again by the same five fields that save() used, to see the
                // row as sync has left it.
                HarvestRecord produuct = SyncDatabase.getInstance(context).findStorageAmount(AddProductFragment.this.product.pvt, AddProductFragment.this.product.varasto, AddProductFragment.this.product.tsop, AddProductFragment.this.product.tKoodi, AddProductFragment.this.product.hTapa);
                Log.d(TAG, "Checking Rivi of created Assortment.");
                // If the row is not ready, the info text reflects whether an upload is still
                // pending. A non-null getRunningSync value is then shown in the failure dialog and
                // polling stops; otherwise the check posts itself again after 1000 ms.
                if(produuct == null || !produuct.hasValidRivi()) {
                    TextView info = (TextView)getView().findViewById(R.id.add_product_progress_info_text);
                    if(SyncManager.hasPendingUpload(context)) {
                        info.setText("Lähetetään palvelimelle...");
                    } else {
                        info.setText("Haetaan palvelimelta...");
                    }
                    if(SyncManager.getRunningSync() != null) {
                        String message = SyncManager.getRunningSync() + "\n\n" + context.getString(R.string.add_product_failed_dialog);
                        AlertDialogFragment.showDialog(getFragmentManager(), "product_creation_failed_dialog", message, context.getString(R.string.ok), null);
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    // Once the row is ready, a transportation request passes the found row to
                    // createTransportation; otherwise the activity closes.
                    if(transportation) {
                        createTransportation(produuct);
                    } else {
                        Toast.makeText(context, "Tuoterivi luonti onnistui.", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }

                }
            }
        }
    };

    /**
     * Save stays available until the progress layout is shown; the activity uses this to hide its
     * save item.
     */
    public boolean canSave() {
        return getView().findViewById(R.id.add_product_creating_layout).getVisibility() != View.VISIBLE;
    }

    public void save() {
        // The checks run in this order and stop at the first missing field, each showing its own
        // message.
        if(TextUtils.isEmpty(product.tKoodi)) {
            DialogUtils.showMessageDialog(getContext(), null, getString(R.string.add_product_product_no_product_selected));
        } else if(product.pvt == null) {
            DialogUtils.showMessageDialog(getContext(), null, getString(R.string.add_product_product_no_worksite_selected));
        } else if(product.varasto == null) {
            DialogUtils.showMessageDialog(getContext(), null, getString(R.string.add_product_product_no_storage_selected));
        } else if(product.hTapa == null) {
            DialogUtils.showMessageDialog(getContext(), null, getString(R.string.add_product_product_no_cutting_type_selected));
        } else {
            // A fresh rowId and rivi of -1 are set before the lookup; this same object is what
            // gets saved when no match exists.
            product.rowId = UUID.randomUUID().toString();
            product.rivi = -1;
            HarvestRecord existingProduct = SyncDatabase.getInstance(getContext()).findStorageAmount(product.pvt, product.varasto, product.tsop, product.tKoodi, product.hTapa);
            // Creation goes ahead when there is no match, when the match has no valid rivi yet, or
            // when it is deleted; a live match with a valid rivi takes the else branch instead.
            if(existingProduct == null || existingProduct.hasValidRivi() == false || existingProduct.isDeleted == true) {
                getView().findViewById(R.id.add_product_creating_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.add_product_options_layout).setVisibility(View.GONE);
                creating = true;
                if(existingProduct == null) {
                    SyncDatabase.getInstance(getContext()).saveStorageAmount(product);
                    Log.d(TAG, "Creating new assortment.");
                } else if(existingProduct.isDeleted) {
                    existingProduct.isDeleted = false;
                    existingProduct.localChange = SyncTypes.ChangeType.updated.name();
                    // The restored row replaces product, so the poll searches with that row's
                    // fields.
                    product = existingProduct;
                    SyncDatabase.getInstance(getContext()).saveStorageAmount(existingProduct);
                    Log.d(TAG, "Restoring deleted assortment.");
                } else if(!existingProduct.hasValidRivi()) {
                    product = existingProduct;
                    Log.d(TAG, "Resuming assortment creation.");
                } else {
                    CrashLogHandler.sendSentryLog(getContext(), "AddProductFragment: Should not get here.");
                }
                // The sync starts before the first poll, which runs one second later.
                SyncManager.runSync(getContext());
                handler.postDelayed(checkCreation, 1000);
            } else {
                // An existing ready row is reused only for transportation; otherwise the user is
                // told it already exists.
                if(transportation) {
                    createTransportation(existingProduct);
                } else {
                    DialogUtils.showMessageDialog(getContext(), null, getString(R.string.add_product_product_already_exits));
                }
            }
        }
    }

    private void createTransportation(HarvestRecord produuct) {
        Log.d(TAG, "Creating transportation");
        // An active contract for this pvt, rivi and resource is looked up first, so a repeated
        // call reuses it instead of creating another.
        Contract transportation = SyncDatabase.getInstance(getContext()).getActiveTransportation(produuct.pvt, produuct.rivi, AppSettings.getResourceId(getContext()));

        if(transportation == null) {
            Log.d(TAG, "Creating new transporation for PVT " + produuct.pvt + " Rivi " + produuct.rivi);
            transportation = new Contract();
            transportation.status = SyncTypes.ChangeType.created.toString();
            transportation.id = UUID.randomUUID().toString();
            // The new contract's pvt is its own random id, while party holds the record's pvt and
            // reference holds rivi as text.
            transportation.pvt = transportation.id;
            transportation.party = produuct.pvt;
            transportation.reference = produuct.rivi.toString();
            transportation.version = AppSettings.getResourceId(getContext());
            transportation.startDate = new Date();
            transportation.endDate = null;
            transportation.signedFlag = true;
            transportation.createdDate = transportation.startDate;
            transportation.text = null;
            transportation.remark = null;
            transportation.site = null;
            transportation.activeFlag = true;
            transportation.sentFlag = false;
            transportation.closedFlag = false;
            SyncDatabase.getInstance(getContext()).saveTransportation(transportation);
        } else {
            // An existing contract whose receipt query, called with false, returns any rows stops
            // here with a message and leaves the activity open.
            if(!SyncDatabase.getInstance(getContext()).getTransportReceiptsForTransportation(transportation.pvt, false).isEmpty()) {
                DialogUtils.showMessageDialog(getContext(), null, getString(R.string.add_product_product_transportation_already_exits));
                return;
            }
        }

        Toast.makeText(getContext(), "Tuoterivin luonti onnistui.", Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }
}
