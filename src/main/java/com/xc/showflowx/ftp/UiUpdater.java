/*
 * Keeps the handlers of pages showing FTP state; every method locks the class, so registering
 * during updateClients waits until its loop ends.
 */
package com.xc.showflowx.ftp;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlers of the pages that show the FTP state. updateClients() sends message 0 to each of them.
 */
public class UiUpdater {

	private static final List<Handler> clients = new ArrayList<Handler>();

	/** A handler already registered is not added twice. */
	public static synchronized void registerClient(Handler client) {
		if (!clients.contains(client)) {
			clients.add(client);
		}
	}

	public static synchronized void unregisterClient(Handler client) {
		clients.remove(client);
	}

	public static synchronized void updateClients() {
		for (Handler client : clients) {
			// sendEmptyMessage only queues the message on the handler's own thread, so this loop
			// may run on any thread.
			client.sendEmptyMessage(0);
		}
	}
}
