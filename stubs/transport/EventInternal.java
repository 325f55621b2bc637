// Stand-in for a datatransport event (EventInternal): the fields MethodDispatcher reads.
package transport;

import java.util.List;
import java.util.Map;

/**
 * Keeps the event's data in public mutable fields, unlike datatransport's EventInternal, which
 * exposes it through getters.
 */
public class EventInternal {
    public String transportName;
    public Integer code;
    public EncodedPayload encodedPayload;
    public long eventMillis;
    public long uptimeMillis;
    public Map autoMetadata;
    public Integer productId;
    public String pseudonymousId;
    public byte[] experimentIdsClear;
    public byte[] experimentIdsEncrypted;
    public List experimentIdsEncryptedList;
    public String pseudonymousIdUpdateReceiverClassName;
}
