/*
 * Shows a login form, checks that both fields are filled, then posts them on a background task to
 * "loginRetur.php" under the "server" base kept in the "aiis" preferences. Every failure, from a
 * non-2xx status or an exception, is turned into a JSON object with an "exception" key, so
 * onPostExecute parses one format and branches on that key. On success it saves the username,
 * "idx" and "linxcol" to the same preferences and opens HomeFragment with the reply's "bukti"
 * array passed as a string argument.
 */
package net.garvoto.aiisreturdelete.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.garvoto.aiisreturdelete.util.Utilities;
import net.garvoto.android.aiisreturdelete.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginFragment extends BetterFragment implements View.OnClickListener {

    /**
     * Inflated once and then reused; onCreateView detaches it from any old parent before returning
     * it again, since a view can have only one parent.
     */
    private View                mView;
    private EditText            mTxtUsername;
    private EditText            mTxtPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form is built only on the first call, so later calls return the same view with
        // whatever text was already typed.
        if (mView == null) {
            mView = inflater.inflate(R.layout.login, null);
            mTxtUsername = mView.findViewById(R.id.txtUsername);
            mTxtPassword = mView.findViewById(R.id.txtPassword);
            mView.findViewById(R.id.btnLogin).setOnClickListener(this);

            // The username is prefilled from the "aiis" preferences written after the last
            // successful login. The password is not kept there (a login removes any older copy),
            // so its field starts empty.
            SharedPreferences sp = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE);
            mTxtUsername.setText(sp.getString("username", ""));
            mTxtPassword.setText(sp.getString("password", ""));
        } else if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        // The checks run username first; a failed check marks and focuses that field and returns,
        // so a click shows at most one error.
        if (mTxtUsername.length() == 0) {
            mTxtUsername.setError(getString(R.string.please_enter_username));
            mTxtUsername.requestFocus();
            return;
        }

        if (mTxtPassword.length() == 0) {
            mTxtPassword.setError(getString(R.string.please_enter_password));
            mTxtPassword.requestFocus();
            return;
        }

        Utilities.hideSoftKeyboard(getContext(), mTxtUsername);
        // The dialog cannot be cancelled by the user and is closed only in onPostExecute, so the
        // form stays covered until the request ends.
        Utilities.showProgressDialog(getContext(), getString(R.string.loading));
        final AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // The URL is the stored base with "loginRetur.php" joined as plain text, so
                    // the base must end with a slash; a base ending in "/api/" gives
                    // "/api/loginRetur.php".
                    SharedPreferences sp = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE);

                    OkHttpClient client = new OkHttpClient();
                    FormBody body = new FormBody.Builder()
                            .add("username", params[0])
                            .add("password", params[1])
                            .build();
                    Request request = new Request.Builder()
                            .url(sp.getString("server", "") + "loginRetur.php")
                            .post(body)
                            .build();
                    Response response = client.newCall(request).execute();
                    // A 2xx body is returned as is; any other status wraps the body text, so a 500
                    // with body oops becomes {"exception":"oops"}, and quote escapes quotes and
                    // newlines so the result stays valid JSON.
                    if (response.code() >= 200 && response.code() < 300)
                        return response.body().string();
                    else
                        return "{\"exception\":" + JSONObject.quote(response.body().string()) + "}";
                } catch (Exception ex) {
                    // Network and parsing failures take the same "exception" shape as a bad
                    // status.
                    return "{\"exception\":" + JSONObject.quote(ex.getMessage()) + "}";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is closed before parsing so it goes away on every outcome, including
                // a parse error.
                Utilities.hideProgressDialog();

                System.out.println("result=" + s);
                try {
                    JSONObject json = new JSONObject(s);
                    // Any reply carrying an "exception" key is treated as a failure and its text
                    // shown; every other reply counts as a successful login.
                    if (json.has("exception")) {
                        Utilities.showAlert(getActivity(), json.optString("exception", ""));
                    } else {
                        // The username is stored only after a successful reply, the password is
                        // not kept; "idx" falls back to 0 and "linxcol" to empty when absent.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE).edit();
                        editor.putString("username", mTxtUsername.getText().toString());
                        editor.remove("password");
                        editor.putInt("idx", json.optInt("idx", 0));
                        editor.putString("linxcol", json.optString("linxcol", ""));
                        editor.commit();

                        Fragment homeFragment = new HomeFragment();
                        Bundle bundle = new Bundle();
                        // A Bundle cannot hold a JSONArray, so the array travels as its JSON text;
                        // when the reply has no "bukti" array, optJSONArray gives null, the call
                        // throws and the catch below shows the raw reply.
                        bundle.putString("bukti", json.optJSONArray("bukti").toString());
                        homeFragment.setArguments(bundle);
                        // With a null back tag the login screen is replaced without a back-stack
                        // entry and the back arrow is hidden, so Back does not return here.
                        Utilities.showFragment(getMainActivity(), homeFragment, null);
                    }
                } catch (Exception ex) {
                    // A reply that is not JSON, such as an HTML error page, is shown in full after
                    // this prefix.
                    Utilities.showAlert(getActivity(), "Error parsing: " + s);
                }
            }
        };
        // The order matters: doInBackground reads the username from params[0] and the password
        // from params[1].
        task.execute(mTxtUsername.getText().toString(), mTxtPassword.getText().toString());
    }
}
