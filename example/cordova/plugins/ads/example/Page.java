/*
 * Drives Cordova's bridge from a JVM test the way the page's script would, with no JavaScript
 * running. The constructor sets up ExampleActivity and calls load, which fires the page callbacks
 * and takes the bridge secret that every later exec and retrieveJsMessages call must pass.
 * Messages from either call are parsed by read into the answers map, which answer and answered
 * expose. idle, shown and tap move the main looper's clock and act on views in the activity's
 * window.
 */
package cordova.plugins.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part, speaking Cordova's bridge as cordova.js does: the gap_init prompt gives the
 * bridge secret, then _cordovaNative's exec and retrieveJsMessages carry calls and answers. An
 * answer is "ok", or "error " and its value, kept per callback id in the order it came back.
 */
public class Page {
    public static final String URL = "file:///android_asset/www/index.html";
    public final ActivityController<ExampleActivity> controller;
    /**
     * Insertion order gives answered its first-answer order. A later answer for the same id
     * replaces the value but keeps its place.
     */
    private final Map<String, String> answers = new LinkedHashMap<String, String>();
    /**
     * Replaced by each load; calls after a reload must use the new one.
     */
    private int secret;
    private int lastCallbackId = 0;

    public Page(Intent intent) {
        // setup runs create, start and resume, so onCreate has already loaded the start URL before
        // load runs.
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        load();
    }

    /** The WebView (re)loads the page, and its cordova.js asks for a new bridge secret. */
    public void load() {
        WebView webView = (WebView) controller.get().getWebView().getView();
        ShadowWebView shadow = shadowOf(webView);
        // A reload in PageReloadTest is just these two callbacks and the prompt again.
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onPageFinished(webView, URL);
        // The result only carries the prompt's answer back; its listener does nothing.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, URL, "", "gap_init:0", result);
        // A result that is not a number would throw NumberFormatException here.
        secret = Integer.parseInt(result.getStringResult());
    }

    private ExposedJsApi bridge() {
        WebView webView = (WebView) controller.get().getWebView().getView();
        // Looked up on each call rather than kept, so it is always the interface registered on the
        // current web view.
        return (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(ok, fail, SERVICE, action, args): returns the call's callback id. */
    public String exec(String action, String argsJson) throws Exception {
        // Pre-increment, so the first id is StandInAD1, the next StandInAD2.
        String callbackId = ExampleActivity.SERVICE + (++lastCallbackId);
        // exec can hand back pending messages along with the call, so they are parsed too.
        read(bridge().exec(secret, ExampleActivity.SERVICE, action, callbackId, argsJson));
        return callbackId;
    }

    /** The answer to a call, or null while it has none. */
    public String answer(String callbackId) throws Exception {
        String messages;
        do {
            messages = bridge().retrieveJsMessages(secret, false);
            read(messages);
        } while (messages != null && messages.endsWith("*"));
        // null both for an unknown id and for a call not answered yet.
        return answers.get(callbackId);
    }

    /** The callback ids answered so far, in the order their answers came back. */
    public List<String> answered() throws Exception {
        // Called with null only to drain pending messages into answers; its return value is
        // ignored.
        answer(null);
        // A copy, so answers read later do not change the list already returned.
        return new ArrayList<String>(answers.keySet());
    }

    // Each message is "<length> <message>"; a plugin result is S or F, keepCallback and status,
    // then the callback id, then a type letter and the value.
    private void read(String messages) {
        int at = 0;
        // Stops at the end, on null, or at a * marker.
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            // For "3 a b4 c de", the first length is 3, so the message is "a b" and ends at 5,
            // where the next length 4 starts and gives "c de".
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            // At most three parts, so spaces inside the value stay in message[2].
            String[] message = messages.substring(space + 1, end).split(" ", 3);
            at = end;
            // Only S and F results are stored; any other message is skipped.
            if (message[0].startsWith("S")) {
                // message[1] is the callback id; a success is stored as "ok" whatever its value.
                answers.put(message[1], "ok");
            } else if (message[0].startsWith("F")) {
                // substring(1) drops the type letter, so an error value of 100 is stored as "error
                // 100".
                answers.put(message[1], "error " + message[2].substring(1));
            }
        }
    }

    /** Runs what the main looper has due within the next ms milliseconds of its clock. */
    public void idle(long ms) {
        // Moves the main looper's clock ms forward and runs what falls due; idle(0) runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view on screen whose text is this, or null. */
    public TextView shown(String text) {
        return find(controller.get().getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // isShown is false for a view that is hidden itself or under a hidden parent, so a hidden
        // banner is not found.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first through the children in order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user taps the view on screen with this text. */
    public void tap(String text) {
        // Throws NullPointerException if no view with this text is shown.
        shown(text).performClick();
        // Runs tasks the click posted, so their answers can be read next.
        idle(0);
    }
}
