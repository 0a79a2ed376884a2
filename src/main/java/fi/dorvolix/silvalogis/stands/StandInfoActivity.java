/*
 * Shows a read-only summary of one stand, looked up in SyncDatabase from the three values that
 * start() puts into the intent. onCreate reads those extras and fetches a single Transport row. It
 * fills each TextView either straight from a row field or by looking the field's numeric code up
 * in a SyncDatabase value list and showing that entry's selite. The home button navigates up, and
 * callers open the screen through start() so the extra keys match the ones onCreate reads.
 */
package fi.dorvolix.silvalogis.stands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.MultiCode;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.Transport;
import com.melletor.karttaselaincore.database.sync.ValueList;

import fi.dorvolix.silvalogis.R;

import java.text.DecimalFormat;

public class StandInfoActivity extends AppCompatActivity {

    /**
     * Packs the three lookup values under the same keys that onCreate reads back, so the key
     * strings must stay identical on both sides.
     */
    public static void start(Context context, String pvt, int stand, int substand) {
        Intent intent = new Intent(context, StandInfoActivity.class);
        Bundle b = new Bundle();
        b.putString("hanketun", pvt);
        b.putInt("kuvio", stand);
        b.putInt("alakuvio", substand);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_info);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing int extra reads as 0, which the substand check below treats as no substand.
        Bundle b = getIntent().getExtras();
        String hanketun = b.getString("hanketun");
        int id = b.getInt("kuvio");
        int alakuvio = b.getInt("alakuvio");
        // Every field shown below comes from this one row.
        Transport stand = SyncDatabase.getInstance(this).getStand(hanketun, id, alakuvio);
        TextView standNumberTextView = ((TextView)findViewById(R.id.standNumberValue));
        // A positive substand is appended after a dot: stand 12 with substand 3 shows 12.3, while
        // a substand of 0 shows just 12. The title adds the project value and the row's tsop.
        if(alakuvio > 0) {
            setTitle("Kuvio " + id + "." +alakuvio+ " - " + hanketun + "/" + stand.tsop);
            standNumberTextView.setText(Integer.toString(id)+"."+Integer.toString(alakuvio));
        } else {
            setTitle("Kuvio " + id+ " - " + hanketun + "/" + stand.tsop);
            standNumberTextView.setText(Integer.toString(id));
        }

        TextView standPrimaryTreeSpeciesTextView = ((TextView)findViewById(R.id.primaryTreeSpeciesValue));
        // The lookup key is a Double built from the row's numeric code, so a code of 2 is matched
        // as 2.0. The same pattern repeats for each coded field below, each with its own
        // value-list column.
        ValueList primaryTreeSpecies = (ValueList) SyncDatabase.getInstance(this).getValueList(SyncDatabase.TreeColumn).get(Double.valueOf(stand.lengthCode.doubleValue()));
        standPrimaryTreeSpeciesTextView.setText(primaryTreeSpecies.selite);

        // The pattern 0.## keeps at most two decimals and drops trailing zeros: 3.456 shows as
        // 3.46 and 2.0 shows as 2.
        DecimalFormat standAreaFormat = new DecimalFormat("0.##");
        TextView standAreaTextView = ((TextView)findViewById(R.id.standAreaValue));
        // The latitude field is the value shown as area, inserted into a localized format string.
        String line = String.format(getString(R.string.stand_property_value_area), standAreaFormat.format(stand.latitude));
        standAreaTextView.setText(line);

        TextView standDevelopmentClassTextView = ((TextView)findViewById(R.id.standDevelopmentClassValue));
        ValueList developmentClass = (ValueList) SyncDatabase.getInstance(this).getValueList(SyncDatabase.DamageColumn).get(Double.valueOf(stand.widthCode.doubleValue()));
        standDevelopmentClassTextView.setText(developmentClass.selite);

        TextView standCuttingTypeTextView = ((TextView)findViewById(R.id.standCuttingTypeValue));
        ValueList cuttingType = (ValueList) SyncDatabase.getInstance(this).getValueList(SyncDatabase.HarvestColumn).get(Double.valueOf(stand.count.doubleValue()));
        standCuttingTypeTextView.setText(cuttingType.selite);

        DecimalFormat volumeFormat = new DecimalFormat("0.#");
        TextView standTotalAmountTextView = ((TextView)findViewById(R.id.standTotalAmountValue));
        // The total is the per-hectare value times the area value, rounded to one decimal: 120.0
        // and 2.5 give 300.
        standTotalAmountTextView.setText(volumeFormat.format(stand.longitude * stand.latitude));
        TextView standM3PerHectareTextView = ((TextView)findViewById(R.id.standAmountPerHectareValue));
        standM3PerHectareTextView.setText(volumeFormat.format(stand.longitude));

        TextView standOhjausTextView = ((TextView)findViewById(R.id.standOhjausValue));
        ValueList ohjaus = (ValueList) SyncDatabase.getInstance(this).getValueList(SyncDatabase.ErrorColumn).get(Double.valueOf(stand.typeCode.doubleValue()));
        standOhjausTextView.setText(ohjaus.selite);

        TextView workInfoTextView = ((TextView)findViewById(R.id.workInfoValue));
        workInfoTextView.setText(stand.comment);
        TextView commercialInfoTextView = ((TextView)findViewById(R.id.commercialInfoValue));
        commercialInfoTextView.setText(stand.vehicleName);

        TextView livingEnvironmentTextView = ((TextView)findViewById(R.id.livingEnvironmentValue));
        ValueList livingEnvironment = (ValueList) SyncDatabase.getInstance(this).getValueList(SyncDatabase.ApprovalColumn).get(Double.valueOf(stand.firstDay.doubleValue()));
        livingEnvironmentTextView.setText(livingEnvironment.selite);

        // Unlike the value-list lookups above, this result is null-checked, so the field keeps its
        // layout text when no MultiCode matches lastDay.
        MultiCode otherNatureLocation = SyncDatabase.getInstance(this).getMultiCodeByKoodi(stand.lastDay);
        if(otherNatureLocation != null) {
            TextView otherNatureLocationTextView = ((TextView)findViewById(R.id.otherNatureLocationValue));
            otherNatureLocationTextView.setText(otherNatureLocation.selite);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; every other item goes to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
