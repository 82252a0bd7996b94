// Stand-in for the vendor framework's miui.widget.SlidingButton: an on/off switch on the framework's
// Switch.
package miui.widget;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SlidingButton extends Switch {
    public interface OnCheckedChangedListener {
        void onCheckedChanged(boolean isChecked);
    }

    public SlidingButton(Context context) {
        super(context);
    }

    public void setOnCheckedChangedListener(final OnCheckedChangedListener listener) {
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                listener.onCheckedChanged(isChecked);
            }
        });
    }
}
