/*
 * Lets the user edit the "server" base address in the "aiis" preferences, the prefix LoginFragment
 * puts before its request path. On first display a default is written if the key is missing, and
 * the field is filled from the preferences. Save refuses an empty value, stores the text and pops
 * the back stack to leave the screen.
 */
package net.garvoto.aiisreturdelete.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.garvoto.android.aiisreturdelete.R;

public class SettingFragment extends BetterFragment implements View.OnClickListener {

    private View                mView;
    private EditText            mTxtServer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and reused like the login view, so text typed before leaving is kept when the
        // screen returns.
        if (mView == null) {
            mView = inflater.inflate(R.layout.setting, null);
            SharedPreferences sp = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE);

            // Writing the default before the read below means the field shows it on first use
            // instead of an empty string.
            if (!sp.contains("server")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("server", "https://server.example/aiis_retur_delete_android/");
                editor.commit();
            }

            mTxtServer = mView.findViewById(R.id.txtServer);
            mTxtServer.setText(sp.getString("server", ""));
            mView.findViewById(R.id.btnSave).setOnClickListener(this);
        } else if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSave) {
            if (mTxtServer.length() == 0) {
                mTxtServer.setError(getString(R.string.please_enter_server));
                mTxtServer.requestFocus();
                return;
            }

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE).edit();
            editor.putString("server", mTxtServer.getText().toString());
            editor.commit();

            // Pops one back-stack entry so that saving returns to the screen beneath.
            getFragmentManager().popBackStack();
        }
    }

}
