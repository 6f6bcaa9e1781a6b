package ly.warp.sdk.io.models;

/**
 * An analytics event, posted on the EventBus.
 */
public class LoyaltySDKDynatraceEventModel {

    private String eventName;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
