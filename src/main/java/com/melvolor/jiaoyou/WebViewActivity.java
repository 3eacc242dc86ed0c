/*
 * Hosts the app's main web page in a JyWebView and bridges it to native features: payment,
 * location, push notices, file choosing and back-key handling. Pages reach native code through the
 * JsBridge registered as "Wxpay" and through messages posted to uiHandler. PAY_SHOW either opens
 * PayActivity for a choice or starts an OrderTask, and PayActivity's choice comes back through
 * onActivityResult into the same OrderTask. OrderTask fetches the order off the main thread, then
 * launches the WeChat or Alipay SDK. onResume reads flags left on the intent or on JyApplication
 * and loads the matching page. onDestroy releases the receiver, handler messages, location updates
 * and the WebView in that order.
 */
package com.melvolor.jiaoyou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.b.d;
import com.alipay.sdk.app.PayTask;
import com.melvolor.jiaoyou.util.AppLog;
import com.melvolor.jiaoyou.util.AppUtils;
import com.melvolor.jiaoyou.util.DeviceUtils;
import com.melvolor.jiaoyou.service.CoreService;
import com.melvolor.jiaoyou.service.VersionUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.zx.weixin.friend.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity implements LocationListener, View.OnClickListener{

    protected JyWebView webView;
    private LinearLayout controlsLayout;
    protected ImageView errorView;
    /**
     * Single-Uri file chooser callback; onActivityResult hands it the picked Uri, or null on
     * cancel, under FILECHOOSER_RESULTCODE and then clears it.
     */
    public ValueCallback<Uri> mUploadMessage;
    public final static int FILECHOOSER_RESULTCODE = 11;

    protected Toolbar toolbar;
    protected RelativeLayout toolbarLayout;
    protected TextView titleView;
    /**
     * All four buttons route to onClick below; moreButton is hidden in onCreate, so its branch
     * only runs if something shows it again.
     */
    protected AppCompatImageButton closeButton, backButton, forwardButton, moreButton;

    private static boolean debugMode = false;
    protected ProgressDialog progressDialog;
    private LocationManager locationManager = null;
    /**
     * Stays 0 until onLocationChanged gets a fix, so URLs and JSON built before then carry 0.0.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Encoded device JSON, built once on the first onResume and reused afterwards, so later
     * location fixes do not change it.
     */
    protected String deviceInfo = "";
    protected String pendingParams = "";
    protected BroadcastReceiver noticeReceiver = null;
    protected JsBridge wxPayBridge;
    protected IWXAPI wxApi;
    /**
     * SHOW_ERRVIEW, PAY_SHOW, PAY_OK and PAY_ERROR are uiHandler message codes. PAY_CLOSE,
     * PAY_WXPAY and PAY_ALIPAY are the result codes read back from PayActivity.
     */
    public final static int SHOW_ERRVIEW = 1;
    public final static int PAY_SHOW = 20,PAY_CLOSE = 21;
    public final static int PAY_WXPAY = 22,PAY_ALIPAY = 23,PAY_OK = 24,PAY_ERROR = 25,PAY_NET_ERR = 26;
    private long lastPauseTime = 0;
    /**
     * Time of the last accepted back press, used by onKeyDown; 0 means no pending press.
     */
    private long lastBackPressTime = 0;

    /**
     * Multi-Uri chooser callback for REQUEST_SELECT_FILE, cleared after one delivery so the next
     * chooser can set it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 12;
    public static final int PAY_SELECT = 13;

    /**
     * @功能 网络请求的方法.
     **/
    class OrderTask extends AsyncTask {
        /**
         * Runs on the background thread and asks wxPayBridge for a server order. It returns null
         * for no arguments, for any method other than "wxpay" or "alipay", and when the request
         * throws, because the exception is swallowed.
         */
        protected String requestOrder(String... param){
            String result = null;
            if(param.length == 0){
                return result;
            }
            try {
                if("wxpay".equalsIgnoreCase(param[0])){
                    result = wxPayBridge.requestWxpayOrder();
                }else if("alipay".equalsIgnoreCase(param[0])){
                    result = wxPayBridge.requestAlipayOrder();
                }
            }catch (Exception e){

            }
            return result;
        }

        /**
         * Runs on the main thread with the JSON order. The dismiss is scheduled first, so whatever
         * message is set afterwards shows for about one second before the dialog closes.
         */
        protected void handleOrderResult(final String result) {
            super.onPostExecute(result);
            AppLog.debug("WebViewActivity",result);

            Runnable payRunnable = null;
            dismissProgressDelayed();
            if (result == null) {
                progressDialog.setMessage("订单生成失败");
                return;
            }
            //2.解析 order 信息，记录在变量中，然后再运行
            try {
                final JSONObject resultObj = new JSONObject(result);

                // getInt throws when "errcode" is missing, which lands in the JSONException branch
                // as a failure.
                int errcode = resultObj.getInt("errcode");

                if (errcode != 0) {//后台交易号生成失败
                    progressDialog.setMessage("订单生成失败");
                } else{
                    progressDialog.setMessage("订单生成,进行支付");
                    // For "wxpay" every PayReq field is copied from the server's JSON. The payment
                    // outcome does not come back here; onResume picks it up later from
                    // JyApplication.wxPaySucceeded.
                    if("wxpay".equalsIgnoreCase(resultObj.getString("method"))){
                        try{
                            PayReq req = new PayReq();
                            req.appId = resultObj.getString("appid");
                            req.partnerId = resultObj.getString("partnerid");
                            req.prepayId = resultObj.getString("prepayid");
                            req.packageValue = resultObj.getString("package");
                            req.nonceStr = resultObj.getString("noncestr");
                            req.timeStamp = resultObj.getString("timestamp");
                            req.sign = resultObj.getString("sign");
                            wxApi.sendReq(req);
                        }catch (Exception e){
                            AppLog.debug("WebViewActivity",e.getMessage());
                        }
                    }else if("alipay".equalsIgnoreCase(resultObj.getString("method"))){
                        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and
                        // reports back only through uiHandler. A resultStatus of exactly "9000"
                        // posts PAY_OK, and anything else, or an exception, posts PAY_ERROR.
                        payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(WebViewActivity.this);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(resultObj.getString("orderstr"), true);

                                    uiHandler.sendEmptyMessage("9000".equals(result.get("resultStatus")) ? PAY_OK : PAY_ERROR);
                                    AppLog.debug("WebViewActivity", "ALIPAY: " + result.get("resultStatus"));
                                    AppLog.debug("WebViewActivity", "ALIPAY: " + result.get("memo"));
                                    AppLog.debug("WebViewActivity", "ALIPAY: " + result.get("result"));

                                } catch (Exception e) {

                                    AppLog.debug("WebViewActivity", e.getMessage());
                                    uiHandler.sendEmptyMessage(PAY_ERROR);
                                }
                            }
                        };

                        new Thread(payRunnable).start();
                    }
                }
            } catch (JSONException e) {
                progressDialog.setMessage("订单生成失败");
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with a String[] as the whole varargs array, so params is really a
            // String[] and this cast holds.
            return requestOrder((String[])params);
        }

        @Override
        protected void onPreExecute() {
            // 任务启动，可以在这里显示一个对话框，这里简单处理
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {

            handleOrderResult((String)o);

        }
    }

    protected Handler uiHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, so every view and dialog change for pages and payment
            // threads passes through here.
            switch (msg.what){
                case SHOW_ERRVIEW:
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    break;
                case PAY_SHOW:
                    // paytype 0, or absent, opens PayActivity with the fee under request code
                    // PAY_SELECT; 1 orders WeChat Pay and 2 orders Alipay directly; any other
                    // value does nothing.
                    final int paytype =  msg.getData().getInt("paytype",0);
                    if(paytype == 0){
                        Intent paylist = new Intent(WebViewActivity.this, PayActivity.class);
                        paylist.putExtra("fee",msg.getData().getInt("fee"));
                        startActivityForResult(paylist,PAY_SELECT);
                    }else if(paytype == 1){
                        showOrderDialog();
                        new OrderTask().execute(new String[]{"wxpay"});
                    }else if(paytype == 2){
                        showOrderDialog();
                        new OrderTask().execute(new String[]{"alipay"});
                    }
                    break;
                case PAY_OK:
                    progressDialog.setMessage("支付成功");
                    progressDialog.show();
                    dismissProgressDelayed();
                    // Reloads the page after a successful payment so it can reflect the new state.
                    webView.reload();
                    break;
                case PAY_ERROR:
                    progressDialog.setMessage("支付失败");
                    progressDialog.show();
                    dismissProgressDelayed();
                    break;
            }
        }
    };

    /**
     * Undoes SHOW_ERRVIEW; errorView's click handler posts it with a delay.
     */
    protected Runnable showWebRunnable = new Runnable() {
        @Override
        public void run() {
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    };

    /**
     * @功能 创建主界面，初始化 界面
    **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window stays invisible until onPostCreate makes it visible, after setup finishes.
        setVisible(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams winParams = getWindow().getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // requestFeature must come before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);
        toolbarLayout = findViewById(R.id.toolbarLayout);
        titleView = findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.app_name));
        closeButton = findViewById(R.id.close);
        backButton = findViewById(R.id.back);
        forwardButton = findViewById(R.id.forward);
        moreButton = findViewById(R.id.more);
        moreButton.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // On Lollipop and later, the translucent status flag set above is swapped for a coloured
        // status bar; older versions keep the translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.toolbarBackgroud));
        }

        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null &&
                    (locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null || locationManager.getProvider(LocationManager.GPS_PROVIDER) !=null)
                    && (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,"android.permission.ACCESS_FINE_LOCATION")
                        || PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,"android.permission.ACCESS_COARSE_LOCATION"))) {
                // Network is preferred over GPS when both exist. Updates come at most every 100000
                // ms and 1000 m and go to onLocationChanged. Any exception here only skips
                // location.
                locationManager.requestLocationUpdates(locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER,100000, 1000, this);
            }
        }catch (Exception e){

        }

        boolean storageAllowed = getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean phoneAllowed = getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", getPackageName()) == PackageManager.PERMISSION_GRANTED;

        // Below Android M only the phone-state permission is checked. Either way the push SDK gets
        // initialized, here or in onRequestPermissionsResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !storageAllowed) ||  !phoneAllowed) {
            requestStoragePermissions();
        }else{
            com.igexin.sdk.PushManager.getInstance().initialize(this.getApplicationContext(),null);
        }

        // 注册SDK服务
        com.igexin.sdk.PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), CoreService.class);
        registerNoticeReceiver();

        initWebView();
    }

    private  void requestStoragePermissions(){
        // Request code 50 must match the check in onRequestPermissionsResult, and grantResults
        // there follows this array's order.
        ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"}, 50);
    }

    private String buildUrl(String func, String param){
        // Builds a page address from the fixed entry URL: an empty func becomes "index", and a
        // non-empty param is appended after "&". For example, ("chat", "id=7") ends in
        // "do=chat&id=7".
        return "https://portal.example/app/index.php?i=2&c=entry&rid=13&m=jy_ppp&do="+(TextUtils.isEmpty(func) ? "index" : func)+(TextUtils.isEmpty(param) ? "" : "&"+param);
    }

    /**
    * @功能 创建 初始化WebView加载
    **/
    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    private void initWebView(){
        //WebView加载web资源
        controlsLayout = findViewById(R.id.fullscreen_content_controls);

        // webView and errorView share these params and both fill controlsLayout; only one is
        // visible at a time.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView = new JyWebView(this);
        webView.setLayoutParams(params);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVisibility(View.VISIBLE);
        controlsLayout.addView(webView);

        errorView = new ImageView(this);
        errorView.setImageResource(R.drawable.net_err);
        errorView.setScaleX(0.7f);
        errorView.setScaleY(0.7f);
        errorView.setVisibility(View.GONE);
        errorView.setLayoutParams(params);
        errorView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Removing any pending showWebRunnable first keeps repeated taps from stacking;
                // the web view comes back 1.5 s after the latest tap while the reload runs.
                uiHandler.removeCallbacks(showWebRunnable);
                uiHandler.postDelayed(showWebRunnable, 1500);
                webView.reload();
            }
        });
        controlsLayout.addView(errorView);

        webView.setWebViewClient(new WebViewClientHandler(this));
        webView.setWebChromeClient(new JyWebChromeClient(this));
        webView.setNetworkAvailable(true);
        webView.setup();
        ((JyApplication)getApplication()).setUserAgent(webView.getSettings().getUserAgentString());

        wxApi = WXAPIFactory.createWXAPI(this,null);
        wxApi.registerApp(getResources().getString(R.string.wxappid));

        wxPayBridge = new JsBridge(this);
        // The same JsBridge object also serves OrderTask's order requests, so pages and native
        // payment share its state.
        webView.addJavascriptInterface(wxPayBridge, "Wxpay");
        webView.loadUrl(buildUrl("index", ""));

        // The subclass requests no title before super.onCreate, because features must be requested
        // before the dialog builds its content.
        progressDialog = new ProgressDialog(this){
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    super.onCreate(savedInstanceState);
                }
            };
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the dialog only goes away through dismissProgressDelayed.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
    }

    /**
     * @功能 页面销毁
     **/
    @Override
    protected void onDestroy() {
        if(noticeReceiver != null){
            unregisterReceiver(noticeReceiver);
        }
        uiHandler.removeCallbacks(showWebRunnable);
        // Clearing all messages and callbacks keeps delayed dismissals or view swaps from running
        // against the WebView after it is torn down below.
        uiHandler.removeCallbacksAndMessages(null);

        if(locationManager != null &&
                (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,"android.permission.ACCESS_FINE_LOCATION")
                        || PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,"android.permission.ACCESS_COARSE_LOCATION"))){
            locationManager.removeUpdates(this);
        }

        if (webView != null) {
            // The page is blanked, its history cleared and the JS interface removed before the
            // view is detached and destroyed, so no page script runs against a dead activity.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.stopLoading();
            webView.removeJavascriptInterface("Wxpay");

            controlsLayout.removeView(webView);
            webView.destroy();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug("WebViewActivity","onPause");
        MobclickAgent.onPageEnd("WebViewActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JavaScript is switched off in onStop and back on here, so scripts only run while the
        // activity is visible.
        webView.getSettings().setJavaScriptEnabled(true);
        AppLog.debug("WebViewActivity","onResume");
        MobclickAgent.onPageStart("WebViewActivity");
        MobclickAgent.onResume(this);

        Intent intent = getIntent();
        JyApplication mAPP = (JyApplication)getApplication();
        String mURL = buildUrl("index","");

        if(TextUtils.isEmpty(deviceInfo)){
            deviceInfo = AppUtils.encodeParams(buildDeviceJson());
        }

        mURL += deviceInfo;
        AppLog.debug("WebViewActivity", "SECC URL=" + mURL);

        //onNewIntent时接到推送消息从这里更新
        if(intent.getIntExtra("jychatmid", 0)!=0){
            webView.loadUrl(buildUrl("chat", "id="+intent.getIntExtra("jychatmid", 0)));
            intent.removeExtra("jychatmid");
        }else if(mAPP.getChatId()!=0){
            webView.loadUrl(buildUrl("chat", "id="+mAPP.getChatId()));
            mAPP.setChatId(0);
        }else if(mAPP.openMail){
            mAPP.openMail = false;
            webView.loadUrl(buildUrl("mail",""));
        }else if(mAPP.wxPaySucceeded){
            mAPP.wxPaySucceeded = false;
            uiHandler.sendEmptyMessage(PAY_OK);
        }else if(!TextUtils.isEmpty(mAPP.getWxOpenId())){
            Toast.makeText(this,"微信登录成功.",Toast.LENGTH_SHORT).show();
            webView.loadUrl(buildUrl("login", "op=addwx&wxopid="+mAPP.getWxOpenId()));
            mAPP.setWxOpenId("");
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onBackPressed(){
        // Sends the user to the home screen instead of finishing, so the activity and its page
        // stay alive in the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Presses within 200 ms of the last accepted one are swallowed. For example, a first
            // press at t=0 records the time and shows the toast, and a press at 1500 ms goes home.
            // A press at 3500 ms counts as a new first press. lastBackPressTime is not reset after
            // going home.
            if(System.currentTimeMillis()-lastBackPressTime > 200){
                if(System.currentTimeMillis()-lastBackPressTime<3000){//再按一遍返回，然后退出
                    onBackPressed();
                }else{//第一次按返回
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, "再次按返回将退出.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }else{
            // Any other key cancels a pending back-press confirmation.
            lastBackPressTime = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public String createLocationParams(){
        // With no fix yet, this yields "&latitude=0.0&longitude=0.0", because doubles concatenate
        // with a decimal point.
        String url = "&imei="+DeviceUtils.getImei(this)+"&imsi="+DeviceUtils.getImsi(this);
        url += "&latitude="+latitude+"&longitude="+longitude;
        url += "&jychn="+AppUtils.getConfigValue(this, "jychannelid");
        return url;
    }

    protected void updateTitle(String title){
        // Titles that are empty or start with "#" or a space hide the toolbar. Others are trimmed
        // and shown; for example, "Home " shows "Home".
        if(!TextUtils.isEmpty(title) && !title.startsWith("#") && !title.startsWith(" ")){
            titleView.setText(title.trim());
            if(toolbar.getVisibility() == View.GONE){
                toolbar.setVisibility(View.VISIBLE);
            }
        }else{
            if(toolbar.getVisibility() == View.VISIBLE){
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    private void showNotice(String notifyContent){
        AppLog.debug("WebViewActivity", "testShowNotice");
        // When d.c() returns null, the d calls below run once before the first item is passed in.
        // Later notices skip them.
        if(d.c()==null){
            d.b(true);
            d.a(10000);
            d.a(false);
            d.a(this);
            d.a().a(new com.a.b.a_2(this, R.layout.jnotice_adpter_item, null));
        }

        com.a.a.a_2 noticaItem = new com.a.a.a_2(0);
        try{
            JSONObject msg = new JSONObject(notifyContent);

            String iconbase64 = msg.optString("icondata");
            // The icon value is reset to "" and then overwritten only by a non-empty "icondata".
            // optString and optInt default missing keys to "" and 0.
            noticaItem.e("");
            if(!TextUtils.isEmpty(iconbase64)){
                noticaItem.e(iconbase64);
            }
            noticaItem.a(msg.optString("title"));
            noticaItem.b(msg.optString("content"));
            noticaItem.d("");
            noticaItem.c("");
            noticaItem.a(msg.optInt("jychatmid", 0));
            noticaItem.f(msg.optString("nianling"));
            noticaItem.g(msg.optString("shengao"));
            d.a(noticaItem);
        }catch (JSONException e){
            AppLog.debug("WebViewActivity", e.getMessage());
        }
    }

    protected void registerNoticeReceiver(){
        noticeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                AppLog.debug("WebViewActivity", "onReceive: "+intent.getAction());
                // Only "action" 1 with a non-empty "notify" string produces a notice; other
                // broadcasts are ignored.
                int type = intent.getIntExtra("action",0);
                if(1==type){
                    String msg = intent.getStringExtra("notify");
                    if(!TextUtils.isEmpty(msg)){
                        showNotice(msg);
                    }
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter();
        AppLog.debug("WebViewActivity", "registerReceiver: "+getPackageName()+"action_jiaoyou_message");
        // The action is the package name with "action_jiaoyou_message" appended directly, with no
        // separator, so senders must build it the same way.
        intentFilter.addAction(getPackageName()+"action_jiaoyou_message");
        registerReceiver(noticeReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.close){
            //handle close
            webView.loadUrl(buildUrl("baoyue",""));
        }else if(id == R.id.back){
            //handle btn.back
            webView.goBack();
        }else if(id == R.id.forward){
            //handle btn.forward
            webView.goForward();
        }else if(id == R.id.more){
            //handle btn.more
            webView.loadUrl(buildUrl("match",""));
        }
    }

    protected void showOrderDialog(){
        progressDialog.setCancelable(false);
        progressDialog.setMessage("订单生成中，请稍后...");
        progressDialog.show();
    }
    //主线程延迟关闭
    protected void dismissProgressDelayed(){
        // Posts the dismissal 1000 ms later on the main thread, so a message set just before stays
        // readable.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 50) {
            // Both branches initialize the push SDK, so a denial only logs a warning.
            if (grantResults.length == 2 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                com.igexin.sdk.PushManager.getInstance().initialize(this.getApplicationContext(),null);
            } else {
                AppLog.warn("WebViewActivity", "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some functions will not work");
                com.igexin.sdk.PushManager.getInstance().initialize(this.getApplicationContext(),null);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult exists only on Lollipop and later. On older versions the callback is
                // dropped without a value.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            uploadMessage = null;
        } else if(requestCode == PAY_SELECT){
            // PayActivity's result code selects the payment; PAY_CLOSE, or any code that is not
            // PAY_WXPAY or PAY_ALIPAY, leaves things unchanged.
            if(resultCode != PAY_CLOSE) {
                if (resultCode == PAY_WXPAY) {
                    showOrderDialog();
                    new OrderTask().execute(new String[]{"wxpay"});
                } else if (resultCode == PAY_ALIPAY) {
                    showOrderDialog();
                    new OrderTask().execute(new String[]{"alipay"});
                }
            }
        }
    }

    private String buildDeviceJson(){
        JSONObject param = new JSONObject();
        try {
            param.put("app",AppUtils.getAppName(this));
            param.put("ver",DeviceUtils.getVersionName(this));
            param.put("jychnid", AppUtils.getConfigValue(this, "jychannelid"));
            param.put("VERSION", VersionUtils.getVersion());
            param.put("imei",DeviceUtils.getImei(this));
            param.put("imsi",DeviceUtils.getImsi(this));
            param.put("iccid",DeviceUtils.getIccid(this));
            // The "lac" and "cid" keys carry latitude and longitude as they stand at call time, so
            // 0 before the first fix.
            param.put("lac",latitude);
            param.put("cid",longitude);
        } catch (JSONException e) {
            AppLog.debug("WebViewActivity", "create json error =" + e.getMessage());
        }catch(Exception e){
            AppLog.debug("WebViewActivity", "create json error2 =" + e.getMessage());
        }

        return param.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent lets the onResume that follows see the new intent's extras,
        // such as jychatmid from a push notice.
        setIntent(intent);
        AppLog.debug("WebViewActivity", "===onNewIntent===");
    }

}
