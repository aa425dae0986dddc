package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the SDK's web server, which can't be had here: serves the files of a folder at their
 * paths on 127.0.0.1, answers "Range: bytes=A-B" with 206 and that slice (B past the end means up
 * to the last byte), 404 for a missing file, and prints each request's method and URI, which tests
 * read from requests. Run as: java stubs/BrisatoServer.java DIR PORT
 */
public class BrisatoServer {
	public final HttpServer http;
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	
	public BrisatoServer(final File dir, int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			System.out.println(request);
			requests.add(request);
			File file = new File(dir, exchange.getRequestURI().getPath());
			if(!file.isFile()){
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			int from = 0, to = data.length;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if(range != null){
				String[] bounds = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(bounds[0]);
				to = Math.min(Integer.parseInt(bounds[1]) + 1, data.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from);
			exchange.getResponseBody().write(data, from, to - from);
			exchange.close();
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}
	
	public String url(){
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("serving " + new BrisatoServer(new File(args[0]), Integer.parseInt(args[1])).url());
	}
}
