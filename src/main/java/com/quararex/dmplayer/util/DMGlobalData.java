/*
 * Process-wide mutable settings: a traceroute path, a self-log switch, and a log file path under
 * the SD card.
 */
package com.quararex.dmplayer.util;

import com.datatests.common.DeviceUtil;

import java.io.File;

public class DMGlobalData {
	public static String traceroute_full_path = "files/traceroute";
	public static boolean use_self_log = true;
	public static String self_log_filename = DeviceUtil.getSdCardPath() + File.separator + "ipc2" + File.separator + "DMPlayer.log";
}
