/*
 * A stand-in for the app's server (http://app.appserver.example/ in config/app.java), which can't be had
 * here. The app reaches it through the JVM's proxy settings, http.proxyHost=127.0.0.1 and
 * http.proxyPort=its port, which send each request, absolute URI and all, to it. From the folder it is
 * given (stubs/ when run on its own) it answers
 *   GET api/            the index model in index.json, read anew for each request;
 *   GET api/auth/login  code 0, a new sessionId, cookieId and data {uid, username, email} when auth and
 *                       password match a line "auth password uid username email" of users.txt, else a
 *                       non-zero code and a message;
 *   GET img/NAME        the image file img/NAME.
 * Run on its own: java stubs/AppServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppServer
{
	public static final String COOKIE_ID = "jh_session";

	private final Path       dir;
	private final HttpServer server;

	public AppServer(Path dir, int port) throws IOException
	{
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path   = exchange.getRequestURI().getPath();
		Path   file   = dir.resolve(path.substring(1));
		int    status = 200;
		byte[] body;

		if (path.equals("/api/"))
		{
			body = Files.readAllBytes(dir.resolve("index.json"));
		}
		else if (path.equals("/api/auth/login"))
		{
			body = login(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		}
		else if (path.startsWith("/img/") && Files.isRegularFile(file))
		{
			body = Files.readAllBytes(file);
		}
		else
		{
			status = 404;
			body = new byte[0];
		}

		System.out.println("app server: " + exchange.getRequestMethod() + " " + path + " " + status);
		exchange.getResponseHeaders().set("Content-Type", path.startsWith("/img/") ? "image/jpeg" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);

		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String login(Map<String, String> parm) throws IOException
	{
		for (String line : Files.readAllLines(dir.resolve("users.txt")))
		{
			String[] user = line.trim().split("\\s+");

			if (user.length == 5 && user[0].equals(parm.get("auth")) && user[1].equals(parm.get("password")))
			{
				return String.format("{\"code\":0,\"message\":\"登录成功\",\"sessionId\":\"%s\",\"cookieId\":\"%s\","
						+ "\"data\":{\"uid\":\"%s\",\"username\":\"%s\",\"email\":\"%s\"}}",
						UUID.randomUUID(), COOKIE_ID, user[2], user[3], user[4]);
			}
		}

		return "{\"code\":1,\"message\":\"账号或密码错误\"}";
	}

	private static Map<String, String> query(String query)
	{
		Map<String, String> parm = new HashMap<>();

		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				String[] item = pair.split("=", 2);
				parm.put(URLDecoder.decode(item[0], StandardCharsets.UTF_8),
						item.length > 1 ? URLDecoder.decode(item[1], StandardCharsets.UTF_8) : "");
			}
		}

		return parm;
	}

	public static void main(String[] args) throws IOException
	{
		AppServer server = new AppServer(Paths.get("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("app server stand-in on 127.0.0.1:" + server.port());
	}
}
