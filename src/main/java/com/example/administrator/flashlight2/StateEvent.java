/*
 * Carries one string that receivers compare with equals, so posters and subscribers must spell the
 * states exactly alike.
 */
package com.example.administrator.flashlight2;

/**
 * Posted on EventBus between MainActivity and MainService. States: "getState" asks the service,
 * which answers "on" or "off"; "close" finishes MainActivity.
 */
public class StateEvent {

    public String state;

    public StateEvent(String state) {
        this.state = state;
    }
}
