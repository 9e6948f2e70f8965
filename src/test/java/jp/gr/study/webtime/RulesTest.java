/*
 * Self-contained checks: Tool's token splitting and width conversion, an SstVariable round trip
 * through getBytes, free-format items, the SspEncipherment codec, FlowControl decisions on a flow
 * written to a temporary directory, FrameData on a hand-built stream, and a flow whose file goes
 * away.
 */
package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: tokens and widths, the SST record, its codec, flow branches. */
class RulesTest {
	@Test
	void toolSplitsTokensAndConvertsWidths() {
		assertArrayEquals(new String[] {"a", "b"}, Tool.divideToken("a\t b", "\t "));
		// Input made only of separators gives null rather than an empty array.
		assertNull(Tool.divideToken(" \t", "\t "));
		assertArrayEquals(new String[] {"a", "\"b c\""}, Tool.divideCsvToken("a,\"b c\"", ","));
		assertEquals("ABC123ｶﾞ", Tool.zenTohan("ＡＢＣ１２３ガ"));
		assertEquals("ａ１Ｚ", Tool.hanTozen("a1Z"));
	}

	@Test
	void theSstRecordSurvivesItsBytes() {
		SstVariable s = new SstVariable();
		// Only one byte is given, so the second byte of the region reads 0 in the fresh record.
		s.setRandomByte(3, new byte[] {5});
		s.setFrameCount(1);
		s.setFrameCount(1);
		s.setQuestionCountUp("Q02");
		s.firstCorrectAnswer((short) 2, (short) 0);
		s.setV("V03", -4);
		s.setAuthorInt("INT02", 70000);
		s.setAuthorFlag("F16", true);
		s.setV("D09", 1.25);
		s.setL("答え", 0);
		s.teacherCallF = 2;
		s.studentNum = 4000000000L;
		// Set before getBytes, which writes both statics into the record; the resume point is
		// cleared again afterwards so it does not leak into other tests.
		LearningControl.reopeningInfo = "f0000001,4,f0000002,1";
		LearningControl.passWord = "pw";
		SstVariable r = new SstVariable(s.getBytes());
		LearningControl.reopeningInfo = "";
		assertEquals("f0000001,4,f0000002,1", r.getRestartString());
		assertEquals("pw", r.getPasswordString());
		assertArrayEquals(new byte[] {5, 0}, java.util.Arrays.copyOf(r.getRandomByte(), 2));
		assertEquals(3, r.getRandomInt());
		// Two calls of setFrameCount(1) add up to 2.
		assertEquals(2, r.getV("FRM", 0));
		assertEquals(1, r.getV("Q02", 0));
		assertEquals(1, r.getV("A02", 0));
		assertEquals(-4, r.getV("V03", 0));
		assertEquals(70000, r.getV("INT02", 0));
		assertEquals(1, r.getV("F16", 0));
		assertEquals(1.25, r.getD(9));
		assertEquals("答え", r.getL(0));
		assertEquals(2, r.teacherCallF);
		// A student number above the int range survives, since it is read back unsigned.
		assertEquals(4000000000L, r.studentNum);
		r.reSetRandomByte();
		assertNull(r.getRandomByte());
		r.setFinishedFlg();
		// The finished flag hides the stored resume string.
		assertNull(r.getRestartString());
	}

	@Test
	void freeFormatItemsRunUnderTheirCondition() {
		SstVariable s = new SstVariable();
		// V01 is still 0, so the M fails and only A(V02=5) is skipped.
		s.freeFormatAandR("M(V01>=1),A(V02=5),A(V03+2),R(V03-1)", true);
		assertEquals(0, s.getV("V02", 0));
		assertEquals(2, s.getV("V03", 0));
		s.setV("V01", 1);
		s.freeFormatAandR("M(V01>=1),A(V02=5),A(V03+2),R(V03-1)", true);
		assertEquals(5, s.getV("V02", 0));
		// With false only R items run: V03 goes from 4 (2 plus the second A(V03+2)) to 3.
		s.freeFormatAandR("M(V01>=1),A(V02=5),A(V03+2),R(V03-1)", false);
		assertEquals(3, s.getV("V03", 0));
		s.freeFormatAandR("A(V04 = 6)", true);
		assertEquals(6, s.getV("V04", 0));
		assertEquals(true, s.setFreeWriteMatching("V02=5,V03<>0"));
		assertEquals(false, s.setFreeWriteBMQ("M(V02<5)"));
		assertEquals(true, s.categoryMatch("C?", "CZ"));
		assertEquals(false, s.categoryMatch("CC", "T"));
	}

	@Test
	void theRecordCodecRoundTripsAndRefusesATamperedCode() {
		byte[] b = new byte[512];
		// Fills all 512 bytes with varying values so a round trip that drops or moves bytes fails.
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
		SspEncipherment e = new SspEncipherment();
		String code = e.encode(b);
		assertArrayEquals(b, e.decode(code));
		// Changing only the first character of the code must make decode give null.
		assertNull(e.decode((code.charAt(0) == 'A' ? "B" : "A") + code.substring(1)));
		assertNull(e.decode("not-a-record"));
	}

	@Test
	void flowDecisionsPickTheMatchingRowTheRetryRowOrOther(@TempDir File dir) throws Exception {
		// One question row, then a decision block of three rows: a retry row R, a row for answer
		// CC and an Other row, then a later frame.
		Files.write(new File(dir, "f0000001.flw").toPath(), ("       0\tStart\n       1\td0000001\tQ\nDecision\t3\n"
			+ "R\t-\td0000009\tRetry\tNULL\nCC\t-\td0000002\tRight\tNULL\nOther\t-\td0000003\tWrong\tNULL\n"
			+ "       2\td0000004\tNext\n--------\tEnd\n").getBytes());
		FlowControl fl = new FlowControl(dir.toURI().toString(), "f0000001.flw", null);
		// Each case is answer, retry count, expected frame and expected BranchLine, the 1-based
		// row in the decision block: with count 1 the matching CC takes the retry row, while ZZ
		// still falls to Other.
		String[][] cases = {{"CC", "0", "d0000002", "2"}, {"ZC", "0", "d0000003", "3"}, {"CC", "1", "d0000009", "1"}, {"ZZ", "1", "d0000003", "3"}};
		for (String[] c : cases) {
			// reOpen puts the flow back at its start so each case answers the same question frame.
			fl.reOpen();
			assertEquals("d0000001", fl.getStartDispPath(1, 0));
			assertEquals(c[2], fl.getDecisionParam(c[0], Integer.parseInt(c[1]))[2], c[0] + c[1]);
			assertEquals(Integer.parseInt(c[3]), fl.BranchLine);
		}
	}

	@Test
	void frameEntriesItDoesNotReadAreSkippedByTheirOwnSize() throws Exception {
		String body = "\0\3" + "CTXX\0\0\0\2ab" + "DEXX\0\0\0\1c" + "BLY" + "TM\7";
		// The body length is written as a single char, so the body must stay under 256 bytes;
		// ISO-8859-1 turns each char into exactly one byte.
		byte[] b = ("SCAI" + new String(new byte[24], "ISO-8859-1") + "\0FRME\0\0\0" + (char) body.length() + body).getBytes("ISO-8859-1");
		FrameData f = new FrameData();
		f.setFrameData(new BufferedInputStream(new ByteArrayInputStream(b)), 1);
		assertEquals('Y', f.attribute);
		assertEquals(7, f.presentationTime);
	}

	@Test
	void aFlowThatCanNoLongerBeFetchedIsGivenUp(@TempDir File dir) throws Exception {
		File flow = new File(dir, "f0000001.flw");
		Files.write(flow.toPath(), "       0\tStart\n       1\td0000001\tA\n--------\tEnd\n".getBytes());
		FlowControl fl = new FlowControl(dir.toURI().toString(), "f0000001.flw", null);
		assertNull(fl.getStartDispPath(9999999, 0));
		flow.delete();
		fl.reOpen();
		assertNull(fl.getStartDispPath(1, 0));
	}
}
