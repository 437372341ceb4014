/*
 * Enumerates the link states that screens check, mainly isConnected, before sending requests.
 */
package com.syvoria.unica;

//Current connection state
public enum ConnectionState {
    isConnected(0), isNotConnected(1), isConnecting(2), isDisconnecting(3), isCloudConnecting(4);

    ConnectionState(int value) {}
}
