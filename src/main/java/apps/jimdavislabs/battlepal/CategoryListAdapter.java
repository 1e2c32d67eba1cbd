package apps.jimdavislabs.battlepal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Joins several adapters into one list, with a header row before each section, also before an
 * empty one. With sections A (2 rows) and B (1 row): 0 is A's header, 1-2 are A's rows, 3 is B's
 * header, 4 is B's row. The screens' position maps count the same way.
 */
public class CategoryListAdapter extends BaseAdapter {

	/**
	 * View types must stay within 0 to getViewTypeCount() - 1, because the list uses them to index
	 * its recycled views.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;
	
	private LayoutInflater inflater;
	private ArrayList<String> headers;
	private ArrayList<Adapter> sections;
	
	public CategoryListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		headers = new ArrayList<String>();
		sections = new ArrayList<Adapter>();
	}
	
	/**
	 * Sections show in the order they are added.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}
	
	@Override
	public int getCount() {
		int total = 0;
		for(Adapter adapter : sections) {
			// The +1 is the section's header, which is counted even when the section is empty.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for(int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if(position == 0) return headers.get(i);
			if(position <= adapter.getCount()) return adapter.getItem(position - 1);
			// Skips this section's header and rows, so the position becomes relative to the next
			// section.
			position -= adapter.getCount() + 1;
		}
		// Reached only for a position at or past getCount().
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever a section grows or shrinks.
		return position;
	}
	
	/**
	 * Headers are one type; every screen gives all its sections the same row adapter, whose rows
	 * are the other.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		for(Adapter adapter : sections) {
			if(position == 0) return TYPE_HEADER;
			if(position <= adapter.getCount()) return TYPE_ROW;
			position -= adapter.getCount() + 1;
		}
		// A position past the end gets a view type that the list leaves out of recycling.
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// False because header rows are disabled; isEnabled decides per position.
		return false;
	}
	
	/**
	 * Headers cannot be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for(int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			if(position == 0) {
				// The list only hands back a header row for a header, since it recycles by type.
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.list_header, parent, false);
				}
				TextView title = (TextView) convertView.findViewById(R.id.list_header_title);
				title.setText(headers.get(i));
				return convertView;
			}
			// The row adapter gets the position within its own section, plus the recycled view as
			// it came.
			if(position <= adapter.getCount()) return adapter.getView(position - 1, convertView, parent);
			position -= adapter.getCount() + 1;
		}
		return null;
	}
	
}
