/*
 * Holds one person shown in the contact lists and passes it between activities as a Parcelable.
 * Each constructor fills the fields its source provides and sets the rest to empty strings or
 * zero. showLogo is true only from the nickname/fbid/bpid/email/mobile constructor. A bpid of
 * zero, which the phone and fbid constructors set, makes the row adapter use getContactDesc
 * instead of getBattlePalDesc. writeToParcel and the private Parcel constructor must handle the
 * fields in the same order.
 */
package apps.jimdavislabs.battlepal;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable
{
    // Member variables
    private String fname;
    private String lname;
    private long fbid;
    private String mobile;
    private String email;
    private int bpid;
    private boolean showLogo;

    // Default constructor
    public Contact()
    {
        this.fname = "";
        this.lname = "";
        this.email = "";
        this.mobile = "";
        this.fbid = 0;
        this.bpid = 0;
        this.showLogo = false;
    }

    // Used for Facebook contacts
    public Contact(final String fname, final String lname, final long fbid)
    {
        this.fname = fname;
        this.lname = lname;
        this.email = "";
        this.mobile = "";
        this.fbid = fbid;
        this.bpid = 0;
        this.showLogo = false;
    }

    // Used for contacts from the phone
    public Contact(final String fname, final String lname, final String mobile, final String email)
    {
        this.fname = fname;
        this.lname = lname;
        this.fbid = 0;
        this.mobile = mobile;
        this.email = email;
        this.bpid = 0;
        this.showLogo = false;
    }

    // Used for BattlePal contacts
    public Contact(final String nickname, final long fbid, final int bpid, final String email,
                   final String mobile)
    {
        // The nickname is stored as the first name with an empty last name, so getName returns it
        // unchanged.
        this.fname = nickname;
        this.lname = "";
        this.fbid = fbid;
        this.bpid = bpid;
        this.email = email;
        this.mobile = mobile;
        this.showLogo = true;
    }

    // Used for other players: search results, random opponents and high scores
    public Contact(final String nickname, final String email, final int bpid)
    {
        this.fname = nickname;
        this.lname = "";
        this.email = email;
        this.mobile = "";
        this.fbid = 0;
        this.bpid = bpid;
        this.showLogo = false;
    }

    /**
     * Get the full name, if last name is found
     * Otherwise return the first name
     *
     * @return
     */
    public String getName()
    {
        // Example: fname "First" and lname "Last" give "First Last"; with an empty lname only
        // "First" is returned.
        if (this.lname.length() > 0)
        {
            return String.format("%s %s", fname, lname);
        }
        else
        {
            return fname;
        }
    }

    /**
     * Give the user a desc which to the contact.
     * Return mobile or/and email
     *
     * @return
     */
    public String getContactDesc()
    {
        // The mobile number always comes first, and the email is appended only when it is
        // non-empty. With mobile 555 and an empty email the result is just "555".
        String desc = this.email.length() == 0 ? mobile :
                String.format("%s, %s", mobile, email);

        return desc;
    }

    /**
     * Return a BattlePal description.
     * Used priority: Phone, email
     *
     * @return
     */
    public String getBattlePalDesc()
    {
        // Mirror of getContactDesc with the check moved to the mobile number: an empty mobile
        // yields the email alone, otherwise both are shown with the mobile first.
        String desc = mobile.length() == 0 ? email :
                String.format("%s, %s", mobile, email);

        return desc;
    }

    /*********************** Get and Setters ***********************/
    public String getFname()
    {
        return fname;
    }

    public void setFname(String fname)
    {
        this.fname = fname;
    }

    public String getLname()
    {
        return lname;
    }

    public void setLname(String lname)
    {
        this.lname = lname;
    }

    public long getFbid()
    {
        return fbid;
    }

    public void setFbid(long fbid)
    {
        this.fbid = fbid;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public int getBpid()
    {
        return bpid;
    }

    public void setBpid(int bpid)
    {
        this.bpid = bpid;
    }

    public boolean isShowLogo()
    {
        return showLogo;
    }

    public void setShowLogo(boolean showLogo)
    {
        this.showLogo = showLogo;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.fname);
        dest.writeString(this.lname);
        dest.writeLong(this.fbid);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeInt(this.bpid);
        // The boolean is written as an int, 1 for true and 0 for false, which the Parcel
        // constructor reads back.
        if (this.showLogo)
        {
            dest.writeInt(1);
        }
        else
        {
            dest.writeInt(0);
        }
    }

    /**
     * Reads in exactly the write order of writeToParcel: fname, lname, fbid, mobile, email, bpid,
     * then the logo flag. A new field must be added at the same position in both places.
     */
    private Contact(Parcel in)
    {
        this.fname = in.readString();
        this.lname = in.readString();
        this.fbid = in.readLong();
        this.mobile = in.readString();
        this.email = in.readString();
        this.bpid = in.readInt();
        int logo = in.readInt();
        // Any value other than 1 reads as false.
        if (logo == 1)
        {
            this.showLogo = true;
        }
        else
        {
            this.showLogo = false;
        }
    }

    /**
     * Android uses this to rebuild Contact objects from a Parcel, for example when one arrives as
     * an Intent extra.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>()
    {
        @Override
        public Contact[] newArray(int size)
        {
            return new Contact[size];
        }

        @Override
        public Contact createFromParcel(Parcel source)
        {
            return new Contact(source);
        }
    };
}
