// Stand-in for the HTML5+ runtime's JSUtil: answers as scripts for the page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static String wrapJsVar(boolean value) {
        return String.valueOf(value);
    }

    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        webview.evalJS("callback(" + JSONObject.quote(callbackId) + ", " + status + ", " + message + ", " + keepCallback + ");");
    }
}
