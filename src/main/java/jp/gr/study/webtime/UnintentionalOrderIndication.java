/*
 * Tracks which question screens remain and chooses the next one to show. setQuestionScreen reads a
 * numbered script into three parallel arrays of pending entries, skipping screens whose bit is
 * already set in finished. getNextFrame picks an entry and remembers it in exNo, and
 * setQuestionFinished then sets that screen's bit and removes the entry. The constructor can seed
 * the finished bits from sst.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;

public class UnintentionalOrderIndication  {
  
  int		MAXNUM		= 248;	/*画面数は248問まで*/
  /**
   * questionNum counts every screen in the script and unIndicationNum the pending ones, so their
   * difference is the number already finished.
   */
  int		questionNum;
  int		unIndicationNum;
  short		questionScreen[] = new short[MAXNUM];/*選択順*/
  int		questionScreenNo[] = new int[MAXNUM];

  boolean	fixation[] = new boolean[MAXNUM];
  /**
   * Bit n%8 of byte n/8 marks 0-based screen n as done; 31 bytes cover 248 screens.
   */
  byte		finished[];					//設問を終了したフラグ
   String	endjob;
  int		examinationQuestionNum;
  String	startjob;
  /*  最後に選択した画面へ割り込み処理へ処理を渡す変数(初期値は未選択)*/
  int		exNo = -1;
  public UnintentionalOrderIndication(byte[] sst,int max) {
    super();
    questionNum = 0;
    unIndicationNum = 0;
	examinationQuestionNum = 0;

    for (int i = 0; i < MAXNUM; i++) {
      questionScreen[i] = 0;
      questionScreenNo[i] = 0;
      fixation[i] = false;
    }
	finished = new byte[31];//仮248問
	if (sst == null) {
		System.out.println("oder初期化：sst無し");
		for(int i=0;i<finished.length;i++) {
			finished[i] = 0;
		 }
	} else {
		System.out.println("oder初期化：sstあり");
		// An sst longer than 31 bytes throws ArrayIndexOutOfBoundsException here.
		for(int i=0;i<sst.length;i++) {
			finished[i] = sst[i];
		}
		//試験問題数の最大を取得
		examinationQuestionNum = max;
	}
  }
  //画面終了フラグの取得
  public boolean getFinishedQuestion(int mondaiNo) {
    int byt = 0;
  	int bit = 1;
	int sft = 0;
  	// Screen 10 maps to byte 1, mask 0x04; screens past the array read as not finished.
  	byt = mondaiNo/8;
  	if (byt > finished.length -1) return false;
  	sft = mondaiNo % 8;
  	bit = 1 << sft;
	if ( (finished[byt] & bit) == 0 ) {
 		return false;
	}
	return true;
  }
  //画面終了フラグのセット
  public void setFinishedQuestion(int mondaiNo) {
    int byt = 0;
  	int bit = 1;
	int sft = 0;
	byt = mondaiNo/8;
	if (byt > finished.length -1) return;
	sft = mondaiNo % 8;
	bit =  1 << sft;
	sft = finished[byt] & 0xff;
	sft = sft | bit;
	finished[byt] = (byte)(sft &0xff);
  }
  public void reSetQuestionFinished() {
	for(int i=0;i<finished.length;i++) {
		finished[i] = 0;
	 }
    questionNum = 0;
    unIndicationNum = 0;
	examinationQuestionNum = 0;
    for (int i = 0; i < MAXNUM; i++) {
      questionScreen[i] = 0;
      questionScreenNo[i] = 0;
      fixation[i] = false;
    }

  }
  /*画面終了フラグのセット*/
  public void setQuestionFinished() {
  	System.out.println("setQuestionFinished:" + unIndicationNum + ":" + exNo);
  	if( exNo < 0 ) return;
    // Entries hold 1-based script positions, hence the -1. Later entries shift down one slot to
    // close the gap, and exNo is reset so a second call does nothing.
    setFinishedQuestion(questionScreen[exNo]-1);
    unIndicationNum--;
    for (; exNo < unIndicationNum; exNo++)  {
      {
        questionScreen[exNo] = questionScreen[exNo + 1];
        questionScreenNo[exNo] = questionScreenNo[exNo + 1];
        fixation[exNo] = fixation[exNo + 1];
      }
    }
    questionScreen[exNo] = 0;
    questionScreenNo[exNo] = 0;
    fixation[exNo] = false;
    exNo = -1;
  }
 /* 次に表示する画面を得る処理
  *  最後に選択した画面へ割り込み処理へ処理を渡す変数(初期値は未選択)*/
  public String getNextFrame() {
  	String work;
    int no=0;
    exNo = -1;
    if (unIndicationNum == 0)  {
		/*  表示する画面数がない場合    */
      return null;
    }
	if( examinationQuestionNum > 0 ){
	    // Stops once the finished count reaches the exam limit.
	    if(examinationQuestionNum - (questionNum - unIndicationNum) == 0) return null;
	}
    /* 表示画面数が求まったときに行う*/
    for (no = 0; no < unIndicationNum; no++){
      if (questionNum - unIndicationNum + 1 == questionScreen[no]) break;
    }

    if (fixation[no] == false) {/* 設問順に回答するか?*/
      do {
        no = (int)((Math.random() * 1000.0) % unIndicationNum);
      } while( fixation[no]==true);
    }
    exNo = no;
    if (questionScreenNo[no] == 0 ) return null;
    //d画像用の７桁へ内容の書式セット
    work = new String();
    // Pads the screen number to seven digits, so 123 gives d0000123.
    for (work = work + questionScreenNo[no];work.length() < 7; work = "0" + work);
        work = "d" + work;
  return work;
  }
  /**
   * Only lines whose first field equals a counter starting at 0 are used, so numbering must run 0,
   * 1, 2. A blank line makes com null and is skipped through the NullPointerException catch. For 2
   * D0000123 the entry is fixed and its number is 123. Counts are stored only on End or EndD. A
   * bad number, or more than 248 pending entries, stops reading and returns the count so far.
   */
  public int setQuestionScreen(BufferedReader fh) {
  	int line = 0;
  	int num = 0;
    int total = 0;
    if (fh == null) return num;
    try {
	    String buf;
    	while( (buf = fh.readLine()) != null) {
    		try {
    		String[] com = Tool.divideToken(buf,"\t ");
    		if (com.length < 2) continue;
			String nm = Integer.toString(line);
			String com1 = com[1].toLowerCase(); //大にも対応のため
			if( com[0].equals(nm) ) {
				line++;
				if (com.length > 1) {
					if (com[1].equals("Start") || com[1].equals("StartD")) {
						if (com.length > 2) {
							startjob = com[2];
						}
					} else if (com[1].equals("End") || com[1].equals("EndD")) {
						questionNum = total;
						unIndicationNum	= num;
						if (examinationQuestionNum == 0) {
							examinationQuestionNum	= num;
						}
						if (com.length > 2) {
							endjob = com[2];
						}
						return num;
					} else if (com1.startsWith("d")) {
						total++;
						if (!getFinishedQuestion(total-1) ) {
							if (com[1].startsWith("D")) {
								fixation[num] = true;
							}
							questionScreen[num] = (short)(total & 0xff);
							questionScreenNo[num] = Integer.parseInt(com1.substring(1));
							num++;
						}
					}
				}
			}
    		} catch (NullPointerException e){
    			System.out.println( "NullPointerException: "+e);
    		}
		}
    } catch( Exception e ){
	    System.out.println( "getStartDispPath()Exception: "+e);
    }
    return num;
  }
}
