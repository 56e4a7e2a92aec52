// Stand-in engine shared by the ad SDK stand-ins in stubs/ (Google Mobile Ads, AppLovin MAX, Meta
// mediation extras): ad services that are not rebuilt here. It makes the ads those SDKs hand out:
// a load finishes after a short delay on the main looper (android.os.Handler) and reports loaded
// (or failed, when a test asked for it); banners and native ads show as plain views with the ad's
// title; interstitial, app-open and rewarded ads show as a plain full-screen activity
// (AdStandInActivity) when the app's manifest declares it, else their show, impression, revenue,
// reward and close are reported at once, in that order, on the main looper.
//
// Test hook (public static fields and methods; only a test's own calls change them):
//   AdStandIn.failNextLoads = n        the next n ad loads of any SDK fail (Google Mobile Ads:
//                                      LoadAdError 3 "No fill."; MAX: MaxError 204 "No Fill");
//   AdStandIn.failAllLoads = true      every load fails until reset;
//   AdStandIn.loadDelayMillis = ms     how long a load takes, on the main looper's clock (300);
//   AdStandIn.revenueMicros = micros   what one impression earns, in millionths of a USD (1500):
//                                      AdValue.getValueMicros(), MaxAd.getRevenue() = micros / 1e6;
//   AdStandIn.servingNetwork = "X"     a mediated network serves the next ads (null: the SDK's own;
//                                      "Facebook" gives AdMob adapter class
//                                      com.google.ads.mediation.facebook.FacebookAdapter and MAX
//                                      network name "Facebook");
//   AdStandIn.rewardAmount, rewardType what a rewarded ad grants (1, "reward");
//   AdStandIn.fullScreenInActivity     false: never open the activity, report at once;
//   AdStandIn.reset()                  back to these defaults.
// The full-screen activity, for a manifest that wants it: standin.ads.AdStandInActivity. Under
// Robolectric a started activity is only recorded: a test that declares it drives it itself.
package standin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdStandIn {

    public static volatile int failNextLoads = 0;
    public static volatile boolean failAllLoads = false;
    public static volatile long loadDelayMillis = 300;
    public static volatile long revenueMicros = 1500;
    public static volatile String servingNetwork = null;
    public static volatile int rewardAmount = 1;
    public static volatile String rewardType = "reward";
    public static volatile boolean fullScreenInActivity = true;

    static final String TAG = "AdStandIn";
    private static final AtomicInteger SERIAL = new AtomicInteger();
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    private static Handler handler;

    private AdStandIn() {}

    public static synchronized void reset() {
        failNextLoads = 0;
        failAllLoads = false;
        loadDelayMillis = 300;
        revenueMicros = 1500;
        servingNetwork = null;
        rewardAmount = 1;
        rewardType = "reward";
        fullScreenInActivity = true;
    }

    /** One ad as a network served it. */
    public static final class Ad {
        public final int serial;
        public final String unitId;
        public final String format;
        public final String title;
        public final String body;
        public final String callToAction;
        public final String advertiser;
        /** null: served by the SDK's own network. */
        public final String network;
        public final long revenueMicros;
        public final int rewardAmount;
        public final String rewardType;

        Ad(String unitId, String format) {
            this.serial = SERIAL.incrementAndGet();
            this.unitId = unitId;
            this.format = format;
            this.title = "Sample " + format + " ad " + serial;
            this.body = "Ad " + serial + " of unit " + unitId;
            this.callToAction = "Open";
            String net = servingNetwork;
            this.advertiser = net == null ? "Sample advertiser" : net + " advertiser";
            this.network = net;
            this.revenueMicros = AdStandIn.revenueMicros;
            this.rewardAmount = AdStandIn.rewardAmount;
            this.rewardType = AdStandIn.rewardType;
        }

        public double revenueUsd() {
            return revenueMicros / 1_000_000.0;
        }

        @Override
        public String toString() {
            return title + " [" + format + ", " + unitId + (network == null ? "" : ", " + network) + "]";
        }
    }

    public interface LoadResult {
        void loaded(Ad ad);

        void failed();
    }

    /** The actions a full-screen ad reports, in the order they happen. */
    public interface FullScreen {
        void shown();

        void clicked();

        /** Only for rewarded ads, just before closed. */
        void rewarded();

        void closed();
    }

    public static Handler mainHandler() {
        synchronized (AdStandIn.class) {
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            return handler;
        }
    }

    public static void post(Runnable r) {
        mainHandler().post(r);
    }

    /** Whether this load fails is settled when it starts; the answer comes after loadDelayMillis. */
    public static void load(String unitId, String format, LoadResult result) {
        boolean fail;
        synchronized (AdStandIn.class) {
            fail = failAllLoads || failNextLoads > 0;
            if (failNextLoads > 0) failNextLoads--;
        }
        Ad ad = fail ? null : new Ad(unitId, format);
        Log.d(TAG, "load " + format + " " + unitId + (fail ? " -> fails" : " -> " + ad.title));
        mainHandler().postDelayed(() -> {
            if (ad == null) result.failed();
            else result.loaded(ad);
        }, Math.max(0, loadDelayMillis));
    }

    /** Shows a full-screen ad from context (an Activity, or any context with a new task). */
    public static void showFullScreen(Context context, Ad ad, boolean rewarded, FullScreen events) {
        Session session = new Session(ad, rewarded, events);
        if (fullScreenInActivity && context != null && declared(context)) {
            int id;
            synchronized (SESSIONS) {
                id = ad.serial;
                SESSIONS.put(id, session);
            }
            Intent intent = new Intent(context, AdStandInActivity.class).putExtra(AdStandInActivity.EXTRA_AD, id);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "show " + ad + " in " + AdStandInActivity.class.getName());
            context.startActivity(intent);
        } else {
            Log.d(TAG, "show " + ad + " at once");
            post(() -> {
                session.show();
                session.close();
            });
        }
    }

    private static boolean declared(Context context) {
        ActivityInfo info = new Intent(context, AdStandInActivity.class)
                .resolveActivityInfo(context.getPackageManager(), 0);
        return info != null;
    }

    static Session session(int id) {
        synchronized (SESSIONS) {
            return SESSIONS.get(id);
        }
    }

    static void endSession(int id) {
        synchronized (SESSIONS) {
            SESSIONS.remove(id);
        }
    }

    /** One showing of a full-screen ad: each step is reported once. */
    static final class Session {
        final Ad ad;
        final boolean rewarded;
        private final FullScreen events;
        private boolean shown;
        private boolean closed;

        Session(Ad ad, boolean rewarded, FullScreen events) {
            this.ad = ad;
            this.rewarded = rewarded;
            this.events = events;
        }

        void show() {
            if (shown) return;
            shown = true;
            events.shown();
        }

        void click() {
            if (shown && !closed) events.clicked();
        }

        void close() {
            if (!shown || closed) return;
            closed = true;
            if (rewarded) events.rewarded();
            events.closed();
        }
    }
}
