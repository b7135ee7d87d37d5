/*
 * Buffers event records as JSON strings in memory, restores them from a file on first use and
 * writes them back after changes. DcAgent.send pushes records. The sender thread takes a batch
 * with getSendData and removes it with delSendData after a successful post, and the persistence
 * thread calls flushToFile. Every method that touches the list is synchronized, and m_curSendNum
 * ties the batch handed out to the records later deleted.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DataQueue {
	private static String LOG_TAG = "DcAgent-DataQueue";
	static private DataQueue instance = null;
	private List<String> m_queue = new ArrayList<String>();
	/**
	 * Number of records at the head of the list that belong to the batch last returned by
	 * getSendData.
	 */
	private int m_curSendNum = 0;
	private Context m_context = null;
	/**
	 * Kept in UTF-8 bytes and adjusted on every add and remove.
	 */
	private int curDataSize = 0;	// 当前缓存的数据大小
	/**
	 * Dirty flag: push and delSendData set it, and flushToFile clears it when it writes.
	 */
	private boolean queueState = false;

	private DataQueue(Context context) {
		m_context = context;
		try {
			if (m_queue.size() <= 0) {
				long start = System.currentTimeMillis();
				// The value returned by read becomes the starting byte total; a failure is only
				// logged and leaves the queue empty.
				curDataSize = FileUtils.getInstance(context,
						Config.DC_FILENAME).read(m_queue);
				Log.i(LOG_TAG, "加载上次未发送数据"
						+ (System.currentTimeMillis() - start) + ",字节大小:"+curDataSize+",记录数量" + m_queue.size());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	public static DataQueue getInstance(Context context) {

		if (instance == null) {
			synchronized (DataQueue.class) {
				if (instance == null) {
					instance = new DataQueue(context);
				}
			}
		}
		return instance;

	}

	public synchronized void push(String element) {
		m_queue.add(element);
		curDataSize += getStringLength(element);
		// Drops records oldest first until the total falls below the cap. Example: a batch of 3 is
		// out and the head is dropped, so m_curSendNum becomes 2 and delSendData later removes
		// only the two records still queued.
		while (true) {
			if (curDataSize >= Config.MAX_DATA_LENGTH && m_queue != null
					&& m_queue.size() > 0) {
				Log.d("DataQueue", "缓存日志大小:" + curDataSize + ",删除部分日志日志.....");
				// 移除队列头部数据，并减去其数据大小
				curDataSize -= getStringLength(m_queue.remove(0));

				if (m_curSendNum > 0) {
					// 队列头部对应的正在发送数数据对应减一
					Log.i(LOG_TAG, "当前有正在发送的数据，更新正在发送数据的索引");
					m_curSendNum--;
				}
			} else {
				break;
			}

		}
		queueState = true;
	}

	// 获取字符串长度(字节)
	public int getStringLength(String data) {
		int len = 0;
		if ((data != null) && (data.length() > 0)) {
			try {
				// A null, empty or unencodable string counts as 0; "abc" counts 3 bytes.
				len = data.getBytes(Config.CHAR_SET).length;
			} catch (UnsupportedEncodingException e) {
				Log.e(LOG_TAG, "编码错误:" + e.toString());
			}
		} else {
			len = 0;
		}
		return len;
	}

	public synchronized void delSendData() {
		// When the whole queue was sent, clearing it replaces removing each head entry one by one.
		if (m_curSendNum == m_queue.size()) {
			m_queue.clear();
			curDataSize = 0;
		} else {
			for (int i = 0; i < m_curSendNum; i++) {
				curDataSize -= getStringLength(m_queue.remove(0));
			}
		}
		m_curSendNum = 0;
		queueState = true;
	}

	public synchronized void flushToFile() {
		if (queueState) {
			queueState = false;
			FileUtils.getInstance(m_context, Config.DC_FILENAME).write(m_queue);
		} else {
			// no new data, nothing to do
			Log.d(LOG_TAG, "no new data,nothing to do!");
		}
	}

	public synchronized String getSendData() {
		StringBuffer sbData = new StringBuffer();
		// Each call starts a new batch, so a batch that was not deleted before the next call is
		// handed out again.
		m_curSendNum = 0;
		for (int i = 0; i < m_queue.size(); i++) {
			if (i == 0) {
				sbData.append(m_queue.get(i));
			} else {
				sbData.append("," + m_queue.get(i));
			}
			m_curSendNum++;
			// Length is counted in chars, not bytes, so the last record can push a batch past the
			// limit; at most 10 records go in. For example, records a, b and c give "a,b,c" and
			// m_curSendNum 3.
			if (sbData.length() >= Config.LIMITED_POST_LENGTH
					|| m_curSendNum >= 10) {
				break;
			}
		}
		return sbData.toString();
	}

	public synchronized int getQueueSize() {
		// Returns the byte total, not the record count.
		return this.curDataSize;
	}
	
	public synchronized boolean hasData() {
		return m_queue.size() > 0;
	}
}
