/*
 * Screen for deleting a scanned return code: the user picks a bukti from a JSON array passed in
 * the "bukti" argument, picks a barang, scans or types a QR code and submits. Choosing a bukti
 * posts usex and bukti to getBarangRetur.php and fills the barang spinner from the reply's "brg"
 * array. Submit checks that the code starts with the chosen barang, then posts usex, bukti, code
 * and barang to deleteReturCode.php. Both requests run in AsyncTasks that return JSON text,
 * wrapping failures as {"exception": ...} so onPostExecute has one parse path; server, username
 * and linxcol come from the "aiis" preferences.
 */
package net.garvoto.aiisreturdelete.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import net.garvoto.aiisreturdelete.activity.CaptureActivity;
import net.garvoto.aiisreturdelete.adapter.BarangAdapter;
import net.garvoto.aiisreturdelete.adapter.BuktiAdapter;
import net.garvoto.aiisreturdelete.model.Barang;
import net.garvoto.aiisreturdelete.model.Bukti;
import net.garvoto.aiisreturdelete.util.Utilities;
import net.garvoto.android.aiisreturdelete.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BetterFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Spinner mSpBukti;
    private Spinner mSpBarang;
    private EditText mTxtQRCode;
    private View mView;
    private BuktiAdapter mBuktiAdapter;
    private BarangAdapter mBarangAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment comes back from the back stack, so
        // spinner contents and the typed code survive; a reused view is first detached from its
        // old parent, since a view can have only one.
        if (mView == null) {
            mView = inflater.inflate(R.layout.home, null);

            mSpBukti = mView.findViewById(R.id.spBukti);

            mBuktiAdapter = new BuktiAdapter(getContext());
            try {
                // Missing arguments or malformed JSON end in the catch, leaving the bukti spinner
                // empty.
                String bukti = getArguments().getString("bukti", "");

                JSONArray array = new JSONArray(bukti);
                for (int i = 0; i < array.length(); i++) {
                    Bukti item = new Bukti();
                    item.parse(array.optJSONObject(i));

                    mBuktiAdapter.add(item);
                }
            } catch (Exception ex) {  }

            mSpBukti.setAdapter(mBuktiAdapter);
            // Set after the adapter; the spinner reports its initial selection once laid out,
            // which loads the barang list of the first bukti.
            mSpBukti.setOnItemSelectedListener(this);

            // Setup spinner Barang
            mSpBarang = mView.findViewById(R.id.spBarang);

            mBarangAdapter = new BarangAdapter(getContext());
            mSpBarang.setAdapter(mBarangAdapter);

            mTxtQRCode = mView.findViewById(R.id.txtQRCode);

            mView.findViewById(R.id.btnScan).setOnClickListener(this);
            mView.findViewById(R.id.btnSubmit).setOnClickListener(this);
            mView.findViewById(R.id.btnGoToWeb).setOnClickListener(this);

            SharedPreferences preference = getContext().getSharedPreferences("aiis", Context.MODE_PRIVATE);
            // The web button is hidden when no linxcol value is saved.
            if (preference.getString("linxcol", "").length() == 0) {
                mView.findViewById(R.id.btnGoToWeb).setVisibility(View.GONE);
            }
        } else {
            if (mView.getParent() != null)
                ((ViewGroup)mView.getParent()).removeView(mView);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is the root screen, so no up arrow.
        getMainActivity().showBack(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnScan) {
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(new Intent(getMainActivity(),
                    CaptureActivity.class), 1);
        } else if (view.getId() == R.id.btnSubmit) {
            if (mTxtQRCode.length() == 0) {
                mTxtQRCode.setError(getString(R.string.please_scan_qr_code));
                mTxtQRCode.requestFocus();
            } else {
                final String qrcode = mTxtQRCode.getText().toString();

                Barang barang = (Barang)mSpBarang.getSelectedItem();
                final String partNo = barang == null ? null : barang.mBarang;

                // The QR code must begin with the barang text. Example: barang "AB12" accepts
                // "AB12-0007", but rejects "AB1" (too short) and "XB12-0007" (prefix differs).
                // With no barang loaded there is nothing to match, so every code is refused.
                if (partNo == null || (qrcode.length() < partNo.length()) ||
                    !qrcode.substring(0, partNo.length()).equals(partNo)) {
                    Utilities.showAlert(getContext(), getString(R.string.barang_tidak_sesuai));
                } else {
                    Utilities.showProgressDialog(getActivity(), getString(R.string.loading));

                    // The execute arguments arrive as strings[0] = selected bukti and strings[1] =
                    // partNo; the code itself is captured through the final qrcode.
                    new AsyncTask<String, Void, String>() {
                        @Override
                        protected String doInBackground(String... strings) {
                            try {
                                SharedPreferences preference = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE);

                                OkHttpClient client = new OkHttpClient();
                                RequestBody body = new FormBody.Builder()
                                        .add("usex", preference.getString("username", ""))
                                        .add("bukti", strings[0])
                                        .add("code", qrcode)
                                        .add("barang", strings[1])
                                        .build();

                                Request req = new Request.Builder()
                                        .url(preference.getString("server", "") + "deleteReturCode.php")
                                        .post(body)
                                        .build();

                                Response response = client.newCall(req).execute();
                                // Non-2xx replies are wrapped as an exception object carrying the
                                // response body.
                                if (response.code() < 200 || response.code() >= 300)
                                    return "{\"exception\":" + JSONObject.quote(response.body().string()) + "}";

                                return response.body().string();
                            } catch (Exception ex) { return "{\"exception\":" + JSONObject.quote(ex.getMessage()) + "}"; }
                        }

                        @Override
                        protected  void onPostExecute(String result) {
                            super.onPostExecute(result);

                            Utilities.hideProgressDialog();

                            System.out.println("result=" + result);
                            try {
                                JSONObject jobj = new JSONObject(result);

                                // On success the code field is cleared for the next scan and the
                                // server's message is shown.
                                if (jobj.has("exception")) {
                                    Utilities.showAlert(getActivity(), jobj.optString("exception", ""));
                                } else {
                                    mTxtQRCode.setText("");
                                    Utilities.showAlert(getActivity(), jobj.optString("message", ""));
                                }
                            } catch (Exception ex) {
                                Utilities.showAlert(getActivity(), "Error parsing: " + result);
                            }
                        }
                    }.execute(((Bukti)mSpBukti.getSelectedItem()).mBukti, partNo);
                }
            }
        } else if (view.getId() == R.id.btnGoToWeb) {
            SharedPreferences preference = getContext().getSharedPreferences("aiis", Context.MODE_PRIVATE);
            // The browser opens only when linxcol holds a value.
            if (preference.getString("linxcol", "").length() > 0) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(preference.getString("linxcol", "")));
                startActivity(browserIntent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled scans or other requests leave the field unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mTxtQRCode.setText(data.getStringExtra("result"));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, long l) {
        // Every selection clears the barang list and reloads it for the chosen bukti.
        Utilities.showProgressDialog(getContext(), getString(R.string.loading));

        mBarangAdapter.clear();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    SharedPreferences preference = getActivity().getSharedPreferences("aiis", Context.MODE_PRIVATE);

                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = new FormBody.Builder()
                            .add("usex", preference.getString("username", ""))
                            .add("bukti", mBuktiAdapter.getItem(position).mBukti)
                            .build();

                    Request req = new Request.Builder()
                            .url(preference.getString("server", "") + "getBarangRetur.php")
                            .post(body)
                            .build();

                    Response response = client.newCall(req).execute();
                    if (response.code() < 200 || response.code() >= 300)
                        return "{\"exception\":" + JSONObject.quote(response.body().string()) + "}";

                    return response.body().string();
                } catch (Exception ex) { return "{\"exception\":" + JSONObject.quote(ex.getMessage()) + "}"; }
            }

            @Override
            protected  void onPostExecute(String result) {
                super.onPostExecute(result);

                // A reply for a bukti that is no longer selected is dropped, so it can't mix its
                // barang into the newer list.
                if (position != mSpBukti.getSelectedItemPosition())
                    return;

                Utilities.hideProgressDialog();

                System.out.println("result=" + result);
                try {
                    JSONObject jobj = new JSONObject(result);

                    if (jobj.has("exception")) {
                        Utilities.showAlert(getActivity(), jobj.optString("exception", ""));
                    } else {
                        // A reply without a "brg" array ends in the catch and shows the "Error
                        // parsing" alert.
                        JSONArray array = jobj.optJSONArray("brg");
                        for (int i = 0; i < array.length(); i++) {
                            Barang item = new Barang();
                            item.parse(array.optJSONObject(i));

                            // Each add refreshes the barang spinner.
                            mBarangAdapter.add(item);
                        }
                    }
                } catch (Exception ex) {
                    Utilities.showAlert(getActivity(), "Error parsing: " + result);
                }
            }
        }.execute();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
