import static org.junit.Assert.*;

import org.junit.Test;

public class SquadMoveTest {
   /**
    * Mission 2 (a squad): the cursor speeds up while an arrow is held and the view follows it
    * inside the map; confirm on an unreachable spot shows pose 1 and does not walk, on a reachable
    * one the unit walks there along the path graph; key 0 selects the next member and pans to it.
    */
   @Test
   public void cursorWalkAndSwitch() throws Exception {
      GameDriver.startUnlocked(2);
      GameDriver.set("Game", "tutorialEnabled", Boolean.FALSE);
      GameDriver.playMission(1);
      Object cursor = GameDriver.cursor();
      Object unit = GameDriver.object(0);

      // 1. Cursor: held right, each step is longer than the last; the view follows.
      int x0 = GameDriver.spriteField(cursor, "x");
      int scroll0 = GameDriver.num("scrollX");
      GameDriver.keyDown(GameDriver.RIGHT);
      int last = x0, firstStep = -1, lastStep = 0;
      for (int i = 0; i < 10; ++i) {
         GameDriver.frames(1);
         int x = GameDriver.spriteField(cursor, "x");
         lastStep = x - last;
         if (firstStep < 0) {
            firstStep = lastStep;
         }
         last = x;
      }
      GameDriver.keyUp(GameDriver.RIGHT);
      assertTrue("steps " + firstStep + " then " + lastStep, firstStep > 0 && lastStep > firstStep);
      assertTrue(GameDriver.num("scrollX") > scroll0);
      // Held left for long, the cursor and the view stop at the map's left edge.
      GameDriver.keyDown(GameDriver.LEFT);
      GameDriver.frames(40);
      GameDriver.keyUp(GameDriver.LEFT);
      GameDriver.frames(2);
      assertEquals(0, GameDriver.num("scrollX"));
      assertTrue(GameDriver.spriteField(cursor, "x") >= 0);
      GameDriver.keyDown(GameDriver.UP);
      GameDriver.frames(30);
      GameDriver.keyUp(GameDriver.UP);
      GameDriver.frames(2);
      assertEquals(0, GameDriver.num("scrollY"));
      assertTrue(GameDriver.spriteField(cursor, "y") >= 0);

      // 2. Walk: on the wall to the right there is no path: pose 1, and confirm does not walk.
      GameDriver.cursorTo(203, 30);
      assertEquals(1, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      GameDriver.frames(10);
      assertEquals(135, GameDriver.spriteField(unit, "x"));
      assertEquals(70, GameDriver.spriteField(unit, "y"));
      // A reachable spot below: pose 0, and the unit walks (state 1) there and stops (state 0).
      GameDriver.cursorTo(135, 115);
      assertEquals(0, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      assertEquals(1, GameDriver.unitField(unit, "state"));
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.unitField(GameDriver.object(0), "state") == 0;
         }
      }, 100);
      assertTrue(Math.abs(GameDriver.spriteField(unit, "y") - 113) <= 4);
      assertTrue(Math.abs(GameDriver.spriteField(unit, "x") - 135) <= 4);

      // 9. Key 0 selects the next squad member; the view pans until the member is in view.
      GameDriver.press('0');
      assertEquals(1, GameDriver.num("selectedIndex"));
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return !GameDriver.flag("cameraMoving");
         }
      }, 60);
      Object second = GameDriver.object(1);
      int sx = GameDriver.spriteField(second, "x") - GameDriver.num("scrollX");
      int sy = GameDriver.spriteField(second, "y") - GameDriver.num("scrollY");
      assertTrue(sx >= 0 && sx < 240 && sy >= 0 && sy < 278);
      GameDriver.press('0');
      assertEquals(2, GameDriver.num("selectedIndex"));
      GameDriver.frames(30);
      GameDriver.press('0');
      assertEquals(0, GameDriver.num("selectedIndex"));
   }
}
