package fi.dorvolix.silvalogis.stands;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.storages.ForestSync;
import fi.dorvolix.silvalogis.ui.WorksiteDialogs;
import fi.dorvolix.silvalogis.worksites.WorksitesActivityTest;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StandInfoActivityTest {

    @After
    public void tearDown() throws Exception {
        ForestSync.stop();
    }

    static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappedStandOpensItsDetails() throws Exception {
        ForestSync.start(ForestSync.seed(2, WorksitesActivityTest.TABLES));
        Activity host = ForestSync.host();
        // the geometries under the tap, as the map hands them to the selection dialog
        List<MapFeature> stands = new ArrayList<>();
        for (MapFeature f : SyncDatabase.getInstance(host).getLohko("1001/1").getShapes(host)) {
            if (f.featureType == 70) {
                stands.add(f);
            }
        }
        WorksiteDialogs.showGeometrySelectDialog(host, stands, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        rows.getAdapter().getView(0, null, rows).performClick();

        StandInfoActivity info = Robolectric.buildActivity(StandInfoActivity.class,
                ForestSync.started(StandInfoActivity.class)).setup().get();
        assertEquals("12", ((TextView) info.findViewById(R.id.standNumberValue)).getText().toString());
        assertEquals("Mänty", ((TextView) info.findViewById(R.id.primaryTreeSpeciesValue)).getText().toString());
        assertEquals("Harvennus", ((TextView) info.findViewById(R.id.standCuttingTypeValue)).getText().toString());
        assertEquals("180", ((TextView) info.findViewById(R.id.standTotalAmountValue)).getText().toString());
        assertEquals("Harvennus varovasti", ((TextView) info.findViewById(R.id.workInfoValue)).getText().toString());
    }
}
