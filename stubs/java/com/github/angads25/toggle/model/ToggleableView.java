// Stand-in for the toggle library's switch view (not served on Maven Central): a framework Switch
// with the members that MainActivity calls.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class ToggleableView extends Switch {

    public interface OnToggledListener {
        void onToggled(ToggleableView toggleableView, boolean isOn);
    }

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOn(boolean on) {
        setChecked(on);
    }

    public void setOnToggledListener(OnToggledListener listener) {
        setOnCheckedChangeListener((button, isOn) -> listener.onToggled(this, isOn));
    }
}
