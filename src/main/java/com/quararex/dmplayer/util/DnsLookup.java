/*
 * Resolves a host name with dnsjava, keeping the lookup out of the shared cache. It reports the
 * first answer record and the wall-clock time the lookup took.
 */
package com.quararex.dmplayer.util;

import com.datatests.common.Logger;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;

public class DnsLookup {
	private static final String TAG = "DnsLookup";

	private String mErrorMsgLast;
	public static class LookupResult {
		public String host = "";
		public String ip = "";
		public int delay_ms = 0;
		public String dns_server = "";

		public LookupResult() {
		}
	}

	public LookupResult Resolve(String host) {
		mErrorMsgLast = "";

		if (host == null ||	host.isEmpty()) {
			Logger.i(TAG, "host is null or empty.");
			return null;
		}
		Logger.i(TAG, "Lookup start. host:" + host);

		try {
			Lookup lookup = new Lookup(host);
			// A null cache keeps this lookup out of dnsjava's default cache, so repeated calls
			// query the server and delay_ms measures real network time.
			lookup.setCache(null);

			long resolve_begin = System.currentTimeMillis();
			Record[] record_arr = lookup.run();
			long resolve_end = System.currentTimeMillis();

			int result = lookup.getResult();
			// A failed result, an exception or an empty host all yield null. Only the first record
			// is used, so a host with several addresses reports one of them.
			if (result != Lookup.SUCCESSFUL || record_arr == null) {
				Logger.i(TAG, "DNS lookup failed. err:" + lookup.getErrorString());
			} else {
				LookupResult ret = new LookupResult();
				ret.host = record_arr[0].getName().toString();
				ret.ip = record_arr[0].rdataToString();
				ret.delay_ms = (int) (resolve_end - resolve_begin);
				ret.dns_server = "";

				Logger.i(TAG, "DNS lookup result: host:" + ret.host + " ip:" + ret.ip
						+ " delay_ms:" + ret.delay_ms + " dns_server:" + ret.dns_server);

				return ret;
			}

		} catch (Exception e) {
			Logger.i(TAG, e.getMessage());
		}

		return null;
	}

	public String GetErrorMessage() {
		return mErrorMsgLast;
	}
}
