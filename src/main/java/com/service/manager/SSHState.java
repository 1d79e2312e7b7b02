/*
 * Holds one process-wide SSH connection state, which starts as STOPPING. The field is volatile, so
 * a state written on one thread is seen by readers on other threads.
 */
package com.service.manager;

public class SSHState {
    private static volatile State state = State.STOPPING;

    public static State getState() {
        return state;
    }

    public static void setState(State state) {
        SSHState.state = state;
    }

    public enum State {
        STARTING, RUNNING, RECONNECTING, STOPPING
    }
}
