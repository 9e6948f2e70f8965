/*
 * Loads one frame from a binary stream and answers branch questions about it. setFrameData checks
 * the SCAI signature, skips 24 bytes and reads the screen mode. When the FRME tag follows, it
 * hands that entry's byte count to readFrHd. readFrHd walks tagged entries until the count is used
 * up, builds QuestionControl and DivergenceControl objects, then calls containSameOdrIni.
 * containSameOdr queries the merged same-order lists, and frameJudgment and frameReJudgment choose
 * a branch by passing each condition and the answer category to fl.sst.categoryMatch.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * フレームを保持する
 * フレーム制御データ。
 * 
 * ファイル形式：
 * "SCAI"(4Bytes)、24Bytes、画面モード(1Byte)の後に
 *      FRME  4Bytesサイズ  FrameHd
 * FrameHd は CT/DE/BL/BX/QN/CN/PO/WT/TM/LV/PR/PD 等のタグの繰り返しで構成。
 */
public class FrameData
{
    int hd;
    //結果情報
    //FrameHd
    int no;             //フレーム番号
    byte  screenMode;   //画面モード
    char attribute;     //アトリビュート
    boolean backProhibition; //後戻り禁止
    short questionNo;     //設問数
    short trialNo;        //実行回数
    int answerProhibitionTime;  //解答禁止時間
    int answerWaitingTime;  //解答待ち時間
    int presentationTime;     //提示(解答)最大時間
    String freeFormat;   //フリー記述
    byte authorLevel ;      //著者レベル
    byte evalLevel ;        //評価レベル
    String etc ;            //予備領域
    /**
     * Indexed by the 1-based message number of each CT RL entry minus one; allocated only by a QN
     * entry.
     */
    QuestionControl[] ctrl ;      //メッセージ制御
    int questionCtrlNo;     //メッセージ制御数
    int numberOfDivergence;         //分岐数
    DivergenceControl [] divc;    //分岐制御
    String []sameOrderGtable;   //同順提示リスト登録テーブル
    /**
     * Row j holds one flag per comma-separated element of sameOrderGtable[j], all false after
     * loading.
     */
    boolean [][]sameOrderGflg;  //同順提示フラグ、テーブル行ごとにリスト内の要素数分
    /**
     * Counts controls with a same-order list while reading, then holds the number of distinct
     * lists.
     */
    int sameMx=0;               //構築数
    //Judgment
    int judgedQuestionCtrlNo;
    
    //コンストラクタ
    public FrameData()
    {
        hd = 0;
        no = 0;
        attribute  = 0;
        backProhibition  = false;
        questionNo = 0;
        trialNo = 0;
        answerProhibitionTime = 0;
        answerWaitingTime = 0;
        presentationTime = 0;
        authorLevel = 0;     
        evalLevel  = 0;
        freeFormat = new String();
        etc = new String();
        //メッセージ制御数
        questionCtrlNo = 0;
        numberOfDivergence = 0;    //none
        //judged
        judgedQuestionCtrlNo = -1;
    }
    
    public void setFrameData( BufferedInputStream frFh, int n)
    {
        String tag;
        byte[] fileSig = new byte[4];
        
        try{
            frFh.read( fileSig );
            String sig = new String( fileSig );
            // A wrong signature returns with every field left as the constructor set it.
            if ( !sig.equals("SCAI") ) return;
            frFh.skip( 24 );                      //Bytes
            byte[] mode = new byte[1];
            frFh.read( mode );
            screenMode = mode[0];
            long size=0;
            byte[] command = new byte[4];
            byte[] sizeb = new byte[4];
            frFh.read( command );
            tag = new String( command );
            // Any other tag after the mode byte ends loading with nothing more read.
            if ( tag.equals("FRME") ){
                frFh.read( sizeb );
                size = Tool.size( sizeb );
                no = n;
                size = readFrHd( frFh, size);
            }   
        }catch(Exception e){
            // Read errors, including the IOException for a zero branch count, are printed and
            // swallowed, so fields read before the failure stay set.
            System.out.println("Exception setFrameData: " + e );
            e.printStackTrace();
        }
    }
    
    public long readFrHd(BufferedInputStream frFh, long size) throws IOException
    {
        byte [] buf1 = new byte[1];
        byte [] buf2 = new byte[2];
        byte [] buf4 = new byte[4];
        long csize;
        String tag;
        int n,i;
        byte[] sbCommand = new byte[2];
        // Reset so a repeated load counts same-order lists afresh.
        sameMx=0;

        frFh.read( buf2 );
        size -= buf2.length;
        
        // size can end below zero when an entry overruns the declared count; the loop stops once
        // it is not positive.
        while ( size > 0){        
            frFh.read( sbCommand );
            size -= sbCommand.length;
            tag = new String( sbCommand );
            if ( tag.equals("CT")){
                //結果情報 リザルトとコントロールエントリ種別
                frFh.read( sbCommand );
                size -= sbCommand.length;
                tag = new String( sbCommand );
                if ( tag.equals("RL") ){
                    // Message entries are parsed only after a QN entry has allocated ctrl; before
                    // that they are skipped by their declared size.
                    if ( questionNo > 0 ){
                        //part 3 : MessageControlHead
                        //結果情報サイズ　4B
                        frFh.read( buf4 );
                        size -= buf4.length;
                        csize=Tool.size( buf4 );
                        // The whole entry size is charged up front, so QuestionControl consumes
                        // the rest without further bookkeeping here.
                        size -= csize;                
                        //CtrlMsgNo
                        frFh.read( buf1 );
                        csize -= buf1.length;
                        // Message numbers are 1-based: number 1 fills ctrl[0].
                        n = buf1[0] - 1;
                        ctrl[ n ] = new QuestionControl( csize, n );
                        ctrl[ n ].setQuestionControl( frFh );
                        // Only lists longer than one character count toward sameMx, which sizes
                        // the tables built afterwards.
                        if ( ctrl[n].sameOrderG.length() > 1 ) sameMx++;
                    } else {
                        //invisible message
                        frFh.read( buf4 );
                        size -= buf4.length;
                        csize=Tool.size( buf4 );
                        frFh.skip(csize);
                        size -= csize;
                    } 
                } else {
                    //invisible number: skipped by the entry's own four-byte size, as RL is
                    frFh.read( buf4 );
                    size -= buf4.length;
                    csize=Tool.size( buf4 );
                    frFh.skip(csize);
                    size -= csize;
                }                
            } else if ( tag.equals("DE") ) {
                frFh.read( sbCommand );
                size -= sbCommand.length;
                tag = new String( sbCommand );
                if ( tag.equals("CI") ){
                    //part 4 : TheNumberOfDivergence
                    //結果情報サイズ　4B
                    frFh.read( buf4 );
                    size -= buf4.length;
                    csize=Tool.size( buf4 );
                    // As with CT RL, the full entry size is charged here, and the per-branch
                    // two-byte sizes are not subtracted again.
                    size -= csize;
                    //numberOfDivergence
                    frFh.read( buf1 );
                    // Unsigned count from 0 to 255; zero throws, and setFrameData catches it.
                    numberOfDivergence = buf1[0] & 0x0ff;
                    if ( numberOfDivergence > 0 ){
                        divc = new DivergenceControl[ numberOfDivergence];
                        for( i=0; i< numberOfDivergence; i++){
                            //size of Info.
                            frFh.read( buf2 );
                            csize=Tool.size( buf2 );
                            divc[i] = new DivergenceControl( csize, i );
                            divc[i].setDivergenceControl( frFh );
                        }
                    } else throw new IOException("not TheNumberOfDivergence!!");
                } else {
                    //invisible number: skipped by the entry's own four-byte size, as CI is
                    frFh.read( buf4 );
                    size -= buf4.length;
                    csize=Tool.size( buf4 );
                    frFh.skip(csize);
                    size -= csize;
                }                
            } else if ( tag.equals("BL") ){
                frFh.read( buf1 );
                size -= buf1.length;
                attribute = (char)buf1[0];                  //アトリビュート
            } else if ( tag.equals("BX")){                  //後戻り禁止
                // BX carries no payload; its presence alone sets the flag.
                backProhibition = true;
            } else if ( tag.equals("QN")){   //question
                frFh.read( buf1 );
                size -= buf1.length;
                // Unsigned byte, so up to 255 questions; zero leaves ctrl unallocated.
                questionNo = (short)(buf1[0] & 0x0ff);
                if ( questionNo > 0 ){
                    ctrl = new QuestionControl[ questionNo];
                }
            } else if ( tag.equals("CN")){   //trial
                frFh.read( buf1 );
                size -= buf1.length;
                trialNo = (short)(buf1[0] & 0x0ff);                              //trial number
            } else if ( tag.equals("PO")){                                      //解答禁止時間
                frFh.read( buf2 );    
                size -= buf2.length;
                answerProhibitionTime = (int)Tool.size(buf2);
            } else if ( tag.equals("WT")){                                        //解答待ち時間
                frFh.read( buf2 );    
                size -= buf2.length;
                answerWaitingTime = (int)Tool.size(buf2);                           //時間
            } else if ( tag.equals("TM")){                                        //提示最大時間
                frFh.read( buf1 );    
                size -= buf1.length;
                presentationTime = buf1[0] &0xff;                                   //時間
            } else if ( tag.equals("LV")){                       //著者,評価レベル
                frFh.read( buf2 );    
                size -= buf2.length;
                authorLevel = buf2[0];
                evalLevel = buf2[1];
            } else if ( tag.equals("PR") ){      //prepend  ユーザフリー記述
                frFh.read( buf2 );                  //binary
                size -= buf2.length;
                int bs = (int)Tool.size( buf2 );    //byte to int
                byte[] buf = new byte[ bs ];                  
                frFh.read( buf );
                size -= bs;
                // Decoded with the platform default charset, while the branch and answer text
                // elsewhere uses Windows-31J.
                freeFormat = new String( buf );
            } else if ( tag.equals("PD") ){      //padding
            } else {                                            //invisible SubMsg number
                // Any other tag is taken to carry a two-byte length followed by that many bytes,
                // which are skipped; PD consumes nothing beyond its tag.
                frFh.read( buf2 );
                size -= buf2.length;
                csize= Tool.size(buf2);
                frFh.skip(csize);
                size -= csize;
            }   
        }
        //設問がなければ実行回数も0
        if ( questionNo == 0 ) trialNo = 0;
        //同順提示リストを構築する。
        containSameOdrIni();
        // Returns what remains of size: zero when the entries fill it exactly, negative on
        // overrun.
        return size;
    }
    //内容を読み出したあとに呼び出さないといけない。
    //同順提示リストを構築する。同じリストは一つにまとめる。
    public void containSameOdrIni()
    {
        int i,j,k,m;
        // Lists equal as strings are merged. For each control with a list longer than one character,
        // as readFrHd counts them into sameMx, the first j rows are searched and only an unseen list
        // is appended, so j ends as the distinct count.
        if ( sameMx > 0 ){
            sameOrderGtable = new String[sameMx];
            sameOrderGflg = new boolean[sameMx][];
            for ( j=i=0; i < questionNo; i++ ){
                boolean f = false;
                if ( ctrl[i] == null || ctrl[i].sameOrderG.length() < 2 ) continue;
                //登録済みか探す
                for ( k=0; k<j; k++ ){
                    if ( (f = sameOrderGtable[k].equals(ctrl[i].sameOrderG) ) == true) break;
                }
                //未登録なら追加
                if ( !f ){
                    sameOrderGtable[j] = ctrl[i].sameOrderG;
                    // Elements are counted as commas plus one, e.g. "1,3,5" gives 3 flags.
                    m = Tool.strcnt(ctrl[i].sameOrderG, ',') + 1;    //「,」の数+1＝要素数
                    sameOrderGflg[j] = new boolean[m];
                    while( m > 0 ) {
                        sameOrderGflg[j][m-1]=false;
                        m--;
                    }
                    j++;
                }    
            }
            // sameMx shrinks from the control count to the distinct count: three controls sharing
            // "1,2" leave 1.
            sameMx = j;
        }
    }
    //番号noがm番目のリストに所属しているかどうか。
    //リストは昇順として、noを超えた時点でfalse
    public boolean containSameOdr( int no, int m )
    {
        // Elements are parsed in order and assumed ascending: with "2,4,7" and no 5 the scan
        // returns false at 7, and no 4 returns true. A non-numeric element throws
        // NumberFormatException.
        String k [] = Tool.divideToken( sameOrderGtable[m], ",");
        for ( int j=0; j< k.length; j++){
            if ( Integer.valueOf(k[j]).intValue() > no ) return false;
            else if ( Integer.valueOf(k[j]).intValue() == no ) return true;
        }
        return false;
    }
    //ReJudgement
    //"R"で始まる分岐のうち、shikou番目に一致したもの。足りなければ最後に一致したもの、一致なしは-1
    public int frameReJudgment( FlowControl fl, String ans_c, int shikou)
    {
        int i;
        // Only conditions starting with R and at least two characters long are tried, matched
        // without the R. Each match decrements shikou, so the shikou-th match is returned. With
        // matches at 1 and 4 and shikou 3, the last match, 4, is returned; no match gives -1.
        int b = -1;
        for ( i=0; i < numberOfDivergence; i++){
            if ( divc[i].divergenceCondition.startsWith("R") && divc[i].divergenceCondition.length() >=2 ){
                if ( fl.sst.categoryMatch(divc[i].divergenceCondition.substring(1), ans_c) ){
                    if ( --shikou == 0 ) return i;
                    b = i;
                 }
            }
        }
        return b;
    }
    //Judment
    //一致した分岐番号、一致なしは最初のZの位置か-1
    public int frameJudgment( FlowControl fl, String ans_c)
    {
        int i;
        // R conditions are ignored, and Z acts as a fallback: b keeps the first Z index, and the
        // scan stops at the first condition fl.sst accepts.
        int b = -1;
        boolean f = false;
        for ( i=0; i < numberOfDivergence; i++){
            if ( !divc[i].divergenceCondition.startsWith("R") )
            {
                if ( divc[i].divergenceCondition.equals("Z") ){
                    if ( b < 0 ) b = i;
                    continue;
                }
                if ( (f = fl.sst.categoryMatch(divc[i].divergenceCondition, ans_c)) == true){
                    break;
                }
            }
        }
        if ( f ){
            // A match found after a Z is flagged as -1000 minus its index: Z at 0 and a match at 2
            // give -1002. With no match, the first Z index or -1 is returned.
            return (b < 0) ? i : (-1000 - i);  //先にZがあれば-1000-i
        }
        return b;
    }
}
