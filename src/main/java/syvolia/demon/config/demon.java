/*
 * Runtime switches for the demon helpers; Api.debug writes to the log under tag only while debug
 * is true.
 */
package syvolia.demon.config;

public class demon
{
	public final class app
	{
		public static final boolean debug      = true;

		public static final String  tag       = "jh";
		public static final int     step_time = 2 * 1000; //毫秒
		public static final String user_agent = "demon";
		public static final String app_title = "创客江湖";
		public static final String error_message = "未知错误，请稍后再试";
	}
}
