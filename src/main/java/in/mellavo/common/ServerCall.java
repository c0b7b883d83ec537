package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import i.b.b.t;
import i.b.b.v.l_2;
import i.b.b.v.m_2;

import in.mellavo.GameSpecificHandler;

import java.util.HashMap;
import java.util.Map;

public class ServerCall {
    private static Context context;
    public ResponseListener listener = null;

    private String url = null;

    public static abstract class ResponseListener{
        abstract void onSuccess(String resp);
        abstract void onError(t error);
    }
    public ServerCall(String url){
        this.url = url;
    }

    public static void setContext(Context context){
        ServerCall.context = context;
    }

    public void onError(t error){
        if(listener != null){
            listener.onError(error);
        }
    }

    public void onSuccess(String response){
        if(listener!=null){
            listener.onSuccess(response);
        }
        else {
            GameSpecificHandler.handleServerResponse(response);
        }
    }

    public void sendRequest(final String controller, final String action, final HashMap<String, String> params) {
        try {
            l_2 stringRequest = new l_2(1, url,
                    new i.b.b.o.b<String>() {
                        @Override
                        public void a(String response) {
                            Log.i("Crossword 2.0", "Controller:" + controller + ";Action:" + action + " success response" + response);
                            onSuccess(response);
                        }
                    }, new i.b.b.o.a() {
                @Override
                public void a(t error) {
                    Log.i("Crossword 2.0", "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());
                    onError(error);
                }
            }) {
                @Override
                public Map<String, String> n() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> p() {
                    return params;
                }
            };
            m_2.a(context).a(stringRequest);
        }
        catch (Exception e){
            Analytics.logException(e);
        }
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }
}
