/*
 * Shows WorkLine objects in a RecyclerView; each item has a title and, for four assortment ids, a
 * volume input with the planned and total volumes beside it. onBindViewHolder fills the views and
 * attaches a TextWatcher that writes each edit back to the same WorkLine as a correction, so the
 * list returned by getLines holds the edited state. Inputs are enabled only when the adapter is
 * editable, the machine type and demo settings allow it and the line is not read-only. Focus on
 * any input sets a flag that callers read and reset.
 */
package fi.dorvolix.silvalogis.harvesting;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WorkLineAdapter extends RecyclerView.Adapter<WorkLineAdapter.WorkLineViewHolder> {
    private ArrayList<WorkLine> lines;
    private Context context;
    private LayoutInflater inflater;
    private String harvestingId;
    private boolean editable;
    /**
     * Set to true by any input's focus listener and never cleared by the adapter itself; only
     * setEditFocused resets it.
     */
    private boolean editFocused;

    class WorkLineViewHolder extends RecyclerView.ViewHolder {
        final Map<Integer, EditText> volumeInputs = new HashMap<>();
        final Map<Integer, TextView> plannedViews = new HashMap<>();
        final Map<Integer, TextView> totalViews = new HashMap<>();
        final TextView assortmentNameView;

        WorkLineViewHolder(View itemView) {
            super(itemView);
            assortmentNameView = (TextView) itemView.findViewById(R.id.assortment_name);
            // Id 0 goes to the fourth input, planned view and total view, so its input is the last
            // in each row, which the IME action choice relies on.
            volumeInputs.put(1, (EditText) itemView.findViewById(R.id.volumeEditText1));
            volumeInputs.put(2, (EditText) itemView.findViewById(R.id.volumeEditText2));
            volumeInputs.put(3, (EditText) itemView.findViewById(R.id.volumeEditText3));
            volumeInputs.put(0, (EditText) itemView.findViewById(R.id.volumeEditText4));
            plannedViews.put(1, (TextView) itemView.findViewById(R.id.volumePlannedText1));
            plannedViews.put(2, (TextView) itemView.findViewById(R.id.volumePlannedText2));
            plannedViews.put(3, (TextView) itemView.findViewById(R.id.volumePlannedText3));
            plannedViews.put(0, (TextView) itemView.findViewById(R.id.volumePlannedText4));
            totalViews.put(1, (TextView) itemView.findViewById(R.id.volumeTotalText1));
            totalViews.put(2, (TextView) itemView.findViewById(R.id.volumeTotalText2));
            totalViews.put(3, (TextView) itemView.findViewById(R.id.volumeTotalText3));
            totalViews.put(0, (TextView) itemView.findViewById(R.id.volumeTotalText4));
            itemView.setTag(this);
        }
    }

    @Override
    public WorkLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkLineViewHolder(this.inflater.inflate(R.layout.list_item_work_line, parent, false));
    }

    // Accepts only numbers with at most the given count of integer and fraction digits
    private class VolumeInputFilter implements InputFilter {
        String pattern;

        VolumeInputFilter(int digits, int decimals) {
            // With 6 and 3, the pattern accepts up to six digits, optionally followed by a dot and
            // up to three digits. "", "." and "12." all match; commas, signs and a second dot
            // never do.
            pattern = "(([0-9]{0," + digits + "})?)?(\\.[0-9]{0," + decimals + "})?";
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Tests the whole text as it would read after the edit, so typing, pasting and
            // deleting are all checked: typing 7 after 123456 gives seven digits and is rejected.
            StringBuilder sb = new StringBuilder(dest);
            sb.replace(dstart, dend, source.subSequence(start, end).toString());
            if (!sb.toString().matches(pattern)) {
                // For a deletion, rejection must return the replaced span of dest to keep it,
                // because "" would let the deletion through. Deleting the dot in 123456.1 would
                // leave 1234561, so the dot stays.
                if(source.length() == 0) {
                    return dest.subSequence(dstart, dend);
                }

                return "";
            }

            return null;
        }
    }

    @Override
    public void onBindViewHolder(final WorkLineViewHolder holder, final int position) {
        final WorkLine line = lines.get(position);

        if (line != null) {
            if (line.title != null) {
                holder.assortmentNameView.setText(line.title);
                holder.assortmentNameView.setVisibility(View.VISIBLE);
            } else {
                holder.assortmentNameView.setText("");
                holder.assortmentNameView.setVisibility(View.GONE);
            }

            // The US locale gives a dot as the decimal separator, as the input filter requires.
            // With no grouping and at most three fraction digits, 1234.5 shows as 1234.5 and 2.000
            // as 2.
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setGroupingUsed(false);
            format.setMaximumFractionDigits(3);

            for (final Integer i : line.getAssortmentIds()) {
                final EditText et = holder.volumeInputs.get(i);
                // Filters and layout params are set on every bind because holders are reused. A
                // zero width with a weight makes the inputs share the row width.
                et.setFilters(new InputFilter[] { new VolumeInputFilter(6, 3) });
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) et.getLayoutParams();
                params.weight = 0.3f;
                params.width = 0;
                et.setLayoutParams(params);
                TextView plannedTv = holder.plannedViews.get(i);
                BigDecimal plannedVolume = line.plannedVolumes.get(i);
                BigDecimal currentVolume;

                boolean plannedExists = false;

                if (plannedVolume != null) {
                    // Planned volumes always show three decimals, so 2.5 shows as 2.500, and
                    // plannedExists later decides whether a total is shown.
                    plannedTv.setText(plannedVolume.setScale(3, BigDecimal.ROUND_HALF_UP).toPlainString());
                    plannedExists = true;
                } else {
                    plannedTv.setText("");
                }

                if (line.isCorrected(i)) {
                    et.setTextColor(ContextCompat.getColor(context, R.color.mhyGreen));
                    currentVolume = line.getCorrectedVolume(i);
                } else {
                    et.setTextColor(Color.BLACK);
                    currentVolume = line.getVolume(i);
                }

                // The previous watcher, kept in the tag, is removed before setText. Otherwise
                // setting this line's value would run the watcher of the line the holder showed
                // before and record a false correction there.
                final TextWatcher oldWatcher = (TextWatcher) et.getTag();
                if (oldWatcher != null) {
                    et.removeTextChangedListener(oldWatcher);
                }

                if (currentVolume != null) {
                    et.setText(format.format(currentVolume));
                    et.setOnClickListener(null);
                } else {
                    et.setText(null);
                }

                if (!editable || (AppSettings.getMachineType(context) == 2 && !AppSettings.isDemoMode(context))) {
                    et.setEnabled(false);
                } else {
                    if (!line.isReadOnly) {
                        // The fourth input of the last line gets Done and every other input gets
                        // Next.
                        if (position == lines.size() - 1 && i == 0) {
                            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        } else {
                            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        }

                        et.setEnabled(true);
                        et.setHint("+");
                    } else {
                        et.setEnabled(false);
                        et.setHint("");
                    }
                }

                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            editFocused = true;
                        }
                    }
                });

                final TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A comma becomes a dot and one trailing dot is dropped before parsing, so
                        // "12." reads as 12 and "." as empty, and a half-typed number never
                        // reaches the BigDecimal parser.
                        String str = et.getText().toString().replace(",", ".");
                        BigDecimal newValue = null, origValue;
                        boolean changed;

                        if (str.endsWith(".")) {
                            str = str.substring(0, str.length() - 1);
                        }

                        if (!TextUtils.isEmpty(str)) {
                            newValue = new BigDecimal(str);
                        }

                        // Input differing from the stored volume is kept as a correction
                        origValue = line.getVolume(i);
                        // compareTo ignores scale, so typing 2.50 over a recorded 2.5 counts as
                        // unchanged and clears any correction, while typing 3 stores 3 as the
                        // correction.
                        changed = (origValue == null && !TextUtils.isEmpty(str) || origValue != null && (TextUtils.isEmpty(str) || newValue.compareTo(origValue) != 0));

                        if (changed) {
                            line.putCorrectedVolume(i, newValue);
                            et.setTextColor(ContextCompat.getColor(context, R.color.mhyGreen));
                        } else {
                            et.setTextColor(Color.BLACK);
                            line.putCorrectedVolume(i, null);
                        }
                    }
                };

                // The watcher is added only after the text is set, so binding itself records no
                // correction. The tag keeps it for removal at the next bind.
                et.addTextChangedListener(textWatcher);
                et.setTag(textWatcher);

                TextView totalTv = holder.totalViews.get(i);
                BigDecimal totalVolume = line.totalVolumes.get(i);

                // Totals show only for ids that also have a planned volume; an id with a total but
                // no plan shows an empty total.
                if (plannedExists && totalVolume != null) {
                    totalTv.setText(totalVolume.setScale(3, BigDecimal.ROUND_HALF_UP).toPlainString());
                } else {
                    totalTv.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    /**
     * Keeps the given list rather than a copy, so getLines returns it with the corrections the
     * watchers wrote.
     */
    WorkLineAdapter(Context context, ArrayList<WorkLine> lines, String harvestingId, boolean editable) {
        this.harvestingId = harvestingId;
        this.lines = lines;
        this.editable = editable;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<WorkLine> getLines() {
        return lines;
    }

    String getHarvestingId() {
        return harvestingId;
    }

    boolean isEditFocused() {
        return editFocused;
    }

    void setEditFocused(boolean focused) {
        this.editFocused = focused;
    }
}
