/*
 * Loads numbered message lines from a URL into a 256-slot table. The constructor opens the
 * connection with caching off; setFrameMessage reads the lines once and closes the stream. If
 * opening fails, the reader and table stay null.
 */
package jp.gr.study.webtime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * 提示メッセージを保持するクラス。
 * 各行は先頭８文字がメッセージ番号、１１バイト目以降がメッセージ本文。
 */
public class MessageControl {

    int max=0;
    String[] msg;
    BufferedReader frKrm;

    public MessageControl(String name) {	//URL
        try {
            URL url = new URL(name);
            URLConnection urlc = url.openConnection();
            urlc.setUseCaches( false );
            frKrm = new BufferedReader( new InputStreamReader(urlc.getInputStream(), "Windows-31J"),4096 );
        } catch (Exception e) {
            return;
        }
        msg = new String[256];
        for ( int i=0; i< 256; i++ ) msg[i] = null;
    }

    public void setFrameMessage()
    {
        max = 0;
        try{
            String buf;
            while( (buf = frKrm.readLine() ) != null ){
                // A line shorter than eight characters ends reading altogether.
                if ( buf.length() < 8 ) break;
                // The first eight bytes are a 1-based number and the text starts at byte 10:
                // "00000003  Hello" fills msg[2] with "Hello". A number of 0 or a non-numeric
                // prefix is printed and skipped.
                String nn = new String( buf.getBytes("Windows-31J"), 0, 8);
                try{
                    Integer i = new Integer(nn);
                    int no = i.intValue() - 1;
                    if ( no < msg.length ) 
                        msg[no] = new String( buf.getBytes(), 10, buf.getBytes().length -10);
                }catch(Exception ie){
                    System.out.println("iException: " + ie);
                }
                // Also counts lines that failed to parse.
                max++;
            }
            frKrm.close();
        }catch(Exception e){
            System.out.println("Exception: " + e);
            try{ frKrm.close(); }catch(Exception ce){}
        }
    }
}
