/*
 * Keeps one process-wide ServiceClient that lazily builds up to three Retrofit RestAdapters for
 * the same base URL, differing only in converter: Retrofit's default, SimpleXMLConverter, and an
 * inline one returning the body as text. Proxies made from them are cached in one map keyed by
 * interface name, with an "xml " or "string " prefix so each adapter gets its own proxy of the
 * same interface. Callers take the instance from getInstance and then request a client; adapters
 * and proxies are created on first request and reused afterward.
 */
package mn.slide.datausage.connection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * A SingleTon object.
 * Create only one connection to server for each converter, and persist.
 */
public class ServiceClient {

    /**
     * Tied to HttpsUrl.MAIN, so the system property that moves MAIN also moves every Retrofit
     * client made here.
     */
    public static final String BASE_URL = HttpsUrl.MAIN;
    public static final String GOOGLE = "https://play.google.com/store/apps/details?id=mn.slide.datausage";
    public static final String FORGET_PASS = "https://www.carrier.example/index.php/auth/forgot_password";

    // This is the one and only static instance.
    private static ServiceClient instance;
    /**
     * Shared by all three client methods; the key prefixes keep their entries apart.
     */
    private Map<String, Object> mClients;
    private RestAdapter mRestAdapter;
    private RestAdapter mXmlRestAdapter;
    private RestAdapter mStringRestAdapter;

    private ServiceClient() {
        mClients = new HashMap<String, Object>();
    }

    public static ServiceClient getInstance() {
        if (instance == null) {
            instance = new ServiceClient();
        }
        return instance;
    }

    public <T> T getClient(Context context, Class<T> className) {

        if (mRestAdapter == null) {
            mRestAdapter = new RestAdapter.Builder()
                    .setEndpoint(BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();
        }

        // See if we've already created one of these clients

        T client = (T) mClients.get(className.getCanonicalName());
        // A cached proxy is returned even after setRestAdapter has replaced the adapter, so a
        // replacement only affects interfaces not yet requested through this method.
        if (client == null) {
            // No client found, so create one.
            client = mRestAdapter.create(className);
            mClients.put(className.getCanonicalName(), client);
        }

        return client;
    }

    /**
     * The boolean's value is never read: true and false both select the XML adapter and the "xml "
     * cache entry.
     */
    public <T> T getClient(Context context, Class<T> className, boolean xml) {

        if (mXmlRestAdapter == null) {
            mXmlRestAdapter = new RestAdapter.Builder()
                    .setConverter(new SimpleXMLConverter())
                    .setEndpoint(BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();
        }

        // See if we've already created one of these clients

        T client = (T) mClients.get("xml " + className.getCanonicalName());
        if (client == null) {
            // No client found, so create one.
            client = mXmlRestAdapter.create(className);
            mClients.put("xml " + className.getCanonicalName(), client);
        }

        return client;
    }

    public <T> T getClientString(Context context, Class<T> className) {

        if (mStringRestAdapter == null) {
            mStringRestAdapter = new RestAdapter.Builder()
                    .setConverter(new Converter() {
                        @Override
                        public Object fromBody(TypedInput body, Type type) throws ConversionException {

                            String text = null;

                            try {

                                BufferedReader r = new BufferedReader(new InputStreamReader(body.in()));
                                StringBuilder total = new StringBuilder();
                                String line;

                                // readLine strips line endings and nothing is added back, so a
                                // multi-line body comes out as one joined line.
                                while ((line = r.readLine()) != null) {
                                    total.append(line);
                                }
                                text = total.toString();

                            } catch (IOException e) {

                                e.printStackTrace();

                            }

                            // If reading fails, text is still null here, and that null reaches the
                            // caller's callback as the result.
                            return text;
                        }

                        @Override
                        public TypedOutput toBody(Object object) {
                            return null;
                        }

                    })
                    .setEndpoint(BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();
        }

        // See if we've already created one of these clients

        T client = (T) mClients.get("string " + className.getCanonicalName());
        if (client == null) {
            // No client found, so create one.
            client = mStringRestAdapter.create(className);
            mClients.put("string " + className.getCanonicalName(), client);
        }

        return client;
    }

    /**
     * Replaces only the default adapter used by the two-argument getClient; it must be called
     * before that method first serves an interface, since proxies created earlier stay cached.
     */
    public void setRestAdapter(RestAdapter restAdapter) {
        mRestAdapter = restAdapter;
    }

}
