package apps.jimdavislabs.battlepal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game of the games list; the chosen one is kept in BPHelper and written into the challenge
 * XML (id and points).
 */
public class Game
{
	private int id;
	private String title;
	private String desc;
	private String category;
	private String link;
	private String image;
	private int points;

	/**
	 * Throws if any field is missing or of the wrong type, and the caller then fails the whole
	 * download.
	 */
	public Game(JSONObject jo) throws JSONException {
		// getInt also accepts a number written as text, e.g. "12". Any other text throws.
		id = jo.getInt("id");
		title = jo.getString("title");
		// desc, link and image must be present, even if empty, or the constructor throws.
		desc = jo.getString("desc");
		category = jo.getString("category");
		link = jo.getString("link");
		image = jo.getString("image");
		points = jo.getInt("points");
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * The game's page, opened in GameActivity.
	 */
	public String getLink() {
		return link;
	}

	public String getImage() {
		return image;
	}

	public int getPoints() {
		return points;
	}
}
