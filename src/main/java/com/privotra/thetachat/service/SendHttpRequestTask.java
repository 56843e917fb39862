/*
 * Uses the same call, getObject and onPostExecute arrangement as CallService, but doInBackground
 * only logs its argument and returns null. onPostExecute therefore builds a JSONObject whose
 * result is CONNECT_SERVER_FAIL and either passes it with the command string to the JsonCallback
 * or, when getObject set notAsync, stores it in json and calls notifyAll. getObject starts the
 * task and waits on the task's monitor until json is no longer null.
 */
package com.privotra.thetachat.service;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Task with the same result handling as CallService; its
 *              background step sends no request, so the handler always gets
 *              the connection failure result.
 */
public class SendHttpRequestTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = SendHttpRequestTask.class.getSimpleName();

    /**
     * Fills a String.format template, e.g. get("%s/list", "x") gives "x/list"; a template with
     * more specifiers than values throws MissingFormatArgumentException.
     */
    public static String get(String svcName, String... params) {
        return String.format(svcName, params);
    }

    /**
     * Same names and values as CallServicePOST.Error; CONNECT_SERVER_FAIL is the only code this
     * class produces.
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
         * Key under which onPostExecute stores the failure code.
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
     * Stays null until onPostExecute runs; getObject's loop treats null as not finished.
     */
    private JSONObject json;
    /**
     * Set by getObject; makes onPostExecute call notifyAll instead of mHandler.
     */
    private boolean notAsync = false;

    /** The handler gets the result tagged with the given command. */
    public SendHttpRequestTask(String cmd, JsonCallback handler) {
        mHandler = handler;
        mCmd = cmd;
    }

    /** Starts the task for the given URL in the background. */
    public static void call(String cmd, JsonCallback handler, String args) {
        // A new task is built for each call because an AsyncTask instance can be executed only
        // once.
        new SendHttpRequestTask(cmd, handler).execute(args);
    }

    /**
     * Blocks until onPostExecute has set json and returns it, or null if interrupted. The caller
     * must not be the main thread, where onPostExecute is delivered.
     */
    public JSONObject getObject(String cmd, String args) {
        this.notAsync = true;
        JSONObject result = null;
        synchronized (this) {
            execute(args);
            try {
                // The loop lets a wakeup that did not come from notifyAll go back to waiting;
                // holding the monitor from execute until wait, with onPostExecute synchronized,
                // keeps the notify from firing first.
                while (this.json == null) {
                    this.wait();
                }
                result = this.json;
            } catch (InterruptedException e) {
            }
        }
        return result;
    }

    /**
     * Only takes effect if set before onPostExecute runs.
     */
    public void setContext(JsonCallback context) {
        this.mHandler = context;
    }

    /** Only logs the URL; no request is made and the result is always null. */
    @Override
    protected String doInBackground(String... args) {
        // Only args[0] is read, and it is logged; no request is sent.
        String Url = args[0];
        try {
            Log.i(TAG, "Send Url " + Url);
        } catch (Exception e) {
            Log.e(TAG, "Error when call " + Url, e);
        }
        // The null result sends onPostExecute to its CONNECT_SERVER_FAIL branch.
        return null;
    }

    /**
     * Runs on the main thread and is synchronized so that notifyAll holds the monitor getObject
     * waits on.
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
            // Builds {"result": "Cannot Connect To Server"}; once set, json is non-null, so
            // getObject's loop ends after notifyAll.
            this.json = new JSONObject();
            try {
                this.json.put(JsonCallback.RESULT, Error.CONNECT_SERVER_FAIL);
                if (this.notAsync) {
                    this.notifyAll();
                } else {
                    mHandler.handleData(mCmd, this.json);
                }

            } catch (JSONException e) {
                // Only the stack trace is printed; the handler is not called and json keeps the
                // empty object.
                e.printStackTrace();
            }

        }
    }

}
