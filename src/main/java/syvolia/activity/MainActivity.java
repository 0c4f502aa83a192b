/*
 * Splash screen that shows the cached app image named by the stored appTime, or a bundled default.
 * A worker thread asks IndexModel for the site configuration, up to three attempts about one
 * second apart. On success it downloads the app and welcome images whose server times differ from
 * the stored ones, saves them and records the new times. It then toasts the welcome text and
 * starts IndexActivity with the model's JSON. After three failures a dialog offers a restart or
 * exit, and onDestroy ends the process unless the activity is being recreated for a configuration
 * change.
 */
package syvolia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import syvolia.R;
import syvolia.demon.func.base.Api;
import syvolia.demon.func.tool.ImageUtil;
import syvolia.demon.func.tool.SQLiteHelper;
import syvolia.model.IndexModel;

import java.io.File;

public class MainActivity extends AppCompatActivity{
    /**
     * Set to the current instance in onCreate so other code can reach this activity statically.
     */
    public static MainActivity instance;
    private Context mContext = null;
    private ImageView splashImg;
    private String appImage;
    /**
     * Defaults to "0" so Integer.parseInt works when no stored row exists.
     */
    private String appTime = "0";
    private String welcomeTime = "0";
    private SQLiteHelper sqLiteHelper;
    private String path;
    public IndexModel index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same image folder IndexActivity reads the welcome file from.
        path = getApplicationContext().getFilesDir().getAbsolutePath() +"/image/";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        mContext = this;

        //引入splash图片
        splashImg=findViewById(R.id.splash);

        sqLiteHelper=new SQLiteHelper(this);
        String[] colAppTime={"appTime"};
        Cursor appTimeCursor=sqLiteHelper.query(colAppTime);
        if(appTimeCursor.moveToFirst()){
            appTime=appTimeCursor.getString(appTimeCursor.getColumnIndex("val"));
            // For example, a stored appTime of 42 selects path + "app.42.jpeg".
            appImage=path+"app."+appTime+".jpeg";
            File file=new File(appImage);
            if(file.exists()){
                Bitmap bm=BitmapFactory.decodeFile(appImage);
                splashImg.setImageBitmap(bm);
                Api.debug("appImage图片："+appImage);
            }else{
                splashImg.setImageResource(R.mipmap.index_page);
                Api.debug("appImage图片index_page");
            }
        }else{
            splashImg.setImageResource(R.mipmap.index_page);
            Api.debug("index_page图片");
        }
        appTimeCursor.close();

        // Hides the action bar so the splash image fills the screen.
        if(getSupportActionBar()!=null){ getSupportActionBar().hide(); }

        new Thread(new Runnable(){
            boolean status=false;
            // Remaining attempts; decremented only on failure, so success breaks out with times
            // still above 0.
            int times=3;
            public void run(){
                try{
                    while(times>0){
                        //更新插屏图像
                        // 从服务器获取返回值
                        index=new IndexModel();
                        // A fresh IndexModel is built for every attempt; true means the
                        // configuration was received.
                        status=index.respond();
                        if(!status){
                            times--;
                            Log.v("jh","剩余尝试次数："+Integer.toString(times));
                            Thread.sleep(1000);
                        }else {
                            // The success path also waits a second, keeping the splash visible
                            // before the downloads start.
                            Thread.sleep(1000);
                            //更新AppImage图片
                            if(Integer.parseInt(appTime)!=index.getAppTime()){
                                //获取图片
                                String appImgUrl = index.getAppImg();
                                // The download runs on this worker thread, not the main thread.
                                Bitmap bmApp = ImageUtil.getImage(appImgUrl);
                                //保存图片
                                String appImgName = "app." + Long.toString(index.getAppTime()) + ".jpeg";
                                String appImage = ImageUtil.saveFile(bmApp, appImgName, path);
                                Api.debug(appImage);
                                // The stored time changes only when saveFile returns a path, so a
                                // failed save is retried on the next launch.
                                if(appImage!=null){
                                    sqLiteHelper.update("appTime",Long.toString(index.getAppTime()));
                                }
                            }
                            //更新Welcome图片
                            String[] colWelcomeTime={"welcomeTime"};
                            // The welcome time is read here from storage; without a row it keeps
                            // its "0" default and forces a download.
                            Cursor welcomeTimeCursor=sqLiteHelper.query(colWelcomeTime);
                            if(welcomeTimeCursor.moveToFirst()){
                                welcomeTime=welcomeTimeCursor.getString(welcomeTimeCursor.getColumnIndex("val"));
                            }
                            welcomeTimeCursor.close();
                            // For example, stored "0" against a server time of 42 triggers a
                            // download of welcome.42.jpeg for IndexActivity to show.
                            if(Integer.parseInt(welcomeTime)!=index.getWelcomeTime()){
                                //获取图片
                                String welcomeImgUrl = index.getWelcomeImg();
                                Bitmap appWel = ImageUtil.getImage(welcomeImgUrl);
                                //保存图片
                                String welImgName = "welcome." + Long.toString(index.getWelcomeTime()) + ".jpeg";
                                String welImage = ImageUtil.saveFile(appWel, welImgName, path);
                                if(welImage!=null){
                                    sqLiteHelper.update("welcomeTime",Long.toString(index.getWelcomeTime()));
                                }
                            }
                            // The Toast must be shown on the main thread, so it is posted through
                            // the splash view.
                            splashImg.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(),index.getWelcomeContent(),Toast.LENGTH_SHORT).show();
                                }
                            });

                            /**
                             * 启动一个新的Activity,需要以下两个参数
                             *  第一个：当前的上下文环境
                             *  第二个：需要跳转的Activity
                             */
                            final Intent it=new Intent(MainActivity.this,IndexActivity.class);
                            Bundle bundle=new Bundle();
                            // Passes the raw JSON text, which IndexActivity and LoginActivity
                            // parse again with Api.getObjectAll.
                            bundle.putString("indexModel",index.getJson());
                            it.putExtras(bundle);
                            startActivity(it);
                            // Leaving the loop with times above 0 skips the failure dialog below.
                            break;
                        }
                    }
                    // Reached with times at 0 only after three failed attempts.
                    if(times==0){
                        Log.v("jh","与服务器通讯失败,是否重新尝试？");
                        splashImg.post(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("未知错误，请稍后再试")
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton("重试",new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Restarts the app by launching its own entry intent
                                                // and then killing the current process.
                                                Intent intent= getPackageManager().getLaunchIntentForPackage(getPackageName());
                                                MainActivity.this.startActivity(intent);
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        })
                                        .setNegativeButton("退出",new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                // Calling onDestroy here reaches System.exit(1),
                                                // because no configuration change is in progress.
                                                onDestroy();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy(){
        // isChangingConfigurations is true during recreation such as rotation, so only a real
        // destroy ends the process.
        super.onDestroy();
        //销毁应用程序（旋转等配置变化除外）
        if(!isChangingConfigurations()){ System.exit(1); }
    }

}
