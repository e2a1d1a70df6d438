/*
 * Appends timestamped lines to POS2SDK.log in the app's files directory. Writing is controlled by
 * one static flag that all callers share, and the flag stays off until setWrite(true) is called.
 */
package zenmeza.qpos.Record;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把日志追加写入应用 files 目录下的日志文件，默认关闭
 */
public final class Lw {

	private static boolean mWrite = false;
	private static final String FILE_NAME = "POS2SDK.log";

	private Lw() {
	}

	/**
	 * 设置是否写日志文件
	 * @param flag true为写入，false为不写
	 */
	public static void setWrite(boolean flag) {
		mWrite = flag;
	}

	/**
	 * 写入一行带时间的日志
	 * @param context 上下文，为 null 时不写
	 * @param msg
	 */
	public static synchronized void WriteLog(Context context, String msg) {
		// With writing off, or with no Context to locate the files directory, the call returns
		// before touching the disk.
		if (!mWrite || context == null) {
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			// The file is opened in append mode on each call, so earlier lines are kept. The
			// method is synchronized, so concurrent callers cannot interleave their lines.
			writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true);
			writer.write(time + " " + msg + "\n");
		} catch (IOException e) {
			L.e("写日志文件失败");
		} finally {
			// Closing in finally releases the file even when the write fails, and any error from
			// close is ignored.
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
