/*
 * Static helper shared across screens: it holds the current Contact and Game, a premium flag and
 * an image cache folder, and it reads HTTP responses, builds salted SHA-1 hashes, loads images,
 * registers a GCM id and posts notifications. SetImage tags the ImageView with its URL and starts
 * ImageViewDownloaderTask, which calls GetBitmap off the UI thread; GetBitmap reads the cached
 * file or downloads and saves the image. RegisterGCM starts RegisterGCMTask, which posts the
 * session and id, reads the reply through requestUTF and logs its errorcode. ShowNotification
 * first stores the challenge id in preferences, then posts the notification.
 */
package apps.jimdavislabs.battlepal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BPHelper {

	/**
	 * Shared by every caller of SetContact and GetContact; ResetContact sets it back to null. Game
	 * below works the same way.
	 */
	private static Contact contact;
	private static Game game;
	/**
	 * Set on every SetImage call and read by GetBitmap, which only runs from the task that
	 * SetImage starts.
	 */
	private static File cacheDir;
	
	/**
	 * Read when RegisterGCMTask runs in the background, not when RegisterGCM is called.
	 */
	public static boolean premium = false;
	
	public static void SetContact(Contact inContact){
		contact = inContact;
	}
	
	public static void ResetContact(){
		contact = null;
	}
	
	public static Contact GetContact(){
		return contact;
	}
	
	public static void SetGame(Game inGame){
		game = inGame;
	}
	
	public static void ResetGame(){
		game = null;
	}
	
	public static Game GetGame(){
		return game;
	}
	
	/**
	 * readLine strips line endings, so addNewLine puts a "\n" after each line; without it, lines
	 * are joined directly. Any exception returns the literal "Error", which RegisterGCMTask cannot
	 * parse as JSON, so its result stays null.
	 */
	public static String requestUTF(HttpResponse response, boolean addNewLine){
		String data = "Error";
		try {
            InputStream in = response.getEntity().getContent();
            Reader isReader = new InputStreamReader(in,"UTF-8");
            BufferedReader reader = new BufferedReader(isReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
            	if (addNewLine){
            		sb.append(line + "\n");
            	}else{
            		sb.append(line);
            	}
            }
            in.close();
            data = sb.toString();
		} catch (Exception e) {}
		
		return data;
	}
	
	public static String Sha1(String inLine){
		// The input is wrapped between two fixed strings before hashing, so the result differs
		// from a plain SHA-1 of inLine.
		String line = "jdlabs007" + inLine + "battlepal006";
		MessageDigest md;
		String sha1 = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			// getBytes() uses the platform default charset.
			md.update(line.getBytes());
			// BigInteger drops leading zeros, so the hex string is padded to 40 characters.
			sha1 = String.format("%040x", new BigInteger(1, md.digest()));
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Null is returned only when SHA-1 is unavailable.
		return sha1;
	}
	
	private static Bitmap GetBitmap(String url) {
	    // The cache file is named by the decimal form of url.hashCode(), which can be negative,
	    // such as "-1234".
	    String filename = String.valueOf(url.hashCode());
	    File f = new File(cacheDir, filename);  
	    // Is the bitmap in our cache?
	    Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
	    // decodeFile returns null when the file is missing or cannot be decoded, which falls
	    // through to the download.
	    if (bitmap != null) 
	    	return bitmap;
	        
	    // Nope, have to download it
	    try {
	    	bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
	    	//Write to file
	    	WriteFile(bitmap, f);
	    } catch (Exception ex) {
	       ex.printStackTrace();
	       // On any failure null is returned, and onPostExecute then sets a null bitmap on a view
	       // that still carries this URL.
	       bitmap = null;
	    }
	    return bitmap;
	}
	
    private static void WriteFile(Bitmap bmp, File f) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the file even when compress throws.
            try { if (out != null ) out.close(); }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static void SetImage(String url, File dir, ImageView imgView){
    	cacheDir = dir;
    	// The tag marks the newest URL for this view. If a recycled view is first asked for URL A,
    	// then URL B, the task for A finds tag B and leaves the view alone.
    	imgView.setTag(url);
    	ImageViewDownloaderTask task = new ImageViewDownloaderTask(imgView);
        task.execute(url);
    }
    
    public static void RegisterGCM(String id, String session){
    	System.out.println("BPHelper::RegisterGCM Session: " + session + " | ID: " + id);
    	RegisterGCMTask task = new RegisterGCMTask();
    	// The order session, then id, matches params[0] and params[1] in the task.
    	task.execute(session, id);
    }
    
    public static void ShowNotification(Context context, String msg, int cid){
    	
    	// Saved before posting, so the id is already in preferences when the notification is
    	// opened.
    	SetGoToChallenge(context, cid);
    	
    	NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification note = new Notification(R.drawable.ic_launcher, msg, System.currentTimeMillis());
    	note.flags |= Notification.FLAG_AUTO_CANCEL;
    	Intent noteIntent = new Intent(context,GCMNotification.class);
    	// Request code 0 and notification id 0 (below) are the same every time, so a new
    	// notification replaces the last one, just as the stored challenge id is overwritten.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, noteIntent, 0);
    	note.setLatestEventInfo(context, "BattlePal", msg, contentIntent);
    	nm.notify(0, note);
    }
    
    public static void SetGoToChallenge(Context context, int cid){
    	//Save Challenge ID in Prefs
		SharedPreferences prefs = context.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("battlepal_goto_challenge", cid);
		// commit writes synchronously, on the calling thread.
		editor.commit();
    }
    
    public static void SetReloadChallenges(Context context, boolean value){
    	SharedPreferences prefs = context.getSharedPreferences("battlepal", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("battlepal_reload_challenges", value);
		editor.commit();
    }
	
    private static class RegisterGCMTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URLHelper.URLSetGCM);
			JSONObject json = null;
			try{
				// Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("session", params[0]));
                nameValuePairs.add(new BasicNameValuePair("gcm_id", params[1]));
                //Premium
                if (premium){
                	nameValuePairs.add(new BasicNameValuePair("premium", "1"));
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                //Execute post
                HttpResponse response = httpclient.execute(httppost);
                String data = requestUTF(response, true);
                // When requestUTF returned "Error" or the body is not JSON, this throws, and the
                // empty catch leaves json null.
                json = new JSONObject(data);
			}catch(Exception e){ }
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null){
				try{
					// Throws JSONException when the reply has no errorcode field.
					int error = json.getInt("errorcode");
					System.out.println("RegisterGCMTask::Error: " + error);                          
				}catch (JSONException ex){
					System.out.println("RegisterGCMTask::JSONException: " + ex.toString());
				}
			}else{
				System.out.println("RegisterGCMTask::Error: JSONObject = null");
			}
		}

	}
	
	private static class ImageViewDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	    /**
	     * A weak reference lets the view be freed while the download is still running.
	     */
	    private final WeakReference<ImageView> imageViewReference; 
	    private String url;
	    
	    public ImageViewDownloaderTask(ImageView imgView) {
	        imageViewReference = new WeakReference<ImageView>(imgView);
	    }

	    @Override
	    protected Bitmap doInBackground(String... params) {
	        url = params[0];
	        return GetBitmap(url);
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // Once complete, see if ImageView is still around and set bitmap.
	        if (isCancelled()) {
				// A cancelled task clears the bitmap; if the view still carries this URL, it is
				// set to null.
				bitmap = null;
			}
			if (imageViewReference != null) {
				ImageView imgView = imageViewReference.get();
				// A recycled row that now shows another image keeps it.
				if (imgView != null && url.equals(imgView.getTag())) {
					imgView.setImageBitmap(bitmap);
				}
			}
	    }
	}
		
}
