/*
 * Feeds a list of Contact objects to a list view, inflating one contact_row layout per entry.
 * getView reuses recycled rows through a ViewHolder kept in the view tag, so child lookups happen
 * only on first inflation. It then sets the title from getName and chooses the description and
 * logo visibility from the contact's bpid and showLogo.
 */
package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactRowAdapter extends BaseAdapter
{
    /**
     * Caches the three child views of a row, so findViewById runs only when the row is first
     * inflated.
     */
    static class ViewHolder
    {
        TextView title;
        TextView desc;
        ImageView imgView;
    }

    private LayoutInflater inflater;
    private ArrayList<Contact> list;

    // Default constructor
    public ContactRowAdapter(Context context, ArrayList<Contact> list)
    {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return this.list.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < getCount())
        {
            return this.list.get(position);
        }
        else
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
            convertView = this.inflater.inflate(R.layout.contact_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.contact_row_title);
            holder.desc = (TextView) convertView.findViewById(R.id.contact_row_desc);
            holder.imgView = (ImageView) convertView.findViewById(R.id.contact_row_image);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row already carries its holder as the tag.
            holder = (ViewHolder) convertView.getTag();
        }

        Contact item = this.list.get(position);
        if (item != null)
        {
            holder.title.setText(item.getName());
            // Every branch sets the image visibility explicitly, because a recycled row may still
            // show the logo from the contact it displayed before.
            if (item.getBpid() == 0)
            {
                // With bpid 0 the row shows the mobile-then-email description and never the logo.
                holder.desc.setText(item.getContactDesc());
                holder.imgView.setVisibility(View.GONE);
            }
            else
            {

                if (item.isShowLogo())
                {
                    holder.imgView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.imgView.setVisibility(View.GONE);
                }

                holder.desc.setText(item.getBattlePalDesc());
            }
        }

        return convertView;
    }
}
