/*
 * Two log categories: per-scan logs and batch-upload logs.
 */
package com.library.log;

/**
 * 記錄檔種類
 *
 */
public enum LogType {
	SCAN, BATCH_UPLOAD
}
