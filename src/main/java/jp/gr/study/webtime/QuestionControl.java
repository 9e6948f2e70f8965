/*
 * Reads one question-settings block from a binary stream into the fields below, then grades
 * learner answers against it and reports counts, categories and scores to
 * LearningControl.mainFlw.getLocalSST(). setQuestionControl must run first, because judgment reads
 * the expectation entries, answer mode, answer-processing code and goals that it fills in. Parsing
 * is a loop over two-byte tags charged against size. Grading walks the ExpectationAnswerControl
 * entries in order and stops at the first that decides the outcome. spaceAssemble normalises
 * spaces before the comparison.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

    //====================================================================
    // 問題設定ブロック制御クラス
    //====================================================================
    public class QuestionControl {
        /**
         * Bytes still to be read for this block; setQuestionControl subtracts each item it
         * consumes and stops when this reaches zero or below.
         */
        long size;					// 問題設定ブロックサイズ
        /**
         * Zero-based question number; the group string in sameOrderG uses no+1.
         */
        int  no;					// 問題ＮＯ
        int  allocatingPoints;		// 配点
        short  goalA;				// 学習目標Ａ
        short  goalB;				// 学習目標Ｂ
        byte answerMode;			// 解答モード
        byte answerProcessing;		// 解答処理
        int  expectationNo;			// 期待大項数
        ExpectationAnswerControl[] exp;		// 大項ブロック
        /**
         * Set by judgment from the matched entry's category (except 'T'), or to 'Z' or 'N' when
         * the answer is wrong.
         */
        char category;				// 内部予約カテゴリー
        /**
         * Comma-separated ascending question numbers from the GP item, with this question's own
         * number inserted in order.
         */
        String sameOrderG;			// 同一アルゴリズム群
        int answerChoicesNum;			// 解答文中選択肢数
        /**
         * Cleared by judgment after a correct answer or any non-empty wrong answer.
         */
        boolean first;					// 初回回答判定

	public QuestionControl(long csize,int n){
		size = csize;
		no = n;
		allocatingPoints = 0;
		goalA = 0;
		goalB = 0;
		answerMode = 0;
		answerProcessing = 0;
		sameOrderG = new String();
		answerChoicesNum = 0;
		first = true;
	}
	//====================================================================
	public void setQuestionControl(BufferedInputStream frFh) throws IOException {
		//
		// 問題パラメータ設定
		//
		byte[] buf1 = new byte[1];					// 共用作業用
		byte[] buf2 = new byte[2];					// 共用作業用
		byte[] buf4 = new byte[4];					// 共用作業用
		byte[] sbCommand = new byte[2];
		byte[] sameOrder = new byte[0];		// 同一アルゴリズム群
		long esize;
		long exn;
		String tag;

		// Each item is a two-byte ASCII tag followed by its body, and every branch charges what it
		// reads to size so the loop ends at the block boundary.
		while (size > 0) {
			frFh.read(sbCommand);
			size -= sbCommand.length;
			tag = new String(sbCommand);
			//
			// Exp control block
			//
			if (tag.equals("EX")){
				frFh.read(sbCommand);
				size -= sbCommand.length;
				tag = new String(sbCommand);	// 子ﾀｸﾞｺｰﾄﾞ=PA
				if (!tag.equals("PA")) {
					throw new IOException("not EX CTRL subtag!!");
				}
				frFh.read(buf4);
				size -= buf4.length;
				esize = Tool.size(buf4);			// EX CTRL block size
				// The whole EX body is charged here from its declared length, so the count byte
				// and entry reads below are not subtracted again.
				size -= esize;
				// 大項数設定
				frFh.read(buf1);
				// Masked so the count byte reads as 0..255 rather than as a signed value.
				expectationNo = buf1[0] & 0xFF;
				// 大項回答期待情報設定
				if (expectationNo > 0) {
					exp = new ExpectationAnswerControl[expectationNo];
					for (int i=0;i< expectationNo;i++) {
						frFh.read(buf2);
						exn = Tool.size(buf2); 		// 大項ブロックサイズ
						exp[i] = new ExpectationAnswerControl(exn,i);
						// Each entry parses its own body from the same stream, so entries must be
						// read in order.
						exp[i].setExpectationAnswer(frFh);
					}
				}
				continue;
			}
			//
			// 配点
			//
			if ( tag.equals("SP")){
				frFh.read(buf1);
				size -= buf1.length;
				allocatingPoints = buf1[0] & 0xFF;
				LearningControl.mainFlw.getLocalSST().setTotalHaiten(allocatingPoints);
				continue;
			}
			//
			// 学習目標
			//
			if (tag.equals("GL")){
				frFh.read(buf2);
				size -= buf2.length;
				// ASCII digit bytes '0'..'9' become 0..9; any other byte keeps its raw value.
				goalA = (short)buf2[0];
				if (goalA >= 0x30 && goalA <= 0x39) {
					goalA = (short) (goalA - 0x30);
				}
				goalB = (short)buf2[1];
				if (goalB >= 0x30 && goalB <= 0x39) {
					goalB = (short) (goalB - 0x30);
				}
				String aim = null;
				// Goals 1..16 bump a counter keyed Q01..Q16; for example byte 0x35 gives goal 5
				// and key "Q05". Goals above 9 can only come from raw, non-digit bytes.
				if (goalA > 0 && goalA < 17) {
					if (goalA < 10) {
						aim = new StringBuffer("Q0").append(goalA).toString();
					} else {
						aim = new StringBuffer("Q").append(goalA).toString();
					}
					LearningControl.mainFlw.getLocalSST().setQuestionCountUp(aim);
				}
				if (goalB > 0 && goalB < 17) {
					if (goalB < 10) {
						aim = new StringBuffer("Q0").append(goalB).toString();
					} else {
						aim = new StringBuffer("Q").append(goalB).toString();
					}
					LearningControl.mainFlw.getLocalSST().setQuestionCountUp(aim);
				}
				continue;
			}
			//
			// 解答方式
			//
			if (tag.equals("MD")){
				frFh.read(buf1);
				size -= buf1.length;
				answerMode = buf1[0];
				continue;
			}
			//
			// 解答処理方式
			//
			if (tag.equals("PS")){
				frFh.read(buf1);
				size -= buf1.length;
				answerProcessing = buf1[0];
				continue;
			}
			//
			// 同一アルゴリズム群
			//
			if (tag.equals("GP")) {
				frFh.read(buf2);
				size -= buf2.length;
				long s = Tool.size(buf2);
				// A zero length leaves sameOrder empty, so no group string is built.
				if (s > 0) {
					sameOrder = new byte[(int)s];
					frFh.read(sameOrder);
					size -= sameOrder.length;
				}
				continue;
			}
			//
			// 読み飛ばし
			//
			if ( tag.equals("NM")){
				frFh.read(buf1);
				size -= buf1.length;
				continue;
			}
			// Any other tag is taken to carry a two-byte length followed by that many bytes, which
			// are read and discarded.
			frFh.read(buf2);
			size -= buf2.length;
			long s = Tool.size(buf2);
			if (s > 0) {
				byte[] b = new byte[(int)s];
				frFh.read(b);
				size -= b.length;
				b = null;
			}
		}
		if (sameOrder.length > 0) {
			int i=0;
			int j=0;
			// 同一アルゴリズム群に自問題番号を昇順の位置へ挿入
			while (sameOrder.length > i) {
				if (no+1 < sameOrder[i]) {
					if (j == i) {
						sameOrderG = new StringBuffer(sameOrderG)
								.append(no+1).append(",").toString();
					}
					j=i+1;
				}else{
					j = i;	// 挿入位置更新
				}
				sameOrderG = new StringBuffer(sameOrderG)
						.append(sameOrder[i]).toString();
				if (sameOrder.length > i+1) {
					sameOrderG = new StringBuffer(sameOrderG).append(",").toString();
				}
				i++;
				j++;
			}
			if (i == j) {		// 自問題番号が未設定なら末尾に追加
				sameOrderG = new StringBuffer(sameOrderG)
						.append(",").append(no+1).toString();
			}
			sameOrder = null;
		}
		return;
	}
	//====================================================================
	public int judgment(String answer,int sikouSa){
		//
		// 採点判定
		//		引数	in:answer		解答文字列
		//				in:sikouSa		試行回数(0:初回)
		//
		boolean f = false;				// 採点結果
		// Ends as the index of the entry that decided the outcome and is reused after the loop for
		// category, score and the return value.
		int i;							// 大項ＮＯ
		int c=-1;						// カテゴリＮＯ
		int k,j;						// 汎用カウンタ
		int p,fs,fe;					// インデックス用
		String ans;						// 処理済み解答文字列
		String expect;					// 処理している解答期待文字列
		String wans;					// 処理している解答文字列
		String kans;					// 作業用(スペース編集後の解答)
		String m_jouken;				// 必須条件格納用
		String[] key;
		String[] skey;
		String sub;
		boolean mch=false;				// 必須条件真偽値

		// Full-width characters are converted before matching; a null result is treated as an
		// empty answer.
		ans = Tool.zenTohan(answer);		// 全角を半角に変換
		if (ans == null) ans = new String();
		//
		// 解答文中の選択肢数を区切り "," の数から取得
		//
		if(ans.length() > 0) {
			// Modes 2 and 8 count the choices as the number of "," separators plus one, e.g.
			// "a","b","c" gives 3; an empty answer leaves the previous count.
			if (answerMode == 2 || answerMode == 8) {
				i = 0;				// 選択肢数
				p = 0;				// インデックス
				while (true) {
					i++;
					if((p = ans.indexOf("\",\"",p)) < 0) break;
					p += 3;
				}
				answerChoicesNum = i;
			}else{
				answerChoicesNum = 1;
			}
		}
		//
		// 解答文字列と数値を登録
		//
		LearningControl.mainFlw.getLocalSST().setL(answer,0);
		try {
			// Any non-numeric or empty answer is recorded as 0.
			double d = Double.valueOf(ans).doubleValue();
			LearningControl.mainFlw.getLocalSST().setAnswer(d);
		} catch(NumberFormatException e){
			LearningControl.mainFlw.getLocalSST().setAnswer(0);
		}
		//
		// 大項ごとに照合
		//
		for (i=0; i< expectationNo; i++) {
			// The first entry with neither an expectation nor a free-format condition ends the
			// search.
			if (exp[i].expectation == null && exp[i].freeFormat == null) {
				break;			// 該当なしで打ち切り
			}
			//
			// "T" は時間切れ時のみ評価
			//
			if ( !LearningControl.timeOverf && exp[i].category == 'T' ) {
				continue;
			}
			//
			// 前項の条件を引き継ぐ項
			//
			if (exp[i].category == 'R' && i > 0) {
				// 解答期待を前項の値に変更(存在しない場合はnullを設定)
				if (exp[i-1].expectation != null) {
					// An 'R' entry takes over the previous entry's expectation and M(...)
					// condition in place of its own; the rewrite is stored back into exp[i], so it
					// persists into later calls.
					exp[i].expectation = exp[i-1].expectation;
				}else{
					exp[i].expectation = null;
				}
				// 前項のＭ必須条件を取得
				m_jouken = new String();
				if (exp[i-1].freeFormat != null) {
					if ((fs=exp[i-1].freeFormat.indexOf("M(")) >= 0) {
						fe = exp[i-1].freeFormat.indexOf(")",fs)+1;
						m_jouken =exp[i-1].freeFormat.substring(fs,fe);
					}
				}
				// 自項のＭ必須条件を削除
				if (exp[i].freeFormat != null) {
					sub = exp[i].freeFormat;
					if ((fs=sub.indexOf("M(")) >= 0) {
						fe = sub.indexOf(")",fs)+1;
						// Also drops the comma that followed the removed condition.
						if (fe < sub.length() && sub.charAt(fe) == ',')fe++;
						exp[i].freeFormat = new StringBuffer(sub.substring(0,fs))
											.append(sub.substring(fe)).toString();
					}
				}
				// 前項のＭ必須条件を先頭に付加
				if (m_jouken.length() > 0) {
					exp[i].freeFormat = new StringBuffer(m_jouken)
						.append(",").append(exp[i].freeFormat).toString();
				}
			}
			//
			// Ｍ必須条件評価
			//
			if (exp[i].freeFormat != null) {
				if ((fs=exp[i].freeFormat.indexOf("M(")) >= 0) {
					fe = exp[i].freeFormat.indexOf(")",fs)+1;
					sub = exp[i].freeFormat.substring(fs,fe);
					// The text from "M(" to the first ")" after it is evaluated, and a false
					// result skips this entry.
					mch = LearningControl.mainFlw.getLocalSST().setFreeWriteBMQ(sub);
					if (!mch) {		// 必須条件不一致なら次の項へ
						continue;
					}
					//
					// 解答期待がなければＭ必須条件一致で正解とする
					//
					if (exp[i].expectation == null) {
						// With no expectation, meeting the M condition alone makes the answer
						// correct.
						if (sikouSa == 0 && exp[i].category == 'C') {
							LearningControl.mainFlw
									.getLocalSST().firstCorrectAnswer(goalA, goalB);
						}
						f = true;
						break;
					}
				}
			}
			//
			// キーワード照合
			//
			if (exp[i].expectation != null) {
				// スペース編集後比較
				kans = spaceAssemble(ans,answerProcessing - 0x30);
				// Subtracting 0x30 turns an ASCII digit code into the spaceAssemble mode. Status
				// '1' swaps roles, so the expectation becomes the text searched and the answer
				// becomes the pattern.
				if (exp[i].status != '1') {
					expect= exp[i].expectation;
					wans = kans;
				}else{
					wans = exp[i].expectation;
					expect = kans;
				}
				// Type '1'..'4' selects contains, starts with, ends with or all keywords; anything
				// else needs an exact match.
				switch(exp[i].type) {
					// 含む
					case 0x31:
						if (wans.indexOf(expect) > -1){
							f = true;
						}
						break;
					// で始まる
					case 0x32:
						f = wans.startsWith(expect);
						break;
					// で終わる
					case 0x33:
						f = wans.endsWith(expect);
						break;
					// 複数キーワード
					case 0x34:
						// Each comma-separated token except an empty "" pair counts as a keyword,
						// using the first piece of the token split on quotes, and all must occur
						// in the answer. If every token is skipped, k == j == 0 and the answer
						// matches.
						key = Tool.divideCsvToken(expect,",");
						if(key != null){
							k = 0;		// 一致数
							j = 0;		// キーワード数
							for( int ikey=0;ikey<key.length;ikey++){
								if (key[ikey].compareTo("\"\"") == 0) {
									continue;
								}
								skey = Tool.divideToken(key[ikey],"\"");
								if(skey != null){
									j++;
									if (wans.indexOf(skey[0]) > -1) { k++; }
								}
							}
							if (k == j) {
								f = true;
							}
						}
						break;
					// 一致
					default:
						f = wans.equals(expect);
						break;
				}
				// Status '0' marks a negative condition, so the result of any comparison is
				// inverted.
				if (exp[i].status == '0') {
					// 否定条件は判定を反転
					if (f) { f = false; }
					else   { f = true;  }
				}
				// A match ends the search; a first-attempt match on a 'C' entry is also reported
				// as a first correct answer.
				if (f){
					// 初回正解
					if ((exp[i].category == 'C') && (sikouSa == 0)) {
						LearningControl.mainFlw.getLocalSST().firstCorrectAnswer(goalA, goalB);
					}
					break;
				}
			}else{
				//
				// 論外解答 "Z" で打ち切り
				//
				if (exp[i] .category == 'Z') break;
				//
				// 時間切れ時 "T" で打ち切り
				//
				if (LearningControl.timeOverf && exp[i].category == 'T') {
					break;
				}
			}
			//
			// ダブルクォートのみ回答
			//
			if (answerMode == 6) {
				// A lone double quote counts as an empty answer for the 'N' check below and for
				// the final wrong-answer category.
				if (ans.equals("\"")) ans = "";
			}
			//
			// 無解答時 "N" で打ち切り
			//
			if (exp[i].category == 'N') {
				// An 'N' entry stops the search when the answer is empty.
				if (ans.length() < 1) break;
			}
		}
		//
		// 得点とカテゴリー集計
		//
		if (f) {
			// "T" 以外はカテゴリーを設定
			if (exp[i].category != 'T') category = exp[i].category;
			// 試行回数分、後続の "R" 項へ進める
			if (i+1 < expectationNo) {
				p = i;
				// Advances i once for each 'R' entry among the next sikouSa entries, without
				// stopping at other categories; e.g. i=2, sikouSa=2, entry 3 'R' and entry 4 '5'
				// gives i=3.
				for (j=1;sikouSa >= j && p+j < expectationNo;j++){
				  	if (exp[p+j].category == 'R') {
				  		i++;
				  	}
				}
			}
			// Categories '1'..'9' count as 1..9, '0' as 10, and 'a'..'f' as 11..16; e.g. 'c' gives
			// 0x63 - 0x61 + 11 = 13.
			if ((category >= 0x30 && category <= 0x39) ||
					(category >= 0x61 && category <= 0x66)) {
				if (category >= 0x30 && category <= 0x39) {
					c = Integer.valueOf(String.valueOf(category)).intValue();
					if (c == 0) c = 10;
				} else {
					c = category - 0x61 + 11;
				}
				LearningControl.mainFlw.getLocalSST().countUpCategory(c);
			}else{
				if ('C' == category) {
				}
			}
		}
		// 採点スコア集計
		if (expectationNo > 0 && i < exp.length) {
			// Ａ条件評価
			if ( exp[i].freeFormat!= null) {
				// An A(...) condition in the entry's free-format text is passed whole to
				// freeFormatAandR.
				if ((fs=exp[i].freeFormat.indexOf("A(")) >= 0) {
					LearningControl.mainFlw
								.getLocalSST().freeFormatAandR(exp[i].freeFormat,true);
				}
			}
			// Recorded for whichever entry the loop stopped at, even for a wrong answer when it
			// broke early on 'Z', 'T' or 'N'. A loop that ran past the last entry leaves i ==
			// exp.length and records nothing.
			LearningControl.mainFlw.getLocalSST().setTotalScore(exp[i].score & 0xFF);
		}
		//
		// 不正解時の処理
		//
		if (!f) {
			// A non-empty wrong answer is categorised 'Z' and ends the first-attempt state, while
			// an empty one becomes 'N' and leaves first unchanged.
			if (ans.length() > 0) {
				category = 'Z';	// 論外カテゴリーとする
				first = false;
			}else{
				category = 'N';	// 文字未入力時は無解答カテゴリーとする
			}
			return 0;
		}
		first = false;
		// 1-based number of the deciding entry.
		return i+1;
	}
	//====================================================================
	public static String spaceAssemble(String s, int type) {
		// Mode 0 returns s unchanged, 1 removes every half- and full-width space, 2 collapses runs
		// of each kind to one, 3 trims then collapses, and any other mode trims both ends.
		StringTokenizer st = null;
		String text="";
		String yobi="";
		switch(type) {
			case 0:
				return s;
			case 1:
				// 半角スペース削除
				st = new StringTokenizer(s," ",false);
				// Without returned delimiters, runs of spaces yield no tokens, so joining the
				// tokens deletes them all.
				while(st.hasMoreTokens()) {
					text = new StringBuffer(text).append(st.nextToken()).toString();
				}
				s = text;
				text = "";
				// 全角スペース削除
				st = new StringTokenizer(s,"　",false);
				while(st.hasMoreTokens()) {
					text = new StringBuffer(text).append(st.nextToken()).toString();
				}
				return text;
			case 2:
				boolean isSpace =false;
				// Delimiters come back as tokens so the first space of each run can be kept. Half-
				// and full-width runs are collapsed in separate passes, so a run mixing both kinds
				// is not reduced to one space.
				st = new StringTokenizer(s," ",true);
				// 半角スペース重複削除
				while(st.hasMoreTokens()) {
					yobi = st.nextToken();
					if(yobi.equals(" ")) {
						if(!isSpace) {
							text = new StringBuffer(text).append(yobi).toString();
							isSpace = true;
						}
					}else{
						text = new StringBuffer(text).append(yobi).toString();
						isSpace = false;
					}
				}
				s = text;
				text = "";
				isSpace =false;
				st = new StringTokenizer(s,"　",true);
				// 全角スペース重複削除
				while(st.hasMoreTokens()) {
					yobi = st.nextToken();
					if(yobi.equals("　")) {
						if(!isSpace) {
							text = new StringBuffer(text).append(yobi).toString();
							isSpace = true;
						}
					}else{
						text = new StringBuffer(text).append(yobi).toString();
						isSpace = false;
					}
				}
				return text;
			case 3:
				// Mode 10 falls to the trim branch; e.g. "  a  b " becomes "a  b" and then "a b".
				s = spaceAssemble(s,10);
				s = spaceAssemble(s,2);
				return s;
			default:
				// 文頭文尾からスペース（半角・全角）を削除
				int count = s.length();
				// Trims U+0020 and U+3000 from both ends, returning s itself when nothing was
				// trimmed.
				int len = count;
				int init = 0;
				char[] val = s.toCharArray();
				while ((init < len) && (val[init] == 0x20 || val[init] == 0x3000)) init++;
			    while ((init < len) && (val[len - 1] == 0x20 ||val[len - 1] == 0x3000)) len--;
			    return (init > 0 || len < count) ? s.substring(init, len) : s;
		}
	}
	//====================================================================
} // end of QuestionControl class
