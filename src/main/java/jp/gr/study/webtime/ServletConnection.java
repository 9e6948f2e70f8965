/*
 * Talks to the course server over HTTP POST. The constructor builds the servlet URL from the
 * course page URL. start() runs the handshake that sets the session flags, and the other methods
 * send typed requests and branch on the first reply byte. Every request goes through the static
 * write(), which frames the payload, posts it and returns the length-prefixed reply, or null on
 * any exception. Callers retry write() up to five times. sstFlg and sstOnlyFlg start false and
 * only start() sets them, so it must run before sstRead() and recTransmission().
 */
package jp.gr.study.webtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

// サーバサイドサーブレットとの通信クラス
public class ServletConnection {

	/**
	 * Holds the last study-status bytes. sstRead() fills it from a reply, and end(),
	 * sstTransmission() and recTransmission() overwrite it before sending.
	 */
	private byte[] bdata_h2 = null;
	/**
	 * Set by start() when the ID reply is 89 or 83. When false, sstRead() makes no request and
	 * returns an empty SstVariable.
	 */
	private boolean sstFlg = false;	
	/**
	 * Request kinds passed to write(); each one selects a frame layout and, for most, a type byte
	 * placed after the two size bytes.
	 */
	public static final int TYPE_S			= 0;
	public static final int TYPE_I			= 1;
	public static final int TYPE_F			= 2;
	public static final int TYPE_R			= 3;
	public static final int TYPE_SST		= 4;
	public static final int TYPE_RECSST		= 5;
	public static final int TYPE_E			= 6;
	public static final int TYPE_P			= 7;
	public static final int TYPE_G			= 8;
	public static final int TYPE_REC		= 9;
	public static final int TYPE_MAIN		= 10;
	public static final int TYPE_J			= 11;
	
	// インスタンス変数
	private URL url = null;
	private String userId = null;
	private String course = null;
	/**
	 * Set when the ID reply is 83. recTransmission() then sends only <skip> records when sst is
	 * null, and never sends TYPE_RECSST.
	 */
	private boolean sstOnlyFlg = false;	
	
	public ServletConnection(URL courseUrl, String user) throws IOException, UnknownHostException, SecurityException {
		userId = user;
		String[] path = divideToken(courseUrl.getFile(), "/");
		course = coursePath(path);

		String host = courseUrl.getHost();
		int port = courseUrl.getPort();

		String baseUrl = "";
		int courseIndex = courseUrl.getFile().indexOf("/course/");
		// An index of 0 means the path starts with /course/, so no prefix is added.
		if (courseIndex > 0) {
			baseUrl = courseUrl.getFile().substring(0, courseIndex);
		}
		
		try {
			String svpath;
			// Port 80 and an unset port (-1) both leave the port out of the URL.
			if (courseUrl.getPort() == 80) {
				svpath = courseUrl.getProtocol() + "://" + host;
			} else if (courseUrl.getPort() < 0){
				svpath = courseUrl.getProtocol() + "://" + host;
			} else {
				svpath = courseUrl.getProtocol() + "://" + host + ":" + port;			}
			if (baseUrl != "") {
				svpath = svpath + baseUrl;				
			}
			svpath = svpath + "/study/servlet/connectionservlet";
			url = new URL(svpath);
		} catch (Exception e) {
			// A malformed URL is only printed, and url stays null.
			e.printStackTrace();
		}
	}

	// WebTime意思識別メソッド
	public boolean start() throws IOException {
		// Runs two steps, each tried up to five times: a TYPE_S ping that must answer 65, then the
		// user ID sent as TYPE_I, whose reply sets the flags. Returns false only when a step gets
		// no reply at all; a wrong reply byte throws IOException.
		byte[] bdata_ = null;
		byte[] pingData = "a".getBytes();
		for (int i = 0; i < 5; i++) {
			bdata_ = write(TYPE_S, url, pingData);
			// Stops early on the expected byte; otherwise the last reply, null or wrong, is judged
			// below.
			if (bdata_ != null && bdata_[0] == 65) break;
		}
		if (bdata_ == null) {
			return false;
		} else if (bdata_[0] != 65) {
			System.out.println("not A!!" + bdata_[0]);
			throw new IOException("not A!!");
		}
		byte[] id_data = userId.getBytes();
		for (int i = 0; i < 5; i++) {
			bdata_ = write(TYPE_I, url, id_data);
			// A reply of 89 turns on sstFlg, 83 turns on both flags, and 78 leaves sstFlg off; any
			// other byte after five tries throws.
			if (bdata_ != null && (bdata_[0] == 89 || bdata_[0] == 83 || bdata_[0] == 78)) {
				break;
			}
		}
		if (bdata_ == null) {
			return false;
		} else if (bdata_[0] == 89) {
			sstFlg = true;
		} else if (bdata_[0] == 83) {
			sstOnlyFlg = true;
			sstFlg = true;
		} else if (bdata_[0] != 78) {
			System.out.println("not N!!: " + bdata_[0]);
			throw new IOException("not N!!");
		} else {
			sstFlg = false;
		}
		return true;
	}

	/**
	 * Joins with "/" every segment after the first "course" segment, so [app, course, a, b.html]
	 * gives "a/b.html". With no "course" segment the result is "".
	 */
	public String coursePath(String[] path) {
		String returnpath = "";
		int flg = 0;
		for (int i = 0; i < path.length; i++) {
			if (flg == 1) {
				if (returnpath.equals("")) {
					returnpath = path[i];
				} else {
					returnpath = returnpath + "/" + path[i];
				}
			}
			if (path[i].equals("course")) {
				flg = 1;
			}
		}
		return returnpath;
	}
	
	// <Book>学習状況変数の読み込み</Book>
	public SstVariable sstRead() {
		// Requests this course's status as TYPE_P. A null reply, or one that does not start with
		// 80, gives null.
		if (sstFlg) {
			byte[] bdata_ = course.getBytes();
			byte[] b = null;
			for (int i = 0; i < 5; i++) {
				System.out.println("p送信：" + i);
				b = write(TYPE_P, url, bdata_);
				if (b != null && b[0] == 80) {
					break;
				}
			}
			if (b != null) System.out.println("b " + b.length + ":" + Byte.toString(b[0]));
			if (b == null) {
				System.out.println("sst受信中に通信失敗");
				return null;
			} else if (b[0] == 80) {
				// Drops the leading 80; a 10-byte reply yields 9 status bytes.
				bdata_h2 = new byte[b.length - 1];
				for (int i = 0; i < bdata_h2.length; i++) {
					bdata_h2[i] = b[i + 1];
				}
				return new SstVariable(bdata_h2);			
			} else {
				System.out.println("sst受信中に通信失敗");
				return null;
			}
		} else {
			return new SstVariable();
		}
	}

	// <Book>呼び掛けメソッド</Book>
	public String callTeacher(String oldpass) {
		// Sends a one-byte TYPE_S request. A reply of exactly "T", or no reply, keeps oldpass, or
		// gives "1" when oldpass is empty. Any other reply returns everything after its first
		// character.
		byte[] a = "t".getBytes();
		byte[] bd = null;
		for (int i = 0; i < 5; i++) {
			bd = write(TYPE_S, url, a);
			if (bd != null) break;
		}
		if (bd != null) {
			String pw = new String(bd);
			if (pw.equals("T")) {
				if (oldpass.length() < 1) {
					return "1";
				} else {
					return oldpass;
				}
			} else {
				// passwordがある
				return pw.substring(1);
			}
		} else {
			// Connection失敗
			if (oldpass.length() < 1) {
				return "1";
			} else {
				return oldpass;
			}
		}
	}

	// <Book>学習コースの飛び越えメソッド</Book>
	public String courseJump(String jmp_course_no, SstVariable sst) {
		// Uploads the current status first, then sends "j" plus the course number as TYPE_J. A
		// reply starting with 74 is returned whole as Windows-31J text, including that byte;
		// otherwise the result is "NULL".
		sstTransmission(sst);
		byte[] bdata_ = new byte[jmp_course_no.length() + 1];
		for (int k = 0; k < 5; k++) {
			bdata_ = ("j" + jmp_course_no).getBytes();
			byte[] bd = write(TYPE_J, url, bdata_);
			if (bd != null) {
				bdata_ = bd;
				break;
			} 
		}
		// After five failed tries bdata_ still holds the request, which begins with the byte of
		// "j" rather than 74, so "NULL" is returned.
		if (bdata_[0] == 74) {
			try {
				return new String(bdata_, 0, bdata_.length, "Windows-31J");
			} catch (UnsupportedEncodingException e) {}
		} 
		return "NULL";
	}

	// <Book>全講座終了しhomeへ戻る際に実行されるメソッド</Book>
	public String returnHome() {
		// Sends the one-byte TYPE_S request 98 and handles the reply the same way as courseJump().
		byte[] bdata_ = new byte[1];
		for (int k = 0; k < 5; k++) {
			bdata_[0] = 98;
			byte[] bd = write(TYPE_S, url, bdata_);
			if (bd != null) {
				bdata_ = bd;
				break;
			}
		}
		// With no reply the buffer still holds 98, so the result is "NULL".
		if (bdata_[0] == 74) {
			try {
				return new String(bdata_, 0, bdata_.length, "Windows-31J");
			} catch (UnsupportedEncodingException e) {}
		} 
		return "NULL";
	}

	
	// <Book>セッション終了</Book>
	public void end(SstVariable sst) {
		System.out.println("終了通信処理");
		// Sends the TYPE_S request 101. When sst is given, it then uploads sst's bytes as
		// TYPE_SST. Both sends are retried up to five times, and no reply is checked.
		byte[] bdata_ = new byte[1];
		bdata_[0] = 101;
		for (int k = 0; k < 5; k++) {
			byte[] bd = write(TYPE_S, url, bdata_);
			if (bd != null) {
				bdata_ = bd;
				break;
			}
		}
		if (sst != null) {
			this.bdata_h2 = sst.getBytes();
			for (int k = 0; k < 5; k++) {
				bdata_ = write(TYPE_SST, url, bdata_h2);
				if (bdata_ != null) {
					break;
				}
			}
		}
	}
	
	// <Book>その場ごとのsst送信</Book>
	public void sstTransmission(SstVariable sst) {
		// Uploads sst as TYPE_G, retrying until the reply starts with 71 or five tries pass. Any
		// exception, including one from a null sst, is caught and ignored.
		try {
		byte[] bdata_ = new byte[1];
		bdata_h2 = sst.getBytes();
		for (int k = 0; k < 5; k++) {
			bdata_ = write(TYPE_G, url, bdata_h2);
			if (bdata_ != null && bdata_[0] == 71) break;
		}
		} catch (Exception ec) {}
	}

	// <Book>エントリー送信</Book>
	public synchronized int recTransmission(String itn, String rec,
			SstVariable sst) {
		// Returns -1 for a 90 reply, 1 for a 73 reply, 0 otherwise, and 2 when an exception is
		// thrown. When sst has mainMenuDataF set, itn goes first as TYPE_MAIN, and a 90 or 73
		// reply ends the call there.
		try {

			// itn が null であれば送らない
			if (itn != null) {
				byte[] bdata_ = itn.getBytes("Windows-31J");
				if (sst != null) {
					if (sst.mainMenuDataF) {
						for (int k = 0; k < 5; k++) {
							byte[] bd = write(TYPE_MAIN, url, bdata_);
							if (bd != null) {
								bdata_ = bd;
								break;
							} 
							// After the fifth failure the buffer becomes one zero byte, so none of
							// the reply codes match.
							if (k == 4) bdata_ = new byte[1]; // no reply
						}
						if (bdata_[0] == 90) {
							return -1; // ERROR
						} else if (bdata_[0] == 73) {
							return 1;
						}
					}
				}
			}

			byte[] bdata_ = rec.getBytes("Windows-31J");

			if (sst == null) {
				// With no sst in SST-only mode, records not starting with <skip> return 0 without
				// being sent.
				if (sstOnlyFlg && !rec.startsWith("<skip>")) {
					return 0;
				}
				for (int k = 0; k < 5; k++) {
					byte[] bd = write(TYPE_REC, url, bdata_);
					if (bd != null) {
						bdata_ = bd;
						break;
					} 
					if (k == 4) bdata_ = new byte[1]; // no reply
				}
				if (bdata_[0] == 90) {
					return -1;
				} else if (bdata_[0] == 73) {
					return 1;
				} else {
					return 0;
				}
			} else {
				// With sst, the record goes as TYPE_RECSST unless in SST-only mode.
				if (!sstOnlyFlg) {
					for (int k = 0; k < 5; k++) {
						byte[] bd = write(TYPE_RECSST, url, bdata_);
						if (bd != null) {
							bdata_ = bd;
							break;
						} 
						if (k == 4) bdata_ = new byte[1]; // no reply
					}
				} else {
					bdata_[0] = 78; // 0x4e のつもり
				}
				// A 78, received or set above, triggers a TYPE_G upload of sst, and that upload's
				// reply decides the result; if it never replies, the 78 remains and 0 is returned.
				if (bdata_[0] == 78) {
					bdata_h2 = sst.getBytes();
					for (int k = 0; k < 5; k++) {
						byte[] bd = write(TYPE_G, url, bdata_h2);
						if (bd != null) {
							bdata_ = bd;
							break;
						} 
					}
				}
				if (bdata_[0] == 90) {
					return -1;
				} else if (bdata_[0] == 73) {
					return 1;
				} else {
					return 0;
				}
			}

		} catch (Exception e) {
			System.out.println("REC送信Err");
			e.printStackTrace();
			return 2;
		}
	}

	// 送信時の標準処理メソッド
	public static final synchronized byte[] write(int type, URL url, byte[] data) {
		byte[] packet = null;
		switch (type) {
			case TYPE_S:
				// Sends a fixed size of 1 and only the first data byte.
				packet = new byte[3];
				packet[0] = 0;
				packet[1] = 1;
				packet[2] = data[0];
				break;				
			case TYPE_I:
				// The size counts the type byte plus the payload, high byte first. A 5-byte ID
				// gives size 6, sent as 0, 6, then the type byte and the ID.
				packet = new byte[3 + data.length];
				int d_size = 1 + data.length;
				packet[0] = (byte) (d_size / 256);
				packet[1] = (byte) (d_size % 256);
				packet[2] = "s".getBytes()[0];
				int i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
			case TYPE_SST :
				// A fixed 515-byte frame whose size field reads 2*256+1 = 513: the type byte plus
				// 512 payload bytes. Data must be at most 512 bytes, and shorter data is
				// zero-padded.
				packet = new byte[515];
				packet[0] = 2;
				packet[1] = 1;
				packet[2] = "f".getBytes()[0];
				i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
			case TYPE_P :
				packet = new byte[3 + data.length];
				d_size = 1 + data.length;
				packet[0] = (byte) (d_size / 256);
				packet[1] = (byte) (d_size % 256);
				packet[2] = "p".getBytes()[0];
				i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
			case TYPE_G :
				// Same 515-byte layout as TYPE_SST, with a different type byte.
				packet = new byte[515];
				packet[0] = 2;
				packet[1] = 1;
				packet[2] = "g".getBytes()[0];
				i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;

			case TYPE_REC :
				// Same length rule as TYPE_I, written with shifts; 300 payload bytes give size
				// 301, sent as 1, 45.
				packet = new byte[data.length + 3];
				d_size = data.length + 1;
				// 下位と上下の交換
				packet[1] = (byte) (d_size);
				packet[0] = (byte) (d_size >> 8);
				packet[2] = 114;
				i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
			case TYPE_RECSST :
				packet = new byte[data.length + 3];
				d_size = data.length + 1;
				// 下位と上下の交換
				packet[1] = (byte) (d_size);
				packet[0] = (byte) (d_size >> 8);
				packet[2] = 0x6e;
				i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
			case TYPE_MAIN :
				packet = new byte[data.length + 3];
				d_size = data.length + 1;
				// 下位と上下の交換
				packet[1] = (byte) (d_size);
				packet[0] = (byte) (d_size >> 8);
				packet[2] = 0x6d;
				i = 3;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
			case TYPE_J :
				// Has no type byte: the size counts only the payload, whose first byte is the "j"
				// added by courseJump().
				packet = new byte[data.length + 2];
				int j_size = data.length;
				packet[0] = (byte) (j_size / 256);
				packet[1] = (byte) (j_size % 256);
				i = 2;
				for (int j = 0; j < data.length; j++) {
					packet[i] = data[j];
					i++;
				}
				break;
		}
		byte[] rsize = new byte[2]; // レプライ データサイズ 
		byte[] reply = null; // レプライ データ
		try {
			URLConnection ucon = url.openConnection();
			ucon.setDoOutput(true);
			ucon.setDoInput(true);
			ucon.setUseCaches(false);
			ucon.setRequestProperty("Content-type", "application/octet-stream");

			// 送信
			DataOutputStream dos = new DataOutputStream(ucon.getOutputStream());
			dos.write(packet);
			dos.flush();
			dos.close();

			// 受信
			DataInputStream dis = new DataInputStream(ucon.getInputStream());
			// A stream shorter than two bytes throws here, and the method returns null.
			dis.readFully(rsize); // サイズ分読み取る

			// サイズをint型に変換 byte型のままでは加算ができない(-1のため)
			int high = (rsize[0] & 0xff);
			high = high << 8;
			int low = (rsize[1] & 0xff);

			reply = new byte[high + low];
			dis.readFully(reply); // 必要なサイズ分読み取る
			dis.close();

		} catch (Exception e) {
			System.out.println("Exception = " + e + packet.length);
			e.printStackTrace();
			// ぬるポを返す
			return null;
		}
		return reply;
	}

	// .(dot)等で区切られた文字列を分けるメソッド
	public static String[] divideToken(String src, String token) {
		// Splits on any character in token and skips empty pieces, so "/a//b" gives [a, b].
		// Returns null, not an empty array, when there are no pieces.
		StringTokenizer st = new StringTokenizer(src, token);
		int size = st.countTokens();
		if (size == 0) return null;
		String[] ret = new String[size];
		for (int i = 0; i < size; i++) {
			ret[i] = st.nextToken();
		}
		return ret;
	}
}
