package com.pelvitix.mcbruninhooffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the servers behind the app's track data, on this machine: a web server for the
 * remote audio and playlist files, and two stream servers, one with a SHOUTcast-style /7.html
 * status page and one without. It serves the files under stubs/www as they are: port 8734 serves
 * stubs/www (7.html there is the status line of the stream at 127.0.0.1:8734), port 8735 serves
 * stubs/www/plain (its 7.html is an ordinary page, as a server without that status gives). Both
 * serve their stream, /live, from the same audio file. Tests start it with start().
 */
public final class StubServer
{
	public static final int PORT = 8734;
	public static final int PLAIN_PORT = 8735;

	private static HttpServer server;
	private static HttpServer plainServer;
	private static File live;

	private StubServer()
	{
	}

	/**
	 * Starts both ports once; later calls do nothing. Where another process of this project
	 * already serves them (a running start command, or tests run side by side), that one is used.
	 */
	public static synchronized void start() throws IOException
	{
		if (server == null && plainServer == null)
		{
			File root = new File(System.getProperty("stubs.www", "stubs/www"));
			live = new File(root, "audio/bonus.wav");
			try
			{
				server = serve(PORT, root);
				plainServer = serve(PLAIN_PORT, new File(root, "plain"));
			}
			catch (BindException e)
			{
				if (((HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/7.html").openConnection())
						.getResponseCode() != 200)
					throw e;
			}
		}
	}

	private static HttpServer serve(int port, final File root) throws IOException
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> answer(exchange, root));
		http.start();
		return http;
	}

	private static void answer(HttpExchange exchange, File root) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = path.equals("/live") ? live : new File(root, path);
		boolean found = !path.contains("..") && file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath())
				: ("<html><body>Not found: " + path + "</body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", found ? type(file.getName()) : "text/html");
		exchange.sendResponseHeaders(found ? 200 : 404, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			if (!"HEAD".equals(exchange.getRequestMethod()))
				out.write(body);
		}
	}

	private static String type(String name)
	{
		if (name.endsWith(".wav"))
			return "audio/wav";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		return "text/html; charset=UTF-8";
	}
}
