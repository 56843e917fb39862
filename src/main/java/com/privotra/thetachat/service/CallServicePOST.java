/*
 * Sends a URL with HTTP POST through HttpUtils.requestPOST and delivers the reply, parsed as a
 * JSONObject, to a JsonCallback along with the command string. call() runs the request on an
 * AsyncTask worker thread and the handler gets the result from onPostExecute. getObject() instead
 * runs doInBackground and onPostExecute directly on the calling thread and returns the object left
 * in json. A null body becomes a result of CONNECT_SERVER_FAIL and a body that is not JSON becomes
 * METHOD_NOT_ALLOW.
 */
package com.privotra.thetachat.service;

import android.os.AsyncTask;
import android.util.Log;

import com.privotra.thetachat.service.httpclient.HttpUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Sending a HTTP POST request to the services and receive HTTP
 *              response as JSON.
 */
public class CallServicePOST extends AsyncTask<String, Integer, String> {
    private static final String TAG = CallServicePOST.class.getSimpleName();

    /**
     * Fills a String.format template, e.g. get("%s/send", "chat") gives "chat/send".
     */
    public static String get(String svcName, String... params) {
        return String.format(svcName, params);
    }

    /**
     * A subset of the codes in CallService.Error; this class itself writes only
     * CONNECT_SERVER_FAIL and METHOD_NOT_ALLOW under the result key.
     */
    public static class Error {
        public static final String ERROR = "Error";
        public static final String SUCCESS = "success";
        public static final String P_NO_RECORD = "p:no-record";
        public static final String P_INVALID = "p:invalid";
        public static final String P_WRONG_PASSWORD = "p:wrong-password";
        public static final String P_REQ_NOT_EXIST = "p-req:not-exist";
        public static final String P_EXISTED = "p:existed";
        public static final String P_NOT_EXIST = "p:not-exist";
        public static final String NEW_INVALID = "new:invalid";
        public static final String NEW_EXISTED = "new:existed";
        public static final String REQ_NOT_ATTACH = "req:not-attach";
        public static final String REQ_NOT_CHANGE = "req:not-change";
        public static final String PASS_WRONG = "pass:wrong";
        public static final String PASS_NOT_CREATED = "pass:not-created";
        public static final String PASS_CREATED = "pass:created";
        public static final String CONNECT_SERVER_FAIL = "Cannot Connect To Server";
        public static final String METHOD_NOT_ALLOW = "Method Not Allow";
        public static final String REQ_INVALID = "req:invalid";
        public static final String REQ_NOT_EXIST = "req:not-exist";
        public static final String NEWVC_INVALID = "newvc:invalid";
        public static final String REGVC_INVALID = "regvc:invalid";
        public static final String DVC_INVALID = "dvc:invalid";
        public static final String PASS_NOT_CREATE = "pass:not-create";
        public static final String REG_INVALID = "reg:invalid";
        public static final String REG_NOT_EXIST = "reg:not-exist";
        public static final String REG_EXISTED = "reg:existed";
        public static final String VC_EXPIRED = "vc:expired";
        public static final String VC_VERIFIED = "vc:verified";
        public static final String VC_NOT_MATCH = "vc:not-match";
        public static final String VC_INVALID = "vc:invalid";
        public static final String PASS_NOT_MATCH = "pass:not-match";
        public static final String TOKEN_NOT_EXIST = "token:not-exist";
        public static final String TOKEN_INVALID = "token:invalid";
        public static final String TOKEN_WRONG = "token:wrong";
        public static final String REQUEST_NOT_FOUND = "404";
        public static final String USERNAME_IS_INVALID = "u:invalid";
        public static final String INTERNAL_SERVER_ERROR = "405";
        public static final String AMAZON_SERVICE_EXCEPTION = "amazon-service-exception";
        public static final String AMAZON_CLIENT_EXCEPTION = "amazon-client-exception";
        public static final String PRESENCE_NO_RECORD = "pr:no-record";
        public static final String SIZE_LIMIT = "size-limit";
    }

    /** Receives the parsed JSON result of a request. */
    public interface JsonCallback {
        /**
         * Key under which this class stores CONNECT_SERVER_FAIL or METHOD_NOT_ALLOW.
         */
        public static final String RESULT = "result";

        /** Handle json result from server */
        void handleData(String cmd, JSONObject data) throws JSONException;
    }

    JsonCallback mHandler;
    /**
     * Passed back unchanged as the first argument of handleData.
     */
    String mCmd = null;
    /**
     * Holds the outcome of the last onPostExecute; each of its branches assigns it, so getObject
     * never returns null.
     */
    private JSONObject json;
    /**
     * Set by getObject; makes onPostExecute skip mHandler and only call notifyAll.
     */
    private boolean notAsync = false;

    /** The handler gets the result tagged with the given command. */
    public CallServicePOST(String cmd, JsonCallback handler) {
        mHandler = handler;
        mCmd = cmd;
    }

    /** Starts the request for the given URL in the background. */
    public static void call(String cmd, JsonCallback handler, String args) {
        // A new task is built for each call because an AsyncTask instance can be executed only
        // once.
        new CallServicePOST(cmd, handler).execute(args);
    }

    /**
     * Blocking variant that never calls execute: the request and the result handling both run on
     * the calling thread, and the result is the parsed reply or an object holding a failure code.
     */
    public JSONObject getObject(String cmd, String args) {
        this.notAsync = true;
        JSONObject result = null;
        // onPostExecute calls notifyAll in this mode, which throws IllegalMonitorStateException
        // unless the monitor is held; no thread is waiting, so holding it only meets that rule.
        synchronized (this) {
            // Runs the request on the calling thread, which must not be the main thread.
            onPostExecute(doInBackground(args));
            result = this.json;
        }
        return result;
    }

    /**
     * Only takes effect if set before onPostExecute runs.
     */
    public void setContext(JsonCallback context) {
        this.mHandler = context;
    }

    /** Posts to the URL and returns the response body, or null on failure. */
    @Override
    protected String doInBackground(String... args) {
        String Url = args[0];
        try {
            Log.i(TAG, "Send Url " + Url);
            // Any caught exception is logged and falls through to the null return, which
            // onPostExecute reports as CONNECT_SERVER_FAIL.
            return HttpUtils.requestPOST(Url);
        } catch (IOException e) {
            Log.e(TAG, "Error when call " + Url + ": " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error when call " + Url, e);
        }
        return null;
    }

    /**
     * Not synchronized: in the asynchronous path it never calls notifyAll, and in the blocking
     * path getObject already holds the monitor.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            try {
                Log.i("onPostExecute", result + "/" + "notAsync is" + notAsync);
                this.json = new JSONObject(result);
                if (this.notAsync) {
                    this.notifyAll();
                } else {
                    mHandler.handleData(mCmd, this.json);
                }
            } catch (JSONException e) {
                // Reached for a body that is not JSON and also for a JSONException thrown by
                // handleData, in which case the handler is called a second time, now with
                // METHOD_NOT_ALLOW.
                Log.e(TAG, "Cannot parse Json " + result);
                this.json = new JSONObject();
                try {
                    this.json.put(JsonCallback.RESULT, Error.METHOD_NOT_ALLOW);
                    if (this.notAsync) {
                        this.notifyAll();

                    } else {
                        mHandler.handleData(mCmd, this.json);

                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        } else {
            // A null body means the request failed; the handler or getObject receives {"result":
            // "Cannot Connect To Server"}.
            this.json = new JSONObject();
            try {
                this.json.put(JsonCallback.RESULT, Error.CONNECT_SERVER_FAIL);
                if (this.notAsync) {
                    this.notifyAll();
                } else {
                    mHandler.handleData(mCmd, this.json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
