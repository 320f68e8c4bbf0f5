/*
 * An empty fragment that only forwards onCreate to the base class.
 */
package net.meltetro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class UniversalScanFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
