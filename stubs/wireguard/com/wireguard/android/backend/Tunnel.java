/*
 * Stand-in for the WireGuard library's Tunnel, which the registry does not serve: a named tunnel
 * that the backend tells of each state change.
 */
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        UP
    }
}
