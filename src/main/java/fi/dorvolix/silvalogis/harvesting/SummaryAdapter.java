/*
 * Shows a list of SummaryRow objects in a RecyclerView, one item per row, with a title, four
 * volume columns and, for rows that have an assortment key, a row total. The view holder looks up
 * its views once. onBindViewHolder reads each row's volumes per assortment id, rounds them to
 * whole numbers and writes "total / planned" into the matching column. Rows without an assortment
 * key are drawn as headers that show the code label and no total, and the hidden assortment list
 * collapses the same columns in every row.
 */
package fi.dorvolix.silvalogis.harvesting;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryViewHolder> {
    private ArrayList<SummaryRow> rows;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Integer> hiddenAssortments;

    protected class SummaryViewHolder extends RecyclerView.ViewHolder {
        final Map<Integer, TextView> columnViews = new HashMap<>();
        final TextView titleView;
        final TextView valueView;
        final View itemView;

        public SummaryViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.titleView = (TextView) itemView.findViewById(R.id.summary_row_title);
            this.valueView = (TextView) itemView.findViewById(R.id.summary_row_value);
            // Assortment ids 1 to 3 map to the first three column views and id 0 maps to the
            // fourth, so id 0 is drawn last in the row.
            columnViews.put(1, (TextView) itemView.findViewById(R.id.summaryText1));
            columnViews.put(2, (TextView) itemView.findViewById(R.id.summaryText2));
            columnViews.put(3, (TextView) itemView.findViewById(R.id.summaryText3));
            columnViews.put(0, (TextView) itemView.findViewById(R.id.summaryText4));
            itemView.setTag(this);
        }
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SummaryViewHolder(this.inflater.inflate(R.layout.list_item_harvesting_summary_line, parent, false));
    }

    @Override
    public void onBindViewHolder(final SummaryViewHolder holder, int position) {
        SummaryRow row = rows.get(position);

        if (row != null) {
            // Only columns of rows with an assortment key are summed, and the sums add the already
            // rounded column values: two columns of 0.5 show as 1 and 1, with a row total of 2.
            BigDecimal totalSum = new BigDecimal(0);
            BigDecimal plannedSum = new BigDecimal(0);
            BigDecimal correctedSum = new BigDecimal(0);

            for (Integer i : row.getAssortmentIds()) {
                TextView tv = holder.columnViews.get(i);

                // A hidden assortment is set to GONE rather than left alone, because the holder
                // may be recycled from a row where that column was visible.
                if (!hiddenAssortments.contains(i)) {
                    // SummaryRow scales each volume to three decimals, and it is then rounded half
                    // up to an integer: 12.5 shows as 13 and 12.4 as 12. An assortment with no
                    // entry shows 0.
                    BigDecimal totalVolume = row.getTotalVolume(i).setScale(0, RoundingMode.HALF_UP);
                    BigDecimal plannedVolume = row.getPlannedVolume(i).setScale(0, RoundingMode.HALF_UP);
                    BigDecimal correctedVolume = row.getCorrectedVolume(i).setScale(0, RoundingMode.HALF_UP);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(totalVolume + " / " + plannedVolume);

                    if(row.assortmentKey != null) {
                        tv.setTextColor(ContextCompat.getColor(context, R.color.textBlack));
                        totalSum = totalSum.add(totalVolume);
                        plannedSum = plannedSum.add(plannedVolume);
                        correctedSum = correctedSum.add(correctedVolume);
                    } else {
                        tv.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                    }

                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            // Both branches set the title text, text color, background and value visibility, so a
            // recycled holder never keeps the look of a header on a product row or the reverse.
            if(row.assortmentKey != null) {
                holder.titleView.setText(row.nameLabel);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.storageRowTitleCellBackground));
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.textBlack));
                holder.valueView.setVisibility(View.VISIBLE);
                holder.valueView.setText(totalSum.setScale(0, RoundingMode.HALF_UP) + " / " + plannedSum.setScale(0, RoundingMode.HALF_UP));
            } else {
                holder.itemView.setBackground(null);
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                holder.titleView.setText(row.codeLabel);
                holder.valueView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps references to the given lists rather than copies, so getRows returns the same list the
     * caller passed in.
     */
    public SummaryAdapter(Context context, ArrayList<SummaryRow> rows, ArrayList<Integer> hiddenAssortments) {
        this.rows = rows;
        this.context = context;
        this.hiddenAssortments = hiddenAssortments;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public ArrayList<SummaryRow> getRows() {
        return rows;
    }
}
