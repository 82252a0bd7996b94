/*
 * Wraps one single-line EditText in a padded horizontal layout and adds helpers around it.
 * getIntValue parses the text leniently. setText places the cursor after new text. The
 * two-argument setHint shows a drawable on the right edge as a unit label. editText() exposes the
 * inner field for anything the wrapper does not cover. QEditFrame forwards its calls to these
 * methods.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class QEditText extends LinearLayout {

    private EditText mEditText;
    
    public QEditText(Context context) {
        super(context);
        
        init(context);
    }
    
    public void addTextChangedListener(TextWatcher w) {
        mEditText.addTextChangedListener(w);
    }

    
    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        
        float density = context.getResources().getDisplayMetrics().density;
        int padding = ((int)(density * 6));
        setPadding(padding, padding, padding, padding);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setMaxLines(1);
        mEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Width 0 with weight 1 makes the field fill the row inside the padding.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT,1);
        llp.gravity = Gravity.CENTER_VERTICAL;
        addView(mEditText, llp);
    }

    
    public void setInputType(int type) {
        mEditText.setInputType(type);
    }
    
    public void setInputFilter(InputFilter [] filters) {
        mEditText.setFilters(filters);
    }
    
    public String getText() {
        return mEditText.getEditableText().toString();
    }
    
    public EditText editText() {
        return mEditText;
    }
    
    /**
     * Falls back to 0 for empty or whitespace-only text and for any parse failure. For example,
     * "12a" and "3000000000", which overflows int, both give 0. Trimming is used only for the
     * emptiness check, so "  42 " is passed to parseInt untrimmed, fails, and also gives 0.
     */
    public int getIntValue() {
        int v = 0;
        try {
            String s = getText();
            if (s != null && s.trim().length() > 0) {
                v = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }        
        return v;
    }
    
    public void setText(CharSequence text) {
        // Null and "" both clear the field.
        if (TextUtils.isEmpty(text)) {
            mEditText.setText("");
        } else {
            mEditText.setText(text);
            try {
                // Puts the cursor after the text, e.g. index 3 for "150". This throws when input
                // filters have shortened the stored text below text.length(), and that failure is
                // only printed.
                mEditText.setSelection(text.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void setHint(int editHint, int unitHint) {
        mEditText.setHint(editHint);
        // The drawable is loaded again on every call and drawn at its intrinsic size in the
        // right-hand compound slot.
        Drawable unit = getContext().getResources().getDrawable(unitHint);
        mEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, unit, null);
    }
    
    public void setHint(int editHint) {
        mEditText.setHint(editHint);
    }
}
