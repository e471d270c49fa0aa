/*
 * Holds endpoint URLs, each made by appending a path to MAIN, which comes from the
 * datausage.server system property or the built-in default.
 */
package mn.slide.datausage.connection;

public class HttpsUrl {

    // The system property datausage.server points the app at another server, such as the stand-in in stubs/.
    public static final String MAIN = System.getProperty("datausage.server", "https://www.carrier.example/mobile.php/data/");



    /**
     * MAIN is computed once, when the class initializes, so the property must be set before then;
     * concatenation adds no separator, so a base given that way must end with a slash.
     */
    public static final String URL_GET_LOGIN = MAIN + "login/";

    /**
     * Constants ending in a slash expect values appended after them, while register and
     * getAppVersionAndroid are complete URLs as they stand.
     */
    public static final String URL_GET_SIGNUP = MAIN + "register";



    public static final String URL_GET_NOTIFICATION = MAIN + "getNotification/";

    public static final String URL_GET_DATA_TYPES = MAIN + "getDataTypes/";

    public static final String URL_GET_DATA = MAIN + "getData/";

    public static final String URL_GET_BUY_DATA = MAIN + "setData/";

    public static final String URL_GET_MY_UNITEL = MAIN + "getMyUnitel/";

    public static final String URL_GET_DATA_HISTORY = MAIN + "getHistory/";

    public static final String URL_GET_DATA_FORECAST = MAIN + "getForecast/";

    public static final String URL_GET_DATA_SPECIAL = MAIN + "getDataSpecial/";

    public static final String URL_GET_APP_VERSION = MAIN + "getAppVersionAndroid";


    public static final String GET_SIGNUP_ACTIVE = MAIN + "activate/";


    public static final String TEST = "http://192.168.1.125:9001/upload";

}
