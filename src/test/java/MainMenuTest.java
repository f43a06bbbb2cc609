/*
 * Checks cursor movement on main menu 2 with DOWN, key '8' and UP, including that UP stops at item
 * 0, then opens item 2, returns with the right soft key and reaches menu 3 again with DOWN and key
 * '5'.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
   /** Moving skips the hidden Continue item (no saved campaign); confirm opens, back returns. */
   @Test
   public void selectionSkipsHiddenItemAndConfirmAndBackWork() throws Exception {
      GameDriver.startToMainMenu();
      assertEquals(0, GameDriver.selected(2));
      GameDriver.press(GameDriver.DOWN);
      // One DOWN from item 0 lands on item 2, so item 1 is never selected.
      assertEquals(2, GameDriver.selected(2));
      GameDriver.press('8');
      assertEquals(3, GameDriver.selected(2));
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.UP);
      assertEquals(0, GameDriver.selected(2));
      GameDriver.press(GameDriver.UP);
      // A third UP at item 0 leaves the selection at 0 rather than wrapping.
      assertEquals(0, GameDriver.selected(2));

      GameDriver.choose(2, 3);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.pressTo('5', 3);
   }
}
