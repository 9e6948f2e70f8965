/*
 * Static text and byte helpers: a big-endian byte reader, a byte search, delimiter tokenizers (one
 * keeps double-quoted runs whole), full-width and half-width conversion, and a character counter.
 * zenTohan relies on strcspn to find which table character still occurs in the text.
 */
package jp.gr.study.webtime;

import java.util.StringTokenizer;

public class Tool {

  public Tool() {
  }

  /**
   * Reads the array as an unsigned big-endian number. For {0x01, 0x02} the last byte gets shift 0
   * and the first gets shift 8, giving 258.
   */
  public static long size(byte [] arg) {
	long size = 0;
	for ( int i = arg.length-1; i >= 0; i-- ) {
		int j=arg.length-i-1;
		size = size + ( (long)(arg[i] & 0xff ) << j * 8);
	}
	return size;
  }
//拡張コードの終わりを検出
public static int codeSearch(byte buf[],byte c,int s) {
	// Returns the index of the first byte equal to c at or after s, or -1 if there is none.
	int i;
	for (i = s; buf.length > i; i++) {
		if (buf[i] == c) {
			return i;
		}
	}
	return -1;
}
  /**
   * Returns null, not an empty array, when src holds only delimiters.
   */
  public static String[] divideToken(String src, String token) {
	StringTokenizer st = new StringTokenizer(src, token);
	int size = st.countTokens();
	if (size == 0) { return null; }
	String[] ret = new String[size];
	for (int i = 0; i < size; i++) {
		ret[i] = st.nextToken();
	}
	return ret;
  }
  /**
   * Splits on token characters but keeps a double-quoted run, quotes included, joined to the token
   * just before it. For a,"b c" with a comma delimiter, the first pass tokenizes a," into a and "
   * and appends b c" to the last token, giving a and "b c". An unclosed quote runs to the end of
   * src, and more than 256 pieces throw ArrayIndexOutOfBoundsException.
   */
  public static String[] divideCsvToken( String src, String token ){
  	//最大で" "の組み合わせが256かかわる
  	String r[] = new String[256];
	String st1 = src;
	int b;
	int k = 0,c = 0,t = 0;
	do {
		b=k;
	    k = st1.indexOf("\"",k);
	    if (k < 0) {
			String st2 = st1.substring(b);
			StringTokenizer st = new StringTokenizer(st2,token);
  			int size = st.countTokens();
  			for(int i=0;i<size;i++) {
  				r[t++] = st.nextToken();
  			}
		  break;
		}
		c = st1.indexOf("\"",k+1);
		if( c < 0 ) c = st1.length() - 1;
		if (k != 0){
			//その前半を数え上げに
			StringTokenizer st = new StringTokenizer(st1.substring(b,k+1),token);
			int size = st.countTokens();
			for(int i=0;i<size;i++) {
				if (i == size - 1) {
					r[t++] = st.nextToken() + st1.substring(k+1,c+1);
				} else {
  					r[t++] = st.nextToken();
  				}
			}
		} else {
			//最初の場合の~"をそのままセット
			r[t++] = st1.substring(k,c+1);
		}
		k = c;
		k++;
	} while( k <= st1.length() );
	//数え上げた配列をコピーして、文字列配列retへ(無駄な領域を削除)
	String ret[] = new String[t];
	for(int i=0;i<t;i++) {
		ret[i] = r[i];
	}
	return ret;
  }
  /**
   * Walks table in order and returns the position in str of the first table character found there,
   * storing that character's table index in r[0]. For example, strcspn("abc", "cb", r) returns 2
   * with r[0] = 0, and -1 means no table character occurs.
   */
  public static int strcspn( String str, String table, int r[] ){
  	int l = table.length();
  	char s[] = new char[1];
  	for( int i = 0;i<l;i++){
  		table.getChars(i,i+1,s,0);
  		int j = str.indexOf(s[0]);
  		if( j >= 0 ){
  			r[0] = i;
  			return j;
  		}
  	}
  	return -1;
  }
  /**
   * Maps full-width symbols and letters '!' through '}' to ASCII, then full-width katakana to
   * half-width; tb and hk must stay the same length and index-aligned.
   */
  public static String zenTohan( String src ){
  	if( src == null ) return null;
  	String r = src;
  	//記号の全角 を 半角 に置換
  	char j = '\u2212',i='-';
  	r=r.replace(j,i);
  	j = '\u301c';i='~';//~
  	r=r.replace(j,i);
  	//↓!～~→ascii1文字(スペース無)
  	for( i = '!',j = '\uff01';i < '~';i++,j++ ){
  		r=r.replace(j,i);
  	}
    //カナ文字の 全角 から 半角 に置換
    String tb = new String("ー。「」、・"
                            +"ァアィイゥウェエォオ"+
                             "カキクケコサ"+
                             "シスセソタ"+
                             "チッツテトナ"+
                             "ニヌネノハ"+
                             "ヒフヘホマ"+
                             "ミムメモャ"+
                             "ヤュユョヨラ"+
                             "リルレロヮワ"+
                             "ヰヱヲンヵヶ゛゜");
	String hk = new String("ｰ｡｢｣､･"
                            +"ｧｱｨｲｩｳｪｴｫｵ"+
                             "ｶｷｸｹｺｻ"+
                             "ｼｽｾｿﾀ"+
                             "ﾁｯﾂﾃﾄﾅ"+
                             "ﾆﾇﾈﾉﾊ"+
                             "ﾋﾌﾍﾎﾏ"+
                             "ﾐﾑﾒﾓｬ"+
                             "ﾔｭﾕｮﾖﾗ"+
                             "ﾘﾙﾚﾛﾜﾜ"+
                             "ｲｴｦﾝｶｹﾞﾟ");
    char s[] = new char[1];
    char d[] = new char[1];
    int sl[] = new int[1];
    int l = 0;
    //1文字
    do{
    	// The table is passed as str and the text as table, so l is the index in tb and sl[0] the
    	// index in r. Each match replaces every occurrence, and the loop ends once no tb character
    	// remains.
    	l = strcspn(tb,r,sl);
	  	if( l >= 0 ){
    		tb.getChars(l,l+1,s,0);
	    	hk.getChars(l,l+1,d,0);
    		r = r.replace(s[0],d[0]);
	  	} else {
	  		break;
	  	}
    }while(true);
    //２文字
    tb = new String("ガギグゲゴザジズゼゾダヂヅデド"
    					+"バビブベボヴ");
    hk = new String("ｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄ"
    					+"ﾊﾋﾌﾍﾎｳ");
    // Voiced kana become two characters, base plus ﾞ, so each match is spliced in at sl[0] one
    // occurrence at a time: ガ becomes ｶﾞ.
    do{
    	l = strcspn(tb,r,sl);
	  	if( l >= 0 ){
	  		//濁点をセット
	  		String a = r.substring(0,sl[0]);
	  		String b = r.substring(sl[0]+1);
	    	hk.getChars(l,l+1,d,0);
    		r = a + d[0] + "ﾞ" + b;
	  	} else {
	  		break;
	  	}
    }while(true);
    //２文字
    tb = "パピプペポ";
    hk = "ﾊﾋﾌﾍﾎ";
    do{
    	l = strcspn(tb,r,sl);
	  	if( l >= 0 ){
	  		//半濁点をセット
	  		String a = r.substring(0,sl[0]);
	  		String b = r.substring(sl[0]+1);
	    	hk.getChars(l,l+1,d,0);
    		r = a + d[0] + "ﾟ" + b;
	  	} else {
	  		break;
	  	}
    }while(true);
  	return r;
  }
  public static String hanTozen( String src ){
	String r= null;
	if (src == null) return null;
	r = src.replace('0','０');
	int i ;
	for (i = 1; i < 10; i++) {
	r = r.replace((char)('0' + i),(char)('０' + i));
	}
	for (i = 0; (char)('a' + i) <= 'z'; i++) {
	r = r.replace((char)('a' + i),(char)('ａ' + i));
	}
	for (i = 0; (char)('A' + i) <= 'Z'; i++) {
	r = r.replace((char)('A' + i),(char)('Ａ' + i));
	}
	return r;
  }
  public static int strcnt( String str,char table){
  	int r = 0;
  	int l = str.length();
  	char s;
  	for( int i = 0;i<l;i++){
  		s = str.charAt(i);
  		if( table == s ){
  		  r++;
  		}
  	}
  	return r;
  }
}
