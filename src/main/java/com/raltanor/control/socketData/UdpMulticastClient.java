package com.raltanor.control.socketData;

import android.content.Context;
import android.util.Log;

import com.raltanor.control.util.CommonUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UdpMulticastClient {
    /**
     * The one receive buffer; the listener gets this array itself, so its contents stay valid only
     * until the next receive call.
     */
    private byte[] buffer;
    private int bufferSize = 4096;
    private int port = -1;
    private MulticastSocket socket = null;
    private DatagramPacket receivePacket = null;
    private DatagramPacket sendPacket = null;
    private UdpDataListener listener = null;

    /**
     * Blocks until a datagram arrives or the 3-second timeout throws, which is caught and printed.
     * After close, the socket and packet are null, so it logs an error and returns.
     */
    public void receive() {
        try {
            if (socket != null) {
                socket.receive(receivePacket);
            }
            if (receivePacket == null || receivePacket.getLength() == 0) {
                Log.e("UDPSocket", "can not receive UDP packet");
                return;
            }
            if (receivePacket != null && receivePacket.getAddress() != null) {
                String senderIp = receivePacket.getAddress().getHostAddress();
                int senderPort = receivePacket.getPort();
                if (listener != null) {
                    listener.onDataReceived(senderIp, senderPort, receivePacket.getData(), receivePacket.getLength());
                }
                // receive shrinks the packet length to the last datagram's size; resetting it to
                // 4096 keeps a later, larger datagram from being cut short.
                receivePacket.setLength(bufferSize);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(UdpDataListener listener) {
        this.listener = listener;
    }

    /**
     * A null destIp sends to the address from CommonUtils.getBroadcastAddress. Nothing is sent
     * when that address is null, even with an explicit destIp, or when the socket is not open.
     */
    public void send(Context context, String destIp, int destPort, byte[] data, int length) {
        String broadcastIp = CommonUtils.getBroadcastAddress(context);
        Log.v("UDPSocket", "sendMessage ip = " + destIp + " sendPort = " + destPort + " len = " + length +
                " broadcastip = " + broadcastIp + " data = " + CommonUtils.toHexString(data,length));
        if(broadcastIp == null) {
            return;
        }
        try {
            if (socket != null) {
                if (destIp == null) {
                    sendPacket = new DatagramPacket(data, length, InetAddress.getByName(broadcastIp), destPort);
                } else {
                    sendPacket = new DatagramPacket(data, length, InetAddress.getByName(destIp), destPort);
                }
                socket.send(sendPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void open(int port) {
        // Calling open again while a socket is open does nothing, even with a different port.
        if (socket != null) {
            return;
        }
        try {
            InetAddress group_addr = InetAddress.getByName("233.8.10.5");
            if (!group_addr.isMulticastAddress()) {
                Log.v("UDPSocket", "please use multicast ip 224.0.0.0 to 239.255.255.255 ");
                return;
            }
            this.port = port;
            socket = new MulticastSocket(port);
            // The timeout keeps receive from blocking forever, so the poll loop gets to check its
            // stop flag.
            socket.setSoTimeout(3000);
            socket.joinGroup(group_addr);
            buffer = new byte[bufferSize];
            if (receivePacket == null) {
                receivePacket = new DatagramPacket(buffer, bufferSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the partly opened socket is closed, leaving the client unopened.
            close();
        }
    }

    public void close() {
        try {
            receivePacket = null;
            sendPacket = null;
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearListener() {
        listener = null;
    }

}
