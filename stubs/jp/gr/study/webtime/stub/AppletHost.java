/*
 * Stand-in for the browser's applet plug-in: hosts the real LearningControl applet and plays the
 * course pages' JavaScript by typed commands, one per line on standard input, printing each
 * result. Document base = the course page URL given first on the command line (a file path is
 * turned into a file: URL), code base = its folder; a returned frame URL becomes the new document
 * base, as the browser would load that page. Applet parameters: name=value arguments, e.g.
 * "Start frame=f0000001" "Time control=false".
 */
package jp.gr.study.webtime.stub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.gr.study.webtime.LearningControl;

public class AppletHost implements AppletStub, AppletContext {
	static {
		System.setProperty("java.awt.headless", "false");	// an Applet refuses to exist headless; it is never shown
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));	// the browser keeps the session cookie
	}
	URL documentBase;
	final Map<String, String> params = new HashMap<String, String>();
	final LearningControl applet = new LearningControl();

	public AppletHost(String page, String... param) throws Exception {
		documentBase = page.matches("[a-z]+:.*") ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
		for (String p : param) {
			int i = p.indexOf('=');
			params.put(p.substring(0, i), p.substring(i + 1));
		}
		applet.setStub(this);
		applet.init();
		applet.start();
	}

	/** Runs one command line as the page's JavaScript would, and returns what it printed. */
	public String command(String line) throws Exception {
		String[] w = line.trim().split(" ", 2);
		String arg = w.length > 1 ? w[1] : null;
		String r;
		switch (w[0]) {
		case "id": r = applet.chkID("?id=" + arg); break;
		case "title":
			if (arg != null) r = applet.chkTitleFrame(arg);
			else {
				applet.chkIEokini();
				r = applet.chkTitleFrame();
			}
			break;
		case "start": r = applet.getStartFrame(); break;
		case "ready": r = String.valueOf(applet.areYouReady()); break;
		case "questions": r = String.valueOf(applet.setNumberOfQuestions()); break;
		case "answer": {
			String[] a = arg.split(" ", 2);
			r = applet.judgment(Integer.parseInt(a[0]), a.length > 1 ? a[1] : "");
			break;
		}
		case "message": applet.setMsgArea(true); r = applet.getMessage(); break;
		case "next": r = applet.getNextFrame(arg); break;
		case "back": r = applet.getBackFrame(); break;
		case "get": r = applet.getSstV(arg); break;
		case "set": {
			String[] a = arg.split(" ", 2);
			r = String.valueOf(applet.setSstV(a[0], a.length > 1 ? a[1] : ""));
			break;
		}
		case "position": r = applet.getLearningPosition(Integer.parseInt(arg)); break;
		case "timers": r = applet.getInputTimer() + " " + applet.getAnswerProhibitionTime() + " " + applet.getMessageViewTimer(); break;
		case "timeover": applet.setTimeOverFlg(); r = ""; break;
		case "sst":
			if (arg == null) r = applet.getStandaloneSST();
			else { applet.setStandaloneSST(arg); r = ""; }
			break;
		case "end": r = applet.endCai(); break;
		case "endcourse": r = applet.endCourse(); break;
		default: r = "commands: id title start ready questions answer message next back get set position timers timeover sst end endcourse quit";
		}
		if (r != null && r.indexOf("/text.html") > 0 && r.matches("[a-z]+:.*")) {
			documentBase = new URL(r.substring(0, r.indexOf("/text.html") + 10));	// the browser loads that page
		}
		return r;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: AppletHost <course page URL or file> [parameter=value ...]");
			return;
		}
		String[] param = new String[args.length - 1];
		System.arraycopy(args, 1, param, 0, param.length);
		AppletHost host = new AppletHost(args[0], param);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (line.trim().length() > 0) System.out.println("> " + host.command(line));
		}
		System.exit(0);
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() {
		try {
			return new URL(documentBase, ".");
		} catch (Exception e) {
			return documentBase;
		}
	}
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList((Applet) applet)); }
	public void showDocument(URL url) { System.out.println("showDocument " + url); }
	public void showDocument(URL url, String target) { showDocument(url); }
	public void showStatus(String status) { System.out.println(status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
