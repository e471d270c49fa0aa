/*
 * Shows the signed-in subscriber's mobile data usage as a radial ring, total and balance labels,
 * bonus views and a list of active packages. Data comes from one XML response fetched over
 * Retrofit and read by XmlParser into a LoginResponse, which is cached on the host MainTabActivity
 * for reuse. onActivityCreated either draws from that cached response or calls getMyUnitel, whose
 * callback stores the new response and then calls drawGraph. drawGraph takes one of two layouts
 * depending on whether data_type is "normal_data", binds list rows through the inner DataUsage
 * adapter, and may make the ring tappable. Each tap then switches the ring between its two views,
 * with the state kept in the activity's isClick flag.
 */
package mn.slide.datausage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mn.slide.datausage.connection.ClientConnection;
import mn.slide.datausage.connection.ServiceClient;
import mn.slide.datausage.connection.XmlParser;
import mn.slide.datausage.model.DataItem;
import mn.slide.datausage.model.Databonus;
import mn.slide.datausage.model.ErrorConnection;
import mn.slide.datausage.model.GetHistory;
import mn.slide.datausage.model.LoginResponse;
import mn.slide.datausage.util.Utils;
import mn.slide.datausage.widget.RadialProgressWidget;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Every click handler reads activity.loginResponse when the click happens, not when the handler
 * was set, so each tap uses the latest response.
 */
public class DataUsageFragment extends RoboFragment {

    @InjectView(R.id.back)
    private ImageView backButton;
    @InjectView(R.id.back1)
    private ImageView refreshView;
    @InjectView(R.id.bonusData)
    private TextView bonusDataView;
    @InjectView(R.id.facebook)
    private TextView facebookView;
    @InjectView(R.id.daymb)
    private TextView dayView;
    @InjectView(R.id.nightmb)
    private TextView nightView;
    @InjectView(R.id.twitter)
    private TextView twitterView;
    @InjectView(R.id.information)
    private ImageView information;
    @InjectView(R.id.radial_view)
    private RadialProgressWidget mView;

    @InjectView(R.id.dataListView)
    private ListView dataListView;

    @InjectView(R.id.bonus)
    private TextView bonusView;

    @InjectView(R.id.dataType)
    public TextView dataTypeView;

    @InjectView(R.id.dataType1)
    public TextView dataTypeView1;

    @InjectView(R.id.dataType2)
    public TextView dataTypeView2;

    /**
     * Holds the same object as mActivity, cast to MainTabActivity in onActivityCreated so the
     * shared loginResponse and isClick fields can be reached.
     */
    private MainTabActivity activity;
    /**
     * Set in onAttach and never cleared. It is the Context for dialogs, intents, inflation and
     * prefs.
     */
    private Activity mActivity;
    /**
     * The loading dialog from the latest getMyUnitel call, or null once onPause has dismissed it.
     */
    private ProgressDialog dialog = null;

    /**
     * One instance for the whole process, handed out by getInstance.
     */
    private static DataUsageFragment instance = null;

    /**
     * Keeps the host activity so onActivityCreated can cast it. The host must be a
     * MainTabActivity, or that cast throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

    }

    /**
     * Creates the fragment on the first call and returns that same object on every later call, so
     * its fields, including mActivity, outlive a tab switch.
     */
    public static DataUsageFragment getInstance() {
        if (instance == null) {
            instance = new DataUsageFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_use, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports a screen view to Google Analytics on each activity creation, before any data is
        // loaded.
        Tracker t = ((MainApplication) getActivity().getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
        t.setScreenName("DataUsageFragment");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The cast has to wait until here because onAttach only stores the plain Activity.
        activity = (MainTabActivity) mActivity;

        // Uses the response cached on the activity when it holds usage, so switching tabs does
        // not refetch; one that MineHistoryFragment made for the history alone has no data_type.
        // The refresh button always refetches.
        if (activity.loginResponse == null || activity.loginResponse.data_type.length() == 0)
            getMyUnitel();
        else {
            drawGraph();
        }
        // Listeners are attached while the request may still be running. Retrofit delivers the
        // Callback later, so a tap can arrive before a response exists.
        listener();
    }

    private void listener() {

        // Both bonus views open BonusDetailActivity with the response's Databonus. drawGraph only
        // shows these views when the bonus has data_remain above zero.
        bonusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Databonus item = activity.loginResponse.databonus;
                Intent intent = new Intent(mActivity, BonusDetailActivity.class);
                intent.putExtra("item", item);
                startActivity(intent);
            }
        });

        bonusDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Databonus item = activity.loginResponse.databonus;
                Intent intent = new Intent(mActivity, BonusDetailActivity.class);
                intent.putExtra("item", item);
                startActivity(intent);
            }
        });

        // Uses the same "item" extra key as the bonus views, but carries a GetHistory taken from
        // whichever adapter the list currently holds.
        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                GetHistory item = (GetHistory) dataListView.getAdapter().getItem(position);
                Intent intent = new Intent(mActivity, BonusDetailActivity.class);
                intent.putExtra("item", item);
                startActivity(intent);
            }
        });

        information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, HelpImageActivity.class);
                startActivity(intent);
            }
        });

        // Refetches unconditionally and replaces the dialog field with a new dialog.
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyUnitel();

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores 2 under the "fragment" preference before swapping to MineHistoryFragment
                // and adding this swap to the back stack (the third argument).
                Utils.setPrefsInt(mActivity, "fragment", 2);

                activity.replaceFragment("MineHistoryFragment", MineHistoryFragment.getInstance(), true);


            }
        });
    }

    /**
     * Dismisses and clears the dialog so a late callback finds it null and skips the dismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }

    private void getMyUnitel() {
        // The dialog cannot be cancelled, so it stays up until a callback or onPause dismisses it.
        dialog = new ProgressDialog(mActivity);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        // A new RestAdapter is built on every call. With the custom converter, Callback<String>
        // receives the body text rather than an object mapped from it.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(ServiceClient.BASE_URL)
                // Returns the raw response body as a single string
                .setConverter(new Converter() {

                    @Override
                    public TypedOutput toBody(Object object) {
                        // Request bodies are never serialised, so ClientConnection methods built
                        // by this adapter cannot send an object body.
                        return null;
                    }

                    @Override
                    public Object fromBody(TypedInput body, Type type) throws ConversionException {

                        StringBuilder total = null;
                        try {
                            BufferedReader r = new BufferedReader(new InputStreamReader(body.in()));
                            total = new StringBuilder();
                            String line;
                            // readLine drops line terminators, so the lines are joined with
                            // nothing between them: a body of "<a>" then a newline then "<b>"
                            // becomes "<a><b>". The exact no-token match below relies on this.
                            while ((line = r.readLine()) != null) {

                                total.append(line);
                            }
                            return total.toString();
                        } catch (IOException e) {
                            // After an IOException null is returned, and success then takes the
                            // same error path it uses for a null body.
                            e.printStackTrace();
                        }
                        return null;
                    }

                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        ClientConnection client = adapter.create(ClientConnection.class);

        // Sends the stored "token" and "msisdn" preferences. If no activity was ever attached, no
        // request is made and the dialog stays up.
        if (mActivity != null)
            client.getMyUnitel(Utils.getPrefsString(mActivity, "token"), Utils.getPrefsString(mActivity, "msisdn"),
                    new Callback<String>() {
                        @Override
                        public void success(String xmlCode, Response response) {
                            if (xmlCode != null) {
                                LoginResponse loginResponse;
                                // Only this exact string, checked after newlines have been
                                // removed, is treated as a no-token reply. Anything else goes to
                                // XmlParser.
                                if (xmlCode.contains("<?xml version=\"1.0\" encoding=\"utf-8\"?><results><data>no token</data></results>")) {
                                    // A placeholder response tagged "noToken" lets the matched
                                    // reply share the check below with parsed responses.
                                    loginResponse = new LoginResponse();
                                    loginResponse.data_limit = "noToken";
                                } else
                                    loginResponse = XmlParser.getLoginResponse(xmlCode);
                                // A parsed response whose data_limit is "noToken" takes this path
                                // as well. It shows Utils.createAlert and leaves the cached
                                // response unchanged.
                                if (loginResponse.data_limit.equals("noToken")) {
                                    if (mActivity != null)
                                        Utils.createAlert(mActivity);
                                } else {
                                    // Caching the response on the activity lets onActivityCreated
                                    // skip the fetch on later tab switches.
                                    activity.loginResponse = loginResponse;
                                    drawGraph();
                                }
                            } else {
                                try {
                                    // An empty body is logged as an ErrorConnection row with code
                                    // 1. A SQLException is printed and swallowed, so the alert
                                    // still appears.
                                    DatabaseHelper helper = new DatabaseHelper(mActivity);
                                    ErrorConnection error = new ErrorConnection();
                                    error.errorCode = 1;
                                    helper.getErrorDao().create(error);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                if (mActivity != null)
                                    Utils.showAlert(mActivity, mActivity.getString(R.string.warning), "Холболтонд алдаа гарлаа!");
                            }
                            // Runs after every branch above. After onPause the dialog is null and
                            // this step is skipped.
                            if (dialog != null)
                                dialog.dismiss();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // The same error code 1 is recorded for transport or HTTP failures as
                            // for an empty body.
                            try {
                                DatabaseHelper helper = new DatabaseHelper(mActivity);
                                ErrorConnection errorConnection = new ErrorConnection();
                                errorConnection.errorCode = 1;
                                helper.getErrorDao().create(errorConnection);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            if (mActivity != null)
                                Utils.showAlert(mActivity, mActivity.getString(R.string.warning), "Холболтонд алдаа гарлаа!");
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
    }

    /**
     * Fills one list row's date texts and hands its progress bar to Utils.getUldsenHonog.
     */
    private void setTextViewString(GetHistory item, TextView minDateView, TextView maxDateView, TextView nowDateView, ProgressBar seekBar) {
        if (item.BEGIN_DATE != null) {
            // Reads characters 4–5 as the month and 6–7 as the day, so the date must be at least
            // eight characters long or substring throws. The result is shown as month name,
            // newline, day.
            String minDate = Utils.getMonthName(item.BEGIN_DATE.substring(4, 6)) + "\n" + item.BEGIN_DATE.substring(6, 8);
            minDateView.setText(minDate);
        }
        if (item.END_DATE != null) {
            // Passes the response's now together with both dates and the row's progress bar, then
            // shows the returned string in the row's middle date view.
            String uldsenHonog = Utils.getUldsenHonog(activity.loginResponse.now, item.END_DATE, item.BEGIN_DATE, seekBar);
            nowDateView.setText(uldsenHonog);
            String maxDate = Utils.getMonthName(item.END_DATE.substring(4, 6)) + "\n" + item.END_DATE.substring(6, 8);
            maxDateView.setText(maxDate);
        }
    }

    /**
     * Renders the cached activity.loginResponse and requires it to be non-null. The two branches
     * set the same labels and ring colours, but take the ring's text from different fields.
     */
    private void drawGraph() {

        // The "normal_data" layout hides both bonus views and draws the ring from the top-level
        // data_usage and data_usage_percent fields.
        if (activity.loginResponse.data_type.equalsIgnoreCase("normal_data")) {
            bonusDataView.setVisibility(View.GONE);
            bonusView.setVisibility(View.GONE);
            if (activity.loginResponse.getHistories.size() > 0) {

                List<GetHistory> result = new ArrayList<>();
                result.addAll(activity.loginResponse.getHistories);
                List<GetHistory> getHistories = new ArrayList<>();
                // Keeps only histories whose ACTIVE is "a", ignoring case.
                for (GetHistory item : result)
                    if (item.ACTIVE.equalsIgnoreCase("a"))
                        getHistories.add(item);
                // The adapter is set only when at least one active history exists and now is
                // non-empty, since rows need now for their remaining-time text. Otherwise the list
                // keeps whatever adapter it had before.
                if (getHistories.size() > 0

                        && activity.loginResponse.now != null

                        && activity.loginResponse.now.length() > 0) {
                    dataListView.setAdapter(new DataUsage(mActivity, getHistories));
                    Utils.setListViewHeightBasedOnChildren(dataListView);

                }
            }

            // For an open package, the amount from data_amount is shown with the ₮ sign in
            // dataTypeView2, and dataTypeView1 is left unchanged.
            if (MainApplication.isOpenPackage(activity.loginResponse.data_type)) {

                dataTypeView.setText("ТАНЫ ЗАДГАЙ ХЭРЭГЛЭСЭН ДАТА ТӨЛБӨР:");
                dataTypeView2.setVisibility(View.VISIBLE);
                dataTypeView2.setText(activity.loginResponse.data_amount + "₮");


            } else {

                dataTypeView2.setVisibility(View.GONE);
                // A capacity of "-" falls back to datamain.data_limit followed by "MB". Any other
                // capacity string is shown as it is.
                if (MainApplication.getPackageCapacity(activity.loginResponse.data_type).equals("-")) {
                    dataTypeView.setText("НИЙТ ҮЛДЭГДЭЛ: ");
                    dataTypeView1.setText(activity.loginResponse.datamain.data_limit + "MB");
                } else {
                    dataTypeView.setText("НИЙТ ҮЛДЭГДЭЛ: ");
                    dataTypeView1.setText(MainApplication.getPackageCapacity(activity.loginResponse.data_type));
                }

            }
            // Both branches give the same result: 1 for an open package, 4 when the capacity is
            // "∞", and 2 with a tappable ring otherwise. mViewOnclick only attaches a listener, so
            // calling it before or after setting colorIndex makes no difference.
            if (activity.loginResponse.type.equalsIgnoreCase("PREPAID")) {

                if (MainApplication.isOpenPackage(activity.loginResponse.data_type)) {
                    mView.colorIndex = 1;
                } else if (MainApplication.getPackageCapacity(activity.loginResponse.data_type).equalsIgnoreCase("∞")) {
                    mView.colorIndex = 4;
                } else {
                    mView.colorIndex = 2;
                    mViewOnclick();
                }

            } else {
                if (MainApplication.isOpenPackage(activity.loginResponse.data_type)) {
                    mView.colorIndex = 1;
                } else if (MainApplication.getPackageCapacity(activity.loginResponse.data_type).equalsIgnoreCase("∞")) {
                    mView.colorIndex = 4;
                } else {
                    mViewOnclick();
                    mView.colorIndex = 2;
                }

            }
            // No space goes before "MB" here. The non-normal branch uses "MB" with a space.
            mView.usageData = activity.loginResponse.data_usage + "MB";
            mView.dataUsagePercent = activity.loginResponse.data_usage_percent;

            // invalidate makes the widget redraw with the new fields.
            mView.invalidate();
        } else {

            // Day and night items are only ever shown here, and only when their size is non-zero;
            // a zero size leaves them as they were. Facebook and twitter are shown or hidden, and
            // their text is not changed. A true data_start turns any of these green.
            if (activity.loginResponse.databonus != null && activity.loginResponse.databonus.dataItems != null)
                for (DataItem item : activity.loginResponse.databonus.dataItems) {

                    if (item.data_type.equalsIgnoreCase("day")) {
                        if (item.data_size != 0) {
                            dayView.setVisibility(View.VISIBLE);
                            dayView.setText(item.data_size + "MB");
                            if (item.data_start)
                                dayView.setTextColor(mActivity.getResources().getColor(R.color.green));
                        }
                    } else if (item.data_type.equalsIgnoreCase("night")) {
                        if (item.data_size != 0) {
                            nightView.setVisibility(View.VISIBLE);
                            nightView.setText(item.data_size + "MB");
                            if (item.data_start)
                                nightView.setTextColor(mActivity.getResources().getColor(R.color.green));
                        }
                    } else if (item.data_type.equalsIgnoreCase("facebook")) {
                        if (item.data_size != 0) {
                            facebookView.setVisibility(View.VISIBLE);
                            if (item.data_start)
                                facebookView.setTextColor(mActivity.getResources().getColor(R.color.green));
                        } else
                            facebookView.setVisibility(View.GONE);
                    } else if (item.data_type.equalsIgnoreCase("twitter")) {
                        if (item.data_size != 0) {
                            twitterView.setVisibility(View.VISIBLE);
                            if (item.data_start)
                                twitterView.setTextColor(mActivity.getResources().getColor(R.color.green));
                        } else
                            twitterView.setVisibility(View.GONE);
                    }
                }

            // Bonus views appear only for a positive data_remain, with the remaining amount
            // followed by "MB".
            if (activity.loginResponse.databonus != null && activity.loginResponse.databonus.data_remain > 0) {
                bonusDataView.setVisibility(View.VISIBLE);
                bonusView.setVisibility(View.VISIBLE);
                bonusDataView.setText(activity.loginResponse.databonus.data_remain + "MB");
            } else {
                bonusDataView.setVisibility(View.GONE);
                bonusView.setVisibility(View.GONE);
            }
            // Same active-history filter and same now check as in the normal branch.
            if (activity.loginResponse.getHistories.size() > 0) {

                List<GetHistory> result = new ArrayList<>();
                result.addAll(activity.loginResponse.getHistories);
                List<GetHistory> getHistories = new ArrayList<>();
                for (GetHistory item : result)
                    if (item.ACTIVE.equalsIgnoreCase("a"))
                        getHistories.add(item);

                if (getHistories.size() > 0
                        && activity.loginResponse.now != null
                        && activity.loginResponse.now.length() > 0) {
                    dataListView.setAdapter(new DataUsage(mActivity, getHistories));
                    Utils.setListViewHeightBasedOnChildren(dataListView);

                }
            }


            // Unlike the normal branch, this one does not change dataTypeView2's visibility.
            if (MainApplication.isOpenPackage(activity.loginResponse.data_type)) {

                dataTypeView.setText("ТАНЫ ЗАДГАЙ ХЭРЭГЛЭСЭН ДАТА ТӨЛБӨР:");
                dataTypeView2.setText(activity.loginResponse.data_amount + "₮");
            } else {
                if (MainApplication.getPackageCapacity(activity.loginResponse.data_type).equals("-")) {
                    dataTypeView.setText("НИЙТ ҮЛДЭГДЭЛ: ");
                    dataTypeView1.setText(activity.loginResponse.datamain.data_limit + "MB");
                } else {
                    dataTypeView.setText("НИЙТ ҮЛДЭГДЭЛ: ");
                    dataTypeView1.setText(MainApplication.getPackageCapacity(activity.loginResponse.data_type));
                }

            }
            // Same colour selection as the normal branch.
            if (activity.loginResponse.type.equalsIgnoreCase("PREPAID")) {

                if (MainApplication.isOpenPackage(activity.loginResponse.data_type)) {
                    mView.colorIndex = 1;
                } else if (MainApplication.getPackageCapacity(activity.loginResponse.data_type).equalsIgnoreCase("∞")) {
                    mView.colorIndex = 4;
                } else {
                    mView.colorIndex = 2;
                    mViewOnclick();
                }

            } else {
                if (MainApplication.isOpenPackage(activity.loginResponse.data_type)) {
                    mView.colorIndex = 1;
                } else if (MainApplication.getPackageCapacity(activity.loginResponse.data_type).equalsIgnoreCase("∞")) {
                    mView.colorIndex = 4;
                } else {
                    mViewOnclick();
                    mView.colorIndex = 2;
                }

            }


            // "unlimit" (ignoring case) shows ∞ in the ring. Otherwise the ring shows
            // datamain.data_usage followed by " MB", and the percentage always comes from
            // datamain.
            if (activity.loginResponse.datamain.data_limit.equalsIgnoreCase("unlimit"))
                mView.usageData = "∞";
            else
                mView.usageData = activity.loginResponse.datamain.data_usage + " MB";
            mView.dataUsagePercent = activity.loginResponse.datamain.data_usage_percent;

            mView.invalidate();
        }
    }


    /**
     * Holds one list row's subviews so a recycled row skips its findViewById lookups. It is stored
     * as the row's tag.
     */
    public static class ViewHolder {

        public TextView maxDateView;
        public TextView minDateView;
        public TextView bagcView;
        public TextView bagcName;
        public ProgressBar seekBar;
        public TextView endDateView;

    }

    /**
     * Builds one datarow per active GetHistory. The list given to it has already been filtered by
     * drawGraph.
     */
    private class DataUsage extends ArrayAdapter<GetHistory> {

        public DataUsage(Context context, List<GetHistory> getHistories) {
            super(context, R.layout.datarow, getHistories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View view = convertView;

            // A new row is inflated only when there is no recycled view. A recycled row gets its
            // holder back from the tag.
            if (view == null) {
                holder = new ViewHolder();

                view = mActivity.getLayoutInflater().inflate(R.layout.datarow, parent, false);
                holder.maxDateView = (TextView) view.findViewById(R.id.maxDateTxt);
                holder.minDateView = (TextView) view.findViewById(R.id.minDateTxt);
                holder.endDateView = (TextView) view.findViewById(R.id.dateTimeView);

                holder.bagcView = (TextView) view.findViewById(R.id.bagc);
                holder.bagcName = (TextView) view.findViewById(R.id.bagcName);
                holder.seekBar = (ProgressBar) view.findViewById(R.id.usageSeekBar);
                view.setTag(holder);

            } else
                holder = (ViewHolder) view.getTag();

            GetHistory item = getItem(position);
            // The package name depends only on whether data_usage is "night" (ignoring case).
            if (item.data_usage.equalsIgnoreCase("night"))
                holder.bagcName.setText("Шөнийн багц");
            else
                holder.bagcName.setText("Дата багц");
            // Facebook and twitter rows show a fixed name. Other rows show the capacity that
            // MainApplication maps from DATA_TYPE.
            if (item.data_usage.equalsIgnoreCase("facebook"))
                holder.bagcView.setText("Facebook");
            else if (item.data_usage.equalsIgnoreCase("twitter"))
                holder.bagcView.setText("Twitter");
            else
                holder.bagcView.setText(MainApplication.getPackageCapacity(item.DATA_TYPE));
            // The bar is made inert so the row shows progress but ignores touch and focus.
            holder.seekBar.setEnabled(false);
            holder.seekBar.setClickable(false);
            holder.seekBar.setFocusable(false);
            // The drawable is set on every bind because recycled rows keep the previous row's
            // drawable.
            if (item.data_start)
                holder.seekBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_active));
            else
                holder.seekBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_mine));

            // Date texts are only written for non-null dates, so a recycled row keeps its old text
            // when a date is null.
            setTextViewString(item, holder.minDateView, holder.maxDateView, holder.endDateView, holder.seekBar);

            return view;
        }
    }

    /**
     * Attaches a tap toggle to the ring. The toggle state lives in activity.isClick and drawGraph
     * does not reset it, so after a refresh the next tap carries on from the stored state.
     */
    private void mViewOnclick() {
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The normal branch shows remaining and restored values from datamain, but its
                // percentages come from the top-level data_usage_percent.
                if (activity.loginResponse.data_type.equalsIgnoreCase("normal_data")) {
                    if (activity.isClick == false) {
                        activity.isClick = true;

                        if (activity.loginResponse.datamain.data_limit.equalsIgnoreCase("unlimit"))
                            mView.usageData = "∞";
                        else {
                            // Remaining is the limit minus usage: a limit of "500" with usage 120
                            // shows "380 MB". A limit that is neither "unlimit" nor an integer
                            // makes parseInt throw NumberFormatException.
                            int remaining = Integer.parseInt(activity.loginResponse.datamain.data_limit) - activity.loginResponse.datamain.data_usage;
                            mView.usageData = remaining + " MB";
                        }
                        mView.dataUsagePercent = activity.loginResponse.data_usage_percent;
                        // Spaces and "%" are stripped before parsing, so "35 %" becomes 35, and
                        // 100 − 35 puts "65%" in dataUsagePercent1.
                        int dPercent = 100 - Integer.parseInt((activity.loginResponse.data_usage_percent.replace(" ", "")).replace("%", ""));
                        mView.dataUsagePercent1 = dPercent + "%";
                        mView.setmSecondaryText("БОНУС");
                        mView.invalidate();
                    } else {
                        // The second tap clears dataUsagePercent1 and puts back the values
                        // drawGraph showed for this branch.
                        activity.isClick = false;
                        mView.setmSecondaryText("ҮНДСЭН");
                        mView.dataUsagePercent1 = null;
                        mView.usageData = activity.loginResponse.data_usage + "MB";
                        mView.dataUsagePercent = activity.loginResponse.data_usage_percent;

                        mView.invalidate();
                    }
                } else {

                    if (activity.isClick == false) {
                        activity.isClick = true;

                        if (activity.loginResponse.datamain.data_limit.equalsIgnoreCase("unlimit"))
                            mView.usageData = "∞";
                        else {
                            int remaining = Integer.parseInt(activity.loginResponse.datamain.data_limit) - activity.loginResponse.datamain.data_usage;
                            mView.usageData = remaining + " MB";
                        }
                        // Outside "normal_data", both the percentage shown and the complement come
                        // from datamain. For example, "40%" gives "60%".
                        mView.dataUsagePercent = activity.loginResponse.datamain.data_usage_percent;
                        int dPercent = 100 - Integer.parseInt((activity.loginResponse.datamain.data_usage_percent.replace(" ", "")).replace("%", ""));
                        mView.dataUsagePercent1 = dPercent + "%";
                        mView.setmSecondaryText("БОНУС");
                        mView.invalidate();
                    } else {
                        // Restores datamain usage with "MB" and no space, whereas drawGraph wrote
                        // " MB" with a space for this branch.
                        activity.isClick = false;

                        mView.setmSecondaryText("ҮНДСЭН");
                        mView.dataUsagePercent1 = null;
                        mView.usageData = activity.loginResponse.datamain.data_usage + "MB";
                        mView.dataUsagePercent = activity.loginResponse.datamain.data_usage_percent;

                        mView.invalidate();
                    }

                }
            }
        });
    }
}
