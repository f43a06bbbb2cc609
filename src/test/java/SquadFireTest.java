import static org.junit.Assert.*;

import org.junit.Test;

public class SquadFireTest {
   static short ammo(String name) throws Exception {
      return ((Short)GameDriver.get("Unit", name)).shortValue();
   }

   static void walkTo(final int slot, int x, int y) throws Exception {
      GameDriver.cursorTo(x, y);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.unitField(GameDriver.object(slot), "state") == 0;
         }
      }, 150);
   }

   /**
    * Mission 2: member 0 fires its primary weapon at a guard (count falls, the guard is hit; with
    * none left it stops) and strikes a guard within reach; member 1 uses its secondary weapon.
    */
   @Test
   public void meleePrimaryAndSecondaryFire() throws Exception {
      GameDriver.startUnlocked(2);
      GameDriver.set("Game", "tutorialEnabled", Boolean.FALSE);
      GameDriver.playMission(1);

      // 4. Primary fire at the guard behind the cover (slot 9).
      walkTo(0, 135, 115);
      Object guard = GameDriver.object(9);
      GameDriver.cursorTo(GameDriver.spriteField(guard, "x"), GameDriver.spriteField(guard, "y") - 8);
      assertEquals(3, GameDriver.pose());
      int hp = GameDriver.health(9);
      GameDriver.keyDown(GameDriver.FIRE);
      GameDriver.frames(6);
      GameDriver.keyUp(GameDriver.FIRE);
      GameDriver.frames(10);
      assertTrue(ammo("primaryAmmo") < 100);
      assertTrue(GameDriver.health(9) < hp);
      // With no rounds left the fire pose is not offered and confirm fires nothing.
      GameDriver.set("Unit", "primaryAmmo", Short.valueOf((short)0));
      GameDriver.frames(2);
      assertNotEquals(3, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      GameDriver.frames(5);
      assertEquals(0, ammo("primaryAmmo"));

      // 3. Melee: next to the guard in the lower room (slot 10), pose 2 and a strike.
      walkTo(0, 150, 250);
      GameDriver.cursorTo(150, 276);
      assertEquals(2, GameDriver.pose());
      GameDriver.press(GameDriver.FIRE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.health(10) < 128;
         }
      }, 60);

      // 4. Secondary fire: member 1 at the guard behind the cover.
      GameDriver.press('0');
      GameDriver.frames(30);
      assertEquals(1, GameDriver.num("selectedIndex"));
      GameDriver.cursorTo(105, 201);
      assertEquals(4, GameDriver.pose());
      hp = GameDriver.health(9);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.frames(10);
      assertEquals(24, ammo("secondaryAmmo"));
      assertTrue(GameDriver.health(9) < hp);
   }
}
