// Stand-in for the Singular attribution SDK (com.singular.sdk.Singular): the SDK is not served
// here, so this keeps the session that init() starts and writes each attribution event to the log
// instead of sending it to Singular's servers.
package com.singular.sdk;

import android.content.Context;

import com.singular.sdk.internal.SingularInstance;
import com.singular.sdk.internal.SingularLog;
import com.singular.sdk.internal.Utils;

import org.json.JSONObject;

public final class Singular {
    public static final SingularLog logger = new SingularLog("Singular");
    private static volatile SingularInstance instance;

    private Singular() {
    }

    public static synchronized void init(Context context, SingularConfig config) {
        if (instance == null) {
            instance = new SingularInstance(context.getApplicationContext(), config);
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /** The running session, or null before init(). */
    public static SingularInstance getInstance() {
        return instance;
    }

    public static void event(String name) {
        SingularInstance session = instance;
        if (session == null) return;
        if (Utils.isEmptyOrNull(name)) {
            logger.error("Event name can not be null or empty");
            return;
        }
        session.logEvent(name, null);
    }

    public static void eventJSON(String name, JSONObject args) {
        SingularInstance session = instance;
        if (session == null) return;
        if (Utils.isEmptyOrNull(name)) {
            logger.error("Event name can not be null or empty");
            return;
        }
        session.logEvent(name, args == null ? null : args.toString());
    }

    /** A purchase's revenue; the purchase object is kept as its text (the store receipt). */
    public static void revenue(String currency, double amount, Object purchase) {
        SingularInstance session = instance;
        if (session == null) return;
        JSONObject args = new JSONObject();
        try {
            args.put("r", amount);
            args.put("pcc", currency);
            args.put("receipt", String.valueOf(purchase));
        } catch (org.json.JSONException e) {
            logger.error("Exception", e);
            return;
        }
        session.logEvent("__iap__", args.toString());
    }

    public static void reportException(Throwable error) {
        logger.error("Reported exception", error);
    }
}
