/*
 * Holds one delivery's operation name, state, delivery tag and instance-key flag. The operation
 * and delivery tag are fixed at construction, while a handler may change the state and the flag,
 * which starts false. The delivery tag is the value sendManualAck and sendManualNack take.
 */
package sdk;

/**
 * Per-message settings handed to the handler; the reply takes its state and passInstanceKey.
 */
public class MessageOptions {
    private String operation;
    private String state;
    private long deliveryTag;
    private boolean passInstanceKey;

    public MessageOptions(String operation, String state, long deliveryTag) {
        this.operation = operation;
        this.state = state;
        this.deliveryTag = deliveryTag;
    }

    public String getOperation() {
        return operation;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getDeliveryTag() {
        return deliveryTag;
    }

    public boolean isPassInstanceKey() {
        return passInstanceKey;
    }

    public void setPassInstanceKey(boolean passInstanceKey) {
        this.passInstanceKey = passInstanceKey;
    }
}
