/*
 * Installs a process-wide uncaught-exception handler that saves each crash's stack trace to a
 * timestamped file on external storage, then passes the exception on to the handler that was
 * installed before. init sets the directory only when external storage is mounted; otherwise, or
 * if the directory cannot be created, the handler just forwards. Before each write, the oldest
 * files by name are pruned.
 */
package cn.obvolor.crash;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Crash {


	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	private String crashDirPath = null;
	private int maxCrashFileCount = 10;

	public Crash() {
	}

	/**
	 * Returns -1 if either argument is null, otherwise 0, even when storage is unmounted and the
	 * handler can only forward.
	 */
	public int init(Context ctx, String crashDirPathPostfix) {
		if (ctx == null || crashDirPathPostfix == null) {
			return -1;
		}
		String sdCardState = Environment.getExternalStorageState();
		if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
			crashDirPath = new StringBuilder().append(Environment
					.getExternalStorageDirectory().getPath())
					.append("/meeting/crash/").append(crashDirPathPostfix)
					.toString();
			Log.i("crash", new StringBuilder().append("crashDirPath:").append(
					crashDirPath).toString());
		}
		// Captured before replacement so the new handler can chain to it after saving the trace.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thr, Throwable ex) {
				// 导出异常信息到SD卡中
				if (crashDirPath == null) {
					defaultHandler.uncaughtException(thr, ex);
					return;
				}
				File crashDirFile = new File(crashDirPath);
				if (!crashDirFile.exists()) {
					crashDirFile.mkdirs();
				}
				if (!crashDirFile.isDirectory()) {
					defaultHandler.uncaughtException(thr, ex);
					return;
				}
				deleteOldFile(crashDirPath);

				Writer info = new StringWriter();
				PrintWriter printWriter = new PrintWriter(info);
				ex.printStackTrace(printWriter);
				String result = info.toString();
				printWriter.close();
				try {
					info.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Fixed-width fields, most significant first, make file names sort
				// lexicographically in time order, which deleteOldFile relies on; two crashes in
				// the same second write the same file name.
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss");
				writeCrashToFile(new StringBuilder().append(crashDirPath)
						.append("/").append(
								dateFormat.format(new Date()))
						.append(".crash").toString(), result);
				defaultHandler.uncaughtException(thr, ex);

			}
		});
		return 0;

	}

	private void writeCrashToFile(String crashFilePath, String crashDesc) {
		try (FileOutputStream fos = new FileOutputStream(crashFilePath)) {
			fos.write(crashDesc.getBytes());
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 保留最新的文件，删除最旧的，使新文件写入后总数不超过 maxCrashFileCount
	private void deleteOldFile(String dirPath) {
		File crashFileDir = new File(dirPath);
		if (!crashFileDir.isDirectory()) {
			return;
		}
		String[] crashFiles = crashFileDir.list();
		// With max 10: 9 files returns here; 10 files gives deleteCount 10-10+1 = 1, leaving 9
		// plus the new file.
		if (crashFiles.length < maxCrashFileCount)
			return;
		List<String> listName = new ArrayList<String>();
		for (String crashFileName : crashFiles) {
			listName.add(crashFileName);
		}
		// Sorting puts the oldest timestamps first, so the loop deletes from the front.
		Collections.sort(listName);
		int deleteCount = crashFiles.length - maxCrashFileCount + 1;
		for (int i = 0; i < deleteCount; i++) {
			String filePath = new StringBuilder().append(dirPath).append("/")
					.append(listName.get(i)).toString();
			File deleteFile = new File(filePath);
			// Non-file entries are skipped but still counted toward the total.
			if (deleteFile.isFile())
				deleteFile.delete();
		}
	}




}
