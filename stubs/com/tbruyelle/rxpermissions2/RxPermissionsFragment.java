// Stand-in for the RxPermissions library (not served): its headless fragment, written from the app's callers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

/** A fragment without a view that makes permission requests and receives their answers. */
public class RxPermissionsFragment extends Fragment {

    private final SparseArray<SingleSubject<Boolean>> pending = new SparseArray<>();
    private final SparseArray<String[]> notAsked = new SparseArray<>();
    private int nextRequestCode = 1;

    /** Asks for what was requested before the fragment was added. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int i = 0; i < notAsked.size(); i++) {
            requestPermissions(notAsked.valueAt(i), notAsked.keyAt(i));
        }
        notAsked.clear();
    }

    Single<Boolean> request(String[] permissions) {
        SingleSubject<Boolean> answer = SingleSubject.create();
        // Request codes of support fragments must fit in the lower 16 bits.
        int requestCode = nextRequestCode;
        nextRequestCode = nextRequestCode % 0xffff + 1;
        pending.put(requestCode, answer);
        if (isAdded()) {
            requestPermissions(permissions, requestCode);
        } else {
            notAsked.put(requestCode, permissions);
        }
        return answer;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        SingleSubject<Boolean> answer = pending.get(requestCode);
        if (answer == null) return;
        pending.remove(requestCode);
        // An interrupted request comes back with no results: that is no grant.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        answer.onSuccess(granted);
    }
}
