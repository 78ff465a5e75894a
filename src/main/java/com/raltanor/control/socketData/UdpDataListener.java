/*
 * Callback for each datagram: sender ip, port, buffer and valid length.
 */
package com.raltanor.control.socketData;

public interface UdpDataListener {
    public void onDataReceived(String ip, int port, byte[] data, int length);
}
