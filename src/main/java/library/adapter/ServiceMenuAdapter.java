/*
 * Shows a list of services, each row with its title, a logo loaded by AQuery, and a selection
 * marker tinted with the service's color. Rows are recycled through a ViewHolder kept in the
 * view's tag. setServices swaps the whole list and redraws.
 */
package library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.vipmobi.R;

import java.util.ArrayList;

import library.model.Itinerary;

public class ServiceMenuAdapter extends BaseAdapter {
    private ViewHolder viewHolder;
    /**
     * Only its fallback drawable is used in getView, for services with no icon URL.
     */
    private com.androidquery.callback.ImageOptions imageOptions = new com.androidquery.callback.ImageOptions();
    com.androidquery.AQuery imageLoader;
    private LayoutInflater inflater;
    private ArrayList<Itinerary> services;
    private static class ViewHolder{
        ImageView logoView,selectedView;
        TextView nameView;
    }

    private Context context;
    public ServiceMenuAdapter(Context context, ArrayList<Itinerary> passServices) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageOptions.fileCache = true;
        imageOptions.memCache = true;
        imageOptions.fallback = (R.drawable.app_icon);
        this.context = context;
        services = passServices;
        imageLoader = new com.androidquery.AQuery(context);
    }

    /**
     * Stores the given list itself and redraws, so later changes the caller makes to that list
     * show on the next redraw.
     */
    public void setServices(ArrayList<Itinerary> passServices){
        services = passServices;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int pos) {
        return services.get(pos);
    }

    @Override
    public long getItemId(int pos) {
    return pos;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.service_menu,viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.logoView=(ImageView) convertView.findViewById(R.id.imageProviderService1);
            viewHolder.nameView=(TextView) convertView.findViewById(R.id.textViewService1);
            viewHolder.selectedView=(ImageView) convertView.findViewById(R.id.ivSelectService);
            // binds the Viewholder to the view
            convertView.setTag(viewHolder);

        } else {
            // the getTag returns the viewHolder object set as a tag to the view
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // If the layout has no title view, the row is returned without binding.
        if(viewHolder.nameView!=null) {
            // Bound to this row's view so that id() looks up views inside it.
            imageLoader = new com.androidquery.AQuery(convertView);
            viewHolder.nameView.setText(""+services.get(index).getTitle());
            viewHolder.logoView.setTag(index);

            // An empty icon URL skips loading and shows the fallback image, as a new row does, in
            // place of a recycled row's logo. A null one throws.
            if(!services.get(index).getIcon().equals("")) {
                imageLoader.id(viewHolder.logoView).image(services.get(index).getIcon(),true,true);
            } else {
                imageLoader.id(viewHolder.logoView).image(imageOptions.fallback);
            }

            if(services.get(index).selected) {
                viewHolder.selectedView.setVisibility(View.VISIBLE);
                // A color is used only when it is non-null, not the text "null" and not empty. One
                // that parseColor rejects, such as "blue", falls back to #333333, the same gray as
                // when no color is given.
                if (services.get(index).getColor() != null && !(services.get(index).getColor().equalsIgnoreCase("null")) && services.get(index).getColor().length() != 0) {
                    try {
                        viewHolder.selectedView.setBackgroundColor(Color.parseColor(services.get(index).getColor()));
                    } catch (Exception ex) {
                        viewHolder.selectedView.setBackgroundColor(Color.parseColor("#333333"));
                    }
                }else{
                    viewHolder.selectedView.setBackgroundColor(Color.parseColor("#333333"));
                }
            } else {
                // INVISIBLE keeps the marker's space, so selected and unselected rows line up.
                viewHolder.selectedView.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }
}
