/*
 * Checks that the start-up path hands back a main screen activity.
 */
package au.com.rallaNo;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void loginFromStart() {
		assertNotNull(mainFromStart());
	}
}
