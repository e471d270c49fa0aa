/*
 * Shows the splash layout, then decides which screen comes next. When offline, it shows a warning
 * and moves on after one second. When online, it starts the data-types fetch, asks the server for
 * the latest Android version as XML and compares that with the installed version name. An outdated
 * install gets a dialog that sends the user to the store. Every other outcome, including parse and
 * network errors, ends in newIntent, which routes by saved preferences and finishes this activity.
 */
package mn.slide.datausage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.StringReader;

import mn.slide.datausage.connection.ClientConnection;
import mn.slide.datausage.connection.ServiceClient;
import mn.slide.datausage.util.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreenActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Without a connection neither the data-types fetch nor the version check runs; the
        // one-second delay keeps the warning visible before newIntent replaces this activity.
        if (!Utils.isConnected(this)) {

            Utils.showAlert(this, getString(R.string.warning), getString(R.string.no_internet));

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {

                public void run() {

                    newIntent();

                }

            }, 1000);

        } else {

            MainApplication application = (MainApplication) getApplication();
            application.getDataTypesExecute();

            getAppVersion();

        }
    }

    private void getAppVersion() {

        // Both callbacks below hide this progress dialog, so it closes on success, on parse errors
        // and on network failure alike.
        dialogShow();

        ClientConnection client = ServiceClient.getInstance().getClient(context, ClientConnection.class, true);

        client.getAppVersionAndroid(new Callback<String>() {
            @Override
            public void success(String data, Response response) {

                if (data != null) {

                    try {

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                        factory.setNamespaceAware(true);

                        XmlPullParser xpp = factory.newPullParser();

                        xpp.setInput(new StringReader(data));

                        int eventType = xpp.getEventType();

                        // Both values keep these defaults when their tags are absent: a null
                        // version skips the comparison entirely, and required stays false.
                        String version = null;

                        boolean isRequired = false;

                        while (eventType != XmlPullParser.END_DOCUMENT) {

                            if (eventType == XmlPullParser.START_TAG) {

                                // nextText reads the text inside the tag; if a tag appears more
                                // than once, the last value wins.
                                if (xpp.getName().equals("version")) {

                                    version = xpp.nextText();

                                } else if (xpp.getName().equals("required")) {

                                    // parseBoolean yields true only for the text true in any
                                    // letter case, so empty or other text makes the update
                                    // optional.
                                    isRequired = Boolean.parseBoolean(xpp.nextText());

                                }

                            }

                            eventType = xpp.next();
                        }

                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                        String appversion = pInfo.versionName;

                        if (version != null) {

                            boolean isNewVersion = false;

                            String[] newVersion = version.split("\\.");

                            String[] localVersion = appversion.split("\\.");

                            // Compare version parts from major to minor; a part the app's
                            // version lacks counts as 0
                            for (int i = 0; i < newVersion.length; i++) {

                                // Example: server 1.10 against app 1.9 compares 1 with 1, then 9
                                // with 10, and flags an update; app 2.0 against server 1.5 stops
                                // at the first part with no update; server 1.2.1 against app 1.2
                                // reads the app's third part as 0 and flags an update. App parts
                                // beyond the server's count are never compared, and a non-integer
                                // part throws into the catch below.
                                int localPart = i < localVersion.length ? Integer.parseInt(localVersion[i]) : 0;

                                if (localPart < Integer.parseInt(newVersion[i])) {

                                    isNewVersion = true;

                                    break;
                                }

                                if (localPart > Integer.parseInt(newVersion[i])) {

                                    break;
                                }
                            }

                            if (isNewVersion) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
                                builder.setTitle(getString(R.string.info));
                                builder.setMessage(getString(R.string.newVersion));
                                // A required update makes the dialog uncancellable, so OK, which
                                // opens the store page and finishes this activity, is the only way
                                // out; an optional one can be dismissed with back, which fires the
                                // cancel listener and continues normally.
                                builder.setCancelable(!isRequired);
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        newIntent();
                                    }
                                });
                                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent i = new Intent(Intent.ACTION_VIEW);

                                        i.setData(Uri.parse(ServiceClient.GOOGLE));

                                        startActivity(i);

                                        finish();
                                    }
                                });

                                builder.show();

                            } else {

                                newIntent();
                            }

                        } else {

                            newIntent();
                        }

                    } catch (Exception exception) {

                        // Any parse failure, missing package info or non-numeric version part
                        // lands here, and the app continues without an update prompt.
                        exception.printStackTrace();

                        newIntent();

                    }

                } else {

                    newIntent();

                }

                // Runs only after newIntent has already started the next screen or the update
                // dialog is showing.
                dialogHide();
            }

            @Override
            public void failure(RetrofitError error) {

                // On network failure the user sees an error alert and, as in the offline case, is
                // routed on after one second.
                dialogHide();

                Utils.showAlert(SplashScreenActivity.this, getString(R.string.warning), getString(R.string.errorConnection));

                new Handler().postDelayed(new Runnable() {

                    public void run() {

                        newIntent();

                    }

                }, 1000);
            }
        });
    }

    private void newIntent() {

        // isCode is checked before isLogin, so it wins when both are set; that path opens
        // MainActivity with an isCode extra.
        if (Utils.getPrefsBoolean(this, "isCode")) {

            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("isCode", true);

            startActivity(intent);

            finish();

        } else {

            if (Utils.getPrefsBoolean(this, "isLogin")) {

                MainApplication application = (MainApplication) getApplication();
                // Only the logged-in path starts the notification fetch, before the tab screen
                // opens.
                application.getNotificationExecute();

                Intent intent = new Intent(this, MainTabActivity.class);

                startActivity(intent);

                finish();

            } else {


                Intent intent = new Intent(this, MainActivity.class);

                startActivity(intent);

                // Every branch finishes the splash so that back does not return to it.
                finish();

            }

        }

    }
}
