/*
 * Runnable that the connector posts to its handler to call the listener's onDisconnected; the
 * connector posts it only while a callback is set.
 */
package net.vallara.internal.service.support;

final class DisconnectNotifier implements Runnable {
    final ServiceConnector connector;

    DisconnectNotifier(ServiceConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void run() {
        connector.callback.onDisconnected();
    }
}
