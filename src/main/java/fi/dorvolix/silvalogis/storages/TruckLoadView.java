/*
 * Compound view that draws six load slots, each with a volume label, plus two totals, all read
 * from a TrailerVolumeTracker. Tapping a slot highlights it, stores its index in the tracker and
 * notifies the listener, which the activity uses to redraw its grid. setLoadInfo must be called
 * before refreshLoad or any tap, since both use the tracker directly.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.utils.DecimalUtils;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;

public class TruckLoadView extends LinearLayout {
    /**
     * Index i in loadViews and valueViews is tracker slot i, from 0 to 5. totalViews holds the
     * front total at 0 and the rear total at 1.
     */
    private ImageView[] loadViews = new ImageView[6];
    private TextView[] valueViews = new TextView[6];
    private TextView[] totalViews = new TextView[2];

    /**
     * This view's own flag, checked by the slot click handlers.
     */
    private boolean enabled = true;

    private TrailerVolumeTracker loadModel;

    private TrailerClickListener trailerClickListener;

    public interface TrailerClickListener {
        void onTrailerClick(int trailer);
    }

    public TruckLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_truck_load, this);

        loadViews[0] = (ImageView) findViewById(R.id.truck_load_p1_b1);
        loadViews[1] = (ImageView) findViewById(R.id.truck_load_p1_b2);
        loadViews[2] = (ImageView) findViewById(R.id.truck_load_p2_b1);
        loadViews[3] = (ImageView) findViewById(R.id.truck_load_p2_b2);
        loadViews[4] = (ImageView) findViewById(R.id.truck_load_p2_b3);
        loadViews[5] = (ImageView) findViewById(R.id.truck_load_p2_b4);

        valueViews[0] = (TextView) findViewById(R.id.truck_load_value_p1_b1);
        valueViews[1] = (TextView) findViewById(R.id.truck_load_value_p1_b2);
        valueViews[2] = (TextView) findViewById(R.id.truck_load_value_p2_b1);
        valueViews[3] = (TextView) findViewById(R.id.truck_load_value_p2_b2);
        valueViews[4] = (TextView) findViewById(R.id.truck_load_value_p2_b3);
        valueViews[5] = (TextView) findViewById(R.id.truck_load_value_p2_b4);

        totalViews[0] = (TextView) findViewById(R.id.truck_total_value_head);
        totalViews[1] = (TextView) findViewById(R.id.truck_total_value_trailer);

        int index = 0;
        for (ImageView loadView : loadViews) {
            // Copies the loop index into a final variable so each anonymous handler keeps its own
            // slot number.
            final int i = index;

            loadView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!enabled)
                        return;

                    // Clears every slot's highlight first so only the tapped slot stays selected.
                    for (ImageView loadView : loadViews)
                        loadView.setSelected(false);

                    v.setSelected(true);
                    loadModel.setSelectedTrailer(i);

                    if (trailerClickListener != null) {
                        trailerClickListener.onTrailerClick(i);
                    }
                }
            });

            index++;
        }

        // Slot 0 starts highlighted until refreshLoad applies the tracker's selection.
        loadViews[0].setSelected(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (ImageView v : loadViews) {
            if (!this.enabled) {
                v.setSelected(false);
            }
            v.setClickable(enabled);
        }
    }

    public void setLoadInfo(TrailerVolumeTracker loadModel) {
        this.loadModel = loadModel;
        refreshLoad();
    }

    public void refreshLoad() {
        for (int i = 0; i < valueViews.length; i++) {
            BigDecimal value = loadModel.getVolume(i);
            // A zero volume, in any scale such as 0.00, leaves the label blank instead of showing
            // 0. The highlight follows the tracker's selected slot, so a tap elsewhere is
            // reflected on the next refresh.
            if (value.compareTo(DecimalUtils.ZERO) == 0)
            valueViews[i].setText("");
            else
            valueViews[i].setText(DecimalUtils.format(value));

            loadViews[i].setSelected(i == loadModel.getSelectedTrailer());
        }

        totalViews[0].setText(DecimalUtils.format(loadModel.getFrontVolume()));
        totalViews[1].setText(DecimalUtils.format(loadModel.getRearVolume()));
    }

    public void setOnTrailerClickListener(TrailerClickListener trailerClickListener) {
        this.trailerClickListener = trailerClickListener;
    }
}
