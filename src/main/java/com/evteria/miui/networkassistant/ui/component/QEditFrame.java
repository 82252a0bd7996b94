/*
 * Builds a vertical two-row input: a large-text title above a QEditText. The title is the only
 * part this class draws itself. Every text, input, hint and value call is passed straight to the
 * inner QEditText, so the behaviour of those calls is the behaviour of QEditText. The single
 * constructor creates both children, so they exist before any forwarding method can be called.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QEditFrame extends LinearLayout {
    
    private TextView mTitle;
    private QEditText mQEditText;
    
    public QEditFrame(Context context) {
        super(context);        
        
        // Creates both children; every forwarding method dereferences mQEditText or mTitle and
        // relies on this having run.
        init(context);
    }
    
    public void addTextChangedListener(TextWatcher w) {
        mQEditText.addTextChangedListener(w);
    }
    
    public void setInputType(int type) {
        mQEditText.setInputType(type);
    }
    
    public void setInputFilter(InputFilter[] filters) {
        mQEditText.setInputFilter(filters);
    }
    
    public String getText() {
        return mQEditText.getText();
    }
    
    public void setText(CharSequence text) {
        mQEditText.setText(text);
    }
    
    public EditText editText() {
        return mQEditText.editText();
    }
    
    /**
     * Gives 0 for empty or unparseable text, so a blank field and a typed "0" look the same to
     * callers.
     */
    public int getIntValue() {
        return mQEditText.getIntValue();
    }
    
    public void setHint(int editHint, int unitHint) {
        mQEditText.setHint(editHint, unitHint);
    }
    
    public void setHint(int editHint) {
        mQEditText.setHint(editHint);
    }
    
    public void setTitle(int resid) {
        mTitle.setText(resid);
    }
    
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        
        // Density converts dp to pixels, e.g. at 2.0 the 12dp margin below becomes 24px.
        float density = context.getResources().getDisplayMetrics().density;
        
        // The third argument is the default style attribute, so the title takes the theme's large
        // text appearance.
        mTitle = new TextView(context, null, android.R.attr.textAppearanceLarge);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        // The cast truncates: at density 2.625, 12dp gives 31.5, stored as 31px.
        llp.leftMargin = (int)(density * 12);
        addView(mTitle, llp);
        
        mQEditText = new QEditText(context);
        // A fresh params object is used so the edit row does not inherit the title's left margin.
        llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        addView(mQEditText, llp);        
    }
}
