/*
 * Adapter that shows high scores in list order as rank, name and points. The rank is the row
 * position plus one, so the list must already be sorted. The first three rows get their own
 * backgrounds.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HighScoreRowAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList<HighScore> list;
	
	public HighScoreRowAdapter(Context context, ArrayList<HighScore> list)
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
		// An out-of-range position returns null instead of throwing.
		if (position >= 0 && position < list.size())
		{
			return list.get(position);
		} else
		{
			return null;
		}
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
		// New rows are inflated and their views kept in a ViewHolder tag; recycled rows reuse that
		// holder.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.hs_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.hs_row_title);
			holder.points = (TextView) convertView.findViewById(R.id.hs_row_points);
			holder.position = (TextView) convertView.findViewById(R.id.hs_row_position);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.hs_row);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		HighScore hs = (HighScore) getItem(position);
		holder.title.setText(hs.Name());
		holder.points.setText(String.format("%d points", hs.Points()));
		// Rank comes from the position alone: position 0 shows "1", position 3 shows "4".
		holder.position.setText(String.format("%d", (position + 1)));
		
		// A background is set on every bind, the default one included, so a recycled row that once
		// held a top-three slot loses that background.
		if (position == 0)
		{
			holder.layout.setBackgroundResource(R.drawable.tableview_hs_1);
		} else
		if (position == 1)
		{
			holder.layout.setBackgroundResource(R.drawable.tableview_hs_2);
		} else
		if (position == 2)
		{
			holder.layout.setBackgroundResource(R.drawable.tableview_hs_3);
		} else
		{
			holder.layout.setBackgroundResource(R.drawable.tableview_hs);
		}
		
		
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView title;
		TextView points;
		RelativeLayout layout;
		TextView position;
	}
}
