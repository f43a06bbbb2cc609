/*
 * Wins a campaign mission, returns through menu 17 to mission select (menu 3), checks two of its
 * item flags, then plays item 1 outside campaign mode.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UnlockedMissionsTest {
   /** The mission the campaign reaches appears in mission select and can be played there. */
   @Test
   public void campaignUnlocksMissionSelectItems() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.startCampaign();
      GameDriver.winMission(15);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilMenu(17, 100);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 10);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      GameDriver.choose(2, 3);
      // Row 3 is read because mission select is menu 3.
      byte[] flags = ((byte[][])GameDriver.get("Game", "itemFlags"))[3];
      assertEquals(1, flags[1]);
      assertEquals(16, flags[2]);
      GameDriver.choose(1, 17);
      assertEquals(1, GameDriver.num("levelIndex"));
      assertFalse(GameDriver.flag("campaignMode"));
   }
}
