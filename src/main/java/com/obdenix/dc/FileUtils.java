/*
 * Stores one record per line in a named file under the app's files directory, and each getInstance
 * call builds a fresh FileUtils over that file. read appends the file's non-empty lines to the
 * caller's list and returns their encoded byte size. write replaces the whole file with the list,
 * one record per line.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * 数据文件读写，文件保存在应用的files目录下，每行一条记录
 */
public class FileUtils {
	private static String LOG_TAG = "DcAgent-FileUtils";
	private File m_file;

	private FileUtils(Context context, String name) {
		// The file is only resolved here, and nothing is created on disk until write runs.
		m_file = new File(context.getFilesDir(), name);
	}

	public static FileUtils getInstance(Context context, String name) {
		return new FileUtils(context, name);
	}

	// 读取文件中的记录加入list，返回记录的字节大小，文件不存在时返回0
	public int read(List<String> list) throws IOException {
		int size = 0;
		if (!m_file.exists()) {
			return size;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(m_file), Config.CHAR_SET));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Empty lines, which write produces for an empty record, are skipped and add
				// nothing to the size.
				if (line.length() > 0) {
					list.add(line);
					// The size counts bytes in Config.CHAR_SET without the newlines, so the
					// records ab and cd add up to 4.
					size += line.getBytes(Config.CHAR_SET).length;
				}
			}
		} finally {
			reader.close();
		}
		return size;
	}

	// 用list替换文件内容
	public void write(List<String> list) {
		try {
			// FileOutputStream truncates the file, so any record not in the list is lost, and an
			// empty list leaves an empty file.
			Writer writer = new OutputStreamWriter(new FileOutputStream(m_file), Config.CHAR_SET);
			try {
				for (String record : list) {
					writer.write(record);
					writer.write("\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "写入数据文件失败:" + e.toString());
		}
	}
}
