/*
 * Drives the sample course in stubs/course/sample through AppletHost commands and checks the frame
 * addresses, messages and variables they return. Each test gets a new host from open.
 * LearningControl.reopeningInfo is static and is reset there, because SstVariable.getBytes writes
 * it into the record. run sends its commands in order and keeps only the last result. Tests that
 * need a changed course copy it into a temporary directory with course and open the host on that
 * copy.
 */
package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.gr.study.webtime.stub.AppletHost;

/** The jobs the course pages drive through LearningControl, on the sample course from files. */
class CourseJobsTest {
	/**
	 * Absolute file: URI of the sample course; the expected frame addresses are this base plus the
	 * frame directory and text.html.
	 */
	static final String BASE = new File("stubs/course/sample").getAbsoluteFile().toURI().toString();
	AppletHost host;

	@BeforeEach
	void open() throws Exception {
		LearningControl.reopeningInfo = "";
		host = new AppletHost("stubs/course/sample/start.html", "course=start");
	}

	String run(String... commands) throws Exception {
		String r = null;
		for (String c : commands) r = host.command(c);
		return r;
	}

	/** Copies the sample course into dir; each edit is {file, text, replacement}, or {file} to delete it. */
	static File course(File dir, String[]... edits) throws Exception {
		Path from = new File("stubs/course/sample").toPath();
		try (Stream<Path> all = Files.walk(from)) {
			// Files.walk lists each directory before its contents, so directories are created
			// before the files in them are copied; REPLACE_EXISTING lets the existing target root
			// be copied onto.
			for (Path p : (Iterable<Path>) all::iterator) Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		for (String[] e : edits) {
			Path p = dir.toPath().resolve(e[0]);
			// A one-element edit deletes the file; otherwise every occurrence of the text is
			// replaced, reading and writing UTF-8.
			if (e.length == 1) Files.delete(p);
			else Files.write(p, new String(Files.readAllBytes(p), "UTF-8").replace(e[1], e[2]).getBytes("UTF-8"));
		}
		return dir;
	}

	void toQuestion() throws Exception {
		// Shared start for the question tests, so all of them answer the same frame.
		run("title", "next secret", "next secret", "next secret", "next secret", "title", "questions", "message");
	}

	@Test
	void opensAtTheTitleThenTheFirstFrame() throws Exception {
		assertEquals(BASE + "t0000001/text.html", run("title"));
		// Opening the title already sets the static course password, which each later next must
		// then carry.
		assertEquals("secret", LearningControl.passWord);
		assertEquals(BASE + "d0000001/text.html", run("next secret"));
	}

	@Test
	void nextNeedsTheCoursePassword() throws Exception {
		run("title");
		// A wrong password gives "Invalid" and leaves the position unchanged, so the right one
		// still reaches the first frame.
		assertEquals("Invalid", run("next wrong"));
		assertEquals(BASE + "d0000001/text.html", run("next secret"));
	}

	@Test
	void backReturnsToThePreviousFrame() throws Exception {
		run("title", "next secret", "title", "next secret", "title");
		assertEquals(BASE + "d0000001/text.html", run("back"));
	}

	@Test
	void rightAnswersTakeTheBranch() throws Exception {
		toQuestion();
		// The first answer returns an intermediate result; only the second returns the frame the
		// branch leads to.
		assertEquals("Tray", run("answer 1 3"));
		assertEquals(BASE + "d0000004/text.html", run("answer 2 tokyo"));
		assertEquals("Correct.", run("message"));
		assertEquals("1", run("get V01"));
	}

	@Test
	void aWrongAnswerIsRetriedThenTakesTheOtherBranch() throws Exception {
		toQuestion();
		run("answer 1 4");
		// A wrong pair answers "Invalid" and stays for a retry; a second wrong pair then takes the
		// other branch to d0000005.
		assertEquals("Invalid", run("answer 2 osaka"));
		assertEquals("Not quite, try again.", run("message"));
		run("questions", "questions", "answer 1 5");
		assertEquals(BASE + "d0000005/text.html", run("answer 2 kyoto"));
		assertEquals("The answers were 3 and tokyo.", run("message"));
	}

	@Test
	void timeOverGivesTheTJudgment() throws Exception {
		toQuestion();
		// Answers with no value after the time runs out still give a judgment, with its own
		// message.
		run("timeover", "answer 1", "answer 2");
		assertEquals("Time is up.", run("message"));
	}

	@Test
	void variablesAreSetAndRead() throws Exception {
		run("title");
		run("set L01 hello", "set D01 2.5", "set INT01 7", "set F01 true", "set ANS 42");
		assertEquals("hello", run("get L01"));
		assertEquals("2.5", run("get D01"));
		assertEquals("7", run("get INT01"));
		assertEquals("1", run("get F01"));
		assertEquals("42", run("get ANS"));
		// The value set as ANS reads back from D00 as a double, hence "42.0".
		assertEquals("42.0", run("get D00"));
	}

	@Test
	void positionNamesFlowsAndFrame() throws Exception {
		run("title", "next secret", "next secret", "next secret", "title");
		// Position 0 names the flow path with each flow's id, and position 1 the current frame.
		assertEquals("Sample course/Sub flow(f0000002)", run("position 0"));
		assertEquals("Sub page(d0000007)", run("position 1"));
	}

	@Test
	void backFromTheFirstFrameStaysThere() throws Exception {
		run("title", "next secret", "title");
		// Back on the first frame gives null, and next afterwards continues from that frame.
		assertNull(run("back"));
		assertEquals(BASE + "d0000002/text.html", run("next secret"));
	}

	@Test
	void aPageAddressEndingInASlashIsRead() throws Exception {
		run("title", "next secret");
		host = new AppletHost(BASE + "d0000001/");
		assertEquals(BASE + "d0000001/text.html", run("title"));
	}

	@Test
	void aQuestionFrameWithoutMessagesIsJudged(@TempDir File dir) throws Exception {
		// The copy has d0000003/kr.msg deleted, and the answers are still judged and branched.
		host = new AppletHost(new File(course(dir, new String[] {"d0000003/kr.msg"}), "start.html").getPath(), "course=start");
		toQuestion();
		run("answer 1 3");
		assertEquals(dir.toURI() + "d0000004/text.html", run("answer 2 tokyo"));
	}

	@Test
	void aGotoRunsTheOtherFlowsStartJob(@TempDir File dir) throws Exception {
		// Points the Right row at G0000002 and gives the sub flow a start item A(V05+1); after the
		// branch, next goes to that flow's frame and V05 reads 2.
		course(dir, new String[] {"f0000001.flw", "Right\tNULL", "Right\tG0000002"}, new String[] {"f0000002.flw", "Start", "Start\tA(V05+1)"});
		host = new AppletHost(new File(dir, "start.html").getPath(), "course=start");
		toQuestion();
		run("answer 1 3", "answer 2 tokyo", "title");
		assertEquals(dir.toURI() + "d0000007/text.html", run("next secret"));
		assertEquals("2", run("get V05"));
	}

	@Test
	void aResumeIntoAnEmptySubFlowGoesOnAfterIt(@TempDir File dir) throws Exception {
		course(dir, new String[] {"f0000002.flw", "       1\td0000007\tSub page\n", ""});
		host = new AppletHost(new File(dir, "start.html").getPath(), "course=start", "Start frame=f0000001,3");
		assertEquals(dir.toURI() + "t0000001/text.html", run("title"));
		assertEquals(dir.toURI() + "d0000003/text.html", run("next secret"));
	}
}
