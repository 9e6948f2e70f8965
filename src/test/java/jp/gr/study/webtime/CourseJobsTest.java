package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.gr.study.webtime.stub.AppletHost;

/** The jobs the course pages drive through LearningControl, on the sample course from files. */
class CourseJobsTest {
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

	void toQuestion() throws Exception {
		run("title", "next secret", "next secret", "next secret", "next secret", "title", "questions", "message");
	}

	@Test
	void opensAtTheTitleThenTheFirstFrame() throws Exception {
		assertEquals(BASE + "t0000001/text.html", run("title"));
		assertEquals("secret", LearningControl.passWord);
		assertEquals(BASE + "d0000001/text.html", run("next secret"));
	}

	@Test
	void nextNeedsTheCoursePassword() throws Exception {
		run("title");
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
		assertEquals("Tray", run("answer 1 3"));
		assertEquals(BASE + "d0000004/text.html", run("answer 2 tokyo"));
		assertEquals("Correct.", run("message"));
		assertEquals("1", run("get V01"));
	}

	@Test
	void aWrongAnswerIsRetriedThenTakesTheOtherBranch() throws Exception {
		toQuestion();
		run("answer 1 4");
		assertEquals("Invalid", run("answer 2 osaka"));
		assertEquals("Not quite, try again.", run("message"));
		run("questions", "questions", "answer 1 5");
		assertEquals(BASE + "d0000005/text.html", run("answer 2 kyoto"));
		assertEquals("The answers were 3 and tokyo.", run("message"));
	}

	@Test
	void timeOverGivesTheTJudgment() throws Exception {
		toQuestion();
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
		assertEquals("42.0", run("get D00"));
	}

	@Test
	void positionNamesFlowsAndFrame() throws Exception {
		run("title", "next secret", "next secret", "next secret", "title");
		assertEquals("Sample course/Sub flow(f0000002)", run("position 0"));
		assertEquals("Sub page(d0000007)", run("position 1"));
	}
}
