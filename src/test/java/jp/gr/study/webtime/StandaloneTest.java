/*
 * Covers the record kept without a server: the page gets an encoded record back at the end and
 * hands it to a fresh host with the sst command, or chkID reads a saved record file named after
 * "standalone". record writes such a file from a new SstVariable with resume point f0000001,2, and
 * the hosts reading it go on at d0000002.
 */
package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.gr.study.webtime.stub.AppletHost;

/** The study record kept by the page: chkID("standalone..."), endCai and setStandaloneSST. */
class StandaloneTest {
	static final String BASE = CourseJobsTest.BASE;

	@BeforeEach
	void clear() {
		LearningControl.reopeningInfo = "";
	}

	static String run(AppletHost host, String... commands) throws Exception {
		String r = null;
		for (String c : commands) r = host.command(c);
		// A result is cut at a '#' that is not its first character, so only the part before it is
		// compared.
		if (r != null && r.indexOf("#") > 0) r = r.substring(0, r.indexOf("#"));
		return r;
	}

	static AppletHost host() throws Exception {
		return new AppletHost("stubs/course/sample/start.html", "course=start");
	}

	@Test
	void theEndStringHandedBackResumesAtTheSameFrame() throws Exception {
		AppletHost first = host();
		// V02 is set in the first session so that the record carried over can be checked for it.
		run(first, "id standalone", "title", "next secret", "title", "set V02 9", "next secret", "title");
		assertEquals(BASE + "d0000007/text.html", run(first, "next secret", "title"));
		assertEquals("f0000001,4,f0000002,1", run(first, "end"));
		// What follows the fixed prefix of the sst result is the encoded record, passed to the
		// next host as "sst #" plus that code.
		String code = run(first, "sst").substring("insdy:s_end".length());

		AppletHost again = host();
		run(again, "sst #" + code);
		assertEquals(BASE + "t0000001/text.html", run(again, "title"));
		assertEquals(BASE + "d0000007/text.html", run(again, "next"));
		assertEquals("9", run(again, "get V02"));
	}

	static File record(File dir) throws Exception {
		// getBytes writes this resume point into the saved record; one extra byte follows the 512
		// record bytes, and the static is cleared again afterwards.
		LearningControl.reopeningInfo = "f0000001,2";
		File record = new File(dir, "learner.sst");
		try (FileOutputStream o = new FileOutputStream(record)) {
			o.write(new SstVariable().getBytes());
			o.write('0');
		}
		LearningControl.reopeningInfo = "";
		return record;
	}

	@Test
	void aSavedRecordFileIsOpenedByChkId(@TempDir File dir) throws Exception {
		File record = record(dir);
		AppletHost host = host();
		// The record file's URI follows "standalone" directly.
		run(host, "id standalone" + record.toURI());
		assertEquals(BASE + "t0000001/text.html", run(host, "title"));
		assertEquals(BASE + "d0000002/text.html", run(host, "next"));
	}

	@Test
	void aRecordArrivingInPiecesIsReadWhole(@TempDir File dir) throws Exception {
		// "piece:" URLs hand the file over at most 100 bytes a read, as a slow network does
		URL.setURLStreamHandlerFactory(p -> !p.equals("piece") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() { }
					public InputStream getInputStream() throws IOException {
						return new FilterInputStream(new FileInputStream(u.getPath())) {
							public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 100)); }
							// available() reports 0, so the reader cannot learn from it how much
							// is left and must keep reading.
							public int available() { return 0; }
						};
					}
				};
			}
		});
		File record = record(dir);
		AppletHost host = host();
		run(host, "id standalonepiece:" + record.getPath());
		assertEquals(BASE + "t0000001/text.html", run(host, "title"));
		assertEquals(BASE + "d0000002/text.html", run(host, "next"));
	}

	@Test
	void aStringThatDoesNotDecodeIsRefused() throws Exception {
		AppletHost host = host();
		// An undecodable string is refused, and the course starts from its first frame.
		run(host, "sst #not-a-record");
		assertEquals(BASE + "t0000001/text.html", run(host, "title"));
		assertEquals(BASE + "d0000001/text.html", run(host, "next"));
	}
}
