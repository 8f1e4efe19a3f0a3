/*
 * Connects a game engine's JSON commands to Android platform services: Facebook and Google
 * sign-in, Google Play in-app billing through IabHelper, Facebook and Google+ sharing, saving
 * pictures to the gallery, and AppsFlyer event tracking. Each public entry point parses its
 * command string with helper.GetMapByJson and keeps the raw command in a field. It then starts the
 * platform flow and later answers by adding keys such as res to a map built from that command,
 * which goes to helper.CallNativeFun. Flows that leave the app come back through onActivityResult,
 * which the host must forward and which dispatches by request code. onCreate must run first,
 * because it creates the billing helper, the Google client and, through the Facebook init
 * callback, the callback manager that later calls rely on.
 */
package com.sdk.op;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.PlusShare;
import com.help.api.helper;
import com.longyou.changwutuan.tg.R;
import com.longyou.util.IabHelper;
import com.longyou.util.IabResult;
import com.longyou.util.Inventory;
import com.longyou.util.Purchase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last command of each kind in instance fields, so the callbacks that arrive later can
 * answer the caller that started the flow.
 */
public class sdkagent {

    private static final int READ_PHONE_STATE_REQ = 2333;
    /**
     * Request codes given to startActivityForResult or the billing helper; onActivityResult tells
     * returning flows apart by them, so they must stay distinct from each other and from any other
     * codes the host activity uses.
     */
    private static final int RC_GET_TOKEN = 9009;
    private static final int REQ_SELECT_CONTENT = 9010;
    private static final int REQ_START_SHARE = 9011;
    /**
     * Passed to launchPurchaseFlow, and only a result carrying this code reaches the billing
     * branch of onActivityResult.
     */
    final static int RechargeReqCode = 10001;
    /**
     * Stays null until facebookInit runs after the Facebook SDK reports it is ready, and
     * onActivityResult uses it for every result, so that initialisation has to finish before any
     * activity result arrives.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    GoogleApiClient mGoogleApiClient;

    /**
     * LoginCallback builds the login reply from this command, and loginout reads its loginmode to
     * choose which provider to sign out of.
     */
    String logincmd = null;
    /**
     * Platform name put into replies; setplatform can replace it.
     */
    String sdk = "tgsdk";
    /**
     * Static and starting at 0, it fills username, openid, userid and accountname in the login
     * reply.
     */
    static long uid = 0;
    /**
     * Set by the Facebook success callback or the Google sign-in result just before LoginCallback
     * reads it.
     */
    String _token;
    /**
     * True while a bindAccount request waits for its provider result, so LoginCallback answers
     * bindCmd instead of logincmd and then resets it; a loginout call made meanwhile only clears
     * it.
     */
    boolean isBindAccount = false;
    String loginoutcmd = null;
    String rechargecmd = null;
    String regswitchUserListencmd = null;
    String regSessionfailListencmd = null;
    /**
     * When set, logout replies go to this registered listener command instead of to the logout
     * request itself.
     */
    String regloginoutListencmd = null;
    /**
     * Replayed unchanged by BackBtnClick.
     */
    String quitAppListencmd = null;
    String _regCloseUnityFun = "";
    /**
     * ShareImage and ShareVedio read pathOrUrl from this command.
     */
    String shareCmd = "";
    /**
     * Replaced in onCreate with the pay.txt path in the app's external files directory;
     * RecordPayInfo reads and rewrites that file.
     */
    static String _path = "tgsdk";

    /**
     * Filled in onCreate when the device allows it; otherwise it stays empty and is still handed
     * to AppsFlyer.
     */
    String imei = "";


    /**
     * Google Play billing helper created in onCreate; each billing listener returns early when
     * this is null.
     */
    IabHelper mIabHelper;
    /**
     * Echoes the request with platform, sdk and platformSource added, so the engine learns which
     * build it runs on.
     */
    public void getplatform(String json) {
        Map<String, String> cmd = helper.GetMapByJson(json);
        cmd.put("platform", "android");
        cmd.put("sdk", sdk);
        cmd.put("platformSource", helper.Instance.getString(R.string.platformSource));
        helper.CallNativeFun(cmd);
    }

    /**
     * GetValue gets the current sdk as its fallback, and the map is echoed back with the value
     * that results.
     */
    public void setplatform(String json) {
        Map<String, String> cmd = helper.GetMapByJson(json);
        sdk = helper.GetValue(cmd, "sdk", sdk);
        cmd.put("sdk", sdk);
        helper.CallNativeFun(cmd);
    }

    // 登录
    public void login(String cmd) {
        // Stored before doLogin because the provider result arrives later and LoginCallback builds
        // its reply from this command.
        logincmd = cmd;
        doLogin();
    }

    // 退出登录
    public void loginout(String cmd) {
        // A logout during a pending bind only clears the bind state: no provider is signed out and
        // no reply is sent.
        if (isBindAccount) {
            isBindAccount = false;
        } else {
            loginoutcmd = cmd;
            // GooglePlus as the last loginmode signs out of Google; any other mode, including no
            // login yet, takes the Facebook path.
            if (logincmd != null && "GooglePlus".equals(helper.GetMapByJson(logincmd).get("loginmode"))) {
                GoogleLogout();
            } else {
                facebookLogout();
            }
        }
    }

    // 充值
    public void recharge(String cmd) {
        rechargecmd = cmd;
        Log.d(TAG, " Start Google   " + rechargecmd);

        Map<String, String> map = helper.GetMapByJson(rechargecmd);
        Log.d(TAG, "map.get(itempid)   " + map.get("itempid"));
        String MyCard = "MyCard";
        // Item ids containing MyCard are not handled here; every other id starts a Google Play
        // purchase.
        if (map.get("itempid").contains(MyCard)) {
        } else {
            doRecharge();
        }
    }

    public void regswitchUserListen(String cmd) {
    }

    public void regSessionfailListen(String cmd) {
    }

    public void regloginoutListen(String cmd) {
        regloginoutListencmd = cmd;
    }

    // 注册退出游戏监听
    public void quitAppListen(String cmd) {
        // Stored so that BackBtnClick can send it back to the engine.
        quitAppListencmd = cmd;
    }

    public void regCloseUnityFun(String cmd) {
        _regCloseUnityFun = cmd;
    }

    /*
     * 复制单个文件
     *
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     * @return 是否复制成功
     */
    public boolean copyFile(String oldPath, String newPath) {

        // Copies through a fixed buffer and returns true only when the source exists and the whole
        // copy finished; a missing source or any I/O exception gives false.
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; // 字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
                return true;
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies filePath into a cwtScreen folder on external storage under a new name, registers the
     * copy with MediaStore and, when board is true, sends the media scanner broadcast. Returns the
     * new path, or an empty string when the copy or any later step fails.
     */
    public String addImageToGallery(String filePath, boolean board) {
        try {
            //新建文件夹，保存用
            final String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "cwtScreen";
            //判断该文件夹是否被创建
            File file = new File(path);
            // A plain file holding the folder's name is deleted so that mkdirs can create the
            // directory; an existing directory is reused as it is.
            if (file.isFile()) {
                file.delete();
                file.mkdirs();
            } else if (!file.isDirectory()) {
                file.mkdirs();
            }

            //存储
            final String newPath = path + File.separator + System.currentTimeMillis() + ".jpg";

            if (!copyFile(filePath, newPath)) {
                return "";
            }

            ContentValues value = new ContentValues();
            // DATE_TAKEN records the moment of saving, not the age of the source file.
            value.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
            value.put(Images.Media.MIME_TYPE, "image/jpeg");
            Uri u = insertImage(value, newPath);


            // The broadcast carries the Uri returned by insertImage, which can be null when the
            // MediaStore insert fails.
            if (board) {
                helper.Instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, u));
            }

            return newPath;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Android 10 起 MediaStore 不接受 _data: 先插入, 再把图片写进去
    private Uri insertImage(ContentValues value, String filePath) {
        ContentResolver cr = helper.Instance.getContentResolver();
        // Below Q the row points at the saved file through DATA; from Q on the row is created by
        // DISPLAY_NAME and the file's bytes are streamed into the Uri that MediaStore returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            value.put(MediaStore.Images.ImageColumns.DATA, filePath);
            return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, value);
        }
        value.put(Images.Media.DISPLAY_NAME, new File(filePath).getName());
        Uri u = cr.insert(Images.Media.EXTERNAL_CONTENT_URI, value);
        // A failed copy is only logged, and the Uri is returned even if no bytes reached it.
        try (OutputStream out = cr.openOutputStream(u)) {
            Files.copy(new File(filePath).toPath(), out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return u;
    }

    /**
     * action req is answered at once with res 0 and saves nothing. Any other action saves path to
     * the gallery and replies res 0 with newpath, which is empty when saving failed, so the caller
     * must check newpath rather than res.
     */
    public void InsertLocalPic(String json) {
        Map<String, String> cmd = helper.GetMapByJson(json);
        String action = helper.GetValue(cmd, "action", "");
        if (action.equalsIgnoreCase("req")) {
            cmd.put("res", "0");
            helper.CallNativeFun(cmd);
        } else {
            String path = helper.GetValue(cmd, "path", "");
            String send = helper.GetValue(cmd, "sendboard", "");
            String newpath = addImageToGallery(path, send.equalsIgnoreCase("true"));
            cmd.put("res", "0");
            cmd.put("newpath", newpath);
            helper.CallNativeFun(cmd);
        }
    }

    /**
     * Sends back the command stored by quitAppListen, so quitAppListen must have run first.
     */
    public void BackBtnClick() {
        Map<String, String> cmd = helper.GetMapByJson(quitAppListencmd);
        helper.CallNativeFun(cmd);
    }



    public void ReportData(String json) {
    }

    /**
     * shareType Photo or Video picks the share kind and any other value does nothing. Share
     * outcomes appear only as toasts; nothing goes back through CallNativeFun.
     */
    public void facebookShare(String cmd) {

        shareCmd = cmd;
        Map<String, String> map = helper.GetMapByJson(shareCmd);
        if (map.get("shareType").equals("Photo")) {
            ShareImage();
        } else if (map.get("shareType").equals("Video")) {
            ShareVedio();
        }
    }

    public void onCreate(Bundle savedStateInstance) {

        _path = helper.Instance.getExternalFilesDir("").getPath() + "/pay.txt";
        String Dev_Key = helper.Instance.getResources().getString(R.string.AppsFlyerDevKey);
        String id = helper.Instance.getResources().getString(R.string.facebook_app_id);
        // Facebook setup is asynchronous: callbackManager, loginManager and shareDialog exist only
        // after initCallback fires.
        FacebookSdk.setApplicationId(id);
        FacebookSdk.sdkInitialize(helper.Instance, initCallback);

        mIabHelper = new IabHelper(helper.Instance);

        Log.d(TAG, "Setup Start.");
        // Billing setup is also asynchronous; on success it queries owned items so that
        // mGotInventoryListener can record and consume purchases still held from earlier sessions.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mIabHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mIabHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        Log.d(TAG, "Setup end.");

        GooglePlusInit();

        TelephonyManager telephonyManager = (TelephonyManager) helper.Instance.getSystemService(Activity.TELEPHONY_SERVICE);
        // Before M the permission is granted at install, so the device id is read directly. From M
        // on it is read only when READ_PHONE_STATE is already granted, with ANDROID_ID used when
        // the id is null; any exception leaves imei empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                imei = telephonyManager.getDeviceId();
            } catch (Exception e) {
            }
        } else {
            try {
                if (helper.Instance.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (telephonyManager.getDeviceId() != null) {
                        imei = telephonyManager.getDeviceId();
                    } else {
                        imei = android.provider.Settings.Secure.getString(helper.Instance.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    }
                }

            } catch (Exception e) {
            }
        }
        // ANDROID_ID is read separately, whatever happened to imei, and given to AppsFlyer as its
        // Android id.
        String serialnum = android.provider.Settings.Secure.getString(helper.Instance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        AppsFlyerLib.getInstance().setImeiData(imei);
        AppsFlyerLib.getInstance().setAndroidIdData(serialnum);

        // 追蹤推播/廣告轉換
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                String install_type = "Install Type: " + conversionData.get("af_status");
                String media_source = "Media Source: " + conversionData.get("media_source");
                String install_time = "Install Time(GMT): " + conversionData.get("install_time");
                String click_time = "Click Time(GMT): " + conversionData.get("click_time");
                Log.d("AppsFlyerLib", "install_type" + install_type + " media_source" + media_source + " install_time" + install_time + " click_time" + click_time);
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> stringStringMap) {

            }

            @Override
            public void onAttributionFailure(String s) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + s);
            }
        };
        // Initialisation with the dev key from resources comes before startTracking on the host's
        // Application.
        AppsFlyerLib.getInstance().init(Dev_Key, conversionDataListener);
        AppsFlyerLib.getInstance().startTracking(helper.Instance.getApplication());

    }

    public void onStart() {

    }

    public void onRestart() {

    }

    public void onStop() {

    }

    public void onDestroy() {


    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Must receive every activity result of the host. The Facebook manager sees all of them, the
     * billing branch handles only RechargeReqCode, and the two Google handlers each check their
     * own code. It always returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data); // 其他sdk的返回

        if (requestCode == RechargeReqCode && mIabHelper != null) {
            // Pass on the activity result to the helper for handling
            mIabHelper.handleActivityResult(requestCode, resultCode, data);

            int responseCode;
            // With no result Intent the value 6 is passed on, so verifyResult takes its non-zero
            // branch and replies res 1.
            if (data != null) {
                responseCode = mIabHelper.getResponseCodeFromIntent(data);
                Log.d(TAG, "responseCode " + responseCode);
                verifyResult(responseCode, data);
            } else {
                responseCode = 6;
                verifyResult(responseCode, data);
            }
        }
        GoogleLoginOnActivityResult(requestCode, resultCode, data);
        googleOnActivityResult(requestCode, resultCode, data);
        return false;

    }

    /**
     * Created as a field initialiser, so it already exists when onCreate hands it to
     * sdkInitialize.
     */
    FacebookSdk.InitializeCallback initCallback = new FacebookSdk.InitializeCallback() {
        @Override
        public void onInitialized() {
            facebookInit();
        }
    };

    private void facebookInit() {
        // The guard skips all Facebook setup if the SDK still reports it is not initialised.
        if (FacebookSdk.isInitialized()) {
            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();
            // One callback serves both login and bind; LoginCallback decides which request to
            // answer from isBindAccount.
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    _token = AccessToken.getCurrentAccessToken().getToken();
                    LoginCallback(true, "Facebook", "");
                }

                @Override
                public void onError(FacebookException resultException) {
                    LoginCallback(false, "Facebook", resultException.getMessage());
                }

                @Override
                public void onCancel() {
                    LoginCallback(false, "Facebook", "userCancel");
                }
            });

            // The share dialog uses the same callbackManager, so its results also come back
            // through onActivityResult.
            shareDialog = new ShareDialog(helper.Instance);
            shareDialog.registerCallback(callbackManager, shareCallback);
        }

    }

    private ShareDialog shareDialog;
    /**
     * Reports share results only as toasts, for cancel, failure and success.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Toast.makeText(helper.Instance,"取消分享", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException arg0) {
            Toast.makeText(helper.Instance, "分享失敗", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(Sharer.Result arg0) {
            Toast.makeText(helper.Instance, "分享成功", Toast.LENGTH_SHORT).show();
        }
    };




    /**
     * decodeFile returns null for a path it cannot read; that is logged and the null bitmap is
     * still passed to the photo builder.
     */
    private void ShareImage() {
        Log.d("ShareImage", " Start ShareImage");
        Bitmap image = BitmapFactory.decodeFile(helper.GetMapByJson(shareCmd).get("pathOrUrl"));// 获得圖片

        Log.d("ShareImage", " image == null " + (image == null));
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
        photos.add(sharePhoto);
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .setPhotos(photos)
                .build();

        shareDialog.show(sharePhotoContent, ShareDialog.Mode.AUTOMATIC);
        Log.d("ShareImage", " End ShareImage");
    }

    /**
     * pathOrUrl is wrapped with Uri.fromFile, so it is used as a local file path.
     */
    private void ShareVedio() {
        Log.d("ShareVedio", " Start ShareVedio");
        Map<String, String> map = helper.GetMapByJson(shareCmd);
        File viediofile = new File(map.get("pathOrUrl"));
        Uri vedioUri = Uri.fromFile(viediofile);
        Log.d("ShareVedio", "vedioUri  " + vedioUri.toString());
        ShareVideo sharevideo = new ShareVideo.Builder()
                .setLocalUrl(vedioUri)
                .build();
        Log.d("ShareVedio", "sharevideo  " + sharevideo.getMediaType() + sharevideo.getLocalUrl());
        ShareVideoContent content = new ShareVideoContent.Builder().setVideo(sharevideo).build();

        shareDialog.show(content);
        Log.d("ShareImage", " End ShareImage");
    }

    @SuppressLint("NewApi")
    private void doLogin() {
        isBindAccount = false;

        Map<String, String> map = helper.GetMapByJson(logincmd);
        if (map.get("loginmode").equals("Facebook")) {
            Log.d("Test", "Login");
            loginManager.logInWithReadPermissions(helper.Instance, Arrays.asList("public_profile"));
        } else if (map.get("loginmode").equals("GooglePlus")) {
            Log.d("Test", "GooglePlus login");
            GoogleLogin();
        }
    }

    @SuppressLint("NewApi")
    void facebookLogout() {
        Map<String, String> logoutMap = helper.GetMapByJson(loginoutcmd);
        if (isLoggedIn() && logoutMap.get("changeaccount").equals("1")) {
            loginManager.logOut();
        }
        if (regloginoutListencmd != null) {
            Map<String, String> cmd = helper.GetMapByJson(regloginoutListencmd);
            cmd.put("res", "0");
            helper.CallNativeFun(cmd);
        } else if (loginoutcmd != null) {
            logoutMap.put("res", "0");
            helper.CallNativeFun(logoutMap);
        }
    }

    /**
     * Counts as logged in only when a current token exists and it holds at least one permission.
     */
    private boolean isLoggedIn() {
        AccessToken accesstoken = AccessToken.getCurrentAccessToken();
        return accesstoken != null && !accesstoken.getPermissions().isEmpty();
    }

    String bindCmd = "";

    @SuppressLint("NewApi")
    public void bindAccount(String cmd) {
        bindCmd = cmd;
        isBindAccount = true;
        Map<String, String> map = helper.GetMapByJson(bindCmd);
        if (map.get("loginmode").equals("Facebook")) {
            loginManager.logInWithReadPermissions(helper.Instance, Arrays.asList("public_profile"));

        } else if (map.get("loginmode").equals("GooglePlus")) {
            GoogleLogin();
        }
    }

    String TAG = "Google Billing";
    /**
     * Starts the Play purchase for itempid under RechargeReqCode, so its result returns through
     * onActivityResult. If the launch throws, only a toast is shown and no reply is sent.
     */
    void doRecharge() {
        String payload = "";

        Map<String, String> map = helper.GetMapByJson(rechargecmd);
        Log.d(TAG, " map.get(itempid) " + map.get("itempid"));
        try {
            mIabHelper.launchPurchaseFlow(helper.Instance, map.get("itempid"), RechargeReqCode, mPurchaseFinishedListener, payload);
        } catch (Exception e) {
            Toast.makeText(helper.Instance, "Payment meet some problem", Toast.LENGTH_SHORT).show();
        }
        Log.d(TAG, " End Google");
        String cpid = map.get("cpid"); // 商户id
        String itemname = map.get("itemname");// 安卓为产品ID
        int price = Integer.parseInt(map.get("itemrmb")); //价格
        int itemid = Integer.parseInt(map.get("itemmcash"));

    }

    /**
     * Runs when a purchase flow ends; on success it consumes the item, which lets the same item be
     * bought again. Reporting to the engine happens in verifyResult, not here.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {

            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(info)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            if (info == null) {
                Log.d(TAG, " info 为空 ");
            } else {
                Log.d(TAG, "info 不为空 " + info.getItemType());
                mIabHelper.consumeAsync(info, mConsumeFinishedListener);
            }
        }
    };

    /**
     * Answers the recharge request. Response code 0 records the purchase in pay.txt, sends an
     * AppsFlyer purchase event and replies res 0 with purchaseData, the encoded signature and
     * sendtoserver; any other code replies res 1. With no stored recharge command the reply starts
     * from an empty map.
     */
    void verifyResult(int responseCode, Intent data) {
        Map<String, String> cmd;
        if (rechargecmd != null) {
            Log.e("verifyResult", "rechargecmd 不为空");

            cmd = helper.GetMapByJson(rechargecmd);
        } else {
            Log.e("verifyResult", "rechargecmd 为空");
            cmd = new HashMap<String, String>();
        }

        if (responseCode == 0)//成功进行下一步
        {
            // INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE are the Play billing result extras
            // holding the purchase JSON and its signature.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Map<String, String> temp = new HashMap<String, String>();
            String cpid;

            // The recharge command must contain userid and a numeric itemrmb; e.g. itemrmb "30"
            // becomes revenue 30.
            AppsflyerPurchaseEvent(cmd.get("userid").toString(),Integer.parseInt(cmd.get("itemrmb")));// Log and Report PaymentEvent


            // A missing cpid gets the same fallback that inventory recovery writes, so both paths
            // store records of one shape.
            if ((cpid = cmd.get("cpid")) == null) {
                cpid = "dww";
            }
            temp.put("cpid", cpid);
            temp.put("purchaseData", purchaseData);
            // URL-encoding turns characters such as + and / in the signature into %2B and %2F
            // before it is stored or sent.
            temp.put("dataSignature", URLEncoder.encode(dataSignature));
            // The record is written before the reply, so the purchase is already on disk whatever
            // becomes of the reply.
            RecordPayInfo(temp);

            cmd.put("res", "0");
            cmd.put("platform", sdk);
            cmd.put("purchaseData", purchaseData);
            cmd.put("dataSignature", URLEncoder.encode(dataSignature));
            cmd.put("sendtoserver", "sendtoserver");
        } else {
            cmd.put("res", "1");
        }
        helper.CallNativeFun(cmd);

        Log.d("Google Billing", "sendtoserver   " + rechargecmd);
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the consumed SKU; the engine gets no reply.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (mIabHelper == null) {
            } else {
                Log.d("fix", purchase.getSku() + " 消耗成功");
            }
        }
    };


    /**
     * Reads the payload but accepts every purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }


    /**
     * Logs the message and shows it in a dialog with a single OK button on helper.Instance.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(helper.Instance);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Recovers purchases still owned at startup. Each owned item whose signature and data are
     * non-empty is written to pay.txt with cpid dww, and every owned purchase is then consumed,
     * even one whose record was skipped.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mIabHelper == null) return;
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "Query inventory was successful.");
                for (String sku : inventory.getAllOwnedSkus()) {
                    if (inventory.hasPurchase(sku)) //查询订单数据，如果没有奖励那么进行补单
                    {
                        Purchase purchase = inventory.getPurchase(sku);
                        String dataSignature = purchase.getSignature();
                        String purchaseData = purchase.getOriginalJson();

                        if (dataSignature != null && !dataSignature.isEmpty() &&
                                purchaseData != null && !purchaseData.isEmpty()) {
                            Map<String, String> temp = new HashMap<String, String>();
                            String cpid = "dww";
                            temp.put("cpid", cpid);
                            temp.put("purchaseData", purchaseData);
                            temp.put("dataSignature", URLEncoder.encode(dataSignature));
                            RecordPayInfo(temp);
                        }
                        Log.d("Fix", "sku  " + sku);
                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                }

            }
        }
    };


    /**
     * Keeps pay.txt as one JSON array of records: it reads the whole file, appends the record
     * unless one with the same purchaseData is there, and rewrites the file. E.g. a file
     * [{purchaseData A}] given A again stays at one element, while B makes two.
     */
    private void RecordPayInfo(Map<String, String> record) {
        String recordStr = "";
        File payRecordFile = new File(_path);
        Log.d("RecordPayInfo", payRecordFile.getPath());
        try {
            if (payRecordFile.exists()) {
                InputStreamReader isr = new InputStreamReader(new FileInputStream(payRecordFile), "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                String temp;
                // Lines are joined without separators, which the JSON parser does not need because
                // the file is written as a single line.
                while ((temp = br.readLine()) != null) {
                    recordStr += temp;
                }
                br.close();
                isr.close();
                Log.d("RecordPayInfo", "文件存在");
            } else {
                payRecordFile.createNewFile();
                Log.d("RecordPayInfo", "文件不存在");
            }
        } catch (Exception e) {
            // A read error is logged and work goes on with whatever text was read.
            Log.e("Read File ", e.getMessage());
        }

        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> temp : record.entrySet()) {
            try {
                jsonObject.put(temp.getKey(), temp.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONArray jsonArray;
            if (recordStr.isEmpty()) {
                jsonArray = new JSONArray();
            } else {
                // Text that is not a valid JSON array makes this throw, and the catch below skips
                // the write, so the file keeps its old contents.
                jsonArray = new JSONArray(recordStr);
            }

            Boolean hasInfo = false;
            int i;
            for (i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getJSONObject(i).getString("purchaseData").equals(jsonObject.getString("purchaseData"))) {
                    hasInfo = true;
                    break;
                }
            }

            if (!hasInfo) {
                jsonArray.put(jsonObject);
            }
            recordStr = jsonArray.toString();

            // the whole array is rewritten, so the file is overwritten
            FileOutputStream outStream = new FileOutputStream(payRecordFile, false);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
            bw.write(recordStr);
            bw.close();
            outStream.close();
            Log.d("RecordPayInfo", "写入到文件中");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void GoogleLogin() {
        getIdToken();
    }

    /**
     * Asks for an ID token issued for the server_client_id resource and for the email; the client
     * is built here without being connected.
     */
    private void GooglePlusInit() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(helper.Instance.getString(R.string.server_client_id))
                .requestEmail()
                .build();
        GoogleApiClient.OnConnectionFailedListener faildListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult result) {
                Log.d(TAG, "onConnectionFailed:" + result);
            }
        };
        mGoogleApiClient = new GoogleApiClient.Builder(helper.Instance)
                .addOnConnectionFailedListener(faildListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * The sign-in result returns under RC_GET_TOKEN to GoogleLoginOnActivityResult.
     */
    private void getIdToken() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        helper.Instance.startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    /**
     * On success the ID token becomes _token and LoginCallback reports GooglePlus; otherwise the
     * status message becomes the failure reason.
     */
    private void GoogleLoginOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GET_TOKEN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(TAG, "onActivityResult:GET_TOKEN:success:" + result.getStatus().isSuccess());
            if (result.isSuccess()) {
                String idToken = result.getSignInAccount().getIdToken();
                _token = idToken;
                Log.d(TAG, "idToken received: " + (idToken != null));
                LoginCallback(true, "GooglePlus", "");
            } else {
                LoginCallback(false, "GooglePlus", result.getStatus().getStatusMessage());
            }
        }
    }

    void GoogleLogout() {
        // Signs out only when the client is connected and changeaccount is 1, and disconnects in
        // the async callback after a successful sign-out. The reply below is sent at once, without
        // waiting for that callback.
        Map<String, String> logoutMap = helper.GetMapByJson(loginoutcmd);
        if (mGoogleApiClient.isConnected() && logoutMap.get("changeaccount").equals("1")) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
                        Log.d("GoogleLogout", "isSuccess");
                        mGoogleApiClient.disconnect();
                    }
                }
            });
        }

        if (regloginoutListencmd != null) {
            Map<String, String> cmd = helper.GetMapByJson(regloginoutListencmd);
            cmd.put("res", "0");
            helper.CallNativeFun(cmd);
        } else if (loginoutcmd != null) {
            logoutMap.put("res", "0");
            helper.CallNativeFun(logoutMap);
        }
    }

    /**
     * Opens a picker for video, image or audio; the chosen item continues in
     * googleOnActivityResult under REQ_SELECT_CONTENT.
     */
    public void googlePlusShare(String cmd) {
        Intent photoPicker = new Intent(Intent.ACTION_PICK);
        photoPicker.setType("video/*, image/*,audio/*");
        helper.Instance.startActivityForResult(photoPicker, REQ_SELECT_CONTENT);
    }

    /**
     * Shares the picked Uri through a Google+ share intent, typed with the MIME type the
     * ContentResolver reports, and shows a toast when no app can take the intent. A cancelled pick
     * does nothing.
     */
    private void googleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_SELECT_CONTENT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = intent.getData();
                ContentResolver cr = helper.Instance.getContentResolver();
                String mime = cr.getType(selectedImage);
                PlusShare.Builder share = new PlusShare.Builder(helper.Instance);
                share.setText("hello everyone!");
                share.addStream(selectedImage);
                share.setType(mime);
                Log.d("share.getIntent()  ", share.getIntent().toString());
                try {
                    helper.Instance.startActivityForResult(share.getIntent(), REQ_START_SHARE);
                } catch (ActivityNotFoundException e) {
                    // If we get here, there's no supporting package installed, even Google Play.
                    Toast.makeText(helper.Instance, "please make sure you installed Google+", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Looks up the MediaStore image row whose DATA equals the file's absolute path and appends its
     * _ID to the external images base Uri, e.g. id 42 gives .../images/media/42. If there is no
     * such row and the file exists, a new row is made through insertImage; otherwise null is
     * returned.
     */
    public Uri getShareContentUri(File mediaFile, String mimeType) {
        Uri uri = null;
        String filePath = mediaFile.getAbsolutePath();
        Cursor cursor = helper.Instance.getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{Images.Media._ID}, Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(Images.Media._ID));
            Uri baseUri = Uri
                    .parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (mediaFile.exists()) {
                ContentValues values = new ContentValues();
                uri = insertImage(values, filePath);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }


    /**
     * Builds the reply for both providers. A successful bind returns bindCmd with platform, token,
     * res 0 and loginmode. A successful login returns logincmd with res 0, username and password,
     * and an ext JSON of token, loginmode, ids, platform and Source; with uid 0 this gives
     * username google0 and openid "0". Failures reply res 1, and only a login failure carries the
     * reason in result.
     */
    void LoginCallback(Boolean isSuccess, String loginMode, String resultMsg) {
        if (isSuccess) {
            if (isBindAccount) {
                Map<String, String> cmd = helper.GetMapByJson(bindCmd);
                cmd.put("platform", sdk);
                cmd.put("token", _token);
                cmd.put("res", "0");
                cmd.put("loginmode", loginMode);
                helper.CallNativeFun(cmd);
                Log.d("isBindAccount success", loginMode);

                // Clearing the flag here means the next provider result is treated as a login
                // again.
                isBindAccount = false;
            } else {
                Map<String, String> cmd = helper.GetMapByJson(logincmd);
                cmd.put("res", "0");
                cmd.put("username", "google" + uid);
                cmd.put("password", "123");
                HashMap<String, String> map = new HashMap<>();
                map.put("token", _token);
                map.put("loginmode", loginMode);
                map.put("openid", "" + uid);
                map.put("platform", sdk);
                map.put("userid", "" + uid);
                map.put("accountname", "" + uid);
                map.put("Source", helper.Instance.getString(R.string.platformSource));
                cmd.put("ext", helper.GetJsonByMap(map));
                helper.CallNativeFun(cmd);

            }
        } else {
            if (isBindAccount) {
                Map<String, String> cmd = helper.GetMapByJson(bindCmd);
                cmd.put("platform", sdk);
                cmd.put("res", "1");
                cmd.put("loginmode", loginMode);
                helper.CallNativeFun(cmd);
                Log.d("Bind faild", cmd.toString());

                isBindAccount = false;
            } else {
                Map<String, String> cmd = helper.GetMapByJson(logincmd);
                cmd.put("res", "1");
                cmd.put("result", resultMsg);
                cmd.put("loginmode", loginMode);
                helper.CallNativeFun(cmd);
                Log.d("Login faild", cmd.toString());

            }
        }
    }

    /**
     * Sends an af_login event: userName as the customer id, loginType as an integer (0 when it is
     * missing or not numeric) and loginDate passed on as given.
     */
    public void LoginSuccessEvent(String cmd) {
        Map<String, String> map = helper.GetMapByJson(cmd);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", map.get("userName"));//赋值开发者系统唯一玩家ID


        Integer loginType = 0;
        try {
            loginType = Integer.parseInt(map.get("loginType"));
        } catch (Exception e) {
            Log.d("loginType", e.getMessage());
        }


        eventValue.put("af_content_type", loginType);

        eventValue.put("af_date_a", map.get("loginDate")); //时间 前端传ex."16:32:12" 到后端再接着转
        AppsFlyerLib.getInstance().trackEvent(helper.Instance, "af_login", eventValue);

    }

    /**
     * Sends af_purchase with price as revenue in USD; an empty userID is replaced by the AppsFlyer
     * UID of the device, so the event always carries a content id.
     */
    void AppsflyerPurchaseEvent(String userID,int price) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_type", "category_a");
        eventValue.put("af_content_id", userID.isEmpty()? AppsFlyerLib.getInstance().getAppsFlyerUID(helper.Instance):userID);
        eventValue.put("af_currency", "USD");
        AppsFlyerLib.getInstance().trackEvent(helper.Instance, "af_purchase", eventValue);
    }

}
