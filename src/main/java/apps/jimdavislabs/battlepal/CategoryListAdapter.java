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

	private static final int TYPE_HEADER = 0;
	
	private LayoutInflater inflater;
	private ArrayList<String> headers;
	private ArrayList<Adapter> sections;
	
	public CategoryListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		headers = new ArrayList<String>();
		sections = new ArrayList<Adapter>();
	}
	
	/**
	 * Sections show in the order they are added; add them all before the list gets this adapter,
	 * because the list reads the number of view types only once.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}
	
	@Override
	public int getCount() {
		int total = 0;
		for(Adapter adapter : sections) {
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
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Headers are one type; each section's types follow, shifted past the types of the sections
	 * before it.
	 */
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for(Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}
	
	@Override
	public int getItemViewType(int position) {
		int typeOffset = 1;
		for(Adapter adapter : sections) {
			if(position == 0) return TYPE_HEADER;
			if(position <= adapter.getCount()) {
				int type = adapter.getItemViewType(position - 1);
				// A row its adapter asks not to recycle keeps that meaning.
				if(type == IGNORE_ITEM_VIEW_TYPE) return type;
				return typeOffset + type;
			}
			position -= adapter.getCount() + 1;
			typeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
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
			if(position <= adapter.getCount()) return adapter.getView(position - 1, convertView, parent);
			position -= adapter.getCount() + 1;
		}
		return null;
	}
	
}
