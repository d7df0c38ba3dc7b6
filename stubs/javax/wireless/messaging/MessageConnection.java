// Stand-in for JSR-120 (WMA) javax.wireless.messaging.MessageConnection; the host's Connector hands out
// org.microemu.cldc.sms.Connection for sms:// URLs.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
