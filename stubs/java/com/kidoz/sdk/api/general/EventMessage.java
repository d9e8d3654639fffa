// Stand-in for the Kidoz SDK: an event it posts on the default EventBus.
package com.kidoz.sdk.api.general;

public class EventMessage {
    public enum MessageType { INIT_SDK, INIT_SDK_FAIL_NO_SERVER_RESULT, INIT_SDK_FAIL_VALIDATION_EXCEPTION }

    private final MessageType messageType;
    private final Object additionalParam;

    public EventMessage(MessageType messageType, Object additionalParam) {
        this.messageType = messageType;
        this.additionalParam = additionalParam;
    }

    public MessageType getMessageType() { return messageType; }

    public Object getAdditionalParam() { return additionalParam; }
}
