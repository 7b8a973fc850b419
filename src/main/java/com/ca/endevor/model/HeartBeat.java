package com.ca.endevor.model;

import com.ca.endevor.service.ProcessedActionResponse;

/**
 * Keeps the pass ticket of a multi-factor connection alive: asks the server for a ticket at once, on
 * the thread that starts it (so the server call that follows already sends the ticket), then again
 * each time the ticket's validity (Connection.getTokenValidFor, in minutes, already one minute short
 * of the server's figure) runs out. It stops, or does not start, when ended, when the server turns
 * multi-factor off or gives no ticket, or when the request fails.
 */
public class HeartBeat extends Thread {

	private final Connection conn;
	private volatile boolean running = true;

	public HeartBeat(Connection conn) {
		super("HeartBeat " + conn.getConnectionName()); //$NON-NLS-1$
		this.conn = conn;
		setDaemon(true);
	}

	/**
	 * Stops the loop; a waiting heart beat ends at once.
	 */
	public void end() {
		running = false;
		interrupt();
	}

	@Override
	public synchronized void start() {
		if (signIn()) {
			super.start();
		}
	}

	@Override
	public void run() {
		do {
			try {
				Thread.sleep(conn.getTokenValidFor() * 60000L);
			} catch (InterruptedException e) {
				// Keep the interrupted state, so Connection.startHeartBeat starts a new one even
				// before this thread has died.
				interrupt();
				break;
			}
		} while (signIn());
	}

	/**
	 * Asks for a ticket. No response, multi-factor turned off (206/404), or a failure that cleared
	 * the ticket: there is nothing to keep alive.
	 * 
	 * @return whether there is a ticket to keep alive
	 */
	private boolean signIn() {
		ProcessedActionResponse response = EndevorRestManager.getInstance().authenticationCallForPassTicket(conn);
		return running && response != null && conn.isMfaEnabled() && conn.getPassTicket() != null
				&& !conn.getPassTicket().isEmpty() && conn.getTokenValidFor() > 0;
	}
}
