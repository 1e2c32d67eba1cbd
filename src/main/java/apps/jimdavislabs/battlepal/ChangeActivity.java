/*
 * Lets the signed-in user change either the password or the nickname by posting a form to the
 * update-user URL. Each button hides the soft keyboard and checks the entered text locally.
 * ChangePassword or ChangeNickname then builds a four-element array of session, change type, form
 * field name and value, and hands it to a new ChangeBattlePalInfo task. The task sends the form
 * off the main thread and parses the JSON reply back on it. On success the activity finishes;
 * otherwise a toast is shown. The session is read from the private "battlepal" preferences.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Allow the user to change his password OR nickname
 * in Battle Pal.
 *
 */
public class ChangeActivity extends Activity
{
    private EditText nickname;
    private EditText passwd1;
    private EditText passwd2;
    /**
     * Kept so the anonymous click listeners can reach the input method service through the
     * activity.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);

        context = this;

        // Get UI items
        this.passwd1 = (EditText) findViewById(R.id.change_passwd1);
        this.passwd2 = (EditText) findViewById(R.id.change_passwd2);
        this.nickname = (EditText) findViewById(R.id.change_nickname);

        Button btnPasswd = (Button) findViewById(R.id.change_btn_passwd);
        btnPasswd.setOnClickListener(new View.OnClickListener()
                                     {
                                         public void onClick(View view)
                                         {
                                             // Hides the soft keyboard from the clicked button's
                                             // window before validation, whether or not the input
                                             // passes.
                                             InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                             imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                             String pwd1 = ChangeActivity.this.passwd1.getText().toString();
                                             String pwd2 = ChangeActivity.this.passwd2.getText().toString();
                                             // Length is checked before equality, so "abc" typed
                                             // in both fields gets the minimum-length message, not
                                             // the mismatch one.
                                             if (pwd1.length() >= 4)
                                             {
                                                 // Both fields must hold exactly the same text, case
                                                 // included, because String.equals compares character
                                                 // by character.
                                                 if (pwd1.equals(pwd2))
                                                 {
                                                     ChangePassword(pwd1);
                                                 }
                                                 else
                                                 {
                                                     ShowError("The passwords does not match!");
                                                 }
                                             }
                                             else
                                             {
                                                 ShowError("Minimum password length is 4 characters!");
                                             }
                                         }
                                     }

        );

        // Process changing nick name
        Button btnNickname = (Button) findViewById(R.id.change_btn_nickname);
        btnNickname.setOnClickListener(new View.OnClickListener()
                                       {
                                           public void onClick(View view)
                                           {
                                               InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                               imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                               String nick = ChangeActivity.this.nickname.getText().toString();
                                               // Same four-character minimum as the password: "Bob"
                                               // is rejected and "Bobby" is sent.
                                               if (nick.length() >= 4)
                                               {
                                                   ChangeNickname(nick);
                                               }
                                               else
                                               {
                                                   ShowError("Minimum nickname length is 4 characters!");
                                               }
                                           }
                                       }

        );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Shows a short toast and leaves the activity open, so the user can correct the input or
     * retry; the task also calls it for every failed update.
     */
    private void ShowError(final String info)
    {
        Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Called only after the server reply reports success; finish closes this screen once the toast
     * is queued.
     */
    private void ChangeDone(final String info)
    {
        Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        toast.show();

        finish();
    }

    private void ChangePassword(final String pwd)
    {
        // Sha1 the password
        String sha1Pwd = BPHelper.Sha1(pwd);

        // Get session
        SharedPreferences settings = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
        // With no stored session, the empty string is sent as the session value.
        String session = settings.getString("battlepal_session", "");

        // Array layout read by doInBackground: index 0 is the session, 1 the change type, 2 the
        // name of the form field that carries the new value, and 3 that value.
        String info[] = new String[4];
        info[0] = session;
        info[1] = "1"; // Password change indicator
        // Only the value returned by BPHelper.Sha1 is posted, under the "password" form field.
        info[2] = "password";
        info[3] = sha1Pwd;

        // A new task is created on every request, because an AsyncTask instance can execute only
        // once.
        ChangeBattlePalInfo task = new ChangeBattlePalInfo();
        task.execute(info);
    }

    private void ChangeNickname(final String nick)
    {
        // Get session
        SharedPreferences settings = getSharedPreferences("battlepal", Context.MODE_PRIVATE);
        String session = settings.getString("battlepal_session", "");

        String info[] = new String[4];
        info[0] = session;
        info[1] = "2"; // Nickname change indicator
        // The nickname goes out unchanged under the "username" form field.
        info[2] = "username";
        info[3] = nick;

        ChangeBattlePalInfo task = new ChangeBattlePalInfo();
        task.execute(info);
    }

    // Update user information task.
    private class ChangeBattlePalInfo extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... info)
        {
            // Stays empty if the request fails before any line is read. JSON parsing of the empty
            // string then throws in onPostExecute, which reports a failed update.
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URLHelper.URLUpdateUser);
            try
            {
                // Three form fields: session, type, and the field named by info[2]. For a password
                // change that is type=1 plus password set to the hash.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("session", info[0]));
                nameValuePairs.add(new BasicNameValuePair("type", info[1]));
                nameValuePairs.add(new BasicNameValuePair(info[2], info[3]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                InputStream instream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                String line;

                // Lines are concatenated with their line breaks dropped, since the reply is only
                // read back as a single JSON object.
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }
            }
            catch (Exception ex)
            {
                // Network and I/O errors are only printed, and whatever was read so far, possibly
                // nothing, still goes to onPostExecute.
                System.out.println("ChangeBattlePalInfo::Exception: " + ex.toString());
            }

            return result;
        }

        /**
         * Parse the result of the update request.
         *
         * @param result
         */
        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // onPostExecute runs on the main thread, which is why it can show toasts and
                // finish the activity directly.
                JSONObject json = new JSONObject(result);

                // Both keys must be present, or getInt throws into the catch below. The update
                // counts as done only for errorcode 0 together with success 1.
                int error = json.getInt("errorcode");
                if (error == 0)
                {
                    int success_int = json.getInt("success");
                    if (success_int == 1)
                    {
                        ChangeDone("User information updated!");
                    }
                    else
                    {
                        ShowError("Failed to update user information!");
                    }
                }
                else
                {
                    ShowError("Failed to update user information!");
                }
            }
            catch (Exception ex)
            {
                // Covers empty, unparsable or incomplete replies, so the user always gets a
                // message.
                System.out.println("ChangeBattlePalInfo::Exception: " + ex.toString());
                ShowError("Failed to update user information!");
            }
        }
    }

}
