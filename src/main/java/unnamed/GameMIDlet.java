package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * chargeState is volatile because the fetch thread writes it while the game thread polls it.
 */
public class GameMIDlet extends MIDlet {

	public static GameMIDlet instance; // the running MIDlet; the purchase dialog asks for billing through it

	GameCarousel carousel; // promotion screen shown in state 60
	GameCanvas canvas; // the game canvas
	HttpFetchThread fetcher; // billing request thread
	boolean destroyed = false;

	boolean fetchRequested = false; // a billing request is waiting for the fetch thread
	volatile String chargeResult; // last billing answer
	public volatile int chargeState = 0; // 0 idle, 1 waiting, 2 not paid, 3 paid

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) { // first start only
			carousel = new GameCarousel(this); // must exist before state 60
			fetcher = new HttpFetchThread(this);
			String url = getAppProperty("Charge-URL");
			if (url == null || !url.startsWith("sms:")) {
				url = "sms:0"; // only sms: addresses; the thread's own http address is never used
			}
			fetcher.chargeUrl = url;
			fetcher.start();
			canvas = new GameCanvas(this); // builds the game and starts its thread
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (destroyed) { // called again when the game loop ends
			return;
		}
		destroyed = true;
		canvas.stopGame();
		fetcher.stopped = true; // no wake-up: a fetch would send a billing request
		notifyDestroyed();
	}

	public static int minisoyoKeyConvert(int keyCode) { // the emulator already sends the standard codes
		return keyCode;
	}

	public void requestCharge(int kind, int value) { // the answer arrives in chargeState
		// State and answer are reset before the wake-up, so the dialog does not read the answer to
		// an earlier request.
		chargeState = 1;
		chargeResult = null;
		synchronized (this) {
			// notify needs this monitor held; the flag lets a thread that was not yet waiting
			// still see the request.
			fetchRequested = true;
			notify();
		}
	}

	void handleChargeResult(String result) { // called by the fetch thread
		chargeState = "paid".equals(result) ? 3 : 2; // only "paid" counts as paid
	}
}
