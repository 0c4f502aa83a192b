/*
 * Constants shared by the network and storage code: Api prefixes host_api to each endpoint path,
 * SQLiteHelper takes its database and table names from here, and the models send client_version.
 */
package syvolia.config;

public class app
{
	public final class api
	{
		public static final String sql_lib          = "jh";
		public static final String sql_table_config_name = "jh_config";

		public static final String client_version   = "1.0";

		public static final String host_domain      = "appserver.example";
		public static final String host_name        = "http://app." + host_domain + "/";
		public static final String host_index       = "http://app." + host_domain;
		/**
		 * Endpoint paths are appended directly after the trailing slash, so an empty path requests
		 * host_api itself.
		 */
		public static final String host_api         = host_name + "api/";

		public static final int host_api_time_out        = 30 * 1000; //毫秒
		public static final int host_index_time_out      = 3 * 1000; //毫秒

		/*
		 * APP
		 */
		public static final String api_login    = "auth/login";
		public static final String api_logout   = "auth/login/logout";

	}

}
