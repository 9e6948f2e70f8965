/*
 * Reads one answer record from a binary stream: four one-byte fields, an answer string ending in a
 * zero byte, and an optional CM entry with free text. size starts as the record length and shrinks
 * as bytes are consumed, so what remains decides whether the trailing entry is parsed.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * 解答情報を保持するクラス。
 * 解答情報は回答種、回答区分、解答判別ＯＮ／ＯＦＦ、部分得点値、解答、フリー記述で構成。
 */
public class ExpectationAnswerControl 
{

    long size;
    int no;
    //解答情報
    char category;
    char type;
    char status;
    short score;
    String expectation;
    String freeFormat;

    // Constructor
    public ExpectationAnswerControl(long esize, int n) {
        size = esize;
        no = n;
        //解答情報
        category = 0;
        type = 0;
        status = 0;
        score = 0;
        expectation = null;
        freeFormat = null;
    }

    public void setExpectationAnswer(BufferedInputStream frFh) throws IOException {
        int i;
        int j;
        byte[] buf1 = new byte[1];
        byte[] buf2 = new byte[2];

        //解答情報
        frFh.read(buf1); //回答種
        size -= buf1.length;
        j = buf1[0];
        // Control bytes below 32 are stored as a space.
        if (j < 32)
            category = ' ';
        else 
            category = (char) buf1[0];
        frFh.read(buf1); //回答区分
        size -= buf1.length;
        type = (char) buf1[0];
        frFh.read(buf1); //解答判別ＯＮ／ＯＦＦ
        size -= buf1.length;
        status = (char) buf1[0];
        frFh.read(buf1); //部分得点値
        size -= buf1.length;
        // The byte is sign-extended, so values above 127 become negative.
        score = buf1[0];
        //解答...可変長
        byte[] buf = new byte[(int) size];
        frFh.read(buf);
        i = Tool.codeSearch( buf, (byte)0, 0);
        // size drops by the answer length plus its terminator; an empty answer drops only the
        // terminator.
        if ( i > 0 ){
            String exp = new String( buf, 0, i, "Windows-31J");
            expectation = Tool.zenTohan( exp );
            exp = null;
            size -= (i+1);      //+null分
        } else {
            size -= 1;
        } 
        //解説情報
        if ( size > 0 ){
            // i now points past the terminator, where a two-byte tag follows.
            i+=1;   //+null分
            String a = new String( buf, i, 2);
            size -= a.length();
            i += a.length();
            if ( a.startsWith("CM", 0)) {
                buf2[0] = buf[i++];
                buf2[1] = buf[i++];
                size -= buf2.length;
                long s = Tool.size( buf2 );
                if ( s > 0 ) {
                    freeFormat = new String( buf, i, (int)s, "Windows-31J");
                    size -= freeFormat.length();
                }
            }
        } 
    }

}
