/*
 * Checks the agent end to end through Host. Each test starts MainActivity with billing routed,
 * calls agent methods with JSON as the game would, and answers the screens they open. It then
 * asserts on the last JSON sent to the game, the pay record file, owned purchases, dialogs, toasts
 * and AppsFlyer log lines. A new Host is made for each test instance, so every test begins with
 * its own activity and billing object.
 */
package com.sdk.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.AccessToken;
import com.help.api.helper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkAgentTest {
    /**
     * A PNG read from the test machine; copies and stored files are checked by having the same
     * length as it.
     */
    static final String PIC = "/usr/share/pixmaps/debian-logo.png";
    /**
     * A purchase of gem_60; later asserts expect its userid u1 and itemrmb 30 to appear in the
     * af_purchase event.
     */
    static final String RECHARGE = "{\"cmd\":\"recharge\",\"itempid\":\"gem_60\",\"itemrmb\":\"30\",\"itemmcash\":\"60\",\"userid\":\"u1\"}";

    Host host = new Host().withBilling();

    /**
     * Reads one key of the newest message sent to the game.
     */
    static String answer(String key) throws Exception {
        return Host.lastAnswer().getString(key);
    }

    static JSONArray payRecords() throws Exception {
        // The agent's pay record file holds a JSON array, one object per recorded purchase, and it
        // is read fresh on each call.
        return new JSONArray(new String(Files.readAllBytes(new File(sdkagent._path).toPath()), "UTF-8"));
    }

    List<String> owned() {
        // Asks the billing object directly, with an empty package name, for the owned purchase
        // data list.
        return host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    static String lastLog(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        return items.get(items.size() - 1).msg;
    }

    @Test
    public void startRecordsAndConsumesOwnedPurchases() throws Exception {
        host.billing.setPaying(true);
        // Buying before the activity exists makes the purchase already owned when start queries
        // the inventory, which must then record it and consume it.
        host.billing.getBuyIntent(3, "", "gem_60", "inapp", "");
        String data = owned().get(0);
        host.start();
        assertEquals(data, payRecords().getJSONObject(0).getString("purchaseData"));
        assertTrue(owned().isEmpty());
        assertTrue(lastLog("AppsFlyer").startsWith("tracking com.longyou.changwutuan.tg key=appsflyer-dev-key"));
    }

    @Test
    public void billingUnavailableAtStartShowsErrorDialog() {
        // An unbindable action sends IabHelper.startSetup down its bindService-refused branch,
        // which has to end in an error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        host.start();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Error: Problem setting up in-app billing"));
    }

    @Test
    public void getplatformAnswersSdkThatSetplatformChanged() throws Exception {
        host.start().agent().getplatform("{\"cmd\":\"getplatform\"}");
        assertEquals("android", answer("platform"));
        assertEquals("tgsdk", answer("sdk"));
        assertEquals("tg", answer("platformSource"));
        // Only sdk is checked again after setplatform; the other answers are not re-read.
        host.agent().setplatform("{\"sdk\":\"mysdk\"}");
        host.agent().getplatform("{\"cmd\":\"getplatform\"}");
        assertEquals("mysdk", answer("sdk"));
    }

    @Test
    public void loginOpensSignInScreenAndAnswersToken() throws Exception {
        host.start().agent().login("{\"loginmode\":\"Facebook\"}");
        assertEquals("com.facebook.LOGIN", host.idle().get(0).getAction());
        // The Facebook screen's access_token comes back inside ext as token, next to the login
        // mode.
        host.answer(Activity.RESULT_OK, "{\"access_token\":\"fb-1\"}");
        assertEquals("0", answer("res"));
        JSONObject ext = new JSONObject(answer("ext"));
        assertEquals("fb-1", ext.getString("token"));
        assertEquals("Facebook", ext.getString("loginmode"));

        host.agent().login("{\"loginmode\":\"GooglePlus\"}");
        // The Google sign-in request has to carry the server client id as an extra.
        assertEquals("server-client-id.apps.googleusercontent.com", host.idle().get(0).getStringExtra("serverClientId"));
        host.answer(Activity.RESULT_OK, "{\"idToken\":\"g-1\"}");
        assertEquals("g-1", new JSONObject(answer("ext")).getString("token"));
    }

    @Test
    public void failedSignInAnswersReason() throws Exception {
        host.start().agent().login("{\"loginmode\":\"Facebook\"}");
        // A cancel gives res 1 with userCancel, an error key in an OK answer becomes the result
        // text, and a Google cancel reports the missing idToken.
        host.answer(Activity.RESULT_CANCELED, "{}");
        assertEquals("1", answer("res"));
        assertEquals("userCancel", answer("result"));
        host.agent().login("{\"loginmode\":\"Facebook\"}");
        host.answer(Activity.RESULT_OK, "{\"error\":\"no network\"}");
        assertEquals("no network", answer("result"));
        host.agent().login("{\"loginmode\":\"GooglePlus\"}");
        host.answer(Activity.RESULT_CANCELED, "{}");
        assertEquals("1", answer("res"));
        assertEquals("GooglePlus", answer("loginmode"));
        assertEquals("sign-in screen gave no idToken", answer("result"));
    }

    @Test
    public void bindAccountAnswersBindCommand() throws Exception {
        host.start().agent().bindAccount("{\"cmd\":\"bind\",\"loginmode\":\"Facebook\"}");
        // Unlike login, the bind answer keeps the caller's cmd and puts token at the top level
        // instead of inside ext.
        host.answer(Activity.RESULT_OK, "{\"access_token\":\"fb-2\"}");
        assertEquals("bind", answer("cmd"));
        assertEquals("fb-2", answer("token"));
        host.agent().bindAccount("{\"cmd\":\"bind\",\"loginmode\":\"GooglePlus\"}");
        host.answer(Activity.RESULT_CANCELED, "{}");
        assertEquals("bind", answer("cmd"));
        assertEquals("1", answer("res"));
    }

    @Test
    public void loginoutLogsOutAndAnswersCommandOrListener() throws Exception {
        host.start().agent().login("{\"loginmode\":\"Facebook\"}");
        host.answer(Activity.RESULT_OK, "{\"access_token\":\"fb-3\"}");
        // With changeaccount 1 the answer carries the loginout command; after regloginoutListen,
        // the next answer carries the listener's cmd instead.
        host.agent().loginout("{\"cmd\":\"loginout\",\"changeaccount\":\"1\"}");
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("loginout", answer("cmd"));
        host.agent().regloginoutListen("{\"cmd\":\"listen\"}");
        host.agent().loginout("{\"cmd\":\"loginout\",\"changeaccount\":\"0\"}");
        assertEquals("listen", answer("cmd"));
    }

    @Test
    public void loginoutDuringBindOnlyEndsTheBind() throws Exception {
        host.start().agent().login("{\"cmd\":\"login\",\"loginmode\":\"Facebook\"}");
        host.agent().bindAccount("{\"cmd\":\"bind\",\"loginmode\":\"Facebook\"}");
        int sent = Host.game().size();
        // While a bind is pending, loginout sends nothing, and the later sign-in answer is still
        // reported under the login command.
        host.agent().loginout("{\"cmd\":\"loginout\",\"changeaccount\":\"1\"}");
        assertEquals(sent, Host.game().size());
        host.answer(Activity.RESULT_OK, "{\"access_token\":\"fb-4\"}");
        assertEquals("login", answer("cmd"));
    }

    @Test
    public void unpaidRechargeAnswersFailure() throws Exception {
        host.start().agent().recharge(RECHARGE);
        host.idle();
        // 10001 is the request code of the buy screen, so its answer reaches
        // IabHelper.handleActivityResult; with billing not paying, that answer must end in res 1
        // and an error dialog.
        assertEquals(10001, host.screen.requestCode);
        host.answer(Activity.RESULT_OK, "{}");
        assertEquals("recharge", answer("cmd"));
        assertEquals("1", answer("res"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Error purchasing"));
    }

    @Test
    public void paidRechargeAnswersPurchaseRecordsItOnceAndConsumesIt() throws Exception {
        host.billing.setPaying(true);
        host.start().agent().recharge(RECHARGE);
        Intent screen = host.idle().get(0);
        // The answer must still be matched after the restart, and the purchase recorded once and
        // consumed. The reply sends the signature URL-encoded, and AppsFlyer takes its revenue
        // from itemrmb and its content id from userid.
        host.agent().onCreate(null); // restarted before the screen answers: the purchase is restored
        host.answer(Activity.RESULT_OK, "{}");
        String data = screen.getStringExtra("INAPP_PURCHASE_DATA");
        assertEquals("0", answer("res"));
        assertEquals(data, answer("purchaseData"));
        assertEquals(URLEncoder.encode(screen.getStringExtra("INAPP_DATA_SIGNATURE")), answer("dataSignature"));
        assertEquals("sendtoserver", answer("sendtoserver"));
        assertEquals(1, payRecords().length());
        assertEquals(data, payRecords().getJSONObject(0).getString("purchaseData"));
        assertTrue(owned().isEmpty());
        assertTrue(lastLog("AppsFlyer").startsWith("event af_purchase {af_content_id=u1, af_content_type=category_a, af_currency=USD, af_revenue=30}"));
    }

    @Test
    public void purchaseResultWithoutDataOrWithErrorCodeFails() throws Exception {
        host.billing.setPaying(true);
        host.start().agent().recharge(RECHARGE);
        Intent screen = host.idle().get(0);
        // Null data takes the BAD_RESPONSE branch, and then a Long RESPONSE_CODE of 7 goes through
        // the Number cast; neither result yields a purchase, so the item stays owned.
        shadowOf(host.activity).callOnActivityResult(10001, Activity.RESULT_OK, null);
        assertEquals("1", answer("res"));
        shadowOf(host.activity).callOnActivityResult(10001, Activity.RESULT_OK,
                new Intent().putExtras(screen).putExtra("RESPONSE_CODE", 7L));
        assertEquals("1", answer("res"));
        assertEquals(1, owned().size());
    }

    @Test
    public void backButtonAnswersQuitListener() throws Exception {
        host.start().agent().quitAppListen("{\"cmd\":\"quit\"}");
        // The back key, not an agent call, has to produce the quit listener's answer.
        host.activity.onBackPressed();
        assertEquals("quit", answer("cmd"));
    }

    @Test
    public void insertLocalPicCopiesPictureIntoGallery() throws Exception {
        host.start().agent().InsertLocalPic("{\"action\":\"req\"}");
        assertEquals("0", answer("res"));
        // After the req action answers res 0, the copy has to land in cwtScreen on external
        // storage with the same length, followed by a media-scan broadcast whose URI opens to the
        // same byte count.
        host.agent().InsertLocalPic("{\"path\":\"" + PIC + "\",\"sendboard\":\"true\"}");
        File copy = new File(answer("newpath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "cwtScreen"), copy.getParentFile());
        assertEquals(new File(PIC).length(), copy.length());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(new File(PIC).length(), host.activity.getContentResolver().openInputStream(scan.getData()).available());
    }

    @Test
    public void facebookShareOpensShareScreenAndToastsItsResult() throws Exception {
        host.start().agent().facebookShare("{\"shareType\":\"Photo\",\"pathOrUrl\":\"" + PIC + "\"}");
        // The photo share carries one photo and an OK answer toasts success; the video share
        // carries a file URI as data, and a cancel toasts the other text.
        assertEquals(1, host.idle().get(0).getParcelableArrayListExtra("photos").size());
        host.answer(Activity.RESULT_OK, "{}");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        host.agent().facebookShare("{\"shareType\":\"Video\",\"pathOrUrl\":\"/sdcard/v.mp4\"}");
        assertEquals(Uri.fromFile(new File("/sdcard/v.mp4")), host.idle().get(0).getData());
        host.answer(Activity.RESULT_CANCELED, "{}");
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePlusShareSendsPickedItemToGooglePlus() throws Exception {
        Uri picked = host.start().agent().getShareContentUri(new File(PIC), "image/png");
        host.agent().googlePlusShare("{}");
        assertEquals(Intent.ACTION_PICK, host.idle().get(0).getAction());
        // Picking returns the item's URI as data, which is then sent to the Google+ package as
        // EXTRA_STREAM; when no activity resolves for that package, only a toast appears.
        Intent share = host.answer(Activity.RESULT_OK, "{\"data\":\"" + picked + "\"}").get(0);
        assertEquals("com.google.android.apps.plus", share.getPackage());
        assertEquals(picked, share.getParcelableExtra(Intent.EXTRA_STREAM));
        host.agent().googlePlusShare("{}");
        host.idle();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no Google+ app
        host.answer(Activity.RESULT_OK, "{\"data\":\"" + picked + "\"}");
        assertEquals("please make sure you installed Google+", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSuccessEventReportsAfLogin() throws Exception {
        host.start().agent().LoginSuccessEvent("{\"userName\":\"u1\",\"loginType\":\"2\",\"loginDate\":\"16:32:12\"}");
        // A numeric loginType is passed through as the content type, a non-numeric one becomes 0,
        // and a missing loginDate is logged as null.
        assertEquals("event af_login {af_content_type=2, af_customer_user_id=u1, af_date_a=16:32:12}", lastLog("AppsFlyer"));
        host.agent().LoginSuccessEvent("{\"userName\":\"u1\",\"loginType\":\"x\"}");
        assertEquals("event af_login {af_content_type=0, af_customer_user_id=u1, af_date_a=null}", lastLog("AppsFlyer"));
    }

    @Test
    public void getShareContentUriInsertsFileOnceItHasNone() throws Exception {
        // The first call inserts the file and returns its URI, and the stored row points to a copy
        // of the same length; asking again with that stored file returns the same URI instead of
        // inserting again.
        Uri uri = host.start().agent().getShareContentUri(new File(PIC), "image/png");
        Cursor row = host.activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File stored = new File(row.getString(0));
        row.close();
        assertEquals(new File(PIC).length(), stored.length());
        assertEquals(uri, host.agent().getShareContentUri(stored, "image/png"));
    }

    @Test
    public void getMapByJsonGivesEmptyMapForNullOrBadJson() {
        // Null and malformed JSON give empty maps, and numeric values come back as text.
        assertTrue(helper.GetMapByJson(null).isEmpty());
        assertTrue(helper.GetMapByJson("{bad").isEmpty());
        assertEquals("1", helper.GetMapByJson("{\"a\":1}").get("a"));
    }
}
