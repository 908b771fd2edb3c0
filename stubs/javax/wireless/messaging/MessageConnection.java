// Stand-in for JSR-120 (javax.wireless.messaging), which no registry serves: only what Util.sendSms uses.
// No host here opens an "sms://" connection, so Connector.open fails before any of this is reached.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
