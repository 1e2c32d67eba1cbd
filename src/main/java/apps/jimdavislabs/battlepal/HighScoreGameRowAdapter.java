/*
 * Adapter for a list of games, each row showing a title, a description and an image. Images load
 * off the UI thread through BitmapDownloaderTask, which calls GetBitmap. GetBitmap first looks in
 * the app cache directory for a file named by the URL's hash code; on a miss it downloads the
 * image and writes it there as JPEG. Each row's image view is tagged with its URL, and
 * onPostExecute sets the bitmap only while that tag still matches.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class HighScoreGameRowAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList<HighScoreGame> list;
	/**
	 * App cache directory, created in the constructor if absent; it holds one file per image URL.
	 */
	private File cacheDir;
	
	public HighScoreGameRowAdapter(Context context, ArrayList<HighScoreGame> list)
	{
		this.list = list;
		inflater = LayoutInflater.from(context);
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
		// A null convertView means a new row: inflate it and keep its child views in a ViewHolder
		// stored as the view's tag, so recycled rows skip the findViewById lookups.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.hs_game_row, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.hs_game_row_title);
			holder.image = (ImageView) convertView.findViewById(R.id.hs_game_row_image);
	        
			holder.desc = (TextView) convertView.findViewById(R.id.hs_game_row_desc);
			
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		HighScoreGame hsg = (HighScoreGame) getItem(position);
		holder.title.setText(hsg.GetTitle());
		holder.desc.setText(hsg.GetDesc());
		
		// A new task starts on every bind, including when a row is recycled. The image view is
		// held weakly so a pending task does not keep it alive, and tagged with the URL it shows.
		holder.image.setTag(hsg.GetImage());
		BitmapDownloaderTask task = new BitmapDownloaderTask(holder.image);
		task.execute(hsg.GetImage());
		
		return convertView;
	}
	
	static class ViewHolder
	{
		ImageView image;
		TextView title;
		TextView desc;
	}
	
	private Bitmap GetBitmap(String url)
	{
		Bitmap bitmap;
		// Cached images are stored under the hash of their URL
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		
		// decodeFile returns null when the file is missing or cannot be decoded, and that triggers
		// a download.
		bitmap = BitmapFactory.decodeFile(f.getPath());
		if (bitmap == null)
		{
			try
			{
				bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
				
				// Saves the downloaded image so a later bind with the same URL decodes from disk
				// instead of the network.
				WriteFile(bitmap, f);
			} catch (Exception ex)
			{
				// Any download failure yields null, so a row still tagged with this URL has its
				// image cleared.
				bitmap = null;
				ex.printStackTrace();
			}
		}
		
		return bitmap;
	}
	
	private void WriteFile(Bitmap bmp, File f)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(f);
			// Always stored as JPEG at quality 100, whatever the source format was.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap>
	{
	    private final WeakReference<ImageView> imageViewReference;
	    private String url;
	    
	    public BitmapDownloaderTask(ImageView imgView)
	    {
	        imageViewReference = new WeakReference<ImageView>(imgView);
	    }
	
	    @Override
	    protected Bitmap doInBackground(String... params)
	    {
	        // Kept so onPostExecute, on the UI thread, can compare it with the image view's
	        // current tag.
	        url = params[0];
	        return GetBitmap(url);
	    }
	    
	    @Override
		protected void onPostExecute(Bitmap bitmap)
	    {
	        if (isCancelled())
	        {
	            bitmap = null;
	        }
	
	        if (imageViewReference != null)
	        {
	            ImageView imgView = imageViewReference.get();
	            // A recycled row that now shows another game keeps that game's image.
	            if (imgView != null && url.equals(imgView.getTag()))
	            {
	            	imgView.setImageBitmap(bitmap);
	            }
	        }
	    }
	    
	}
	
}
