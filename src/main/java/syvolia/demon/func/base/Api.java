/*
 * Sends GET requests to the server and reads its JSON replies leniently. backString builds the
 * query with setParm and returns an empty string when the request fails. hostBackObject parses
 * that text into an empty JSONObject if parsing fails. Each getX helper reads one key and falls
 * back to a default (empty string, 0, false, empty array or object) when the key is missing or has
 * the wrong type, so callers get no JSONException from them.
 */
package syvolia.demon.func.base;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import syvolia.config.app;
import syvolia.demon.config.demon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api
{
	//基础接口（第一个参数为接口名称，第二个参数为参数列表）返回字符串
	public static String hostBackString(String api, HashMap parm)
	{
		return backString(app.api.host_api + api, parm);
	}

	//基础接口（第一个参数为接口名称，第二个参数为参数列表）返回参数
	public static JSONObject hostBackObject(String api, HashMap parm)
	{
		String json = hostBackString(api, parm);

		// An empty or non-JSON body, such as the "" from a failed request, leaves this empty
		// object, which Bean.setBean rejects because it has no code key.
		JSONObject bean = new JSONObject();

		try
		{
			bean = new JSONObject(json);
		}
		catch (JSONException e)
		{
		}

		return bean;
	}


	public static String getString(JSONObject bean, String key)
	{
		String data = "";

		try
		{
			data = bean.getString(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static int getInt(JSONObject bean, String key)
	{
		int data = 0;

		try
		{
			data = bean.getInt(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static long getLong(JSONObject bean, String key)
	{
		long data = 0L;

		try
		{
			data = bean.getLong(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static boolean getBoolean(JSONObject bean, String key)
	{
		boolean data = false;

		try
		{
			data = bean.getBoolean(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static double getDouble(JSONObject bean, String key)
	{
		double data = 0;

		try
		{
			data = bean.getDouble(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static JSONArray getJSONArray(JSONObject bean, String key)
	{
		JSONArray data = new JSONArray();

		try
		{
			// On a missing key the fresh empty array is returned, so callers can iterate without a
			// null check.
			data = bean.getJSONArray(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static JSONObject getJSONObject(JSONObject bean, String key)
	{
		JSONObject data = new JSONObject();

		try
		{
			data = bean.getJSONObject(key);
		}
		catch (JSONException e)
		{
		}

		return data;
	}

	public static JSONObject getObjectAll(String json)
	{
		JSONObject bean;
		try
		{
			bean = new JSONObject(json);
		}
		catch (JSONException e)
		{
			bean = new JSONObject();
		}

		return bean;
	}

	public static String getStringAll(JSONObject json)
	{
		return json.toString();
	}

	//运行url，以 parm 为参数（get）返回字符串
	public static String backString(String url, HashMap parm)
	{
		// 只记录不含参数的地址和返回长度，避免把密码和会话写入日志
		debug(url);

		url = url + setParm(parm);

		String text = "";

		try
		{
			// Reads the full body synchronously; an HttpRequestException, such as an unreachable
			// host, leaves text as "".
			text = HttpRequest.get(url).body();
		}
		catch (HttpRequest.HttpRequestException e)
		{
		}

		debug(Integer.toString(text.length()));

		return text;
	}

	//设置get数组
	public static String setParm(HashMap parm)
	{
		String out = "";

		// An empty map yields "", so the URL is used unchanged.
		if (!parm.isEmpty())
		{
			StringBuffer url = null;
			Iterator item = parm.entrySet().iterator();

			while (item.hasNext())
			{
				Map.Entry entry = (Map.Entry) item.next();

				// The first entry opens the query with '?' and later ones are joined with '&';
				// {version=1.0} gives "?version=1.0". Entry order follows HashMap iteration, not
				// insertion.
				if (url == null)
				{
					url = new StringBuffer();
					url.append("?");
				}
				else
				{
					url.append("&");
				}

				url.append(entry.getKey().toString());
				url.append("=");
				// Keys and values are added as given, with no encoding, so callers encode reserved
				// characters themselves, as LoginModel does.
				url.append(entry.getValue().toString());
			}

			out = out + url;
		}

		return out;
	}

	//调试
	public static void debug(String text)
	{
		if (demon.app.debug)
		{
			Log.v(demon.app.tag, text);
		}
	}


}
