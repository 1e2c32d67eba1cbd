/*
 * Shows any list as settings_row rows, each with only the element's toString() as its text.
 * InAppRowAdapter reuses it for InAppPurchase, whose toString is its title.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The settings menu, one text row per entry; the coins screen's purchase list shows its items
 * the same way (InAppRowAdapter).
 */
public class SettingsRowAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * Typed ArrayList<?> so a subclass can pass any element type. getItem hands the element back
	 * as it is.
	 */
	private ArrayList<?> list;
	
	public SettingsRowAdapter(Context context, ArrayList<?> list)
	{
		this.list = list;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			// Inflated only when nothing is recycled. The holder on the tag spares later binds the
			// findViewById call.
			convertView = inflater.inflate(R.layout.settings_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.settings_row_title);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(list.get(position).toString());
		
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView title;
	}
}
