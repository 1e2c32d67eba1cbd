/*
 * Describes one game in the high score games list: numeric id, title, description and image
 * string. The JSON constructor reads "id", "title", "desc" and "image" through the setters. It
 * throws JSONException if any key is missing, and HighScoreActivity skips that entry. The id is
 * passed on as the "gid" extra.
 */
package apps.jimdavislabs.battlepal;

import org.json.JSONException;
import org.json.JSONObject;

public class HighScoreGame
{
    private int gid;
    private String title;
    private String desc;
    private String image;

    /**
     * Defaults to id 0 and empty strings, so no getter returns null.
     */
    public HighScoreGame() {
        SetGid(0);
        SetTitle("");
        SetDesc("");
        SetImage("");
    }

    public HighScoreGame(JSONObject jo) throws JSONException {
        SetGid(jo.getInt("id"));
        SetTitle(jo.getString("title"));
        SetDesc(jo.getString("desc"));
        SetImage(jo.getString("image"));
    }

    public int GetGid() {
        return gid;
    }

    public void SetGid(int i) {
        gid = i;
    }

    public String GetTitle() {
        return title;
    }

    public void SetTitle(String s) {
        title = s;
    }

    public String GetDesc() {
        return desc;
    }

    public void SetDesc(String s) {
        desc = s;
    }

    public String GetImage() {
        return image;
    }

    public void SetImage(String s) {
        image = s;
    }

}
