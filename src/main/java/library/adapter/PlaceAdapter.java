/*
 * Lists Waypoint names in simple rows, one TextView per waypoint, and recycles rows through a
 * PlaceHolder kept in the view's tag.
 */
package library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.br.vipmobi.R;

import java.util.ArrayList;

import library.model.Waypoint;

public class PlaceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Waypoint> places;
	/**
	 * One holder field is shared across calls and reassigned before each use.
	 */
	private PlaceHolder holder;
	
	public PlaceAdapter(Context context, ArrayList<Waypoint> items) {
		places = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public int getCount() {

		// A null list counts as empty, so the list shows no rows instead of failing.
		return places != null ? places.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		// Returns the position itself, boxed as an Integer, not the Waypoint at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView==null)
		{
			convertView = inflater.inflate(R.layout.autocomplete_list_text, parent,false);
			holder=new PlaceHolder();
			
			holder.nameView=(TextView)convertView.findViewById(R.id.tvPlace);
			
			
			convertView.setTag(holder);
		}
		else
		{
			holder=(PlaceHolder)convertView.getTag();
		}
		
		// Each row shows only the place's name.
		holder.nameView.setText(places.get(position).getName());
		return convertView;
	}

	private class PlaceHolder
	{
	
		TextView nameView;
	}
}
