/*
 * MIDlet entry point. On the first startApp only, it builds the GUI, loads localised messages for
 * the device locale and sets up the key handler. The constructor stores the instance in a static
 * field so quitApp can destroy the app and notify the platform from anywhere.
 */
import Football.Ball;
import Football.Field;
import Football.MoveSprite;
import Football.Region;
import Football.Sector;
import Football.Slider;
import Football.SoccerPlayer;
import Football.Stadium;
import Football.Team;

import TalvaRix.KCUtilities;
import TalvaRix.LocalizationSupport;

import Menu.GUIConstructor;
import Menu.MainCanvas;

import Util.CTileset;
import Util.RSound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class football extends MIDlet {
   
    Ball[] ball;	    Field[] field;	     MoveSprite[] movesprite;
    Region[] region;    Sector[] sector;	     Slider[] slider;
    SoccerPlayer[] soccerplayer;      RSound[] sound;
    Stadium[] stadium;  Team[] team;    CTileset[] convertimage;
    MainCanvas[] maincanvas;  

	//Needed for quitApp() to work
	static football instance;
	private GUIConstructor iGUI;

	public football() {
		// quitApp uses this static reference, so it works only after the platform has constructed
		// the MIDlet.
		instance = this;
	} // end constructor

	//First start?
	private boolean iFirstStartApp=true;
	
    @Override
    protected void startApp() throws MIDletStateChangeException {
    	// startApp runs on launch and again on each resume, so the flag below keeps setup to the
    	// first call, while System.gc runs every time.
    	System.gc();
    	if (iFirstStartApp) {
      	iFirstStartApp=false;

      	iGUI = new GUIConstructor(Display.getDisplay(this), this);
        // The locale comes from the standard microedition.locale property, and messages come from
        // the bundled /messages.properties resource.
        LocalizationSupport.initLocalizationSupport(System.getProperty("microedition.locale"), "/messages.properties");
      	KCUtilities.InitialiseKeyHandler(-7, -6, -5, 35, 42);
      	
    	}

    }//end startApp()
  
    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }
    
	public void quitApp() {
		try {
			// Any exception from destroy or notify is caught and ignored.
			instance.destroyApp(true);
			instance.notifyDestroyed();
		}
		catch (Exception ex) {
		}
	}
}//end MIDLet
