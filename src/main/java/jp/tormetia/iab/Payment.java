/*
 * Wraps Google Play in-app billing for the host activity and forwards finished purchases to the
 * server. The constructor starts helper setup, and a successful setup queries the store inventory.
 * onBuyButtonClicked launches a purchase flow for one SKU. The purchase listener and the inventory
 * listener both lead to sendPurchaseData, which posts the signed purchase JSON through
 * Retrofit/RxJava, consumes the item once the server accepts it, and reports a Result to the
 * optional ResultListener. mProcessingSKU is shared between these paths. The activity must forward
 * onActivityResult to handleActivityResult, and dispose nulls the helper so the purchase and
 * inventory listeners return early afterwards.
 */
package jp.tormetia.iab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import jp.tormetia.support.EventTracker;
import jp.tormetia.support.constant;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;
import retrofit2.RxJavaCallAdapterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 課金処理を実行し、購入情報をサーバーに送信します。
 * 内部では{@link IabHelper}を使用します。
 */
public class Payment {

    /**
     * Request code passed on every purchase flow launch; the matching activity result reaches the
     * helper through handleActivityResult.
     */
    private static final int RequestCode = 20001;
    private static final String base64EncodedPublicKey = "";

    /**
     * Kept so later purchase flows can be launched from it, so the activity must outlive any
     * purchase in progress.
     */
    private Activity mActivity;
    private IabHelper mHelper;
    /**
     * Sent to the server as a cookie; it is replaced on every buy click, and while it is null
     * sendPurchaseData sends nothing.
     */
    private String mAppToken;
    /**
     * SKU currently being handled: set by onBuyButtonClicked and by the inventory loop, read by
     * the purchase listener and at the start of sendPurchaseData.
     */
    private SKU mProcessingSKU;
    /**
     * May stay null; every notification checks it first.
     */
    private ResultListener mResultListener;


    /**
     * 稼働しているアプリから{@link Activity}を取得し、アプリトークンと共に渡してください。<br>
     * Activityは内部では取り回しのために保存されます。本関数実行完了後、決済処理中に
     * 破棄されないように注意してください。
     * @param activity 取得している場合は非null, そうでない場合はnull.
     * @param appToken アプリに割り当てられた認証トークン.
     * @return 初期化されたクラスインスタンス.
     */
    public static Payment create(Activity activity, String appToken)  {
        return new Payment(activity, appToken);
    }


    /**
     * {@link IabHelper}を初期化し、利用可能な状態にします。
     * @param activity {@link Activity}
     * @param appToken アプリに割り当てられた認証トークン.
     */
    private Payment(Activity activity, String appToken) {
        mActivity = activity;
        mAppToken = appToken;

        // Setup runs asynchronously, so the constructor returns before billing is ready, and a buy
        // click made too early reaches a helper that has not finished setup.
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        mHelper.startSetup(result -> {
            Log.d("IAB", "セットアップ完了");
            if (!result.isSuccess()) {
                Log.d("IAB", "セットアップ失敗");
            } else if (mHelper != null) {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * 使用が終わったら必ず呼び出してください。
     */
    public void dispose() {
        // Nulling the helper makes a second call do nothing.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * 購入処理終了時の結果通知を受け取るリスナーを設定します。
     * @param listener {@link ResultListener}
     */
    public void setResultListener(ResultListener listener) {
        mResultListener = listener;
    }

    /**
     * ボタンのOnClickListenerから購入処理を呼び出すためのラッパーです。
     * @param id 商品のID. {@link SKU#number(String)}を介して変換されます。
     * @param appToken 使用するアプリトークン.
     */
    public void onBuyButtonClicked(String id, String appToken) {
        mAppToken = appToken;

        // 非同期処理が実行中の場合は、処理中として通知する
        if(mHelper.isAsyncInProgress()){
            if (mResultListener != null) {
                mResultListener.onPaymentFinished(Result.InProgress);
            }
        } else {
            // Button ids go through SKU.number, e.g. "3" gives GOLD750 with store id
            // "tkglproduct03"; an unknown id such as "9" throws IllegalArgumentException.
            mProcessingSKU = SKU.number(id);
            Log.d("IAB","購入処理を開始. SKU: " + mProcessingSKU.toString());

            String sku = mProcessingSKU.toString();
            String payload = "";
            mHelper.launchPurchaseFlow(mActivity, sku, RequestCode, mPurchaseFinishedListener, payload);
        }
    }


    /**
     * ストアに残っている購入済みアイテムを、セットアップ時と同じくサーバーへ送信します。
     */
    public void resumePayment() {
        if (mHelper != null) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }


    /**
     * 決済結果を起動元アクティビティへ返却します。<br />
     * {@link Activity#onActivityResult(int, int, Intent)}を書き換え、これを追加します。
     * @param requestCode リクエストのコード.
     * @param resultCode 結果のコード.
     * @param data 結果データ.
     * @return 結果が処理されたか.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false after dispose, so the caller should fall back to its own result handling.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * 購入完了の通知を受け取るリスナーです。
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
        // Results that arrive after dispose are dropped.
        if (mHelper == null) return;
        if (result.isFailure()) {
            Log.d("IAB", "購入失敗");
            if (mResultListener != null) {
                // The response code picks the Result, e.g. a user cancel becomes Ignore and an
                // already owned item becomes Owned.
                mResultListener.onPaymentFinished(Result.fromIabResult(result));
            }
        } else {
            Log.d("IAB", "購入成功");
            // Only a purchase of the SKU this instance launched is sent on; other SKUs are logged
            // as a success and ignored.
            if (purchase.getSku().equals(mProcessingSKU.toString())) {
                Log.d("IAB","あなたの商品：" + mProcessingSKU.toString() + "を購入しました。");
                Log.d("IAB", "orderIdは：" + purchase.getOrderId());
                Log.d("IAB", "INAPP_PURCHASE_DATAのJSONは：" + purchase.getOriginalJson());
                sendPurchaseData(purchase);
            }
        }
    };


    /**
     * セットアップ完了時に購入済みのアイテムが残っているかを問い合わせ、
     * 残っていれば決済データをサーバーへ送信します。
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d("IAB", "購入済みアイテムの取得完了");
            if (mHelper == null || result.isFailure()) return;
            // Every SKU is checked, and each owned purchase is sent separately, so one pass can
            // start several server requests.
            for (SKU sku : SKU.values()) {
                Purchase purchase = inv.getPurchase(sku.toString());
                if (purchase != null) {
                    Log.d("IAB", "購入済みの商品がありました。" + sku.id);
                    mProcessingSKU = sku;   // sendPurchaseData内で使うため
                    sendPurchaseData(purchase);
                }
            }
            // Each send already started keeps its own copy of the SKU taken in sendPurchaseData,
            // so clearing the field here does not affect the pending replies.
            mProcessingSKU = null;
        }
    };


    /**
     * 購入対象アイテムを消費するためのリスナーです。実体は単なるログで上書きしています。
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Consumption only logs here; there is no retry when it fails.
            Log.d("IAB", "OnConsumeFinished; " + (result.isSuccess() ? "Success!!" : "Failure"));
            Log.d("IAB", "message: " + result.getMessage());
        }
    };


    /**
     * 決済処理を終えたら、決済完了データをサーバーに送信します。
     * @param purchase google storeから送られてきた決済データ。
     */
    void sendPurchaseData(Purchase purchase) {
        // Copied at entry so the reply callback reports the SKU of this purchase even if
        // mProcessingSKU changes before the server answers.
        final SKU sku = mProcessingSKU;
        // Without a token the purchase is neither sent nor consumed, and no listener is notified.
        if (mAppToken != null) {
            Log.d("IAB", "決済結果をサーバーに送信します。" + purchase.getSku());
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(constant.baseUrlString())
                    .build();
            String purchaseData = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            PaymentAPI api = retrofit.create(PaymentAPI.class);
            // The token goes in a Cookie header as "appToken=<token>"; the request runs on a new
            // thread and the reply is handled on the main thread.
            api.save("appToken=" + mAppToken, purchaseData, signature)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            res -> {
                                Log.d("IAB","決済結果のサーバーへの送信終了");
                                if (res.isSuccess()) {
                                    Log.d("IAB", "決済結果のサーバーへの送信に成功しました");
                                    EventTracker.sendPartyTrackPayment(sku);
                                    Log.d("IAB", "決済イベントの送信実行");
                                    // send済みのpurchaseを消費
                                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                                    Log.d("IAB", "決済済みアイテムの消費処理実行");

                                } else {
                                    Log.d("IAB", "決済結果のサーバーへの送信に失敗しました。");
                                }
                                // Any reply whose success flag is false reports Failed; transport
                                // or parse errors reach the error branch and also report Failed.
                                Result response = res.isSuccess() ? Result.Success : Result.Failed;
                                if (mResultListener != null) {
                                    mResultListener.onPaymentFinished(response);
                                }
                            },
                            error -> {
                                Log.d("IAB", "error! " + error.getMessage());
                                if (mResultListener != null) {
                                    mResultListener.onPaymentFinished(Result.Failed);
                                }
                            }
                    );
        }
    }


    /**
     * 決済処理の終了時リスナー
     */
    public interface ResultListener {

        /**
         * 決済処理が終了した。
         *
         * @param result {@link Result}
         */
        void onPaymentFinished(Result result);
    }


    /**
     * Outcome given to ResultListener; getMessage returns the user-facing text of each value,
     * which is empty for Ignore.
     */
    public enum Result {
        Success("決済が完了しました"),
        Failed("購入の反映に時間がかかっております。\n"
                +"アプリ・端末の再起動をお試し頂くことで、ご購入が反映されます。\n"
                +"それでも反映されない場合、正常にご購入頂けておりませんので再度ご確認をお願い致します。"),
        InProgress("購入処理中です"),
        Owned("商品を購入済みです"),
        UserCanceled("キャンセルしました"),
        Ignore(""),
        InvalidPayment("決済情報が不正です"),
        UnknownError("不明なエラーが発生しました");

        Result (String reason) {
            this.reason = reason;
        }

        /**
         * Only the two listed response codes are told apart; every other failure code becomes
         * UnknownError.
         */
        public static Result fromIabResult(IabResult result) {
            switch (result.getResponse()) {
                case -1005: return Ignore;   // ユーザーによるキャンセル
                case 7: return Owned;        // 購入済み
                default: return UnknownError;
            }
        }

        public String getMessage() { return reason; }

        private final String reason;
    }



    /**
     * いわゆるプロダクト名。Google Playで宣言されているIDに依存します。
     * https://play.google.com/apps/publish/ で確認できるID(sku)は
     * いわゆる商品IDの文字列を接頭辞に含んだ文字列になっているため、
     * コンストラクタでこの変換を行います。
     */
    public enum SKU {
        /**
         * number is the id the buttons pass in; id, from toString, is the store product id used in
         * purchase flows and inventory lookups.
         */
        GOLD120 ("1", 120,""),
        GOLD360 ("2", 360,""),
        GOLD750 ("3", 720,""),
        GOLD1300 ("4", 1200,""),
        GOLD3300 ("5", 3000,""),
        GOLD5500 ("6", 4800,""),
        GOLD11500 ("7", 9800,""),
        GOLD20000 ("8", 20000,""),
        // Debug除去時はここから
        DEBUG_SUCCESS("android.test.purchased", 0,""),
        DEBUG_CANCEL("android.test.canceled", 0,""),
        DEBUG_UNAVAILABLE("android.test.item_unavailable", 0,"");

        SKU(String number, int price, String token) {
            // Store test ids are used as given, while every other number gets PREFIX in front,
            // e.g. "1" gives "tkglproduct01".
            if (number.startsWith(DEBUG_PREFIX)) {
                this.id = number;
                this.number = number;
            } else {
                this.id = PREFIX + number;
                this.number = number;
            }
            this.price = price;
            this.token = token;
        }

        /**
         * Linear search over the numbers; the first match wins, and a miss throws instead of
         * returning null.
         */
        public static SKU number(String number) {
            SKU[] skus = SKU.values();
            for (SKU sku : skus) {
                if (sku.number.equals(number)) {
                    return sku;
                }
            }
            throw new IllegalArgumentException("SKU not found.");
        }

        @Override
        public String toString() {
            return id;
        }
        private final String id;
        private final String number;
        public int getPrice() { return price; }
        public String getToken() { return token; }
        private final int price;
        private final String token;

        private static final String PREFIX = "tkglproduct0";
        private static final String DEBUG_PREFIX = "android.test.";

    }

}
