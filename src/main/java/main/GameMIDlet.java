/*
 * Entry point of the MIDlet. Construction records the single instance and creates the game canvas.
 * setDisplay switches the visible screen. destroyApp reports the player status through the canvas,
 * logs the event and then tells the platform the MIDlet has ended.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameUtils;

public class GameMIDlet extends MIDlet
{
  private static GameMIDlet instance = null;
  public GameCanvas engine;
  
  public GameMIDlet()
  {
    instance = this;
    this.engine = new GameCanvas();
  }
  
  /**
   * Returns the instance registered by the constructor, or builds one when none exists yet, which
   * also creates a fresh canvas.
   */
  public static final synchronized GameMIDlet getInstance()
  {
    if (instance == null) {
      instance = new GameMIDlet();
    }
    return instance;
  }
  
  public final void setDisplay(Displayable paramDisplayable)
  {
    Display.getDisplay(this).setCurrent(paramDisplayable);
  }
  
  public final void startApp() {}
  
  public final void pauseApp() {}
  
  public final void destroyApp(boolean paramBoolean)
  {
    this.engine.sendPlayerStatus();
    GameUtils.logMessage("MIDlet over");
    notifyDestroyed();
  }
}
