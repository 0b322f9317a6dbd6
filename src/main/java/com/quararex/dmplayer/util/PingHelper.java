/*
 * Runs the system ping command on a worker thread and turns its text output into a PingResult.
 * Ping stores the parameters and starts a PingThread. That thread resolves the destination, feeds
 * each output line to Parse, and finally recomputes the average in CalculateOther. mStopFlag marks
 * whether a run is active, and Stop clears it to end the read loop; mState turns STOPED only when
 * the thread finishes. mThread names the current run, so an older thread still reading output
 * stops parsing once a newer run replaces it.
 */
package com.quararex.dmplayer.util;

import android.text.TextUtils;

import com.datatests.common.IpUtil;
import com.datatests.common.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingHelper { 
	public enum State {
		RUNNING,
		STOPED
	}
	
	public static class PingResult {
		public int transmitted = 0;
		public int received = 0;
		public int package_lost = 0;
		public long total_time = 0;
		public int pkg_size = 0;
		public float rtt_min = 0f;
		public float rtt_avg = 0f;
		public float rtt_max = 0f;
		public float rtt_mdev = 0f;
	}
	
	private class PingParams {
		public int package_size = 512;
		public int count = 1;
		public int timeout = 3;
		public String destination = "";
	}
	
	private volatile State mState = State.STOPED;
	private volatile boolean mStopFlag = true;
	private volatile PingThread mThread = null;
	/**
	 * Turns true at the ping statistics header. Lines before it are per-reply lines; lines after
	 * it are the summary.
	 */
	private boolean mHaveStatistics = false;
	private PingParams mParams = new PingParams(); 
	private PingResult mResult = new PingResult();
	/**
	 * Per-reply round-trip times in ms, in arrival order, read by CalculateOther.
	 */
	private List<Float> mPingRttItems = new ArrayList<Float>();
	
	private static final String TAG = "PingHelper";

	/**
	 * Creates a new PingResult rather than resetting the old one, so a reference returned earlier
	 * by GetResult keeps the previous run's numbers.
	 */
	private void Init() {
		mStopFlag = true;
		mHaveStatistics = false;
		mResult = new PingResult();
		mPingRttItems.clear();
	}

	public PingResult GetResult() {
		return mResult;
	}
	
	public State GetState() {
		return mState;
	}
	
	/**
	 * Clears the run, waits at most 500 ms in 10 ms steps for the thread to report STOPED, then
	 * computes the average from the replies parsed so far, even if the thread is still running.
	 */
	public void Stop() {
		if (mStopFlag) {
			Logger.i(TAG, "Ping already stop");
			return;
		}

		Logger.i(TAG, "Wait ping thread stop");

		mStopFlag = true;
		
		long wait_time_ms = 500;
		long wait_start = System.currentTimeMillis();
		while (mState != State.STOPED
				&& (System.currentTimeMillis() - wait_start) < wait_time_ms) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage());
				break;
			}
		}
		
		CalculateOther();
		
		Logger.i(TAG, "Ping thread stoped");
	}
	
	/**
	 * Does nothing while a run is active or when the destination is null or empty. With sync true,
	 * the caller blocks until the thread ends; otherwise, poll GetState or GetResult.
	 */
	public void Ping(int package_size, int count, int timeout, String destination, boolean sync) {
		if (mStopFlag == false) {
			Logger.i(TAG, "Ping already start");
			return;
		}

		if (destination == null ||
				destination.isEmpty()) {
			Logger.i(TAG, "destination is null or empty.");
			return;
		}
		
		Logger.i(TAG, "Ping start.");
		Logger.i(TAG, "package_sizse:" + package_size
				+ " count:" + count + " timeout:" + timeout
				+ " dest:" + destination + " sync:" + sync);

		Init();
		mStopFlag = false;
		mState = State.RUNNING;
		mParams.package_size = package_size;
		mParams.count = count;
		mParams.timeout = timeout;
		mParams.destination = destination;
		
		PingThread thread = new PingThread();
		mThread = thread;
		thread.start();
		if (sync) {
			try {
				thread.join();
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage());
			}
		}
	}
	
	private class PingThread extends Thread {
		@Override
		public void run() {
			Logger.i(TAG, "Ping(" + mParams.destination + ") thread start...");
			
			prePing();
			doPing(mParams);
			// A run that Stop gave up waiting for leaves the result and the state to the newer run.
			if (mThread != this) {
				return;
			}
			CalculateOther();
			
			Logger.i(TAG, "Ping(" + mParams.destination + ") thread stop");
			Logger.i(TAG, "dest:" + mParams.destination
					+ " transmitted:" + mResult.transmitted
					+ " received:" + mResult.received
					+ " total_time:" + mResult.total_time
					+ " pkg_size:" + mResult.pkg_size
					+ " rtt_min:" + mResult.rtt_min 
					+ " rtt_max:" + mResult.rtt_max
					+ " rtt_avg:" + mResult.rtt_avg
					+ " rtt_mdev:" + mResult.rtt_mdev);
			mStopFlag = true;
			mState = PingHelper.State.STOPED;
		}
	}

	/**
	 * A destination given as a URL is reduced to its host name. A string that is not a URL throws
	 * and is kept as it is. Either way, the value then goes through IpUtil.GetIpByName.
	 */
	private void prePing() {
		try {
			URL url_t = new URL(mParams.destination);
			mParams.destination = url_t.getHost();
			Logger.i(TAG, "Find host from url. dest:" + mParams.destination);
		} catch (Exception e) {
		}
		
		mParams.destination = IpUtil.GetIpByName(mParams.destination);
	}
	
	private void doPing(PingParams params) {
		// This formatted command is only logged. The process below gets the same values as an
		// argument list, so no shell parses the destination.
		String command = String.format(
				"ping -s %d -c %d -W %d %s\n",
				params.package_size,
				params.count,
				params.timeout,
				params.destination);
		Process p = null;
		
		Logger.i(TAG, "command:" + command);
		
		try {
			p = new ProcessBuilder(
					"ping",
					"-s", String.valueOf(params.package_size),
					"-c", String.valueOf(params.count),
					"-W", String.valueOf(params.timeout),
					params.destination).redirectErrorStream(true).start();
			// Closing stdin and merging stderr into stdout lets one reader see everything; error
			// text simply fails to match in Parse.
			p.getOutputStream().close();
            InputStream is = p.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            
            String line = "";
            // Reading ends at end of output, on Stop, or once this thread is no longer the current
            // run. The finally block destroys the process in every case.
            while (mStopFlag == false
            		&& (line=br.readLine()) != null && mThread == Thread.currentThread()) {
    			Parse(line);
            }
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
	}
	
	/**
	 * Synchronized with CalculateOther, because Stop may run CalculateOther on the caller's thread
	 * while this thread is still adding samples.
	 */
	private synchronized void Parse(String line) {
		int idxStatisticsStart = line.indexOf("ping statistics");
		if (idxStatisticsStart != -1) {
			mHaveStatistics = true;
		}
		if (mHaveStatistics == false) {
			// Example: a line with "64 bytes from" and "time=12.3 ms" sets pkg_size to 64 and adds
			// a sample of 12.3. The time match is split on the space and then on "=".
			String packageSizeStr = matchString(line, "\\d+ bytes from");
			packageSizeStr = split(packageSizeStr, " ", 1, 0);
			if (TextUtils.isEmpty(packageSizeStr) == false) {
				int package_size = Integer.valueOf(packageSizeStr);
				mResult.pkg_size = package_size;
			}

			String rttStr = matchString(line, "time=\\d+([.]\\d+)? ms");
			rttStr = split(rttStr, " ", 1, 0);
			rttStr = split(rttStr, "=", 2, 1);

			if (TextUtils.isEmpty(rttStr) == false) {
				float rtt = Float.valueOf(rttStr);
				mPingRttItems.add(rtt);
			}
		}

		if (mHaveStatistics == true) {
			// Example: "3 packets transmitted, 3 received, 0% packet loss, time 2003ms" sets
			// transmitted 3, received 3, package_lost 0 and total_time 2003. Each field is matched
			// on its own, so a line without a field leaves that field unchanged.
			String transmittedStr = matchString(line, "\\d+ packets transmitted");
			transmittedStr = split(transmittedStr, " ", 1, 0);
			if (TextUtils.isEmpty(transmittedStr) == false) {
				mResult.transmitted = Integer.valueOf(transmittedStr);
			}
			
			String receivedStr = matchString(line, "\\d+ received");
			receivedStr = split(receivedStr, " ", 1, 0);
			if (TextUtils.isEmpty(receivedStr) == false) {
				mResult.received = Integer.valueOf(receivedStr);
			}

			String packetLossStr = matchString(line, "\\d+% packet loss");
			packetLossStr = split(packetLossStr, " ", 1, 0);
			if (TextUtils.isEmpty(packetLossStr) == false) {				
				int idxP = packetLossStr.indexOf("%");
				if (idxP != -1) {
					packetLossStr = packetLossStr.substring(0, idxP); 
				}
				mResult.package_lost = Integer.valueOf(packetLossStr); 
			}
			
			String totalTimeStr = matchString(line, "time \\d+ms");
			totalTimeStr = split(totalTimeStr, " ", 2, 1);

			if (TextUtils.isEmpty(totalTimeStr) == false) {
				int idxMS = totalTimeStr.indexOf("ms");
				if (idxMS != -1) {
					String str = totalTimeStr.substring(0, idxMS);
					mResult.total_time = Integer.valueOf(str);
				}
			}

			// For "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", space-separated field 1 holds
			// the names and field 3 the values, paired by position. A line without this text gives
			// one empty name and one empty value, which match nothing.
			String rttStr = matchString(line, "rtt (\\w+[/]?)+ [=] (.+[/]?)+ ms");
			String valueNameStr = split(rttStr, " ", 5, 1);
			String valueStr = split(rttStr, " ", 5, 3);

			String[] names = valueNameStr.split("[/]");
			String[] values = valueStr.split("[/]");

			if (names.length != values.length) {
				return;
			}

			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				if (name.equals("min")) {
					mResult.rtt_min = Float.valueOf(values[i]);
				} else if (name.equals("avg")) {
					mResult.rtt_avg = Float.valueOf(values[i]);
				} else if (name.equals("max")) {
					mResult.rtt_max = Float.valueOf(values[i]);
				} else if (name.equals("mdev")) {
					mResult.rtt_mdev = Float.valueOf(values[i]);
				}
			}
		}
	}

	/**
	 * Returns the first match of patternStr anywhere in the line, or the empty string when there
	 * is none.
	 */
	private String matchString(String line, String patternStr) {
		String value = "";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(line);
		if(matcher.find()){
			value = matcher.group();
		}
		return value;
	}

	/**
	 * Returns the element at index only when the split has at least minSize parts; otherwise it
	 * returns the empty string. The separator is a regex.
	 */
	private String split(String str, String separator, int minSize, int index) {
		String result = "";
		if(TextUtils.isEmpty(str) == false){
			String[] arr = str.split(separator);
			if(arr.length >= minSize){
				result = arr[index];
			}
		}
		return result;
	}
	
	/**
	 * With three or more samples, this overwrites the rtt_avg taken from the summary line with the
	 * mean after dropping the single largest sample. For example, 10, 12 and 30 give (52 - 30) / 2
	 * = 11. With two or fewer samples, the summary value stands.
	 */
	private synchronized void CalculateOther() {
		Logger.i(TAG, "CalculateOther()");
		int items_size = mPingRttItems.size();
		Logger.i(TAG, "Ping(" + mParams.destination + ") rtt count:" + items_size + " value:" + mPingRttItems.toString());
		if (items_size <= 2) {
			return;
		}
		
		float item_max = 0;
		float item_min = 0;
		float total_time = 0;
		for (int i = 0; i < items_size; i++) {
			float item = mPingRttItems.get(i);
			total_time += item;
			
			if (i == 0) {
				item_min = item;
				item_max = item;
			} else {
				if (item > item_max) {
					item_max = item;
				}
				if (item < item_min) {
					item_min = item;
				}
			}
		}
		
		total_time -= item_max;
		items_size -= 1;
		
		mResult.rtt_avg = total_time/items_size;
	}
}
