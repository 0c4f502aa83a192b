/*
 * Performs login. respond sends version, auth and password to api_login and stores the reply via
 * setBean. The getters read the session and cookie ids and the user fields from the reply's data
 * object.
 */
package syvolia.model;

import syvolia.config.app;
import syvolia.demon.func.base.Api;
import syvolia.demon.func.base.Bean;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginModel extends Bean
{
	public boolean respond(String auth, String password)
	{
		setParm("version", app.api.client_version);
		// The two user values are URL-encoded here because Api.setParm adds no encoding.
		setParm("auth", URLEncoder.encode(auth));
		setParm("password", URLEncoder.encode(password));

		return setBean(Api.hostBackObject(app.api.api_login, getParm()));
	}

	public String getSessionId()
	{
		return Api.getString(getBean(), "sessionId");
	}

	public String getCookieId()
	{
		return Api.getString(getBean(), "cookieId");
	}

	public JSONObject getData()
	{
		// A missing data key gives an empty object, so the getData_ getters then return "".
		return Api.getJSONObject(getBean(), "data");
	}

	public String getData_uid()
	{
		return Api.getString(getData(), "uid");
	}

	public String getData_username()
	{
		return Api.getString(getData(), "username");
	}

	public String getData_email()
	{
		return Api.getString(getData(), "email");
	}
}
