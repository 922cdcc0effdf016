package com.sollario.qjetty;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** SSDP discovery, inside the project's network namespace. */
public class SSDPServiceTest extends DeviceTestBase {

    /** The reply to an M-SEARCH, or null when none comes to any of the tries, two seconds each. */
    private String search(String target, int tries) throws Exception {
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\nST: " + target + "\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            for (int attempt = 0; attempt < tries; attempt++) {
                // The service joins the group once it has seen the network: ask until it answers.
                socket.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("239.255.255.250", 1900)));
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                try {
                    socket.receive(reply);
                    return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
                } catch (SocketTimeoutException e) {
                    host.pump();
                }
            }
            return null;
        }
    }

    @Test
    public void answersRootDeviceSearchesWithLocationAndUsn() throws Exception {
        for (String target : new String[] {"ssdp:all", "upnp:rootdevice"}) {
            String reply = search(target, 5);
            assertTrue(target + ": " + reply, reply != null && reply.startsWith("HTTP/1.1 200 OK"));
            assertTrue(reply, reply.matches("(?s).*LOCATION: http://[0-9.]+:8080/upnphost/devicedesc\\.xml\n.*"));
            assertTrue(reply, reply.contains("USN: uuid:" + uuid + "::upnp:rootdevice"));
        }
        // Answered above, so the service listens: one try tells that no reply comes.
        assertNull(search("urn:schemas-upnp-org:device:MediaRenderer:1", 1));
    }
}
