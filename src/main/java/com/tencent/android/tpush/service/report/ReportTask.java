/*
 * Runnable that makes one report call on the given MessageManager, chosen by the integer type
 * fixed at construction: 1 calls reportMessage, 2 calls reportMessageAck.
 */
package com.tencent.android.tpush.service.report;

import android.content.Context;

import com.tencent.android.tpush.logging.Logger;

class ReportTask implements Runnable {
	Context context;
	int reportType;
	final MessageManager manager;

	public ReportTask(MessageManager manager,Context context, int reportType) {
		super();
		this.manager = manager;
		this.context = context;
		this.reportType = reportType;
	}

	@Override
	public void run() {
		switch (reportType) {
		case 1:
			manager.reportMessage(context, null);
			break;
		case 2:
			manager.reportMessageAck(context, -1L);
			break;
		default:
			// Any other type sends nothing and only logs a warning.
			Logger.warn("MessageManager", "unknown report type");
		}
	}
}
