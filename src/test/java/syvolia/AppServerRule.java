package syvolia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

import stubs.AppServer;

/** Starts the stand-in app server on a copy of stubs/'s data, which a test may change, and points the JVM's http proxy at it. */
public class AppServerRule extends ExternalResource
{
	public Path      dir;
	public AppServer server;

	@Override
	protected void before() throws IOException
	{
		dir = Files.createTempDirectory("stubs");
		Path stubs = Paths.get("stubs");

		try (Stream<Path> files = Files.walk(stubs))
		{
			// skip(1) drops stubs itself. Files.walk lists parents before children, so each
			// directory is created before its files.
			for (Path file : (Iterable<Path>) files.skip(1)::iterator)
			{
				Files.copy(file, dir.resolve(stubs.relativize(file).toString()));
			}
		}
		// Port 0 lets the system pick a free port, which port() reads back.
		server = new AppServer(dir, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
	}

	@Override
	protected void after()
	{
		server.stop();
	}
}
