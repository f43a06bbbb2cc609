import static org.junit.Assert.*;

import org.junit.Test;

public class SquadMissionEndTest {
   static void walkTo(final int slot, int x, int y) throws Exception {
      GameDriver.cursorTo(x, y);
      assertEquals("pose at " + x + "," + y, 0, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.unitField(GameDriver.object(slot), "state") == 0;
         }
      }, 250);
   }

   static void untilGone(final int slot) throws Exception {
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.object(slot) == null;
         }
      }, 250);
   }

   /**
    * Mission 2 played to its end (jobs 8, 11 and 12): the item picked up, the mine disarmed and the boss turret blown
    * up with a grenade complete the three objectives; with guards left the skippable hint (124)
    * shows, and 0 on it ends the mission as a success (curtain, then the score tally, menu 15).
    */
   @Test
   public void allObjectivesDoneEndsInSuccess() throws Exception {
      GameDriver.startUnlocked(2);
      GameDriver.set("Game", "tutorialEnabled", Boolean.FALSE);
      GameDriver.playMission(1);
      assertEquals(3, GameDriver.num("targetCount"));

      // 8. Objective: pick up the item (member 0): pose 8, the unit walks to it, the item is
      // taken away and the objective progress message blinks in the HUD bar.
      walkTo(0, 150, 250);
      GameDriver.cursorTo(105, 392);
      assertEquals(8, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      assertTrue(((Boolean)GameDriver.get("Unit", "pickupQueued")).booleanValue());
      untilGone(5);
      assertEquals(1, GameDriver.num("destroyedCount"));
      assertTrue(GameDriver.num("messageBlinks") > 0);

      // Objective: disarm the mine (member 2).
      GameDriver.press('0');
      GameDriver.frames(30);
      GameDriver.press('0');
      GameDriver.frames(30);
      assertEquals(2, GameDriver.num("selectedIndex"));
      walkTo(2, 135, 90);
      GameDriver.cursorTo(257, 100);
      assertEquals(6, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      untilGone(4);
      assertEquals(2, GameDriver.num("destroyedCount"));

      // Objective: the boss turret, with a grenade from the room above it.
      walkTo(2, 300, 140);
      walkTo(2, 292, 200);
      walkTo(2, 292, 290);
      GameDriver.cursorTo(292, 390);
      assertEquals(5, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      untilGone(6);
      assertEquals(3, GameDriver.num("destroyedCount"));
      assertEquals(1, GameDriver.num("missionState"));
      assertTrue(GameDriver.flag("hintVisible"));
      assertTrue(GameDriver.flag("hintSkippable"));
      GameDriver.press('0');
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.num("screenState") == 3 && GameDriver.menu() == 15;
         }
      }, 400);
   }
}
