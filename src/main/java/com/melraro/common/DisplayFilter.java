/*
 * Maps result codes to user messages in Chinese. -1, -2205 and DTC's pending, too-small and end
 * codes have fixed texts; any other code is shown with its number.
 */
package com.melraro.common;

import android.content.Context;

import com.melraro.channel.DTC;

/**
 * Turns the codes that the SDK's calls return into messages for the user.
 */
public class DisplayFilter {

	public static String translate(Context context, int code) {
		switch (code) {
		case -1:
			return "请求失败";
		case -2205:
			return "摄像机不在线";
		case DTC.RESULT_PENDING:
			return "请求超时";
		case DTC.RESULT_BUFFER_TOO_SMALL:
			return "数据帧过大";
		case DTC.RESULT_END:
			return "文件播放结束";
		default:
			return "错误码 " + code;
		}
	}
}
