/*
 * Unlocks three missions, then checks that mission menu 3 has twelve item flags, that five DOWN
 * presses stop at item 2, and that confirming item 2 starts level 2 outside campaign mode after
 * its briefing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionSelectTest {
   /** Only unlocked missions can be chosen; the chosen one starts through its briefing. */
   @Test
   public void listsUnlockedMissionsAndStartsChosenOne() throws Exception {
      GameDriver.startUnlocked(3);
      GameDriver.choose(2, 3);
      byte[] flags = ((byte[][])GameDriver.get("Game", "itemFlags"))[3];
      assertEquals(12, flags.length);
      for (int i = 0; i < 12; ++i) {
         // Entries 0 to 2 must differ from 16 and entries 3 to 11 must equal it.
         assertEquals(i < 3, flags[i] != 16);
      }
      for (int i = 0; i < 5; ++i) {
         GameDriver.press(GameDriver.DOWN);
      }
      // Five DOWN presses end on item 2, the last unlocked entry, so movement does not pass it.
      assertEquals(2, GameDriver.selected(3));
      GameDriver.pressTo(GameDriver.FIRE, 17);
      assertEquals(2, GameDriver.num("levelIndex"));
      assertFalse(GameDriver.flag("campaignMode"));
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilPlaying();
      assertEquals(2, GameDriver.num("levelIndex"));
   }
}
