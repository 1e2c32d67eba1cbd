/*
 * Reads the phone's address book on a background thread and keeps only contacts with a mobile
 * number. It groups them by the upper-cased first letter of their first name and shows each group
 * as a section in a list. The groups live in a TreeMap shared by the loader thread, the
 * ContactsLoaded runnable and GetContactItem, so the sections and the position lookups follow the
 * same sorted key order. Results return to the main thread through a Handler created in onCreate.
 * Tapping a contact returns it as the "contact" extra with RESULT_OK and closes the activity.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ContactsActivity extends Activity
{
    private Activity activity;
    private Context context;
    /**
     * Created on the main thread in onCreate, so runnables the loader thread posts to it run on
     * the main thread, where views may be touched.
     */
    private Handler threadHandler;

    private ListView listView;
    private ProgressDialog pDialog;
    private Map<String, ArrayList<Contact>> map;
    /**
     * Set from the start of a load until one of the two runnables runs. LoadContacts ignores calls
     * while it is set, so the reload button cannot start a second loader.
     */
    private boolean isLoading;

    private Runnable ContactsLoaded = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the main thread after a successful load and builds one section per map
            // entry, in the TreeMap's sorted key order.
            CategoryListAdapter adapter = new CategoryListAdapter(context);

            Iterator it = map.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry) it.next();
                if (pair != null)
                {
                    // Sort the list in Name sequence
                    ArrayList<Contact> categoryList = (ArrayList<Contact>) pair.getValue();
                    // Sorting in place matters because GetContactItem walks these same lists, so
                    // its positions match the displayed rows. compareTo is case-sensitive: in
                    // group "A", "Ab" sorts before "ab".
                    Collections.sort(categoryList, new Comparator<Contact>()
                    {
                        @Override
                        public int compare(Contact lhs, Contact rhs)
                        {
                            return lhs.getFname().compareTo(rhs.getFname());
                        }
                    });

                    // Put the list into the display
                    adapter.addSection((String)pair.getKey(),
                            new ContactRowAdapter(context, categoryList));
                }
            }

            listView.setAdapter(adapter);

            isLoading = false;
            // Closes the non-cancelable progress dialog opened in LoadContacts.
            pDialog.cancel();
        }
    };

    private Runnable ContactsFailed = new Runnable()
    {
        @Override
        public void run()
        {
            isLoading = false;
            pDialog.cancel();
            Toast.makeText(context, "Failed to get contacts from Phone.", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        this.activity = this;
        this.context = this;
        this.map = new TreeMap<String, ArrayList<Contact>>();

        // Get controls
        listView = (ListView) findViewById(R.id.contacts_listView);
        threadHandler = new Handler();

        isLoading = false;
        // Not cancelable, so the dialog stays up until one of the runnables cancels it.
        pDialog = new ProgressDialog(this, 0);
        pDialog.setMessage("Loading contacts from phone...");
        pDialog.setCancelable(false);

        Button btnBack = (Button) findViewById(R.id.contacts_btnBack);
        btnBack.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                activity.finish();
            }
        });

        Button btnReload = (Button) findViewById(R.id.contacts_btnReload);
        btnReload.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                LoadContacts();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // Get the selected contact item
                Contact contact = GetContactItem(pos);
                // Null comes back for header positions and for positions past the last contact;
                // such taps only print a message.
                if (contact != null)
                {
                    Intent data = new Intent();
                    // Contact is Parcelable, which lets it travel in the result Intent.
                    data.putExtra("contact", contact);
                    setResult(RESULT_OK, data);
                    activity.finish();
                }
                else
                {
                    System.out.println("Failed to get contact");
                }
            }
        });


        LoadContacts();
    }

    /**
     * Get the contact at the list position selected by the user.
     * Every category takes one position for its header.
     *
     * @param pos
     * @return
     */
    private Contact GetContactItem(int pos)
    {
        // Position 0 is the first header, so counting starts at 1. With groups A = [a1, a2] and B
        // = [b1], a1 is 1 and a2 is 2. The extra increment after A gives 3 to B's header, and b1
        // is 4.
        int counter = 1;

        Iterator it = map.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry) it.next();

            ArrayList<Contact> categoryList = (ArrayList<Contact>) pair.getValue();
            for (Contact c : categoryList)
            {
                if (counter == pos)
                {
                    return c;
                }
                counter++;
            }

            counter++;
        }

        return null;
    }

    private void LoadContacts()
    {
        if (isLoading == false)
        {
            isLoading = true;
            // The map is emptied before the loader starts, so a reload replaces the previous
            // contacts instead of adding to them.
            map.clear();
            pDialog.show();

            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        ContentResolver cr = getContentResolver();
                        // Fetches every contact row. Each row then costs a phone query and, when a
                        // mobile number exists, an email query.
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                        while (cur.moveToNext())
                        {
                            int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            String nameData = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            // A missing display name becomes the empty string, which splits into a
                            // single empty word; "First Middle Last" splits into three words.
                            String[] names = (nameData == null ? "" : nameData.trim()).split(" ");

                            // Get mobile number from current contact
                            String mobile = GetMobileNbr(id);
                            // Contacts without a mobile-type number are left out of the list
                            // entirely.
                            if (mobile != null)
                            {
                                // Get email from current contact
                                String email = GetEmail(id);

                                // First word is the first name, last word the last name; a
                                // contact without a name goes by its mobile number
                                String fname = names[0].length() > 0 ? names[0] : mobile;
                                String lname = "";
                                if (names.length > 1)
                                {
                                    // Middle words are dropped: "First Middle Last" gives fname
                                    // "First" and lname "Last".
                                    lname = names[names.length - 1];
                                }

                                Contact contact = new Contact(fname, lname, mobile, email);

                                // Add the category to the list
                                String category = fname.substring(0, 1).toUpperCase();
                                if (!map.containsKey(category))
                                {
                                    map.put(category, new ArrayList<Contact>());
                                }

                                ArrayList<Contact> list = map.get(category);
                                list.add(contact);
                            }
                        }//while

                        cur.close();

                        threadHandler.post(ContactsLoaded);
                    }
                    catch (Exception ex)
                    {
                        // Any exception in the loading block, such as a null cursor or a failing
                        // lookup, posts ContactsFailed, which closes the dialog and shows a toast.
                        threadHandler.post(ContactsFailed);
                    }
                }
            };

            t.start();
        }
    }

    /**
     * Get the first mobile number for the selected contact
     * @param id
     * @return
     */
    private String GetMobileNbr(int id)
    {
        ContentResolver cr = getContentResolver();
        // Matches phone rows by contact id, passed as a bound selection argument.
        Cursor pCur = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] { String.valueOf(id) }, null);

        String mobileNbr = null;
        while (pCur.moveToNext())
        {
            int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            switch (type)
            {
                // Only mobile-type numbers count, so a contact with only home or work numbers
                // yields null and is skipped by the loader.
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                {
                    mobileNbr = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    break;
                }
            }

            // Stops at the first mobile number found.
            if (mobileNbr != null)
            {
                break;
            }
        }
        pCur.close();

        return mobileNbr;
    }

    /**
     * Get the first found Email
     * @param id
     * @return
     */
    private String GetEmail(int id)
    {
        String email = "";

        ContentResolver cr = getContentResolver();
        Cursor emailCur = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { String.valueOf(id) }, null);

        // Takes only the first email row. With no email row the empty string is returned, so the
        // loader never passes a null email to Contact.
        if (emailCur.moveToFirst())
        {
            email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        emailCur.close();

        return email;
    }
}
