/*
 * Shows a list of Game objects as game_row rows with title, description and image. The cache
 * directory taken from the context in the constructor is handed to BPHelper.SetImage each time a
 * row is bound.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * One category's games with a title, a description and an image that BPHelper downloads and
 * caches.
 */
public class GamesRowAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList<Game> list;
	private File cacheDir;
	
	public GamesRowAdapter(Context context, ArrayList<Game> list)
	{
		this.list = list;
		inflater = LayoutInflater.from(context);
		// The app's cache directory is created if it is absent, so it exists before any SetImage
		// call is given it.
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// An out-of-range position gives null here instead of an IndexOutOfBoundsException.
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
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.game_row, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.game_row_image);
			holder.title = (TextView) convertView.findViewById(R.id.game_row_title);
			holder.desc = (TextView) convertView.findViewById(R.id.game_row_desc);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// getView goes through getItem, so the Game cast is only for positions inside the list.
		Game game = (Game) getItem(position);
		holder.title.setText(game.getTitle());
		holder.desc.setText(game.getDesc());
		// This runs on every bind, recycled rows included, so a reused ImageView is given the
		// current game's image each time.
		BPHelper.SetImage(game.getImage(), cacheDir, holder.image);
		
		return convertView;
	}
	
	static class ViewHolder
	{
		ImageView image;
		TextView title;
		TextView desc;
	}
}
