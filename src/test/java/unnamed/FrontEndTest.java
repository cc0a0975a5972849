package unnamed;

import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test
	public void startsThroughSplashAndOpeningToTheTitle() throws Exception {
		waitForState(10, 20000);
	}
}
