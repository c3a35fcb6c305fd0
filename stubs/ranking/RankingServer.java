// Stand-in for the game's ranking server (SK_Ranking/ht2ranking.asp: a game's server, not
// rebuilt here). It speaks RankingClient's protocol on this machine and keeps the stones sent
// to each phone until that phone asks for them, and the purchases reported to it.
//
// Request: command, sequence number, 12-byte phone number, body length (low byte first), body:
// "SK_Ranking/ht2ranking.asp?key=K&d0=..&d1=..&MIN=phone". Reply: command 1, the same sequence
// number, length (low byte first), and EUC-KR entries "rank,phone,points,0,0,0/".
// key 231: d0 is the phone to send d1 stones to; d0 "0" asks for the stones sent to MIN.
// key 232: MIN bought d0 stones. key 233: a check.
package ranking;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RankingServer implements Runnable {
	static final Charset EUC_KR = Charset.forName("EUC-KR");

	final ServerSocket socket;
	final Map<String, Integer> waiting = new HashMap<String, Integer>();
	public final List<String> purchases = new ArrayList<String>();

	public RankingServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "ranking server");
		thread.setDaemon(true);
		thread.start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				});
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] header = new byte[16];
			while (true) {
				in.readFully(header);
				byte[] body = new byte[(header[14] & 255) | (header[15] & 255) << 8];
				in.readFully(body);
				byte[] answer = answer(new String(body, EUC_KR)).getBytes(EUC_KR);
				out.write(new byte[] {1, header[1], (byte) answer.length, (byte) (answer.length >> 8)});
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the client has gone
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	synchronized String answer(String request) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String key = query.get("key"), to = query.get("d0"), phone = query.get("MIN");
		if ("232".equals(key)) {
			purchases.add(phone + "," + to);
			return entry(0, phone, Integer.parseInt(to));
		}
		if (!"231".equals(key)) {
			return entry(0, phone, 0);
		}
		if ("0".equals(to)) {
			Integer stones = waiting.remove(phone);
			return entry(0, phone, stones == null ? 0 : stones);
		}
		int stones = Integer.parseInt(query.get("d1"));
		if (stones <= 0 || !to.matches("01[0-9]{8,9}")) {
			return entry(-1, to, 0);
		}
		Integer before = waiting.get(to);
		waiting.put(to, (before == null ? 0 : before) + stones);
		return entry(0, to, stones);
	}

	static String entry(int rank, String phone, int points) {
		return rank + "," + phone + "," + points + ",0,0,0/";
	}

	public void close() throws IOException {
		socket.close();
	}
}
