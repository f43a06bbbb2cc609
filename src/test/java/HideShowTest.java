import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest {
   /** Hidden on a menu with music on, then shown again: the menu is back and its music resumes. */
   @Test
   public void menuAndMusicComeBackAfterHideAndShow() throws Exception {
      GameDriver.startToMenu();
      GameDriver.pressTo(GameDriver.FIRE, 1);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      GameDriver.frames(5);
      assertTrue(GameDriver.playing());
      Object game = GameDriver.display.getCurrent();

      GameDriver.display.setCurrent(new Form("call"));
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.get("Game", "musicPlayers") == null;
         }
      }, 100);
      assertTrue(GameDriver.flag("paused"));

      GameDriver.display.setCurrent((javax.microedition.lcdui.Displayable)game);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return !GameDriver.flag("paused");
         }
      }, 100);
      GameDriver.set("Game", "paused", Boolean.TRUE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.playing();
         }
      }, 100);
      assertEquals(3, GameDriver.num("screenState"));
      assertEquals(2, GameDriver.menu());
      assertEquals(0, GameDriver.num("currentTrack"));
   }
}
