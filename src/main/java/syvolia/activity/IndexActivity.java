/*
 * Shows a full-screen welcome image over a WebView2 that loads the index URL from the "indexModel"
 * JSON extra, and hides the image after welcomeStep milliseconds. When LoginActivity starts it
 * with isLoginActivity set, it writes the session cookie for the index URL. Its WebViewClient
 * sends addresses that are neither https nor contain the site marker to an outside viewer. It
 * opens LoginActivity whenever navigation reaches the login URL. Back presses walk WebView history
 * except on the index or login page, where two quick presses go to the home screen.
 * onActivityResult hands picked files to WebView2's pending upload callbacks.
 */
package syvolia.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import syvolia.R;
import syvolia.demon.func.base.Api;
import syvolia.demon.func.base.WebView2;
import syvolia.demon.func.tool.SQLiteHelper;

import java.io.File;

import org.json.JSONObject;

public class IndexActivity extends AppCompatActivity{
    /**
     * True only when LoginActivity started this instance after a successful login; it makes the
     * redirect to the login page immediate instead of delayed by 1000 ms.
     */
    private Boolean isLoginMove=false;
    private String sessionId;
    private String cookieId;
    private WebView2 indexWebView;
    private ImageView imgView;
    private PopupWindow menuWindow;
    /**
     * Time in milliseconds of the last back press that showed the toast; it starts at 0, so the
     * first press on the index or login page always toasts.
     */
    private long lastClickBackTime;
    private JSONObject indexModel;
    private SQLiteHelper sqLiteHelper;
    /**
     * welcomeTime comes from the SQLite row keyed "welcomeTime" and selects which cached welcome
     * file is shown.
     */
    private String welcomeTime,welcomeImage;
    private String path;
    private RelativeLayout relativeLayout;
    /**
     * loginUrl is indexUrl with the model's "login" value appended, and it is later matched by
     * exact string equality.
     */
    private String loginUrl,indexUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same folder MainActivity saves downloaded images into, so both activities agree on file
        // locations.
        path = getApplicationContext().getFilesDir().getAbsolutePath() +"/image/";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        indexWebView=findViewById(R.id.index_webview);
        indexWebView.setActivity(this);

        relativeLayout = findViewById(R.id.activity_index);
        imgView=new ImageView(getApplicationContext());

        sqLiteHelper=new SQLiteHelper(this);
        String[] colWelcomeTime={"welcomeTime"};
        // The helper returns the stored value in column "val"; with no row the bundled index_page
        // image is used.
        Cursor welcomeTimeCursor=sqLiteHelper.query(colWelcomeTime);
        if(welcomeTimeCursor.moveToFirst()){
            welcomeTime=welcomeTimeCursor.getString(welcomeTimeCursor.getColumnIndex("val"));
            // For example, a stored time of 42 gives path + "welcome.42.jpeg", the same name
            // MainActivity writes after downloading that version.
            welcomeImage=path+"welcome."+welcomeTime+".jpeg";
            File file=new File(welcomeImage);
            if(file.exists()){
                Bitmap bm=BitmapFactory.decodeFile(welcomeImage);
                imgView.setImageBitmap(bm);
                Api.debug("welcomeImg图片："+welcomeImage);
            }else{
                imgView.setImageResource(R.mipmap.index_page);
                Api.debug("welcomeImg图片index_page");
            }
        }else{
            Api.debug("index_page图片");
            imgView.setImageResource(R.mipmap.index_page);
        }
        welcomeTimeCursor.close();

        WindowManager vm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = vm.getDefaultDisplay();
        // Sizes the overlay to the full display, and FIT_XY stretches the image to fill it
        // regardless of its aspect ratio.
        imgView.setLayoutParams(new Gallery.LayoutParams(display.getWidth(), display.getHeight()));
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added after the layout's own children, so it draws on top of the WebView until hidden.
        relativeLayout.addView(imgView);

        Bundle indexBundle =this.getIntent().getExtras();
        // Both MainActivity and LoginActivity put the model as a JSON string under "indexModel";
        // it is parsed back here.
        indexModel=Api.getObjectAll(indexBundle.getString("indexModel"));
        indexUrl=Api.getString(indexModel,"index");
        loginUrl=indexUrl+Api.getString(indexModel,"login");

        // Loading starts while the welcome overlay still covers the page.
        indexWebView.loadUrl(indexUrl);
        Api.debug(Integer.toString(Api.getInt(indexModel,"welcomeStep")));
        // Hides the welcome overlay after welcomeStep milliseconds and logs that delay.
        new Handler(){
            @Override
            public void handleMessage(Message msg){
                Api.debug("睡眠："+Integer.toString(Api.getInt(indexModel,"welcomeStep")));
                Api.debug("关闭图片");
                imgView.clearAnimation();
                imgView.setVisibility(View.GONE);
            }
        }.sendEmptyMessageDelayed(0,Api.getInt(indexModel,"welcomeStep"));
        // getBoolean returns false when the key is absent, which is the case when MainActivity
        // starts this activity.
        isLoginMove=indexBundle.getBoolean("isLoginActivity");

        if(isLoginMove){
            sessionId =indexBundle.getString("sessionId");
            cookieId=indexBundle.getString("cookieId");
            // The cookie is written only when both extras are non-empty; both must be present here
            // because length() is called on them.
            if(sessionId.length()>0&&cookieId.length()>0){
                // For example, cookieId "SID" and sessionId "abc" give "SID=abc;path=/", so the
                // cookie applies to every path on the index URL's host.
                String cookieAll=cookieId+"="+ sessionId +";path=/";
                CookieManager cookieManager= CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.setCookie(indexUrl,cookieAll);
                // On API 21 and up flush() persists the cookie; older versions need a
                // CookieSyncManager created before sync().
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    cookieManager.flush();
                }else{
                    CookieSyncManager.createInstance(getApplicationContext());
                    CookieSyncManager.getInstance().sync();
                }
                Api.debug(cookieId);
            }
        }

        indexWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view,String url,Bitmap favicon){
                //跳转
                Api.debug("跳转至："+url);
                //判断是否为本站网址
                int isInternal = url.indexOf("webapp.example");
                // A URL stays in the WebView if it contains the site marker or uses https; only
                // one failing both, such as a plain http link elsewhere, is opened outside.
                Boolean isHttps=url.startsWith("https:");
                if(isInternal==-1&&!isHttps){
                    //取消跳转并使用默认浏览器打开
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intent);
                    // Stops the WebView's own load so the external page is not also shown inside
                    // the app.
                    indexWebView.stopLoading();
                }else {
                    // After arriving from LoginActivity the redirect is immediate; otherwise a
                    // login-page navigation opens LoginActivity one second later.
                    int activityTime=1000;
                    if (isLoginMove) { activityTime = 0; }
                    // Exact match only, so the login URL with a query string or trailing slash
                    // does not trigger LoginActivity.
                    if(url.equals(loginUrl)){
                        Api.debug(url+Integer.toString(activityTime));
                        final Intent intent = new Intent(IndexActivity.this,LoginActivity.class);
                        Bundle bundle=new Bundle();
                        // The same model is passed on so LoginActivity can build its reset and
                        // register URLs.
                        bundle.putString("indexModel",indexModel.toString());
                        intent.putExtras(bundle);
                        if(activityTime>0){
                            //延迟activityTime毫秒后跳转至登录页
                            new Handler(){
                                @Override
                                public void handleMessage(Message msg){
                                    startActivity(intent);
                                }
                            }.sendEmptyMessageDelayed(0,activityTime);
                        }else{
                            startActivity(intent);
                        }
                    }
                    super.onPageStarted(view,url,favicon);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                // Non-http(s) schemes are handed to the system; returning true keeps the WebView
                // from loading them, false lets it load http(s) itself.
                if(!url.startsWith("http:")&&!url.startsWith("https:")){
                    try{
                        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        startActivity(intent);
                    }catch(Exception e){
                        //Do nothing, 防止app在urlLoading中闪退
                    }
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onBackPressed(){
        Log.v("jh","当前："+indexWebView.getUrl());
        Log.v("jh","对比："+indexUrl);
        Log.v("jh","对比："+loginUrl);
        // The double-press exit applies only on the index or login page; any other page steps back
        // in history.
        if(indexUrl.equals(indexWebView.getUrl())||loginUrl.equals(indexWebView.getUrl())){
            if(indexWebView.getUrl().equals(indexUrl)){ Log.v("jh","首页"); }
            if(indexWebView.getUrl().equals(loginUrl)){ Log.v("jh","登录页"); }
            //配置当前时间
            long nowTime=System.currentTimeMillis();
            // For example, a press at 10000 ms toasts; one at 11200 ms is within 1500 ms and goes
            // home, while one at 12000 ms toasts again.
            if(nowTime- lastClickBackTime <1500){
                Intent it=new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_HOME);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Going home leaves this activity in the background rather than finishing it.
                startActivity(it);
            }else{
                lastClickBackTime=nowTime;
                Toast.makeText(this,"再点击一次返回桌面",Toast.LENGTH_SHORT).show();
            }
        }else{
            //不使用缓存并返回上一页
            // Turns off caching for the remaining life of this WebView, not only for this one back
            // step.
            indexWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            indexWebView.goBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 获取返回值
        Log.v("jh","选择文件：类型"+Integer.toString(requestCode));
        // Request code 1 is paired with the single-Uri callback and code 2 with the Uri-array
        // callback held by WebView2.
        if (requestCode == 1) {
            if (null == indexWebView.mUploadMessage)
                return;
            // A cancelled picker or a result with no data yields null.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            indexWebView.mUploadMessage.onReceiveValue(result);
            // Clearing the callback after one use lets the next chooser install a fresh one.
            indexWebView.mUploadMessage = null;
        } else if (requestCode == 2) {
            if (null == indexWebView.mUploadMessageForAndroid5)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (result != null) {
                indexWebView.mUploadMessageForAndroid5.onReceiveValue(new Uri[] { result });
            } else {
                // A cancel is reported as an empty array rather than null.
                indexWebView.mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});
            }
            indexWebView.mUploadMessageForAndroid5=null;
        }
    }
}
