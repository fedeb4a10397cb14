/*
 * Hosts the game in a WebView behind a startup screen, which shows either a startup video or a
 * blinking start image. It bridges page navigation to native features: sound players, resource
 * downloads, in-app payment, push registration, store review and file picking. onCreate binds the
 * buttons, builds core services and the WebView, then loads the start URL; the start button or the
 * end of the video calls finishStartUp, which hides the startup layer, starts audio and calls
 * onPageReady. The inner WebViewClientImpl decides in shouldOverrideUrlLoading which URLs are
 * handled natively. After each page finishes, onPageLoaded reads custom-scheme arguments from that
 * page's URL and runs the matching commands. State is shared through the default SharedPreferences
 * (appToken, userId, cookieString, download flags) and through activity fields such as
 * isStartUpDone and the players, which stay null until their init task has run.
 */
package jp.pelleria.activities;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.pelleria.ExternalApp;
import jp.pelleria.cache.CacheManager;
import jp.pelleria.cache.StorageChecker;
import jp.pelleria.debug.DebugCommands;
import jp.pelleria.filechooser.FileChooserHandler;
import jp.pelleria.sound.BgmPlayer;
import jp.pelleria.sound.CvPlayer;
import jp.pelleria.sound.EffectPlayer;
import jp.pelleria.sound.SePlayer;
import jp.pelleria.sound.SoundPlayer;
import jp.pelleria.support.ActivityRegistry;
import jp.pelleria.support.LocalizedStrings;
import jp.pelleria.support.NotificationPermission;
import jp.pelleria.support.ProgressController;
import jp.pelleria.support.TaskRunner;
import jp.pelleria.support.UrlBuilder;
import jp.pelleria.support.UrlUtils;
import jp.pelleria.web.ApiRequest;
import jp.pelleria.web.BaseWebViewController;
import jp.pelleria.web.WebViewListener;
import jp.pelleria.web.WebViewState;
import jp.pelleria.web.view.CustomWebChromeClient;
import jp.pelleria.web.view.CustomWebViewClient;
import jp.pelleria.web.view.WebViewController;
import jp.tormetia.R;
import jp.tormetia.iab.Payment;
import jp.tormetia.support.CustomURIHandler;
import jp.tormetia.support.DialogManager;
import jp.tormetia.support.DisplayInfo;
import jp.tormetia.support.EventTracker;
import jp.tormetia.support.NoButtonDialogFragment;
import jp.tormetia.support.OKDialogFragment;
import jp.tormetia.support.RenewButton;
import jp.tormetia.support.ResourceManager;
import jp.tormetia.support.Str;
import jp.tormetia.support.YesNoDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements Payment.ResultListener
{
    /**
     * The four players are created in initManagers inside a TaskRunner task, so every use in this
     * class guards them with a null check.
     */
    private CvPlayer cvPlayer;
    private EffectPlayer effectPlayer;
    private SePlayer sePlayer;
    /**
     * Assigned in bindButtons before anything else touches it; playStartupVideo,
     * startBlinkAnimation and the touch routing all dereference it without a null check.
     */
    private ImageButton startButton = null;
    /**
     * Stays null when the app has no "clear_cache_button" drawable; every use checks for null
     * first.
     */
    private ImageButton clearCacheButton = null;
    private YesNoDialogFragment yesNoDialog;
    /**
     * Null when there is no startup video resource or when the prepared video reports no audio
     * session; a start tap then finishes startup directly instead of playing the video.
     */
    private VideoView videoView;
    private OKDialogFragment messageDialog;
    private NoButtonDialogFragment progressDialog;
    private RenewButton renewView;
    private BgmPlayer bgmPlayer = null;
    /**
     * Pending WebView file-chooser callback; set by the chooser handler in initWebView and
     * completed and cleared in handleFileChooserResult.
     */
    public ValueCallback<Uri[]> fileChooserCallback = null;
    /**
     * Set by loginWithToken; onPageReady only sends the fade-in and cookie events when it is true,
     * and otherwise logs in again.
     */
    private boolean isLoading = false;
    private boolean skipFadeIn = false;
    /**
     * Gates the SE, CV and effect sound commands and the back-key exit dialog; set again in
     * onPageReady after finishStartUp.
     */
    private boolean isStartUpDone = false;
    /**
     * When true, the back key is forwarded to the page as a "PushBackButton" event instead of
     * navigating the WebView history.
     */
    private boolean pushBackPressed = false;
    /**
     * Bound to the main looper so the delayed retries (page reload, push registration) and the
     * storage check run on the UI thread; onDestroy drops everything still queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index into retryDelays for push registration; it is never reset, so the activity makes at
     * most retryDelays.length retries.
     */
    private int retryCount = 0;
    private Payment paymentManager = null;

    /**
     * Seconds to wait before each push registration retry, used in order: 7 s before the first
     * retry, then 3 s and 3 s.
     */
    int[] retryDelays = new int[]{7, 3, 3};

    private SharedPreferences prefs;
    private WebViewController webManager;
    /**
     * When non-null, onPageReady passes it to the BGM player as a command, starts playback and
     * then clears it, so it runs once.
     */
    private String pendingUrl = null;
    private CacheManager cacheManager;
    private ProgressController progressController;
    private NotificationPermission notificationPermission;
    private LocalizedStrings stringManager;
    private RequestQueue requestQueue;
    /**
     * Created in initWebView; it is the listener behind the CustomWebViewClient and keeps the
     * retry and last-URL state for page loads.
     */
    private WebViewClientImpl webViewClient = null;
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: the buttons must be bound before playStartupVideo
        // uses startButton, and initCore must run before setLayoutVisible because initWebView
        // assigns baseLayout.
        super.onCreate(savedInstanceState);
        isLoading = false;
        isStartUpDone = false;
        pushBackPressed = false;
        setContentView(R.layout.layout_base);
        // Registers this instance under a string key so other code can look it up through
        // ActivityRegistry.
        ActivityRegistry.register("activities.MainActivity", this);

        bindButtons();
        playStartupVideo();
        initCore();

        setLayoutVisible(true);

        isStartUpDone = true;

        // Keeps the startup layer drawn above the WebView that initWebView added to mainLayout.
        findViewById(R.id.startUpLayout).bringToFront();

        initBaseActivity();

        // Issues the first page load; it needs the webManager and progressController that initCore
        // has already created.
        loginWithToken();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Push registration is also repeated in onPageReady; registerPushUser retries itself with
        // the delays in retryDelays.
        registerPush();

        // iap
        initPaymentIfNeeded();

        // ストレージの容量チェック
        cacheManager.checkStorage(result -> onStorageChecked(result));

        // 通常は起動時に１回だけ呼ばれる
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);

        // The request queue created just above must exist first, because requestDeleteCache adds
        // its request to it.
        handleUsedParamsRequest();

        // Each name is matched against page URLs by DebugCommands.dispatch, which onPageLoaded
        // calls for every finished page.
        registerTestCommands();
    }

    private void registerTestCommands() {
        DebugCommands.register("resetSP", this::resetPrefs);
        DebugCommands.register("setBonusId", this::setBonusId);
        DebugCommands.register("iabTest", this::testIab);
    }

    private void handleUsedParamsRequest() {

        // Builds the API URL for the list of query parameters still in use; the response tells
        // cacheManager which cached entries to keep.
        final String usedQuery = UrlBuilder.buildApiUrl(webManager.getHost(), webManager.getSecondaryHost(), "usedQueryParameter", null);

        TaskRunner.getInstance().run(
                TaskRunner.TaskType.Delete,
                () -> requestDeleteCache(usedQuery),
                null
        );
    }

    /**
     * Called when the startup video completes or when the start button is tapped with no video; it
     * switches from the startup screen to the game view.
     */
    private void finishStartUp()
    {
        setStartUpVisibility(View.GONE);

        if(cvPlayer != null)
            cvPlayer.play();

        if(bgmPlayer != null)
            bgmPlayer.play();

        setLayoutVisible(false);
        // The fade-in or login step in onPageReady runs only after the startup layer is hidden and
        // audio has started.
        onPageReady();
    }

    /**
     * Preferences and appContext are assigned before initServices and initWebView, because the
     * players and the web client both read them.
     */
    private void initCore()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        cacheManager = new CacheManager(this);
        stringManager = new LocalizedStrings(this);
        notificationPermission = new NotificationPermission(this, prefs);
        appContext = getApplicationContext();

        initServices();

        initWebView();

        messageDialog = new OKDialogFragment();
        yesNoDialog = new YesNoDialogFragment();
        progressDialog = new NoButtonDialogFragment();
    }

    /**
     * Used both to hide the startup screen (GONE) and to show it again (VISIBLE) from showStartUp;
     * the optional button and video are skipped when null.
     */
    private void setStartUpVisibility(int visibility) {
        findViewById(R.id.startUpLayout).setVisibility(visibility);
        startButton.setVisibility(visibility);

        if(null != clearCacheButton)
            clearCacheButton.setVisibility(visibility);

        if(null != videoView)
            videoView.setVisibility(visibility);
    }

    /**
     * Applies nothing unless isPortraitOrTablet() is true. With visible set, the status bar is
     * also hidden through SYSTEM_UI_FLAG_FULLSCREEN; otherwise only the navigation bar is hidden.
     */
    private void setFullscreenFlags(View view, boolean visible) {
        if (!isPortraitOrTablet()) { return; }
        view.setSystemUiVisibility(
                visible
                        ?
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        :
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    private void bindButtons() {

        // スタートボタン
        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(this::onStartClicked);

        // キャッシュクリアボタン
        String packageName = getApplicationContext().getPackageName();
        // getIdentifier returns 0 when no drawable with that name exists, so the button is wired
        // only for builds that ship the image.
        final int resId = getResources().getIdentifier("clear_cache_button", "drawable", packageName);
        if(resId > 0) {

            clearCacheButton = findViewById(R.id.clearCacheButton);
            clearCacheButton.setImageResource(resId);
            clearCacheButton.setOnClickListener(this::onClearCacheClicked);
        }
    }

    /**
     * Only the true case sets fullscreen flags; finishStartUp passes false and just triggers a new
     * layout pass.
     */
    private void setLayoutVisible(boolean visible)
    {
        if(visible) {
            setFullscreenFlags(findViewById(R.id.startUpLayout), true);
            setFullscreenFlags(startButton, true);
            setFullscreenFlags(findViewById(R.id.startImageView), true);
            setFullscreenFlags(baseLayout, true);
        }

        baseLayout.requestLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dgeg2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action; other items go to the default
        // handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the WebView callbacks through CustomWebViewClient. It chooses which navigations are
     * handled natively, retries failed loads, runs URL-embedded commands after each page, and
     * drives the resource download flow.
     */
    protected class WebViewClientImpl implements WebViewListener {

        /**
         * Read from preferences once at construction and replaced in saveLoginInfo when a login
         * page yields a new token; used for top-page redirects and purchases.
         */
        private String appToken;
        private SharedPreferences prefs;

        /**
         * Counts consecutive network retries; reset to 0 only when a page finishes without a
         * pending reload.
         */
        int retryAttempts = 0;
        /**
         * Set when a retry is scheduled, so the onPageFinished for the failed load neither resets
         * retryAttempts nor records that URL as lastPageUrl.
         */
        boolean hasPendingReload;
        /**
         * Last page that finished without a pending retry; retryLoad reloads it against the base
         * URL.
         */
        private String lastPageUrl = null;
        /**
         * Last finished URL of any kind; a change of URL resets the CV and effect players.
         */
        private String lastLoadedUrl = null;

        protected WebViewClientImpl(SharedPreferences prefs) {
            this.prefs = prefs;
            appToken = prefs.getString("appToken", null);
        }

        /**
         * Returning true means the URL was handled natively and the WebView does not load it;
         * false lets the WebView continue. The checks run in a fixed order, and the first match
         * wins.
         */
        @Override
        public boolean shouldOverrideUrlLoading(String url) {
            webManager.setState(WebViewState.Loading);
            progressController.show();
            // The stored cookie string is pushed to the page on every navigation, before any URL
            // check.
            sendCookieInfo();

            if (webManager.getState() == WebViewState.BackButtonPressed) {
                return true;
            }

            Log.d("WebViewClient", "shouldOverrideUrlLoading: " + url);
            Log.d("RequestPage", url);

            String userId = prefs.getString("userId", null);

            // メール
            if (url.startsWith("mailto:")) {
                progressController.hide();

                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(url));
                startActivity(intent);
                // The mail intent replaces the game: the activity finishes right after starting
                // it.
                MainActivity.this.finish();

                return true;
            }

            EventTracker.sendPartyTrackEvent(url);

            Intent intent;
            final CustomURIHandler.Handler behavior = CustomURIHandler.handler(url);
            // URLs claimed by CustomURIHandler run natively with the application context and never
            // reach the WebView.
            if (behavior.canHandle()) {
                progressController.hide();
                behavior.run(appContext);

                return true;
            }

            // 決済処理
            final String chargeId = UrlUtils.getQuery(
                    url,
                    "charge_no"
            );

            // Any URL with a charge_no query is consumed, even when the payment manager is not yet
            // built. A bonusId that fails to parse makes getIntQuery throw before
            // onBuyButtonClicked, so only the error dialog appears.
            if (null != chargeId) {
                if(null != paymentManager) {
                    try {
                        int bonusId = UrlUtils.getIntQuery(url, "bonusId");
                        paymentManager.onBuyButtonClicked(chargeId, appToken);

                    } catch (ParseException ex) {

                        showError("payment.error.invalid", "invalidBonusId");
                    }
                }

                return true;
            }

            String pushCheck =
                    Str.getCustomSchemeArgument(
                            "pushCheck",
                            url
                    );

            if (null != pushCheck) {
                // Only the exact argument "PUSH_CHECK_ON" triggers the notification permission
                // prompt; other values are ignored, and the URL keeps going through the checks
                // below.
                if (pushCheck.equals("PUSH_CHECK_ON"))
                    notificationPermission.confirm();
            }

            // 外部アプリ系
            final ExternalApp externalApp = ExternalApp.fromUrl(url);
            if (null != externalApp) {

                String host = BaseWebViewController.hostOf(url);
                String secondaryHost = BaseWebViewController.secondaryHostOf(url);

                // The external app URL is rebuilt from the host of the tapped URL plus the app's
                // path and its token from preferences, then loaded in place of the original.
                url = UrlBuilder.buildExternalAppUrl(
                        host,
                        secondaryHost,
                        externalApp.getPath(),
                        externalApp.getToken(prefs)
                );

                loadRequest(url);
                return true;
            }

            // ハッシュタグ除去
            String loadRequestTarget = url;
            if (url.contains("#"))
                loadRequestTarget = url.substring(0, url.indexOf("#"));

            // リソースチェックの場合はチェック用の判定
            String resourceCheckCallback = Str.getCustomSchemeArgument(
                    "resourceCheck",
                    url
            );
            if (resourceCheckCallback != null) {

                // 保存済みの値と同じ場合はそのまま読み込む
                String checkedVersion = ResourceManager.getCheckedVersion(prefs);
                // A version equal to the one already saved is loaded without asking, so the
                // download prompt appears only when the server reports a new value.
                if (resourceCheckCallback.equals(checkedVersion)){
                    loadRequest(loadRequestTarget);
                    return true;
                }

                // The new version is stored before the dialog is shown, so the same version never
                // prompts twice even if the player answers No. The method then goes on with the
                // checks below.
                ResourceManager.saveCheckedVersion(
                        prefs,
                        resourceCheckCallback
                );

                String finalLoadRequestTarget = loadRequestTarget;
                DialogManager.setDialogFragmentBase(MainActivity.this,
                        yesNoDialog,
                        "",
                        "res.download.check",
                        "CheckYesNoDialog",
                        (dialog, args) -> {

                    YesNoDialogFragment fragment = (YesNoDialogFragment) dialog;

                    // Yes starts the resource download; No just loads the fragment-stripped target
                    // URL.
                    fragment.setOnClickListeners(
                            (ignored, ignored2) -> onDownloadAccepted(ignored, ignored2),
                            (ignored, ignored2) -> openRequestedUrl(finalLoadRequestTarget, ignored, ignored2)
                    );

                    args.putString(YesNoDialogFragment.NO_TEXT, stringManager.get("res.select.no"));
                });
            }

            if (url.startsWith(UrlBuilder.getTopUrl())) {
                // A logged-in user who reaches the top page is redirected to the login URL built
                // with appToken; a logged-out user falls through to the default WebView load.
                if (isLoggedIn()) {
                    loadRequest(UrlBuilder.getLoginUrl(appToken));
                    return true;
                }
            } else {

                // リロード時の設定反映
                if (url.equals(UrlBuilder.getReloadUrl(
                        webManager.getHost(),
                        webManager.getSecondaryHost()
                ))) {
                    if (sePlayer != null) {
                        sePlayer.stopAll();
                    }
                    sendSoundSettings();
                    return true;
                }

                // ストア
                if (url.startsWith("market://")) {
                    intent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                            );
                    startActivity(intent);
                    MainActivity.this.finish();
                    return true;
                }
            }

            webManager.evaluateJavascript("", null);
            webManager.evaluateJavascript("", jsonObject -> {
            });

            // When the WebView state is not busy and startup has finished, SE is stopped and
            // suspended while the next page loads; onPageLoaded lifts the suspension.
            if (!webManager.getState().isBusy()) {
                if (sePlayer != null) {
                    if (isStartUpDone) {

                        sePlayer.stopAll();
                        sePlayer.setSuspended(true);
                    }
                }
            }

            // WebViewで開く
            return false;
        }

        /**
         * Dialog No handler for the resource check; it loads the URL captured when the dialog was
         * set up.
         */
        private void openRequestedUrl(String requestUrl, DialogInterface ignored, int ignored2)
        {
            loadRequest(requestUrl);
        }

        private void onDownloadAccepted(DialogInterface ignored, int ignored2)
        {
            startDownloadTask();
        }

        @Override
        public void onHttpError(String description, int errorCode, Map<String, String> headers) {

            onNetworkError();
        }

        /**
         * Shared by onHttpError and onReceivedError. When the renew button is inactive and startup
         * is done, it retries up to 5 times at 2-second intervals. For example, the sixth
         * consecutive error, with retryAttempts already at 5, shows the network dialog, whose OK
         * restarts the activity.
         */
        private void onNetworkError()
        {
            webManager.setState(WebViewState.Idle);
            isLoading = false;

            if (renewView.isActive() == false &&
                    isStartUpDone) {

                if (retryAttempts < 5) {

                    hasPendingReload = true;
                    ++retryAttempts;
                    progressController.show();
                    handler.postDelayed(this::retryLoad, 2000);

                } else {

                    progressController.hide();
                    // エラーダイアログ出す
                    OKDialogFragment dialog = new OKDialogFragment();
                    dialog.setOnClickListener(this::onBackToTitle);

                    DialogManager.setDialogFragmentBase(MainActivity.this,
                            dialog,
                            "",
                            "dialog.message.network",
                            "backToTitle",
                            null
                    );
                }
            } else
                progressController.hide();
        }

        private void onBackToTitle(DialogInterface ignored, int ignored2) {

            restartActivity();
        }

        /**
         * With the renew button active, a plain reload is enough; otherwise the last good page is
         * loaded again against the base URL.
         */
        private void retryLoad() {

            if (renewView.isActive()) {
                webManager.reload();
                return;
            }

            webManager.loadWithBase(webManager.getBaseUrl(), lastPageUrl);
        }

        @Override
        public void onPageStarted(String url) {

        }

        @Override
        public WebResourceResponse interceptRequest(String url) {
            // Lets cacheManager answer requests from its local cache; a null result lets the
            // WebView fetch the resource normally.
            return cacheManager.getCachedResponse(url);
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {

            onNetworkError();
        }

        @Override
        public void onPageFinished(String url) {
            Log.d("WebViewClient", "onLoadFinished : " + url);

            // onPageLoaded runs before the state returns to Idle, so its isBusy check still sees
            // the state left by the load.
            onPageLoaded(url);

            sendNativeEvent("FadeInCurrent", "");

            webManager.setState(WebViewState.Idle);

            if (!hasPendingReload) {

                retryAttempts = 0;
                progressController.hide();
                lastPageUrl = url;
            }

            hasPendingReload = false;
        }

        /**
         * Runs the per-page native work in order: sound resets, cookie capture, sound config
         * export, and the download checks. It then executes URL-embedded commands, and the
         * resource recheck, deleteCache, forceRequestReview and confirmNotifications commands each
         * end the method early.
         */
        private void onPageLoaded(String url) {

            if (sePlayer != null)
                sePlayer.setSuspended(false);

            // The CV and effect players are reset only when the URL differs from the previous
            // finished page, so reloading the same URL keeps them running.
            if (!url.equals(lastLoadedUrl)) {

                if (cvPlayer != null)
                    cvPlayer.reset();

                if (effectPlayer != null)
                    effectPlayer.reset();
            }

            lastLoadedUrl = url;

            if (isLoginOrAuthPage(url)) {

                // Cookieを保存する
                String cookie = webManager.getCookie(url);

                if (null != cookie)
                    saveLoginInfo(cookie);
            }

            if (UrlBuilder.isSoundConfigPage(url)) {

                if (bgmPlayer != null &&
                        sePlayer != null &&
                        cvPlayer != null) {

                    // Sends the three enabled flags in BGM, SE, CV order as one string, for
                    // example "true, false, true".
                    String value = String.format(
                            "%s, %s, %s",
                            bgmPlayer.isEnabled(),
                            sePlayer.isEnabled(),
                            cvPlayer.isEnabled()
                    );

                    webManager.callJsFunction(
                            "exports.common.app.saveSoundConfig",
                            value,
                            null
                    );
                }
            }

            // The remaining steps need an idle WebView and a cookie for this URL; without either,
            // no download or command processing happens for this page.
            if (webManager.getState().isBusy())
                return;

            if (webManager.getCookie(url) == null)
                return;

            // リソース強制DLの場合はDL処理実行
            if (ResourceManager.isDownloading(prefs))
                startDownloadTask();

            // The queue flag is still set only if applyDownloads stopped part-way; this marks a
            // retry, which the isDownloading check above acts on for the next page.
            if (ResourceManager.isQueueDownloading(prefs)) {

                prepareDownloadRetry();
            }

            if (bgmPlayer != null)
                if (bgmPlayer.shouldApplySettings(url)) {

                    bgmPlayer.applySettings();
                    sendSoundSettings();
                }

            if (sePlayer != null)
                if (sePlayer.shouldApplySettings(url))
                    sendSoundSettings();

            if (cvPlayer != null)
                if (cvPlayer.shouldApplySettings(url))
                    sendSoundSettings();

            // hwa option
            applyHwaOption(url);

            // リソースリチェックの場合はRecheckダイアログ
            String resourceRecheckCallback = Str.getCustomSchemeArgument(
                    "resourceRecheck",
                    url
            );

            if (null != resourceRecheckCallback) {

                DialogManager.setDialogFragmentBase(MainActivity.this,
                        yesNoDialog,
                        "",
                        "res.download.recheck",
                        "RecheckYesNoDialog",
                        (ignored1, ignored2) -> prepareRecheckDialog(ignored1, ignored2));
                return;
            }

            String deleteCacheCallback = Str.getCustomSchemeArgument(
                    "deleteCache",
                    url
            );

            if (null != deleteCacheCallback) {
                // Cache Delete
                ArrayList<String> list = new ArrayList<>();
                cacheManager.delete(list, false);
                return;
            }

            Str.getCustomSchemeArgument(
                    "sendMsgToUnity",
                    url
            );

            if (Str.getCustomSchemeArgument(
                    "forceRequestReview",
                    url
            ) != null) {
                // The in-app review flow is only requested on API 21 and above; the command ends
                // processing either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ReviewManager manager = ReviewManagerFactory.create(appContext);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> onReviewComplete(manager, task));
                }
                return;
            }

            if (Str.getCustomSchemeArgument(
                    "confirmNotifications",
                    url
            ) != null) {
                notificationPermission.confirm();
                return;
            }

            if (Str.getCustomSchemeArgument(
                    "stopBGM",
                    url
            ) != null) {
                if (bgmPlayer != null)
                    bgmPlayer.stop(true);
            }

            String stopSoundCallback = Str.getCustomSchemeArgument(
                    "stopSound",
                    url
            );

            if (null != stopSoundCallback) {
                // The argument holds one digit per player separated by "_"; for example "1_0_1_0"
                // stops SE and pauses the effect player, and leaves BGM and CV alone.
                applySoundConfig(stopSoundCallback);
            }

            // 決済再開
            if (Str.getCustomSchemeArgument(
                    "resumePayment",
                    url
            ) != null) {
                if(null != paymentManager)
                    paymentManager.resumePayment();
            }

            // Debug commands and sound commands run last, only for pages that reached this point
            // without an early return.
            DebugCommands.dispatch(url);
            handleSoundCommand(url);
        }

        /**
         * Launches the review flow only when the request succeeded; failures and the flow's own
         * result are ignored.
         */
        private void onReviewComplete(ReviewManager manager, Task<ReviewInfo> task) {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(
                        task1 -> {
                        }
                );
            }
        }

        /**
         * Only Yes gets a listener, which starts the download; the No button text is set through
         * the dialog's arguments.
         */
        private void prepareRecheckDialog(Fragment dialog, Bundle args) {
            YesNoDialogFragment fragment = (YesNoDialogFragment) dialog;
            fragment.setOnClickListeners(
                    (ignored3, ignored4) -> onRecheckAccepted(ignored3, ignored4),
                    null
            );

            args.putString(YesNoDialogFragment.NO_TEXT, stringManager.get("res.select.no"));
        }

        private void onRecheckAccepted(DialogInterface dialogInterface, int which) {
            startDownloadTask();
        }

        /**
         * True for pages that can carry login data: the controller's login pages, the auth path,
         * or the login URL with no token.
         */
        private boolean isLoginOrAuthPage(String url) {
            return webManager.isLoginPage(url) ||
                    url.contains(UrlBuilder.getAuthPath()) ||
                    url.contains(UrlBuilder.getLoginUrl(null));
        }

        /**
         * Shows the progress dialog, then requests the resource map. The completion listener
         * passed to each result dialog hides the progress dialog when that dialog is shown, so the
         * two never stay on screen together.
         */
        void startDownloadTask() {

            DialogManager.OnShowFragmentListener completion =
                    (dialog, args) ->
                            hideProgressOnCheckResult(dialog, args);

            DialogManager.setDialogFragmentBase(MainActivity.this,
                    progressDialog,
                    "",
                    "res.download.inprogress",
                    "downloading",
                    null
            );

            ApiRequest req =
                    buildResourceRequest(
                            (response) -> handleDownloadResponse(completion, response),
                            (error) -> onDownloadError(completion, error)
                    );

            // Uses the queue created in onPostCreate; calling this before that point has no queue
            // to add to.
            requestQueue.add(req);
        }

        ApiRequest buildResourceRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

            String resourceUrl = UrlBuilder.buildApiUrl(
                    webManager.getHost(),
                    webManager.getSecondaryHost(),
                    "resourceMap",
                    new HashMap<UrlBuilder.ParamKey, String>() {
                        {
                            // The query sends the stored version map, a fixed app version value
                            // and the userId, which falls back to "0" when none is stored.
                            put(UrlBuilder.ParamKey.Ver, ResourceManager.getVersionMap(WebViewClientImpl.this.prefs));
                            put(UrlBuilder.ParamKey.AppVer, "1123");
                            put(UrlBuilder.ParamKey.UserId, WebViewClientImpl.this.prefs.getString("userId", "0"));
                        }
                    }
            );

            return new ApiRequest(resourceUrl, null, listener, errorListener);
        }

        private void hideProgressOnCheckResult(Fragment ignored, Bundle ignored2)
        {
            DialogManager.hideFragment(MainActivity.this, progressDialog);
        }

        @SuppressLint("ApplySharedPref")
        private void saveLoginInfo(String cookie) {

            // Token and userId are written only when both are non-empty, and the cookie is written
            // whenever it is non-empty, so either part can be saved alone.
            SharedPreferences.Editor edit = prefs.edit();

            Map<String, String> tokens = webManager.getLoginParams();

            String token = tokens.get("appToken");
            String userId = tokens.get("userId");

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId))
            {
                appToken = token;
                edit.putString("appToken", token)
                        .putString("userId", userId);

                Log.d("CRZ_WEBVIEW_TEST", "LOGIN情報を記録 : " + userId);
            }

            if (!TextUtils.isEmpty(cookie)) {
                edit.putString("cookieString", cookie);
            }

            // commit writes synchronously, so the login data is on disk before the next step reads
            // it.
            edit.commit();
        }

        /**
         * Both markers are checked independently; a URL containing both ends with acceleration
         * off. Each change shows a toast built from the "option.hwa" format string filled with the
         * enabled or disabled label.
         */
        private void applyHwaOption(String url) {

            String format = stringManager.get("option.hwa");

            if (url.contains("HW_ON")) {
                webManager.setHardwareAccelerated(true);
                String availableStatus = stringManager.get("option.enabled");
                Toast.makeText(
                        appContext,
                        String.format(format, availableStatus),
                        Toast.LENGTH_LONG
                ).show();
            }
            if (url.contains("HW_OFF")) {
                webManager.setHardwareAccelerated(false);
                String availableStatus = stringManager.get("option.disabled");
                Toast.makeText(
                        appContext,
                        String.format(format, availableStatus),
                        Toast.LENGTH_LONG
                ).show();
            }
        }

        /**
         * Sets the downloading flag and the Yes listener of the shared yes/no dialog, but does not
         * show it; the next qualifying page load starts the download through the isDownloading
         * check.
         */
        private void prepareDownloadRetry() {
            ResourceManager.saveDownloading(prefs, true);

            yesNoDialog.setOnClickListeners(
                    (ignored, ignored2) -> onRetryConfirmed(ignored, ignored2),
                    null
            );
        }

        private void onRetryConfirmed(DialogInterface ignored, int ignored2) {
            startDownloadTask();
        }

        /**
         * Only values exactly "0" act; any other value, or a missing position, leaves that player
         * unchanged. Positions beyond index 3 are ignored.
         */
        private void applySoundConfig(String value) {

            // "0" の位置のプレイヤーを止める (BGM, SE, CV, Effect の順)
            String settingsArray[] = value.split("_");

            for (int index = 0; index < settingsArray.length; ++index) {

                boolean isMute = settingsArray[index].equals("0");

                if (isMute) {

                    switch (index) {
                        case 0:
                            if (bgmPlayer != null)
                                bgmPlayer.stop(true);
                            break;
                        case 1:
                            if (sePlayer != null)
                                sePlayer.stop();
                            break;
                        case 2:
                            if (cvPlayer != null)
                                cvPlayer.pause();
                            break;
                        case 3:
                            if (effectPlayer != null)
                                effectPlayer.pause();
                            break;
                    }
                }
            }
        }

        private void onDownloadError(DialogManager.OnShowFragmentListener completion, VolleyError error) {
            error.printStackTrace();

            final String message = stringManager.get("res.download.failed");
            showErrorDialog(message, "JsonDownloadError", completion);
        }

        /**
         * The response must contain data.settings and data.downloads. A JSON error shows the
         * invalid-data dialog, and any other exception, such as a non-numeric download key, shows
         * the expand-error dialog.
         */
        private void handleDownloadResponse(DialogManager.OnShowFragmentListener completion, JSONObject response) {

            try {

                JSONObject data = response.getJSONObject("data");

                applySettings(data.getJSONObject("settings"));

                // Settings are stored before downloads are queued, so they are kept even when
                // nothing needs downloading and the "latest" message is shown.
                if (applyDownloads(data.getJSONObject("downloads"))) {
                    startResourceDownload();
                    return;
                }

                // リソースが何もない場合はエラーを出す
                final String message = stringManager.get("res.download.latest");
                showErrorDialog(message, "canDownload", completion);

            } catch (JSONException e) {

                e.printStackTrace();

                // リソースが不正な場合はエラーを出す
                final String message = stringManager.get("res.error.data.invalid");
                showErrorDialog(message, "JsonParseError", completion);

            } catch (Exception e) {

                e.printStackTrace();

                final String message = stringManager.get("res.error.data.expand");
                showErrorDialog(message, "DataParseError", completion);

            }
        }

        /**
         * Each setting is stored as a string under its key plus "ResourceSetting"; for example, a
         * key "voice" with value 2 becomes "voiceResourceSetting" = "2".
         */
        private void applySettings(JSONObject json) throws JSONException {

            SharedPreferences.Editor edit = prefs.edit();

            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                String value = json.getString(key);
                edit.putString(key + "ResourceSetting", value);
            }

            edit.apply();
        }

        /**
         * Each key is a numeric resource type and each value is an array of ids, saved as that
         * type's next download queue. Returns true when at least one array is non-empty; a
         * response whose arrays are all empty returns false.
         */
        private boolean applyDownloads(JSONObject json) throws JSONException {

            // リソースDL開始の印を刻む
            ResourceManager.saveQueueDownloading(prefs, true);

            boolean hasDownloads = false;

            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                // keyを数値に変換
                ResourceManager.Type resType = ResourceManager.Type.get(Integer.parseInt(key));

                JSONArray jsonIds = json.getJSONArray(key);

                ArrayList<String> downloadList = new ArrayList<>();

                for (int idIndex = 0; idIndex < jsonIds.length(); ++idIndex) {

                    hasDownloads = true;

                    String id = jsonIds.getString(idIndex);
                    downloadList.add(id);
                }

                ResourceManager.saveNextDownloadQueue(prefs, resType, downloadList);
            }

            ResourceManager.saveQueueDownloading(prefs, false);
            return hasDownloads;
        }

        private void startResourceDownload() {

            DialogManager.OnShowFragmentListener completion =
                    (dialog, args) -> hideProgressOnDownloadResult(dialog, args);

            // ResourceManager reports back through the two callbacks; both pass a completion
            // listener that hides the progress dialog once the result dialog is shown.
            ResourceManager.startDownload(
                    MainActivity.this,
                    prefs,
                    () -> onDownloadComplete(completion),
                    (resError) -> onDownloadFailed(completion, resError)
            );
        }

        private void hideProgressOnDownloadResult(Fragment ignored, Bundle ignored2)
        {
            DialogManager.hideFragment(MainActivity.this, progressDialog);
        }

        private void onDownloadComplete(DialogManager.OnShowFragmentListener completion)
        {
            // Clearing the flag here, and only here, stops later page loads from restarting the
            // download.
            ResourceManager.saveDownloading(prefs, false);

            // 成功ダイアログを出す
            String message = "res.download.complete";
            DialogManager.setDialogFragmentBase(MainActivity.this,
                    messageDialog,
                    "",
                    message,
                    "successDownload",
                    completion
            );
        }

        /**
         * The downloading flag is left set, so the download is attempted again on a later page
         * load.
         */
        private void onDownloadFailed(DialogManager.OnShowFragmentListener completion, Exception resError)
        {
            Log.e("resourceCheck", resError.getMessage());

            // エラーダイアログ出す
            final String message = stringManager.get("res.download.failed");

            showErrorDialog(message, "startDownloadCheck", completion);
        }

        private void showError(String message, String caller)
        {
            showErrorDialog(message, caller, null);
        }

        /**
         * All error dialogs reuse the single messageDialog with the error title; caller is the tag
         * passed to DialogManager.
         */
        private void showErrorDialog(String message, String caller, DialogManager.OnShowFragmentListener completion)
        {
            DialogManager.setDialogFragmentBase(
                    MainActivity.this,
                    messageDialog,
                    "dialog.error.title",
                    message,
                    caller,
                    completion
            );
        }

        private boolean isLoggedIn()
        {
            String userId = prefs.getString("userId", null);
            // Needs a non-empty appToken and a stored userId; an empty userId string still counts
            // as logged in.
            return !TextUtils.isEmpty(appToken) && userId != null;
        }

        void sendSoundSettings() {

            // Each stored flag defaults to true and is sent as "ON" or "OFF"; the CV value is sent
            // as null when no sound resources exist.
            String bgmSetting = prefs.getBoolean("playBGM", true) ? "ON" : "OFF";
            String seSetting = prefs.getBoolean("playSE", true) ? "ON" : "OFF";
            String cvSetting = prefs.getBoolean("playCV", true) ? "ON" : "OFF";
            String hwaSetting = webManager.isHardwareAccelerated() ? "ON" : "OFF";

            if (!hasSoundResources())
                cvSetting = null;

            String soundUrl = UrlBuilder.buildSoundSettingsUrl(
                    webManager.getHost(),
                    webManager.getSecondaryHost(),
                    bgmSetting,
                    seSetting,
                    cvSetting,
                    hwaSetting
            );

            // The settings reach the page as a URL load; the reload URL check in
            // shouldOverrideUrlLoading also ends up here.
            loadRequest(soundUrl);
        }

        /**
         * BGM handles commands at any time; the SE, CV and effect players only after startup is
         * done, so page commands during the startup screen do not start them.
         */
        public void handleSoundCommand(String command) {

            if (command == null)
                return;

            if (bgmPlayer != null)
                bgmPlayer.handleCommand(command);

            if (sePlayer != null && isStartUpDone)
                sePlayer.handleCommand(command);

            if (cvPlayer != null && isStartUpDone)
                cvPlayer.handleCommand(command);

            if (effectPlayer != null && isStartUpDone) {

                effectPlayer.handleCommand(command);
            }
        }

        /**
         * True when sound ids are queued for download or the CV player already reports sounds;
         * this decides whether a CV setting is sent at all.
         */
        boolean hasSoundResources() {

            ArrayList<String> soundIds =
                    ResourceManager.getDownloadList(prefs, ResourceManager.Type.sounds);

            if (!soundIds.isEmpty())
                return true;

            if (cvPlayer != null)
                if (cvPlayer.hasSounds())
                    return true;

            return false;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pausing the WebView and its timers stops page scripts while the activity is in the
        // background; onResume reverses both.
        webManager.onPause();
        webManager.pauseTimers();

        if (bgmPlayer != null)
            bgmPlayer.pause();

        if (sePlayer != null)
            sePlayer.pause();

        if (cvPlayer != null)
            cvPlayer.pause();

        if (effectPlayer != null)
            effectPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        webManager.onResume();
        webManager.resumeTimers();

        if (bgmPlayer != null) {

            // BGM resumes only once the startup layer has been hidden and startup is marked done,
            // so returning to the startup screen stays silent.
            if (findViewById(R.id.startUpLayout).getVisibility() == View.GONE)
                if (isStartUpDone)
                    bgmPlayer.play();
        }

        // Moves the startup video back to the 1 ms position, the same position set when it was
        // first loaded.
        if (videoView != null)
            videoView.seekTo(1);

        // Repeats the free-space warning each time the activity returns to the foreground.
        checkStorageSpace();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending retries and delayed push registrations so none of them touch the WebView
        // after it is destroyed below.
        handler.removeCallbacksAndMessages(null);
        webManager.getWebView().destroy();
    }

    @Override
    public void onPageReady() {
        super.onPageReady();

        registerPush();

        // After loginWithToken has set isLoading, the page only needs the fade-in and cookie
        // events; otherwise a login load is issued and the one-time skipFadeIn is cleared.
        if (isLoading && !skipFadeIn) {
            sendNativeEvent("FadeInCurrent", "");
            sendNativeEvent("SendNativeCookieInfo", prefs.getString("cookieString", null));
        } else {
            loginWithToken();
            skipFadeIn = false;
        }

        setMainVisible(true);

        if (pendingUrl != null) {
            bgmPlayer.handleCommand(pendingUrl);
            bgmPlayer.play();
            pendingUrl = null;
        }

        isStartUpDone = true;
    }

    /**
     * Null URLs are ignored, which lets callers pass builder results without checking them.
     */
    void loadRequest(String url) {

        if (url == null)
            return;

        Log.d("loadRequest", url);

        webManager.loadUrl(url, null);
    }

    public void setMainVisible(boolean visible) {
        findViewById(R.id.mainLayout).setVisibility(
                visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Every path returns true, so onKeyDown never passes the back key to the default handling that
     * would close the activity.
     */
    protected boolean handleBackKey(KeyEvent key) {

        if (webManager == null) {
            showConfirmFinishDialog();
            return true;
        }

        // Back presses are swallowed while the WebView is not ready.
        if (!webManager.isReady()) {
            return true;
        }

        if (pushBackPressed) {
            sendNativeEvent("PushBackButton", "");
            return true;
        }

        WebBackForwardList list = webManager.copyBackForwardList();
        if (list != null && list.getSize() != 0) {

            // Looks at the previous history entry, clamped to index 0; for example, with the
            // current index at 0 it examines the current entry itself.
            WebHistoryItem destItem =
                    list.getItemAtIndex(
                            Math.max(0, list.getCurrentIndex() - 1)
                    );

            String targetUrl = destItem.getUrl();

            // sendMsgToUnityへはbackしない
            if (targetUrl.indexOf("sendMsgToUnity") != -1 &&
                    targetUrl.indexOf("DownloadAsset") == -1) {
                return true;
            }

            if (webManager.canGoBack()) {

                webManager.setState(WebViewState.BackButtonProcessing);
                webManager.goBack();
                return true;

            } else {

                // With no history left, the exit dialog appears only after startup; during the
                // startup screen the activity finishes at once.
                if (findViewById(R.id.startUpLayout).getVisibility() == View.GONE &&
                        isStartUpDone) {
                    showConfirmFinishDialog();
                } else {
                    finish();
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (handleBackKey(key)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, key);
    }

    private void showConfirmFinishDialog() {

        // Yes returns to the startup screen rather than closing the activity; showing the dialog
        // resets the WebView state to Idle.
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment();
        dialogFragment.setOnClickListeners(
                this::onFinishAccepted,
                null
        );

        DialogManager.setDialogFragmentBase(
                MainActivity.this,
                dialogFragment,
                "",
                "dialog.message.confirm.finish",
                "confirmFinish",
                this::onFinishDialogShown);
    }

    private void onFinishAccepted(DialogInterface ignored, int ignored2) {

        showStartUp();
    }

    private void onFinishDialogShown(Fragment ignored, Bundle ignored2) {

        webManager.setState(WebViewState.Idle);
    }

    /**
     * Shows the startup layer and buttons again and stops the BGM through stop(false).
     */
    private void showStartUp()
    {
        setStartUpVisibility(View.VISIBLE);

        if(bgmPlayer != null)
            bgmPlayer.stop(false);
    }

    /**
     * Removes every stored key, including appToken, userId and the download flags.
     */
    private void resetPrefs(String argument) {

        SharedPreferences.Editor ed = prefs.edit();
        for(String key : prefs.getAll().keySet())
            ed.remove(key);

        ed.apply();
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric argument, so nothing is
     * stored in that case.
     */
    private void setBonusId(String argument) {

        int bonusId =
                Integer.parseInt(argument);

        prefs.edit().putInt(
                "bonusId",
                bonusId).
                apply();
    }

    private void testIab(String argument) {

        argument.split("\\|");

        if(null != paymentManager)
            paymentManager.resumePayment();
    }

    public void sendCookieInfo() {

        String cookiestring = prefs.getString("cookieString", null);
        sendNativeEvent("SendNativeCookieInfo", cookiestring);
    }

    void initPayment() {

        // Built with the appToken stored at that moment; it runs as a TaskRunner init task from
        // initPaymentIfNeeded.
        paymentManager = Payment.create(this, prefs.getString("appToken", null));

        paymentManager.setResultListener(this);
    }

    /**
     * A result with a message shows it; every result but Success is also recorded. Ignore, the
     * user's own cancel, does nothing.
     */
    @Override
    public void onPaymentFinished(Payment.Result result) {

        if (result == Payment.Result.Ignore)
            return;

        onPurchaseComplete(result);

        if (result != Payment.Result.Success)
            onPurchaseError(result);
    }

    /**
     * Shows the result's own message in a fresh OK dialog; onPaymentFinished calls it for both
     * successes and failures.
     */
    public void onPurchaseComplete(Payment.Result result) {

        DialogManager.setDialogFragmentBase(MainActivity.this,
                new OKDialogFragment(),
                "",
                result.getMessage(),
                "purchaseComplete",
                null);
    }

    /**
     * Logs the failed result with the stored userId, which may be null, then reloads the current
     * page.
     */
    public void onPurchaseError(Payment.Result result) {

        String userId =
                prefs.getString("userId", null);

        EventTracker.logPurchaseError(
                result,
                userId
        );

        webManager.reload();
    }

    private void onStorageChecked(int result) {

        // Only a result of 0 posts the free-space check to the main thread; other results show
        // nothing.
        if (result == 0) {
            handler.post(() -> checkStorageSpace());
        }
    }

    private void checkStorageSpace() {

        if(StorageChecker.hasEnoughSpace() == false) {

            DialogManager.setDialogFragmentBase(this,
                    new OKDialogFragment(),
                    "",
                    "warning.space",
                    "cacheFailedOnce",
                    null);
        }
    }

    @Override
    protected void onActivityResult(final int a_requestCode, final int a_resultCode, final Intent a_intent) {
        super.onActivityResult(a_requestCode, a_resultCode, a_intent);
        // The payment manager sees every result first; a result it consumes is not treated as a
        // file-chooser result.
        if (paymentManager != null && paymentManager.handleActivityResult(a_requestCode, a_resultCode, a_intent))
            return;
        // 101 is the request code used when the chooser handler in initWebView starts the picker.
        if (a_requestCode == 101) {
            handleFileChooserResult(a_resultCode, a_intent);
        }
    }

    /**
     * A multi-select result returns every ClipData item, and a single pick returns one URI. A
     * cancel, or an OK without data, returns null. The callback is cleared afterwards so it is
     * answered only once.
     */
    protected void handleFileChooserResult(final int resultCode, final Intent data) {
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                final int count = clipData.getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                Uri result = data.getData();
                if (result != null) {
                    results = new Uri[]{result};
                }
            }
        }
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
    }

    /**
     * The clear-cache and start buttons are tested before the progress check, so they still
     * respond while the progress indicator is showing. The renew button and the WebView only get
     * touches when no progress is shown.
     */
    @Override
    public void onScreenTouch(MotionEvent ev)
    {
        // ボタンのタッチ判定はMotionEventで行う
        if (clearCacheButton != null &&
                isTouchInside(clearCacheButton, ev)) {
            clearCacheButton.performClick();
            return;
        }
        if (isTouchInside(startButton, ev)) {
            //スタートボタンを強制クリック
            startButton.performClick();
            return;
        }
        if(progressController.isShowing()) {

            // Webview系へのイベント伝搬を抑制
            return;
        }
        if (clearCacheButton != null &&
                isTouchInside(clearCacheButton, ev)) {
            clearCacheButton.performClick();
            return;
        }
        if (renewView.isActive() &&
                isTouchInside(renewView.getRenewButton(), ev)) {
            renewView.getRenewButton().performClick();
            return;
        }

        // Touches that hit no native button are handed to the WebView directly.
        webManager.getWebView().onTouchEvent(ev);
    }

    private ViewGroup baseLayout;
    private ViewGroup mainLayout;
    /**
     * Wires the WebView, its clients and the layouts; progressController is created here as well,
     * before loginWithToken's first load needs it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "NewApi"})
    void initWebView() {

        webManager = new WebViewController(this, prefs);

        webViewClient = new WebViewClientImpl(prefs);
        webManager.setWebViewClient(new CustomWebViewClient(webViewClient, webManager.getWebView()));
        CustomWebChromeClient webChromeClient = new CustomWebChromeClient(webManager.getWebView());
        webChromeClient.setFileChooserHandler(new FileChooserHandler() {
            @Override
            public boolean onShowFileChooser(Intent intent, ValueCallback<Uri[]> resultMsg) {
                // A still-pending earlier request is answered with null before being replaced, so
                // the WebView never waits on two callbacks.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = resultMsg;
                startActivityForResult(intent, 101);
                return true;
            }
       });
        baseLayout = findViewById(R.id.baseLayout);
        mainLayout = findViewById(R.id.mainLayout);
        webManager.setWebChromeClient(webChromeClient);
        mainLayout.addView(webManager.getWebView());

        renewView =
                new RenewButton(this, webManager.getWebView());

        // The renew button is added to the layout and wired only when it reports itself active;
        // the touch routing and retryLoad check the same state.
        if(renewView.isActive()) {
            renewView.getRenewButton().setOnClickListener(view -> onRenewClicked(view));
            mainLayout.addView(renewView);
        }

        progressController = new ProgressController(this);
    }

    private void onRenewClicked(View view)
    {
        webManager.reload();
    }

    /**
     * BGM is initialised before the other players are built, and sounds are preloaded last with a
     * callback that does nothing.
     */
    private void initManagers() {

        bgmPlayer = new BgmPlayer(
                appContext,
                prefs);

        bgmPlayer.init();

        sePlayer = new SePlayer(
                appContext,
                prefs);

        cvPlayer = new CvPlayer(
                appContext,
                prefs);

        effectPlayer = new EffectPlayer(
                appContext,
                prefs);

        preloadSounds();
    }

    void preloadSounds() {

        SoundPlayer.preload((ignored, ignored2, ignored3) -> {
        });
    }

    void registerPush() {

        TaskRunner.getInstance().run(
                TaskRunner.TaskType.Init,
                () -> registerPushUser(),
                null
        );
    }

    /**
     * On success, stores push type "3" and the device's OneSignal user id. Otherwise it schedules
     * another registerPush: the first failure waits retryDelays[0] = 7 s, the next two wait 3 s
     * each, and after three retries it stops.
     */
    void registerPushUser() {

        String userId = OneSignal.getDeviceState().getUserId();

        if (!TextUtils.isEmpty(userId)) {

            // 取得できたので停止
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("pushType", "3");
            ed.putString("pushUserId", userId);
            ed.apply();

        } else {

            // リトライの必要あり
            if (retryCount < retryDelays.length) {

                ++retryCount;
                int delaySec = retryDelays[retryCount - 1];
                handler.postDelayed(() -> registerPush(), delaySec * 1000L);
            }
        }
    }

    void initPaymentIfNeeded() {

        // Skips creation when a payment manager already exists, for example when onPostCreate runs
        // again.
        if(paymentManager == null) {

            TaskRunner.getInstance().run(
                    TaskRunner.TaskType.Init,
                    () -> initPayment(),
                    null
            );
        }
    }

    void loginWithToken() {

        isLoading = true;
        // The start URL is built from the stored appToken, which may be null before the first
        // login.
        loadRequest(UrlBuilder.buildStartUrl(prefs.getString("appToken", null), this));
    }

    /**
     * Starts a fresh MainActivity and finishes this one; the network error dialog uses it to
     * return to the title.
     */
    void restartActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        finish();
    }

    void initServices() {

        TaskRunner.getInstance().run(
                TaskRunner.TaskType.Init,
                () -> initManagers(),
                null
        );
    }

    /**
     * Converts each element to a string in order; a non-convertible element throws JSONException.
     */
    ArrayList<String> toStringList(JSONArray jsonarray) throws JSONException {
        ArrayList<String> arrayList = new ArrayList<String>();
        for(int i=0;i<jsonarray.length();i++){
            arrayList.add(jsonarray.getString(i));
        }

        return arrayList;
    }

    /**
     * Keeps only the cached entries named in data.usedParamList. Any parse error is swallowed and
     * the cache is left unchanged.
     */
    private void handleUsedParams(JSONObject response) {

        try {
            JSONObject data = response.getJSONObject("data");
            JSONArray paramArray =
                    data.getJSONArray("usedParamList");

            ArrayList<String> keepList = toStringList(paramArray);
            cacheManager.keepOnly(keepList);

        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Network errors are ignored, so a failed request simply leaves the cache as it is.
     */
    private void requestDeleteCache(String url)
    {
        ApiRequest request =
                new ApiRequest(
                        url,
                        null,
                        this::handleUsedParams,
                        (VolleyError error) -> { }
                );

        requestQueue.add(request);
    }

    void playStartupVideo()
    {
        String packageName = getPackageName();
        final int resId = getResources().getIdentifier("layout_startup", "raw", packageName);
        // Without a raw "layout_startup" resource, the static start image and blinking button are
        // shown, and videoView stays null.
        if(resId <= 0) {

            setStartImageVisibility(View.VISIBLE);
            startBlinkAnimation();
            return;
        }

        // Points the VideoView at the raw resource through an android.resource URI built from the
        // package name and resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
        videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(uri);
        videoView.seekTo(1);

        // 終了後にスタートアップを閉じる
        videoView.setOnCompletionListener(this::onVideoCompleted);

        // 準備完了でスタートボタン表示
        videoView.setOnPreparedListener(this::onVideoPrepared);
    }

    private void onVideoCompleted(MediaPlayer mp)
    {
        finishStartUp();
        // Rewinds the video to 1 ms after it finishes.
        videoView.seekTo(1);
    }

    private void onVideoPrepared(MediaPlayer mp) {

        int session = mp.getAudioSessionId();

        // A usable audio session shows the start button, with the video volume at 1.0 or 0.0 to
        // follow the SE setting once the SE player exists. Otherwise it falls back to the image.
        // With videoView set to null, a start tap finishes startup directly and no scaling is
        // applied.
        if (session > 0) {

            startButton.setVisibility(View.VISIBLE);

            if (sePlayer != null) {
                float vol = sePlayer.isEnabled() ? 1.0F : 0.0F;
                mp.setVolume(vol, vol);
            }

        } else {

            setStartImageVisibility(View.VISIBLE);
            videoView = null;
        }

        // The blink starts in both branches, so the start button always pulses once the video is
        // prepared.
        startBlinkAnimation();
    }

    /**
     * Fades the start button between full and 30% opacity over 1000 ms and back, repeating
     * forever; one full pulse takes 2 s.
     */
    void startBlinkAnimation()
    {
        //点滅アニメーション設定
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.3f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        startButton.startAnimation(alphaAnimation);       // 点滅アニメーション実行
    }

    void setStartImageVisibility(int visibility)
    {
        startButton.setVisibility(visibility);
        findViewById(R.id.startImageView).setVisibility(visibility);
    }

    /**
     * With a video, the tap plays it and hides the button, and the completion listener later calls
     * finishStartUp. Without one, startup ends at once.
     */
    private void onStartClicked(View view) {

        // キャッシュクリアボタンは以降クリック不可に
        if (clearCacheButton != null)
            clearCacheButton.setVisibility(View.GONE);

        if (videoView != null) {

            startButton.clearAnimation();
            startButton.setVisibility(View.GONE);
            videoView.start();

        } else
            finishStartUp();
    }

    private void onClearCacheClicked(View view) {

        YesNoDialogFragment fragment = new YesNoDialogFragment();
        fragment.setOnClickListeners(
                this::clearCacheConfirmed,
                null
        );

        DialogManager.setDialogFragmentBase(this,
                fragment,
                "",
                "dialog.message.cache",
                "cache",
                this::setCacheDialogButtons);
    }

    private void clearCacheConfirmed(DialogInterface ignored, int ignored2) {

        // Clears both the native cache store and the WebView's HTTP cache, including files on
        // disk, then shows the success dialog.
        new CacheManager(this).clearAll();
        new WebViewController(this, prefs).getWebView().clearCache(true);

        DialogManager.setDialogFragmentBase(this,
                new OKDialogFragment(),
                "",
                "dialog.message.cache.success",
                "complete",
                null
        );
    }

    /**
     * Replaces the dialog's default button labels with the localized OK and Cancel texts through
     * the fragment arguments.
     */
    private void setCacheDialogButtons(Fragment ignored, Bundle args) {

        String okText = stringManager.get("dialog.select.ok");
        String cancelText = stringManager.get("dialog.select.cancel");

        args.putString(YesNoDialogFragment.YES_TEXT, okText);
        args.putString(YesNoDialogFragment.NO_TEXT, cancelText);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // The window size is final once focus arrives, so the video is rescaled here as well as
        // whenever focus changes.
        updateVideoScale();
    }

    /**
     * Scales the video by screen height times 2436, divided by screen width times 1124. For
     * example, a 1000 by 2000 screen gives 2000 × 2436 / (1000 × 1124) ≈ 4.33 on both axes.
     * Nothing happens without a video.
     */
    void updateVideoScale() {

        if (null == videoView)
            return;

        DisplayInfo measure =
                new DisplayInfo(
                        this
                );

        // 縦基準だと1124 x 2436
        final float vscale =
                measure.getHeight() * 2436 / (measure.getWidth() * (float) 1124);

        videoView.setScaleX(vscale);
        videoView.setScaleY(vscale);
    }
}
