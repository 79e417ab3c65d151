// Stand-in for the VK SDK (a sign-in service): hands back the account a test or a run gives it.
package com.vk.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The sign-in screen: it finishes at once, with RESULT_OK when VKSdk has an account to hand back,
 * else RESULT_CANCELED; VKSdk.onActivityResult then completes the sign-in.
 */
public class VKServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(VKSdk.getAccount() != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    public enum VKServiceType {
        Authorization(0xf4fa);

        private final int outerCode;

        VKServiceType(int outerCode) {
            this.outerCode = outerCode;
        }

        public int getOuterCode() {
            return outerCode;
        }
    }
}
