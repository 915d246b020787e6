/*
 * Supplies the client version name as a constant string for display.
 */
package unnamed;

public class AppVersion {
	/**
	 * app版本号
	 * 获取当前客户端版本信息
	 */
	public static String getVersionName() {
		return "1.0.4";
	}
}
