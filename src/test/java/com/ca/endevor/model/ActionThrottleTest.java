package com.ca.endevor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.endevor.StandIn;
import com.ca.endevor.jobs.packages.ListPackageForApprovalJob;
import com.ca.endevor.jobs.packages.ListPackagesJob;
import com.ca.endevor.ui.UIPlugin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The repository key of the ActionThrottle and its password-rejection path against the stand-in.
 */
public class ActionThrottleTest {

	private static CompletableFuture<RepositoryNode> fetch(Connection conn) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return ActionThrottle.getInstance().getAllRepoData(conn, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Closes the open shell of this title, as the user's Cancel does; whether one was open. */
	private static boolean closeShell(String title) {
		boolean[] closed = new boolean[1];
		Display.getDefault().syncExec(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (title.equals(shell.getText()) && shell.isVisible()) {
					shell.close();
					closed[0] = true;
				}
			}
		});
		return closed[0];
	}

	/** Cancels the connection's credentials dialog once it opens (within 30 s); whether it opened. */
	private static boolean cancelCredentials(String connection) throws InterruptedException {
		String title = UIPlugin.bind("UIPlugin.CredentialsTitle", connection);
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			if (closeShell(title)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void keyIsTrimmedUserServerPortAndDataSource() {
		Connection conn = new Connection();
		conn.setUserName(" USER1 ");
		conn.setEndevorServer("host1 ");
		conn.setPort(" 8080");
		conn.setDataSource(" DS1 ");
		assertEquals("USER1|host1|8080|DS1", ActionThrottle.getInstance().buildKey(conn));
	}

	@Test
	public void rejectedPasswordWithCredentialsDialogCancelledMarksRepositoryRed() throws Exception {
		// A data source without pass tickets: after the first read (with the right password) the
		// connection signs the SOAP calls in with its password, which the server then rejects.
		Connection conn = StandIn.connection("BADPWD", "NDVRDS3");
		String key = ActionThrottle.getInstance().buildKey(conn);
		try {
			assertFalse(conn.isMfaEnabled());
			assertEquals(ActionThrottle.GREEN, ActionThrottle.getInstance().getRepo(key).getCondition());
			Job.getJobManager().join(ListPackagesJob.JOB_FAMILY + "BADPWD", null);
			Job.getJobManager().join(ListPackageForApprovalJob.JOB_FAMILY + "BADPWD", null);
			conn.setUserPassword("WRONG");

			// Return code 20, reason 34 forces the credentials dialog; the user cancels it.
			CompletableFuture<RepositoryNode> first = fetch(conn);
			assertTrue("credentials dialog", cancelCredentials("BADPWD"));
			first.get(30, TimeUnit.SECONDS);
			RepositoryPacket repo = ActionThrottle.getInstance().getRepo(key);
			assertEquals(ActionThrottle.RED, repo.getCondition());
			assertEquals(UIPlugin.bind("ActionThrottle.BadPasswordReasonMsg"), repo.getReason());

			// RED holds: the next request is refused at once, without asking again.
			assertNull(fetch(conn).get(30, TimeUnit.SECONDS));
		} finally {
			ActionThrottle.getInstance().setRepoFirsttimeCondition(key);
			ConnectionList.getInstance().removeConnection("BADPWD");
		}
	}

	@Test
	public void typesForAConnectionWithoutUserNameAskForCredentialsFirst() throws Exception {
		Connection conn = StandIn.connection("NOUSER");
		try {
			Job.getJobManager().join(ListPackagesJob.JOB_FAMILY + "NOUSER", null);
			Job.getJobManager().join(ListPackageForApprovalJob.JOB_FAMILY + "NOUSER", null);
			conn.setUserName(null);
			CompletableFuture<Object> types = CompletableFuture.supplyAsync(() -> ActionThrottle.getInstance().getTypes(conn, "FINANCE"));
			assertTrue("credentials dialog", cancelCredentials("NOUSER"));
			assertNull(types.get(30, TimeUnit.SECONDS));
		} finally {
			ConnectionList.getInstance().removeConnection("NOUSER");
		}
	}
}
