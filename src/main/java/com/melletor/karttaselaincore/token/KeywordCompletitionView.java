/*
 * A keyword entry field built on the TokenCompleteTextView library. Typed text becomes
 * KeywordToken chips, and suggestions are filtered by a case-insensitive prefix match. When a
 * suggestion is chosen, its text is replaced by the spelling stored in SyncDatabase2. The token
 * list is saved to and loaded from a JSON array of strings. Callers must call configure() once
 * after construction, because configure() installs the suggestion adapter and the token listener.
 */
package com.melletor.karttaselaincore.token;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;

import org.json.JSONArray;
import org.json.JSONException;

public class KeywordCompletitionView extends com.tokenautocomplete.TokenCompleteTextView {
    @Override
    protected Object defaultObject(String str) {
        return createToken(str);
    }
    public KeywordCompletitionView(Context context)
    {
        super(context);
    }
    public KeywordCompletitionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public KeywordCompletitionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }




    public void configure(Context context, com.tokenautocomplete.TokenCompleteTextView.TokenListener listener)
    {
        // The adapter starts from an empty KeywordToken array. Both the suggestion rows and the
        // chips inflate R.layout.keyword_token, so that layout must contain a TextView with id
        // keyword.
        setAdapter(new com.tokenautocomplete.FilteredArrayAdapter<KeywordToken>(context, R.layout.keyword_token, new KeywordToken[0]) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                KeywordToken tokens = getItem(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.keyword_token, parent, false);
                }
                TextView txtRecipName = (TextView) convertView.findViewById(R.id.keyword);
                txtRecipName.setText(tokens.text);
                return convertView;
            }


            @Override
            protected boolean keepObject(KeywordToken value, String constraint) {
                // Only keywords starting with the typed text are shown
                String constraintLowerCase = constraint.toLowerCase();

                    // For example, the constraint "Ma" keeps "map" and "Marker" but drops
                    // "Roadmap".
                    return value.text.toLowerCase().startsWith(constraintLowerCase);

            }
        });

        setTokenListener(listener);
        // With the Select style, tapping a chip selects it instead of acting on it immediately.
        setTokenClickStyle(com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle.Select);
        allowDuplicates(false);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected View getViewForObject(Object obj) {
        KeywordToken token = (KeywordToken) obj;
        LinearLayout view = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.keyword_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.keyword)).setText(token.text);

        return view;
    }
    /**
     * Keeps only the text before the first comma, so "tree,park" gives "tree", "tree" stays
     * "tree", and ",park" gives an empty keyword.
     */
    protected KeywordToken createToken(String text) {
        int comma = text.indexOf(',');
        if (comma == -1)
            return new KeywordToken(text);
        return new KeywordToken(text.substring(0, comma));
    }

    @Override
    protected CharSequence convertSelectionToString(Object object) {
        SyncDatabase2 syncDB = SyncDatabase2.getInstance(getContext());
        String foundKeyword;
        foundKeyword=syncDB.findKeyword(object.toString());
        if (foundKeyword!=null) {
            ((KeywordToken) object).text = foundKeyword;
        }
        return super.convertSelectionToString(object);
    }
    /**
     * Returns null rather than "[]" when there are no tokens. For example, tokens "tree" and
     * "park" give ["tree","park"].
     */
    public String getKeywordsJson(){
        if (this.getObjects().isEmpty()==true){
            return null;
        }
        JSONArray jsonArray=new JSONArray();
        for (Object item:this.getObjects()) {
            jsonArray.put(item.toString());
        }
        return jsonArray.toString();
    }
    /**
     * Null or empty input is ignored. Parsed tokens are appended to any that are already present.
     * If an entry fails to parse, the tokens added before it remain and the rest are skipped.
     */
    public void loadKeywordsJson(String json){
        if (TextUtils.isEmpty(json)){
            return;
        }
        try {
            JSONArray jsonArray=new JSONArray(json);
            for (int i=0;i<jsonArray.length();i++) {
                KeywordToken token=new KeywordToken(jsonArray.getString(i).toString());
                addObject(token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            try{
                imm.showSoftInput(this, 0);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

    }
}
