/*
 * Holds what a request needs as public fields, all set once by the constructor: the protocol
 * engine, the channel id, a type byte, a status handler, a response listener and two MailStore
 * callbacks. Subclasses must supply createJob and may override finish and complete, which return
 * zeroValue by default.
 */
package unnamed;

public abstract class RequestBase {
        public PacketProtocol engine;
        public CompositeId channel;
        public byte type;
        public ReadStatus handler;
        public ResponseCallback listener;
        public MailStore callback;
        public MailStore errorCallback;

        public RequestBase(
                PacketProtocol engine,
                CompositeId channel,
                byte type,
                ReadStatus handler,
                ResponseCallback listener,
                MailStore callback,
                MailStore errorCallback) {
            this.engine = engine;
            this.channel = channel;
            this.type = type;
            this.handler = handler;
            this.listener = listener;
            this.callback = callback;
            this.errorCallback = errorCallback;
        }

        public static int getDefaultLevel() {
            return 0;
        }

        public abstract SyncMap createJob();

        public TagConstant finish(boolean hasClosed) {
            return TagConstant.zeroValue;
        }

        public TagConstant complete(TagConstant result) {
            return TagConstant.zeroValue;
        }

        public static boolean isEnabled() {
            return true;
        }

        /**
         * Returns level unchanged because isEnabled always returns true; the fallback of 1 is
         * reached only when isEnabled is false.
         */
        public final int resolveLevel(int level) {
            if(isEnabled())
                return level;
            else
                return 1;
        }

        public static boolean identity(boolean v) {
            return v;
        }        
}
