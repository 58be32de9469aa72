/*
 * Serves one folder's files over local HTTP on a free port, with a guessed content type and 404
 * for anything else, until closed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for YouTube's feed host and for the hosts of the audio files: serves the files of one
 * folder on 127.0.0.1 at an ephemeral port, each with its content type, and 404 for what is
 * missing. Used by the tests and the start, never by the app's own code.
 */
public final class FileServer implements AutoCloseable
{
	private final HttpServer server;
	private final File root;

	public FileServer(File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The address of a file under the served folder. */
	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		File file = new File(root, exchange.getRequestURI().getPath());
		if(!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath()))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try(OutputStream out = exchange.getResponseBody())
		{
			Files.copy(file.toPath(), out);
		}
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
