/*
 * Writes a flow file whose first line is random, walks it with FlowControl from getStartDispPath
 * until getNextFrame returns null, and checks each of the three frames came exactly once.
 * RandomVariable is checked over two full rounds.
 */
package jp.gr.study.webtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Random question order: a flow's "random" block and RandomVariable hand out each item once. */
class RandomOrderTest {
	@Test
	void aRandomFlowShowsEachQuestionOnce(@TempDir File dir) throws Exception {
		Files.write(new File(dir, "f0000009.flw").toPath(),
			"random\n0\tStart\n1\td0000011\n2\td0000012\n3\td0000013\n4\tEnd\n".getBytes());
		FlowControl fl = new FlowControl(dir.toURI().toString(), "f0000009.flw", null);
		LearningControl.mainFlw = fl;
		List<String> shown = new ArrayList<String>();
		// The walk stops on null from getNextFrame, so a repeated or missing frame shows up in the
		// count or the set.
		for (String f = fl.getStartDispPath(1, 0); f != null; f = fl.getNextFrame()) shown.add(f);
		assertEquals(3, shown.size());
		assertEquals(new HashSet<String>(List.of("d0000011", "d0000012", "d0000013")), new HashSet<String>(shown));
	}

	@Test
	void randomVariableGivesEveryNumberOnceThenRefills() {
		RandomVariable r = new RandomVariable(5);
		// The second round shows the numbers are handed out again once all five are used.
		for (int round = 0; round < 2; round++) {
			HashSet<Integer> seen = new HashSet<Integer>();
			for (int i = 0; i < 5; i++) assertTrue(seen.add(r.getNextNum()));
			assertEquals(new HashSet<Integer>(List.of(0, 1, 2, 3, 4)), seen);
		}
	}
}
