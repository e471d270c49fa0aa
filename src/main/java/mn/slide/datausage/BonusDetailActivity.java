/*
 * Shows the details of one item passed in the serializable "item" extra, filling a title, a large
 * button text, up to two amount rows and a time row. The extra's runtime type picks the branch:
 * DataItem, UseData, GetHistory, or anything else cast to Databonus. Most branches turn a yyyyMMdd
 * end date into a count of remaining days. UseData instead shows its own date reformatted. The
 * avah view closes the screen.
 */
package mn.slide.datausage;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mn.slide.datausage.model.AnyType;
import mn.slide.datausage.model.DataItem;
import mn.slide.datausage.model.Databonus;
import mn.slide.datausage.model.GetHistory;
import mn.slide.datausage.model.UseData;
import mn.slide.datausage.util.Utils;

import roboguice.inject.InjectView;

public class BonusDetailActivity extends BaseActivity {
	@InjectView(R.id.textView_buttonText)
	public TextView textView_buttonText;

	@InjectView(R.id.bonusTitle)
	public TextView bonusTitle;

	@InjectView(R.id.time)
	public TextView timeView;
	@InjectView(R.id.daymb)
	public TextView dayView;

	@InjectView(R.id.nightmb)
	public TextView nightView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonus_detail1);
		// The window fills the width and wraps its content's height.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		AnyType any = (AnyType) getIntent().getSerializableExtra("item");
		if (any instanceof DataItem) {
			DataItem item = (DataItem) any;

			dayView.setVisibility(View.GONE);
			if (item.data_type.equalsIgnoreCase("day")) {

				textView_buttonText.setText(item.data_size+" MB");
				nightView.setText(item.data_size+" MB");
			} else if (item.data_type.equalsIgnoreCase("night")) {
				textView_buttonText.setText(item.data_size+" MB");
				nightView.setText(item.data_size+" MB");
			} else {
				// Any data_type other than day or night is a social bonus: facebook, or Twitter
				// for every other value, shown with an unlimited sign instead of an amount.
				if(item.data_type.equalsIgnoreCase("facebook")){
					nightView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.facebook,
							0, 0, 0);
					nightView.setText("Facebook");
					textView_buttonText.setText("∞");
				} else {
					nightView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.twitter,
							0, 0, 0);
					nightView.setText("Twitter");
					textView_buttonText.setText("∞");
				}
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date targetDate;
			try {
				targetDate = dateFormat.parse(item.data_end_date);
				Date today = new Date();
				// Milliseconds in a day: 1000*60*60*24 = 86,400,000, computed in int and then
				// widened to long.
				long day = (1000 * 60 * 60 * 24);
				// The end date parses to its local midnight, and the division truncates toward
				// zero before adding one. Example: 30 hours ahead gives 30/24 = 1, shown as 2; on
				// the end date itself the negative part-day truncates to 0, shown as 1.
				long timeRemaining = (targetDate.getTime() - today.getTime())/day+1 ;
				timeView.setText(timeRemaining + " хоног");
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else if (any instanceof UseData) { 
			// Usage details show no button text; the category picks the button's background icon
			// further down.
			textView_buttonText.setText("");
			bonusTitle.setText("ДЭЛГЭРЭНГҮЙ");
			UseData item = (UseData) any;

			dayView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.upload,
					0, 0, 0);
			// Dividing by 1024*1024 = 1,048,576 turns bytes into megabytes, rounded up as the
			// forecast's usage rows are; Math.ceil returns a double, so the text reads like 3.0MB.
			dayView.setText(Math.ceil(Math.ceil(item.data_up/(1024 * 1024.0)))+"MB");

			nightView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.download,
					0, 0, 0);
			nightView.setText(Math.ceil(item.data_down/(1024 * 1024.0))+"MB");

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date targetDate;
			try {
				// The stored yyyyMMdd date is shown with dashes as yyyy-MM-dd, not as a
				// remaining-day count.
				targetDate = dateFormat.parse(item.data_date);
				SimpleDateFormat showFormat = new SimpleDateFormat("yyyy-MM-dd");
				
				timeView.setText(showFormat.format(targetDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Categories match case-insensitively, with three spellings accepted for Google+; any
			// unmatched category falls back to the other icon.
			if (item.data_category.equalsIgnoreCase("facebook")) {
				textView_buttonText.setBackgroundResource(R.drawable.ic_facebook);
			} else if (item.data_category.equalsIgnoreCase("twitter")) {
				textView_buttonText.setBackgroundResource(R.drawable.ic_twitter);
			} else if (item.data_category.equalsIgnoreCase("Instagram")) {
				textView_buttonText.setBackgroundResource(R.drawable.instagram);
			} else if (item.data_category.equalsIgnoreCase("LinkedN")) {
				textView_buttonText.setBackgroundResource(R.drawable.linkedin);
			} else if (item.data_category.equalsIgnoreCase("Tumblr")) {
				textView_buttonText.setBackgroundResource(R.drawable.tumblr);
			} else if (item.data_category.equalsIgnoreCase("Flickr")) {
				textView_buttonText.setBackgroundResource(R.drawable.flickr);
			} else if (item.data_category.equalsIgnoreCase("Myspace")) {
				textView_buttonText.setBackgroundResource(R.drawable.myspace);
			} else if (item.data_category.equalsIgnoreCase("Google+") || item.data_category.equalsIgnoreCase("Googleplus") || item.data_category.equalsIgnoreCase("Google plus")) {
				textView_buttonText.setBackgroundResource(R.drawable.googleplus);
			} else if (item.data_category.equalsIgnoreCase("Pinterest")) {
				textView_buttonText.setBackgroundResource(R.drawable.pinterest);
			} else if (item.data_category.equalsIgnoreCase("VoIP")) {
				textView_buttonText.setBackgroundResource(R.drawable.voip);
			} else if (item.data_category.equalsIgnoreCase("IM")) {
				textView_buttonText.setBackgroundResource(R.drawable.im);
			} else if (item.data_category.equalsIgnoreCase("Streaming")) {
				textView_buttonText.setBackgroundResource(R.drawable.stream);
			} else if (item.data_category.equalsIgnoreCase("game")) {
				textView_buttonText.setBackgroundResource(R.drawable.game);
			} else  if(item.data_category.equalsIgnoreCase("Email")){
				textView_buttonText.setBackgroundResource(R.drawable.email);
			} else {
				textView_buttonText.setBackgroundResource(R.drawable.other);
			}

		} else if (any instanceof GetHistory) { 

			bonusTitle.setText("Багцын мэдээлэл");
			GetHistory history = (GetHistory) any;
			// Text comes from MainApplication.getPackageCapacity for DATA_TYPE and the background
			// from Utils.getPackageImageNameBySize for data_usage; the facebook and twitter cases then
			// overwrite the text with an unlimited sign.
			textView_buttonText.setText(MainApplication
					.getPackageCapacity(history.DATA_TYPE));
			textView_buttonText.setBackgroundResource(Utils
					.getPackageImageNameBySize(history.data_usage));

			if(history.data_usage.equalsIgnoreCase("facebook")){

				nightView.setVisibility(View.INVISIBLE);
				dayView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.facebook,
						0, 0, 0);
				dayView.setText("Facebook");
				textView_buttonText.setText("∞");
			} else if(history.data_usage.equalsIgnoreCase("twitter")){
				nightView.setVisibility(View.INVISIBLE);
				dayView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.twitter,
						0, 0, 0);
				dayView.setText("Twitter");
				textView_buttonText.setText("∞"); 
			} else {
				// data_day and data_night are preformatted strings, so a zero amount is detected
				// by the exact text 0 MB. The remaining amount moves into dayView with its icon.
				// nightView keeps its space when night is zero but leaves the layout when day is
				// zero.
				if(history.data_night.equals("0 MB")){

					nightView.setVisibility(View.INVISIBLE);
					dayView.setText(history.data_day);
					dayView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.day,
							0, 0, 0);

				} else if(history.data_day.equals("0 MB")){

					nightView.setVisibility(View.GONE);
					dayView.setText(history.data_night);
					dayView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.night,
							0, 0, 0);

				} else {
					
					dayView.setText(history.data_day);
					dayView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.day,
							0, 0, 0);
					
					nightView.setText(history.data_night);
					nightView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.night,
							0, 0, 0);

				}
			}


			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date targetDate;
			try {
				targetDate = dateFormat.parse(history.END_DATE);
				Date today = new Date();
				long day = (1000 * 60 * 60 * 24);
				long timeRemaining = (targetDate.getTime() - today.getTime())/day +1;
				timeView.setText(timeRemaining + " хоног");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {


			// Any type not matched above is cast to Databonus; the data_uldegdel_day and
			// data_uldegdel_night strings use 0 for an empty period, and data_negj is appended to
			// each amount.
			Databonus item = (Databonus) any;

			// When only one period is 0, the other amount is shown in nightView with the matching
			// day or night icon, and dayView is removed.
			if (item.data_uldegdel_day != null && item.data_uldegdel_day.equalsIgnoreCase("0")) {

				dayView.setVisibility(View.GONE);
				
				nightView.setText(item.data_uldegdel_night+" "+item.data_negj);
				nightView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.night,
						0, 0, 0);

			} else if (item.data_uldegdel_night != null && item.data_uldegdel_night.equalsIgnoreCase("0")) {

				dayView.setVisibility(View.GONE);
				nightView.setText(item.data_uldegdel_day+" "+item.data_negj);
				nightView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.day,
						0, 0, 0);

			} else if((item.data_uldegdel_night != null && !item.data_uldegdel_night.equalsIgnoreCase("0"))){
				
				if((item.data_uldegdel_day != null && !item.data_uldegdel_day.equalsIgnoreCase("0"))){
				
					dayView.setText(item.data_uldegdel_day+" "+item.data_negj);
					nightView.setText(item.data_uldegdel_night+" "+item.data_negj);
				}
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date targetDate;
			try {
				targetDate = dateFormat.parse(item.data_end_date);
				Date today = new Date();
				long day = (1000 * 60 * 60 * 24);
				long timeRemaining = (targetDate.getTime() - today.getTime())/day  +1;
				timeView.setText(timeRemaining + " хоног");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Tapping avah finishes this activity.
		findViewById(R.id.avah).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
