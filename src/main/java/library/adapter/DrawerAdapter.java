/*
 * Fills navigation drawer rows with a title from each TripStats entry's primary text and an icon
 * chosen by position. Rows are recycled through a DrawerHolder kept in the view's tag, and icons
 * are set through an AQuery instance created from the context. Positions 0 to 5 have fixed icons,
 * and the last two positions get their own icons. Any other position reuses the sixth icon.
 */
package library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.vipmobi.R;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.util.ArrayList;

import library.model.TripStats;

public class DrawerAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	/**
	 * A single shared holder field is overwritten on every getView call, so it only describes the
	 * row currently being bound.
	 */
	private DrawerHolder holder;
	ArrayList<TripStats> items;
	AQuery imageLoader;
	private ImageOptions options;

	/**
	 * Icons for the first four positions; positions 4 and 5 use drawables named directly in
	 * getView.
	 */
	private int[] drawerIcons = { R.drawable.icon_drawer_item_01,
								  R.drawable.icon_drawer_item_02,
								  R.drawable.icon_drawer_item_03,
								  R.drawable.icon_drawer_item_04,
				 				};

	public DrawerAdapter(Context context, ArrayList<TripStats> drawerItems) {
		items = drawerItems;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new AQuery(context);
		options = new ImageOptions();
		options.memCache = true;
		options.fileCache = true;
		options.fallback = R.drawable.app_icon;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			view = inflater.inflate(R.layout.drawer_item, parent, false);
			holder = new DrawerHolder();
			holder.titleView = (TextView) view.findViewById(R.id.tvMenuItem);
			holder.iconView = (ImageView) view.findViewById(R.id.iconDrawerItems);
			view.setTag(holder);
		} else {
			holder = (DrawerHolder) view.getTag();
		}

		// The fixed positions are tested first, so the report and last-item icons apply only where
		// the index is above 5. With 7 items, position 5 gets the sixth icon and position 6 the
		// last-item icon. With 6 items, neither end icon appears.
		if(position==0){
		imageLoader.id(holder.iconView).image(drawerIcons[0]) ;
		} else if(position ==1){
			imageLoader.id(holder.iconView).image(drawerIcons[1]);
		} else if(position ==2){
			imageLoader.id(holder.iconView).image(drawerIcons[2]);
		} else if(position ==3){
			imageLoader.id(holder.iconView).image(drawerIcons[3]);
		} else if(position ==4){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_05);
		} else if(position ==5){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_06);
		} else if(position ==items.size()-2){
			imageLoader.id(holder.iconView).image(R.drawable.ic_report_problem);
		} else if(position ==items.size()-1){
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_07);
		}else {
			imageLoader.id(holder.iconView).image(R.drawable.icon_drawer_item_06);
		}

		// getPrimary supplies the row's label for every position, whatever icon was chosen.
		holder.titleView.setText(items.get(position).getPrimary());

		return view;
	}

	class DrawerHolder {
		public TextView titleView;
		public ImageView iconView;
	}
}
