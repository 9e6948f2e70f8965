/*
 * Runs a learner through a course made of frame directories under one course path. init takes the
 * course path and restart page from the document URL and, when a start frame is given, builds the
 * main FlowControl through flowFound or getBeginFramePath; course.cap supplies the main flow,
 * course name and password. For each frame, readFrameScn loads frame.scn into the shared
 * FrameData. setNumberOfQuestions prepares per-question arrays, and judgment scores the answers
 * and picks the next frame through retryjob; getNextFrame and getBackFrame move without judging.
 * Every move builds an XML-like record that recTrans sends through a StandaloneConnection or
 * ServletConnection when one is open. Most state is static and is reset by globalhensuclear, and
 * studyReady is the gate that callers poll through areYouReady.
 */
package jp.gr.study.webtime;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * Static fields outlive a single applet instance in the same VM, so a page reload sees the
 * previous course path, flow and scores unless init is given course=start; instance fields such as
 * msgv and the per-question arrays are per instance.
 */
public class LearningControl extends Applet {
  /**
   * Returns the JVM system property for key, or null when it is not set.
   */
  public String getProperty(String key) {
    return System.getProperty(key);
  }
  /**
   * Printed by init each time it derives a new course path.
   */
  static String Version = "Webtime:Ver 2.5 20070221";
  /**
   * Holds "h:m:s" as written by reloadflg(int,int,int); an empty string means no reload time is
   * set.
   */
  static String reloadflg = new String();
  /**
   * Puts per-course state back to its declared defaults and restarts the clock; reopeningInfo,
   * standaloneSST, userId and titlef are not touched, so endCai and endCourse can still return
   * reopeningInfo after calling this.
   */
  private void globalhensuclear() {
  	System.out.println("初期化");
    msgv = false;
    msg   = null;
    isStandalone = false;
    frdata = null;
    startTime   = (System.currentTimeMillis());
    passWord = new String();
    coursePath = new String();
    framePath  = new String();
    dname      = new String();
    shikouKaisu = 0;
    mainFlw = null;
    sst     = null;
    net     = null;
    reStartFile = new String();
    msgVf   = false;
    timeOverf = false;
    timeControlFlg = true;
    titlePresentationFlg = true;
    endRestartFlg        = false;    // 記録経過にて終了した場合のRestart
    unInputFlg  = false;
    CourseName = new String();
    CourseVer = new String();
    CourseRenewDay = new String();
    studyReady = false;
    srvcon = null;
  }

  /**
   * All-zero arguments clear the value; otherwise the numbers are joined without padding, so
   * (1,5,30) stores "1:5:30".
   */
  public void reloadflg(int hour,int min, int sec) {
    if(hour == 0 && min == 0 && sec == 0) {
      reloadflg = new String();
    } else {
      reloadflg = new StringBuffer().append(hour).append(":").append(min).append(":").append(sec).toString();
    }
  }
  /**
   * Splits the stored value on ':' and returns "no." unless exactly three parts result; "sec"
   * picks the third part, "min" the second, and any other key the hours, so "1:5:30" with "min"
   * gives "5".
   */
  public String getreloadflg(String p) {
    String[] k= Tool.divideToken(reloadflg,":");
    if(k == null) return "no.";
    if(k.length != 3) return "no.";
    if(p.equalsIgnoreCase("sec")) return k[2];
    if(p.equalsIgnoreCase("min")) return k[1];
    return k[0];
  }

  /**
   * In standalone mode parameters come from system properties; otherwise the applet parameter is
   * used, falling back to def when the page does not set it.
   */
  public String getParameter(String key, String def) {
    return isStandalone ? System.getProperty(key, def) : getParameter(key) != null ? getParameter(key) : def;
  }

  /**
   * Returns a stream with a 4096-byte buffer, or null after logging any failure, so each caller
   * has to test for null; readFrameScn retries on null, while nextFrameBackProhibitionCheck gives
   * up.
   */
  public BufferedInputStream openConnection(URL url) {
    try {
      URLConnection urlc = url.openConnection();
      return new BufferedInputStream(urlc.getInputStream(), 4096);
    } catch(Exception e) {
      System.out.println("openConnection()Exception: " + e);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Set by setMsgArea; while false, judgment allows no retry and setNumberOfQuestions answers 5.
   */
  boolean msgv = false;
  String msg  = null;
	boolean isStandalone = false;
	String name;
	/**
	 * Code base used by srvConnection to reach the servlet; filled in lazily when init did not set
	 * it.
	 */
	URL courseBase;
  static String titlef;
  BufferedInputStream frFh;
	/**
	 * Parsed frame.scn of the current frame; replaced by readFrameScn and
	 * nextFrameBackProhibitionCheck, and cleared after a judgment that yields a next frame.
	 */
	static FrameData frdata = null;
	/**
	 * Elapsed time is taken as (now - startTime) / 1000 + 1 seconds, so it is never below 1.
	 */
	long startTime   = 0L;
	/**
	 * Compared with the caller's password in getNextFrame(String); an empty value lets every
	 * caller through.
	 */
	static String passWord = new String();
	static String coursePath   = new String();	// 教材のパス 教材トップディレクトリ
	static String framePath    = new String();	// 次の画面のディレクトリ
	static String dname        = new String();    // 現在の画面を格納したディレクトリ
	/**
	 * Tries left for the current frame: set from frdata.trialNo in readFrameScn, lowered by each
	 * judgment and set to 0 when a decision ends the frame.
	 */
	static int shikouKaisu     = 0;
	static FlowControl mainFlw = null;
	/**
	 * Frame history kept for resuming; endCai and endCourse return it.
	 */
	static String reopeningInfo= new String();
  static AppletContext appletContext;
  static StandaloneConnection net = null;
  /**
   * Page file name that init found in the document URL; used as the target when endRestartFlg
   * sends the learner back at the end.
   */
  static String reStartFile  = new String();  // 最終のリスタートファイル名
  static int mainFlwT = 0;
  static String userId = null;
  static String userVm = null;
  static int errMsgFlg = 0;
  /**
   * The three arrays are indexed by question number minus one and sized in setNumberOfQuestions.
   */
  char[] category;
  int[] agreementLine;
  String[] learnerAnswer;
  String nextFrame;
  MessageControl frmsg;
  /**
   * Set by getMessage once the message has been fetched; setNumberOfQuestions consumes it to
   * choose between ending the frame and retrying.
   */
  boolean msgVf   = false;
  /**
   * Milliseconds, set by judgment from the frame's seconds value.
   */
  int presentationTime;
  /**
   * Set by setTimeOverFlg and consumed by the next complete judgment, which then also tries the
   * "T" pattern.
   */
  static boolean timeOverf = false;
  static boolean timeControlFlg = true;
  static boolean titlePresentationFlg = true;
  static boolean endRestartFlg        = false;//記録経過にて終了した場合のRestart
  /**
   * True when the last match came from the unanswered or time-out rule; it keeps that try from
   * counting.
   */
  boolean unInputFlg = false;
  static SstVariable sst;
  LearningControlBeanInfo dmy = new LearningControlBeanInfo();
	static String CourseName = new String();
  /**
   * Gate polled through areYouReady; most steps clear or set it to show when the next call may
   * come.
   */
  boolean studyReady = false;
  boolean flgtl = false;
	static String tpath = null;
	static String CourseVer = new String();
	static String CourseRenewDay = new String();
	//Start the applet
	public void start() {
	}
	/**
	 * Only the exact values "false" and "true" change the flags, so a missing parameter keeps the
	 * defaults of titles on, time control on and end-restart off.
	 */
	public void frameParamSet() {
    String a;
    a = getParameter("Title presentation");
    if(a != null && a.equals("false")) {
      titlePresentationFlg = false;
    }
    a = getParameter("Time control");
    if(a != null && a.equals("false")) {
      timeControlFlg = false;
    }
    a = getParameter("End Restart");
    if(a != null) {
      System.out.println("End Restart[" + a + "]");
      if(a.equals("true")) endRestartFlg = true;
    }
	}

	//Stop the applet
	public void stop() {
	}
	//Destroy the applet
	public void destroy() {
	}
	//Get Applet information
	public String getAppletInfo() {
		return "Applet Information";
	}
	//Get parameter info
	public String[][] getParameterInfo() {
    String[][] pinfo =
      {
      {"start",  "String",    "開始フレーム"},
      };
    return pinfo;
	}

	/** Initialize the applet	 */
	public synchronized void init() {
  	// A reset course path is taken as empty so the derivation below runs.
  	if( coursePath == null ) coursePath = "";
  	// course=start wipes the shared static state first, so nothing left by an earlier page carries
  	// into this course.
  	String startfg = getParameter("course");
  	if(startfg != null) {
			if(startfg.equals("start")) {
  			globalhensuclear();
			}
		}
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Only runs when no course path is known yet; later instances in the same VM keep the
		// earlier path and skip the setup.
		if( coursePath.length() < 1 ) {
	  	try {
        System.out.println(Version);
  			courseBase = getCodeBase();
        int idx;
        String st = getDocumentBase().toExternalForm();
        // The known entry page names are tried in turn; whatever comes before the match is the
        // course path and the rest is the restart file, so a document base ending in
        // "/c1/begin.html" gives a course path ending in "/c1/" and reStartFile "begin.html".
        idx = st.lastIndexOf("start.html");
        if(idx < 0)    idx = st.lastIndexOf("begin.html");
        if(idx < 0)    idx = st.lastIndexOf("frame.html");
        if(idx < 0)    idx = st.lastIndexOf("studytime.html");
        if(idx < 0)    idx = st.lastIndexOf("debug.html");

        // For a frame page, the 8 characters before "/text.html" are the frame directory, so
        // ".../c1/d0000001/text.html" cuts just before "d0000001"; without "/text.html" the index
        // becomes -9 and the case below applies.
        if(idx < 0)    idx = st.lastIndexOf("/text.html") - 8;

        // No known page was found, so the whole URL is taken as the course path and begin.html as
        // the restart file.
        if( idx <= 0 ) {
          coursePath = st;
          reStartFile = "begin.html";
        } else {
          coursePath = st.substring(0,idx);
          reStartFile = st.substring(idx);
        }
//      パスワードをセットする
        if(st.lastIndexOf("begin.html") > 0) {
        	passWord = getPassword();
        	reStartFile = "begin.html";
        }
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
			frameParamSet();

      net = null;
      framePath = getParameter("Start frame");
	    if(framePath != null) {
  	    if(framePath.length() == 8 && framePath.startsWith("f")) {
    	    framePath = flowFound(framePath + ".flw", 1, 0);
      	} else {
          framePath = getBeginFramePath(framePath);
      	}
      }
      return;
		}
	}

  /**
   * Returns the state string last set here or returned by the standalone connection when endCai
   * ran.
   */
  public String getStandaloneSST() {
    return standaloneSST;
  }
	static String standaloneSST = null;
  /**
   * A leading "#" starts a standalone session from the decoded state: it is ignored when a
   * connection is already open, and otherwise the first frame is loaded and studyReady is set.
   * Without "#", only sst is replaced.
   */
  public void setStandaloneSST(String str) {
    if( str == null ) return;
    if( str.startsWith("#") ) {
	    if( net != null ) return;
      standaloneSST = str.substring(1);
    } else {
      standaloneSST = str;
    }
    SspEncipherment en = new SspEncipherment();
    sst = new SstVariable( en.decode( standaloneSST ) );
      if( str.startsWith("#") ) {
        sConnection("");
	      readFrameScn();
        studyReady = true;
      }
  }


  /**
   * Opens a standalone connection and sets framePath either from the saved restart string or from
   * the MAIN flow in course.cap; mainFlw has to exist once framePath is resolved, because the
   * local SST is filled from sst at the end.
   */
  public void sConnection(String id) {

    try {
    	net = new StandaloneConnection(id);
      if( net.start() == true ) {
        // A state already decoded by setStandaloneSST takes priority over the one the connection
        // reads.
        if( sst == null ) sst = net.sstReadId();
        String framePath1 = sst.getRestartString();
        if( framePath1 != null ) {
	        framePath = getBeginFramePath(framePath1);
          if( framePath == null ) framePath = "damy";
          if( framePath == "damy" ) return;
          if( framePath == "busy." ) return;
          // A saved question order is rebuilt on the local flow from its stored bytes and int, and
          // framePath becomes that order's next frame instead of the restart frame.
          byte[] b = sst.getRandomByte();
          if( b != null ) {
	          FlowControl fl = mainFlw.getLocalFlow();
				  	fl.reOpen();
            fl.order = new UnintentionalOrderIndication( b, sst.getRandomInt() );
            fl.order.setQuestionScreen( fl.fh );
		        fl.reOpen();
	          framePath = fl.order.getNextFrame();
      	  }
          b = null;
        } else if( framePath1 == null ) {
		    	name = coursePath + "course.cap";
          framePath = getStartFramePath(name);
        }
        // Called for the course name, edition and renewal fields it stores; the password itself
        // comes from sst on the next line.
        getPassword();
        passWord = sst.getPasswordString();
	      mainFlw.getLocalSST().allCopy(sst);
      }
    } catch(IOException e) {
      System.out.println("通信できません:IOException:" + framePath +":" + e);
    }
  }
  static int judgeCount = 0;
  static ServletConnection srvcon = null;
  static Random random = new Random();

	/**
	 * Returns 0 once the session has started, including restarts that end on a "damy" or "busy."
	 * path, 1 when the connection does not start or the state cannot be read, and -1 on
	 * IOException.
	 */
	public synchronized int srvConnection(String id) {
		if( courseBase == null ) courseBase = getCodeBase();
    try {
    	srvcon = new ServletConnection(courseBase,id);
      if( srvcon.start() == true ) {
        sst = srvcon.sstRead();
        if(sst == null) {
        	System.out.println("sstRead失敗");
        	return 1;
        }
        String framePath1 = sst.getRestartString();
        if(framePath1 != null) {
          // The restart string is kept as reopeningInfo so that ending the course before any frame
          // is read still hands it back.
          reopeningInfo = framePath1;
	        framePath = getBeginFramePath(framePath1);
          flgtl = true;
          if(framePath == null) framePath = "damy";
          if(framePath == "damy") return 0;
          if(framePath == "busy.") return 0;
          byte[] b = sst.getRandomByte();
          if(b != null) {
	          FlowControl fl = mainFlw.getLocalFlow();
				  	fl.reOpen();
            fl.order = new UnintentionalOrderIndication(b, sst.getRandomInt() );
            fl.order.setQuestionScreen( fl.fh );
		        fl.reOpen();
	          framePath = fl.order.getNextFrame();
      	  }
          b = null;
        }
        // A session without restart information starts at the MAIN flow named in course.cap.
        if( framePath1 == null ) {
		    	name = coursePath + "course.cap";
          framePath = getStartFramePath(name);
        }
        passWord = sst.getPasswordString();
	      return 0;
      }
      return 1;
    } catch(IOException e) {
      System.out.println("通信できません:IOException:" + framePath +":" + e);
      return -1;
    }
  }

  /**
   * Milliseconds taken from the last judgment; 0 while time control is off.
   */
  public int getMessageViewTimer() {
    if(!timeControlFlg) return 0;
    return presentationTime;
  }
  //以下2項目は秒単位で0の場合はなし
  public int getInputTimer() {
    // Both timers convert the frame's second values to milliseconds, so answerWaitingTime 30 gives
    // 30000; they give 0 when time control is off or no frame is loaded.
    if(!timeControlFlg) return 0;
    if(frdata == null) return 0;
    return frdata.answerWaitingTime * 1000;
  }
  public int getAnswerProhibitionTime() {
    if(!timeControlFlg) return 0;
    if(frdata == null) return 0;
    return frdata.answerProhibitionTime * 1000;
  }

  public void setClearTryNo() {
    shikouKaisu = 0;
  }
  /**
   * The next complete judgment then also matches the "T" pattern when every answer is N or Z.
   */
  public void setTimeOverFlg() {
    timeOverf = true;
  }

  /**
   * Copies the current question order's progress into sst before anything is sent; it does nothing
   * when the local flow has no order.
   */
  public void orderParamset() {
    if(mainFlw.getLocalFlow().order != null) {
      UnintentionalOrderIndication order = mainFlw.getLocalFlow().order;
      sst.setRandomByte(order.examinationQuestionNum,order.finished);
    }
  }



  /**
   * Ends a study session and returns the resume history. On a "t" or "e" frame outside a main-flow
   * title, the flow is walked past "e" frames: if any other frame remains, the history is saved,
   * otherwise the state is marked finished. The state is then sent, the flow closed and the shared
   * fields reset.
   */
  public String endCai() {
  	if(dname.startsWith("t") || dname.startsWith("e")) {
  		if(mainFlw != null) {
        if(mainFlw == mainFlw.getLocalFlow() && dname.startsWith("t") ) { }
        else {
          String n = "dmy";
          while(n != null) {
            n = mainFlw.getNextFrame();
            if(n != null && !n.startsWith("e")) break;
          }
          sst   = mainFlw.getLocalSST();
          if(n != null ) reopeningInfo = mainFlw.getFrameHistory("");
          else sst.setFinishedFlg();
        }
      }
    }
  	// Also reloads frdata for framePath; history is saved only when the last message was final and
  	// that frame allows going back.
  	if(mainFlw != null && mainFlw.lastmessage_flag == true && !nextFrameBackProhibitionCheck()) {
      reopeningInfo = mainFlw.getFrameHistory("");
    }
    if(net != null) {
      orderParamset();
      // The standalone connection returns a new state string, which stays readable through
      // getStandaloneSST after the reset.
      standaloneSST = net.end(sst);
      net = null;
    } else  	if(srvcon != null) {
      orderParamset();
      srvcon.end(sst);
      srvcon = null;
    }
  	if(mainFlw != null) mainFlw.close();
    globalhensuclear();
    return reopeningInfo;
  }

  /**
   * Same teardown as endCai, but the connections are ended with null, so no state is saved.
   */
  public String  endCourse() {
    if(net != null) {
      net.end(null);
      net = null;
    } else  	if(srvcon != null) {
      srvcon.end(null);
      srvcon = null;
    }
    if(mainFlw != null) mainFlw.close();
    globalhensuclear();
    return reopeningInfo;
  }

	//Component initialization
	private void jbInit() throws Exception  {
	}

  /**
   * Loads framePath's frame.scn once, without retry, and returns its back-prohibition flag; "t"
   * and "e" frames and any load failure give false. It replaces frdata as a side effect.
   */
  public boolean nextFrameBackProhibitionCheck() {
    if(framePath.startsWith("t") || framePath.startsWith("e")) return false;
    name = coursePath + framePath + "/frame.scn";
    try {
        URL url = new URL(name);
        BufferedInputStream frFh = openConnection( url );
        if( frFh ==  null ) {
          System.out.println("retry openConnection():");
          return false;
        }
        frdata = new FrameData();
        frdata.setFrameData( frFh,mainFlw.lineNo );
        frFh.close();
    } catch(Exception e) {
        System.out.println("readFrameScn()Exception: " + e);
        e.printStackTrace();
        return false;
    }
    return frdata.backProhibition;
  }

  public boolean areYouReady(){
  	return studyReady;
  }

  /**
   * Splits the document URL into the course path and an 8-character frame name; without
   * "/text.html", the last 8 characters are taken as the frame.
   */
  public void standchk(){

    int idx;
    String st = getDocumentBase().toExternalForm();
    idx = st.lastIndexOf("/text.html") - 8;
    if( idx <= 0 ) {
      coursePath = st.substring(0,st.length()-8);
      framePath = st.substring(st.length()-8);
    } else {
      coursePath = st.substring(0,idx);
      framePath = st.substring(idx,idx+8);
    }
  }

  /**
   * Works out the current frame from the document URL and readies it. The if has an empty body, so
   * the else is its only action: title pages, the course root, mainf.html and start.html return at
   * once.
   */
  public void chkIEokini() {
    String a = getDocumentBase().toExternalForm();
    if(!a.endsWith("/title/text.html")
        && !a.endsWith("title/")
        && !a.equals(coursePath)
      	&& !a.endsWith("/mainf.html")
      	&& !a.endsWith("/start.html") ) ;
      else return;
    String b = "";
    // For a URL ending in "/", dname becomes the last directory and b holds "/" plus its first
    // letter.
    if(a.endsWith("/")) {
    	int i = a.lastIndexOf('/',a.length()-2);
      dname = a.substring(i+1,a.length()-1);
      b = a.substring(i,i+2);
    } else if(a.endsWith("/text.html")) {
    	int j = a.lastIndexOf('/');
    	int i = a.lastIndexOf('/',j-1);
			b = a.substring(i,i+2);
			dname = a.substring(i+1,j);
				// Title and end frames, whose directories start with "t" or "e", have no
				// frame.scn, so they are ready at once.
				if(b.equalsIgnoreCase("/t") || b.equalsIgnoreCase("/e")) {
          studyReady = true;
        	return;
        }
    }
      // With no frame chosen yet, the start frame is resolved from course.cap, and frame.scn is
      // read only for ordinary frames.
      if(framePath == null) {
        chkTitleFrame();
	  		if(!framePath.startsWith("t") 
	  		&& !framePath.startsWith("e")) readFrameScn();
        studyReady = true;
      } else {
  			if(framePath.startsWith("t") || framePath.startsWith("e")) {
	  			studyReady = true;
  				return;
  			}
 				// A 9-character name ending in "T" is cut to its 8-character directory.
 				if(framePath != null && framePath.endsWith("T") ) {
        	framePath = framePath.substring(0,8);
      	}
        readFrameScn();
        studyReady = true;
      }
  }

	/**
	 * Loads frame.scn for framePath into frdata and sets up the try count, messages and
	 * free-format values; it returns 0, or -1 when the file cannot be read.
	 */
	public int readFrameScn() {
    dname = framePath;
        name = coursePath + framePath + "/frame.scn";
		mainFlw.getLocalSST().setFrameCount(1);//学習画面数
	  try {
    	// ConnectionsのURL を生成し、InputStream を開く
    	URL url = new URL(name);
			BufferedInputStream frFh = null;
			// Six open attempts are made, for i from 0 to 5; the seventh pass throws, and the
			// catch turns that into -1.
			for(int i = 0; frFh ==  null; i++) {
				if(i > 5) {
          System.out.println("openConnection()Exception:Err " + name);
 					throw new IOException("openConnection()Exception:Err "+ name);
      	}
	 			frFh = openConnection( url );
	 			if( frFh ==  null ) {
      		System.out.println("retry openConnection():"+(i+1));
	 			}
			}
			frdata = new FrameData();
			frdata.setFrameData( frFh ,mainFlw.lineNo);
			frFh.close();
    } catch(Exception e) {
        System.out.println("readFrameScn()Exception: " + e);
        e.printStackTrace();
        return -1;
    }

    // Screen mode 50, or attribute 'Y', on a server session asks the servlet through callTeacher,
    // and the reply replaces passWord.
    if((frdata.screenMode == 50 || frdata.attribute == 'Y')
      && srvcon != null ){
      passWord = srvcon.callTeacher(passWord);
    }

    // History is saved when none or only one character is held, and again whenever going back is
    // allowed; a back-prohibited frame clears lastmessage_flag instead.
    if(reopeningInfo == null || reopeningInfo != null && reopeningInfo.length() < 2) reopeningInfo = mainFlw.getFrameHistory("");

 		if(frdata.backProhibition == false) reopeningInfo = mainFlw.getFrameHistory("");
          else {
              mainFlw.lastmessage_flag = false;
 		}

      shikouKaisu = frdata.trialNo;
      // A frame with questions but trialNo 0 still gets one try.
      if(frdata.questionNo > 0 && shikouKaisu == 0) shikouKaisu = 1;
      mainFlw.getLocalSST().setRetryCount(shikouKaisu);

		// The kr.msg of this frame is loaded only when the frame has tries, and it is dropped when
		// its file handle frKrm is null.
		if(name.endsWith(".scn") && frdata.trialNo > 0) {
			frmsg = new MessageControl(coursePath + framePath + "/kr.msg");
			if(frmsg.frKrm != null) frmsg.setFrameMessage();
			else frmsg = null;
		}
		// The message area has to be switched on again through setMsgArea for each frame.
		msgv = false;
		mainFlw.getLocalSST().setV("SPD",0);
	    if(frdata.freeFormat.length() > 1) {
	      mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat,true);
	    }
		return 0;
	}

	/**
	 * Returns a step code and consumes the studyReady gate. It gives 10 when not ready. After a
	 * fetched message it gives 1 if no tries remain, otherwise 4 or 3 depending on unInputFlg, and
	 * re-arms the gate. With no tries it gives 1 for question frames and 2 otherwise. Else it
	 * resets the answer arrays and gives 5 when the message area is off, 0 when on.
	 */
	public int setNumberOfQuestions() {

    if(!studyReady) return 10;

    else studyReady = false;

    if(msgVf) {
      msgVf = false;
      if(shikouKaisu <= 0 ) {
        return 1;
      }
      studyReady = true;
      if(unInputFlg) return 4;
      return 3;
    }


    if(shikouKaisu <= 0 ) {
	  		if(frdata == null) {
	  			return 2;
      	}
		    if(frdata.questionNo > 0) {
        	return 1;
      	}

  			return 2;
		}


		if(frdata.questionNo > 0) {
			// The arrays are allocated only for frames with questions; with 0 questions the loop
			// below does nothing.
			category     = new char[frdata.questionNo];
			agreementLine= new int[frdata.questionNo];
			learnerAnswer= new String[frdata.questionNo];
		}
		for(int i = 0; i < frdata.questionNo; i++) {
			category[i] = '-';
			// 256 marks "no matching line yet"; the record writes it as -1.
			agreementLine[i] = 256;
			learnerAnswer[i] = new String();
		}
		judgeCount = 0;
		if(msgv == false) {
			return 5;
		}
		return 0;
	}

	/**
	 * Takes the answer for control no (1-based). Until every question has been answered it returns
	 * "Tray". The last answer triggers frame judgment, the try bookkeeping, the choice of the next
	 * frame and the recording and sending of the result.
	 */
	public synchronized String judgment(int no,String answerorg) {
		boolean f = false;
    long endTime = 0;
		msgVf = false;
		int n = no-1;
    String answer;
		if(answerorg == null) answer = new String();
		else {
			try {
				// The answer is rebuilt from its bytes in the default charset; if that fails the
				// original string is used.
				answer = new String(answerorg.getBytes());
			} catch (Exception e) {
      	answer   = answerorg;
			}
		}
		judgeCount++;
		// For controls in a same-order group, the answer is tried against the group's still-unused
		// controls in listed order, and the first with a category other than 'Z' takes it and is
		// marked used. With group "2,3", an answer given to control 2 that control 2 rates 'Z' can
		// still be credited through control 3, and it is stored at index 1.
		if(frdata.ctrl.length > 1 && frdata.sameMx > 0) {
			int aruf = 0;
			for(int i = 0; i < frdata.sameMx; i++) {
				if(frdata.containSameOdr(no,i)) {// 同じになるコントロールあり.重複あり
					aruf++;
					String[] k= Tool.divideToken(frdata.sameOrderGtable[i],",");
					for(int j= 0; k.length >j; j++) {
						if(!frdata.sameOrderGflg[i][j]) {
							int mon = Integer.valueOf(k[j]).intValue() - 1;
							frdata.judgedQuestionCtrlNo = mon;
							// trialNo - shikouKaisu is the number of tries already used, passed so
							// the control can judge by attempt.
							int line = frdata.ctrl[mon].judgment(answer,frdata.trialNo - shikouKaisu);
							frdata.judgedQuestionCtrlNo = -1;
 							char ctg = frdata.ctrl[mon].category;
 							if(ctg != 'Z') {
 									agreementLine[n] = line;
 									category[n] = ctg;
									frdata.sameOrderGflg[i][j] = true;
									break;
							}
						}
					}
					break;
				}
			}
			if(aruf == 0) {
				frdata.judgedQuestionCtrlNo = n;
				agreementLine[n] = frdata.ctrl[n].judgment(answer,frdata.trialNo - shikouKaisu);
				frdata.judgedQuestionCtrlNo = -1;
				category[n] = frdata.ctrl[n].category;
			}
		} else {
  		frdata.judgedQuestionCtrlNo = n;
			agreementLine[n] = frdata.ctrl[n].judgment(answer,frdata.trialNo - shikouKaisu);
			frdata.judgedQuestionCtrlNo = -1;
			category[n] = frdata.ctrl[n].category;
		}
		learnerAnswer[n] = answer;
		// judgeCount is reset by setNumberOfQuestions, so each new round collects questionNo
		// answers again.
		if(judgeCount < frdata.questionNo) {		return "Tray";	}
  	FlowControl fl = mainFlw.getLocalFlow();
  	// Whole seconds plus one: 2500 ms gives 3, and a clock that went backwards gives 1.
  	endTime = (System.currentTimeMillis() - startTime)/1000;
    if(endTime < 0) endTime = 0;
    endTime++;
    fl.sst.setSeconds((int)endTime); //現在問題テスト時間
		String s = new String();
		int i;
		// One character per question with blanks written as '-', so categories 'A', ' ' and 'N'
		// give "A-N".
		for(i = 0; i < frdata.questionNo; i++) {
			if(category[i] == ' ') {s = s + "-";}
			else s = s + category[i];
		}
		f = false;
		msg = new String();
		int saishikou = frdata.trialNo - shikouKaisu;
     unInputFlg = false;
			// A repeat try first looks for a re-judgment rule for that try number and falls back
			// to the normal frame rules.
			if(saishikou != 0) {
				i = frdata.frameReJudgment(fl,s,saishikou);
				if(i >= 0) f = true;
			}
			if(f == false) {
				i = frdata.frameJudgment(fl,s);
				if(i >= 0) f = true;
			}
    if(timeOverf) {
      String to = new String();
      for(int j=0; j < frdata.questionNo; j++) {
        char a = s.charAt(j);
        if(a == 'N')	to = to+ 'N';
			  else to = to + 'Z';
      }
      if(s.equals(to)) {
        to = "T";
			  i = frdata.frameJudgment(fl,to);
			  if(i >= 0) f = true;
			  if(i <= -1000) {    //「N」/「T」用
			  	f = true;
        	i = -i -1000;
        	unInputFlg = true;
        }
      }
      timeOverf = false;
    }
			// Still unmatched: the rules are asked again, and an encoded result is decoded the
			// same way. With any "N" it counts as not answered; otherwise shikouKaisu++ cancels
			// the try taken below.
			if(f == false) {
        if(s.indexOf("N") >= 0) {
				 i = frdata.frameJudgment(fl,s);
			   if(i <= -1000) {    //「N」/「T」用
			   	f = true;
        	i = -i -1000;
        	unInputFlg = true;
        }
        } else {
				 i = frdata.frameJudgment(fl,s);
			   if(i <= -1000) {    //「N」/「T」用
			   	f = true;
        	i = -i -1000;
        	shikouKaisu++;
        }

        }
			}
  		// Each judgment uses one try unless the match was for missing input.
  		if(unInputFlg == false) shikouKaisu--;
  	// Snapshot of the position before moving, used for the present part of the record.
  	RecStruct prec = new RecStruct(fl.flwname.substring(0,fl.flwname.length()-4), fl.flwcomment, fl.lineNo, dname, fl.dspComment );
    mainFlw.getLocalSST().setRetryCount(shikouKaisu);
		boolean retry = false;
		int matchLine = 0;
		if(f == true) {
			matchLine = i;
			// The message is picked by the tries left from kr.msg, or from an empty 256-slot array
			// when the frame has none.
			msg = frdata.divc[matchLine].setMatchingSelectMsg(shikouKaisu, frmsg != null ? frmsg.msg : new String[256]);
			if(frdata.divc[matchLine].retry == false) {
				mainFlw.lastmessage_flag = true;
			} else {
				mainFlw.lastmessage_flag = false;
			}
			retry = frdata.divc[matchLine].retry;
			// A decision without retry ends the frame's tries; free-format values are applied, and
			// also reverted once tries reach zero.
			if(retry == false )  shikouKaisu = 0;
	    if(frdata.divc[matchLine].freeFormat != null
	          && frdata.divc[matchLine].freeFormat.length() > 1) {
  	    mainFlw.getLocalSST().freeFormatAandR(frdata.divc[matchLine].freeFormat,true);
    	  if(shikouKaisu == 0) mainFlw.getLocalSST().freeFormatAandR(frdata.divc[matchLine].freeFormat,false);
	    }
		} else {
			// No rule matched: the learner may retry while tries remain, with no message.
			if(shikouKaisu > 0) retry = true;
			msg = null;
		}
		// With the message area off, the frame never waits for a retry.
		if(msgv == false) {
			shikouKaisu = 0;
			retry = false;
		}
		presentationTime = frdata.presentationTime * 1000;
   if(retry == false ) {
      // retryjob gives the next page URL; for a course page, framePath takes the 8 characters
      // after the course path, and next keeps 9 so that a trailing "T" can be seen.
      nextFrame = retryjob(fl,saishikou,s);
      String next = "";
  		if(nextFrame != null) {
      	if(nextFrame.startsWith(coursePath)) {
        next = nextFrame.substring(coursePath.length(),coursePath.length()+9);
        framePath = next.substring(0,8);
        nextFrame = coursePath+framePath+"/text.html";
      }
      int teacherCallF = 0;
      if(net != null  || srvcon != null) teacherCallF = sst.teacherCallF;
			// During a teacher call, frames whose names end in "t" are reported through
			// skipRecTrans and passed over; teacherCallF 2 turns the result into "teacherCalled.".
			// A relative "J" target becomes a sibling course URL through getJumpUrl.
			if (teacherCallF != 0) {
			  boolean ext = false;
				while(next.length() == 9) {
				  if(!next.toLowerCase().endsWith("t")) {
				  	next = next.substring(0,8);
				  	break;
				  }
					fl = mainFlw.getLocalFlow();
					if(skipRecTrans(fl.flwname.substring(0,fl.flwname.length()-4),
		 				next.substring(0,8) ) != 0) {
						nextFrame = null;
						break;
					}
					if(teacherCallF == 2) ext = true;
					next = mainFlw.getNextFrame();
				}
        if(nextFrame.startsWith("J")) {
          if(!nextFrame.startsWith("Jhttp://")
            && !nextFrame.startsWith("Jhttps://") ) {
            int jidx = nextFrame.indexOf("/frame.html");
            next = new StringBuffer("/").append(nextFrame.substring(1,jidx)).toString();
            nextFrame = getJumpUrl(nextFrame);
          }
        } else {
      	  nextFrame = coursePath+next+"/text.html";
      	}
				framePath = next;
				if(ext) nextFrame = "teacherCalled.";
			}
      }
      // When the local flow has an opening page to show first, that page becomes nextFrame and
      // framePath is taken from it, and the flow steps back one line and reopens so the current
      // line is read again later; a failed reopen yields "notfound.".
      if(openingCall() == 0) {
        framePath = nextFrame.substring(coursePath.length(),coursePath.length()+8);
        mainFlw.getLocalFlow().lineNo--;
        try {
        mainFlw.getLocalFlow().reOpen();
        } catch (Exception e) {
        nextFrame = "notfound.";
  	  }
      		}
      // No next frame, or a teacher call: connected sessions finish, and a standalone page either
      // returns to the restart page, closing the flow, when endRestartFlg is set, or finishes.
      if(nextFrame == null
      	|| nextFrame.equals("teacherCalled."))	{
      	if(net != null) {
      		nextFrame = "finished.";
      	} else if(srvcon != null) {
      		nextFrame = "finished.";
      	} else {
          if(endRestartFlg) {
    	      nextFrame = coursePath + reStartFile;
            mainFlw.close();
          } else {
      		nextFrame = "finished.";
          }
      	}
      }
      }	else nextFrame = null;
       if(msg == null) msgVf = false;
       if(framePath == null) {
          framePath = "finished.";
       }
       System.out.println("次は："+ nextFrame );
       if(nextFrame == null || !nextFrame.equals("finished.")) {
         if(mainFlw != null ) {
  		   if(mainFlw.lastmessage_flag ==true ) {
				  reopeningInfo = mainFlw.getFrameHistory("");
          }
        }
      }

		String rec = new String();
		fl = mainFlw.getLocalFlow();
		//Store information about the current mainFlow, if any.
		String fl_dspComment;
		// The next position is labelled as study end once finished.
		if (framePath.equals("finished.")) {
			fl_dspComment = "学習終了";
		} else {
			fl_dspComment = fl.dspComment;
		}

		RecStruct nrec = new RecStruct(fl.flwname.substring(0,fl.flwname.length()-4), fl.flwcomment, fl.lineNo, framePath, fl_dspComment );
		// With s "AN", match 2, first try and 2 questions this gives <q-total judge="AN" match="2"
		// trial="1">2</q-total>.
		rec = new StringBuffer("<q-total judge=\"").append(s).append("\" match=\"").append(i).
		append("\" trial=\"").append(saishikou+1).append("\">").append(frdata.questionNo).append("</q-total>").toString();
        for(int j = 0; j < frdata.questionNo; j++) {
          String recAns = learnerAnswer[j];
					int t;
					// '&' is escaped before '<' and '>' so the entities added afterwards are not
					// escaped a second time.
					recAns = recAns.replace("&", "&amp;");
					while ((t = recAns.indexOf("<")) != -1){
	          recAns = new StringBuffer(recAns.substring(0,t)).append("&lt;").append(recAns.substring(t+1)).toString();
          }
					while ((t = recAns.indexOf(">")) != -1){
	          recAns = new StringBuffer(recAns.substring(0,t)).append("&gt;").append(recAns.substring(t+1)).toString();
	        }
					int wk_aLine = agreementLine[j];
					// Both the unset marker 256 and 0 are written as -1.
					if (wk_aLine == 256) wk_aLine = -1;
					if (wk_aLine == 0) wk_aLine = -1;
          rec = new StringBuffer(rec).append("<question id=\"").append(j+1).
          append("\"><goalA>").append(frdata.ctrl[j].goalA).
          append("</goalA><goalB>").append(frdata.ctrl[j].goalB).
          append("</goalB><category>").append(category[j]).
          append("</category><match>").append(wk_aLine).
          append("</match><answer>").append(recAns).
          append("</answer></question>").toString();
        }

        rec = makeRecString(prec,nrec,String.valueOf(frdata.attribute), endTime, rec);
        // Tab-separated summary of the present and next comments and the time, passed to the
        // servlet with the record.
        String itn = new StringBuffer(String.valueOf(prec.flwcomment)).append("\t").
        append(prec.dspcomment).append("\t").
        append(endTime).append("\t").
        append(nrec.flwcomment).append("\t").
        append(nrec.dspcomment).toString();

        if(framePath == null) nextFrame = "finished.";

        // Sending may turn the result into "finished." or "relogin." and end the course.
        nextFrame = recTrans(nextFrame,rec,itn);
        studyReady = true;
        // On a server session's end, a relative "J" home URL from returnHome is turned into a
        // course-sibling URL; failures, such as a null reply, keep "finished.".
        if (nextFrame != null
              && nextFrame.equals("finished.") && srvcon != null){
          String returnurl = srvcon.returnHome();
          try {
            if(returnurl.startsWith("J")
              && !returnurl.startsWith("Jhttp://")
              && !returnurl.startsWith("Jhttps://") ) {
              nextFrame = getJumpUrl(returnurl);
            }
  		    } catch (Exception e) {
  					}
  				}
        // Same-order flags are reset so the frame can be judged again, and "Invalid" tells the
        // caller that no move happened.
        if (nextFrame == null) {
          if(frdata.ctrl.length > 1 && frdata.sameMx > 0) {
    	  		frdata.containSameOdrIni();
    	  	}
          return "Invalid";
        }
				// frdata is cleared so the next frame must be loaded before the next judgment.
				frdata = null;
		// userVm gets a marker before the error log is written.
		if(nextFrame.equals("busy.")) {
			userVm += ":judgment"                ;
                        mainFlw.errExitlog();
		} else if(net != null) {
      // In standalone mode the history is saved and the local state string is appended to the
      // returned URL.
      reopeningInfo = mainFlw.getFrameHistory("");
      String st = net.getLocalSST( mainFlw.getLocalSST() );
      if( st != null ) nextFrame += st;
    }
		return nextFrame;
	}

	/**
	 * Returns 1 only for a loaded frame that has questions and attribute '!'; otherwise, including
	 * on any exception, it returns 0.
	 */
	public int getNxDispMode(){
		try {
			if(frdata == null) return 0;
			if(frdata.questionNo > 0) {
				if(frdata.attribute == '!') {
					return 1;
				}
				return 0;
			}
			return 0;
		} catch (Exception e ) {
			return 0;
		}
	}

	/**
	 * Returns 0 only when the previous line of the local flow starts with "d"; a question order, a
	 * flow line below 2, no loaded frame or any exception gives 1.
	 */
	public int getDispMode(){
		try {
			if(mainFlw.getLocalFlow().order != null) {
				return 1;
      }
			if(mainFlw.getLocalFlow().lineNo < 2) return 1;
			if(frdata == null) {
				return 1;
      }
			if((mainFlw.getLocalFlow().getLineParam(mainFlw.getLocalFlow().lineNo - 1 )).startsWith("d")) {
				return 0;
			}
			return 1;
		} catch (Exception e ) {
			return 1;
		}
	}

  /**
   * Backward counterpart of getNextFrame: it asks the local flow for the previous frame, skips
   * teacher-call frames, resolves "J" targets and opening pages, reverts free-format values,
   * records the move and sends it. A null result stays null here rather than becoming "finished.".
   */
  public synchronized String getBackFrame() {
    String nxDname = new String();
    String zokusei = " ";
    if(frdata != null) {
      zokusei = String.valueOf(frdata.attribute);
      if(zokusei.length() < 1) zokusei = " ";
    }
  	String rec = new String();
  	long endTime = (System.currentTimeMillis() - startTime)/1000;
    if(endTime < 0) endTime = 0;
    endTime++;
  	FlowControl fl = mainFlw.getLocalFlow();
    mainFlw.getLocalSST().setSeconds((int)endTime);
  	RecStruct prec = new RecStruct(fl.flwname.substring(0,fl.flwname.length()-4), fl.flwcomment,fl.lineNo, dname, fl.dspComment );

    nextFrame = null;
		if(mainFlw != null) {
      boolean ext = false;
      for(;;) {
				// Only 9-character names ending in "t" or "T" keep the loop going; without an
				// active teacher call the loop stops at the 8-character name, and with one each
				// such frame is reported and passed over.
				nextFrame = mainFlw.getLocalFlow().getBackFrame();
        if(nextFrame == null
          || nextFrame.length() != 9) break;
        if(!nextFrame.toLowerCase().endsWith("t")) {
          nextFrame = nextFrame.substring(0,8);
          break;
        }
				nextFrame = nextFrame.substring(0,8);
				int teacherCallF = 0;
		 		if(net != null || srvcon != null) teacherCallF = sst.teacherCallF;
			  if(teacherCallF == 0) break;
				fl = mainFlw.getLocalFlow();
				if(skipRecTrans(fl.flwname.substring(0,fl.flwname.length()-4),
				nextFrame) != 0) {
					nextFrame = null;
					break;
				}
				if(teacherCallF == 2) ext = true;
      }
			if(nextFrame != null) nxDname = nextFrame;
			if(ext) nextFrame = "teacherCalled.";
    }
	   	if(nextFrame != null) {
 			if(nextFrame.startsWith("J")) {
        if(!nextFrame.startsWith("Jhttp://")
          && !nextFrame.startsWith("Jhttps://") ) {
          nextFrame = getJumpUrl(nextFrame);
   		  }
      } else if(!nextFrame.equals("teacherCalled.")) {
				// An ordinary frame name becomes framePath and its text.html URL under the course
				// path.
				framePath = nextFrame;
     	  nextFrame = coursePath + nextFrame + "/text.html";
				if(openingCall() == 0) {
					nxDname   = nextFrame.substring(coursePath.length(),coursePath.length()+8);
					mainFlw.getLocalFlow().lineNo--;
					try {
			  		mainFlw.getLocalFlow().reOpen();
		  		} catch (Exception e) {
      	  	nextFrame = "notfound.";
	  			}
				}
      }
      }
    if(nextFrame != null && frdata != null ) {
      // Free-format values of the frame being left are reverted with false.
      if(frdata.freeFormat.length() > 1) {
	      mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat,false);
      }
    }
    fl = mainFlw.getLocalFlow();
    //Store information about the current mainFlow, if any.
    String fl_dspComment;
		if (nextFrame != null && nextFrame.equals("finished.")) {
			fl_dspComment = "学習終了";
		} else {
			fl_dspComment = fl.dspComment;
		}

    RecStruct nrec = new RecStruct(fl.flwname.substring(0,fl.flwname.length()-4), fl.flwcomment, fl.lineNo, nxDname, fl_dspComment );

		  rec = makeRecString(prec,nrec,zokusei, endTime, null);
		  String itn = new StringBuffer(String.valueOf(prec.flwcomment)).append("\t").
		  append(prec.dspcomment).append("\t").
		  append(endTime).append("\t").
		  append(nrec.flwcomment).append("\t").
		  append(nrec.dspcomment).toString();
	  nextFrame = recTrans(nextFrame,rec,itn);
    if (nextFrame != null && (nextFrame.equals("finished.") || nextFrame.equals("teacherCalled."))){
      nextFrame = "finished.";
      if(srvcon != null ) {
        String returnurl = srvcon.returnHome();
        try {
          if(returnurl.startsWith("J")
            && !returnurl.startsWith("Jhttp://")
            && !returnurl.startsWith("Jhttps://") ) {
            nextFrame = getJumpUrl(returnurl);
          }
		    } catch (Exception e) {
  				}
  			}
    }
    System.out.println("次は:" + nextFrame + ":時間：" + endTime);
    return nextFrame;
  }

  /**
   * Scans course.cap lines split on tab, space and '=', storing EDITION, RENEWALDAY and COURSE
   * values in the static fields. It returns the PASSWORD value once a non-empty course name has
   * been read, and null at end of file or on any error.
   */
  public String getPassword() {
    String pw = null;
    try {
      URL url = new URL(coursePath+"course.cap");
      URLConnection urlc = url.openConnection();
      BufferedReader d = new BufferedReader(new InputStreamReader(urlc.getInputStream()),2048);
      for(;;) {
        String buf = d.readLine();
        if(buf == null) {
        	d.close();
          return null;
        }
      	try {
      		String[] k= Tool.divideToken(buf,"\t =");
	        if( k[0].equalsIgnoreCase("EDITION")) {			//エディション
	        	if(k.length > 1) {CourseVer = k[1];}
    	    	if(pw != null) { d.close(); return pw; }
					}
	        if( k[0].equalsIgnoreCase("RENEWALDAY")) {	//更新日
	        	if(k.length > 1) {CourseRenewDay = k[1];}
    	    	if(pw != null) { d.close(); return pw; }
					}
	        if( k[0].equalsIgnoreCase("COURSE")) {			//名前
						if(k.length > 1) {CourseName = k[1];}
    	      if(pw != null) { d.close(); return pw; }
      		}

    	    // A PASSWORD line that comes before any COURSE line is ignored; one with no value
    	    // throws, and the outer catch returns null.
    	    if(k[0].equalsIgnoreCase("PASSWORD") && CourseName.length() > 0) {
      	    d.close();
        		pw = k[1];
        		return pw;
      		}
  	    }catch(NullPointerException e) {
  	 	    	d.close();
						System.out.println("NullPointerException:cap "+e);
      	}
  		}
	  } catch(Exception e) {
    	System.out.println("getPassword()Exception: " + e + ":" + name);
  	}
  	return null;
 	}


	/**
	 * Advances only when the password check passes: an empty stored password lets any caller
	 * through, and otherwise pw must equal it. A refusal returns "Invalid" and re-arms studyReady.
	 */
	public String getNextFrame(String pw) {
		String pws    = passWord.toString();
		nextFrame = "Invalid";
    if(pws != null && pws.length() == 0) {
      nextFrame = getNextFrame();
    } else if(pw    == null) {
			if(pws == null) nextFrame = getNextFrame();
		} else if (pw.equals(pws)) {
			nextFrame = getNextFrame();
		}
		if(nextFrame.equals("Invalid")) studyReady = true;
		return nextFrame;
	}

	/**
	 * With titles turned off, the title is cleared once and the flag is set back on. A pending
	 * titlef is returned once and then cleared; otherwise the result is the text.html URL of
	 * framePath.
	 */
	public String getStartFrame() {
    if(titlePresentationFlg == false) {
    	if(mainFlw.getLocalFlow() == mainFlw) titlef = null;
    	mainFlw.title = null;
    	titlePresentationFlg = true;
    }
    if(titlePresentationFlg && titlef != null) {
      mainFlw.title = null;
      String path = titlef;
      titlef = null;
      return path;
    }
 		if(framePath != null && framePath.endsWith("T") ) {
    	framePath = framePath.substring(0,8);
    }
		nextFrame = coursePath + framePath + "/text.html";
		return nextFrame;
	}

  /**
   * Replaces the main flow with a new FlowControl for the flow file, keeping the previous flow's
   * title and ending; a flow that fails to open gives "busy.". With m 0 the flow is started from
   * its beginning and, when a page name results, the 8 characters after the course path are
   * returned; otherwise the start display for line and m is returned, with one reopen after
   * "notfound.".
   */
  public String flowFound(String flow, int line, int m) {
    System.out.println("メインフロー作成" + flow);
    String title = null;
    String ending = null;
    boolean flg = false;
    if(mainFlw != null) {
      title = mainFlw.title;
      ending = mainFlw.ending;
      flg = true;
      mainFlw = null;
    }
    mainFlw = new FlowControl(coursePath, flow, sst);
    if(!titlePresentationFlg) mainFlw.title = null;
    if(mainFlw.ErrNo < 0) {
      mainFlw = null;
      return "busy.";
    }
    if(m == 0) {
      if(line == 1) mainFlw.getStartDispPath(0, 0);
      mainFlw.title_use = true;
      String name = mainFlw.title;
      // A first main flow takes its page from openingCall; a replacement takes its own title and
      // gets the previous title and ending back.
      if(!flg) {
        name = mainFlw.openingCall();
      } else {
        mainFlw.title = title;
        mainFlw.ending = ending;
      }
      studyReady = true;
      if(name != null) {
        nextFrame = name;
        return nextFrame.substring(coursePath.length(), coursePath.length() + 8);
      }
    }
    String rt = mainFlw.getStartDispPath(line, m);
    if(rt != null && rt.equals("notfound.")) {
      mainFlw.ErrNo = mainFlw.openFlwObj(false);
      if(mainFlw.ErrNo < 0) {
        rt = "busy.";
      } else {
        rt = mainFlw.getStartDispPath(line, m);
        if(rt != null && rt.equals("notfound.")) rt = "busy.";
      }
    }
    return rt;
  }

  public String getStartFramePath(String name) {
    try {
      URL url = new URL(name);
      URLConnection urlc = url.openConnection();
      BufferedReader d = new BufferedReader(new InputStreamReader(urlc.getInputStream()), 2048);
      // at end of file the reader is closed, so the next readLine() leaves through the outer catch
      for(;;) {
        String buf = d.readLine();
        try {
          String[] k = Tool.divideToken(buf, "\t =");
          if(k[0].equalsIgnoreCase("MAIN")) {
            d.close();
            return flowFound(k[1], 1, 0);
          }
        } catch(NullPointerException e) {
          d.close();
          System.out.println("NullPointerException: " + e + ":" + name);
        }
      }
    } catch(Exception e) {
      System.out.println("getStartFramePath()Exception: " + e + ":" + name);
      return null;
    }
  }

  public String getBeginFramePath(String frame) {
    int j = 2;
    String rt = null;
    String[] k = Tool.divideToken(frame, "\t ,");
    String r = new String();
    int line = 0;
    for(int i = 0; i < k.length; i += j) {
      try {
        if(!k[i].startsWith("f")) {
          System.out.println("getBeginFramePath:Err:" + k[i] + ":" + i + ":" + rt);
          return null;
        }
        line = 0;
        int m = 1;
        String rline = new String();
        j = 2;
        if(i + 2 < k.length) {
          if(!k[i + 2].startsWith("f")) {
            j = 3;
            line = Integer.valueOf(k[i + 1]);
            m = Integer.valueOf(k[i + 2]).intValue() + 1;
          } else {
            line = Integer.valueOf(k[i + 1]).intValue() - 1;
            rline = k[i + 1];
          }
        } else if(i + 1 < k.length) {
          line = Integer.valueOf(k[i + 1]);
        }
        if(i == 0) {
          if((rt = flowFound(k[i].concat(".flw"), line, m)) == null) {
            if(line != 0 || k.length <= 3) return null;
            rt = "damy";
          }
          if(rt.equals("busy.")) return rt;
          // For the last group, a name with "Branch" from index 9 is resolved through setBranch,
          // and a comma result is split into the frame and the branch frame.
          if(i + 3 >= k.length || m <= 0) {
            if(rt.startsWith("Branch", 9)) {
              try {
                rt = mainFlw.getLocalFlow().setBranch(rt, m);
                if(rt == null) {
                  rt = mainFlw.getLocalFlow().getNextFrame();
                } else if(rt.indexOf(",") < 0) {
                  if(rt.equals("busy.")) return rt;
                } else {
                  String[] kk = Tool.divideToken(rt, ",");
                  if(kk.length > 1) {
                    rt = kk[0];
                    mainFlw.branchFrame = kk[1];
                  } else {
                    rt = kk[0];
                  }
                }
              } catch(Exception e) {
                rt = "damy";
              }
            }
            // A "damy" result on a flow that has both a title and an ending is opened again from
            // its beginning.
            if(rt.equals("damy") && mainFlw.title != null && mainFlw.ending != null) {
              rt = flowFound(k[i].concat(".flw"), line, 0);
            }
            if(rline.length() > 0) mainFlw.branchFrame = rline;
          }
        } else {
          FlowControl fl = mainFlw.getLocalFlow();
          // Nested flows that are not the last token have their title cleared so that only the
          // innermost one can show it.
          if(k.length > i + 1 && fl != mainFlw) fl.title = null;
          if((r = fl.flowFound(FlowControl.coursePath, k[i].concat(".flw"), line, m)) == null) {
            // A nested flow with nothing to show at the last token falls back to the main title,
            // stepping the flow back so its line is read again.
            if(k.length <= i + 1) {
              if(chkFxTitleFrame(mainFlw.title) != null) {
                mainFlw.getLocalFlow().lineNo--;
                try {
                  mainFlw.getLocalFlow().reOpen();
                } catch(Exception e) {
                  rt = "notfound.";
                }
                rt = mainFlw.title.substring(0, 8);
                mainFlw.title = null;
              }
              return rt;
            }
          } else if(i + 3 >= k.length || m <= 0) {
            if(r.startsWith("Branch", 9)) {
              try {
                rt = mainFlw.getLocalFlow().setBranch(r, m);
                if(rt == null) {
                  rt = mainFlw.getLocalFlow().getNextFrame();
                  break;
                }
                if(rt.equals("busy.")) return rt;
                String[] kk = Tool.divideToken(rt, ",");
                if(kk.length > 1) {
                  rt = kk[0];
                  mainFlw.getLocalFlow().branchFrame = kk[1];
                  break;
                }
                rt = kk[0];
                break;
              } catch(Exception e) {
                rt = "damy";
                break;
              }
            }
            if(r.equals("damy")) r = fl.flowFound(FlowControl.coursePath, k[i].concat(".flw"), line, 0);
            String[] kf = Tool.divideToken(r, ",");
            rt = kf[0];
            if(kf.length > 1) {
              FlowControl f2 = fl.getLocalFlow();
              f2.branchFrame = kf[1];
            }
          }
        }
      } catch(NullPointerException e) {
        System.out.println("getBeginFramePath-NullPointerException:" + e);
      }
    }
    if(line == 1 && mainFlw != mainFlw.getLocalFlow() && mainFlw.getLocalFlow().title != null) {
      rt = mainFlw.getLocalFlow().title.substring(0, 8);
      if(mainFlw.getLocalFlow().lineNo > 0) {
        mainFlw.getLocalFlow().lineNo--;
        try {
          mainFlw.getLocalFlow().reOpen();
        } catch(Exception e) {
          return "busy.";
        }
      }
    }
    // follow nested flows until a frame name is reached
    while(rt.startsWith("f")) {
      FlowControl fl = mainFlw.getLocalFlow();
      if((r = fl.flowFound(FlowControl.coursePath, rt.concat(".flw"), 1, 0)) == null) {
        // the nested flow shows nothing: go on after it, as the flow itself does
        if((rt = mainFlw.getNextFrame()) == null) return null;
        continue;
      }
      try {
        mainFlw.getLocalFlow().reOpen();
      } catch(Exception e) {
        return "busy.";
      }
      mainFlw.getLocalFlow().getStartDispPath(0, 0);
      if(!r.startsWith("t")) {
        if(r.equals("damy") || r.startsWith("Branch", 9)) {
          r = fl.flowFound(FlowControl.coursePath, rt.concat(".flw"), 1, 0);
        }
        String[] kf = Tool.divideToken(r, ",");
        rt = kf[0];
        continue;
      }
      mainFlw.getLocalFlow().title = r + "/text.html";
      if(mainFlw.getLocalFlow().lineNo > 0) {
        mainFlw.getLocalFlow().lineNo--;
        try {
          mainFlw.getLocalFlow().reOpen();
        } catch(Exception e) {
          return "busy.";
        }
      }
      break;
    }
    // A 9-character name loses its last letter; when that letter is "t" or "T" during a teacher
    // call, the main flow moves on until a name without it appears.
    if(rt.length() == 9) {
      char[] b = new char[1];
      rt.getChars(8, 9, b, 0);
      rt = rt.substring(0, 8);
      if(b[0] == 'T' || b[0] == 't') {
        int teacherCallF = 0;
        if(net != null || srvcon != null) teacherCallF = sst.teacherCallF;
        if(teacherCallF != 0) {
          do {
            rt = mainFlw.getNextFrame();
          } while(rt != null && rt.length() == 9 && rt.toLowerCase().endsWith("t"));
        }
      }
    }
    // A main-flow title, when titles are on, is shown before the resolved frame.
    if(titlePresentationFlg && chkFxTitleFrame(mainFlw.title) != null) {
      if(mainFlw.getLocalFlow().lineNo > 0) {
        mainFlw.getLocalFlow().lineNo--;
        try {
          mainFlw.getLocalFlow().reOpen();
        } catch(Exception e) {
          return "busy.";
        }
      }
      rt = mainFlw.title.substring(0, 8);
      mainFlw.title = null;
    }
    return rt;
  }

  public String chkTitleFrame(String start) {
    if(start != null && start != "") {
      String[] k = Tool.divideToken(start, "#");
      if(k == null) return chkTitleFrame();
      if(k.length > 2) {
        if(k[2].compareToIgnoreCase("true") == 0) endRestartFlg = true;
        else endRestartFlg = false;
      }
      if(k.length > 1) {
        if(k[1].compareToIgnoreCase("true") == 0) timeControlFlg = true;
        else timeControlFlg = false;
      }
      if(k.length > 0) {
        if(k[0].length() == 8 && k[0].startsWith("f")) {
          framePath = flowFound(k[0] + ".flw", 1, 0);
        } else {
          framePath = getBeginFramePath(k[0]);
        }
      }
      return getStartFrame();
    }
    return chkTitleFrame();
  }

  /**
   * Returns its argument as given.
   */
  public String chkFxTitleFrame(String titleurl) {
    return titleurl;
  }

  /**
   * Chooses the first page: it resolves framePath from course.cap if it is still unset, ends the
   * session on "damy", and for "t" frames or a flow title sets titlef so that getStartFrame shows
   * the title before the frame.
   */
  public String chkTitleFrame() {
    if(framePath == null) {
      framePath = getStartFramePath(coursePath + "course.cap");
      if(framePath != null && framePath.endsWith("T")) framePath = framePath.substring(0, 8);
      passWord = getPassword();
    }
    if(framePath.startsWith("damy")) {
      endCai();
      return "finished.";
    }
    if(framePath.startsWith("t")) {
      titlef = chkFxTitleFrame(coursePath + framePath + "/text.html");
    } else {
      titlef = mainFlw.getLocalFlow().title;
      if(titlef != null) {
        titlef = coursePath + titlef;
        mainFlw.getLocalFlow().title = null;
        // The flow steps back one line and reopens, so the line that produced the title is read
        // again after it is shown.
        mainFlw.getLocalFlow().lineNo--;
        try {
          mainFlw.getLocalFlow().reOpen();
        } catch(Exception e) {
          return "busy.";
        }
        if(mainFlw.getLocalFlow().ErrNo < 0) {
          userVm += ":chkTitle";
          mainFlw.errExitlog();
          return "busy.";
        }
      }
    }
    return getStartFrame();
  }

  /**
   * Returns 0 and stores the page in nextFrame when the local flow has an opening page; it returns
   * -1 otherwise or while titles are off.
   */
  public int openingCall() {
    if(!titlePresentationFlg) return -1;
    String name = mainFlw.getLocalFlow().openingCall();
    if(name != null) {
      nextFrame = name;
      return 0;
    }
    return -1;
  }

  /**
   * Builds the present and next part of a record; an empty or NUL attribute is written as a space,
   * and add, when given, is appended after the time.
   */
  public String makeRecString(RecStruct pr, RecStruct nr, String z, long t, String add) {
    if(z.length() < 1) z = " ";
    if(z.charAt(0) == '\0') z = " ";
    String rec = "<present flow=\"" + pr.flwname + "\" line=\"" + pr.lineNo + "\" display=\"" + pr.dspname + "\" />"
        + "<next flow=\"" + nr.flwname + "\" line=\"" + nr.lineNo + "\" display=\"" + nr.dspname + "\" />"
        + "<attribute>" + z + "</attribute><time>" + t + "</time>";
    pr = null;
    nr = null;
    if(add != null) rec = rec + add;
    return rec;
  }

  /**
   * Sends a skip record without state to whichever connection is open and returns 0.
   */
  public int skipRecTrans(String flwname, String dspname) {
    String rec = "<skip><present flow=\"" + flwname + "\" display=\"" + dspname + "\" /></skip>";
    if(net != null) {
      orderParamset();
      net.recTransmission(rec, null);
    } else if(srvcon != null) {
      orderParamset();
      srvcon.recTransmission(null, rec, null);
    }
    return 0;
  }

  /**
   * On connected sessions, copies the local state into sst, marks it finished at the end, and
   * sends the record with state only when a next frame exists. A servlet reply of 1 turns the
   * result into "finished." and any other non-zero reply into "relogin.", and either ends the
   * course. "teacherCalled." is returned as "finished.".
   */
  public String recTrans(String nextFrame, String rec, String itn) {
    if(net != null || srvcon != null) {
      sst.allCopy(mainFlw.getLocalSST());
      if(nextFrame != null && nextFrame.equals("finished.")) sst.setFinishedFlg();
      int recf = 0;
      if(nextFrame != null) {
        orderParamset();
        if(net != null) {
          net.recTransmission(rec, sst);
        } else if(srvcon != null) {
          recf = srvcon.recTransmission(itn, rec, sst);
        }
      } else if(net != null) {
        net.recTransmission(rec, null);
      } else if(srvcon != null) {
        recf = srvcon.recTransmission(itn, rec, null);
      }
      if(recf != 0) {
        if(recf == 1) nextFrame = "finished.";
        else nextFrame = "relogin.";
        endCourse();
        studyReady = true;
      }
    }
    if(nextFrame != null && nextFrame.equals("teacherCalled.")) nextFrame = "finished.";
    return nextFrame;
  }

  /**
   * Forward move without judging: it takes the main flow's next frame, passes over teacher-call
   * frames, resolves "J" targets and opening pages, reverts free-format values, records the move
   * and sends it. The result is a page URL or a sentinel such as "finished." or "busy.".
   */
  public synchronized String getNextFrame() {
    String nxDname = new String();
    String zokusei = " ";
    if(frdata != null) {
      zokusei = String.valueOf(frdata.attribute);
      if(zokusei.length() < 1) zokusei = " ";
    }
    String rec = new String();
    long endTime = (System.currentTimeMillis() - startTime)/1000;
    if(endTime < 0) endTime = 0;
    endTime++;
    FlowControl fl = mainFlw.getLocalFlow();
    mainFlw.getLocalSST().setSeconds((int)endTime);
    RecStruct prec = new RecStruct(fl.flwname.substring(0,fl.flwname.length()-4), fl.flwcomment, fl.lineNo, dname, fl.dspComment );

    nextFrame = null;
    if(mainFlw != null) {
      boolean ext = false;
      for(;;) {
        nextFrame = mainFlw.getNextFrame();
        if(nextFrame == null) break;
        // A "finished." from the flow is handled the same as having no next frame.
        if(nextFrame.equals("finished.")) {
          nextFrame = null;
          break;
        }
        // Anything other than a 9-character name, such as an 8-character frame or a "J" target,
        // ends the loop unchanged.
        if(nextFrame.length() != 9) break;
        if(!nextFrame.toLowerCase().endsWith("t")) {
          nextFrame = nextFrame.substring(0,8);
          break;
        }
        nextFrame = nextFrame.substring(0,8);
        int teacherCallF = 0;
        if(net != null || srvcon != null) teacherCallF = sst.teacherCallF;
        if(teacherCallF == 0) break;
        fl = mainFlw.getLocalFlow();
        if(skipRecTrans(fl.flwname.substring(0,fl.flwname.length()-4), nextFrame) != 0) {
          nextFrame = null;
          break;
        }
        if(teacherCallF == 2) ext = true;
      }
      if(nextFrame != null) nxDname = nextFrame;
      if(ext) nextFrame = "teacherCalled.";
    }
    if(nextFrame == null) {
      if(net != null) {
        nextFrame = "finished.";
      } else if(srvcon != null) {
        nextFrame = "finished.";
      } else {
        // Standalone end with end-restart returns the restart page directly, closing the flow
        // without sending a record.
        if(endRestartFlg) {
          nextFrame = coursePath + reStartFile;
          mainFlw.close();
          return nextFrame;
        }
        nextFrame = "finished.";
      }
      nxDname = nextFrame;
    } else if(nextFrame.startsWith("J")) {
      if(!nextFrame.startsWith("Jhttp://")
        && !nextFrame.startsWith("Jhttps://") ) {
        nextFrame = getJumpUrl(nextFrame);
      }
    } else if(!nextFrame.equals("teacherCalled.")) {
      if(nextFrame.equals("busy.")) {
        userVm += ":NextFrame1";
        mainFlw.errExitlog();
        return nextFrame;
      }
      framePath = nextFrame;
      nextFrame = coursePath + nextFrame + "/text.html";
      if(openingCall() == 0) {
        nxDname = nextFrame.substring(coursePath.length(),coursePath.length()+8);
        mainFlw.getLocalFlow().lineNo--;
        try {
          mainFlw.getLocalFlow().reOpen();
        } catch (Exception e) {
          nextFrame = "notfound.";
        }
        if(mainFlw.getLocalFlow().ErrNo < 0) {
          userVm += ":NextFrame2";
          mainFlw.errExitlog();
          return "busy.";
        }
      }
    }
    if(nextFrame != null && frdata != null && frdata.freeFormat.length() > 1) {
      mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat,false);
    }
    fl = mainFlw.getLocalFlow();
    String fl_dspComment;
    if (nextFrame.equals("finished.")) {
      fl_dspComment = "学習終了";
    } else {
      fl_dspComment = fl.dspComment;
    }
    RecStruct nrec = new RecStruct(fl.flwname.substring(0,fl.flwname.length()-4), fl.flwcomment, fl.lineNo, nxDname, fl_dspComment );
    rec = makeRecString(prec,nrec,zokusei, endTime, null);
    String itn = new StringBuffer(String.valueOf(prec.flwcomment)).append("\t").
    append(prec.dspcomment).append("\t").
    append(endTime).append("\t").
    append(nrec.flwcomment).append("\t").
    append(nrec.dspcomment).toString();
    nextFrame = recTrans(nextFrame,rec,itn);
    if (nextFrame.equals("finished.") || nextFrame.equals("teacherCalled.")){
      nextFrame = "finished.";
      if(srvcon != null ) {
        String returnurl = srvcon.returnHome();
        try {
          if(returnurl.startsWith("J")
            && !returnurl.startsWith("Jhttp://")
            && !returnurl.startsWith("Jhttps://") ) {
            nextFrame = getJumpUrl(returnurl);
          }
        } catch (Exception e) {
        }
      }
    }
    System.out.println("次は:" + nextFrame + ":時間：" + endTime);
    if(nextFrame.equals("busy.")) {
      userVm += ":NextFrame3";
      mainFlw.errExitlog();
    } else if(net != null) {
      reopeningInfo = mainFlw.getFrameHistory("");
      String st = net.getLocalSST( mainFlw.getLocalSST() );
      if( st != null ) nextFrame += st;
    }
    return nextFrame;
  }

  /**
   * Reads a state variable by prefix: "L05" gives getL(5), "ANS" gives getL(0), "D03" gives
   * getD(3), and the listed three-letter names go to getEtcSST. Any other name is read as an int
   * through getV, and "0" is returned when there is no main flow.
   */
  public String getSstV(String variable) {
  	if(mainFlw == null) return "0";
    if(variable.startsWith("L")) return mainFlw.getLocalSST().getL( Integer.parseInt( variable.substring(1,3) ) );
    if(variable.startsWith("ANS")) return mainFlw.getLocalSST().getL( 0 );
    if(variable.startsWith("D0")) return Double.toString( mainFlw.getLocalSST().getD( Integer.parseInt( variable.substring(1,3) ) ) );
    if(variable.startsWith("CLS")) return Integer.toString(mainFlw.getLocalSST().classNum);
   	if(variable.startsWith("NO.")) return Long.toString(mainFlw.getLocalSST().studentNum);
  	if(variable.startsWith("YER")
  		|| variable.startsWith("MON")
  		|| variable.startsWith("DAY")
  		|| variable.startsWith("WEK")
  		|| variable.startsWith("APM")
  		|| variable.startsWith("NAM")
  		|| variable.startsWith("VER")
  		|| variable.startsWith("RDY")
  		|| variable.startsWith("CSN")
  	) {
      return mainFlw.getLocalSST().getEtcSST(variable);
    }
    return Integer.toString(mainFlw.getLocalSST().getV(variable,0));
  }

  public double SetSstV(String variable,String value) {
  	return setSstV(variable,value);
  }

  /**
   * Parses value as a double, using 0 when it is not numeric, and stores it by prefix: "L" and
   * "ANS" keep the text, "D" a double, "INT" an int, and "F" a flag that is true for "true" or any
   * non-zero number. Other names go to setV as an int, and the returned number comes from setV for
   * "D" and those names.
   */
  public double setSstV(String variable,String value) {
		double r=0;
		try {
			r = Double.valueOf(value);
		} catch(NumberFormatException e) {
			r = 0;
		}
    if(variable.startsWith("L")) mainFlw.getLocalSST().setL(value, Integer.parseInt( variable.substring(1,3) )  );
    else if(variable.startsWith("ANS")) {
    	mainFlw.getLocalSST().setL(value, 0 );
    	mainFlw.getLocalSST().setAnswer(r);
    } else if(variable.startsWith("D")) {
    	r = mainFlw.getLocalSST().setV(variable, r);
    } else if(variable.startsWith("INT")) {
    	mainFlw.getLocalSST().setAuthorInt(variable,(int) r);
    } else if(variable.startsWith("F")) {
			boolean f = false;
    	if(value.equalsIgnoreCase("true")) f = true;
    	else if(r != 0) f = true;
    	mainFlw.getLocalSST().setAuthorFlag(variable, f);
    } else r = mainFlw.getLocalSST().setV(variable,(int) r);
		return r;
	}

	/**
	 * With p 0 it gives the flow-name history followed by the current flow name without ".flw" in
	 * parentheses; otherwise the display comment and frame directory, or "(開始)" before any frame.
	 */
	public String getLearningPosition(int p) {
		FlowControl fl = mainFlw.getLocalFlow();
 		String flw = new String();
 		if(p == 0) {
  		flw = mainFlw.getFlwNameHistory("");
  		flw = new StringBuffer(flw).append("(").
  					append(fl.flwname.substring(0,fl.flwname.length()-4)).append(")").toString();
  		} else if(dname.length() > 0) {

  			flw = new StringBuffer(flw).append(fl.dspComment).
  				append("(").append(dname).append(")").toString();
  		} else {
  			flw = new StringBuffer(flw).append("(開始)").toString();
  		}
  		return flw;
 	}

  /**
   * Chooses the frame after a judgment and returns its URL, or null at the end with framePath set
   * to "finished.". When the last two history entries are not flows, no decision line is read;
   * otherwise the flow's decision line for str and cnt gives the target. No target, or "NULL",
   * means continue in the flow.
   */
  public String retryjob(FlowControl fl, int cnt, String str) {
    if(frdata != null && frdata.freeFormat.length() > 1) {
      mainFlw.getLocalSST().freeFormatAandR(frdata.freeFormat, false);
    }
    String[] k = null;
    String next = null;
    try {
      String so = "";
      so = mainFlw.getFrameHistory(so);
      String[] hs = Tool.divideToken(so, ",");
      if(hs != null && hs.length > 2 && !hs[hs.length - 2].startsWith("f") && !hs[hs.length - 1].startsWith("f")) {
        k = null;
      } else {
        k = fl.getDecisionParam(str, cnt);
      }
    } catch(IOException e) {
      return "notfound.";
    }
    next = "0";
    if(k == null) {
      next = "0";
    } else if(k.length < 4) {
      next = "0";
    } else {
      // Five or more fields supply the target, comment and branch frame; exactly four use field 3
      // both as target and branch frame.
      if(k.length > 4) {
        next = k[2];
        fl.branchFrame = k[4];
        fl.dspComment = k[3];
      } else {
        fl.branchFrame = k[3];
        next = k[3];
      }
      if(next.equals("NULL")) next = "0";
    }
    if(next.equals("0")) {
      next = null;
      if(mainFlw != null) next = mainFlw.getNextFrame();
      if(next != null) {
        framePath = next;
        if(next.startsWith("J")) {
          if(!next.startsWith("Jhttp://") && !next.startsWith("Jhttps://")) {
            next = getJumpUrl(next);
          }
        } else {
          next = coursePath + next + "/text.html";
        }
      } else {
        framePath = null;
      }
    } else {
      String nex = next.toLowerCase();
      // Targets not starting with "d" are resolved by the flow, or by designation number when that
      // yields nothing, with "Ret..." and "End" taken as 0.
      if(!nex.startsWith("d")) {
        try {
          fl.reOpen();
        } catch(Exception e) {
          return "notfound.";
        }
        nex = next;
        next = mainFlw.getLocalFlow().getNullOrNumberFrame(next);
        if(next == null) {
          if(nex != null && (nex.startsWith("Ret") || nex.equals("End"))) nex = "0";
          try {
            next = mainFlw.getDesignationFrame(Integer.valueOf(nex));
          } catch(Exception e) {
            next = null;
          }
          if(next == null) next = "finished.";
          if(next.equals("finished.")) {
            framePath = next;
            return null;
          }
        } else if(next.equals("finished.")) {
          next = getMainFrameEnd();
        } else if(next.equals("notfound.")) {
          framePath = next;
          System.out.println("論理的に進めない画面or画面群が指定されました。");
          return null;
        }
      } else {
        next = nex;
      }
      if(next != null) {
        // pad a bare number to a "d" + 7 digit frame name
        if(next.length() < 7) {
          while(next.length() < 7) next = "0" + next;
          next = "d" + next;
        }
        framePath = next;
        next = coursePath + next + "/text.html";
      } else {
        framePath = null;
      }
    }
    return next;
  }

  public String getMainFrameEnd() {
    mainFlw.sst.allCopy(mainFlw.getLocalSST());
    mainFlw.resetLocalFlow();
    return mainFlw.getStartDispPath(9999999, 0);
  }

	/**
	 * Marks the message as shown for setNumberOfQuestions and returns an empty string rather than
	 * null.
	 */
	public String getMessage(){
    msgVf=true;
    if(msg == null) msg = new String();
	  return msg;
	}

	/** メッセージ・エリア表示非表示		 */
	public void setMsgArea(boolean f){
		msgv = f;
	}

	/**
	 * The colour is ignored; the call restarts the answer clock.
	 */
	public void setBgColor(String bgColor){
  	startTime = (System.currentTimeMillis());
	}

  /**
   * Turns a relative "J" target into one beside the course directory: with a course path ending in
   * "/root/c1/" and "Jc2/frame.html" the result ends in "J.../root/c2/frame.html". It also
   * advances the main flow one frame and saves the history, and it expects the course path to end
   * in "/".
   */
  public String getJumpUrl( String j ) {
    String cb = coursePath.substring(0,coursePath.length()-1);
  	int cbidx = cb.lastIndexOf("/");
    String courseDirPath = "J" + cb.substring(0,cbidx+1) + j.substring(1);
  	mainFlw.getNextFrame();
    reopeningInfo = mainFlw.getFrameHistory("");
    return courseDirPath;
  }

  /**
   * Strings longer than four characters lose their first four, or eleven when they start with
   * "?TYPE" or "?type", so "?id=u01" becomes "u01". An id starting with "standalone" opens a
   * standalone session with the rest of the string, and any other id opens a servlet session.
   */
  public String chkID(String a) {
  	if(a.length() > 4) {
    	int del = 4;
    	if(a.startsWith("?TYPE")) del = del+7;
    	else if(a.startsWith("?type")) del = del+7;
  		a = a.substring(del);
  	}
  	userId = a;
    errMsgFlg = 0;
  	if(a.startsWith("standalone")) {
      sConnection(a.substring( "standalone".length() ) );
    } else {
	  	srvConnection(a);
  	}
  	return a;
  }

  /**
   * userVm becomes the JVM vendor followed by buildNo, which is replaced by java.version when the
   * vendor starts with "sun" in any case; error paths later append markers to it.
   */
  public void setbuildNo(String buildNo) {
    String vendor = System.getProperty("java.vendor").toLowerCase();
    if(vendor.startsWith("sun")) buildNo = System.getProperty("java.version");
    userVm = new StringBuffer(System.getProperty("java.vendor")).append(buildNo).toString();
  }

}
