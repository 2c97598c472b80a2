/*
 * Runs the game as a MIDlet. The constructor gets the display, builds the shared MoreGamesMenu,
 * sets up the GameCanvas singleton and loads the saved game and flags. startApp and resumeGame put
 * that canvas on screen, starting it once and restarting it when paused, while pauseApp and
 * destroyApp pass lifecycle events to it. The remaining methods supply fixed key codes, a 240x320
 * screen size, property lookup and link opening.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MinigameScreen;
import unnamed.MoreGamesMenu;

/** Application entry point. */
public final class MOHApp
extends MIDlet
{
	private boolean started = false;
	private GameCanvas canvas;
	public Display display;

	/**
	 * Set once in the constructor, before GameCanvas is initialized.
	 */
	public static MoreGamesMenu data = null;

	public MOHApp()
	{
		started = false;
		display = Display.getDisplay(this);

		data = new MoreGamesMenu(this);

		GameCanvas.initInstance(this);
		
		GameScreen.loadGame();
		GameScreen.loadFlags();
	}

	public final void startApp()
	{
		canvas = GameCanvas.getInstance();
		canvas.setFullScreenMode(true);
		// Keeps whatever is already current, such as the menu, instead of forcing the canvas onto
		// the screen.
		if (display.getCurrent() == null)
			display.setCurrent(canvas);
		else
			display.setCurrent(display.getCurrent());
		canvas.setFullScreenMode(true);
		
		// started lets only the first call resume the canvas and start its timer; later calls only
		// restart a paused game.
		if (!started)
		{
			canvas.resume();
			started = true;
			canvas.startTimer();
		}
		if (canvas.paused)
		{
			canvas.restartGame();
		}
	}

	public final void pauseApp()
	{
		if (canvas != null)
			canvas.pauseGame();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
			canvas.stopAndWait();
		notifyDestroyed();
	}
	
	public final String getLanguage()
	{
		return "en";
	}
	
	public final void resumeGame()
	{
		if (canvas!=null)
		{
			display.setCurrent(canvas);
			if (MinigameScreen.pendingPurchase)
			{
				MinigameScreen.pendingPurchase = false;
				canvas.audio.setEnabled(true);
			}
		}
		else
		{
			display = Display.getDisplay(this);

			canvas = GameCanvas.getInstance();
			canvas.setFullScreenMode(true);
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);

			if (!started)
			{
				canvas.resume();
				started = true;
				canvas.startTimer();
			}
			if (canvas.paused)
			{
				canvas.restartGame();
			}
		}
	}

	public final String readProperty(String key)
	{
		return getAppProperty(key);
	}

	public final void quit()
	{
		try {
			destroyApp(true);
		}
		catch (Exception ex) {}
	}

	public final void openUrl(String url)
	{
		try {
			platformRequest(url);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Quits whether or not the request threw, so opening a link always ends the app.
		quit();
	}

	/**
	 * MenuCanvas compares these codes with the pressed key by absolute value.
	 */
	public final int getLeftSoftKey()
	{
		return -6;
	}

	public final int getRightSoftKey()
	{
		return -7;
	}

	public final int getFireKey()
	{
		return -8;
	}
	
	public final int getScreenWidth()
	{
		return 240;
	}
	
	public final int getScreenHeight()
	{
		return 320;
	}
}
