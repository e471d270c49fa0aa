/*
 * Feeds the package list that is shown under sticky section headers. Each row shows a package's
 * name, size label, size image, time and price. Each header names its section from the package's
 * type, and getHeaderId gives rows of the same type the same header id. A null list is accepted
 * and shows as empty.
 */
package mn.slide.datausage;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.List;

import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.util.Utils;

public class BuyPackageAdapter extends ArrayAdapter<GetDataResponse> implements StickyListHeadersAdapter
{
	/**
	 * Kept for its layout inflater, which both getView and getHeaderView use to inflate rows and
	 * headers.
	 */
	private final Activity context;
	/**
	 * Held as passed in and may be null. getCount then reports 0, so the list never asks getItem
	 * for a position.
	 */
	private final List<GetDataResponse> items;

	public BuyPackageAdapter(Activity context, List<GetDataResponse> items)
	{
		super(context, R.layout.cell_buypackage, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items != null ? items.size() : 0;
	}

	public List<GetDataResponse> getItems()
	{
		return items;
	}

	@Override
	public GetDataResponse getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		final GetDataResponse item = getItem(position);
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
		// run only once per inflated row.
		if (rowView == null)
		{
			rowView = context.getLayoutInflater().inflate(R.layout.cell_buypackage, parent, false);

			holder = new ViewHolder();
			holder.buyPackage_name = (TextView) rowView.findViewById(R.id.textView_name);
			holder.buyPackage_buttonText = (TextView) rowView.findViewById(R.id.textView_buttonText);
			holder.buyPackage_price = (TextView) rowView.findViewById(R.id.textView_price);
			holder.buyPackage_button = (ImageView) rowView.findViewById(R.id.imageView_button);
			holder.buyPackage_arrow = (ImageView) rowView.findViewById(R.id.imageView_sum);
			holder.buyPackage = (ImageView) rowView.findViewById(R.id.buypackege);

			holder.buyPackage_price2 = (TextView) rowView.findViewById(R.id.textView_price2);
			holder.time = (TextView) rowView.findViewById(R.id.textView_Time);
			holder.hideLayout = (LinearLayout) rowView.findViewById(R.id.hideLayout);
			rowView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) rowView.getTag();
		}

		// Every shown field is rewritten on each call, because a recycled row still displays the
		// item it held before.
		holder.buyPackage_button.setImageResource(Utils.getPackageImageNameBySize(item.data_size));
		holder.buyPackage_name.setText(item.name);
		// This uses the same rule as BuyActivity: exactly "1000000 MB" becomes the infinity sign.
		if (item.data_size.equals("1000000 MB"))
		{
			holder.buyPackage_buttonText.setText("∞");
		}
		else
		{
			holder.buyPackage_buttonText.setText(item.data_size);
		}
		holder.time.setText(item.currenttime);
		// Type "gg" shows the raw price with a GG suffix, and other types go through
		// Utils.formatPrice with ₮. Both price labels always receive the same text.
		if (item.type.equalsIgnoreCase("gg"))
		{
			holder.buyPackage_price.setText(item.price + " GG");
			holder.buyPackage_price2.setText(item.price + " GG");
		}
		else
		{
			holder.buyPackage_price.setText(Utils.formatPrice(item.price) + " ₮");
			holder.buyPackage_price2.setText(Utils.formatPrice(item.price) + " ₮");
		}

		return rowView;
	}

	/**
	 * Caches the child views of one row so that reusing the row skips the lookups.
	 */
	public static class ViewHolder
	{
		public TextView buyPackage_name;
		public TextView buyPackage_buttonText;
		public LinearLayout hideLayout;
		public TextView buyPackage_price;
		public ImageView buyPackage_button;
		public ImageView buyPackage_arrow;
		public ImageView buyPackage;

		public TextView buyPackage_price2;
		public TextView time;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = context.getLayoutInflater().inflate(R.layout.list_header, parent, false);
		}
		TextView headerView = (TextView) convertView.findViewById(R.id.headerTxt);
		GetDataResponse item = getItem(position);
		// Types main, night and social, compared in any case, get their own titles, and every
		// other type, gg included, gets the GG title.
		if (item.type.equalsIgnoreCase("main"))
		{
			headerView.setText("ҮНДСЭН БАГЦУУД");
		}
		else if (item.type.equalsIgnoreCase("night"))
		{
			headerView.setText("ШӨНИЙН БАГЦУУД");
		}
		else if (item.type.equalsIgnoreCase("social"))
		{
			headerView.setText("СОШИАЛ БАГЦУУД");
		}
		else
		{
			headerView.setText("GG БАГЦУУД");
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position)
	{
		GetDataResponse item = getItem(position);
		// Equal type strings hash equally, so each row of one type reports the same header id.
		return item.type.hashCode();
	}
}
