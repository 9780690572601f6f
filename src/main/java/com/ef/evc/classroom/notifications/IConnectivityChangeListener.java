/*
 * Callbacks for connectivity state changes and for coming back online after being offline.
 */
package com.ef.evc.classroom.notifications;

import com.ef.evc.classroom.service.ConnectivityStateEvent;

public interface IConnectivityChangeListener {

    void onNetworkChanged(final ConnectivityStateEvent event);

    void onReconnectFromOffline2Online();
}
