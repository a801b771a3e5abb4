/*
 * MIDlet entry point. On the first start it creates a BattleCanvas and shows it. After a pause it
 * shows the displayable saved by pauseApp instead. instance holds the running MIDlet statically,
 * and destroyApp clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  public static GameMidlet instance;
  public Displayable lastDisplay = null;

  public GameMidlet() {
    instance = this;
  }

  public void startApp() {
    if ( lastDisplay != null ) {
      Display.getDisplay(this).setCurrent(lastDisplay);
      return;
    }
    instance = this;
    BattleCanvas canvas = new BattleCanvas();
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
    lastDisplay = Display.getDisplay(this).getCurrent();
  }

  public void destroyApp(boolean unconditional) {
    instance.notifyDestroyed();
    instance = null;
  }

}
