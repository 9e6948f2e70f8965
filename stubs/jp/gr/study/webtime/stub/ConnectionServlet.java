/*
 * Stand-in for the study server: the servlet that ServletConnection talks to at
 * <host>/study/servlet/connectionservlet, plus the course files under /course/. Built on the JDK's
 * com.sun.net.httpserver. A request is a 2-byte length and that many bytes (a type letter, then
 * data); a reply is a 2-byte length and its bytes. Learners are told apart by a session cookie,
 * and a session's course is the last course.cap it read or the course named by 'p'.
 * Per learner and course it keeps data/<user>/<course>.sst (512 bytes) and <course>.log (records).
 * Settings (system properties): port (8080), courses (stubs/course), data (data), home (URL sent
 * back on 'b'), teacherPassword (sent back on 't'), sstOnly (answer 'S' to a known learner).
 */
package jp.gr.study.webtime.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConnectionServlet {
	static final Charset SJIS = Charset.forName("Windows-31J");
	final File courses, data;
	final HttpServer server;
	final Map<String, String[]> sessions = new HashMap<String, String[]>();	// cookie -> {user, course}
	int lastSession = 0;

	public ConnectionServlet(int port, File courses, File data) throws IOException {
		this.courses = courses;
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/course/", this::course);
		server.createContext("/study/servlet/connectionservlet", this::servlet);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	synchronized String[] session(HttpExchange ex) {
		String c = ex.getRequestHeaders().getFirst("Cookie");
		String id = (c != null && c.contains("STUDY=")) ? c.replaceAll(".*STUDY=([0-9]+).*", "$1") : null;
		if (id == null || !sessions.containsKey(id)) {
			id = String.valueOf(++lastSession);
			sessions.put(id, new String[] {null, ""});
			ex.getResponseHeaders().add("Set-Cookie", "STUDY=" + id + "; Path=/");
		}
		return sessions.get(id);
	}

	void course(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/course/".length());
		File f = new File(courses, path);
		if (path.endsWith("/course.cap")) session(ex)[1] = path.substring(0, path.length() - "/course.cap".length());
		else session(ex);
		if (path.contains("..") || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, f.length());
			try (OutputStream o = ex.getResponseBody()) {
				Files.copy(f.toPath(), o);
			}
		}
		ex.close();
	}

	void servlet(HttpExchange ex) throws IOException {
		String[] s = session(ex);
		byte[] req;
		try (InputStream in = ex.getRequestBody()) {
			DataInputStream d = new DataInputStream(in);
			req = new byte[d.readUnsignedShort()];
			d.readFully(req);
		}
		byte[] reply;
		try {
			reply = answer(s, (char) req[0], Arrays.copyOfRange(req, 1, req.length));
		} catch (IOException e) {
			reply = new byte[] {'Z'};
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(reply.length >> 8);
		b.write(reply.length);
		b.write(reply);
		ex.sendResponseHeaders(200, b.size());
		try (OutputStream o = ex.getResponseBody()) {
			b.writeTo(o);
		}
		ex.close();
	}

	byte[] answer(String[] s, char type, byte[] d) throws IOException {
		File sst = new File(data, s[0] + "/" + s[1] + ".sst");
		switch (type) {
		case 'a': return "A".getBytes();
		case 's':
			s[0] = new String(d, SJIS);
			if (!new File(data, s[0]).isDirectory()) return "N".getBytes();
			return Boolean.getBoolean("sstOnly") ? "S".getBytes() : "Y".getBytes();
		case 'p':
			s[1] = new String(d, SJIS);
			sst = new File(data, s[0] + "/" + s[1] + ".sst");
			return concat("P", sst.isFile() ? Files.readAllBytes(sst.toPath()) : new byte[512]);
		case 'g':
		case 'f':
			sst.getParentFile().mkdirs();
			Files.write(sst.toPath(), d);
			return (type == 'g') ? "G".getBytes() : "F".getBytes();
		case 'r':
		case 'n':
		case 'm':
			new File(data, s[0]).mkdirs();
			try (FileOutputStream o = new FileOutputStream(new File(data, s[0] + "/" + s[1] + ".log"), true)) {
				o.write((type + " " + new String(d, SJIS) + "\n").getBytes(StandardCharsets.UTF_8));
			}
			return (type == 'n') ? "N".getBytes() : "R".getBytes();
		case 't':
			String pw = System.getProperty("teacherPassword");
			return ("T" + (pw == null ? "" : pw)).getBytes();
		case 'b':
			String home = System.getProperty("home");
			return (home == null) ? "N".getBytes() : ("J" + home).getBytes(SJIS);
		case 'e': return "E".getBytes();
		case 'j': return ("Jhttp://localhost:" + port() + "/course/" + new String(d, SJIS).toLowerCase() + "/start.html").getBytes(SJIS);
		}
		return "?".getBytes();
	}

	static byte[] concat(String head, byte[] body) {
		byte[] r = new byte[body.length + 1];
		r[0] = (byte) head.charAt(0);
		System.arraycopy(body, 0, r, 1, body.length);
		return r;
	}

	public static void main(String[] args) throws IOException {
		ConnectionServlet c = new ConnectionServlet(Integer.getInteger("port", 8080),
			new File(System.getProperty("courses", "stubs/course")), new File(System.getProperty("data", "data")));
		System.out.println("study server on port " + c.port() + "; open http://localhost:" + c.port() + "/course/sample/start.html");
	}
}
