import static org.junit.Assert.*;

import org.junit.Test;

public class AllMissionsLoadTest {
   /**
    * Every mission loads through the thirteen loader steps, play starts with the map, the units
    * and the HUD, the view is on the selected unit; leaving frees the mission before the next.
    */
   @Test
   public void everyMissionLoadsAndStartsPlay() throws Exception {
      GameDriver.startUnlocked(12);
      for (int level = 0; level < 12; ++level) {
         GameDriver.choose(2, 3);
         GameDriver.choose(level, 17);
         GameDriver.press(GameDriver.FIRE);
         int steps = 0;
         for (int last = -1; GameDriver.num("screenState") == 4; GameDriver.frames(1)) {
            if (GameDriver.num("stepIndex") != last) {
               last = GameDriver.num("stepIndex");
               ++steps;
            }
            assertTrue(steps < 20);
         }
         assertEquals(13, steps);
         assertEquals(2, GameDriver.num("screenState"));
         GameDriver.frames(3);
         assertEquals(level, GameDriver.num("levelIndex"));
         assertNotNull(GameDriver.get("Game", "stage"));
         int count = GameDriver.num("entityCount");
         assertTrue(count > 1);
         Object selected = GameDriver.object(GameDriver.num("selectedIndex"));
         assertEquals(0, GameDriver.unitField(selected, "kind"));
         assertEquals((level & 1) == 1 ? 3 : 1, GameDriver.num("squadSize"));
         int x = GameDriver.spriteField(selected, "x") - GameDriver.num("scrollX");
         int y = GameDriver.spriteField(selected, "y") - GameDriver.num("scrollY");
         assertTrue("unit at " + x + "," + y, x >= 0 && x < 240 && y >= 0 && y < 278);
         // The HUD bar is drawn below the play area.
         assertNotEquals(GameDriver.pixel(120, 100), GameDriver.pixel(1, 279) | 0x1000000);

         GameDriver.quitToMainMenu();
         assertNull(GameDriver.get("Game", "stage"));
         assertNull(GameDriver.get("Battle", "objects"));
         short[][][] seq = (short[][][])GameDriver.get("Sprite", "frameSeq");
         for (int t = 0; t < seq.length; ++t) {
            assertTrue(t == 19 || seq[t] == null);
         }
      }
   }
}
