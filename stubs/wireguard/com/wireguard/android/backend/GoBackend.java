/*
 * Stand-in for the WireGuard library's GoBackend, which the registry does not serve and which
 * drives a TUN device that these machines lack. It keeps each tunnel's state and last config; no
 * device carries traffic, so its counters stay at 0. Its VpnService runs the always-on callback
 * when the system starts that service for always-on VPN.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;
import com.wireguard.config.Config;
import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private static AlwaysOnCallback alwaysOnCallback;
    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();
    private final Map<Tunnel, Config> configs = new HashMap<>();

    public GoBackend(Context context) {
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback callback) {
        alwaysOnCallback = callback;
    }

    public boolean isAlwaysOn() {
        return false;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State state = states.get(tunnel);
        return state == null ? Tunnel.State.DOWN : state;
    }

    public synchronized Config getConfig(Tunnel tunnel) {
        return configs.get(tunnel);
    }

    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP && config == null) {
            throw new IllegalStateException("No config to bring " + tunnel.getName() + " up");
        }
        states.put(tunnel, state);
        configs.put(tunnel, config);
        tunnel.onStateChange(state);
        return state;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    public static final class Statistics {
        public long totalRx() {
            return 0;
        }

        public long totalTx() {
            return 0;
        }
    }

    public static class VpnService extends android.net.VpnService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The system starts this service itself for always-on VPN: with the VpnService action,
            // or with no intent when it restarts it.
            boolean alwaysOn = intent == null || SERVICE_INTERFACE.equals(intent.getAction());
            if (alwaysOn && alwaysOnCallback != null) alwaysOnCallback.alwaysOnTriggered();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
