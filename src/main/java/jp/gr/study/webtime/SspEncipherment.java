/*
 * Turns a string or byte array into checksummed text and back. encode() pads the input, adds a
 * two-hex-digit checksum prefix so the length is a multiple of three, and maps each 3 bytes to 4
 * Tbs characters, Base64 style. It then appends the pad count as one hex digit. decode() reverses
 * the mapping, verifies the prefix with userSumChk(), and strips the prefix and padding.
 */
package jp.gr.study.webtime;

public class SspEncipherment {
	/**
	 * Bytes of Tbs, which encode() indexes with 6-bit values; decode() searches Tbs instead.
	 */
	byte[] Tbl;

	String Tbs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	public SspEncipherment() {
		try {
		Tbl = Tbs.getBytes();
		} catch (Exception e) {}
	}

	// ユーザIDのサムが正しいかどうかを調べる
	public boolean userSumChk (String user) {
		// Reads the first two characters as a hex checksum and compares it with the low 8 bits of
		// the unsigned sum of every later byte. "83AB" sums 65+66 = 131 = 0x83 and passes. Any
		// exception, such as a short or non-hex prefix, gives false.
		try {
		
		byte[] d = user.getBytes();
		int sum = 0;
		// 先頭２文字は判定情報なので文字は加算しない
		for (int i = 0; i < d.length; i++) {
			if (i < 2) continue;
			int n;
			if (d[i] < 0) {
				// Adding 0x100 makes a negative byte unsigned: -1 becomes 255.
				n = 0x100 + d[i];
			} else {
				n = d[i];
			}
			sum = sum + n;
			sum = sum & 0xFF;
		}
		 // 先頭２文字から判定情報を得る
		int Sm = Integer.decode("#" + user.substring(0, 2)).intValue();
		// 判定
		if (sum != Sm) {
			return false;
		}

		} catch (Exception e) {
			return false;
		}
		return true;
	}


	// ユーザIDのサムが正しいかどうかを調べる
	public boolean userSumChk (byte[] user) {
		// Same check on raw bytes; the prefix is read after converting with the default charset.
		try {
		byte[] d = user;
		int sum = 0;
		// 先頭２文字は判定情報なので文字は加算しない
		for (int i = 0; i < d.length; i++) {
			if (i < 2) continue;
			int n;
			if (d[i] < 0) {
				n = 0x100 + d[i];
			} else {
				n = d[i];
			}
			sum = sum + n;
			sum = sum & 0xFF;
		}
		String u = new String(user);
		 // 先頭２文字から判定情報を得る
		int Sm = Integer.decode("#" + u.substring(0, 2)).intValue();
		// 判定
		if (sum != Sm) {
			return false;
		}

		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Each group of four characters yields three bytes, so 8 characters plus the pad digit give 6
	 * bytes. Returns null on a checksum mismatch or any exception.
	 */
	public byte[] decode(String code) {
		// 末尾１文字はパディング数、残りをBase64風に復号
		try {
			int padCount = Integer.parseInt(code.substring(code.length() - 1));
			byte[] d = code.substring(0, code.length() - 1).getBytes();

			byte[] r = new byte[(code.length() / 4) * 3];
			int c = 0;
			int p;
			int a, b;
			for (int i = 0; i < d.length; i = i + 4) {
				p = i + 0;
				// Rebuilds each byte from the Tbs positions of two neighbouring characters,
				// undoing the shifts in encode().
				a = Tbs.indexOf(String.valueOf((char) d[p])) << 2;
				p = i + 1;
				b = Tbs.indexOf(String.valueOf((char) d[p])) >> 4;
				r[c++] = (byte) ((a + b) & 0xFF);

				p = i + 1;
				a = Tbs.indexOf(String.valueOf((char) d[p])) << 4;
				p = i + 2;
				b = Tbs.indexOf(String.valueOf((char) d[p])) >> 2;
				r[c++] = (byte) ((a + b) & 0xFF);

				p = i + 2;
				a = Tbs.indexOf(String.valueOf((char) d[p])) << 6;
				p = i + 3;
				b = Tbs.indexOf(String.valueOf((char) d[p]));
				r[c++] = (byte) ((a + b) & 0xFF);
			}
			if (!userSumChk(r)) return null;
			// 6 decoded bytes with pad count 1 leave 6 - 1 - 2 = 3 bytes.
			byte rt[] = new byte[r.length - padCount - 2];
			for (int i = 0; i < rt.length; i++) {
				rt[i] = r[i + 2];
			}
			return rt;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Pads with spaces, and the checksum covers those spaces; the pad count is 0 to 2.
	 */
	public String encode(String code) {
		String buf = code.toString();

		// パディング部埋め込み
		int j = 0;
		try {
			byte[] w = buf.getBytes();
			// Makes length + 2 a multiple of three: "abc" gets one space, so the 2-character
			// prefix plus 4 bytes makes 6.
			if ((w.length + 2) % 3 != 0) {
				j = 3 -(w.length + 2) % 3;
				for (int i = 0; i < j; i++) {
					buf = buf + " ";
				}
			}
			w = null;			
		} catch (Exception e) {
			return null;
		}
		
		// サム計算
		int sum = 0;
		try {
			
			byte[] d = buf.getBytes();
			for(int i = 0; i < d.length; i++) {
	
				int n;
				if (d[i] < 0) {
					n = 0x100 + d[i];
				} else {
					n = d[i];
				}
				sum = sum + n;
				sum = sum & 0xFF;
			}
		} catch (Exception e) {
			return null;
		}
		// Zero-fills so the prefix is always two characters, which userSumChk() relies on.
		if (sum < 0x10) {
			buf = "0" + Integer.toHexString(sum) + buf;
		} else {
			buf = Integer.toHexString(sum) + buf;
		}


		// Base64風の符号化
		try {
			
			byte[] d = buf.getBytes();

			String r =new String();
			int a, b, c;
			for(int i = 0; i < d.length; i = i + 3) {
	
				if (d[i]< 0) {
					a = 0x100 + d[i];
				} else {
					a = d[i];
				}
				if (d[i + 1]< 0) {
					b = 0x100 + d[i + 1];
				} else {
					b = d[i + 1];
				}
				if (d[i + 2]< 0) {
					c = 0x100 + d[i + 2];
				} else {
					c = d[i + 2];
				}
				int n;
				// Splits 3 bytes into four 6-bit indices, high bits first.
				n = a >> 2;
				r += (char) Tbl[n];
	
				n = ((a & 0x03)<< 4) + (b >> 4);
				r += (char) Tbl[ n];
	
				n = ((b & 0x0f)<< 2) + (c >> 6);
				r += (char) Tbl[ n];
	
				n = c & 0x3f;
				r += (char) Tbl[ n];
	
			}
			return r + Integer.toHexString(j);
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Pads with zero bytes, which add nothing to the checksum, and always pads at least one: j is
	 * 1 to 3, so 4 bytes give j = 3.
	 */
	public String encode(byte[] code) {
		// パディング部埋め込み
		int j = 3 - (code.length + 2) % 3;
		
		// サム計算
		int sum = 0;
		try {
			
			byte[] d = new byte[code.length + j];
			for(int n, i = 0; i < d.length; i++) {
				if (code.length <= i) {
					n = 0;
				} else {
					d[i] = code[i];
					if (d[i] < 0) {
						n = 0x100 + d[i];
					} else {
						n = d[i];
					}
				}
				sum = sum + n;
				sum = sum & 0xFF;
			}
		} catch (Exception e) {
			return null;
		}
		String buf;
		if (sum < 0x10) {
			buf = "0" + Integer.toHexString(sum);
		} else {
			buf = Integer.toHexString(sum);
		}



		// Base64風の符号化
		try {
			
			// Holds the prefix, the data, then j zero bytes left from the array's default values.
			byte[] d = new byte[code.length + j + 2];
			byte[] hex = buf.getBytes();
			d[0] = hex[0];
			d[1] = hex[1];
			for (int ii = 0; ii < code.length; ii++) {
				d[ii + 2] = code[ii];
			}

			String r =new String();
			int a, b, c;
			for(int i = 0; i < d.length; i = i + 3) {
	
				if (d[i]< 0) {
					a = 0x100 + d[i];
				} else {
					a = d[i];
				}
				if (d[i + 1]< 0) {
					b = 0x100 + d[i + 1];
				} else {
					b = d[i + 1];
				}
				if (d[i + 2]< 0) {
					c = 0x100 + d[i + 2];
				} else {
					c = d[i + 2];
				}
				int n;
				n = a >> 2;
				r += (char) Tbl[n];
	
				n = ((a & 0x03)<< 4) + (b >> 4);
				r += (char) Tbl[ n];
	
				n = ((b & 0x0f)<< 2) + (c >> 6);
				r += (char) Tbl[ n];
	
				n = c & 0x3f;
				r += (char) Tbl[ n];
	
			}
			return r + Integer.toHexString(j);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
