/*
 * An ImageView that keeps a boolean, flips it on every click and hands the new value to a
 * listener. It never changes its own image: the owner picks the picture through
 * setSwitchImageResource. setSwitchState changes the value silently, so the owner can match the
 * button to an outside state without a callback.
 */
package com.example.administrator.flashlight2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button with two states; true is the off look, which it starts in. A tap flips the
 * state and hands the new one to the listener.
 */
public class MySwitchButton extends ImageView {

    public interface OnSwitchStateListener {
        void onSwitchStateChanged(boolean state);
    }

    private boolean switchState = true;
    private OnSwitchStateListener onSwitchStateListener;

    public MySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // The flip comes before the listener and before super.performClick, so the listener sees
        // the new state and any OnClickListener runs after it.
        switchState = !switchState;
        if (onSwitchStateListener != null) {
            onSwitchStateListener.onSwitchStateChanged(switchState);
        }
        return super.performClick();
    }

    /**
     * Changes only the value: no listener call and no new image.
     */
    public void setSwitchState(boolean state) {
        switchState = state;
    }

    public void setSwitchImageResource(int resId) {
        setImageResource(resId);
    }

    public void setOnSwitchStateListener(OnSwitchStateListener listener) {
        onSwitchStateListener = listener;
    }
}
