/*
 * Binds a list of Place objects to booking rows in an Android list. getView inflates a row only
 * when no recycled view is offered, and caches its child views in a BookingHolder stored as the
 * view's tag. It then fills the row from the Place at that position: the place's kind picks the
 * status text, background and icons, and its date string is reparsed into a short display form. If
 * parsing fails, the row shows the current time instead. The list passed to the constructor is
 * kept by reference, so getCount and getItem follow later changes made by the caller.
 */
package library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.vipmobi.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import library.model.Place;

public class BookingAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<Place> bookings;
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm:ss");
	private com.androidquery.callback.ImageOptions options;

	/**
	 * Obtains the layout inflater from the activity once, so every getView call can reuse it.
	 */
	public BookingAdapter(Activity activity, ArrayList<Place> bookings) {
		this.bookings = bookings;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		options = new com.androidquery.callback.ImageOptions();
		options.memCache = true;
		options.fileCache = true;
		options.fallback = R.drawable.no_items;
	}

	@Override
	public int getCount() {
		return bookings.size();
	}

	@Override
	public Object getItem(int position) {
		return bookings.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the row id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Date currentDate = new Date();
		BookingHolder bookingHolder;
		// A null view means the list has no row to recycle. Inflating with attachToRoot false lets
		// the list attach the row itself while the parent's layout params still apply.
		if (view == null) {
			view = inflater.inflate(R.layout.booking_item, parent, false);
			bookingHolder = new BookingHolder();
			bookingHolder.tripStatusLayout = (LinearLayout) view.findViewById(R.id.tripStatus);
			bookingHolder.calendarIcon = (ImageView) view.findViewById(R.id.calendarImg);
			bookingHolder.sourceIcon = (ImageView) view.findViewById(R.id.sourceImg);
			bookingHolder.statusView = (TextView) view.findViewById(R.id.tvStatus);
			bookingHolder.dateTimeView = (TextView) view.findViewById(R.id.tvDateTime);
			bookingHolder.sourceAddrView = (TextView) view.findViewById(R.id.tvSourceAddr);
			view.setTag(bookingHolder);
		} else {
			// Recycled rows already carry their holder in the tag, which avoids repeating the
			// findViewById lookups.
			bookingHolder = (BookingHolder) view.getTag();
		}
	
		// getKind() must not be null, because equalsIgnoreCase is called on it directly. A kind
		// that is neither ongoing nor future leaves the status, icons and address as the recycled
		// row had them.
		Place place = bookings.get(position);
		
		// If the status is future or ongoing, set the background color of status layout accordingly
		if(place.getKind().equalsIgnoreCase("ongoing")) {
			// Maps getStatus() to a status text: 2 through 6 each have their own string, and any
			// other value falls back to the generic ongoing text.
			switch (place.getStatus()) {
			case 2:
				bookingHolder.statusView.setText(R.string.text_job_accepted);
				break;
			case 3:
				bookingHolder.statusView.setText(R.string.text_provider_started);
				break;

			case 4:
				bookingHolder.statusView.setText(R.string.text_provider_arrvied);
				break;

			case 5:
				bookingHolder.statusView.setText(R.string.text_trip_started);
				break;

			case 6:
				bookingHolder.statusView.setText(R.string.rate_provider);
				break;
			default:
				bookingHolder.statusView.setText(R.string.text_ongoing_trip);
				break;
			}
			// Every ongoing status shares the same box, check icon and marker; only the status
			// text differs.
			bookingHolder.tripStatusLayout.setBackgroundResource(R.drawable.box_ongoing);
			bookingHolder.calendarIcon.setBackgroundResource(R.drawable.check_ongoing);
			bookingHolder.sourceIcon.setBackgroundResource(R.drawable.ellipse_a);
			bookingHolder.sourceAddrView.setText(place.getAddress());
			// Limits the address to one line.
			bookingHolder.sourceAddrView.setSingleLine();
			
		} else if (place.getKind().equalsIgnoreCase("future")) {
			bookingHolder.tripStatusLayout.setBackgroundResource(R.drawable.box_future);
			bookingHolder.statusView.setText(R.string.text_future_trip);
			bookingHolder.calendarIcon.setBackgroundResource(R.drawable.calendar_mybookings);
			bookingHolder.sourceIcon.setBackgroundResource(R.drawable.ellipse_b);
			bookingHolder.sourceAddrView.setText(place.getAddress());
			bookingHolder.sourceAddrView.setSingleLine();
		}
		
		// Parse the date details from the string
		try {
			// Parses getDate() with a 24-hour pattern. For example, "2020-03-05 14:30:00" is shown
			// as "Thu, 5 Mar  14:30", with two spaces before the time.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = null;
			String dateText = null;
			// parse throws ParseException on text that does not fit the pattern, and a null date
			// string also lands in the catch below, since Exception is caught.
			date = simpleDateFormat.parse(place.getDate());
			dateText = new SimpleDateFormat("EEE, d MMM  HH:mm")
					.format(date);
			bookingHolder.dateTimeView.setText(dateText);

		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the row shows the current time in a 12-hour form, such as "Thu, Mar 5
			// 02:30 PM", so the date field never keeps stale text from a recycled row.
			Calendar c = Calendar.getInstance();
			String currentDateText = new SimpleDateFormat("EEE, MMM d hh:mm a")
					.format(c.getTime());
			bookingHolder.dateTimeView.setText(currentDateText);
		}
		return view;
	}

	/**
	 * Caches a row's child views; one instance lives in the tag of each inflated row.
	 */
	private class BookingHolder {
		LinearLayout tripStatusLayout;
		ImageView calendarIcon;
		ImageView sourceIcon;
		TextView statusView;
		TextView dateTimeView;
		TextView sourceAddrView;
	}
}
