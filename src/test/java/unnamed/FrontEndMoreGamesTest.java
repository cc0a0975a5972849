package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import legend.MyMIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Main-menu entry More games. A class of its own because confirming it ends the MIDlet, as the
 * exit dialog at the end of FrontEndTest does.
 */
@RunWith(GameHarness.class)
public class FrontEndMoreGamesTest {

	private static String requested;

	@Test
	public void moreGamesBacksOutOrOpensTheWebsiteAndEnds() throws Exception {
		// the headless device reports a platformRequest as an info message (emulator classes of the
		// system class loader: the MIDlet's loader would define copies of its own)
		ClassLoader emulator = ClassLoader.getSystemClassLoader();
		// Both classes are loaded by name through the system loader, so the listener joins the
		// emulator's own Message class and not a copy made by the MIDlet's loader.
		Class<?> listener = emulator.loadClass("org.microemu.app.ui.MessageListener");
		emulator.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
				Proxy.newProxyInstance(emulator, new Class<?>[] { listener }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("showMessage")) {
							// The third argument of showMessage is kept; the last assertion looks
							// in it for the requested address.
							requested = (String) args[2];
						}
						return null;
					}
				}));
		waitForState(8, 60000);
		FrontEndTest.idle();
		press(FIRE);
		waitForState(3, 5000);
		FrontEndTest.idle();
		press(DOWN);
		press(FIRE);
		// The confirm page is subState 7. The right soft key backs out to 0, and FIRE there
		// confirms.
		assertEquals(7, Game.subState);
		press(RIGHT_SOFT);
		assertEquals(0, Game.subState);
		press(FIRE);
		assertEquals(7, Game.subState);
		press(FIRE);
		waitFor("the MIDlet ends", new Condition() {
			public boolean holds() {
				// Both conditions must hold: the MIDlet has ended and the request was reported.
				return MyMIDlet.instance == null && requested != null;
			}
		}, 5000);
		assertEquals(-1, Game.state);
		assertTrue(requested, requested.indexOf("http://wap.games.example/") >= 0);
	}
}
