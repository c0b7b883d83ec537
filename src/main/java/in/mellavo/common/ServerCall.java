/*
 * Sends form-encoded POST requests through a Volley queue shared by all instances. Each response
 * goes to the attached ResponseListener or, when none is set, to
 * GameSpecificHandler.handleServerResponse. setContext must be called before the first
 * sendRequest, because the shared queue is built lazily from that context. Each instance posts to
 * the URL given to its constructor.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.mellavo.GameSpecificHandler;

import java.util.HashMap;
import java.util.Map;

public class ServerCall {
    private static Context context;
    private static RequestQueue requestQueue;
    public ResponseListener listener = null;

    private String url = null;

    /**
     * The abstract methods are package-private, so listeners can only be written inside this
     * package.
     */
    public static abstract class ResponseListener{
        abstract void onSuccess(String resp);
        abstract void onError(VolleyError error);
    }
    public ServerCall(String url){
        this.url = url;
    }

    public static void setContext(Context context){
        ServerCall.context = context;
    }

    /**
     * Errors go only to a listener; without one, they appear only in the log line in sendRequest.
     */
    public void onError(VolleyError error){
        if(listener != null){
            listener.onError(error);
        }
    }

    /**
     * Unlike errors, a success without a listener falls back to the shared handler.
     */
    public void onSuccess(String response){
        if(listener!=null){
            listener.onSuccess(response);
        }
        else {
            GameSpecificHandler.handleServerResponse(response);
        }
    }

    /**
     * controller and action only label the log lines. params becomes the form body, which matches
     * the Content-Type header set below.
     */
    public void sendRequest(final String controller, final String action, final HashMap<String, String> params) {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Crossword 2.0", "Controller:" + controller + ";Action:" + action + " success response" + response);
                            onSuccess(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("Crossword 2.0", "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());
                    onError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            // The lock ensures that concurrent first calls create only one queue.
            synchronized (ServerCall.class) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
            }
            // Volley delivers the callbacks on its delivery thread, which by default is the main
            // thread.
            requestQueue.add(stringRequest);
        }
        catch (Exception e){
            // An exception while building or queuing the request is reported to Crashlytics, and
            // no callback fires.
            Analytics.logException(e);
        }
    }

    /**
     * onSuccess and onError read the field when the response arrives, so replacing the listener
     * also affects requests still in flight.
     */
    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }
}
