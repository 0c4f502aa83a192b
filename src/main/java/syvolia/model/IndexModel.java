/*
 * Fetches the app's start-up settings. respond sends client_version to the bare host_api address
 * and stores the reply through setBean. The getters then read fields from that stored object. Each
 * getter falls back to an empty string, 0 or false when its field is missing or respond failed.
 */
package syvolia.model;

import syvolia.config.app;
import syvolia.demon.func.base.Api;
import syvolia.demon.func.base.Bean;

public class IndexModel extends Bean
{
	public boolean respond()
	{
		setParm("version", app.api.client_version);

		// The empty endpoint sends the request to host_api itself, for example host_api +
		// "?version=1.0".
		return setBean(Api.hostBackObject("", getParm()));
	}

	public String getVersions()
	{
		return Api.getString(getBean(), "versions");
	}

	public String getName()
	{
		return Api.getString(getBean(), "name");
	}

	public String getIndex()
	{
		return Api.getString(getBean(), "index");
	}

	public String getLogin()
	{
		return Api.getString(getBean(), "login");
	}

	public String getRegister()
	{
		return Api.getString(getBean(), "register");
	}

	public String getReset()
	{
		return Api.getString(getBean(), "reset");
	}

	public long getAppTime()
	{
		return Api.getLong(getBean(), "appTime");
	}

	public String getAppImg()
	{
		return Api.getString(getBean(), "appImg");
	}

	public long getWelcomeTime()
	{
		return Api.getLong(getBean(), "welcomeTime");
	}

	public String getWelcomeImg()
	{
		return Api.getString(getBean(), "welcomeImg");
	}

	public int getWelcomeStep()
	{
		return Api.getInt(getBean(), "welcomeStep");
	}

	public String getWelcomeContent()
	{
		return Api.getString(getBean(), "welcomeContent");
	}

	public Boolean getIsLogin()
	{
		return Api.getBoolean(getBean(), "isLogin");
	}

}
