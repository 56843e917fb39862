/*
 * Sends an HTTP GET for a URL on an AsyncTask worker thread and hands the reply, parsed as a
 * JSONObject, to a JsonCallback together with a command string. call() is the asynchronous path,
 * where the handler is invoked from onPostExecute. getObject() is the blocking path: it sets
 * notAsync, starts the task and waits on the task's monitor until onPostExecute stores the result
 * in json and calls notifyAll. A null body from a failed request becomes an object whose result is
 * CONNECT_SERVER_FAIL.
 */
package com.privotra.thetachat.service;

import android.os.AsyncTask;
import android.util.Log;

import com.privotra.thetachat.service.httpclient.HttpUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Sending a HTTP GET request to the services and receive HTTP
 *              response as JSON.
 */
public class CallService extends AsyncTask<String, Integer, String> {
    private static final String TAG = CallService.class.getSimpleName();

    /**
     * Fills a String.format template with the given values, e.g. get("user/%s/%s", "a", "b") gives
     * "user/a/b", which can then be passed as the URL.
     */
    public static String get(String svcName, String... params) {
        return String.format(svcName, params);
    }

    /**
     * String codes for comparing with the result field of a reply; CONNECT_SERVER_FAIL is the only
     * one this class writes itself. P_NO_USEID and EMPTY_USERID hold the same string, so either
     * matches the same reply.
     */
    public static class Error {
        public static final String ERROR = "Error";
        public static final String SUCCESS = "success";
        public static final String P_NO_RECORD = "p:no-record";
        public static final String P_INVALID = "p:invalid";
        public static final String P_WRONG_PASSWORD = "p:wrong-password";
        public static final String P_REQ_NOT_EXIST = "p-req:not-exist";
        public static final String P_EXISTED = "p:existed";
        public static final String P_NO_USEID = "p:no-userid";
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
        public static final String NO_USER = "no-user";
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
        public static final String INVALID_USERID = "p:invalid-userid";
        public static final String INVALID_JID = "p:invalid-jid";
        public static final String EMPTY_JID = "p:no-jid";
        public static final String EMPTY_USERID = "p:no-userid";
        public static final String INVALID_INVITE_CODE = "p:invalid-invitecode";
        public static final String C_CONTACT_EXISTS = "c:contact-exists";
        public static final String U_INVALID_USERINFO = "u:invalid-userinfo";
        public static final String REQUEST_NOT_FOUND = "404";
        public static final String USERID_OR_USERNAME_EXISTS = "s:userid-username-exists";
        public static final String USERNAME_IS_INVALID = "u:invalid";
        public static final String INTERNAL_SERVER_ERROR = "405";
        public static final String AMAZON_SERVICE_EXCEPTION = "amazon-service-exception";
        public static final String AMAZON_CLIENT_EXCEPTION = "amazon-client-exception";
        public static final String PRESENCE_NO_RECORD = "pr:no-record";
        public static final String SERVER_ERROR = "s:server-error";
        public static final String SIZE_LIMIT = "size-limit";
    }

    /** Receives the parsed JSON result of a request. */
    public interface JsonCallback {
        /**
         * Key under which this class stores its failure code in the object passed to handleData.
         */
        public static final String RESULT = "result";

        /** Handle json result from server */
        void handleData(String cmd, JSONObject data) throws JSONException;
    }

    JsonCallback mHandler;
    /**
     * Passed back unchanged as the first argument of handleData, so one handler can tell its
     * requests apart.
     */
    String mCmd = null;
    /**
     * Set by onPostExecute and read by getObject after it wakes; it is not assigned when the body
     * fails to parse.
     */
    private JSONObject json;
    /**
     * Set only by getObject; when true, onPostExecute wakes the waiting caller instead of calling
     * mHandler.
     */
    private boolean notAsync = false;

    /** The handler gets the result tagged with the given command. */
    public CallService(String cmd, JsonCallback handler) {
        mHandler = handler;
        mCmd = cmd;
    }

    /** Starts the request for the given URL in the background. */
    public static void call(String cmd, JsonCallback handler, String args) {
        // A new task is built for each call because an AsyncTask instance can be executed only
        // once.
        new CallService(cmd, handler).execute(args);
    }

    /**
     * Returns the parsed reply, the CONNECT_SERVER_FAIL object, or null if the body is not JSON or
     * the wait is interrupted. The caller must not be the main thread, since onPostExecute is
     * delivered there and could not run while this thread waits.
     */
    public JSONObject getObject(String cmd, String args) {
        this.notAsync = true;
        JSONObject result = null;
        try {
            // The monitor is held from execute until wait releases it, and onPostExecute is
            // synchronized, so its notifyAll cannot run before this thread is waiting.
            synchronized (this) {
                execute(args);
                this.wait();
                result = this.json;
            }
        } catch (InterruptedException e) {
        }
        return result;
    }

    /**
     * Only takes effect if set before onPostExecute runs.
     */
    public void setContext(JsonCallback context) {
        this.mHandler = context;
    }

    /** Requests the URL and returns the response body, or null on failure. */
    @Override
    protected String doInBackground(String... args) {
        String Url = args[0];
        try {
            Log.i(TAG, "Send Url " + Url);

            return HttpUtils.request(Url);
        } catch (IOException e) {
            Log.e(TAG, "Error when call " + Url + ": " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error when call " + Url, e);
        }
        // Any caught exception ends here; onPostExecute turns the null into a CONNECT_SERVER_FAIL
        // result.
        return null;
    }

    /**
     * Runs on the main thread after doInBackground; synchronized so that notifyAll holds the
     * monitor getObject waits on.
     */
    @Override
    protected synchronized void onPostExecute(String result) {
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
                // A JSONException thrown by handleData also lands here and is logged as a parse
                // failure; the handler is not called again.
                Log.e(TAG, "Cannot parse Json " + result);
                if (this.notAsync) {
                    this.notifyAll();
                }
            }

        } else {
            // A null body becomes {"result": "Cannot Connect To Server"}, so the handler or
            // getObject receives an object rather than null.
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
