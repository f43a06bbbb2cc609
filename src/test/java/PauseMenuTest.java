import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseMenuTest {
   /**
    * Either soft key pauses; resume, options and help and back, restart, the quit confirmation
    * and back; hidden and shown on the pause menu, the level clock stays stopped; once the targets
    * are done, end mission leads through the curtain to the tally.
    */
   @Test
   public void pauseMenuItems() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.startCampaign();
      GameDriver.set("Game", "hintVisible", Boolean.FALSE);
      GameDriver.pressTo(GameDriver.SOFT_LEFT, 8);
      assertEquals(16, ((byte[][])GameDriver.get("Game", "itemFlags"))[8][1]);
      Object played = GameDriver.get("Game", "elapsedMillis");
      final long hidden = System.currentTimeMillis();
      Displayable game = GameDriver.display.getCurrent();
      GameDriver.display.setCurrent(new Form("call"));
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return ((Long)GameDriver.get("Game", "pausedTime")).longValue() >= hidden;
         }
      }, 100);
      GameDriver.display.setCurrent(game);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return !GameDriver.flag("paused");
         }
      }, 100);
      GameDriver.set("Game", "paused", Boolean.TRUE);
      assertEquals(played, GameDriver.get("Game", "elapsedMillis"));
      GameDriver.press(GameDriver.FIRE);
      assertEquals(2, GameDriver.num("screenState"));
      GameDriver.frames(2);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 8);
      GameDriver.choose(3, 5);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 8);
      GameDriver.choose(4, 6);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 8);
      GameDriver.choose(6, 10);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 8);
      Object first = GameDriver.object(1);
      GameDriver.select(2);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilPlaying();
      assertNotSame(first, GameDriver.object(1));
      assertEquals(0, GameDriver.num("levelIndex"));

      // Targets done with guards left: the skippable hint, then end mission from the pause menu.
      GameDriver.set("Game", "hintVisible", Boolean.FALSE);
      GameDriver.finishTargets(false);
      GameDriver.frames(2);
      assertEquals(1, GameDriver.num("missionState"));
      GameDriver.press(GameDriver.FIRE);
      GameDriver.pressTo(GameDriver.SOFT_LEFT, 8);
      assertEquals(1, ((byte[][])GameDriver.get("Game", "itemFlags"))[8][1]);
      GameDriver.select(1);
      GameDriver.press(GameDriver.FIRE);
      assertEquals(8, GameDriver.num("missionState"));
      assertEquals(6, GameDriver.num("screenState"));
      GameDriver.untilMenu(15, 200);
      assertEquals(1, GameDriver.num("levelIndex"));

      // In the next mission: quit to the main menu through its confirmation.
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilMenu(17, 100);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilPlaying();
      GameDriver.set("Game", "hintVisible", Boolean.FALSE);
      GameDriver.quitToMainMenu();
      assertNull(GameDriver.get("Battle", "objects"));
   }
}
