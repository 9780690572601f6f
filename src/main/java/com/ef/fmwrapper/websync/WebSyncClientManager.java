/*
 * Lazily created process-wide registry that keeps one fm.websync Client per WebSync URL, creating
 * each one on first request and reusing it afterwards.
 */
package com.ef.fmwrapper.websync;

import fm.websync.Client;

import java.util.HashMap;
import java.util.Map;

public class WebSyncClientManager {

    private static WebSyncClientManager instance;
    private Map<String, Client> clients;

    private WebSyncClientManager() {
        clients = new HashMap<>();
    }

    public static synchronized WebSyncClientManager getInstance() {
        if(instance == null) {
            instance = new WebSyncClientManager();
        }
        return instance;
    }

    /**
     * If constructing the Client throws, the stack trace is printed, nothing is cached and null is
     * returned, so the next call for that URL tries again.
     */
    public Client getWebSyncClient(String webSyncUrl) {
        if(clients.get(webSyncUrl) == null) {
            Client webSyncClient;
            try {
                webSyncClient = new Client(webSyncUrl);
                clients.put(webSyncUrl, webSyncClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clients.get(webSyncUrl);
    }

    /**
     * After clear this object has no map left and must not be reused. getInstance then builds a
     * fresh manager with an empty map.
     */
    public void clear() {
        clients.clear();
        clients = null;
        instance = null;
    }
}
