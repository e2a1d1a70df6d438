package zenmeza.qpos.Record;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class L {

	//默认关闭
	private static boolean mLogFlag = false;
	private static final String tag = "POS2SDK";

	private L() {
	}

	/**
	 * 设置log日志是否开启，默认关闭
	 * @param flag true为打开，false为关闭
	 */
	public static void isOpenLog(boolean flag){
		// This switch is static and shared by all callers in the process.
		mLogFlag = flag;
	}
	
	/**
	 * 系统处于协调状态，方便调试
	 * @param msg
	 */
	public static void v(String msg){
		// Every method does nothing while logging is off or msg is null.
		if (mLogFlag && msg != null){
			Log.v(tag, msg);
		}
	}

	/**
	 * 系统处于协调状态，方便调试
	 * @param tag
	 * @param msg
	 */
	public static void v(String tag, String msg){
		// The tag parameter hides the field, so the caller's tag is passed to Log as given.
		if (mLogFlag && msg != null){
			Log.v(tag, msg);
		}
	}

	/**
	 * 系统处于协调状态，方便调试
	 * @param context
	 * @param msg
	 */
	public static void v(Context context, String msg){
		if (mLogFlag && msg != null){
			Log.v(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统处于协调状态，方便调试
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void v(Context context, String tag, String msg){
		if (mLogFlag && msg != null){
			Log.v(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统处于调试状态，方便调试
	 * @param msg
	 */
	public static void d(String msg){
		if (mLogFlag && msg != null){
			Log.d(tag, msg);
		}
	}

	/**
	 * 系统处于调试状态，方便调试
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg){
		if (mLogFlag && msg != null){
			Log.d(tag, msg);
		}
	}

	/**
	 * 系统处于调试状态，方便调试
	 * @param context
	 * @param msg
	 */
	public static void d(Context context, String msg){
		if (mLogFlag && msg != null){
			Log.d(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统处于调试状态，方便调试
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void d(Context context, String tag, String msg){
		if (mLogFlag && msg != null){
			Log.d(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统处于运行状态，只记录重要信息
	 * @param msg
	 */
	public static void i(String msg){
		if (mLogFlag && msg != null){
			Log.i(tag, msg);
		}
	}

	/**
	 * 系统处于运行状态，只记录重要信息
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag, String msg){
		if (mLogFlag && msg != null){
			Log.i(tag, msg);
		}
	}

	/**
	 * 系统处于运行状态，只记录重要信息
	 * @param context
	 * @param msg
	 */
	public static void i(Context context, String msg){
		if (mLogFlag && msg != null){
			Log.i(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统处于运行状态，只记录重要信息
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void i(Context context, String tag, String msg){
		if (mLogFlag && msg != null){
			Log.i(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统进入警告状态，可能出现了问题
	 * @param msg
	 */
	public static void w(String msg){
		if (mLogFlag && msg != null){
			Log.w(tag, msg);
		}
	}

	/**
	 * 系统进入警告状态，可能出现了问题
	 * @param tag
	 * @param msg
	 */
	public static void w(String tag, String msg){
		if (mLogFlag && msg != null){
			Log.w(tag, msg);
		}
	}

	/**
	 * 系统进入警告状态，可能出现了问题
	 * @param context
	 * @param msg
	 */
	public static void w(Context context, String msg){
		if (mLogFlag && msg != null){
			Log.w(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统进入警告状态，可能出现了问题
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void w(Context context, String tag, String msg){
		if (mLogFlag && msg != null){
			Log.w(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统进入错误状态，输出错误信息
	 * @param msg
	 */
	public static void e(String msg){
		if (mLogFlag && msg != null){
			Log.e(tag, msg);
		}
	}

	/**
	 * 系统进入错误状态，输出错误信息
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg){
		if (mLogFlag && msg != null){
			Log.e(tag, msg);
		}
	}
	
	/**
	 * 系统进入错误状态，输出错误信息
	 * @param context
	 * @param msg
	 */
	public static void e(Context context, String msg){
		if (mLogFlag && msg != null){
			Log.e(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * 系统进入错误状态，输出错误信息
	 * @param context
	 * @param tag
	 * @param msg
	 */
	public static void e(Context context, String tag, String msg){
		if (mLogFlag && msg != null){
			Log.e(tag, getAppInfo(context) + msg);
		}
	}

	/**
	 * A null context is not handled here. It is only reached when logging is on and msg is
	 * non-null, so a null context throws only in that case.
	 */
	private static String getAppInfo(Context context) {
		String verName = null;
		String packName = null;
		int verCode = -1;
		try {
			PackageManager pm = context.getPackageManager();
			// This asks the PackageManager on every logged call that takes a Context.
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			verName = packageInfo.versionName;
			packName = packageInfo.packageName;
			verCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only printed, so the message is still logged with the null and
			// -1 defaults.
			e.printStackTrace();
		}
		// Builds the prefix for every Context overload, e.g. versionName "1.2", package "a.b",
		// code 7 gives "versionName:1.2 packageName:a.b versionCode:7 & ". If the lookup failed,
		// it is "versionName:null packageName:null versionCode:-1 & ".
		return "versionName:"+ verName + " packageName:"+ packName + " versionCode:"+ verCode + " & ";
	}
}
