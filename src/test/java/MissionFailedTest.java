/*
 * Fails a mission by writing 0 into unit 0's health through reflection, then waits for screen
 * state 6, mission state 4, the curtain and failure menu 14. The test does this twice, retrying
 * the first time and quitting through menu 10 the second.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionFailedTest {
   static void loseTheUnit() throws Exception {
      // The hint is hidden first so that play is not held under it while the health change takes
      // effect.
      GameDriver.set("Game", "hintVisible", Boolean.FALSE);
      // getDeclaredField finds only fields declared by the unit's exact class.
      java.lang.reflect.Field health = GameDriver.object(0).getClass().getDeclaredField("health");
      health.setAccessible(true);
      health.setInt(GameDriver.object(0), 0);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.num("screenState") == 6;
         }
      }, 20);
      assertEquals(4, GameDriver.num("missionState"));
      GameDriver.frames(3);
      // A curtainProgress above 0 after three frames shows the curtain is moving before the menu
      // appears.
      assertTrue(GameDriver.num("curtainProgress") > 0);
      GameDriver.untilMenu(14, 100);
   }

   /** The lost unit fails the mission: the curtain, the failure menu, retry, then quit. */
   @Test
   public void failureMenuRetryAndQuit() throws Exception {
      GameDriver.startUnlocked(1);
      GameDriver.playMission(0);
      loseTheUnit();
      Object first = GameDriver.object(1);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilPlaying();
      // Retry builds new objects: slot 1 holds a different instance, with the mission state back
      // to 0 on level 0.
      assertNotSame(first, GameDriver.object(1));
      assertEquals(0, GameDriver.num("missionState"));
      assertEquals(0, GameDriver.num("levelIndex"));
      loseTheUnit();
      GameDriver.choose(1, 10);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      assertNull(GameDriver.get("Battle", "objects"));
   }
}
