package ly.warp.sdk.utils.managers;

/**
 * Hands the error of a failed token refresh to the order's receiver.
 */
class OrderStatusError implements Runnable {

    final OrderStatusReceiver orderStatusReceiver;
    final int error;

    OrderStatusError(OrderStatusReceiver orderStatusReceiver, int error) {
        this.orderStatusReceiver = orderStatusReceiver;
        this.error = error;
    }

    @Override
    public void run() {
        orderStatusReceiver.submitOrderCallback.receiver.onFailure(error);
    }
}
