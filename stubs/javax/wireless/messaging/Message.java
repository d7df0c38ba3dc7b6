// Stand-in for JSR-120 (WMA) javax.wireless.messaging.Message, which the host lacks (the client calls
// none of its members).
package javax.wireless.messaging;

public interface Message {
}
