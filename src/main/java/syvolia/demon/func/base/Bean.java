/*
 * Base class for server-reply models. A subclass fills parm through setParm, passes getParm to an
 * Api request, and hands the parsed reply to setBean. setBean accepts the reply only when it has a
 * non-null code key, and then caches the object, its text, its code and its message for the
 * getters.
 */
package syvolia.demon.func.base;

import java.util.HashMap;

import org.json.JSONObject;

public class Bean
{
	private HashMap    parm;
	private JSONObject bean;
	private String     json;
	private int        code;
	private String     message;

	public Bean()
	{
		parm = new HashMap();
		bean = new JSONObject();
	}

	public void setParm(String key, String value)
	{
		parm.put(key, value);
	}

	public HashMap getParm()
	{
		return parm;
	}

	public Boolean setBean(JSONObject bean)
	{
		Boolean isOk = false;

		// On rejection the earlier bean, json, code and message keep their values.
		if (bean.isNull("code") == false)
		{
			isOk = true;

			this.bean = bean;

			this.json = Api.getStringAll(bean);

			this.code = Api.getInt(bean, "code");

			this.message = Api.getString(bean, "message");
		}

		return isOk;
	}

	public JSONObject getBean()
	{
		return bean;
	}

	public String getJson()
	{
		return json;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

}
