package info.dordador.util;

/**
 * Conversions of SQL Server uniqueidentifier values.
 *
 */
public class Converter {

	/**
	 * Drop the dashes of a GUID's text, leaving its 32 hex digits.
	 * @param guid text such as 6F9619FF-8B86-D011-B42D-00C04FC964FF
	 * @return
	 */
	public static String unformatSQLServerGUID(String guid) {
		return guid.replace("-", "");
	}

	/**
	 * Convert hex digits to bytes, one byte for each two digits.
	 * @param hex
	 * @return
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] arr = new byte[hex.length() / 2];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return arr;
	}

	/**
	 * Reorder the 16 bytes of a GUID's text into SQL Server's storage order: the first four
	 * reversed, the next two reversed, the next two reversed, the last eight as they are.
	 * @param arr
	 * @return
	 */
	public static byte[] invertSQLServerByteArray(byte[] arr) {
		byte[] inv = arr.clone();
		for (int i = 0; i < 4; i++) {
			inv[i] = arr[3 - i];
		}
		inv[4] = arr[5];
		inv[5] = arr[4];
		inv[6] = arr[7];
		inv[7] = arr[6];
		return inv;
	}

}
