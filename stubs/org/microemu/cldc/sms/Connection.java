// Stand-in for the phone's SMS service (JSR-120 WMA) behind sms:// URLs, which the host's Connector opens
// as org.microemu.cldc.<scheme>.Connection: SMS as loopback UDP datagrams.
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * One datagram per SMS: writeUTF(type "text"/"binary"), writeUTF(number from the URL), then the payload
 * (text in UTF-8). sms://:port receives on 127.0.0.1:(sms.portOffset + port), property, default 10000;
 * sms://number:port sends there; sms://number sends to the SMS centre 127.0.0.1:sms.centrePort (15000).
 */
public class Connection implements ConnectionImplementation, MessageConnection, Runnable {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Client mode: the number to send to; null for a server connection. */
    private String number;
    private int port = -1;
    private DatagramSocket socket;
    private final Vector queue = new Vector();
    private MessageListener listener;
    private volatile boolean closed;
    /** The receiver thread of a server connection; null for a client connection. */
    private Thread receiver;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts)
            throws IOException {
        String address = url.substring(url.indexOf("://") + 3);
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        if (colon >= 0) {
            port = Integer.parseInt(address.substring(colon + 1));
        }
        if (host.length() == 0) {
            socket = new DatagramSocket(Integer.getInteger("sms.portOffset", 10000).intValue() + port, LOOPBACK);
            receiver = new Thread(this, "SMS receiver " + url);
            receiver.setDaemon(true);
            receiver.start();
        } else {
            number = host;
            socket = new DatagramSocket();
        }
        return this;
    }

    public Message newMessage(String type) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text();
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new Binary();
        }
        throw new IllegalArgumentException("message type " + type);
    }

    /**
     * A server connection cannot send here, whereas in WMA it sends to the address set on the
     * message; messages here carry no address, so every send goes to the URL's number.
     */
    public void send(Message msg) throws IOException {
        if (number == null) {
            throw new IOException("no destination number on a server connection");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (msg instanceof TextMessage) {
            out.writeUTF(TEXT_MESSAGE);
            out.writeUTF(number);
            String text = ((TextMessage) msg).getPayloadText();
            out.write(text == null ? new byte[0] : text.getBytes("UTF-8"));
        } else {
            out.writeUTF(BINARY_MESSAGE);
            out.writeUTF(number);
            byte[] data = ((BinaryMessage) msg).getPayloadData();
            out.write(data == null ? new byte[0] : data);
        }
        byte[] frame = bytes.toByteArray();
        int to = port >= 0 ? Integer.getInteger("sms.portOffset", 10000).intValue() + port
                : Integer.getInteger("sms.centrePort", 15000).intValue();
        socket.send(new DatagramPacket(frame, frame.length, LOOPBACK, to));
    }

    public Message receive() throws IOException {
        if (number != null) {
            throw new IOException("receive on a client connection");
        }
        synchronized (queue) {
            while (queue.isEmpty() && !closed) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted");
                }
            }
            if (queue.isEmpty()) {
                throw new InterruptedIOException("connection closed");
            }
            Message msg = (Message) queue.firstElement();
            queue.removeElementAt(0);
            return msg;
        }
    }

    /**
     * This stub does not check for a client or closed connection, whereas WMA's setMessageListener
     * throws IOException in both cases.
     */
    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public void close() throws IOException {
        synchronized (queue) {
            closed = true;
            queue.notifyAll();
        }
        socket.close();
        // The host frees the port only once the receiver thread has left its blocked receive, so
        // close returns after that thread, as a phone's close does once the port is given back.
        if (receiver != null && receiver != Thread.currentThread()) {
            try {
                receiver.join();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("close interrupted");
            }
        }
    }

    /** The receiver thread of a server connection: queues each frame and tells the listener. */
    public void run() {
        byte[] buf = new byte[65535];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                String type = in.readUTF();
                // The sender number is read and dropped, so a received message carries no address,
                // unlike a WMA message, whose getAddress gives the sender.
                in.readUTF();
                byte[] payload = new byte[in.available()];
                in.readFully(payload);
                Message msg;
                if (TEXT_MESSAGE.equals(type)) {
                    Text text = new Text();
                    text.setPayloadText(new String(payload, "UTF-8"));
                    msg = text;
                } else {
                    Binary binary = new Binary();
                    binary.data = payload;
                    msg = binary;
                }
                MessageListener l;
                synchronized (queue) {
                    queue.addElement(msg);
                    queue.notifyAll();
                    l = listener;
                }
                if (l != null) {
                    l.notifyIncomingMessage(this);
                }
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("SMS stand-in: dropped a frame: " + e);
                }
            }
        }
    }

    private static final class Text implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }

    /**
     * Nothing can set data on a Binary made by newMessage, since it has no setPayloadData, unlike
     * WMA's BinaryMessage, so sending one sends an empty payload.
     */
    private static final class Binary implements BinaryMessage {
        private byte[] data;

        public byte[] getPayloadData() {
            return data;
        }
    }
}
