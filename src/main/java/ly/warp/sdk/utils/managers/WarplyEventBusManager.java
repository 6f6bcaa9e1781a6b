package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.LoyaltySDKDynatraceEventModel;

/**
 * The EventBus message that carries an analytics event to the host app.
 */
public class WarplyEventBusManager {

    private final LoyaltySDKDynatraceEventModel dynatraceEvent;

    public WarplyEventBusManager(LoyaltySDKDynatraceEventModel dynatraceEvent) {
        this.dynatraceEvent = dynatraceEvent;
    }

    public LoyaltySDKDynatraceEventModel getDynatraceEvent() {
        return dynatraceEvent;
    }
}
