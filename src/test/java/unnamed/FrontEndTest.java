package unnamed;

import static unnamed.GameHarness.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameHarness.class)
public class FrontEndTest {

	@Test
	public void startsThroughSplashAndOpeningToTheTitle() throws Exception {
		waitForState(8, 60000);
	}
}
