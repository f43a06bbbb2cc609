import static org.junit.Assert.*;

import org.junit.Test;

public class SquadSpecialistTest {
   static short count(String name) throws Exception {
      return ((Number)GameDriver.get("Unit", name)).shortValue();
   }

   /**
    * Mission 2, member 2 (the specialist): heals member 0 (hurt by the mine at the start; a medkit
    * is used), throws a grenade at the guard behind the cover (the count falls, the blast hurts
    * the guard), and climbs onto the mine object of objective 2 (pose 6, the climb timer runs and
    * the object is done).
    */
   @Test
   public void healGrenadeAndClimb() throws Exception {
      GameDriver.startUnlocked(2);
      GameDriver.set("Game", "tutorialEnabled", Boolean.FALSE);
      GameDriver.playMission(1);
      GameDriver.press('0');
      GameDriver.frames(30);
      GameDriver.press('0');
      GameDriver.frames(30);
      assertEquals(2, GameDriver.num("selectedIndex"));

      // 7. Heal member 0.
      int hp = GameDriver.health(0);
      assertTrue(hp < 512);
      GameDriver.cursorTo(133, 68);
      assertEquals(7, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return count("medkitCount") == 3;
         }
      }, 150);
      assertTrue(GameDriver.health(0) > hp);

      // 5. Grenade at the guard behind the cover.
      Object guard = GameDriver.object(9);
      GameDriver.cursorTo(GameDriver.spriteField(guard, "x"), GameDriver.spriteField(guard, "y") - 8);
      assertEquals(5, GameDriver.pose());
      hp = GameDriver.health(9);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(3, count("grenadeCount"));
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return count("grenadeTimer") == -10;
         }
      }, 120);
      assertTrue(GameDriver.health(9) < hp);

      // 6. Climb onto the mine object of objective 2 (slot 4).
      GameDriver.cursorTo(257, 96);
      assertEquals(6, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      assertTrue(((Boolean)GameDriver.get("Unit", "climbQueued")).booleanValue());
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return count("climbTimer") > 0;
         }
      }, 150);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.object(4) == null;
         }
      }, 100);
   }
}
