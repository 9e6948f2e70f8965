/*
 * The learner's study-status record (SST): 512 bytes that travel to the servlet or into the page.
 * Every value lives in the byte array b at a fixed offset; the public fields teacherCallF,
 * mainMenuDataF, classNum and studentNum mirror their bytes and are written back by getBytes.
 * getBytes also stores LearningControl.reopeningInfo and LearningControl.passWord, so the record
 * sent carries the current resume point (the getFrameHistory string) and the course password.
 * Free-format items: M(cond,...) holds when every "name op value" cond holds (op = <> >= <= > <),
 * A(...) and R(...) run "name=value", "name+value" or "name-value" items; a value is a number
 * or a variable name.
 */
package jp.gr.study.webtime;

import java.util.Calendar;

//中間データ
public class SstVariable {
	/**
	 * Record length; the byte constructor copies at most this many bytes and leaves the rest of a
	 * shorter input zero, and the last region ends exactly here (L plus four 20-byte slots is 432
	 * + 80 = 512).
	 */
	static final int SIZE = 512;
	/**
	 * Byte offset of each field; a region runs up to the next constant, so the password holds
	 * RANDOM - PASSWORD = 16 bytes, the resume string 64, L0 40, the Q, A and C counters 16 shorts
	 * each, INT 10 ints, V 20 shorts and D 10 doubles. Multi-byte values are big-endian.
	 */
	static final int STUDENT = 0, CLASS = 4, TEACHER = 6, FLAGS = 7, PASSWORD = 8, RANDOM = 24,
		RANDOM_NUM = 55, AUTHOR_FLAG = 56, FRM = 58, RTY = 60, SEC = 62, SCR = 66, HAI = 68, SPD = 70,
		QCOUNT = 72, FIRST = 104, CATEGORY = 136, AUTHOR_INT = 168, V = 208, D = 248, RESTART = 328,
		L0 = 392, L = 432;
	/**
	 * Parallel arrays that offset() reads with the same index, so both must keep the same length
	 * and order; SEC is left out because it is a 4-byte int handled on its own in getV and setV.
	 */
	static final String[] SHORT_NAMES = {"FRM", "RTY", "SCR", "HAI", "SPD"};
	static final int[] SHORT_OFFSETS = {FRM, RTY, SCR, HAI, SPD};

	private byte[] b = new byte[SIZE];
	/**
	 * These four fields are decoded from b only by the byte constructor and written back only by
	 * getBytes; between those calls, changing them leaves b out of date.
	 */
	int teacherCallF = 0;			//先生呼出し 0:なし 1:あり 2:終了
	boolean mainMenuDataF = false;	//メインメニュー情報あり
	int classNum = 0;				//クラス番号
	long studentNum = 0;			//学籍番号

	public SstVariable() {
	}

	public SstVariable(byte[] data) {
		if (data != null) System.arraycopy(data, 0, b, 0, Math.min(data.length, SIZE));
		// Masking reads the four bytes as unsigned, so a number such as 4000000000 survives the
		// round trip although it does not fit in an int.
		studentNum = getInt(STUDENT) & 0xFFFFFFFFL;
		classNum = getShort(CLASS);
		teacherCallF = b[TEACHER];
		// FLAGS bits: 1 marks the course finished, 2 the main-menu data, 4 that the random-order
		// bytes are valid.
		mainMenuDataF = (b[FLAGS] & 2) != 0;
	}

	/**
	 * Encodes the fields into b itself before cloning, so calling getBytes also changes this
	 * record, including the static resume point and password.
	 */
	public byte[] getBytes() {
		putInt(STUDENT, (int) studentNum);
		putShort(CLASS, classNum);
		b[TEACHER] = (byte) teacherCallF;
		// Only bit 2 changes; the finished and random bits are kept.
		b[FLAGS] = (byte) (mainMenuDataF ? b[FLAGS] | 2 : b[FLAGS] & ~2);
		// A resume string of 0 or 1 characters leaves the stored one as it was.
		if (LearningControl.reopeningInfo != null && LearningControl.reopeningInfo.length() > 1)
			putString(RESTART, L0 - RESTART, LearningControl.reopeningInfo);
		// The password is cut to 15 bytes, because putString keeps the last byte of its 16-byte
		// slot as a terminator.
		if (LearningControl.passWord != null) putString(PASSWORD, RANDOM - PASSWORD, LearningControl.passWord);
		return b.clone();
	}

	public void allCopy(SstVariable o) {
		if (o == null || o == this) return;
		// Taken through o.getBytes, so o's fields and the current static resume point and password
		// are written into the copy first.
		b = o.getBytes();
		teacherCallF = o.teacherCallF;
		mainMenuDataF = o.mainMenuDataF;
		classNum = o.classNum;
		studentNum = o.studentNum;
	}

	//再開位置（終了済みならnull）
	public String getRestartString() {
		String s = getString(RESTART, L0 - RESTART);
		// A stored string shorter than 2 characters counts as none, the same threshold getBytes
		// uses before writing one.
		if ((b[FLAGS] & 1) != 0 || s.length() < 2) return null;
		return s;
	}

	public String getPasswordString() {
		return getString(PASSWORD, RANDOM - PASSWORD);
	}

	public void setFinishedFlg() {
		b[FLAGS] |= 1;
	}

	//不規則出題の終了フラグ
	public byte[] getRandomByte() {
		// Returns a fresh 31-byte copy, and only after setRandomByte has set bit 4.
		if ((b[FLAGS] & 4) == 0) return null;
		byte[] r = new byte[RANDOM_NUM - RANDOM];
		System.arraycopy(b, RANDOM, r, 0, r.length);
		return r;
	}

	public int getRandomInt() {
		return b[RANDOM_NUM] & 0xFF;
	}

	public void setRandomByte(int max, byte[] finished) {
		// At most 31 bytes are copied; bytes of the region past a shorter array keep their old
		// values. max is kept in one byte and read back unsigned, so only 0..255 survive.
		System.arraycopy(finished, 0, b, RANDOM, Math.min(finished.length, RANDOM_NUM - RANDOM));
		b[RANDOM_NUM] = (byte) max;
		b[FLAGS] |= 4;
	}

	public void reSetRandomByte() {
		// The loop runs through RANDOM_NUM inclusive, clearing the stored count as well as the
		// bytes.
		for (int i = RANDOM; i <= RANDOM_NUM; i++) b[i] = 0;
		b[FLAGS] &= ~4;
	}

	/**
	 * Adds n to the stored count rather than replacing it, so two calls with 1 give FRM = 2;
	 * counts are 16-bit and wrap, 32767 + 1 reading back as -32768.
	 */
	public void setFrameCount(int n) {
		putShort(FRM, getShort(FRM) + n);
	}

	public void setRetryCount(int n) {
		// Unlike the frame, score and haiten counters, the retry count is overwritten.
		putShort(RTY, n);
	}

	public void setSeconds(int n) {
		putInt(SEC, n);
	}

	public void setTotalScore(int n) {
		putShort(SCR, getShort(SCR) + n);
	}

	public void setTotalHaiten(int n) {
		putShort(HAI, getShort(HAI) + n);
	}

	//学習目標 Q01..Q16 の出題数
	public void setQuestionCountUp(String aim) {
		// Goes through the variable-name lookup, so Q01..Q16 each have a 2-byte counter; a name no
		// slot matches reads 0 and setV stores nothing.
		setV(aim, getV(aim, 0) + 1);
	}

	//初回正解数 A01..A16
	public void firstCorrectAnswer(short goalA, short goalB) {
		// Goals outside 1..16 are ignored; goal 2 maps to offset 104 + 2 = 106, and two equal
		// goals count twice.
		if (goalA > 0 && goalA < 17) putShort(FIRST + (goalA - 1) * 2, getShort(FIRST + (goalA - 1) * 2) + 1);
		if (goalB > 0 && goalB < 17) putShort(FIRST + (goalB - 1) * 2, getShort(FIRST + (goalB - 1) * 2) + 1);
	}

	//カテゴリー 1..16 の集計 C01..C16
	public void countUpCategory(int c) {
		// Category 1 maps to offset 136 and 16 to 166; other values are ignored.
		if (c > 0 && c < 17) putShort(CATEGORY + (c - 1) * 2, getShort(CATEGORY + (c - 1) * 2) + 1);
	}

	public String getL(int i) {
		// Index 0 is the 40-byte slot and 1..4 the 20-byte slots (index 3 starts at 432 + 40 =
		// 472); any other index reads as empty.
		if (i == 0) return getString(L0, L - L0);
		if (i < 1 || i > 4) return "";
		return getString(L + (i - 1) * 20, 20);
	}

	public void setL(String s, int i) {
		// An out-of-range index is ignored; text longer than the slot is cut at the byte level to
		// the slot length minus one.
		if (i == 0) putString(L0, L - L0, s);
		else if (i >= 1 && i <= 4) putString(L + (i - 1) * 20, 20, s);
	}

	public double getD(int i) {
		if (i < 0 || i > 9) return 0;
		// The low word is masked so its sign bit does not spread into the high 32 bits of the
		// assembled long.
		return Double.longBitsToDouble(((long) getInt(D + i * 8) << 32) | (getInt(D + i * 8 + 4) & 0xFFFFFFFFL));
	}

	public void setAnswer(double d) {
		setV("D00", d);
	}

	public double setV(String name, double d) {
		int i = index(name, "D", 0, 9);
		// Only D00..D09 keep a double; any other name goes to the int setter truncated toward
		// zero, so 2.9 stores 2.
		if (i < 0) return setV(name, (int) d);
		long l = Double.doubleToLongBits(d);
		putInt(D + i * 8, (int) (l >>> 32));
		putInt(D + i * 8 + 4, (int) l);
		return d;
	}

	//名前の変数の位置（なければ-1）
	private int offset(String name) {
		// Lookup order: the fixed counters, then Q, A and C (1..16), then V (1..20); V03, for
		// example, is 208 + 4 = 212, and unmatched names give -1.
		for (int i = 0; i < SHORT_NAMES.length; i++) if (SHORT_NAMES[i].equals(name)) return SHORT_OFFSETS[i];
		int i;
		if ((i = index(name, "Q", 1, 16)) >= 0) return QCOUNT + (i - 1) * 2;
		if ((i = index(name, "A", 1, 16)) >= 0) return FIRST + (i - 1) * 2;
		if ((i = index(name, "C", 1, 16)) >= 0) return CATEGORY + (i - 1) * 2;
		if ((i = index(name, "V", 1, 20)) >= 0) return V + (i - 1) * 2;
		return -1;
	}

	private static int index(String name, String head, int min, int max) {
		// The rest of the name must parse as an integer within min..max, so Q1 and Q01 both give
		// 1, while Q17 or QX give -1.
		if (!name.startsWith(head)) return -1;
		try {
			int i = Integer.parseInt(name.substring(head.length()));
			return (i >= min && i <= max) ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int setV(String name, int v) {
		// Dispatch goes by prefix in this order: SEC, INT, F, D00..D09, then any 2-byte slot, so a
		// name starting with INT or F is handled only by those paths. The result is read back
		// through getV, which shows any truncation: 70000 in V01 returns 4464. Unknown names store
		// nothing and return 0.
		int o = offset(name);
		if (name.equals("SEC")) setSeconds(v);
		else if (name.startsWith("INT")) setAuthorInt(name, v);
		else if (name.startsWith("F")) setAuthorFlag(name, v != 0);
		else if (index(name, "D", 0, 9) >= 0) setV(name, (double) v);
		else if (o >= 0) putShort(o, v);
		else return 0;
		return getV(name, 0);
	}

	public int getV(String name, int def) {
		int i;
		// SEC is the only 4-byte counter; INT01..INT10 are ints, F01..F16 are bits of one short, D
		// names are truncated to int, and other names fall back to def when no slot matches.
		if (name.equals("SEC")) return getInt(SEC);
		if ((i = index(name, "INT", 1, 10)) >= 0) return getInt(AUTHOR_INT + (i - 1) * 4);
		// F16 reads bit 15: the short comes back sign-extended, but shifting right by 15 and
		// masking with 1 still gives 0 or 1.
		if ((i = index(name, "F", 1, 16)) >= 0) return (getShort(AUTHOR_FLAG) >> (i - 1)) & 1;
		if ((i = index(name, "D", 0, 9)) >= 0) return (int) getD(i);
		int o = offset(name);
		return (o < 0) ? def : getShort(o);
	}

	public void setAuthorInt(String name, int v) {
		int i = index(name, "INT", 1, 10);
		// INT02 lands at 168 + 4 = 172; names outside INT01..INT10 are ignored.
		if (i > 0) putInt(AUTHOR_INT + (i - 1) * 4, v);
	}

	public void setAuthorFlag(String name, boolean f) {
		int i = index(name, "F", 1, 16);
		// Sets or clears bit i - 1 of the flag short; F16 is 1 << 15 = 32768, which putShort keeps
		// in the low 16 bits.
		if (i > 0) putShort(AUTHOR_FLAG, f ? getShort(AUTHOR_FLAG) | (1 << (i - 1)) : getShort(AUTHOR_FLAG) & ~(1 << (i - 1)));
	}

	public String getEtcSST(String name) {
		// Names match by prefix and use the current local date; Calendar months start at zero,
		// hence the + 1, and DAY_OF_WEEK runs from 1 (Sunday) to 7. Any other name returns the
		// course name.
		Calendar c = Calendar.getInstance();
		if (name.startsWith("YER")) return Integer.toString(c.get(Calendar.YEAR));
		if (name.startsWith("MON")) return Integer.toString(c.get(Calendar.MONTH) + 1);
		if (name.startsWith("DAY")) return Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		if (name.startsWith("WEK")) return Integer.toString(c.get(Calendar.DAY_OF_WEEK));
		if (name.startsWith("APM")) return c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
		if (name.startsWith("NAM")) return LearningControl.userId;
		if (name.startsWith("VER")) return LearningControl.CourseVer;
		if (name.startsWith("RDY")) return LearningControl.CourseRenewDay;
		return LearningControl.CourseName;
	}

	//分岐条件 categoryMatch: '?'と'*'は任意、短い条件は最後の文字を繰り返す
	public boolean categoryMatch(String cond, String ans) {
		// A condition longer than the answer, or a null or empty input, never matches: ("CC", "T")
		// is false, while ("C?", "CZZ") matches through the reused '?'.
		if (cond == null || ans == null || cond.length() == 0 || cond.length() > ans.length()) return false;
		for (int i = 0; i < ans.length(); i++) {
			char c = cond.charAt(Math.min(i, cond.length() - 1));
			if (c != '?' && c != '*' && c != ans.charAt(i)) return false;
		}
		return true;
	}

	//自由記述 M(...) 条件
	public boolean setFreeWriteBMQ(String m) {
		// Strips M( ... ) here; setFreeWriteMatching calls inner again, which leaves text without
		// parentheses unchanged.
		return setFreeWriteMatching(inner(m));
	}

	public boolean setFreeWriteMatching(String cond) {
		String[] k = Tool.divideToken(inner(cond), ",");
		if (k == null) return false;
		// Two-character operators come before one-character ones, so V01>=1 splits at >= rather
		// than at =; the first operator in this list found in the item decides.
		String[] ops = {"<>", ">=", "<=", "=", ">", "<"};
		for (int i = 0; i < k.length; i++) {
			int j = 0, p = -1;
			while (j < ops.length && (p = k[i].indexOf(ops[j])) < 0) j++;
			// No operator (p = -1) or an empty left side (p = 0) makes the whole condition false.
			if (p <= 0) return false;
			// Each side goes through value, so it may be a number, D00..D09 or another variable
			// name; an unknown name counts as 0.
			double l = value(k[i].substring(0, p)), r = value(k[i].substring(p + ops[j].length()));
			boolean f = (j == 0) ? l != r : (j == 1) ? l >= r : (j == 2) ? l <= r : (j == 3) ? l == r : (j == 4) ? l > r : l < r;
			if (!f) return false;
		}
		return true;
	}

	public void setFreeWriteA(String a) {
		assign(inner(a));
	}

	public void setFreeWriteR(String r) {
		assign(inner(r));
	}

	//A(...)を実行(a=true)またはR(...)を実行(a=false)。直前のM(...)が不一致なら次の項は飛ばす
	public void freeFormatAandR(String s, boolean a) {
		// Spaces are removed first, so "A(V04 = 6)" runs as "A(V04=6)".
		String tmp = ProblemUtilFreeWriter.csvRemoveSpace(s);
		boolean skip = false;
		for (int fs = 0; fs < tmp.length(); fs++) {
			// Each item ends at its first ')'; when none is left the scan stops.
			int fe = tmp.indexOf(")", fs) + 1;
			if (fe <= 0) return;
			String sub = tmp.substring(fs, fe);
			// skip is also reset after an item of the other kind, so an M guards only the one item
			// right after it. Trace with V01 = 0 and a = true on "M(V01>=1),A(V02=5),A(V03+2)": M
			// fails, A(V02=5) is skipped, and A(V03+2) sets V03 to 2.
			if (sub.startsWith("M(")) skip = !setFreeWriteBMQ(sub);
			else {
				if (!skip && sub.startsWith(a ? "A(" : "R(")) assign(inner(sub));
				skip = false;
			}
			// Together with the loop's fs++, this steps over the comma after the item.
			fs = fe;
		}
	}

	private void assign(String s) {
		String[] k = Tool.divideToken(s, ",");
		for (int i = 0; k != null && i < k.length; i++) {
			// p is used as the position of the operator character; items where p is 0 (no name) or
			// at or past the end are skipped.
			int p = Tool.strcspn(k[i], "=+-", new int[1]);
			if (p <= 0 || p >= k[i].length()) continue;
			String n = k[i].substring(0, p);
			// Only the first operator splits, so V01=-3 assigns -3; with + or - the right side is
			// added to or taken from the variable's current value.
			double r = value(k[i].substring(p + 1));
			if (k[i].charAt(p) == '+') r = value(n) + r;
			if (k[i].charAt(p) == '-') r = value(n) - r;
			// D names keep the fraction; all other names are truncated to int before storing.
			if (n.startsWith("D")) setV(n, r);
			else setV(n, (int) r);
		}
	}

	private double value(String s) {
		try {
			// Numbers are parsed first; otherwise D00..D09 read as doubles and any other text goes
			// through getV with default 0.
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return (index(s, "D", 0, 9) >= 0) ? getD(index(s, "D", 0, 9)) : getV(s, 0);
		}
	}

	private static String inner(String s) {
		int i = s.indexOf('(');
		int j = s.lastIndexOf(')');
		// Takes the text between the first '(' and the last ')', so "M(V01>=1)" gives "V01>=1";
		// without such a pair s comes back unchanged.
		return (i >= 0 && j > i) ? s.substring(i + 1, j) : s;
	}

	private int getShort(int o) {
		// Big-endian, and the cast sign-extends: the bytes FF FF read as -1.
		return (short) (((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF));
	}

	private void putShort(int o, int v) {
		// Only the low 16 bits of v are kept.
		b[o] = (byte) (v >> 8);
		b[o + 1] = (byte) v;
	}

	private int getInt(int o) {
		// The low half is masked so that its sign bits do not overwrite the high half.
		return (getShort(o) << 16) | (getShort(o + 2) & 0xFFFF);
	}

	private void putInt(int o, int v) {
		putShort(o, v >> 16);
		putShort(o + 2, v);
	}

	private String getString(int o, int len) {
		int n = 0;
		while (n < len && b[o + n] != 0) n++;
		try {
			// Decoded as Windows-31J, falling back to the platform default when that charset is
			// not available.
			return new String(b, o, n, "Windows-31J");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(b, o, n);
		}
	}

	private void putString(int o, int len, String s) {
		byte[] t;
		try {
			t = s.getBytes("Windows-31J");
		} catch (java.io.UnsupportedEncodingException e) {
			t = s.getBytes();
		}
		// At most len - 1 bytes are copied and the rest zero-filled, so the slot's last byte is
		// always 0; an empty string clears the slot.
		for (int i = 0; i < len; i++) b[o + i] = (i < t.length && i < len - 1) ? t[i] : 0;
	}
}
