// Stand-in for JSR-120 (javax.wireless.messaging), which no registry serves: only what Util.sendSms uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
