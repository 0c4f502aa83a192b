/*
 * A WebView whose chrome client turns a page's file-upload request into a system file picker. The
 * page's callback is kept in a public field so the hosting activity can answer it in
 * onActivityResult: request code 1 is for the single-Uri callback and 2 for the Uri-array one.
 * setActivity must be called before the page asks for a file.
 */
package syvolia.demon.func.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

//网页选择文件时打开文件选择器，结果由 activity 的 onActivityResult 交回（请求码 1：单个 Uri，2：Uri 数组）
public class WebView2 extends WebView
{
	public ValueCallback<Uri>   mUploadMessage;
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	private Activity            activity;

	public WebView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setWebChromeClient(new WebChromeClient()
		{
			//Android 5.0 以下
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				mUploadMessage = uploadMsg;
				chooseFile(1);
			}

			//Android 5.0 及以上
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
			{
				mUploadMessageForAndroid5 = filePathCallback;
				chooseFile(2);
				// Returning true tells WebView that the callback is taken and will be answered
				// later, here by the activity.
				return true;
			}
		});
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	private void chooseFile(int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), requestCode);
	}
}
