/*
 * Spinner adapter that shows each Barang's mBarang in a barang_item row, starting from an empty
 * list that callers fill with add and empty with clear.
 */
package net.garvoto.aiisreturdelete.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.garvoto.aiisreturdelete.model.Barang;
import net.garvoto.android.aiisreturdelete.R;

public class BarangAdapter extends ArrayAdapter<Barang> {
    public BarangAdapter(Context context) {
        super(context, R.layout.barang_item, new ArrayList<Barang>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one and inflates only when none exists.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.barang_item, parent, false);
        }

        Barang barang = getItem(position);

        TextView txtBarang = convertView.findViewById(R.id.txtBarang);
        txtBarang.setText(barang.mBarang);

        // The row carries its Barang as a tag so a click handler can read the item from the view.
        convertView.setTag(barang);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same row layout as the closed spinner.
        return getView(position, convertView, parent);
    }
}
