/*
 * Parses one branch record of a fixed byte size from a binary stream, then chooses which message
 * to show. setDivergenceControl fills the condition and result fields that setMatchingSelectMsg
 * reads, so it must be called first. The constructor only sets the defaults that remain if the
 * record is short or malformed.
 */
package jp.gr.study.webtime;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * 分岐制御データ。
 * 分岐条件、再試行メッセージ番号、最終メッセージ番号、再試行指示、ユーザフリー記述を保持する。
 */
public class DivergenceControl {

    long size;
    int no;
    String divergenceCondition;
    int reTrialMessageNo;
    int finalMessageNo;
    boolean reTrialExcuseFlg;
    int placeOfTheDivergence;
    String freeFormat; // ユーザフリー記述

    /**
     * Set by setMatchingSelectMsg: true when the retry path was taken.
     */
    boolean retry = false;

    // Constructor
    public DivergenceControl(long dsize, int n) {
        size = dsize; // データサイズ
        no = n; // データ番号
        reTrialMessageNo = 0; // 再試行メッセージ番号
        finalMessageNo = 0; // 最終メッセージ番号
        reTrialExcuseFlg = false; // 再試行指示
        placeOfTheDivergence = 0; // 再試行時の処理
        freeFormat = null; // ユーザフリー記述
    }

    /**
     * 分岐条件(\0終端)と、それに続く結果情報(MS/ME/SY/CM)を読み込む。
     */
    public void setDivergenceControl(BufferedInputStream frFh) throws IOException {
        String tag;
        byte[] buf = new byte[(int) size];
        int ss = frFh.read(buf); // size Bytes
        // A short read leaves every field at its default, including a null condition.
        if (ss < size)
            return;
        // 判別条件
        int i = Tool.codeSearch(buf, (byte) 0, 0);
        // The condition ends at the zero byte found by Tool.codeSearch; a negative result stops
        // parsing.
        if (i < 0)
            return;
        // 分岐条件
        divergenceCondition = new String(buf, 0, i, "Windows-31J");
        i++;
        // 結果情報
        while (i < buf.length) {
            tag = new String(buf, i, 2);
            i += 2;
            // Each entry is a two-byte tag: MS and ME carry one unsigned byte, SY none, CM a
            // two-byte length plus text; other tags are passed over without reading a value.
            if (tag.equals("MS")) { // 再試行，先頭へ
                reTrialMessageNo = buf[i] & 0xff;
                if (reTrialMessageNo > 0) {
                    reTrialExcuseFlg = true;
                }
                i += 1;
                continue;
            }
            if (tag.equals("ME")) { // 最終メッセージ
                finalMessageNo = buf[i] & 0xff;
                i += 1;
                continue;
            }
            if (tag.equals("SY")) {
                reTrialExcuseFlg = true;
                continue;
            } // システムフラグ処理，成否記録
            if (tag.equals("CM")) {
                // Length is high byte times 256 plus low byte, e.g. 0x01 0x02 gives 258.
                int sz = (buf[i] & 0xff) * 256 + (buf[i + 1] & 0xff); // ユーザフリー記述
                i += 2;
                if (sz != 0) {
                    freeFormat = new String(buf, i, sz, "Windows-31J");
                    i += sz;
                }
                continue;
            }
        }
    }

    /**
     * 実行回数と再試行指示により、表示するメッセージを選ぶ
     * 
     * @param shikouKaisu
     *            実行回数
     * @param msgs
     *            表示メッセージ
     * @return 表示メッセージ
     */
    public String setMatchingSelectMsg(int shikouKaisu, String msgs[]) {
        String msg = null;
        // Message numbers are 1-based and 0 means none: finalMessageNo 3 returns msgs[2], and 0
        // returns null.
        if (reTrialExcuseFlg && shikouKaisu > 0) {
            if (reTrialMessageNo > 0) {
                msg = msgs[reTrialMessageNo - 1]; // 再試行
            }
            retry = true;
        } else {
            if (finalMessageNo > 0) {
                msg = msgs[finalMessageNo - 1]; // 最終
            }
            retry = false;
        }
        return msg;
    }

}
