// Stand-in for the full-screen ad screen of the ad SDKs (Google Mobile Ads, AppLovin MAX): a plain
// activity that shows one interstitial, app-open or rewarded ad of AdStandIn (its title, text, a
// call-to-action button and a close button). It reports shown when created, clicked on the
// button, and on finishing (close button or Back) the reward, for a rewarded ad, then closed.
// Used only when the app's manifest declares standin.ads.AdStandInActivity (see AdStandIn).
package standin.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdStandInActivity extends Activity {

    static final String EXTRA_AD = "standin.ads.AD";

    private int id;
    private AdStandIn.Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra(EXTRA_AD, -1);
        session = AdStandIn.session(id);
        if (session == null) {
            finish();
            return;
        }
        AdStandIn.Ad ad = session.ad;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(24);
        column.setPadding(pad, pad, pad, pad);
        column.addView(text("Ad", 12));
        column.addView(text(ad.title, 24));
        column.addView(text(ad.body, 16));
        column.addView(text(ad.advertiser, 12));
        if (session.rewarded) column.addView(text("Reward: " + ad.rewardAmount + " " + ad.rewardType, 16));
        Button cta = new Button(this);
        cta.setText(ad.callToAction);
        cta.setOnClickListener(v -> session.click());
        column.addView(cta);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(this);
        close.setText("Close");
        close.setContentDescription("Close ad");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        setContentView(root);
        session.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null && isFinishing()) {
            session.close();
            AdStandIn.endSession(id);
        }
    }

    private TextView text(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
