/*
 * Supplies the navigation drawer list with rows that pair an icon with a text label. The list asks
 * for the count, the items and the row views by position, and the same position indexes both the
 * entries array and the icons array. A recycled row is refilled in place rather than inflated
 * again.
 */
package za.co.fenralor;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomNavDrawerAdapter extends ArrayAdapter {
	private Context context;
	private String[] entries;
	private TypedArray icons;
	private int itemLayout;

	public CustomNavDrawerAdapter(Context context, int itemLayout, String[] entries, TypedArray icons) {
		super(context, itemLayout, entries);
		this.context = context;
		this.itemLayout = itemLayout;
		this.entries = entries;
		this.icons = icons;
	}
	
	public int getCount() {
        return entries.length;
    }

    public Object getItem(int position) {
        return entries[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a row only when the list has no recycled view to offer. Passing false for
        // attachToRoot leaves adding the row to the ListView itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(itemLayout, parent, false);
        }


        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivItemIcon);
        TextView txtvDesc = (TextView) convertView.findViewById(R.id.txtvItemDesc);

        // If the icon slot at this position holds no resource, getResourceId returns -1.
        ivIcon.setImageResource(icons.getResourceId(position, -1));
        txtvDesc.setText(entries[position]);

        return convertView;
    }
	
}
