/*
 * Retrofit interface for the server's mobile endpoints: each method is a GET whose @Path arguments
 * are substituted into the URL. The result arrives asynchronously through the Callback as a
 * String, converted by whichever adapter built the proxy.
 */
package mn.slide.datausage.connection;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface ClientConnection {

    /**
     * Plain old login method.
     */
    @GET("/login_new/{username}/{password}")
    void login(@Path("username") String username, @Path("password") String password, Callback<String> callback);

    @GET("/getDataNew/{username}/{password}")
    void getMyUnitel(@Path("username") String username, @Path("password") String password, Callback<String> callback);

    @GET("/getForecast/{token}/{msisdn}")
    void getForeCast(@Path("token") String token, @Path("msisdn") String msisdn, Callback<String> callback);

    @GET("/getForecastNew/{token}/{msisdn}/{date}")
    void getForecastNew(@Path("token") String token, @Path("msisdn") String msisdn, @Path("date") String date, Callback<String> callback);

    /**
     * Shares the getForeCast name but takes no path values, and fetches a fixed XML file instead
     * of the forecast endpoint.
     */
    @GET("/uploads/carrier.xml")
    void getForeCast(Callback<String> callback);

    @GET("/getUsedData/{token}/{msisdn}")
    void getUsedData(@Path("token") String token, @Path("msisdn") String msisdn, Callback<String> callback);

    @GET("/getAppVersionAndroid")
    void getAppVersionAndroid( Callback<String> callback);

    /**
     * The int error type is placed into the path as its decimal text.
     */
    @GET("/sendErrorLog/{msisdn}/{errorType}")
    void sendError(@Path("msisdn") String msisdn, @Path("errorType") int errorType, Callback<String> callback);
}
