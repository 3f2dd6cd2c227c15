/*
 * Spinner adapter that shows each Bukti's mBukti in a bukti_item row, starting from an empty list
 * that callers fill with add.
 */
package net.garvoto.aiisreturdelete.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.garvoto.aiisreturdelete.model.Bukti;
import net.garvoto.android.aiisreturdelete.R;

public class BuktiAdapter extends ArrayAdapter<Bukti> {
    public BuktiAdapter(Context context) {
        super(context, R.layout.bukti_item, new ArrayList<Bukti>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one and inflates only when none exists.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bukti_item, parent, false);
        }

        Bukti bukti = getItem(position);

        TextView txtBukti = convertView.findViewById(R.id.txtBukti);
        txtBukti.setText(bukti.mBukti);

        // The row carries its Bukti as a tag so a click handler can read the item from the view.
        convertView.setTag(bukti);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same row layout as the closed spinner.
        return getView(position, convertView, parent);
    }
}
