/*
 * Binds one section's ChallengeItem list to challenge_row views for the sectioned list in
 * ChallengesActivity. It reuses recycled rows through a ViewHolder stored in the view's tag. Each
 * row shows the two players, the game, the pot with its age, and a status icon.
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

public class ChallengesRowAdapter  extends BaseAdapter{

	private LayoutInflater inflater;
	private ArrayList<ChallengeItem> list;
	
	/**
	 * Keeps a reference to the caller's list rather than a copy.
	 */
	public ChallengesRowAdapter(Context context, ArrayList<ChallengeItem> items) {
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
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row and caches its four child views only when there is no recycled view;
		// recycled rows get them back from the tag.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.challenge_row, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.challenge_row_title);
			holder.txtDesc = (TextView) convertView.findViewById(R.id.challenge_row_desc);
			holder.imgView	= (ImageView) convertView.findViewById(R.id.challenge_row_img);
			holder.txtpoints = (TextView) convertView.findViewById(R.id.challenge_row_points);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		ChallengeItem item = list.get(position);
		holder.txtTitle.setText(item.Challenger() + " vs " + item.Opponent());
		holder.txtDesc.setText(item.GameTitle());
		// The pot is twice the item's points. For example, 15 points at 0 hours and 7 minutes
		// gives "Pot: 30 coins, 7 min ago", and at 2 hours gives "Pot: 30 coins, 2h 7 min ago".
		if(item.Hour() == 0){
			holder.txtpoints.setText(String.format("Pot: %d coins, %d min ago", item.Points()*2,item.Min()));
		}else{
			holder.txtpoints.setText(String.format("Pot: %d coins, %dh %d min ago", item.Points()*2,item.Hour(),item.Min()));
		}
		
		// Statuses 4 and 5 take precedence over whose turn it is; only other statuses pick the go
		// or waiting icon by YourTurn.
		if(item.Status() == 4){
			holder.imgView.setImageResource(R.drawable.status_finished);
		}else if(item.Status() == 5){
			holder.imgView.setImageResource(R.drawable.status_deny);
		}else if(item.YourTurn() == true){
			holder.imgView.setImageResource(R.drawable.status_go);
		}else{
			holder.imgView.setImageResource(R.drawable.status_waiting);
		}
		
		return convertView;
	}

	static class ViewHolder{
		TextView txtTitle;
		TextView txtDesc;
		TextView txtpoints;
		ImageView imgView;
	}
	
}
