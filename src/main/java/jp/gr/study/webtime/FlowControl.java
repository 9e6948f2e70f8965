/*
 * Drives a course by reading a tab-separated flow file fetched from a URL and turning its numbered
 * lines into screen names, branch decisions, nested sub-flows and course jumps. Each instance
 * keeps an open reader on its file, and getStartDispPath scans forward for the line whose first
 * eight columns hold the right-aligned line number, so most callers rewind with reOpen before
 * scanning. Nested flows form a chain through subFlw, and navigation and history methods recurse
 * down it to the innermost flow, copying its sst back to the parent when it ends. The strings
 * "notfound.", "busy." and "finished." and null signal outcomes: "notfound." triggers one uncached
 * reopen and retry, and "busy." ends in errExitlog.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

//フロー構造管理
public class FlowControl {
	/**
	 * Static, so every constructor call, including the ones that create sub-flows, overwrites it
	 * for all instances; every flow, title and error URL is built by prefixing it.
	 */
	static String coursePath;					//コース名
	
	BufferedReader fh = null;					//ファイル・ハンドル
	/**
	 * Seeded from the parent's variables in the constructor, and copied back into the parent when
	 * this flow ends inside getNextFrame, getDesignationFrame or getDesignationRootFrame.
	 */
	SstVariable sst  = new SstVariable();		//中間データ＆動的配列
	BranchDecisionTreatment branch = null;		//分岐処理
	/**
	 * Number of the flow line last matched by getStartDispPath; "next frame" navigation scans for
	 * lineNo + 1.
	 */
	int lineNo = 0;								//実行行(ファイル・ハンドルの現在の行）
	/**
	 * While non-null, navigation, history and decision methods delegate to this child first, so
	 * the innermost flow of the chain is the one that advances.
	 */
	FlowControl subFlw = null;					//別のＦｌｗを実行中

	URL url;									//フローファイルのパス
	String flwname;						//フローファイルの名前
	/**
	 * Where this level continues once the child flow ends: "NULL", "End", "Ret:n", a "G" goto,
	 * "Fin" or a line number, interpreted by getNullOrNumberFrame and getFrameHistory.
	 */
	String branchFrame;			//分岐後のＦｌｗ指示画面（Ｇｏｔｏ対応）
	String flwcomment;			//フローのコメント	
	String dspComment;			//実際の分岐指示４周辺文字
	/**
	 * One-based row of the Decision case that matched, set by getDecisionParam and cleared at the
	 * start of each getStartDispPath; getFrameHistory appends it only when positive.
	 */
	int BranchLine = 0;							//分枝行（離散時以外はゼロ)
	/**
	 * When set, getStartDispPath takes frames from this question order instead of scanning
	 * numbered lines.
	 */
	UnintentionalOrderIndication order = null;	//不規則問題出題の場合の出題指示モード
	/**
	 * Paths relative to coursePath, filled by flwTitleChk from StartD and EndD lines; openingCall
	 * and endingCall null them, so each screen is handed out at most once per scan.
	 */
	String title = null;				//開始画面名
	String ending = null;				//終了時画面名

	/**
	 * Zero-based index of the Decision row chosen in getDecisionParam, also copied from the branch
	 * object in setBranch.
	 */
	int Route = -1;								//数学大問の選択ルート

	boolean title_use = false;					//Flwチェインで、fhクローズ時に開始画面をよばない。

	/**
	 * Result of the last openFlwObj; a negative value means the open or the title scan failed, and
	 * callers drop a child whose ErrNo is negative.
	 */
	int ErrNo = 0;								//弾いた-1の意味
	
	/**
	 * True only when the reader supports mark and the content length was positive; reOpen then
	 * rewinds with reset instead of fetching the file again.
	 */
	boolean markSupported = false;		//リセット可能
	int flwSize = 0;							//フローサイズ：ローカルでは正確でない。

	boolean lastmessage_flag = false;	//最終処理済

	//オブジェクトの生成＆ＨＴＭＬ取り込み
	public FlowControl(String cPath ,String fname, SstVariable oya) {

		// Opens the flow file, scanning its title lines with openFlwObj(false); openFlwObj is
		// called up to six times, then the error is logged. A thrown exception leaves ErrNo at -1
		// and skips the rest of setup.
		lineNo = 0;
		subFlw = null;
		branchFrame = null;

		coursePath = cPath;
		flwname = fname;
		String nam = coursePath + fname;

		ErrNo = 0;
		try {
			url = new URL(nam);
			for (int i = 0; (ErrNo = openFlwObj(false)) < 0;i++) {
				if (i > 4) {
					System.out.println("retry:reOpen()1:Err");
					LearningControl.userVm += ":reTryErr";
					this.errExitlog();
					break;
				}
				if (fh != null) fh.close();
				System.out.println("retry:Open():" + (i+1));
			}
		} catch (Exception e) {
			System.out.println("FlowControl()Exception: " + e + ":" + nam);
			LearningControl.userVm += ":OpenErr" + nam;
			ErrNo = -1;
			return ;
		}

		// The parent's variables are copied before rewinding, so the child starts with the
		// caller's state.
		if (oya != null) sst.allCopy(oya);

		try {
			// The title scan consumed lines up to End, so the reader is rewound to the top; a
			// failure here is ignored.
			reOpen();
		} catch (Exception e) {}

		// Makes the first scan for a line above zero return the start screen before any other
		// frame.
		title_use = true;
	}

	/**
	 * Opens a new connection with the given cache setting and wraps it in a 4096-character reader.
	 * With cache false it also runs flwTitleChk and returns its code, leaving the reader past the
	 * End line; with cache true it returns 0 without reading.
	 */
	public int openFlwObj(boolean cache) {
		try {
			URLConnection urlc = url.openConnection();
			urlc.setUseCaches(cache);
			fh = new BufferedReader(new InputStreamReader(urlc.getInputStream()),4096);
			markSupported = fh.markSupported();
			if (markSupported) {
				// The content length is used as the mark's read-ahead limit so reset can return to
				// the start; a length of 0 or -1 (unknown) turns rewinding by reset off.
				flwSize = urlc.getContentLength();
				if (flwSize > 0) {
					fh.mark(flwSize);
				} else markSupported = false;
			}
			if (cache == false) return flwTitleChk();
		} catch (Exception e) {
			System.out.println("reOpenObj()Exception: can't open;" + e);
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	//ＨＴＭＬの最初に戻る
	public void reOpen() throws IOException {
		// Rewinding by reset is tried first; on failure or with no mark the reader is closed (five
		// attempts, then IOException) and the file is fetched again.
		if (markSupported) {
			try {
				fh.reset();
				return ;
			} catch (Exception e) {
				System.out.println("reOpen()Exception: reset();" + e);
				LearningControl.userVm += ":resetErr";
				e.printStackTrace();
			}
		}

		if (fh != null) {
			for (int i = 0;i < 5;i++) {
				try {
					fh.close();
					fh = null;
					break;
				} catch (Exception e) {
					System.out.println("reOpen()Exception: Can't close;"+(i+1)+":" + e);
					e.printStackTrace();
					if (i == 4) throw new IOException("retry:reOpen():Err!!");
				}
			}
		}

		// The first reopen may use the cache; after any failure the reader it left is closed and
		// the cache is switched off, and after six failed attempts the error is logged and the
		// loop stops.
		boolean cache = true;
		int ok;
		for (int i = 0; (ok = openFlwObj(cache)) < 0;i++) {
			if (i > 4) {
				System.out.println("retry:reOpen()2:Err");
				LearningControl.userVm += ":reTry2Err";
				this.errExitlog();
				break;
			}
			if (fh != null) fh.close();
			System.out.println("retry:reOpen():" + (i+1));
			cache = false;
		}
		// A successful retry means openFlwObj(false) also ran flwTitleChk and left the reader
		// past the title lines, so reOpen runs again to rewind to the top.
		if (cache == false && ok >= 0) this.reOpen();
	}

	//ＨＴＭＬのクローズ
	public void close() {
		// Closes the child chain first; the child's ending screen, or null, becomes this flow's
		// title, so it is offered on the next start-screen check.
		try {
			if (subFlw != null) {
				title = subFlw.endingCall();
				subFlw.close();
				subFlw = null;
			}
			if (fh != null) {
				fh.close();
				fh = null;
			}
		} catch (Exception e) {
			System.out.println("close()Exception: " + e);			
		}
	}

	//フロー分岐
	public String jumpFlow(String fname, int line) {
		// Replaces the current file with fname, as a goto does, keeping sst; after six failed
		// opens it returns "notfound.".
		lineNo = 0;
		subFlw = null;
		branchFrame = null;

		flwname = fname;
		String nam = coursePath + fname;
		try {
			fh.close();
			fh = null;
			url = new URL(nam);
			for (int i = 0; openFlwObj(false) < 0;i++) {
				if (i > 4) {
					System.out.println("retry:jumpFlow():Err");
					throw new IOException(nam);
				}
				System.out.println("retry:jumpFlow():" + (i+1));
			}
			reOpen();
		} catch (Exception e) {
			System.out.println("FlowControl()Exception: " + e + ":" + nam);
			return "notfound.";
		}

		// The title scan read up to End, so the reader was rewound above; this scans for the
		// line-0 entry, which runs that line's start job and rewinds when it is found.
		getStartDispPath(0,0);		//開始画面チェック
		try {
			// Rewind, reread the title, comment and ending, rewind again, then scan for the
			// requested line with title_use set so a start screen is returned first.
			reOpen();
			flwTitleChk();
			title_use = true;
			reOpen();
		} catch (Exception e) {
			return "notfound.";
		}
		return getStartDispPath(line,0);
	}


	//コース分岐
	public String jumpCourse(String course_no, String bun) {
		// Returns "NULL" when there is no server connection. Before asking the server it stores
		// the resume point in reopeningInfo: built from the branch target when one is given,
		// otherwise the main flow's whole frame history.
		if (LearningControl.srvcon == null) return "NULL";
		
		if (bun != null) {
			LearningControl.reopeningInfo = getNullOrNumberHistory(bun);
		} else LearningControl.reopeningInfo = LearningControl.mainFlw.getFrameHistory(new String());

		// A server answer of "NULL" means no jump took place, and callers then continue with the
		// next flow line.
		course_no = LearningControl.srvcon.courseJump(course_no,LearningControl.mainFlw.sst);
		if (course_no.compareTo("NULL") == 0) return "NULL";
		return course_no;
	}

	//自分＆＆子フローのフレーム位置を取得
	public String getFrameHistory(String cause) {
		// Builds the comma-separated resume path: each level's flow name without ".flw", the line
		// to resume at in it, then the innermost flow's line and matched Decision row. Files whose
		// name lacks ".flw" return cause unchanged.
		int i = flwname.lastIndexOf(".flw");
		if (i < 0) return cause;

		String r = cause.concat(flwname.substring(0,i));

		if (subFlw != null) {				//再帰：現画面の取得は放置
			if (branchFrame != null) {
				if (branchFrame.equalsIgnoreCase("NULL")) {	//次の行
					// The fixed offsets below assume eight-character flow names. "End" drops the
					// last comma and name, so the resume point moves back to the caller's level.
					int ln = lineNo + 1;
					r = r.concat("," + ln);
				} else if (branchFrame.equalsIgnoreCase("End")) {	//呼び元へ戻る。
					r = r.substring(0,r.length() - 9);
				} else if (branchFrame.startsWith("Ret:")) {
					// For "Ret:n" with cause "f0000001,4," and name "f0000002", r is 19 characters
					// long; the comma search starting from index 9 finds index 8, so r becomes
					// "f0000001,n".
					r = r.substring(0,r.lastIndexOf(',', r.length() - 10));
					r = r.concat(","+branchFrame.substring(4));
				} else if (branchFrame.startsWith("G")
							&& branchFrame.startsWith(":",8)) {
					r = r.substring(0,r.length() - 8);	//別フローへ
					r = r.concat("f" + branchFrame.substring(1,8) + "," + branchFrame.substring(9));	//別フローへ
				} else if (branchFrame.startsWith("G")) {
					r = r.substring(0,r.length() - 8);	//別フローへ
					r = r.concat("f" + branchFrame.substring(1,8) + ",1");	//別フローへ
				} else if (branchFrame.equalsIgnoreCase("Fin")) {
				} else r = r.concat(",") + branchFrame;
			} else {	//次の行
				int ln = lineNo + 1;
				r = r.concat("," + ln);
			}
			return subFlw.getFrameHistory(r.concat(","));
		}

		if (LearningControl.mainFlw != this && lineNo == 0) {
			lineNo = 1;		//＠０でコールされたときを想定
		}
		r = r.concat("," + lineNo);
		if (BranchLine > 0) r = r.concat("," + BranchLine);
		return r;
	}

	/**
	 * Joins the ";" comments of this flow and each nested flow with "/", outermost first.
	 */
	public String getFlwNameHistory(String cause) {
		int i = flwname.lastIndexOf(".flw");
		if (i < 0) return cause;

		String r = cause.concat(flwcomment);
		if (subFlw != null) {				//再帰
			return subFlw.getFlwNameHistory(r.concat("/"));
		}
		return r;
	}

	//飛越先の指定から再開位置の履歴を作成
	public String getNullOrNumberHistory(String n) {

		// Works out the resume history as if target n were taken, without moving: lineNo and
		// BranchLine are saved, lineNo is bumped so history points past this line, and both are
		// restored before returning.
		int brl = BranchLine;
		BranchLine = 0;
		int linebak = lineNo;
		lineNo++;	//次のフレームから取得

		String rt = LearningControl.mainFlw.getFrameHistory("");

		if (n.equals("End")) {
			// ",f" marks where a nested level starts; with no nested level, End and Ret mark the
			// course finished instead.
			int i = rt.lastIndexOf(",f");
			if (i < 0) LearningControl.sst.setFinishedFlg();
			else rt = rt.substring(0,i - 1);
		} else if (n.startsWith("Ret")) {
			int i = rt.lastIndexOf(",f");
			if (i < 0) LearningControl.sst.setFinishedFlg();
			else {
				rt = rt.substring(0,i - 1);

				String[] k = Tool.divideToken(n,":");
				int no = 0;
				if (k.length == 2) {
					try {
						no = Integer.valueOf(k[1]).intValue();
					} catch (Exception e) {}
				}
				if (no > 0) {
					// A positive number after "Ret:" replaces everything after the last comma,
					// which is the line to resume at.
					int j = rt.lastIndexOf(",");
					if (j > 0) rt = rt.substring(0,j + 1) + no;
				}
			}
		} else if (n.equals("Fin")) {
			LearningControl.sst.setFinishedFlg();
		} else if (n.startsWith("G")) {
			String[] k = Tool.divideToken(n,":");
			int no = 1;
			if (k.length == 2) {
				try {
					no = Integer.valueOf(k[1]).intValue();
				} catch (Exception e) {}
			}
			int i = rt.lastIndexOf(",f");
			// "Gxxxxxxx:n" becomes "fxxxxxxx,n" (n defaults to 1) and replaces the innermost
			// level, or the whole history when nothing is nested.
			String ge = "f" + k[0].substring(1) + "," + no;
			if (i < 0) rt = ge;
			else rt = rt.substring(0,i) + ge;
		} else {
			int no = lineNo;
			int i = rt.lastIndexOf(",f");				
			try {
				no = Integer.valueOf(n).intValue() ;
				if (i < 0) {
					// For a numeric target, offset 9 skips the top flow's name and comma, and i +
					// 10 skips ",f", seven characters and a comma, so the line number is replaced.
					// getLineMParam rewinds this flow's reader as a side effect.
					i = 9;
					if (this.getLineMParam(no) == null) LearningControl.sst.setFinishedFlg();
				} else i += 10;
				rt = rt.substring(0, i) + n;
			} catch (Exception er) {
				// A non-numeric target such as "NULL" finishes the course only when the next line
				// is missing and nothing is nested. The look-ahead moves the reader, so it is put
				// back after this line, where the scan for the next frame starts.
				if (this.getLineMParam(lineNo) == null) {
					if (rt.lastIndexOf(",f") < 0) {
						LearningControl.sst.setFinishedFlg();
					}
				}
				this.getLineMParam(linebak);
			}
		}
		lineNo = linebak;
		BranchLine = brl;
		return rt;
	}

	//飛越先の通常フレームを返す。分岐も実行
	public String getNullOrNumberFrame(String n) {
		// Moves to target n and returns the frame to show. "End" and a bare "Ret" scan to 9999999,
		// which matches no line, so reading runs on to the End line.
		String rt;
		branchFrame = null;
		if (n.equals("End")) {
			rt = getStartDispPath(9999999,0);	//終了行まで読み進める
		} else if (n.startsWith("Ret")) {		//Ｒｅｔｕｒｎ：A：分岐
			String[] k = Tool.divideToken(n,":");
			int jp = 9999999;
			if (k.length == 2) {
				try {
					jp = Integer.valueOf(k[1]).intValue();
				} catch (Exception e) {}
			}
			// "Ret:n" closes the innermost flow and resumes its caller at line n; the depth comes
			// from the main flow's chain.
			if (jp != 9999999) {
				int sub = LearningControl.mainFlw.getLocalFlowNo(0);
				rt = LearningControl.mainFlw.getDesignationRootFrame(jp,sub,0);
			} else {
				rt = getStartDispPath(jp,0);
			}
		} else if (n.startsWith("G")) {		//Ｇｏｔｏ:A：分岐：停止位置指定:B
			String[] k = Tool.divideToken(n,":");
			int jp = 1;
			if (k.length == 2) {
				try {
					jp = Integer.valueOf(k[1]).intValue();
				} catch (Exception e) {}
			}
			rt = jumpFlow("f" + k[0].substring(1) + ".flw",jp); 
		} else if (n.equals("Fin")) {
			rt = "finished.";
		} else if (n.startsWith("C")) {		//コースリンク：
			int idx = n.indexOf(":");
			// A course link is an eight-character id like "C0000012", optionally followed by
			// ":line"; any other "C" form just advances to the next line.
			if ((n.length() == 8 && idx == -1)
				|| ( n.length() > 8 && idx == 8)) {	//Ｃｏｕｒｓｅリンク：B
				if (idx == 8) {
					BranchLine = 0;
					// lineNo is set before jumpCourse so the history it records points at the
					// given line.
					lineNo = Integer.parseInt(n.substring(9));
				}
				rt = jumpCourse(n.substring(0,8),null);
				if (rt.equals("NULL")) rt = getStartDispPath(lineNo + 1,0);	//次フレームへ
				else if (idx == 8) lineNo = Integer.parseInt(n.substring(9));
			} else {
				rt = getStartDispPath(lineNo + 1,0);	//次フレームへ
			}
		} else if (n.equals("NULL")) {
			rt = getStartDispPath(lineNo + 1, 0);
			if (rt != null && rt.equals("notfound.")) {
				// A "notfound." result reopens the file uncached and retries once; a second
				// failure becomes "busy.".
				ErrNo = this.openFlwObj(false);
				if (ErrNo < 0) rt = "busy.";
				else {
					rt = getStartDispPath(lineNo + 1,0);
					if (rt != null && rt.equals("notfound.")) rt = "busy.";
				}
			}
		} else {				//数値
			// A non-numeric target reaching here throws NumberFormatException out of this method,
			// because the parse is outside the try.
			int jp = Integer.valueOf(n).intValue();
			try {
				reOpen();
				rt = getStartDispPath(jp,0);
				if (rt != null && rt.equals("notfound.")) {	//やりなおし
					ErrNo = this.openFlwObj(false);
					if (ErrNo < 0) rt = "busy.";
					else {
						rt = getStartDispPath(jp,0);
						if (rt != null && rt.equals("notfound.")) rt = "busy.";
					}
				}
			} catch (Exception e) {
				rt = "busy.";
			}
		}
		if (rt != null && rt.equals("busy.")) {
			LearningControl.userVm += ":NullOrNumber" + n;
			this.errExitlog();
		}
		return rt;
	}

	//分岐文字列をプレスして、分岐の指定文字列を返す
	public String setBranch(String buf, int j) throws IOException {
		// Parses the Branch line; a decision result of 0 means no branch applies and null is
		// returned. For j above 1, trace mode returns the stored scene j - 2 without running
		// anything.
		branch = new BranchDecisionTreatment(this,buf);
		if (branch.getBranchDecision() == 0) return null;

		if (j > 1) {
			return branch.indicationScene[j - 2];
		}
					//描画可能にするための判定処理
		if (branch.freePrg != null) this.exInOutjob(branch.freePrg);	//フリー記入処理
		String rt = branch.setMatchingSelectFrame();
		Route = branch.Route;
		// A result without a comma is either a 'd' screen, returned as is, or a jump target. A
		// comma-separated result is dispatched on its first token: f starts a sub-flow, c jumps
		// course, d gives screen, return target and comment, anything else takes the second token
		// as the target.
		if (rt.indexOf(",") < 0) {
			if (rt.startsWith("d")) {
			} else {
				rt = getNullOrNumberFrame(rt);
			}
		} else {
			String[] k = Tool.divideToken(rt,",");
			String k0 = k[0].toLowerCase();
			if (k0.startsWith("f")) {
				if (k.length > 1) {
					branchFrame = k[1];
				}

				String fname = k0;
				// The second token of an f result was stored as branchFrame, so when the child has
				// nothing to show (null) this level continues there.
				subFlw = new FlowControl(coursePath,fname + ".flw",sst);
				if (subFlw.ErrNo < 0) {
					subFlw = null;
					return "busy.";
				}
				subFlw.getStartDispPath(0,0);		//開始画面チェック
				rt = subFlw.getStartDispPath(1,0);
				if (rt == null) {
					subFlw = null;
					rt = getNullOrNumberFrame(branchFrame);	//返し先へ
				}
				else if (rt.equals("notfound.")) {
					subFlw.ErrNo = subFlw.openFlwObj(false);
					if (subFlw.ErrNo < 0) rt ="busy.";
					else {
						rt = subFlw.getStartDispPath(1,0);
						if (rt != null && rt.equals("notfound.")) rt ="busy.";
					}
				}
			} else if (k0.startsWith("c")) {
				// BranchLine is cleared so the history stored by jumpCourse has no Decision row,
				// and restored when no jump happens.
				int bb = BranchLine;
				BranchLine = 0;
				rt = jumpCourse(k0.toUpperCase(),k[1]);
				if (rt.equals("NULL")) {
					BranchLine = bb;
					rt = getNullOrNumberFrame(k[1]);
				}
			} else if (k0.startsWith("d")) {
				if (k.length > 1) {
					rt = k0;
					branchFrame = k[1];
					if (k.length > 2) dspComment = k[2];
				}
			} else {
				rt = getNullOrNumberFrame(k[1]);
				if (k.length > 2) dspComment = k[2];
			}
		}
		return rt;
	}

	//出題管理
	public void exInOutjob(String com) {
		// Walks the space-stripped job text, applying M(...), A(...) and R(...) items to sst.
		// Setting fs to the closing parenthesis plus one and then the loop's fs++ steps over the
		// comma that follows.
		String tmp = ProblemUtilFreeWriter.csvRemoveSpace(com);
		for (int fs = 0;tmp.length() > fs;fs++) {
			if (tmp.startsWith("M(",fs)) {	//メッセージ
				int fe = tmp.indexOf(")",fs) + 1;
				String sub = tmp.substring(fs,fe);
				fs = fe;

				// An A or R item right after an M is applied only when the message setter returns
				// true; otherwise it is skipped.
				if (sst.setFreeWriteBMQ(sub)) {
					if (tmp.startsWith(",A(",fs)) {
						fs++;
						fe = tmp.indexOf(")",fs) + 1;
						sub = tmp.substring(fs,fe);
						sst.setFreeWriteA(sub);
						fs = fe;
					} else if (tmp.startsWith(",R(",fs)) {
						fs++;
						fe = tmp.indexOf(")",fs) + 1;
						sub = tmp.substring(fs,fe);
						sst.setFreeWriteR(sub);
						fs = fe;
					}
				}
				if (tmp.startsWith(",A(",fs)) {
					fs++;
					fe = tmp.indexOf(")",fs) + 1;
					fs = fe;
				} else if (tmp.startsWith(",R(",fs)) {
					fs++;
					fe = tmp.indexOf(")",fs) + 1;
					fs = fe;
				}
			} else if (tmp.startsWith("A(",fs)) {
				int fe = tmp.indexOf(")",fs) + 1;
				String sub = tmp.substring(fs,fe);
				sst.setFreeWriteA(sub);
				fs = fe;
			} else if (tmp.startsWith("R(",fs)) {
				int fe = tmp.indexOf(")",fs) + 1;
				String sub = tmp.substring(fs,fe);
				sst.setFreeWriteR(sub);
				fs = fe;
			} else continue;
		}
	}

	//Flowファイルのコラム番号を生成
	public String flwLineNoSearchString(int line) {
		// Builds the prefix that starts a numbered line: the number right-aligned in eight
		// columns, then a tab. For 42 the loop stops with i = 2, giving six spaces, "42" and a
		// tab; 9999999 has seven digits and gets one space.
		String mh = "        ";
		int i = 1;
		int j = i * 10;
		while (line / j != 0) {		//行番号の桁数を数える
			j *= 10;
			i++;
		}
		mh = mh.substring(0,8 - i) + line + "\t";
		return mh;
	}

	//Flwファイルのコラム番号から画面の名前を取り出す
	public String getStartDispPath(int line, int j) {
		// Scans forward from the current position, so callers rewind first when the target may lie
		// earlier. j = 0 executes the line; a positive j is trace mode, which returns names or raw
		// lines without starting flows.
		String rt = null;
		if (fh == null) return rt;

		BranchLine = 0;		//分岐行をリセット
		if (order != null && line == 0 && j == 0) {		//出題ファイルがあり、最初に飛ばす！
			if (order.startjob != null) this.exInOutjob(order.startjob);
			lineNo = 1;
			return order.getNextFrame();
		} else if (order != null && line > 0 && j == 0) {
			if (title != null && title_use == true) {		//開始画面を先に表示
				String em = title.substring(0,8);
				if (this.openingCall() != null) {
					try {
						reOpen();
					} catch (Exception e) {}
					return em;
				}
			}

			if (line > 1) order.setQuestionFinished();		//続きからの始まり。
			rt = order.getNextFrame();
			lineNo = line;

			// Questions used up: run the end job, reset random state, leave random mode, close the
			// file and return the ending screen's first eight characters or null.
			if (rt == null) {	//終りに到達。ファイクローズ情報
				if (order.endjob != null) this.exInOutjob(order.endjob);
				LearningControl.mainFlw.sst.reSetRandomByte();
				order.reSetQuestionFinished();
				order = null;
				lineNo = 0;
				try {
					fh.close();
					fh = null;
				} catch (IOException e) {
					System.out.println("IOException: " + e);
				}
				if (ending != null) {
					String em = ending.substring(0,8);
					if (this.endingCall() != null) {
						return em;
					}
				}
				return rt;
			}
			return rt;
		}

		String mh = flwLineNoSearchString(line);
		rt = null;
		try {
for (;;) {
	String buf = fh.readLine();
	try {
		if (buf == null) return null;
		String[] com = Tool.divideToken(buf,"\t");
		// A "random" line switches to question mode for any target above 0. The optional count in
		// the second column is used only when it lies between 0 and the number of questions.
		if (com[0].equals("random") && line > 0) {		//ランダム出題
			lineNo = 1;
			order = new UnintentionalOrderIndication(null,0);	//不規則模書問題生成）
			order.setQuestionScreen(fh);
			if (com.length > 1 && com[1] != null) {
				try {
					int max = Integer.valueOf(com[1]).intValue();
					if (max <= order.unIndicationNum && max >= 0) order.examinationQuestionNum = max;
				} catch (Exception e) {}
			}
			reOpen();

			if (line > 1) {			//選択中の不規則模書問題生成
				lineNo = line;
				order.examinationQuestionNum -= (line - 1);
			}
			rt = order.getNextFrame();
			if (rt == null) {	//終りに到達。ファイクローズ情報
				if (order.endjob != null) this.exInOutjob(order.endjob);
				lineNo = 0;
				LearningControl.mainFlw.sst.reSetRandomByte();
				order.reSetQuestionFinished();
				order = null;
				fh.close();
				fh = null;
				if (ending != null) {
					String em = ending.substring(0,8);
					if (this.endingCall() != null) {
						return em;
					}
				}
				return null;
			}
			return rt;
		}
		if (com.length > 1) {
			// For a target other than the start marker, the start screen is returned once first.
			// For "f0000001.flw" the title is "t0000001/text.html" and the returned name is
			// "t0000001".
			if (j <= 0
					&& (line == 0 && j == 0) == false && title != null && title_use == true) {	//ファイル先頭でない
				String em = title.substring(0,8);
				if (this.openingCall() != null) {
					reOpen();
					return em;
				}
			}
			// Reaching End or EndD closes the reader. Trace mode returns "damy". Otherwise the
			// third column's job runs and the ending screen is offered.
			if (com[1].equals("End") || com[1].equals("EndD")) {		//最終行へ、ファイルクローズ
				fh.close();
				fh = null;
				if (j > 0) return "damy";			//存在しない位置の残骸ひっかけ

				if (com.length > 2) this.exInOutjob(com[2]);
				if (ending != null) {
					String em = ending.substring(0,8);
					if (this.endingCall() != null) {
						return em;
					}
				}
				lineNo = 0;
				fh = null;
				// If the End line was not the target, "notfound." is returned, except for 9999999,
				// which means "read to the end".
				if (buf.startsWith(mh) == false) {
					if (line != 9999999) return "notfound.";
					return null;
				}
				return null;
			}
		}
		if (buf.startsWith(mh)) {		//指定行を発見
			if (line == 0) {			//最初の項目
				if (com.length > 2 && j == 0) exInOutjob(com[2]);
				reOpen();
				return null;
			}
			char[] b = new char[8];
			lineNo = line;
			// A Branch line is dispatched to setBranch; a comma-separated result yields screen,
			// return target and optional comment, and a null result moves on to the next frame.
			if (buf.startsWith("Branch",9)) {			//離散時
				if (j > 0) return buf;

				try {
					rt = setBranch(buf,j);
				} catch (Exception e) {
					rt = "busy.";
				}
				if (rt != null && rt.equals("busy.")) return rt;

				if (rt != null) {
					String[] bb = Tool.divideToken(rt,",");
					if (bb.length > 1) {
						branchFrame = bb[1];
						if (bb.length > 2) dspComment = bb[2];
						return bb[0];
					}
				} else rt = getNextFrame();
				return rt;
			} else branch = null;		//離散時ではない
				
			String[] bb = Tool.divideToken(buf," \t");
			bb[1].getChars(0,2,b,0);

			// A screen name starting with f opens a sub-flow. When the child has nothing to show
			// (null), scanning continues in this file at the next line number.
			if (b[0] == 'f' || b[0] == 'F') {		//ローカルフローにとぶ
				if (j > 0) return bb[1];	//飛越指示
				String fname = bb[1];
				subFlw = new FlowControl(coursePath,fname.concat(".flw"),sst);
					if (subFlw.ErrNo < 0) {
						subFlw = null;
						return "busy.";
					}
						subFlw.getStartDispPath(0,0);		//開始画面チェック
						rt = subFlw.getStartDispPath(1,0);
						if (rt != null && rt.equals("notfound.")) {
							subFlw.ErrNo = subFlw.openFlwObj(false);
							if (subFlw.ErrNo < 0) rt ="busy.";
							else {
								rt = subFlw.getStartDispPath(1,0);
								if (rt != null && rt.equals("notfound.")) rt ="busy.";
							}
						}
					if (rt == null) {
						subFlw = null;
						line++;
						lineNo = line;
						mh = flwLineNoSearchString(line);	
						continue;
					} else if (rt.equals("busy.")) return rt;
					break;
			} else if (b[0] == 'c' || b[0] == 'C') {		//コースへとぶ
				BranchLine = 0;
				rt = jumpCourse(com[1].toUpperCase(),null);
				if (rt.equals("NULL")) {
					line++;
					lineNo = line;
					mh = flwLineNoSearchString(line);	
					continue;
				}
			} else if (j == 1 && b[0] != 'B' && b[1] != 'r' && b[2] != 'a' && b[3] != 'n' && b[4] != 'c' && b[5] != 'h') {		//トレース出力
				rt = bb[1];
				dspComment = com[2];
			} else if (j > 0) {		//トレース出力
				String bf = null;
				for (int l = 0;l < j;l++) bf = fh.readLine();
				if (bf == null) return null;

				String[] k = Tool.divideToken(bf,"\t ");

				if (j == 1 && k[0].equals("Decision")) {		//Trace解析
					rt = bb[1];
					if (bb.length > 2) dspComment = bb[2];
					return rt;
				} else if (k.length > 4) {		//分岐
					rt = k[2];
					dspComment = k[3];
					branchFrame = k[4];
				} else {
					if (k[2].equals("NULL")) rt = k[3];
					else rt = "NULL";
				}
				return rt;
			} else {
				if (com.length > 2) dspComment = com[2];
				rt = bb[1];
				// Only eight-character names starting with 'd', or nine-character ones ending in
				// 'T', are accepted as screens; anything else is "busy.".
				if (rt.startsWith("d") && rt.length() == 9 && rt.endsWith("T")) {
				} else if (rt == null || !rt.startsWith("d") || rt.length() != 8) {
					rt = "busy.";
				}
			}
			break;
		}
	} catch (NullPointerException e) {
		// A NullPointerException, as from missing columns or the null line at end of stream,
		// closes the reader and returns "notfound." so callers reopen and retry.
		fh.close();
		fh = null;
		System.out.println("flw:getStartDispPath-NullPointerException: " + e);
		e.printStackTrace();
		return "notfound.";
	}
}

		} catch (IOException e) {
			fh = null;
			LearningControl.userVm += ":IOException";
			e.printStackTrace();
			return "busy.";
		} catch (Exception e) {
			return null;
		}
		return rt;
	}

	//離散条件に合った配列を返す。
	public String[] getDecisionParam(String ans_c,int cnt) throws IOException {
		// Reads the Decision block that follows the current line, in the innermost flow: a
		// "Decision <count>" header, then count rows. A missing header rewinds and returns null; a
		// bad count or short block returns a one-element array of null.
		if (subFlw != null) {
			return subFlw.getDecisionParam(ans_c,cnt);
		}
		String buf = fh.readLine();
						//Ｄｅｃｉｓｉｏｎ（＠○）タイトル
		String[] bk = Tool.divideToken(buf,"\t ");
		if (bk[0].startsWith("Decision") == false) {
			reOpen();
			return null;
		}

		int max = 0;
		try {
			max = Integer.valueOf(bk[1]).intValue();
		} catch (Exception e) {
			return new String[1];	//離散処理を実行しない
		}

		String[] cc = null;
		String[] oth = null;
		String[] k = null;
		String sub;
		int ml = 0;
		for (int i = 0;max > i;i++) {
			String buf1 = fh.readLine();
							//分岐内容
			if (buf1 == null) return new String[1];	//離散処理を実行しない
							k = Tool.divideToken(buf1,"\t");

			// "Other" or "Z" rows are the fallback, kept only if they come before any match.
			if (k[0].equalsIgnoreCase("Other") || k[0].equals("Z")) {
							if (cc == null) {
								oth = k;
								ml = i;		//その他の行
							}
			} else {
							// R rows are skipped when cnt is 0, and otherwise win immediately on a
							// match; a bare "R" matches category "C".
							if (k[0].startsWith("R")) {
								if (cnt == 0) continue;
								if (k[0].length() > 1) sub = k[0].substring(1);
								else sub = "C";
							} else sub = k[0];

							if (sst.categoryMatch(sub,ans_c)) {
								if (k[0].startsWith("R") && cnt != 0) {
									BranchLine = i + 1;
									return divergenceConfirmation(k);
								}
								if (cc == null) {
									cc = k;
									ml = i;
								}
							}
			}
		}
		// Example: rows A, Other and B with only B matching give BranchLine 3 and Route 2.
		if (cc != null) {
			BranchLine = ml + 1;
			Route = ml;
			return divergenceConfirmation(cc);
		}
		if (oth != null) {
			BranchLine = ml + 1;
			Route = ml;
			return divergenceConfirmation(oth);
		}
		return new String[1];
	}

	/**
	 * Resolves the third column of a chosen Decision row. An f name starts a sub-flow; if it has
	 * nothing to show, the fifth column (lowercased unless it starts with NULL) or "NULL" becomes
	 * the target.
	 */
	public String[] divergenceConfirmation(String[] k) {
		int j = 2;			//画面名
		String kj = k[j].toLowerCase();
		if (kj.startsWith("f")) {
			subFlw = new FlowControl(coursePath,kj + ".flw",sst);
				if (subFlw.ErrNo < 0) {
					subFlw = null;
					k[j] = "busy.";
					return k;
				}
				subFlw.getStartDispPath(0,0);		//開始画面チェック
				String rt = subFlw.getStartDispPath(1,0);
				if (rt != null && rt.equals("notfound.")) {
					subFlw.ErrNo = subFlw.openFlwObj(false);
					if (subFlw.ErrNo < 0) rt ="busy.";
					else {
						rt = subFlw.getStartDispPath(1,0);
						if (rt != null && rt.equals("notfound.")) rt ="busy.";
					}
				}
			if (rt == null) {
				subFlw = null;
				if (k.length > 4) {
					if (k[4].startsWith("NULL") == false) rt = k[4].toLowerCase();
					else rt = k[4];
				} else rt = "NULL";	//続行指定
			}
			k[j] = rt;
		} else if (kj.startsWith("d") == false
			&& k[j].startsWith("NULL") == false) {
							//Ｆｌｗでは飛び先がインデックス表示の場合があるので、戻す必要がある。
			try {
				// A target that is not a 'd' screen or NULL may be a line index, which is scanned
				// from the top, so the reader is rewound.
				reOpen();
			} catch (Exception e) {
				System.out.println("前の行の画面パスを返す");
			}
		}

		return k;
	}

	//前の画面がどこかを返す。
	public String getBackFrame() {
		// Rewinds and returns the screen of the previous line. With a pending return target on a
		// line that was not a Branch, it stays on lineNo and clears the target.
		try {
			reOpen();
		} catch (Exception e) {
			return "notfound.";
		}
		int no = lineNo - 1;
		if (branchFrame != null) {
			if (branch == null) no++;
			branchFrame = null;
		}
		return getStartDispPath(no,0);
	}

	//フレームの指定
	public String getNextFrame() {
		// Advances the innermost flow first. When the child returns null, its variables are copied
		// back and it is dropped; this level then continues at branchFrame or at lineNo + 1, with
		// one uncached retry on "notfound.".
		String rt = null;
		//呼び出し元となっている内容（＠０からの網羅)
		if (subFlw != null) {		//新たなＨＴＭＬが生成されないときnullが返ってくるのに注意！
			rt = subFlw.getNextFrame();
			if (rt == null) {
				if (subFlw != null) sst.allCopy(subFlw.sst);
				subFlw = null;
			} else if (rt.equals("finished.")) {
				if (subFlw != null) sst.allCopy(subFlw.sst);
				subFlw = null;
			}
		}
		if (rt == null) {
					//戻り先をいれる。
				if (branchFrame != null) {
					rt = getNullOrNumberFrame(branchFrame);
				} else {
					rt = getStartDispPath(lineNo + 1,0);
						if (rt != null && rt.equals("notfound.")) {
							ErrNo = openFlwObj(false);
							if (ErrNo < 0) rt = "busy.";
							else {
								rt = getStartDispPath(lineNo + 1,0);
								if (rt != null && rt.equals("notfound.")) rt = "busy.";
							}
						}
				}
		}

		if (rt != null) {
			// "finished." from the main flow is turned into a scan to the end, which returns the
			// ending screen or null.
			if (this == LearningControl.mainFlw && rt.equals("finished.")) {
				rt = getStartDispPath(9999999,0);	//終りになってる
			}
		}
		return rt;
	}

	//このオブジェクトの画面名を作成する。
	public String getDesignationFrame(int i) {
		// Like getNextFrame, but asks the innermost flow for line i; when the child yields
		// nothing, this level continues at its return target or next line.
		String rt;
		if (subFlw != null) {		//新たなＨＴＭＬが生成されないときnullが返ってくるのに注意！
			rt = subFlw.getDesignationFrame(i);			//Nullはないはずだが
			if (rt != null && rt.equals("notfound.")) {
				subFlw.ErrNo = subFlw.openFlwObj(false);
				if (subFlw.ErrNo < 0) rt = "busy.";
				else {
					rt = subFlw.getStartDispPath(i,0);
					if (rt != null && rt.equals("notfound.")) rt = "busy.";
				}
			}
			if (rt == null) {
								sst.allCopy(subFlw.sst);
								subFlw = null;
					//戻り先をいれる。
				if (branchFrame != null) {
					rt = getNullOrNumberFrame(branchFrame);
				} else {
					rt = getStartDispPath(lineNo + 1,0);
					if (rt != null && rt.equals("notfound.")) {
						ErrNo = this.openFlwObj(false);
						if (ErrNo < 0) rt = "busy.";
						else {
							rt = getStartDispPath(lineNo + 1,0);
							if (rt != null && rt.equals("notfound.")) rt = "busy.";
						}
					}
				}
			}
		} else {
			rt = getStartDispPath(i,0);
			if (rt != null && rt.equals("notfound.")) {
				ErrNo = this.openFlwObj(false);
				if (ErrNo < 0) rt = "busy.";
				else {
					rt = getStartDispPath(i,0);
					if (rt != null && rt.equals("notfound.")) rt = "busy.";
				}
			}
		}
		return rt;
	}

	//Ｒｅｔｕｒｎ：Ａ：？の飛越操作
	public String getDesignationRootFrame(int i,int sub, int c) {
		// Walks down the chain counting depth in c; at depth sub it closes that child, copies its
		// variables back, rewinds this flow and scans line i. With main, A and B nested, sub is 2,
		// so A closes B and resumes at line i.
		String rt;
		if (subFlw != null) {
			if (++c == sub) {
				sst.allCopy(subFlw.sst);
				if (subFlw.fh != null) {		//あえて、クローズして打ち切る！！
					try {
						subFlw.fh.close();
						subFlw.fh = null;
						subFlw = null;
					} catch(Exception e) {e.printStackTrace();}
				}
				try {
					reOpen();
				} catch (Exception e) {
					e.printStackTrace();
					return "notfound.";
				}
				rt = getStartDispPath(i,0);
			} else rt = subFlw.getDesignationRootFrame(i,sub,c);
		} else {
			try {
				reOpen();
			} catch (Exception e) {
				return "notfound.";
			}
			rt = getStartDispPath(i,0);
		}

		return rt;
	}

	/**
	 * Returns the number of nested flows below this one, added to i.
	 */
	public int getLocalFlowNo(int i) {
		if (subFlw != null) {
			i++;
			return subFlw.getLocalFlowNo(i);
		}
		return i;
	}

	/**
	 * Unlinks every nested flow from the bottom up without calling close on them.
	 */
	public void resetLocalFlow() {
		if (subFlw != null) {
			subFlw.resetLocalFlow();
			subFlw = null;
		}
	}

	/**
	 * Returns the innermost flow of the chain, or this one when nothing is nested.
	 */
	public FlowControl getLocalFlow() {
		if (subFlw != null) return subFlw.getLocalFlow();
		return this;
	}

	public SstVariable getLocalSST() {
		if (subFlw != null) return subFlw.getLocalSST();
		return sst;
	}

	public String getStartFramePath(String name) {
		try {
			URL url = new URL(name);
			URLConnection urlc = url.openConnection();		//Ｆｌｗ全体を網羅する
			BufferedReader d = new BufferedReader(new InputStreamReader(urlc.getInputStream()),2048);

			while (true) {
				String buf = d.readLine();
				try {
					String[] k = Tool.divideToken(buf,"\t =");
					if (k[0].equalsIgnoreCase("MAIN")) {
						d.close();
						String flow = k[1];

						String p = name.substring(0,name.lastIndexOf("/"));
						return flowFound(p,flow,1);
					}
				} catch (NullPointerException e) {
					// After the reader is closed here, the next readLine throws an IOException,
					// which ends the loop with null through the outer catch.
					d.close();
					System.out.println("NullPointerException: " + e);		
				}
			}
		} catch (Exception e) {
			System.out.println("getStartFramePath()Exception: " + e);
		}
		return null;
	}

	/**
	 * Starts flow as this object's child at line, in normal mode.
	 */
	public String flowFound(String path,String flow,int line) {
		return flowFound(path,flow,line,0);
	}

	public String flowFound(String path,String flow,int line,int beam) {
		// The child's constructor sets the static coursePath to path for all instances.
		subFlw = new FlowControl(path,flow,sst);
		if (subFlw.ErrNo < 0) {
			subFlw = null;
			return "busy.";
		}
		if (line > 1 && beam != 0) subFlw.title = null;
		String rt = subFlw.getStartDispPath(line,beam);
		if (rt == null) return null;
		if (rt.equals("notfound.")) {
			subFlw.ErrNo = subFlw.openFlwObj(false);
			if (subFlw.ErrNo < 0) rt = "busy.";
			else {
				rt = subFlw.getStartDispPath(line,beam);
				if (rt != null && rt.equals("notfound.")) rt = "busy.";
			}
		}
		return rt;
	}

	//オープン画面取得：外部から参照する
	public String openingCall() {
		// Returns the start screen's full path once and clears title, labelling the display as the
		// opening screen.
		if (title != null) {
			String name = coursePath + title;
			title = null;
			if (name != null) {
				dspComment = "開始画面";
				return name;
			}
		}
		return null;
	}

	//エンド画面取得：外部から参照する
	public String endingCall() {
		// Clears ending even when title display is off, then returns null. lineNo is raised by one
		// for each ending screen returned.
		if (ending != null) {
			String name = coursePath + ending;
			ending = null;
			if (LearningControl.titlePresentationFlg == false) return null;
			dspComment = "終了画面";
			lineNo++;
			return name;
		}
		return null;
	}

	//開始画面、コメントをフロー構造からとりだす。
	public int flwTitleChk() {
		// Reads from the current position: ";" lines before StartD set the comment, StartD sets
		// the title path, and EndD sets the ending path and stops. End also stops. Results: 0
		// found, -1 no reader, -2 end of stream without End, -3 interrupted, -4 other I/O error,
		// -5 anything else.
		if (fh != null && flwname != null) {
			try {
				int start = 0;
				title = null;		//強制的にヌルにする。
				ending = null;
			for (;;) {
				String buf = fh.readLine();
				try {
					String[] com = Tool.divideToken(buf,"\t");
					if (com[0].startsWith(";") && start < 1) {	//コメントを希望
						flwcomment = com[0].substring(1);
					}
					if (com.length > 1) {
						if (com[1].equals("StartD")) {
							int i = flwname.lastIndexOf(".flw");
							title = "t" + flwname.substring(1,i) + "/text.html";
							start = 1;
						}
						if (com[1].equals("EndD")) {
							int i = flwname.lastIndexOf(".flw");
							ending = "e" + flwname.substring(1,i) + "/text.html";
							return 0;
						}
						if (com[1].equals("End")) return 0;
					}
				} catch (NullPointerException e) {
					return -2;
				}
			}
			} catch(InterruptedIOException ioe) {
				return -3;
			} catch(IOException ioe) {
				return -4;
			} catch (Exception e) {
				return -5;
			}
		}
		return -1;
	}

	//End検出
	public int flwEndChk() {
		// Reads up to End or EndD, then swaps in a fresh 2048-character reader at the start; no
		// mark is set on it.
		if (fh != null && flwname != null) {
			try {
			for (;;) {
				String buf = fh.readLine();
				try {
					String[] com = Tool.divideToken(buf,"\t");
					if (com.length > 1) {
						if (com[1].equals("EndD")
								|| com[1].equals("End")) {
							fh.close();		//強制クローズし直す
							URLConnection urlc = url.openConnection();
							fh = new BufferedReader(new InputStreamReader(urlc.getInputStream()),2048);
							return 0;
						}
					}
				} catch (NullPointerException e) {
					return -2;
				}
			}
			} catch(InterruptedIOException ioe) {
				return -3;
			} catch(IOException ioe) {
				return -4;
			} catch (Exception e) {
				return -5;
			}
		}
		return -1;
	}

	//HPにエラーログを送る
	public void errExitlog() {
		// Reports one error per session by requesting a URL built from coursePath and the user,
		// flow, line, size and mark state. The flag is cleared again on failure so a later error
		// can retry.
		if (LearningControl.errMsgFlg > 0) return ;		//ずっとやらない！

		LearningControl.errMsgFlg = 1;
		try {
			URL url = new URL(coursePath + "Err_LogoutV3:("
								+ LearningControl.userId + ")" + LearningControl.userVm
								+ ":" + flwname  + "+" + lineNo + ":Sz=" + flwSize
								+ ":mark=" + markSupported);

			    URLConnection urlc = url.openConnection();
				BufferedReader fh = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
				fh.read();
				fh.close();
		} catch (Exception e) {
			LearningControl.errMsgFlg = 0;
			return ;
		}
	}

	//指定の位置の項目を返す(branchから)
	public String getLineParam(int line) {
		// Returns the lowercased screen of line, or null when a "random" line, End, or a Start or
		// StartD line not preceded by "backPermit" is met first.
		if (fh == null) return null;
		int bkLine = lineNo;
		try {
			reOpen();

			int permit = 0;		//バックを認める
			String mh;
			for (;;) {
				String buf = fh.readLine();
				mh = flwLineNoSearchString(line);
				if (buf.startsWith("random")) {
					// Each exit calls getLineMParam on the saved line, which rewinds and leaves
					// the reader just after that line.
					getLineMParam(bkLine);
					return null;
				}
				if (buf.startsWith("backPermit")) permit++;

				try {
					String[] com = Tool.divideToken(buf,"\t ");
					if (com.length > 1) {
						if ((com[1].equals("StartD") || com[1].equals("Start")) && permit == 0) {
							getLineMParam(bkLine);
							return null;		//バックなし
						}
						if (buf.startsWith(mh)) {
							getLineMParam(bkLine);
							return com[1].toLowerCase();
						}
						if (com[1].equals("EndD")
									|| com[1].equals("End")) break;
					}
				} catch (NullPointerException e) {
					System.out.println("flw:getLineParam:Endがない：" + flwname);		
					getLineMParam(bkLine);
					return null;
				}
			}
		} catch (Exception e) {
			getLineMParam(bkLine);
			return null;
		}
		getLineMParam(bkLine);
		return null;
	}
	//指定の位置の項目を返す(getNextフレームから）
	public String getLineMParam(int line) {
		// Rewinds, then scans for line while skipping Start and StartD lines. Returns the
		// lowercased second column, or null at End, end of stream or on error, and leaves the
		// reader after the line found.
		if (fh == null) return null;

		try {
			reOpen();
			String mh;
			for (;;) {
				String buf = fh.readLine();
				mh = flwLineNoSearchString(line);
				try {
					String[] com = Tool.divideToken(buf,"\t ");
					if (com.length > 1 && !com[1].equals("StartD") && !com[1].equals("Start")) {
						if (buf.startsWith(mh)) {
							return com[1].toLowerCase();
						}
						if (com[1].equals("EndD")
									|| com[1].equals("End")) break;
					}
				} catch (NullPointerException e) {
					System.out.println("flw:getLineParam:Endがない：" + flwname);		
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
