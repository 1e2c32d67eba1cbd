/*
 * Collects the server endpoints the app contacts as public static Strings on a single host over
 * plain HTTP. Most point to scripts under an android path, four to an iphone_v2 path, and three to
 * pages under an html path. The fields are not final, so any code can reassign them at runtime.
 * RndOpponentActivity posts to URLRndOpponent. SettingsActivity posts to URLPremium and sends
 * URLInvite, URLFAQ and URLAboutUs to WebActivity for display.
 */
package apps.jimdavislabs.battlepal;

public class URLHelper
{
	public static String URLGetBattlePals =  "http://app.duelhub.example/android/get_battlepals.php";
	public static String URLSetGCM =  "http://app.duelhub.example/android/set_gcm.php";
	public static String URLChallengeXML =  "http://app.duelhub.example/android/get_challenge_xml.php";
	/**
	 * This and the challenge, update and credits entries below share the iphone_v2 path rather
	 * than the android one.
	 */
	public static String URLNudge =  "http://app.duelhub.example/iphone_v2/nudge.php";
	public static String URLDenyChallenge =  "http://app.duelhub.example/android/deny_challenge.php";
	public static String URLCheckCredits =  "http://app.duelhub.example/android/check_credits.php";
	public static String URLGetChallenges =  "http://app.duelhub.example/iphone_v2/get_challenges.php";
	public static String URLUpdateChallenge =  "http://app.duelhub.example/iphone_v2/update_challenge.php";
	public static String URLUpdateUser =  "http://app.duelhub.example/android/update_user.php";
	public static String URLGetCredits =  "http://app.duelhub.example/iphone_v2/get_credits.php";
	public static String URLGetPurchases =  "http://app.duelhub.example/android/get_purchases.php";
	public static String URLFindPlayer =  "http://app.duelhub.example/android/search_for_player.php";
	public static String URLGetGames =  "http://app.duelhub.example/android/get_games.php";
	/**
	 * URLGetHighscore and URLGetHighscoreGame hold the same address.
	 */
	public static String URLGetHighscore =  "http://app.duelhub.example/android/get_highscore.php";
	public static String URLGetHighscoreGame =  "http://app.duelhub.example/android/get_highscore.php";
	public static String URLCheckPurchase =  "http://app.duelhub.example/android/check_purchase.php";
	public static String URLCheckEmail =  "http://app.duelhub.example/android/check_email.php";
	public static String URLLoginFB =  "http://app.duelhub.example/android/login_fb.php";
	public static String URLLogin =  "http://app.duelhub.example/android/login.php";
	public static String URLCheckCode =  "http://app.duelhub.example/android/check_code.php";
	/**
	 * Receives a form field "session" and is expected to answer with JSON holding errorcode and a
	 * data object.
	 */
	public static String URLRndOpponent =  "http://app.duelhub.example/android/random_opponent.php";
	/**
	 * SettingsActivity appends "?session=" and the stored session before loading this page.
	 */
	public static String URLInvite =  "http://app.duelhub.example/html/invite.php";
	public static String URLFAQ =  "http://app.duelhub.example/html/faq.html";
	public static String URLAboutUs =  "http://app.duelhub.example/html/about_us.html";
	/**
	 * Receives a multipart "session" part; the reply is read for an int "premium".
	 */
	public static String URLPremium =  "http://app.duelhub.example/android/check_premium.php";
}
