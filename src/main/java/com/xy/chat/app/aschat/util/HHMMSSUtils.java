/*
 * Turns a duration in seconds into clock text with zero-padded minutes and seconds, adding an
 * unpadded hour part only from one hour up; e.g. 59 gives "00:59" and 3725 gives "1:02:05", and
 * negative input gives "00:00".
 */
package com.xy.chat.app.aschat.util;

import org.apache.commons.lang.StringUtils;

public class HHMMSSUtils {
	/***
	 * 转换视频时长
	 */
	public static String convertToHHMMSS(long seconds) {
		if (seconds < 0) {
			return "00:00";
		}

		String strSecond = "";
		String strMinute = "";
		String strHour = "";

		//秒
		long secondTmp = seconds % 60;//不足1分钟的秒数
		if (secondTmp <= 9) {
			strSecond = "0" + secondTmp;
		} else {
			strSecond = String.valueOf(secondTmp);
		}
		// Subtracting the leftover seconds makes the division below exact; 3725 leaves 3720, which
		// is 62 minutes.
		long remainSeconds = seconds - secondTmp;
		//分针
		long minuteTmp = remainSeconds / 60;//总分钟数
		long realminuteTmp = minuteTmp % 60;//不足1小时的分数
		if (realminuteTmp <= 9) {
			strMinute = "0" + realminuteTmp;
		} else {
			strMinute = String.valueOf(realminuteTmp);
		}
		//时长
		long hourTmp = minuteTmp / 60;//小时数
		if (hourTmp > 0) {
			strHour = String.valueOf(hourTmp);
		}

		String strTime = (StringUtils.isBlank(strHour) ? "" : (strHour + ":")) + strMinute + ":" + strSecond;
		return strTime;
	}
}
