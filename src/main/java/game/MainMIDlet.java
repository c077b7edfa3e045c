/*
 * Runs the game's MIDlet lifecycle: startApp makes the GameCanvas current and signals it shown,
 * pauseApp signals it hidden, and destroyApp drops the canvas and stops the current sound player.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.SoundManager;

public class MainMIDlet extends MIDlet {   
        
   public GameCanvas m_MainView = null;
   
    /**
     * Relies on startApp having already created m_MainView.
     */
    public void pauseApp() {  
        this.m_MainView.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException {
    	// Creating the canvas only when none exists lets a resume after pause reuse the same
    	// canvas and its state.
    	if (this.m_MainView == null)
    		this.m_MainView = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(this.m_MainView);
        this.m_MainView.showNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException { 
    	m_MainView = null;
    	SoundManager.stopCurrentPlayer();    	
    }
   
}
