/*
 * Base fragment giving subclasses their host cast to MainActivity; a different host throws
 * ClassCastException.
 */
package net.garvoto.aiisreturdelete.fragment;

import android.support.v4.app.Fragment;

import net.garvoto.aiisreturdelete.activity.MainActivity;

public class BetterFragment extends Fragment {
    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }
}
