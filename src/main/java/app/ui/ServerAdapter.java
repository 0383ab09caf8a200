/*
 * Shows an ArrayList of string arrays as server_item rows, using element 0 as the name and element
 * 1 as optional detail text. Both getView and getDropDownView build their rows through inflateRow,
 * which reads entries through getItem.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnono.mauinet.R;

import java.util.ArrayList;

public class ServerAdapter extends ArrayAdapter<String[]> {

    /**
     * Each array needs at least two elements, or reading index 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public View inflateRow(int position, ViewGroup parent) {
        // Inflate your custom layout
        View row = LayoutInflater.from(getContext()).inflate(R.layout.server_item, parent, false);

        // Find the views
        TextView name = row.findViewById(R.id.name);
        TextView info = row.findViewById(R.id.info);

        // Set data
        name.setText(getItem(position)[0]);
        info.setText(getItem(position)[1]);
        // An empty second element hides the info view, leaving only the name.
        info.setVisibility(getItem(position)[1].isEmpty() ? View.GONE:View.VISIBLE);

        return row;
    }


    public ServerAdapter(Context context, ArrayList<String[]> items) {
        super(context, R.layout.server_item, items);
    }

    @Override
    public String[] getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateRow(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateRow(position, parent);
    }



}
