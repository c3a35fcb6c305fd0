/*
 * Fetches a ranking list from a server on its own thread, using the connection it inherits from
 * ServerConnection. A caller sets the request with buildUrl and then calls start. run connects,
 * sends one framed request carrying the URL and the device number, and then polls the input for
 * replies until the connection closes. A command-1 reply whose sequence matches the request is
 * decoded into up to 11 RankingEntry slots. state is 1 after construction, 2 once the request is
 * sent, 4 once a reply is read and -1 if the send fails.
 */
package velnerel.core;

import android.os.SystemClock;
import android.util.Log;

public final class RankingClient extends ServerConnection implements Runnable {
	public final int protocolKey = 231;
	String url;
	final String path = "SK_Ranking/ht2ranking.asp";
	public RankingEntry[] entries;
	public int entryCount;
	public int state;
	public Thread worker;
	byte[] header;
	int lastCommand;
	long lastReadTime;

	public RankingClient() {
		this.entries = new RankingEntry[11];
		this.entryCount = 0;
		this.worker = null;
		this.header = new byte[4];
		
		for (int i = 0; i < 11; i++) {
			this.entries[i] = new RankingEntry();
		}

		this.closing = false;
		this.host = serverHost;
		this.port = serverPort;
		this.state = 1;
	}

	private void readEntries(int length) {
		try {
			byte[] buffer = new byte[length];
			this.readFully(buffer, 0, length);
			String text = new String(buffer, 0, length, "euc-kr").trim();
			
			// The reply is a run of records, each ending in '/'. A record of 10 characters or
			// fewer, including the slash, stops the loop. So does a reply with no slash, since
			// indexOf then gives -1 + 1 = 0.
			while (text.length() > 0 && this.entryCount < this.entries.length) {
				int separatorIndex = text.indexOf("/") + 1;
				if (separatorIndex <= 10) break;
				
				String part = text.substring(0, separatorIndex);
				parseEntry(this.entries[this.entryCount], part);
				text = text.substring(separatorIndex);
				this.entryCount++;
			}
			
			// state becomes 4 even when decoding fails part way; entries filled before the failure
			// are kept.
			this.state = 4;
		} catch (Exception e) {
			this.state = 4;
		}
	}

	/**
	 * Reads six comma-separated fields, the last of which may end at '/' instead of a comma. Field
	 * 0 becomes rank, field 1 the masked name and field 2 points; the other fields are skipped. A
	 * number that does not parse leaves that field unchanged.
	 */
	private static void parseEntry(RankingEntry entry, String data) {
		for (int field = 0; field < 6; field++) {
			int commaPos = data.indexOf(",");
			if (commaPos == -1) {
				commaPos = data.indexOf("/");
			}

			String value = data.substring(0, commaPos);
			try {
				switch (field) {
					case 0:
						entry.rank = Integer.parseInt(value);
						break;
					case 1:
						// Shows the number with its middle digits masked
						if (value.length() > 9) {
							entry.name = value.substring(0, 3) + "-";
							if (value.length() == 10) {
								entry.name = entry.name + "0" + value.substring(3, 4) + "XX-" + value.substring(6);
							} else {
								entry.name = entry.name + value.substring(3, 5) + "XX-" + value.substring(7);
							}
						}
						break;
					case 2:
						entry.points = Integer.parseInt(value);
						break;
				}
			} catch (Exception e) {
				// Ignore
			}
			data = data.substring(commaPos + 1);
		}
	}

	/**
	 * Must be called before start, since run sends whatever url holds. "cash" and "check" choose
	 * fixed keys 232 and 233; any other kind uses key 231, with the kind and value as d0 and d1.
	 */
	public final void buildUrl(String kind, String value) {
		if (kind.equals("cash")) {
			this.url = "SK_Ranking/ht2ranking.asp?key=232";
			this.url = this.url + "&d0=" + value;
			this.url = this.url + "&d1=" + value;
		} else if (kind.equals("check")) {
			this.url = "SK_Ranking/ht2ranking.asp?key=233";
			this.url = this.url + "&d0=100";
			this.url = this.url + "&d1=100";
		} else {
			this.url = "SK_Ranking/ht2ranking.asp?key=231";
			this.url = this.url + "&d0=" + kind;
			this.url = this.url + "&d1=" + value;
		}
	}

	public final void start() {
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run() {
		try {
			this.connect();
			String request = this.url;
			// The device number is appended as a MIN parameter and is also copied into the packet
			// header.
			String phoneNumber = this.readPhoneNumber();
			if (request.indexOf('?') == -1) {
				request = request + "?MIN=";
			} else {
				request = request + "&MIN=";
			}
			request = request + phoneNumber;
			byte[] body = request.getBytes("euc-kr");
			int bodyLength = body.length;
			// Header: command, sequence number, phone number, body length (low byte first)
			byte[] packet = new byte[bodyLength + 16];
			packet[0] = 1;
			packet[1] = ++this.sequence;
			System.arraycopy(phoneNumber.getBytes(), 0, packet, 2, phoneNumber.length());
			packet[14] = (byte)(bodyLength & 255);
			// The length is stored low byte first, so a 300-byte body is written as 44, 1.
			packet[15] = (byte)(bodyLength >> 8 & 255);
			System.arraycopy(body, 0, packet, 16, bodyLength);
			this.output.write(packet);
			this.output.flush();
			this.state = 2;
		} catch (Exception e) {
			// After a failed send the read loop below still runs for as long as connected is true.
			this.state = -1;
			this.errorMessage = "접속 장애" + e;
		}

		this.lastReadTime = SystemClock.uptimeMillis();
		while (this.connected) {
			try {
				// Takes the input's lock for each check. When no byte is waiting, the thread
				// yields instead of blocking.
				synchronized(this.input) {
					if (this.input.available() > 0) {
						this.readFully(this.header, 0, 1);
						byte command = this.header[0];
						this.lastReadTime = SystemClock.uptimeMillis();
						// Command 126 is a single byte with no header; it only refreshes
						// lastReadTime.
						if (command != 126) {
							this.readFully(this.header, 1, 3);
							byte replySequence = this.header[1];
							// The reply length is little-endian in bytes 2 and 3, matching the
							// request header.
							short length = (short)((this.header[3] & 255) << 8 | this.header[2] & 255);
							this.lastCommand = command;
							switch (command) {
								case 1:
									// Only a reply to the current request is decoded into entries.
									if (replySequence == this.sequence) {
										this.readEntries(length);
									}
									break;
								default:
									Log.d("Network_read()", "Unknown Cmd=" + command);
							}
						}
					} else {
						Thread.yield();
					}
				}
			} catch (Exception e) {
				// Any read error ends the loop, disconnecting first if still connected.
				if (!this.connected) {
					break;
				}
				this.disconnect();
				break;
			}
		}

		// Clears worker once the thread is done.
		this.disconnect();
		this.restoreWifi();
		this.worker = null;
	}
}
