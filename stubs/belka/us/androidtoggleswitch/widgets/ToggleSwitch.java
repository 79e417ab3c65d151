// Stand-in for the android toggle switch library (not served): only what this app calls, written from its callers.
package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row of toggles of which at most one is checked. The toggles are the child views given in the
 * layout (e.g. ToggleButtons with their labels), numbered from 0 in their order; a tap checks one.
 */
public class ToggleSwitch extends LinearLayout {

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private OnToggleSwitchChangeListener listener;
    private int checkedPosition = -1;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(v -> setCheckedTogglePosition(indexOfChild(v)));
            showChecked(getChildAt(i), false);
        }
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    /** Checks the toggle at the position; the listener hears of the one unchecked, then of it. */
    public void setCheckedTogglePosition(int position) {
        setCheckedTogglePosition(position, true);
    }

    public void setCheckedTogglePosition(int position, boolean checked) {
        int previous = checkedPosition;
        if (checked) {
            checkedPosition = position;
            if (previous != -1 && previous != position) {
                showChecked(getChildAt(previous), false);
                notifyListener(previous, false);
            }
        } else if (previous == position) {
            checkedPosition = -1;
        }
        showChecked(getChildAt(position), checked);
        notifyListener(position, checked);
    }

    private void showChecked(View toggle, boolean checked) {
        if (toggle instanceof Checkable) {
            ((Checkable) toggle).setChecked(checked);
        }
        if (toggle != null) {
            toggle.setSelected(checked);
        }
    }

    private void notifyListener(int position, boolean checked) {
        if (listener != null) {
            listener.onToggleSwitchChangeListener(position, checked);
        }
    }
}
