import static org.junit.Assert.*;

import org.junit.Test;

public class SquadHintsTest {
   static void untilHint() throws Exception {
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.flag("hintVisible");
         }
      }, 150);
   }


   /**
    * With the tutorial on, mission 1 shows its hint (145) and 5 dismisses it; mission 2 shows its
    * hints in their order (first 134, the mine in view), play is frozen under a hint, and the
    * cursor hint (131) follows once the cursor is moved away from the unit. (0 on the skippable
    * hint 124 is in SquadMissionEndTest.)
    */
   @Test
   public void tutorialHintsShowAndAreDismissed() throws Exception {
      GameDriver.startUnlocked(2);
      assertTrue(GameDriver.flag("tutorialEnabled"));
      GameDriver.playMission(0);
      untilHint();
      assertEquals(1L, ((Long)GameDriver.get("Game", "hintMask")).longValue());
      GameDriver.press('5');
      assertFalse(GameDriver.flag("hintVisible"));
      GameDriver.frames(100);
      assertFalse(GameDriver.flag("hintVisible"));
      GameDriver.quitToMainMenu();

      GameDriver.playMission(1);
      // Mission 2's hints come in their order of priority; the first one is about the mine object
      // in view (134). Each is dismissed with 5 and the next follows after a pause.
      untilHint();
      assertEquals(8L, ((Long)GameDriver.get("Game", "hintMask")).longValue());
      // Play is frozen under the hint: the cursor does not move.
      int y = GameDriver.spriteField(GameDriver.cursor(), "y");
      GameDriver.keyDown(GameDriver.DOWN);
      GameDriver.frames(5);
      GameDriver.keyUp(GameDriver.DOWN);
      assertEquals(y, GameDriver.spriteField(GameDriver.cursor(), "y"));
      GameDriver.press('5');
      assertFalse(GameDriver.flag("hintVisible"));
      GameDriver.keyDown(GameDriver.DOWN);
      GameDriver.frames(12);
      GameDriver.keyUp(GameDriver.DOWN);
      // Moving the cursor away from the unit brings the cursor hint (131) among the next ones.
      for (int i = 0; i < 5 && (((Long)GameDriver.get("Game", "hintMask")).longValue() & 1L) == 0; ++i) {
         untilHint();
         GameDriver.press(GameDriver.FIRE);
         assertFalse(GameDriver.flag("hintVisible"));
      }
      assertTrue((((Long)GameDriver.get("Game", "hintMask")).longValue() & 1L) != 0);
   }
}
