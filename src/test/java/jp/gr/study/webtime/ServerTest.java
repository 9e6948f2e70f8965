/*
 * Runs the stub ConnectionServlet on a free port over the sample course, with learner data kept in
 * a temporary directory, and drives AppletHost sessions against it over HTTP. login resets the
 * static resume point, opens a new host and sends the user id before anything else. The last test
 * uses a bare JDK HttpServer instead, to count how often ServletConnection posts the record.
 */
package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import jp.gr.study.webtime.stub.AppletHost;
import jp.gr.study.webtime.stub.ConnectionServlet;

/** Login, records, teacher call and resume through ServletConnection and the server stand-in. */
class ServerTest {
	@TempDir
	File data;
	ConnectionServlet server;
	String base;

	@BeforeEach
	void start() throws Exception {
		// The stub server is started with this teacher password, which the teacher-call test then
		// gives to go on.
		System.setProperty("teacherPassword", "ok");
		// Port 0 lets the system choose a free port, read back through server.port().
		server = new ConnectionServlet(0, new File("stubs/course"), data);
		base = "http://localhost:" + server.port() + "/course/sample/";
	}

	@AfterEach
	void stop() {
		server.stop();
		System.clearProperty("teacherPassword");
	}

	AppletHost login(String user) throws Exception {
		LearningControl.reopeningInfo = "";
		AppletHost host = new AppletHost(base + "start.html", "course=start");
		host.command("id " + user);
		return host;
	}

	static String run(AppletHost host, String... commands) throws Exception {
		String r = null;
		for (String c : commands) r = host.command(c);
		return r;
	}

	@Test
	void recordsAreKeptAndTheLearnerResumesWhereTheyEnded() throws Exception {
		AppletHost alice = login("alice");
		// Here next carries no password, unlike the file-based tests.
		assertEquals(base + "d0000007/text.html", run(alice, "title", "next", "title", "next", "title", "next", "title"));
		String log = new String(Files.readAllBytes(new File(data, "alice/sample.log").toPath()), "UTF-8");
		assertTrue(log.contains("<next flow=\"f0000002\" line=\"1\" display=\"d0000007\" />"), log);
		// end hands back the resume string, which a new login as alice follows to d0000007, while
		// bob, with his own record, starts at d0000001.
		assertEquals("f0000001,4,f0000002,1", run(alice, "end"));

		AppletHost again = login("alice");
		assertEquals(base + "t0000001/text.html", run(again, "title"));
		assertEquals(base + "d0000007/text.html", run(again, "next"));

		AppletHost bob = login("bob");
		assertEquals(base + "t0000001/text.html", run(bob, "title"));
		assertEquals(base + "d0000001/text.html", run(bob, "next"));
	}

	@Test
	void theTeacherCallSetsThePasswordToGoOn() throws Exception {
		AppletHost carol = login("carol");
		run(carol, "title", "next", "next", "next", "next", "title", "questions", "message", "answer 1 3", "answer 2 tokyo");
		assertEquals(base + "d0000006/text.html", run(carol, "next", "title"));
		// After the teacher call, next without the password gives "Invalid", and next with the
		// teacher password goes on to e0000001.
		assertEquals("Invalid", run(carol, "next"));
		assertEquals(base + "e0000001/text.html", run(carol, "next ok"));
	}

	@Test
	void anEntryIsSentWhateverLetterTheFlowNameBeginsWith(@TempDir File courses) throws Exception {
		// Copies the course with the flow's ";Sample" changed to ";Intro" and restarts the server
		// on that copy; the log must still hold the display entry.
		CourseJobsTest.course(new File(courses, "sample"), new String[] {"f0000001.flw", ";Sample", ";Intro"});
		server.stop();
		server = new ConnectionServlet(0, courses, data);
		base = "http://localhost:" + server.port() + "/course/sample/";
		AppletHost dave = login("dave");
		assertEquals(base + "d0000001/text.html", run(dave, "title", "next"));
		String log = new String(Files.readAllBytes(new File(data, "dave/sample.log").toPath()), "UTF-8");
		assertTrue(log.contains("display=\"d0000001\""), log);
	}

	@Test
	void theStudyRecordIsSentAgainAfterAFailedTry() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		HttpServer h = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		h.createContext("/study/servlet/connectionservlet", ex -> {
			ex.getRequestBody().readAllBytes();
			// The request body is read in full first; only the first try gets status 500, and the
			// second gets 200 with a three-byte body.
			if (tries.incrementAndGet() == 1) ex.sendResponseHeaders(500, -1);
			else {
				ex.sendResponseHeaders(200, 3);
				ex.getResponseBody().write(new byte[] {0, 1, 'G'});
			}
			ex.close();
		});
		h.start();
		new ServletConnection(new URL("http://localhost:" + h.getAddress().getPort() + "/course/sample/"), "erin").sstTransmission(new SstVariable());
		h.stop(0);
		// Two requests prove the record was sent again after the failed try.
		assertEquals(2, tries.get());
	}
}
