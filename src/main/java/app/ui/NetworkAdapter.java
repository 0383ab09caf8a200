/*
 * Shows a list of JSONObject entries as rows in both the collapsed and drop-down views of an
 * adapter-backed widget. Every call to getView or getDropDownView goes through inflateRow. That
 * method inflates network_item, fills two text views from string values under decoded keys, and
 * picks an icon by substring tests on one lowercased value. Entries are read from the items list
 * passed to the constructor, so getCount and getItem follow that list directly.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnono.mauinet.R;

import java.util.List;

import strings.StringDecoder;
import org.json.JSONObject;

public class NetworkAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Used only to get a LayoutInflater for new rows; set once in the constructor.
     */
    public Context context;
    /**
     * Same list that is handed to the superclass; getCount, getItem and inflateRow all index into
     * it by position.
     */
    public List<JSONObject> items;

    /**
     * Builds a new row for one position without reusing any recycled view. If a getString lookup
     * throws, the empty catch returns the row as filled so far. For example, a missing key for the
     * name leaves that view at its layout default and the icon unset.
     */
    public View inflateRow(int position, ViewGroup parent) {
        // Inflate your custom layout
        View row = LayoutInflater.from(context).inflate(R.layout.network_item, parent, false);

        // Find the views
        ImageView imageView = row.findViewById(R.id.icon);
        TextView name = row.findViewById(R.id.name);
        TextView info = row.findViewById(R.id.info);

        try {
            JSONObject network = items.get(position);
            name.setText(network.getString(StringDecoder.decode("", "")));
            info.setText(network.getString(StringDecoder.decode("", "")));
            // The info view collapses with GONE when its string is empty, so the row shrinks to
            // the name alone.
            info.setVisibility(network.getString(StringDecoder.decode("", "")).isEmpty()?View.GONE:View.VISIBLE);
            // The launcher icon is the fallback when none of the substring tests below matches.
            int resource = R.drawable.ic_launcher;
            // Lowercased once, so each contains test below ignores the case of the stored value.
            String networkName = network.getString(StringDecoder.decode("", "")).toLowerCase();
            // Tests run top to bottom and the first hit wins, so a value containing two listed
            // substrings gets the icon of the earlier branch; reordering branches changes which
            // icon shows.
            if(networkName.contains(StringDecoder.decode("", "")) || networkName.contains(StringDecoder.decode("", ""))){
                resource = R.drawable.ic_data;
            }else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_etisalat;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_du;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_1d0;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_stc;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_mobily;
            else if(networkName.contains(StringDecoder.decode("", "")) || networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_1cb;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_1cc;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_1a5;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_dhiraagu;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_lebera;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_195;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_16a;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_network_17b;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_starhub;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_imagin;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_whatsapp;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_facebook;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_twitter;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_youtube;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_wechat;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_netflix;
            else if(networkName.contains(StringDecoder.decode("", "")))
                resource = R.drawable.ic_tiktok;
            // Reached only if every getString call above succeeded.
            imageView.setImageResource(resource);
        }catch (Exception e){
        }
        return row;
    }


    public NetworkAdapter(Context context, List<JSONObject> items) {
        super(context, R.layout.network_item, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getPosition(JSONObject item) {
        return super.getPosition(item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down and collapsed views use the same layout, so both delegate to inflateRow.
        return inflateRow(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateRow(position, parent);
    }



}
