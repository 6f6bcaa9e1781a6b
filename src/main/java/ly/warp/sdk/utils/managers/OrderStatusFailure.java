package ly.warp.sdk.utils.managers;

/**
 * Hands the unsuccessful status of a token refresh to the order's receiver.
 */
class OrderStatusFailure implements Runnable {

    final OrderStatusReceiver orderStatusReceiver;
    final int status;

    OrderStatusFailure(OrderStatusReceiver orderStatusReceiver, int status) {
        this.orderStatusReceiver = orderStatusReceiver;
        this.status = status;
    }

    @Override
    public void run() {
        orderStatusReceiver.submitOrderCallback.receiver.onFailure(status);
    }
}
