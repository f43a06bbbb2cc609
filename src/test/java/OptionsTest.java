/*
 * Opens options (menu 5), turns sound on and the tutorial off, and visits the language menu and
 * back. It then restarts the MIDlet and checks that the tutorial setting survived.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
   /** The toggles change and are saved; the language menu from options comes back to options. */
   @Test
   public void togglesChangeAndAreSavedAndLanguageReturns() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.choose(3, 5);
      assertFalse(GameDriver.flag("soundOn"));
      assertTrue(GameDriver.flag("tutorialEnabled"));
      // In menu 5, item 0 toggles soundOn and item 1 toggles tutorialEnabled.
      GameDriver.press(GameDriver.FIRE);
      assertTrue(GameDriver.flag("soundOn"));
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.FIRE);
      assertFalse(GameDriver.flag("tutorialEnabled"));
      assertEquals(5, GameDriver.menu());

      // Item 2 opens language menu 0, and confirming there returns to options menu 5 rather than
      // going on to the sound question.
      GameDriver.choose(2, 0);
      GameDriver.pressTo(GameDriver.FIRE, 5);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);

      GameDriver.restart();
      GameDriver.startToMenuAgain();
      // After the restart the start opens at sound question menu 1 with item 0 selected, and the
      // tutorial stays off.
      assertEquals(1, GameDriver.menu());
      assertEquals(0, GameDriver.selected(1));
      assertFalse(GameDriver.flag("tutorialEnabled"));
   }
}
