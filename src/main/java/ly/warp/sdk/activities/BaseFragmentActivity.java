package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;

import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Loads the user's pacing details as it starts; StepsCallback shows the outcome.
 */
public class BaseFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WarplyManager.getPacingDetails(new StepsCallback(this));
    }
}
