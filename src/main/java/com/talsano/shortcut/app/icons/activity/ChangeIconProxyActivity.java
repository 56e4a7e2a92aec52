/*
 * Reads a package name and an activity class name from the launching intent and starts that exact
 * component in a new task if the package manager can resolve it. It then finishes itself whatever
 * the outcome. A target that does not resolve shows a toast, while an exception during building or
 * starting the intent is logged to EventTracker and shows no toast.
 */
package com.talsano.shortcut.app.icons.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.compose.runtime.internal.StabilityInferred;

import com.magicwidget.themepack.iconchanger.allfree.R;

import analytics.EventTracker;

@StabilityInferred(parameters = 0)
public final class ChangeIconProxyActivity extends Activity {
    public static final ChangeIconProxyActivity.Companion Companion = new ChangeIconProxyActivity.Companion();

    // Launches the given activity of the given package, then closes itself.
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent packageIntent = this.getIntent();
        String packageName = packageIntent != null ? packageIntent.getStringExtra("packageName") : null;
        Intent activityIntent = this.getIntent();
        String mainActivity = activityIntent != null ? activityIntent.getStringExtra("mainActivity") : null;
        boolean isEmpty;
        // A missing intent, a missing extra and an empty string all count as empty; then nothing
        // is launched and the activity only finishes.
        if (packageName != null && packageName.length() != 0) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        if (!isEmpty) {
            launch: {
                if (mainActivity != null && mainActivity.length() != 0) {
                    isEmpty = false;
                } else {
                    isEmpty = true;
                }

                if (!isEmpty) {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, mainActivity));
                        boolean unresolved;
                        // resolveActivity returns null when no installed activity matches the
                        // explicit component, and that case skips the start and falls through to
                        // the toast below.
                        if (this.getPackageManager().resolveActivity(intent, 0) != null) {
                            unresolved = false;
                        } else {
                            unresolved = true;
                        }

                        if (!unresolved) {
                            // The target is started in a new task rather than in this proxy's
                            // task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.startActivity(intent);
                            // Leaving the label here skips the failure toast after a successful
                            // start.
                            break launch;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventTracker tracker = EventTracker.INSTANCE;
                        Bundle bundle = new Bundle();
                        bundle.putString("packageName", packageName);
                        tracker.logEvent("Proxy", "failed", bundle);
                        break launch;
                    }

                    // Reached only when the component did not resolve; toast errors are swallowed
                    // so finish() still runs.
                    try {
                        Toast.makeText(this.getApplicationContext(), R.string.proxy_failed, Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Every path through the label reaches this call, so the proxy does not stay on screen
        // after handing off.
        this.finish();
    }

    public static final class Companion {
    }
}
