/*
 * Sends XSI requests over one shared OkHttp client and turns responses into what callers need: a
 * body Reader for GET, PUT and POST, a success flag for DELETE, and the Location header for the
 * room POST. prepareRequest builds each request with a basic Authorization header, an XML content
 * type, the user agent and, when given, a protocol version header. Non-2xx responses go to
 * handleHttpErrorCode, which reports 401 to the listener and throws; other exceptions during a
 * call are logged and yield null or false. Interceptors fitted in the constructor handle cookies
 * and redirects.
 */
package com.belrito.android.xsilibrary.http;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

/**
 * The class is responsible for the transport layer of the xsi requests. It uses OkHttp
 * with basic authentication, and digest authentication for configuration retrieval.
 *
 */
public class HttpRetriever {

    /**
     * Chooses which Request.Builder method prepareRequest calls; only POST and PUT get a body.
     */
    enum HttpMethod {

        GET, PUT, POST, DELETE

    }

    private static final MediaType MEDIA_TYPE_XML = MediaType.parse("application/xml; charset=UTF-8");

    protected static final int HTTP_SOCKET_TIMEOUT_SECONDS = 20;
    protected static final int HTTP_CONNECTION_TIMEOUT_SECONDS = 15;
    /**
     * Cap on follow-ups per call in RedirectInterceptor; the response after the third redirect is
     * returned even if it redirects again.
     */
    private static final int MAX_REDIRECTS = 3;

    private final OkHttpClient client;

    private String userAgent;
    private boolean allowAllHttpsCertificates;
    private XsiListener listener;
    /**
     * Kept so RedirectInterceptor can remove itself from the cloned client it uses for follow-up
     * calls.
     */
    private RedirectInterceptor mRedirectInterceptor;

    private final String TAG = getClass().getSimpleName();

    /**
     * Creates an instance of {@link HttpRetriever}
     *
     * @param _userAgent used in HTTP requests
     * @param _listener which receives notifications about unauthorized request
     */
    public HttpRetriever(String _userAgent, boolean _allowAllHttpsCertificates, XsiListener _listener) {
        userAgent = _userAgent;
        allowAllHttpsCertificates = _allowAllHttpsCertificates;
        listener = _listener;

        client = new OkHttpClient();
        // Connect waits up to 15 seconds; each single read or write may stall up to 20 seconds,
        // which does not bound the whole call.
        client.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(HTTP_SOCKET_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(HTTP_SOCKET_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        //Redirects are followed by RedirectInterceptor instead.
        client.setFollowRedirects(false);

        /// Cookie handling
        client.setCookieHandler(CookieHandler.getDefault());
        // One StoreCookiesIntercepter instance is handed to the adding interceptor and also
        // registered itself; application interceptors run in the order added, so cookie handling
        // wraps the redirect interceptor.
        StoreCookiesIntercepter storeCookiesIntercepter = new StoreCookiesIntercepter();
        mRedirectInterceptor = new RedirectInterceptor();
        client.interceptors().add(new AddCookiesIntercepter(storeCookiesIntercepter));
        client.interceptors().add(storeCookiesIntercepter);
        client.interceptors().add(mRedirectInterceptor);
    }

    /**
     * Adds an extra interceptor to the shared client unless it is already present; added after the
     * built-in ones, it runs inside them and affects every later call.
     */
    public void addHttpInterceptor(Interceptor httpInterceptor) {
        if (client != null && client.interceptors() != null && !client.interceptors().contains(httpInterceptor))
            client.interceptors().add(httpInterceptor);
    }

    public void removeHttpInterceptor(Interceptor httpInterceptor) {
        if (client != null && client.interceptors() != null && client.interceptors().contains(httpInterceptor))
            client.interceptors().remove(httpInterceptor);
    }

    /**
     * The returned Reader streams the still-open response body, so the caller must read and close
     * it; the result is null when executeRequest logged a non-XSI exception.
     */
    public Reader get(String strUrl, String username, String password, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        Log.d(TAG, strUrl);
        Request request = prepareRequest(HttpMethod.GET, strUrl, username, password, null, bwProtocolVersion);
        return executeRequest(request);
    }

    public Reader getConfigAsHttpEntity(String strUrl, String username, String password)
            throws HttpXsiException, XsiRequestException {
        // The digest authenticator is set on the shared client only around this one call and then
        // cleared; the basic Authorization header from prepareRequest is still sent, and the
        // protocol version header is left out.
        client.setAuthenticator(new DigestAuthenticator(username, password));
        Reader httpEntity = get(strUrl, username, password, null);
        client.setAuthenticator(null);
        return httpEntity;
    }


    public boolean delete(String strUrl, String username, String password, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        boolean isSuccess = false;
        Log.d(TAG, strUrl);
        Request request = prepareRequest(HttpMethod.DELETE, strUrl, username, password, null, bwProtocolVersion);

        try {
            Response response = client.newCall(request).execute();
            // A 2xx status means success; any other status goes to handleHttpErrorCode, which
            // throws for 401 and for XSI error bodies.
            if (!response.isSuccessful()) {
                handleHttpErrorCode(response);
            } else {
                isSuccess = true;
                // The body is not needed, so it is closed here to release the connection.
                response.body().close();
            }
        } catch (HttpXsiException xsiHttpException) {
            throw xsiHttpException;
        } catch (XsiRequestException xxe) {
            throw xxe;
        } catch (Exception e) {
            // Other failures, such as an IOException from a timeout, are logged and leave the
            // result false.
            Log.e(Log.getTagClient(getClass()), "", e);
        }

        return isSuccess;
    }

    public Reader put(String strUrl, String username, String password, String xml, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        Log.d(TAG, strUrl);
        Request request = prepareRequest(HttpMethod.PUT, strUrl, username, password, xml, bwProtocolVersion);
        return executeRequest(request);
    }

    public Reader post(String strUrl, String username, String password, String xml, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        Log.d(TAG, strUrl);
        Request request = prepareRequest(HttpMethod.POST, strUrl, username, password, xml, bwProtocolVersion);
        return executeRequest(request);
    }

    public String postUVSRoom(String strUrl, String username, String password, String xml, String bwProtocolVersion)
            throws HttpXsiException, XsiRequestException {

        Log.d(TAG, strUrl);
        Request request = prepareRequest(HttpMethod.POST, strUrl, username, password, xml, bwProtocolVersion);

        // Returns the Location header of a successful response, or null when it has none or the
        // call failed with a logged exception.
        return handleUVSPostRequest(request);
    }

    /**
     * header() replaces any earlier value of the same name, so each of these headers appears once;
     * Content-type is sent on GET and DELETE too, where there is no body.
     */
    private Request prepareRequest(HttpMethod method, String strUrl, String username, String password, String xml, String bwProtocolVersion) {

        String credentials = Credentials.basic(username, password);

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder
                .url(strUrl)
                .header("Authorization", credentials)
                .header("Content-type", "application/xml; charset=UTF-8")
                .header("User-Agent", userAgent);

        if (bwProtocolVersion != null) {
            requestBuilder.header("X-BroadWorks-Protocol-Version", bwProtocolVersion);
        }

        if (HttpMethod.GET == method) {
            requestBuilder.get();
        } else if (HttpMethod.DELETE == method) {
            requestBuilder.delete();
        } else if (HttpMethod.POST == method) {
            String requestBody = xml;
            // A null xml becomes an empty body, so POST and PUT always carry one.
            if (xml == null) {
                requestBody = "";
            }
            requestBuilder.post(RequestBody.create(MEDIA_TYPE_XML, requestBody));
        } else if (HttpMethod.PUT == method) {
            String requestBody = xml;
            if (xml == null) {
                requestBody = "";
            }
            requestBuilder.put(RequestBody.create(MEDIA_TYPE_XML, requestBody));
        }

        return requestBuilder.build();
    }

    private Reader executeRequest(Request request) throws HttpXsiException, XsiRequestException {
        Reader xsi = null;
        try {
            com.squareup.okhttp.Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                handleHttpErrorCode(response);
            } else {
                // The body is left open for the caller; charStream decodes it with the charset
                // from the response Content-Type, or UTF-8 when none is given.
                xsi = response.body().charStream();
            }
        } catch (HttpXsiException xsiHttpException) {
            throw xsiHttpException;
        } catch (XsiRequestException xxe) {
            throw xxe;
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return xsi;
    }

    private String handleUVSPostRequest(Request request) throws HttpXsiException, XsiRequestException {
        String location = null;
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                handleHttpErrorCode(response);
            } else {
                location = response.header("Location");
                response.body().close();
            }
        } catch (HttpXsiException xsiHttpException) {
            throw xsiHttpException;
        } catch (XsiRequestException xxe) {
            throw xxe;
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
        return location;
    }

    /**
     * Process response to see if it is standard xsi response or it represents an http error.
     *
     * @param response
     * @throws HttpXsiException
     * @throws XsiRequestException
     */
    private void handleHttpErrorCode(Response response) throws HttpXsiException, XsiRequestException {

        // The body is read and closed first, so the connection is released even when the 401
        // branch throws right after.
        String responseString = getResponseAsStringAndClose(response);
        int code = response.code();
        String message = response.message();

        Log.e(TAG, code + " " + message);

        if (HttpURLConnection.HTTP_UNAUTHORIZED == code) {
            // The listener is told before the exception leaves, once per 401 response.
            reportUnauthorized();
            throw new UnauthorizedXsiException();
        }

        try {
            // If reading the body failed, responseString is null and getBytes throws; the generic
            // catch below turns that into an HttpXsiException with the status code.
            Reader responseReader = new InputStreamReader(new ByteArrayInputStream(responseString.getBytes()));

            //Here if everything goes OK then there are no unhandled errors in the response
            //The XsiRequestException is thrown when smth is wrong with the response.
            XsiParser xsiParser = new XsiParser();
            xsiParser.checkXsiResponse(responseReader);
        } catch (XsiRequestException xsiException) {
            throw xsiException;
        } catch (Exception e) {
            //Ignoring this exception it is not the one we are looking for here
            throw new HttpXsiException(code, response.message());
        }

    }


    /**
     * Read the response body to a String and close it.
     *
     * @param response
     * @return the response body as String, or null if reading failed
     */
    private String getResponseAsStringAndClose(Response response) {

        Reader reader = null;
        String result = null;

        try {
            reader = response.body().charStream();

            // Copies the body in 1024-char chunks until read returns -1 at end of stream.
            char[] buf = new char[1024];

            StringBuilder out = new StringBuilder();

            int n;
            while ((n = reader.read(buf, 0, buf.length)) > 0) {
                out.append(buf, 0, n);
            }

            result = out.toString();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // The body is closed again after the reader, so it is released even when charStream
            // itself threw and reader stayed null.
            try {
                response.body().close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Report unauthorized if listener is set.
     */
    private synchronized void reportUnauthorized() {
        // The method is synchronized, so callbacks from calls on different threads reach the
        // listener one at a time.
        if (listener != null) {
            listener.onAuthenticationFailed();
        }

    }

    /**
     * HttpUrl.parse returns null for malformed text and for schemes other than http and https, so
     * only such URLs pass.
     */
    public static boolean isValidURL(String url) {
        HttpUrl parsedUrl = HttpUrl.parse(url);
        return parsedUrl != null;
    }

    /**
     * Follows redirects itself, since OkHttp's own redirect following is turned off in the
     * constructor.
     */
    private class RedirectInterceptor implements Interceptor {
        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            int maxredirects = MAX_REDIRECTS;
            
            // A redirect without a Location header goes back to the caller as it is.
            while (response.isRedirect() && response.header("Location") != null && maxredirects-- > 0) {
                // maxredirects-- runs only after both other tests pass, so it counts followed
                // redirects: 3, 2 and 1 pass, and 0 stops the loop after the third follow-up.
                HttpUrl previousUrl = request.httpUrl();
                // A relative Location is taken against the current url.
                Request.Builder redirectBuilder = request.newBuilder().url(previousUrl.resolve(response.header("Location")));
                // newBuilder keeps the method, body and headers, so a redirected POST is sent
                // again as a POST with the same XML and, unless removed below, the same
                // credentials.
                Request redirected = redirectBuilder.build();
                if (!keepsCredentials(previousUrl, redirected.httpUrl())) {
                    redirected = redirectBuilder.removeHeader("Authorization").build();
                }
                request = redirected;
                // The fresh call goes through a copy of the client without this interceptor.
                // Otherwise that call would run this loop again and nest redirects. The shared
                // client's list stays as it is for other calls running at the same time.
                OkHttpClient redirectClient = client.clone();
                redirectClient.interceptors().remove(mRedirectInterceptor);
                // The previous response is closed before the next call so its connection can be
                // reused.
                response.body().close();
                response = redirectClient.newCall(request).execute();
            }
            return response;
        }

        private boolean keepsCredentials(HttpUrl from, HttpUrl to) {
            if (from == null || to == null || !from.host().equalsIgnoreCase(to.host())) {
                return false;
            }
            if (from.isHttps()) {
                return to.isHttps() && from.port() == to.port();
            }
            return to.isHttps() || from.port() == to.port();
        }
    }
    


}
