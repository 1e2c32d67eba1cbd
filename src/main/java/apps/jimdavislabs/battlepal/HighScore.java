/*
 * Holds one player's high score entry: display name, user id and points. The JSON constructor
 * reads the keys "name", "userid" and "points". compareTo orders entries by points only, highest
 * first, so sorting a list yields a leaderboard.
 */
package apps.jimdavislabs.battlepal;

import org.json.JSONException;
import org.json.JSONObject;

public class HighScore implements Comparable<HighScore> {
    private String name;
    private int userID;
    private int points;

    public HighScore() {
        name = "";
        userID = 0;
        points = 0;
    }

    public HighScore(JSONObject jo) throws JSONException {
        name = jo.getString("name");
        userID = jo.getInt("userid");
        points = jo.getInt("points");
    }

    public void SetName(String i) {
        name = i;
    }

    public String Name() {
        return name;
    }

    public void SetUserID(int i) {
        userID = i;
    }

    public int UserID() {
        return userID;
    }

    public void SetPoints(int i) {
        points = i;
    }

    public int Points() {
        return points;
    }

    /**
     * Reversed on purpose for sorting: 120 points vs 80 returns -1, so the 120 comes first. Equal
     * points return 0, whatever the names.
     */
    @Override
    public int compareTo(HighScore hs) {
        int result = 0;

        if(points > hs.Points()) {
            result = -1;
        } else if(points < hs.Points()) {
            result = 1;
        }

        return result;
    }
}
