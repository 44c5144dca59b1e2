package com.microsoft.xbox.smartglass.internal;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 *    <para>
 *        A class to perform HTTP requests. Handles HTTP GET and POST.The HttpClient
 *        class needs to be initialized with a URL and the type (GET/POST). Request 
 *        body and headers can be added using the corresponding method. Finally, the 
 *        <c>execute</c>. method can be invoked to send the HTTP request to the server.
 *    </para>
 */
public class HttpClient
{
    /**
     * These pool limits apply to the one static client shared by all instances. 16 per route out
     * of 32 in total means two hosts can fill the whole pool.
     */
    private static final int MaxConnectionCount = 32;
    private static final int ConnectionPerRoute = 16;
    private static final int HttpSocketBufferSize = 4096;

      // Request Method (GET, POST)
    private HttpUriRequest _url;

    /**
     * Static, so the params and client are built once and shared by every HttpClient object. Only
     * _url and _response belong to each instance.
     */
    private static HttpParams _params;
    private static DefaultHttpClient _client;

    private HttpResponse _response;

    /**
     * <para>
     *      Creates the HttpClient instance used to make the HTTP request based on a
     *      URL, HTTP request method type and the timeout interval which is applied 
     *      on all HTTP requests.
     *  </para>
     * <param name="urlAddress"><c>String</c> Destination URL for the HTTP request
     * <param name="method"><c>String</c> HTTP method (GET/POST)
     * <param name="timeoutInMilliseconds"><c>Int</c> HTTP request timeout interval in milliseconds
     * <returns><c>String</c>, null for success, error message on failure
     */
    public String initializeClient(String urlAddress, String method, int timeoutInMilliseconds)    
    {
        // Errors are returned as text instead of thrown. Null means success.
        String errorMsg = null;
        
        try
        {
              // Create HttpGet or HttpPost object and save to _url
            if (method.equalsIgnoreCase("GET"))            
                _url = new HttpGet(urlAddress);     
            else if (method.equalsIgnoreCase("POST"))            
                _url = new HttpPost(urlAddress);
            else               
                errorMsg = "HTTP request method not supported.";

            // The shared client is built only by the first call that finds it missing. The timeout
            // passed by later calls is ignored, so the first caller's timeout applies to every
            // request.
            if (_params == null || _client == null)
                HttpClient.initializeParams(timeoutInMilliseconds);

        }
        catch (Exception ex)
        {
             // For example, a malformed URL rejected by the HttpGet or HttpPost constructor ends
             // up here as text.
             errorMsg = ex.toString();
        }

        return errorMsg;
    }

    /**
     * Fills in the shared params before the client is created. DefaultHttpClient takes its params
     * at construction.
     */
    private static void initializeParams(int timeoutInMilliseconds)
    {
        _params = new BasicHttpParams();
        HttpProtocolParams.setVersion(_params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(_params, "UTF-8");
        // With Expect: 100-continue off, a POST body is sent right away instead of waiting for the
        // server's 100 response.
        HttpProtocolParams.setUseExpectContinue(_params, false);
        HttpClientParams.setRedirecting(_params, true);

        // Set connection and socket timeouts are set to the timeoutInMilliseconds
        HttpConnectionParams.setConnectionTimeout(_params, timeoutInMilliseconds);
        // The same value limits both connecting and each wait for incoming data. With 5000, a
        // request may take up to 5 s to connect, then up to 5 s between reads.
        HttpConnectionParams.setSoTimeout(_params, timeoutInMilliseconds);

        // Set Socket buffer size
        HttpConnectionParams.setSocketBufferSize(_params, HttpSocketBufferSize);

        // Set max connections per route / total connections
        ConnManagerParams.setMaxConnectionsPerRoute(_params, new ConnPerRouteBean(ConnectionPerRoute));
        ConnManagerParams.setMaxTotalConnections(_params, MaxConnectionCount);

        // A pooled, thread-safe connection manager reads the limits above; "http" on port 80 as
        // the default registry has it.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        _client = new DefaultHttpClient(new ThreadSafeClientConnManager(_params, schemeRegistry), _params);

        // Configure SSLSocketFactory to verify host names against the certificate
        final SSLSocketFactory sslSocketFac = SSLSocketFactory.getSocketFactory();
        sslSocketFac.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        // Registering "https" on port 443 replaces the default scheme, so HTTPS connections use
        // the hostname verifier set above.
        if (_client.getConnectionManager() != null)
        _client.getConnectionManager().getSchemeRegistry().register(
                 new Scheme("https", sslSocketFac, 443)
             );
    }

    /** 
     * <para>
     *       If the HttpRequest used for the request is HttpPost, set the HTTP request body.
     *  </para>
     * <param name="body"><c>String</c> Content to add to the body of the request
     * <returns><c>String</c>, null for success, error message on failure
     */
    public String setRequestBody(String body)    
    {
        String errorMsg = null;
        // A body is only accepted on POST. A GET request is left unchanged and gets an error
        // string.
        if (_url instanceof HttpPost)
        {            
            HttpPost post = (HttpPost)_url;
            try
            {
                StringEntity bodyEntity = new StringEntity(body, "UTF-8");                
                post.setEntity(bodyEntity);
            }
            catch (Exception ex)
            {
                errorMsg = ex.toString();
            }
        }
        else
            errorMsg = "Set body is only supported for HTTP POST requests";

       return errorMsg;
    }

    /**
     * <para>
     *       Adds a HTTP header to the request.
     *  </para>
     * <param name="headerName"><c>String</c> Name of header field to add
     * <param name="headerValue"><c>String</c> String containing header field value
     * <returns><c>String</c>, null for success, error message on failure
     */
    public String addRequestHeader(String headerName, String headerValue)
    {
        String errorMsg = null;
        try
        {
            // Set HTTP header
            _url.setHeader(new BasicHeader(headerName, headerValue));
        }
        catch (Exception ex)
        {
            errorMsg = ex.toString(); 
        }
        return errorMsg;
    }

    /**
     * <para>
     *      Executes the HTTP request by posting it to the destination URL.
     * </para>
     * <returns><c>String</c>, null for success, error message on failure
     */
    public String execute()
    {
        String errorMsg = null;
        try
        {
            // initializeClient must have succeeded first. Timeouts and connection failures come
            // back as error text, and the earlier _response stays in place.
            _response = _client.execute(_url);
        }
        catch (Exception ex)
        {   
            errorMsg = ex.toString();
        }

        return errorMsg;
    }

    /**
     * <para>
     *       Cancels the HTTP request
     * </para>
     * <returns><c>String</c>, null for success, error message on failure
     */
    public String cancelRequest()
    {
        String errorMsg = null;
        try
        {
            // Aborting a request that is in progress makes execute fail, and execute then returns
            // the exception text.
            _url.abort();
        }
        catch (Exception ex)
        {
            errorMsg = ex.toString();
        }            

        return errorMsg;
    }

    /**
     * <para>
     *       Returns the Count of the response headers.
     * </para>
     * <returns><c>int</c>, 0 on failure.
     */
    public int getResponseHeaderCount()
    {
        // Returns 0 both when no response exists and when the response has no headers.
        int count = 0;

        try
        {
            if (_response != null)
            {
                // Get All Headers from the HttpResponse
                Header[] headers = _response.getAllHeaders();

                if (headers != null)
                {
                    count = headers.length;
                }
            }
        }
        catch (Exception ex)
        {
            // No Exception handling required. 
        }

        return count;
    }

    /** 
     * <para>
     *      Retrieves the HTTP response headers from the HTTP response
     * </para>
     * <param name="headerFields"><c>String[]</c> Collection of Header strings
     * <returns><c>String</c>, null for success, error message on failure
     */
    public String getResponseHeaderArray(String[] headerFields)
    {
        String errorMsg = null;
        try
        {
            if (_response != null)
            {
                // Get All Headers from the HttpResponse
                Header[] headers = _response.getAllHeaders();

                // The caller must size headerFields to at least getResponseHeaderCount(). A
                // smaller array throws, and the exception is returned as text. Each entry is
                // "Name:Value" with no space, e.g. "Content-Type:text/html".
                if (headers != null && headers.length != 0)
                {
                    int i = 0;
                    for (Header header : headers)
                    {
                        String headerFieldValue = header.getName() + ":" + header.getValue();
                        headerFields[i] = headerFieldValue;
                        i++;                           
                    }
                }
            }
        }
        catch (Exception ex)
        {
           errorMsg = ex.toString(); 
        }

        return errorMsg;
    }

    /** 
     * <para>
     *       Retrieves HTTP response status code from a HTTP Response
     * </para>
     * <returns><c>int</c>, Zero on failure
     */
    public int getStatusCode()
    {
        // Returns 0 until execute has stored a response.
        return ((_response != null) && (_response.getStatusLine() != null)) ? _response.getStatusLine().getStatusCode() : 0;
    }

    /** 
     * <para>
     *       Retrieves HTTP response body from a HTTP Response
     * </para>
     * <param name="responseBody"><c>string[]</c> Collection of string which represents response body
     */
    public String getResponseBody(String[] responseBody)
    {
        // Only responseBody[0] is written. With no response or no entity this returns null and
        // leaves the array untouched, the same as success.
        if (_response != null)
        {
            HttpEntity httpEntity = _response.getEntity();
            if (httpEntity != null)
            {
                try
                {
                    responseBody[0] = EntityUtils.toString(httpEntity);
                }
                catch(Exception ex)
                {
                    return ex.toString();
                }
            }
        }
        return null;
    }
}
