/*
 * Shows a login form prefilled from SQLite with the saved account and, if one was kept, the saved
 * password. A login press is throttled to one per 1.5 seconds and checked for empty fields, then
 * LoginModel is queried on a background thread. A nonzero code shows the server's message. Code 0
 * saves the account, saves or clears the password according to the checkbox, and starts
 * IndexActivity with the session and cookie id. The reset text and register button open
 * index-relative URLs from indexModel in an outside viewer. Two back presses within 1.5 seconds go
 * to the home screen.
 */
package syvolia.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import syvolia.R;
import syvolia.demon.func.base.Api;
import syvolia.demon.func.tool.SQLiteHelper;
import syvolia.model.LoginModel;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity{
    private EditText account_input,password_input;
    private TextView password_text;
    private Button login_button,register_button;
    private CheckBox password_remember_checkbox;
    /**
     * uname and pwd are set on the UI thread from the inputs and read by the login worker thread;
     * auth and password hold the stored values.
     */
    private String uname,pwd,auth,password;
    private String indexUrl,resetUrl,registerUrl;
    private JSONObject indexModel;
    /**
     * Both start at 0, so the first login press and the first back press are always accepted.
     */
    private long lastClickBackTime,lastClickLoginTime;
    /**
     * Replaced by a new LoginModel on every login attempt.
     */
    public LoginModel login;
    private SQLiteHelper sqLiteHelper;
    private ImageView imageLogo;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Bundle indexBundle =this.getIntent().getExtras();
        indexModel=Api.getObjectAll(indexBundle.getString("indexModel"));

        context=this;
        imageLogo=findViewById(R.id.imageLogo);
        account_input=findViewById(R.id.account_input);
        password_input=findViewById(R.id.password_input);
        password_remember_checkbox=findViewById(R.id.password_remember_checkbox);
        sqLiteHelper=new SQLiteHelper(this);
        String[] colAccount={"auth"};
        // Stored settings are rows keyed by name, with the value in column "val".
        Cursor accountCursor=sqLiteHelper.query(colAccount);
        if(accountCursor.moveToFirst()){
            auth=accountCursor.getString(accountCursor.getColumnIndex("val"));
            if(auth.length()>0){
                account_input.setText(auth);
            }
        }
        accountCursor.close();
        String[] colPassword={"password"};
        Cursor passwordCursor=sqLiteHelper.query(colPassword);
        if(passwordCursor.moveToFirst()){
            password=passwordCursor.getString(passwordCursor.getColumnIndex("val"));
            // A stored password also ticks the checkbox, so the next successful login keeps saving
            // it unless the user unticks it.
            if(password.length()>0){
                password_input.setText(password);
                password_remember_checkbox.setChecked(true);
            }
        }
        passwordCursor.close();

        //登录
        login_button=findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                //配置当前时间
                long nowTime=System.currentTimeMillis();
                // A rejected press does not update lastClickLoginTime, so the 1500 ms window is
                // measured from the last accepted press, e.g. presses at 0, 1000 and 1600 ms are
                // accepted, rejected and accepted.
                if(nowTime-lastClickLoginTime<1500){
                    Toast.makeText(context,"请勿频繁点击",Toast.LENGTH_SHORT).show();
                }else{
                    lastClickLoginTime=nowTime;
                    uname=account_input.getText().toString();
                    pwd=password_input.getText().toString();
                    // Only emptiness is checked; whitespace-only input is sent as is.
                    if(uname.length()<=0){
                        Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
                    }else{
                        if(pwd.length()<=0){
                            Toast.makeText(context,"请输入密码",Toast.LENGTH_SHORT).show();
                        }else {
                            // The network request runs off the main thread; any UI work is posted
                            // back through a view.
                            new Thread(new Runnable() {
                                boolean status = false;
                                public void run() {
                                    try {
                                        // 从服务器获取返回值
                                        login = new LoginModel();
                                        // When respond returns false, nothing is shown and the
                                        // attempt simply ends.
                                        status = login.respond(uname,pwd);
                                        if (status) {
                                            // Code 0 is the only value this code treats as
                                            // success.
                                            int code = login.getCode();
                                            if (code != 0) {
                                                // Posting to the view queue runs the Toast on the
                                                // main thread.
                                                imageLogo.post(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(context,login.getMessage(),Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                //更新用户名
                                                sqLiteHelper.update("auth",uname);
                                                //根据用户"记住密码"来更新密码
                                                if(password_remember_checkbox.isChecked()){
                                                    // With the box unticked, the stored password is
                                                    // overwritten with an empty string, so the next
                                                    // launch shows an empty password field.
                                                    sqLiteHelper.update("password",pwd);
                                                }else{
                                                    sqLiteHelper.update("password","");
                                                }
                                                // This activity is not finished, so it stays beneath
                                                // IndexActivity on the back stack.
                                                Intent intent=new Intent(LoginActivity.this,IndexActivity.class);
                                                Bundle bundle =new Bundle();
                                                bundle.putString("indexModel",indexModel.toString());
                                                // isLoginActivity true makes IndexActivity write the
                                                // session cookie and redirect to the login page
                                                // without delay.
                                                bundle.putBoolean("isLoginActivity",true);
                                                bundle.putString("sessionId",login.getSessionId());
                                                bundle.putString("cookieId",login.getCookieId());
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception in the attempt is only printed; the user
                                        // sees no message.
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        });

        //忘记密码
        indexUrl=Api.getString(indexModel,"index");
        // Plain concatenation with no separator added, so the "reset" value must carry whatever
        // path joins it to the index URL.
        resetUrl=indexUrl+Api.getString(indexModel,"reset");
        password_text=findViewById(R.id.password_text);
        password_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened in an outside viewer, not in this app's WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(resetUrl));
                startActivity(intent);
            }
        });

        //注册账号
        registerUrl=indexUrl+Api.getString(indexModel,"register");
        // registerUrl is built by the same concatenation, from the model's "register" value.
        register_button=findViewById(R.id.register_button);
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(registerUrl));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed(){
        //配置当前时间
        long nowTime=System.currentTimeMillis();
        // Same rule as the index page: a second press within 1500 ms of the toast goes to the home
        // screen.
        if(nowTime-lastClickBackTime<1500){
            Intent it=new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_HOME);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }else{
            lastClickBackTime=nowTime;
            Toast.makeText(this,"再点击一次返回桌面",Toast.LENGTH_SHORT).show();
        }
    }

}
