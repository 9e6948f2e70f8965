/*
 * Hands out the numbers 0..max-1 in random order without repeats, and refills once all have been
 * used.
 */
package jp.gr.study.webtime;

import java.awt.Component;
import java.util.Random;

/**
 * 重複しない乱数番号の生成
 */
public class RandomVariable extends Component{
	int MAXNUM = 100;
	int unIndicationNum;
	int[] numNo;
	/*
	 * コンストラクタ
	 */
	public RandomVariable(int max) {
		// A max outside 1..100 falls back to 100.
		if (MAXNUM < max || max < 1) {
			max = MAXNUM;
		}
		numNo = new int[max];
		unIndicationNum = max;
		for (int i=0;i<max;i++) {
			numNo[i] = i;
		}
	}
	public int getNextNum(){
		int iRandom=0;
		int no;
		int i;
		if (unIndicationNum == 0) {
			unIndicationNum = numNo.length;
			for (i=0;i<unIndicationNum;i++) {
				numNo[i] = i;
			}
		}
		if (LearningControl.random == null) {
			LearningControl.random = new Random();
		}
		// The remainder lies in -(n-1)..n-1, so its absolute value indexes a remaining slot.
		i = LearningControl.random.nextInt() % unIndicationNum;
		if (i < 0) {
			no = -i;
		}else{
			no = i;
		}
		iRandom = numNo[no];
		unIndicationNum--;
		// Shifting left keeps unused numbers in the first unIndicationNum slots; the freed slot
		// becomes -1.
		for (;no<unIndicationNum;no++) {
			numNo[no] = numNo[no+1];
		}
		numNo[no] = -1;
		return iRandom;
	}
}// end of RandomVariable class
