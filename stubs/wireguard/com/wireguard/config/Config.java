/*
 * Stand-in for the WireGuard library's Config, which the registry does not serve: reads the
 * [Interface]/[Peer] text that BfmVpnService builds and keeps its values, refusing text that
 * no tunnel could be made from.
 */
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Config {
    private final Map<String, String> interfaceValues;
    private final Map<String, String> peerValues;

    private Config(Map<String, String> interfaceValues, Map<String, String> peerValues) {
        this.interfaceValues = interfaceValues;
        this.peerValues = peerValues;
    }

    public Map<String, String> getInterface() {
        return interfaceValues;
    }

    /**
     * Gives a single peer's values as a map in this stub; the WireGuard library's Config gives a
     * list of Peer objects through getPeers().
     */
    public Map<String, String> getPeer() {
        return peerValues;
    }

    public static Config parse(InputStream stream) throws IOException {
        Map<String, String> iface = null;
        Map<String, String> peer = null;
        Map<String, String> section = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                section = iface = new LinkedHashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                // A second [Peer] section replaces the first here, while the library keeps each
                // peer.
                section = peer = new LinkedHashMap<>();
            } else {
                int eq = line.indexOf('=');
                if (section == null || eq < 0) throw new IllegalArgumentException("Unexpected line: " + line);
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (iface == null) throw new IllegalArgumentException("Missing [Interface] section");
        if (peer == null) throw new IllegalArgumentException("Missing [Peer] section");
        checkKey(iface, "PrivateKey");
        checkKey(peer, "PublicKey");
        // The library accepts a peer without an Endpoint; this stub refuses one.
        if (peer.get("Endpoint") == null) throw new IllegalArgumentException("Missing Endpoint");
        String mtu = iface.get("MTU");
        if (mtu != null) {
            try {
                Integer.parseInt(mtu);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid MTU: " + mtu);
            }
        }
        return new Config(iface, peer);
    }

    private static void checkKey(Map<String, String> section, String name) {
        String value = section.get(name);
        if (value == null) throw new IllegalArgumentException("Missing " + name);
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            raw = new byte[0];
        }
        if (raw.length != 32) throw new IllegalArgumentException("Invalid " + name + ": not a 32-byte key");
    }
}
