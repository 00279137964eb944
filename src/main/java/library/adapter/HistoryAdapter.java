/*
 * Feeds a pinned-section list of booking history in which some positions are date headers and the
 * rest are trip rows. The caller supplies the item list together with a set of header positions,
 * and getItemViewType checks that set. Both must therefore be built in step, with a Booking at
 * every position, headers included. Header rows compare the booking's code with today's and
 * yesterday's date strings to show a relative label or a localized full date. Trip rows load a map
 * image through AQuery and show name, voucher, time and cost, and each view type has its own
 * layout and holder stored in the view's tag.
 */
package library.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.br.vipmobi.R;
import com.hb.views.PinnedSectionListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import library.component.MyFontTextView;
import library.model.Booking;

public class HistoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	private LayoutInflater inflater;
	private Activity activity;
	private ArrayList<Booking> items;
	/**
	 * Positions that render as date headers. Pinning follows the same set, through the view type.
	 */
	TreeSet<Integer> sectionPositions;
	/**
	 * The holders from the last bound row of each type, reassigned on every getView call before
	 * they are used.
	 */
	private DateHolder dateHolder;
	private HistoryHolder historyHolder;
	SimpleDateFormat dateFormat;
	private String firstName, lastName;
	private com.androidquery.callback.ImageOptions options;
	private Date now = new Date();
	com.androidquery.AQuery imageLoader;

	public HistoryAdapter(Activity activity, ArrayList<Booking> bookings,
			TreeSet<Integer> sectionPositions) {
		this.activity = activity;
		items = bookings;
		this.sectionPositions = sectionPositions;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		options = new com.androidquery.callback.ImageOptions();
		options.memCache = true;
		options.fileCache = true;
		// targetWidth asks AQuery to downsample the map image to about 200 pixels wide, and
		// fallback shows a default user drawable if loading fails.
		options.targetWidth = 200;
		options.fallback = R.drawable.default_user;
		imageLoader = new com.androidquery.AQuery(activity);
	}

	class DateHolder {
		TextView dateText;
	}

	private class HistoryHolder {
		ImageView mapView;
		MyFontTextView nameView, dateView, costView, voucherView,
				voucherLabelView;
	}

	/**
	 * Returns yesterday's date as yyyy-MM-dd, the same shape header codes are compared against.
	 * Calendar.add rolls across months and years, so on March 1 it gives the last day of February.
	 */
	private String yesterday() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Turns a booking's timestamp string into just a time of day: 12-hour with AM/PM for a US
	 * locale and 24-hour otherwise. For example, "2020-03-05 14:30:00" becomes "02:30 PM" in the
	 * US and "14:30" elsewhere. If parsing fails, the input string is returned unchanged.
	 */
	private String formatTime(String longtime) {
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss")
					.parse(longtime);
			TimeZone tz = TimeZone.getDefault();

		    SimpleDateFormat df;
			if (Locale.getDefault().getCountry().equalsIgnoreCase("US")) {
				df = new SimpleDateFormat("hh:mm a");
			} else {
				df = new SimpleDateFormat("HH:mm");
			}
		    df.setTimeZone(tz);
		    @SuppressWarnings("unused")
			int offset = tz.getRawOffset();
		    if (tz.inDaylightTime(date)) {
		        @SuppressWarnings("unused")
				int dstOffset = tz.getDSTSavings();
		    }

		    return df.format(date.getTime());

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return longtime;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// The list passes a view type: type 1, the date headers, is pinned.
		return viewType == 1 ? true : false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts: type 0 for trip rows and type 1 for date headers. The list only hands back
		// a recycled view of the same type, so the tag cast in getView matches its holder.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A position found in sectionPositions is a header; any other position is a trip row.
		return sectionPositions.contains(position) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// Without a recycled view, the layout and holder are created for the row's type. Otherwise
		// the holder is read back from the tag.
		if (convertView == null) {
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.history_item, parent,
						false);
				historyHolder = new HistoryHolder();
				historyHolder.mapView = (ImageView) convertView
						.findViewById(R.id.ivHistoryMap);
				historyHolder.nameView = (MyFontTextView) convertView
						.findViewById(R.id.tvHistoryName);
				historyHolder.dateView = (MyFontTextView) convertView
						.findViewById(R.id.tvHistoryDate);
				historyHolder.costView = (MyFontTextView) convertView
						.findViewById(R.id.tvHistoryCost);
				historyHolder.voucherView = (MyFontTextView) convertView
						.findViewById(R.id.tvVoucher);
				historyHolder.voucherLabelView = (MyFontTextView) convertView
						.findViewById(R.id.tvVoucherLabel);
				convertView.setTag(historyHolder);
				break;
			case 1:
				dateHolder = new DateHolder();
				convertView = inflater.inflate(R.layout.history_date_layout,
						parent, false);
				dateHolder.dateText = (TextView) convertView
						.findViewById(R.id.tvDate);
				convertView.setTag(dateHolder);
				break;
			}
		} else {
			switch (type) {
			case 0:
				historyHolder = (HistoryHolder) convertView.getTag();
				break;
			case 1:
				dateHolder = (DateHolder) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case 0:
			 
			Booking booking = items.get(position);
			// The booking's phone value is passed as the image URL, and the row's pBar progress
			// view is shown while the image loads.
			imageLoader.id(historyHolder.mapView).progress(convertView.findViewById(R.id.pBar))
					.image(booking.getPhone(), options);
			// Names are reset for each row because the fields are shared across calls. A part that
			// is null, empty or the literal text "null" stays an empty string, so a row may show a
			// lone space.
			firstName = "";
			lastName = "";
			if (booking.getTerminal() != null && !booking.getTerminal().isEmpty() && !booking.getTerminal().equalsIgnoreCase("null")) {
				firstName = booking.getTerminal();
			}
			if (booking.getFare() != null && !booking.getFare().isEmpty() && !booking.getFare().equalsIgnoreCase("null")) {
				lastName = booking.getFare();
			}
			// The voucher label and value show only when a tag is present, and they are hidden
			// otherwise so recycled rows do not keep an old voucher. A refundable booking swaps in
			// the used background after the normal one is set; the null check comes first because
			// getRefundable is unboxed.
			if (booking.getTag() != null && !booking.getTag().isEmpty() && !booking.getTag().equalsIgnoreCase("null")) { 
				historyHolder.voucherView.setVisibility(View.VISIBLE);
				historyHolder.voucherLabelView.setVisibility(View.VISIBLE);
				historyHolder.voucherView.setText(booking.getTag());
				historyHolder.voucherView.setBackgroundResource(R.drawable.voucher_background);
				if (booking.getRefundable() != null && booking.getRefundable()) {
					historyHolder.voucherView.setBackgroundResource(R.drawable.voucher_background_used);
				}
			} else {
				historyHolder.voucherLabelView.setVisibility(View.GONE);
				historyHolder.voucherView.setVisibility(View.GONE);
			}
			historyHolder.nameView
					.setText(firstName + " " + lastName);

			historyHolder.dateView.setText(formatTime(booking.getCode()));
			// The cost is the payment unit string followed directly by the seat value, with no
			// separator.
			historyHolder.costView.setText(activity.getString(R.string.payment_unit)
					+ booking.getSeat());

			break;
		case 1:
			// Header codes are compared as yyyy-MM-dd strings, so a code of any other shape falls
			// through to the parse branch.
			Date date = new Date();
			Date headerDate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate = dateFormat.format(date);

			if (items.get(position).getCode().equals(formattedDate)) {
				dateHolder.dateText.setText(activity.getString(R.string.text_today));
			} else if (items.get(position).getCode().equals(yesterday())) {
				dateHolder.dateText.setText(activity.getString(R.string.text_yesterday));
			} else {
				// If the code cannot be parsed, headerDate stays at the current time, and so the
				// header shows today's date.
				try {
					headerDate = dateFormat.parse(items.get(position).getCode());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				SimpleDateFormat dateFormatter;
				// US locales put the month first, as in "March 05, 2020"; others put the day
				// first, as in "05 March, 2020".
				if (Locale.getDefault().getCountry().equalsIgnoreCase("US")) {
					dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
				} else {
					dateFormatter = new SimpleDateFormat("dd MMMM, yyyy");
				}
				Log.i("New Date", dateFormatter.format(headerDate));
				dateHolder.dateText.setText(dateFormatter.format(headerDate));
			}

			break;
		}
		return convertView;
	}
}
