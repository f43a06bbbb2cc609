import static org.junit.Assert.*;

import org.junit.Test;

public class AimMissionTest {
   static Object cursor() throws Exception {
      return GameDriver.get("Game", "cursor");
   }

   /** The live objective (low flag bits 1..6) or guard nearest to the aim, or -1. */
   static int nearestTarget() throws Exception {
      Object[] objs = (Object[])GameDriver.get("Battle", "objects");
      int best = -1;
      long bestD = Long.MAX_VALUE;
      for (int i = 1; i < objs.length; ++i) {
         if (objs[i] != null) {
            int f = GameDriver.unitField(objs[i], "flags");
            if ((f & 7) >= 1 && (f & 7) <= 6 || (f & 0x10) != 0) {
               long dx = GameDriver.spriteField(objs[i], "x") - GameDriver.spriteField(cursor(), "x");
               long dy = GameDriver.spriteField(objs[i], "y") - GameDriver.spriteField(cursor(), "y");
               if (dx * dx + dy * dy < bestD) {
                  bestD = dx * dx + dy * dy;
                  best = i;
               }
            }
         }
      }
      return best;
   }

   /**
    * On an even mission the arrows move the aim, the view leads the aim, the fire hurts the
    * object under the aim, and the objectives count down to success.
    */
   @Test
   public void aimFireAndObjectives() throws Exception {
      GameDriver.startUnlocked(1);
      GameDriver.playMission(0);
      assertEquals(1, GameDriver.num("squadSize"));
      Object hel = GameDriver.object(0);
      assertEquals(3, GameDriver.unitField(hel, "variant"));
      if (GameDriver.flag("hintVisible")) {
         GameDriver.press(GameDriver.FIRE);
      }
      int targets = GameDriver.num("targetCount");
      assertTrue(targets > 0);
      // The arrows move the screen-space aim.
      int aimX = GameDriver.unitField(cursor(), "targetX");
      GameDriver.keyDown(GameDriver.LEFT);
      GameDriver.frames(3);
      GameDriver.keyUp(GameDriver.LEFT);
      assertTrue(GameDriver.unitField(cursor(), "targetX") < aimX);
      // The view is centred 32 pixels ahead of the unit's flight.
      byte[] ahead = ((byte[][])GameDriver.get("Game", "dirOffsets8"))[GameDriver.unitField(hel, "direction")];
      int viewX = GameDriver.spriteField(hel, "x") + 32 * ahead[0] - 120;
      viewX = Math.max(0, Math.min(viewX, ((Number)GameDriver.get("Battle", "maxScrollX")).intValue()));
      assertEquals(viewX, GameDriver.num("scrollX"));

      // Fire follows the object under the aim until every objective and guard is gone.
      int hits = 0;
      int key = 0;
      int counted = 1;
      for (int frame = 0; frame < 3000 && GameDriver.num("missionState") != 2; ++frame) {
         if (GameDriver.flag("hintVisible")) {
            GameDriver.press(GameDriver.FIRE);
            continue;
         }
         int t = nearestTarget();
         int want = 0;
         if (t >= 0) {
            Object target = GameDriver.object(t);
            // Crosses over at 40 pixels above the target, clear of the objects beside it.
            int dx = GameDriver.spriteField(target, "x") - GameDriver.spriteField(cursor(), "x");
            int dy = GameDriver.spriteField(target, "y") - 6 - GameDriver.spriteField(cursor(), "y");
            int high = dy - 34;
            want = Math.abs(dx) > 6 && Math.abs(high) > 6 ? (high > 0 ? GameDriver.DOWN : GameDriver.UP)
                  : Math.abs(dx) > 6 ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT)
                  : Math.abs(dy) > 6 ? (dy > 0 ? GameDriver.DOWN : GameDriver.UP) : 0;
         }
         if (want != key) {
            if (key != 0) {
               GameDriver.keyUp(key);
            }
            if (want != 0) {
               GameDriver.keyDown(want);
            }
            key = want;
         }
         int slot = GameDriver.unitField(cursor(), "targetSlot");
         Object under = slot > 0 ? GameDriver.object(slot) : null;
         int health = under == null ? 0 : GameDriver.unitField(under, "health");
         GameDriver.frames(1);
         if (under != null && GameDriver.unitField(under, "health") < health) {
            ++hits;
         }
         counted |= 1 << GameDriver.num("destroyedCount");
      }
      if (key != 0) {
         GameDriver.keyUp(key);
      }
      assertTrue(hits > 0);
      // The objectives counted one by one.
      assertEquals((1 << targets + 1) - 1, counted);
      assertEquals(2, GameDriver.num("missionState"));
   }
}
