/*
 * Handles pacing-details results for a fragment activity: success shows a short "Steps" toast and
 * failure is ignored.
 */
package ly.warp.sdk.activities;

import android.widget.Toast;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.PacingDetails;

class StepsCallback implements CallbackReceiver<PacingDetails> {

    final BaseFragmentActivity activity;

    StepsCallback(BaseFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(PacingDetails result) {
        // The result's fields are never read; only the toast appears.
        Toast.makeText(activity, "Steps", Toast.LENGTH_SHORT).show();
    }

    /**
     * The failure code is dropped without any message.
     */
    @Override
    public void onFailure(int code) {}
}
