/*
 * STAND-IN, not part of the library: a small working replacement for the DDA runtime and the RSC
 * server behind it, which can't be had here. It is written from what the library's own client
 * code sends and expects, and serves the library's tests and its programs on this machine.
 *
 * - It listens on loopback, on the port given on its command line (1203 by default), and serves
 *   each connection on a thread of its own, printing one line for each message it gets.
 * - Connect knows one database, pdb, the users SYSMAN (no password) and CLERK (password Pa55word),
 *   and the accounts SYSMAN (no password) and ACCOUNTS (password books). A password is checked by
 *   encoding the known one as the client does and comparing the two.
 * - For the servers RBSRVR and RWSRVR it is the RSC server, with the subroutines ADD(A,B,SUM),
 *   TOTAL(N[3],SUM) and UPCASE(TEXT); for any other server it echoes each message back.
 */
package com.jalleria.comms.dda;

import com.jalleria.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class DDARuntimeStandIn implements Runnable {

	public static final String VERSION = "RSC stand-in 1.0";

	static final int CONNECT = 0x8001;
	static final int CONNECT_REFUSED = 1;
	static final int RSC_PREPARE = 32833;
	static final int RSC_SEND_PARAM = 32834;
	static final int RSC_EXECUTE = 32835;
	static final int RSC_FETCH_PARAM = 32836;
	static final int RSC_RELEASE = 32837;
	static final int RSC_AUTHENTICATE = 32838;
	static final int RSC_DOITALL = 32841;
	static final int RSC_VERSION = 32842;
	static final int RSC_LIST_FUNCTIONS = 32843;
	static final int RSC_ERR_BADCOMMAND = 1774;
	static final int RSC_INV_SUB_NO = 1853;
	static final int RSC_INV_PAR_NUM = 1855;
	static final int RSC_RUNTIME_ERROR = 1857;

	static final byte AM = (byte) 0xfe;
	static final byte VM = (byte) 0xfd;
	static final byte SM = (byte) 0xff;

	static final String DATABASE = "pdb";
	static final String[][] USERS = { { "SYSMAN", "" }, { "CLERK", "Pa55word" } };
	static final String[][] ACCOUNTS = { { "SYSMAN", "" }, { "ACCOUNTS", "books" } };
	static final String[] FORMATS = { "ADD(A,B,SUM)", "TOTAL(N[3],SUM)", "UPCASE(TEXT)" };

	/** Every line printed, for the tests to read. */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private static DDARuntimeStandIn running;
	private static int connections = 0;

	private ServerSocket listener;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DDATcp.DEFAULT_PORT;
		new DDARuntimeStandIn(port).run();
	}

	/** Starts the stand-in on port in the background, once for the whole process. */
	public static synchronized void start(int port) throws IOException {
		if (running == null) {
			running = new DDARuntimeStandIn(port);
			Thread t = new Thread(running, "DDA stand-in");
			t.setDaemon(true);
			t.start();
		}
	}

	/** The "[n]" that starts the lines of the newest connection. */
	public static String newestConnection() {
		synchronized (log) {
			for (int i = log.size() - 1; i >= 0; i--)
				if (log.get(i).contains("] connect "))
					return log.get(i).substring(0, log.get(i).indexOf(']') + 1);
		}
		return null;
	}

	/** Waits up to 15 seconds for line to be printed, and tells whether it was. */
	public static boolean await(String line) throws InterruptedException {
		for (int i = 0; i < 150 && !log.contains(line); i++)
			Thread.sleep(100);
		return log.contains(line);
	}

	DDARuntimeStandIn(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		print("DDA runtime stand-in listening on " + listener.getLocalSocketAddress());
	}

	public void run() {
		while (true) {
			try {
				Socket s = listener.accept();
				Thread t = new Thread(new Session(s, nextConnection()));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				print("accept failed: " + e);
				return;
			}
		}
	}

	static synchronized int nextConnection() {
		return ++connections;
	}

	static void print(String line) {
		log.add(line);
		System.out.println(line);
	}

	/** One client connection: the login, then echo or the RSC server. */
	static class Session implements Runnable {
		private Socket socket;
		private int id;
		private boolean rsc;
		private Hashtable<Integer, Call> prepared = new Hashtable<Integer, Call>();

		Session(Socket socket, int id) {
			this.socket = socket;
			this.id = id;
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				DDAMsg m = new DDAMsg();
				m.build(in);
				DDAMsg reply = connect(m);
				out.write(reply.getBytes());
				while (reply.getFunction() == 0) {
					m = new DDAMsg();
					m.build(in);
					out.write((rsc ? rsc(m) : echo(m)).getBytes());
				}
			} catch (IOException e) {
				// the client has gone
			} finally {
				print("closed");
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		private void print(String line) {
			DDARuntimeStandIn.print("[" + id + "] " + line);
		}

		/**
		 * The connect data: version byte, 0, timeout, then database, user, PLID, account and
		 * server, each ended by an attribute mark.
		 */
		private DDAMsg connect(DDAMsg m) {
			String[] f = Util.toString(m.getData()).split("\u00fe", -1);
			if (m.getFunction() != CONNECT || f.length < 5) {
				print("refused: function 0x" + Integer.toHexString(m.getFunction()) + " is no connect");
				return new DDAMsg(CONNECT_REFUSED, 0);
			}
			f[0] = f[0].substring(3);
			String server = f[4];
			print("connect database=" + f[0] + " user=" + name(f[1]) + " plid=" + f[2] + " server=" + server);
			byte accountKey = server.length() > 0 ? (byte) server.charAt(server.length() - 1) : 0;
			if (!f[0].equals(DATABASE) || !known(USERS, f[1], (byte) 0) || !known(ACCOUNTS, f[3], accountKey)) {
				print("login refused");
				return new DDAMsg(CONNECT_REFUSED, 0);
			}
			rsc = server.equals("RBSRVR") || server.equals("RWSRVR");
			return new DDAMsg(0, 0);
		}

		private static String name(String field) {
			int comma = field.indexOf(',');
			return comma < 0 ? field : field.substring(0, comma);
		}

		/**
		 * field is a name, or name,encoded-password; key is the one the client encodes with, 0
		 * for the last letter of the name.
		 */
		private static boolean known(String[][] table, String field, byte key) {
			String name = name(field);
			String given = field.length() > name.length() ? field.substring(name.length() + 1) : "";
			for (String[] entry : table) {
				if (entry[0].equals(name)) {
					if (entry[1].length() == 0)
						return given.length() == 0;
					byte k = key != 0 ? key : (byte) name.charAt(name.length() - 1);
					return given.equals(Roquet.Encrypt(k, entry[1]));
				}
			}
			return false;
		}

		private DDAMsg echo(DDAMsg m) {
			print("echo function 0x" + Integer.toHexString(m.getFunction()));
			return m;
		}

		private DDAMsg rsc(DDAMsg m) {
			String data = Util.toString(m.getData());
			String qual = Util.toString(m.getQualifier());
			int ref = m.getReference();
			Call call = prepared.get(ref);
			switch (m.getFunction()) {
			case RSC_AUTHENTICATE:
				print("authenticate " + data);
				if (!data.equals("RBSRVR"))
					return new DDAMsg(0, 0, Util.getBytes("Server " + data + " is not allowed"));
				return new DDAMsg(0, 0, Util.getBytes(VERSION), null);
			case RSC_PREPARE:
				print("prepare " + data);
				call = Call.of(data);
				if (call == null)
					return error(RSC_INV_SUB_NO, "Subroutine " + data + " not found");
				for (ref = 1; prepared.containsKey(ref); ref++)
					;
				prepared.put(ref, call);
				return new DDAMsg(0, ref, Util.getBytes(String.valueOf(call.values.length)), Util.getBytes(call.format));
			case RSC_SEND_PARAM:
			case RSC_FETCH_PARAM:
				print((m.getFunction() == RSC_SEND_PARAM ? "send" : "fetch") + " parameter " + qual + " of " + ref);
				if (call == null)
					return error(RSC_INV_SUB_NO, "Reference " + ref + " not prepared");
				int index = Integer.parseInt(qual) - 1;
				if (index < 0 || index >= call.values.length)
					return error(RSC_INV_PAR_NUM, "No parameter " + qual);
				if (m.getFunction() == RSC_SEND_PARAM)
					call.values[index] = data;
				return new DDAMsg(0, ref, Util.getBytes(call.values[index]));
			case RSC_EXECUTE:
				print("execute " + ref);
				if (call == null)
					return error(RSC_INV_SUB_NO, "Reference " + ref + " not prepared");
				return run(call, ref);
			case RSC_RELEASE:
				print("release " + ref + " type " + qual);
				if (call == null)
					return error(RSC_INV_SUB_NO, "Reference " + ref + " not prepared");
				if (qual.equals("1"))
					prepared.remove(ref);
				else
					call.values = new String[call.values.length];
				return new DDAMsg(0, ref);
			case RSC_DOITALL:
				return doItAll(m.getData());
			case RSC_VERSION:
				print("version");
				return new DDAMsg(0, 0, Util.getBytes(VERSION), null);
			case RSC_LIST_FUNCTIONS:
				print("list functions");
				StringBuilder names = new StringBuilder();
				for (String f : FORMATS)
					names.append(names.length() > 0 ? "\u00fe" : "").append(f.substring(0, f.indexOf('(')));
				return new DDAMsg(0, 0, Util.getBytes("1"), Util.getBytes(names.toString()));
			default:
				print("bad command " + m.getFunction());
				return error(RSC_ERR_BADCOMMAND, "Function " + m.getFunction() + " not supported");
			}
		}

		private static DDAMsg error(int function, String reason) {
			return new DDAMsg(function, 0, Util.getBytes(reason));
		}

		private static DDAMsg run(Call call, int ref) {
			try {
				call.run();
				return new DDAMsg(0, ref);
			} catch (NumberFormatException e) {
				return error(RSC_RUNTIME_ERROR, "Non-numeric value in " + call.format);
			}
		}

		/**
		 * data is the name, an attribute mark, then one record a parameter: the flag ('1' sent,
		 * '2' returned, '3' both), a value mark, for '1' and '3' the length, an attribute mark
		 * and the value, then a segment mark. The reply has a record for each one sent.
		 */
		private DDAMsg doItAll(byte[] data) {
			int pos = 0;
			while (pos < data.length && data[pos] != AM)
				pos++;
			String name = Util.toString(java.util.Arrays.copyOf(data, pos));
			print("do it all " + name);
			Call call = Call.of(name);
			if (call == null)
				return error(RSC_INV_SUB_NO, "Subroutine " + name + " not found");
			List<Byte> flags = new ArrayList<Byte>();
			pos++;
			while (pos < data.length) {
				byte flag = data[pos];
				if (pos + 1 >= data.length || data[pos + 1] != VM)
					return error(RSC_INV_PAR_NUM, "Bad parameter record at " + pos);
				pos += 2;
				if (flags.size() >= call.values.length)
					return error(RSC_INV_PAR_NUM, name + " takes " + call.values.length + " parameters");
				if (flag != '2') {
					int start = pos;
					while (data[pos] != AM)
						pos++;
					int len = Integer.parseInt(Util.toString(java.util.Arrays.copyOfRange(data, start, pos)));
					call.values[flags.size()] = Util.toString(java.util.Arrays.copyOfRange(data, pos + 1, pos + 1 + len));
					pos += 1 + len;
				}
				flags.add(flag);
				pos++; // the segment mark
			}
			DDAMsg result = run(call, 0);
			if (result.getFunction() != 0)
				return result;
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			for (int i = 0; i < flags.size(); i++) {
				reply.write(flags.get(i));
				reply.write(VM);
				if (flags.get(i) != '1') {
					byte[] value = Util.getBytes(call.values[i] == null ? "" : call.values[i]);
					reply.writeBytes(Util.getBytes(String.valueOf(value.length)));
					reply.write(AM);
					reply.writeBytes(value);
				}
				reply.write(SM);
			}
			return new DDAMsg(0, 0, reply.toByteArray());
		}
	}

	/** A subroutine and the values of its parameters, one a position. */
	static class Call {
		String format;
		String[] values;

		static Call of(String name) {
			for (String f : FORMATS) {
				if (f.substring(0, f.indexOf('(')).equals(name)) {
					Call c = new Call();
					c.format = f;
					int count = 0;
					for (String p : f.substring(f.indexOf('(') + 1, f.length() - 1).split(","))
						count += p.indexOf('[') < 0 ? 1 : Integer.parseInt(p.substring(p.indexOf('[') + 1, p.length() - 1));
					c.values = new String[count];
					return c;
				}
			}
			return null;
		}

		void run() {
			int last = values.length - 1;
			if (format.startsWith("UPCASE")) {
				values[0] = values[0] == null ? "" : values[0].toUpperCase();
				return;
			}
			long sum = 0;
			for (int i = 0; i < last; i++)
				sum += number(values[i]);
			values[last] = String.valueOf(sum);
		}

		private static long number(String value) {
			return value == null || value.length() == 0 ? 0 : Long.parseLong(value.trim());
		}
	}
}
