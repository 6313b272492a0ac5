/*
 * Sends HTTPS requests to a per-account host built from the stored munchkin id and turns the
 * replies into JSON. get, post and registerTestDevice each open a connection, apply the shared
 * headers from SdkUtils, and hand it to execute with a method code (1 plain-text POST, 2 form
 * POST, 3 GET). execute sets the timeouts, writes any body and reads the reply into a Response.
 * get and post then pass the body to parseJson, which accepts only replies whose success flag is
 * true and throws MktoException otherwise.
 */
package data;

import android.content.Context;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to perform api calls on the server.
 */

public final class ApiClient {

    /**
     * Used for the endpoint, header and preference lookups in registerTestDevice; the static
     * methods take their own Context instead.
     */
    public final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Posts the device name and token as a form; returns the server's JSON text, or null when the
     * call fails. A successful registration marks this device as a test device.
     */
    public String registerTestDevice(String deviceName, String token) {
        try {
            // URLEncoder form-encodes each value, so a device name of "My Phone" is sent as
            // name=My+Phone.
            String body = "name=" + URLEncoder.encode(deviceName, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
            // getEndpoint throws MktoException when no munchkin id is stored, and that ends the
            // call with null.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                    getEndpoint(context) + "/register/testdevice/").openConnection();
            SdkUtils.applyRequestHeaders(context, connection);
            // 2: POST with a form body
            String result = execute(connection, 2, body).body;
            // Only a reply whose success field is true records the test-device flag and name in
            // preferences. Reply text that is not JSON ends in the catch and gives null.
            if (new JSONObject(result).optBoolean("success")) {
                SdkUtils.storeBooleanPref(context, "mkto.testDevice", true);
                SdkUtils.storePref(context, "mkto.devicename", deviceName);
            }
            return result;
        } catch (Exception e) {
            return null;
        } catch (MktoException e) {
            return null;
        }
    }

    //method to get end point.... from preference....
    public static String getEndpoint(Context context)
            throws MktoException {
        // The id is read on every call, so a changed preference takes effect on the next request.
        String munchkinId = SdkUtils.loadStringPref(context, "mkto.munchkinid");
        if (!TextUtils.isEmpty(munchkinId)) {
            // The id becomes the first label of the host name, with no trailing slash, so callers
            // append paths that begin with a slash.
            return String.format(
                    "https://%s.mktomma.com", munchkinId);
        } else {
            throw new MktoException("Invalid munchkinId or endpoint");
        }
    }

    public static JSONObject get(String path, Context context) throws MktoException {
        if (!TextUtils.isEmpty(path)) {
            String requestUrl = getEndpoint(context) + path;
            HttpsURLConnection httpUrlConnection;
            try {
                URL url = new URL(requestUrl);
                httpUrlConnection = (HttpsURLConnection) url.openConnection();
            } catch (Exception e) {
                e.printStackTrace();
                httpUrlConnection = null;
            }
            Response response;
            try {
                SdkUtils.applyRequestHeaders(context, httpUrlConnection);
                // 3: GET request
                response = execute(httpUrlConnection, 3, null);
            } catch (IOException e) {
                throw new MktoException("IOException");
            }

            JSONObject res;
            // A 304 reply carries no body to parse, so a bare success object is returned in its
            // place, without any etag.
            if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // no updates, return
                res = new JSONObject();
                try {
                    res.put("success", true);
                } catch (JSONException e) {
                    throw new MktoException("Internal error occurred");
                }
                return res;
            }
            // parseJson throws unless the body has success set to true.
            res = parseJson(response.body);
            try {
                // When the reply has an ETag header, its value is copied into the result under the
                // key etag.
                String etag = httpUrlConnection.getHeaderField("ETag");
                if (etag != null) {
                    res.put("etag", etag);
                }

                return res;
            } catch (Exception e) {
                throw new MktoException("Internal error occurred");
            }
        } else {
            throw new MktoException("Invalid munchkinId or endpoint");
        }
    }

    //generic method to perform a action...
    public static Response execute(HttpURLConnection connection, int method, String payload)
            throws IOException {

        Response response = new Response();

        try {

            // Both timeouts come from the same SDK setting, so connecting and each read may each
            // wait up to that long.
            connection.setReadTimeout(Dorderia.getNetworkTimeout());
            connection.setConnectTimeout(Dorderia.getNetworkTimeout());

            connection.setRequestProperty("User-Agent", "DorderiaSDK 0.8.13");
            connection.setDoInput(true);

            // The method code picks the verb and content type. Code 0 throws, and any other
            // unlisted code leaves the connection's default verb in place.
            switch (method) {

                case 1:
                    // POST with a plain text body
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type", "text/plain; charset=utf-8");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    break;

                case 2:
                    // POST with a form body
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                            "Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    break;
                case 3:
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty(
                            "Content-Type", "application/json; charset=utf-8");
                    break;
                case 0:
                    // no request method given
                    throw new NullPointerException();
                default:
                    break;
            }

            // Only the two POST codes write a body, and an empty payload is skipped, so a GET
            // never opens the output stream.
            if ((method == 1 ||
                    method == 2) &&
                    !TextUtils.isEmpty(payload)) {

                BufferedOutputStream os = new BufferedOutputStream(
                        connection.getOutputStream());

                os.write(payload.getBytes());
                os.flush();
            }

            connection.connect();

            // The status is read before the body. For codes of 400 and above, getInputStream
            // throws IOException, which get and post turn into MktoException.
            response.statusCode = connection.getResponseCode();

            BufferedInputStream responseStream = new BufferedInputStream(
                    connection.getInputStream());

            StringBuilder resBody = new StringBuilder("");
            String line = null;
            // read response
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(responseStream));
            // readLine drops line breaks, so a multi-line reply is joined into one string; JSON
            // parsing is unaffected by this.
            while ((line = reader.readLine()) != null) {
                resBody.append(line);
            }
            reader.close();
            response.body = resBody.toString();

        } finally {
            // disconnect runs whether the request succeeded or threw, so the connection passed in
            // is released on every path.
            connection.disconnect();
        }
        return response;

    }

    //generic method to perform post request....
    public static JSONObject post(String path, String body, Context context)
            throws MktoException {

        // A missing body or path is rejected before any network work is done.
        if (TextUtils.isEmpty(body) ||
                TextUtils.isEmpty(path)) {
            throw new MktoException("Invalid munchkinId or endpoint");
        }

        String requestUrl = getEndpoint(context) + path;
        HttpsURLConnection httpUrlConnection;
        try {
            URL url = new URL(requestUrl);
            httpUrlConnection = (HttpsURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            httpUrlConnection = null;
        }
        Response response;
        try {
            SdkUtils.applyRequestHeaders(context, httpUrlConnection);
            // 1: POST with a plain text body
            response = execute(httpUrlConnection, 1, body);
        } catch (IOException e) {
            throw new MktoException("IOException");
        }

        // Unlike get, there is no special case for a 304 reply here; the body goes straight to
        // parseJson.
        return parseJson(response.body);
    }

    public static JSONObject parseJson(String str) throws MktoException {
        JSONObject res;
        try {
            res = new JSONObject(str);
            // optBoolean with false as its default means a missing success field counts as a
            // failure.
            if (res.optBoolean("success", false)) {
                return res;
            } else {
                //get error_message
                if (res.has("error_message")) {
                    // A failure reply with an error_message field raises MktoException built from
                    // that text; a reply without one raises a generic one.
                    String errorMessage = res.getString("error_message");
                    throw new MktoException(errorMessage);
                }
                throw new MktoException("unknown error");
            }
        } catch (JSONException e) {
            throw new MktoException("JSONException");
        } catch (Exception e) {
            throw new MktoException("Internal error occurred.");
        }
    }

    public static final class Response {
        /**
         * Defaults of an empty body and status 400 hold until execute sets both fields.
         */
        public String body = "";
        public int statusCode = HttpURLConnection.HTTP_BAD_REQUEST;

    }
}
