/*
 * Lays out a horizontal row pairing a free-text EditText with a Spinner of unit names loaded from
 * the traffic_uints string array. The text and the unit are independent. Callers read the number
 * with getText and the unit with getSelectedItemPosition, an index into that array, and combine
 * them themselves. The spinner starts on the array's third entry. The selection listener does
 * nothing, so picking a unit triggers no work until a caller asks for it.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evteria.miui.networkassistant.R;

public class QEditSpinner extends LinearLayout {
    
    private EditText mEditText;
    private Spinner mSpinner;
    private String[] mUnits;
    
    public QEditSpinner(Context context) {
        super(context);

        // Loaded before init because init builds the spinner adapter from this array.
        mUnits = context.getResources().getStringArray(R.array.traffic_uints);

        init(context);
    }
    
    public void addTextChangedListener(TextWatcher w) {
        mEditText.addTextChangedListener(w);
    }

    
    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        
        float density = context.getResources().getDisplayMetrics().density;
        // 6dp padding on each side, truncated to whole pixels, e.g. 18px at density 3.
        int padding = ((int)(density * 6));
        setPadding(padding, padding, padding, padding);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setMaxLines(1);
        // Default input type only; callers replace it through setInputType or setKeyListener.
        mEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Width 0 with weight 1 gives the field all the width the spinner leaves, while the height
        // is fixed by the manual_adjust_edit_height dimension.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                0, getResources().getDimensionPixelSize(R.dimen.manual_adjust_edit_height),1);
        llp.gravity = Gravity.CENTER_VERTICAL;
        addView(mEditText, llp);
        
        mSpinner = new Spinner(context);
        llp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        addView(mSpinner, llp);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mUnits);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // Both callbacks are empty; the selection is read on demand rather than pushed anywhere.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
            
        });
        // Starts on index 2, the third unit in traffic_uints.
        mSpinner.setSelection(2);
    }
    
    /**
     * Index into traffic_uints; the standard Spinner returns -1 when nothing is selected.
     */
    public int getSelectedItemPosition() {
        return mSpinner.getSelectedItemPosition();
    }
    
    public void setInputType(int type) {
        mEditText.setInputType(type);
    }
    
    public void setInputFilter(InputFilter [] filters) {
        mEditText.setFilters(filters);
    }
    
    /**
     * On a TextView, setKeyListener and setInputType each reset the other, so whichever is called
     * later decides what the field accepts.
     */
    public void setKeyListener(NumberKeyListener input) {
        mEditText.setKeyListener(input);
    }
    
    /**
     * Returns a String copy of the current contents, empty when nothing is typed.
     */
    public String getText() {
        return mEditText.getEditableText().toString();
    }
    
    public void setHint(int resid) {
        mEditText.setHint(resid);
    }
}
