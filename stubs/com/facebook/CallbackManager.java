// Stand-in for the Facebook SDK (a sign-in service): hands back the account a test or a run gives it.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the SDK; the stand-in login opens no activity, so there is never one.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
