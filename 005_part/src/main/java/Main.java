/*
 * Boots the MIDlet: the constructor stores the single instance used by the static getters, builds
 * the GameCanvas and starts it on its own thread, and the lifecycle callbacks forward to
 * GameCanvas statics. The getters read JAD attributes and fall back to built-in defaults when one
 * is absent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	static Main instance;
	GameCanvas game;
	Thread gameThread;
	Display display;

	public Main() {
		// Must be set before any static getter runs, since each one dereferences instance.
		instance = this;
		display = Display.getDisplay(this);
		game = new GameCanvas(this);
		gameThread = new Thread(game);
		gameThread.start();
	}

	private static String version;

	static String getVersion() {
		if (version == null) {
			// Cached after the first read, but a missing attribute leaves it null, so it is read
			// again on the next call.
			version = instance.getAppProperty("MIDlet-Version");
		}
		return version;
	}

	static String getHsModel() {
		String model = instance.getAppProperty("HSMODEL");
		return (model == null ? "MOV3X" : model);
	}

	static String getCarrier() {
		String carrier = instance.getAppProperty("CARRIER");
		return (carrier == null ? "MTEU" : carrier);
	}

	static String getAffiliate() {
		String affiliate = instance.getAppProperty("AFFILIATE");
		return (affiliate == null ? "MT" : affiliate);
	}

	// The game server; the JAD points it at this machine.
	static String getServerHost() {
		String host = instance.getAppProperty("SERVER_HOST");
		return (host == null ? "203.0.113.4" : host);
	}

	static long getServerPort() {
		String port = instance.getAppProperty("SERVER_PORT");
		// A non-numeric SERVER_PORT makes Long.parseLong throw NumberFormatException.
		return (port == null ? 80L : Long.parseLong(port));
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas.state = 15;
	}

	public final void pauseApp() {
		GameCanvas.pause();
	}

	public final void startApp() {
		GameCanvas.keyMask = 0;
		if (display != null) {
			display.setCurrent(game);
		}
		GameCanvas.resume();
	}
}
