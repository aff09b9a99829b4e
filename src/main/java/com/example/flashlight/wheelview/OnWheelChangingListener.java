/*
 * AbstractWheel calls onChanging after the index has changed, so getCurrentItem on the wheel
 * passed in returns the new one.
 */
package com.example.flashlight.wheelview;

/**
 * Hears each move of the wheel that the user makes.
 */
public interface OnWheelChangingListener {
    void onChanging(AbstractWheel wheel);
}
