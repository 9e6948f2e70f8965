/*
 * Static string helpers that each return a reshaped copy of their input: they drop a leading
 * comma, whitespace, whitespace outside quotes, braces, or square brackets.
 */
package jp.gr.study.webtime;

import java.util.StringTokenizer;

/**
 * 記述文字列を整形するユーティリティ
 */
public class ProblemUtilFreeWriter {
	
	/**
	 * 先頭にコンマがあれば除いた文字列を返す
	 * @param original 元の文字列
	 * @return コンマを除いた文字列
	 */
	public static String removeComma( String original ){
		String result = new String();
		int index = original.indexOf(",");

		// Only a comma at position 0 is dropped: ",,a" gives ",a".
		if( index == 0 ){
			//top of string
			result = original.substring( index + 1 );
		}else{
			result = original;
		}
		return result;
	}
	
	/**
	 * 文字列に含まれているスペースを消す
	 * @param original　元の文字列
	 * @return スペースを除いた文字列
	 */
	public static String removeSpace( String original ){

		// Default tokenizer delimiters are space, tab, newline, carriage return and form feed, so
		// all of them are removed.
		StringTokenizer st = new StringTokenizer( original );
		StringBuffer tmp = new StringBuffer();

		//スペースで区切りなおして、スペースなしの文字列を生成
		while( st.hasMoreTokens() ){
			tmp.append( st.nextToken( ) );
		}
		return tmp.toString( );		
	}
	
	/**
	 * 文字列に含まれているスペースを消す（但し、"で囲まれている文字は除外）
	 * @param original 元の文字列
	 * @return　スペースを除いた文字列
	 */
	public static String csvRemoveSpace( String original ){
		StringBuffer tmp = new StringBuffer();
		int i = 0, j = 0, k = 0;
		// Text outside quotes loses its whitespace. Each quoted span is copied with its quotes,
		// and an unclosed quote copies the rest: a b "c d" e gives ab"c d"e.
		do{
			j = i;
			if( (i = original.indexOf( "\"", i )  ) >= 0 ){
				if( i > 0 ){
					StringTokenizer st = new StringTokenizer( original.substring( j, i ) );
					//スペースで区切りなおして、スペースなしの文字列を生成
					while( st.hasMoreTokens() ){
						tmp.append( st.nextToken( ) );
					}
				}
				if( (k = original.indexOf( "\"", i + 1 ) ) >= 0 ){
					tmp.append( original.substring( i, k + 1 ) );
				    i = k + 1;
				}else{
					tmp.append( original.substring( i ) );
					//閉じる"がなければ残りをそのまま付けて終了
					i = -1;
				}
			}else{
				StringTokenizer st = new StringTokenizer( original.substring( j ) );
				while( st.hasMoreTokens() ){
					tmp.append( st.nextToken( ) );
				}
			}
		}while( i > 0 );

		return tmp.toString( );		
	}

	/**
	 * { }を除いた文字列を返す
	 * @param original　元の文字列
	 * @return　{ }を除いた文字列を返す
	 */
	public static String removeParenthesis( String original ){
		String result = new String();
		int index = original.indexOf("{");
		int index2 = original.indexOf("}");

		if( ( index == -1 ) && ( index2 == -1 ) ){
			result = original;
		}else{
			// Text between the first { and the first } is kept and the rest dropped: "a{bc}d"
			// gives "bc". A { without } throws StringIndexOutOfBoundsException.
			result = original.substring( index + 1, index2 );
		}
		return result;
	}
	
	/**
	 * [ ]を除いた文字列を返す
	 * @param original　元の文字列
	 * @return [ ]を除いた文字列を返す
	 */
	public static String removeKeyParenthesis( String original ){
		String result = new String();
		// Every [ and then every ] is removed: "[a][b]" gives "ab".
		StringTokenizer st = new StringTokenizer( original, "[", false );
		
		while( st.hasMoreTokens() ){
			result = result + st.nextToken();
		}
		
		String result2 = new String();
		st = new StringTokenizer( result, "]", false );
		
		while( st.hasMoreTokens() ){
			result2 = result2 + st.nextToken();
		}

		return result2;
	}
}
