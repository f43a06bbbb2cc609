/*
 * Restarts mission 2 through pause menu item 2. It then checks that screen state 4 with reuseLevel
 * set returns to play on the same level with the same stage object, a new unit in slot 0 and a
 * squad of three.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RestartMissionTest {
   /** Restart from the pause menu reloads the mission on the fast path that keeps the map. */
   @Test
   public void restartKeepsMapAndReloadsObjects() throws Exception {
      GameDriver.startUnlocked(2);
      GameDriver.playMission(1);
      Object stage = GameDriver.get("Game", "stage");
      Object firstUnit = GameDriver.object(0);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 8);
      GameDriver.select(2);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(4, GameDriver.num("screenState"));
      assertTrue(GameDriver.flag("reuseLevel"));
      GameDriver.untilPlaying();
      assertEquals(1, GameDriver.num("levelIndex"));
      // The same stage but a different unit 0 shows that the map is kept while the objects are
      // rebuilt.
      assertSame(stage, GameDriver.get("Game", "stage"));
      assertNotSame(firstUnit, GameDriver.object(0));
      assertEquals(3, GameDriver.num("squadSize"));
   }
}
