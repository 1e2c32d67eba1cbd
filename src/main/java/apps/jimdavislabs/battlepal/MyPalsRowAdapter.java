/*
 * Shows a list of NewChallengeItem entries as mypals_row rows, each with an icon, a title and a
 * description. The list is held by reference, and a row's position is its index in that list.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The My Pals sources (Facebook, contacts, ...), each with an icon, a title and a description.
 */
public class MyPalsRowAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<NewChallengeItem> list;
	
	public MyPalsRowAdapter(Context context, ArrayList<NewChallengeItem> items) {
		// Not copied: later changes to the caller's list show up in getCount and getView.
		list = items;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			// Inflated only when no row is recycled. The three looked-up views are kept in the
			// holder on the row's tag, so a reused row skips findViewById.
			convertView = inflater.inflate(R.layout.mypals_row, null);
			holder = new ViewHolder();
			holder.imgView = (ImageView) convertView.findViewById(R.id.mypals_row_img);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.mypals_row_title);
			holder.txtDesc = (TextView) convertView.findViewById(R.id.mypals_row_desc);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		NewChallengeItem item = list.get(position);
		// Image() is a drawable resource id, so the icon comes straight from resources with no
		// download or cache.
		holder.imgView.setImageResource(item.Image());
		holder.txtTitle.setText(item.Title());
		holder.txtDesc.setText(item.Desc());
		
		return convertView;
	}

	static class ViewHolder{
		ImageView imgView;
		TextView txtTitle;
		TextView txtDesc;
	}
	
}
