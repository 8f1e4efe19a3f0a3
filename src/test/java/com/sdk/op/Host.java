/*
 * Sets up the device around the agent under Robolectric. withBilling routes the billing bind
 * intent to the billing field, and start launches MainActivity and runs pending work. idle and
 * answer then play the user's side of the screens the app starts for a result. What reached the
 * game is read back from log lines tagged Unity. withBilling has to run before start, so that the
 * bind made while the activity starts finds the service.
 */
package com.sdk.op;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.longyou.changwutuan.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

// The device and the game around the agent under Robolectric: Google Play's billing service,
// the screens that the app starts for a result, and what reaches the game.
public class Host {
    /**
     * Public so that tests can drive it directly, making it pay or listing owned items.
     */
    public final BillingServiceStandIn billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
    public MainActivity activity;
    /**
     * The latest screen started for a result; answer replies to it, and it stays set after it has
     * been answered.
     */
    public IntentForResult screen;

    public Host withBilling() {
        // The intent matches IabHelper's bind intent in both action and package.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return this;
    }

    public Host start() {
        // setupActivity takes the activity through create, start and resume.
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return this;
    }

    public sdkagent agent() {
        return activity.agent;
    }

    // runs the main looper; gives the screens started since the last call
    public List<Intent> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Each started-for-result entry is taken from the shadow only once; the loop's update step
        // leaves screen at the last one taken.
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; screen = next) {
            started.add(next.intent);
        }
        return started;
    }

    // the user finishes the last screen: its own extras come back, with the keys of json that it lacks
    public List<Intent> answer(int resultCode, String json) throws JSONException {
        // Runs idle first, so a screen started by still-queued work becomes the one that is
        // answered.
        idle();
        Intent data = new Intent();
        // Echoing the request's extras returns, for the buy screen, the purchase data and
        // signature that the agent then reads from the result.
        if (screen.intent.getExtras() != null) {
            data.putExtras(screen.intent.getExtras());
        }
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("data")) {
                // "data" is not an extra; it becomes the result's data URI, the form a picker's
                // answer has.
                data.setData(Uri.parse(extras.getString(key)));
            } else if (!data.hasExtra(key)) {
                data.putExtra(key, extras.getString(key));
            }
        }
        // Delivered under the screen's own request code, for example 10001 for a purchase, so the
        // app matches the answer to its request.
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
        return idle();
    }

    // what reached the game through UnityPlayer, one JSON text a message
    public static List<String> game() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Drops the text up to and including the first space, leaving the JSON; a line without
            // a space gives indexOf -1 plus 1, which is 0, so it is kept whole.
            messages.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        }
        return messages;
    }

    public static JSONObject lastAnswer() throws JSONException {
        List<String> messages = game();
        // Throws IndexOutOfBoundsException when nothing has reached the game yet.
        return new JSONObject(messages.get(messages.size() - 1));
    }
}
