/*
 * Reads a 512-byte record from a URL into an SstVariable, and turns SstVariable bytes into encoded
 * command strings through SspEncipherment. The frWk field holds the open stream between calls.
 * sstReadId opens, reads and closes that stream itself, while sstRead reads only from a stream
 * already held in frWk. The start, disconnect and transmission methods do nothing here.
 */
package jp.gr.study.webtime;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class StandaloneConnection extends Component {
	private String sstfile;
	BufferedInputStream frWk = null;
	
public StandaloneConnection(String file) throws IOException,UnknownHostException,SecurityException {
	super();
	sstfile = file;
	System.out.println("StandaloneConnection:" + sstfile);
	frWk = null;
}
public boolean start() throws IOException {
	return true;
}

/**
 * Reads the 512-byte record, however many reads it arrives in. The stream is closed and dropped
 * after it. With no stream, a record cut short, or any other exception, a default SstVariable is
 * returned.
 */
public SstVariable sstRead() {
	byte[] record = new byte[SstVariable.SIZE];
	if (frWk != null) {
		try {
			new DataInputStream(frWk).readFully(record);
			frWk.close();
			frWk = null;
			SstVariable sst = new SstVariable(record);
			record = null;
			return sst;
		} 	catch(Exception e) {
				if (frWk != null) {
					try { frWk.close(); } catch (Exception ce) {}
					frWk = null;
				}
		}
	}
	return new SstVariable();
}

/**
 * When the URL is malformed or the connection fails, this prints the exception and returns null,
 * so callers must check for null.
 */
public BufferedInputStream openWorkSst(String work) {
	try {
		URL url = new URL(work);
		URLConnection urlc = url.openConnection();
		return new BufferedInputStream(urlc.getInputStream(),4096);
	} catch( Exception e ){
		System.out.println("openConnection()Exception: "+e);
		e.printStackTrace();
	}
	return null;
}

/**
 * Expects the 512-byte record, then one ASCII digit giving the length of an id field, then that
 * id, which is read and thrown away; a digit '3' consumes three more bytes. A non-digit makes
 * Integer.valueOf throw and yields a default SstVariable.
 */
public SstVariable sstReadId() {
	frWk = openWorkSst(sstfile);
	byte[] record = new byte[SstVariable.SIZE];
	if (frWk != null) {
		try {
			new DataInputStream(frWk).readFully(record);
			byte z[] = new byte[1];
				frWk.read(z,0,1);
				String in = new String(z);
				int i = Integer.valueOf(in).intValue();
				if (i > 0) {
					byte id[] = new byte[i];
					frWk.read(id,0,i);
			}
			frWk.close();
			frWk = null;
			SstVariable sst = new SstVariable(record);
			record = null;
			return sst;
		} 	catch(Exception e) {
				if (frWk != null) {
					try { frWk.close(); } catch (Exception ce) {}
					frWk = null;
				}
		}
	}
	return new SstVariable();
}

public String end(SstVariable sst) {
	try {
		byte[] bdata_ = sst.getBytes();
		SspEncipherment enc = new SspEncipherment();
		String st = enc.encode(bdata_);
		return "insdy:s_end" + st;
	} catch( Exception e ){
		e.printStackTrace();
		return "insdy:s_end";
	}
}
public void disconnect() {

}
/**
 * Reverses the bit order of bytes 56 and 57 before encoding, so 0x01 becomes 0x80 and 0x03 becomes
 * 0xC0. An array shorter than 58 bytes, or a failed encode, returns null.
 */
public String getLocalSST(SstVariable sst) {
	try {
		byte[] bdata_ = sst.getBytes();
		int iv;
		byte b1 = 0;
		int i;
		for (i=0; i < 8; i++) {
			iv = bdata_[56];
			iv = iv & 0xff;
			if ((iv & (0x01 <<  i)) != 0) {
				b1 |= (byte)(0x80 >> i) & 0xff;
			}
		}
		bdata_[56] = (byte)(b1 & 0xff);
		b1 = 0;
		for (i=0; i < 8; i++) {
			iv = bdata_[57];
			iv = iv & 0xff;
			if ((iv & (0x01 <<  i)) != 0) {
				b1 |= (byte)(0x80 >> i) & 0xff;
			}
		}
		bdata_[57] = (byte)(b1 & 0xff);
		SspEncipherment enc = new SspEncipherment();
		String st = enc.encode(bdata_);
		return "#" + st;
	} catch( Exception e ){
		System.out.println("Write Error:" + sstfile);
		e.printStackTrace();
    return null;}
}
public void sstTransmission(SstVariable sst) {

}
public void recTransmission(String rec,SstVariable sst) {

}

  public static final void write( int handle, OutputStream stream, byte[] sbFrame){
  }
  public static String[] divideToken(String src,String token) {
  	StringTokenizer st = new StringTokenizer(src,token);
  	int size = st.countTokens();
  	if (size == 0) return null;
  	String[] ret = new String[size];
  	for(int i=0;i<size;i++) {
  		ret[i] = st.nextToken();
  	}
  	return ret;
  }
}
