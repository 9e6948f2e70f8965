/*
 * One position in the course for the study record: flow name and comment, flow line, and the
 * screen name and comment shown there.
 */
package jp.gr.study.webtime;

//学習記録の位置情報
public class RecStruct {
	String flwname;
	String flwcomment;
	int lineNo;
	String dspname;
	String dspcomment;

	public RecStruct(String flwname, String flwcomment, int lineNo, String dspname, String dspcomment) {
		this.flwname = flwname;
		this.flwcomment = flwcomment;
		this.lineNo = lineNo;
		this.dspname = dspname;
		this.dspcomment = dspcomment;
	}
}
