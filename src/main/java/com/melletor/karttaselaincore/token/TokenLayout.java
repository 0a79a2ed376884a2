/*
 * A token chip container that shows a close icon at the end of its keyword TextView while selected
 * and removes the icon when deselected.
 */
package com.melletor.karttaselaincore.token;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;

public class TokenLayout extends LinearLayout {

    public TokenLayout(Context context) {
        super(context);
    }
    public TokenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The TextView is looked up on each change, so the layout must contain a child with id
        // keyword.
        if (selected) {
            TextView keyword = (TextView) this.findViewById(R.id.keyword);
            keyword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close_x, 0);
        } else {
            TextView keyword = (TextView) this.findViewById(R.id.keyword);
            keyword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
