/*
 * Holds one branch-control block read as text. The constructor parses the block's header line.
 * getBranchDecision then reads one line per branch from flw.fh. setMatchingSelectFrame picks the
 * matching branch and returns its scene instruction. getBranchDecision must run before judgment or
 * setMatchingSelectFrame, because it allocates the arrays they index; matching itself is delegated
 * to flw.sst.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;
import java.io.IOException;

//分岐制御データを保持する。
public class BranchDecisionTreatment {
    int numberOfBranch = 0;
    String freePrg = null;  //ユーザフリー記述
    String[] branchCondition;
    String[] indicationScene;
    BufferedReader fh = null;
    FlowControl flw;
    String[] freeFormat;                //分岐条件別の自由記述
    /**
     * Index chosen by the last setMatchingSelectFrame call; stays -1 until then.
     */
    int Route = -1;
    
    public BranchDecisionTreatment( FlowControl fw, String buf) {
        flw = fw;
        //区切り記号(0x20,0x09を用いる）で分割し、3番目が分岐数
        //a002 H  J030001   APOint;a002
        String[] bk = Tool.divideToken( buf, "\t ");
        // The third tab- or space-separated token is the branch count; fewer than three tokens or
        // a non-numeric count throws here.
        numberOfBranch = Integer.valueOf(bk[2]).intValue(); 
        if ( bk.length > 3 ){
            //コメント
            String [] com = Tool.divideToken( bk[3], ";");
            if ( com.length > 1 ){
                // Only the text after the first ';' of the fourth token is kept as free text.
                freePrg = com[1];
            }
        }
    }

    public int getBranchDecision() throws IOException
    {
        //分岐制御データ
        branchCondition = new String [numberOfBranch];
        indicationScene = new String[numberOfBranch];
        freeFormat = new String[numberOfBranch];    //ユーザフリー記述
        for ( int i=0; numberOfBranch > i; i++ ){
            //G6:C3とG6:D3のパターンがあるので区別する。
            //B030000     J030001                 -2073 NULL	Z	NULL	Z
            //  -3999 Other	Other	Other	
            String buf1 = flw.fh.readLine(); 
            String[] k = Tool.divideToken( buf1, "\t"); 
            //ユーザフリー記述
            if ( k[0].indexOf(";") >=0 ){
                String [] f = Tool.divideToken( k[0], ";");
                branchCondition[i] = f[0];
                if ( f.length > 1 ){
                    freeFormat[i] = f[1];
                }
            } else {
                branchCondition[i] = k[0];
            }
            //指示シーン
            //メッセージ番号ではなく、そのライン位置を指示する。NULL許容
            if (((k[2].startsWith("d")) || (k[2].startsWith("f")) || (k[2].startsWith("C"))) && ( k.length > 4 )){
                indicationScene[i] = k[2] + "," + k[4] + "," + k[3];
            } else if ( k[2].equals("NULL")){
                indicationScene[i] = k[2] + "," + k[3];
            } else {
                //２重起動防止
                indicationScene[i] = "NULL";
            } 
        }
        return numberOfBranch ;
    }
    
    //分岐条件がConditionMatchにより一致しているかを調べる。
    public boolean conditionJudgment( int i)
    {
        return flw.sst.setFreeWriteMatching( branchCondition[i]);
    }
    
    //分岐制御で一致する分岐条件のシーン選択指示を調べる。
    public int judgment()
    {
        boolean f = false;
        int i;
        for ( i = 0; i < numberOfBranch; i++){
            //"Other"と"Z"は無条件に一致とする
            if ( branchCondition[i].equals("Other") || branchCondition[i].equals("Z")){
                f = true;
                break;
            }
            // Otherwise flw.sst decides, and the first matching index wins, so branch order sets
            // priority.
            if ( (f = conditionJudgment( i )) == true ){
                break;
            }
        }
        // With no match the last branch is returned, so zero branches gives -1.
        if ( f == true ){
            //ユーザフリー記述
            if ( freeFormat[i] != null ){
                //フリー文字列を条件にした
                flw.sst.freeFormatAandR( freeFormat[i], true);
            }
            return i;
        }
        //一致なしは最後の分岐
        return numberOfBranch -1;
    }
    
    public String setMatchingSelectFrame()
    {
        int i = judgment();
        Route = i;
        // A negative index only arises when the branch count is zero.
        if ( i < 0 ) return null;
        // BranchLine is 1-based: index 2 gives 3.
        flw.BranchLine = i + 1;
        return indicationScene[i];
    }
    
    
}
