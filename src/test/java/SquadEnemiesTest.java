import static org.junit.Assert.*;

import org.junit.Test;

public class SquadEnemiesTest {
   static void setHealth(int slot, int value) throws Exception {
      java.lang.reflect.Field f = GameDriver.object(slot).getClass().getDeclaredField("health");
      f.setAccessible(true);
      f.setInt(GameDriver.object(slot), value);
   }

   static void walkTo(final int slot, int x, int y) throws Exception {
      GameDriver.cursorTo(x, y);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.object(slot) == null || GameDriver.unitField(GameDriver.object(slot), "state") == 0;
         }
      }, 150);
   }

   /**
    * Mission 2: a guard patrols its route, the guard behind the cover spots the squad and shoots
    * it; worn down, a member dies and key 0 skips it. When the squad is lost the mission fails
    * (curtain, then the failure menu 14).
    */
   @Test
   public void enemiesPatrolSpotAttackAndKill() throws Exception {
      GameDriver.startUnlocked(2);
      GameDriver.set("Game", "tutorialEnabled", Boolean.FALSE);
      GameDriver.playMission(1);

      // Patrol: the guard in slot 8 walks its route.
      Object patrol = GameDriver.object(8);
      int px = GameDriver.spriteField(patrol, "x"), py = GameDriver.spriteField(patrol, "y");
      GameDriver.frames(40);
      assertTrue(GameDriver.spriteField(patrol, "x") != px || GameDriver.spriteField(patrol, "y") != py);

      // Spot and attack: member 0 walks into view of the guard behind the cover (slot 9), which
      // spots the squad and shoots.
      walkTo(0, 135, 115);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.health(0) < 312 || GameDriver.health(1) < 256;
         }
      }, 300);
      assertNotEquals(0, GameDriver.unitField(GameDriver.object(9), "state"));
      // Kill: worn down to their last point, a member dies and is taken off the map.
      setHealth(0, 1);
      setHealth(1, 1);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.object(0) == null || GameDriver.object(1) == null;
         }
      }, 300);
      final int dead = GameDriver.object(0) == null ? 0 : 1;
      // Key 0 no longer selects the dead member.
      for (int i = 0; i < 3; ++i) {
         assertNotEquals(dead, GameDriver.num("selectedIndex"));
         GameDriver.press('0');
         GameDriver.frames(30);
      }

      // 12. The squad lost: the others fall too (their health run out); the mission fails
      // (state 4, the curtain, then the failure menu 14).
      assertEquals(0, GameDriver.num("missionState"));
      for (int i = 0; i < 3; ++i) {
         if (GameDriver.object(i) != null) {
            setHealth(i, 0);
            final int slot = i;
            GameDriver.until(new GameDriver.Condition() {
               public boolean holds() throws Exception {
                  return GameDriver.object(slot) == null || GameDriver.num("missionState") == 4;
               }
            }, 150);
         }
      }
      assertEquals(4, GameDriver.num("missionState"));
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.num("screenState") == 3 && GameDriver.menu() == 14;
         }
      }, 400);
   }
}
