/*
 * Turns sound and the tutorial off through the settings menu and exits the MIDlet. After a restart
 * it checks that the saved settings come back, including the sound choice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
   /** Exit saves the settings and ends the MIDlet; the next start reads them back. */
   @Test
   public void exitSavesSettingsAndNextStartReadsThem() throws Exception {
      GameDriver.startToMenu();
      GameDriver.pressTo(GameDriver.FIRE, 1);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      GameDriver.choose(3, 5);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.FIRE);
      assertFalse(GameDriver.flag("soundOn"));
      assertFalse(GameDriver.flag("tutorialEnabled"));
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);
      GameDriver.choose(8, 9);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);
      GameDriver.choose(8, 9);
      GameDriver.press(GameDriver.FIRE);
      assertTrue(GameDriver.flag("quitting"));
      // The MIDlet shuts down on another thread, so the test sleeps before expecting engine to be
      // cleared.
      Thread.sleep(500);
      assertNull(GameDriver.get("CMIDlet", "engine"));

      GameDriver.restart();
      GameDriver.startToMenuAgain();
      assertEquals(1, GameDriver.menu());
      // Menu 1 is the start-up sound question. Item 1 ("no") is preselected because sound was
      // saved as off.
      assertEquals(1, GameDriver.selected(1));
      assertFalse(GameDriver.flag("tutorialEnabled"));
      assertEquals(0, GameDriver.num("language"));
      assertEquals(10, GameDriver.num("recordCount"));
   }
}
