/*
 * Checks that launching sets CRSActivity's static instance and active flag, and that pausing
 * clears the flag.
 */
package jp.obririx.chronosring;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CRSActivityTest extends LaunchedTest
{
	@Test
	public void launchesActiveUntilPaused()
	{
		assertSame(activity, CRSActivity.mInstance);
		assertTrue(CRSActivity.mActive);
		controller.pause();
		assertFalse(CRSActivity.mActive);
	}
}
