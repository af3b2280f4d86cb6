/*
 * Both fields are null until DatabaseUtil fills them from a row.
 */
package com.solvito.tiku.json;

/**
 * A recorded lesson's stored download: its status and the path of the downloaded file.
 */
public class LiveVod {
	public String status;
	public String localPath;
}
