// Stand-in for the radio station and web server behind the sample remote entries (http://localhost:8000):
// a small JDK HTTP server for tests and manual runs; no app code uses it. Endpoints: design protocol.md §8.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntBinaryOperator;

public final class Station {
	private static final int RATE = 8000, MAX_LISTENERS = 32, BITRATE = RATE * 16 / 1000;
	private static final String TONE = "Station Tone 440 Hz";

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final AtomicInteger current = new AtomicInteger(), peak = new AtomicInteger();
	private final Set<String> listeners = ConcurrentHashMap.newKeySet();

	private Station(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Station.this.handle(ex);
			}
		});
		server.setExecutor(pool);
		server.start();
	}

	public static Station start(int port) {
		try {
			return new Station(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		start(8000);
		System.out.println("Station serving http://localhost:8000 (Ctrl-C stops it)");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/") && path.endsWith(".wav")) {
				String name = path.substring(7, path.length() - 4);
				byte[] pcm = tone(220 + Math.floorMod(name.hashCode(), 660), 3 * RATE);
				reply(ex, "audio/wav", concat(header(pcm.length), pcm));
			} else if (path.equals("/stream")) {
				stream(ex);
			} else if (path.equals("/7.html")) {
				reply(ex, "text/html", ("<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
						+ listeners.size() + "," + BITRATE + "," + TONE + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/playlist.m3u")) {
				String base = "http://localhost:" + server.getAddress().getPort() + "/files/";
				reply(ex, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:3,M3U Tone 1\n" + base + "m3u1.wav\n#EXTINF:3,M3U Tone 2\n"
						+ base + "m3u2.wav\n").getBytes(StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private void stream(HttpExchange ex) {
		listeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
		peak.accumulateAndGet(current.incrementAndGet(), new IntBinaryOperator() {
			@Override
			public int applyAsInt(int a, int b) {
				return Math.max(a, b);
			}
		});
		try {
			ex.getResponseHeaders().set("Content-Type", "audio/wav");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(header(Integer.MAX_VALUE - 36));
			byte[] chunk = tone(440, RATE / 10);
			while (true) {
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException e) {
			// the listener left
		} catch (InterruptedException e) {
			// the station stops
		} finally {
			current.decrementAndGet();
		}
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	private static byte[] header(int dataLength) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
		return b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength).array();
	}

	private static byte[] tone(int hz, int samples) {
		ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (16000 * Math.sin(2 * Math.PI * hz * i / RATE)));
		return b.array();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
