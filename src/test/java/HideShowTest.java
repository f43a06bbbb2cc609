/*
 * Drives the game from its first start to a menu with music playing, hides it behind another
 * screen, and shows it again. It then swaps one music player in the game's musicPlayers array for
 * a proxy whose prefetch fails, and pauses and restarts the MIDlet through MIDletBridge. Each step
 * after a screen change waits with GameDriver.until on game fields read by reflection
 * (musicPlayers, paused, currentPlayer) instead of sleeping a fixed time.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Form;
import javax.microedition.media.MediaException;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideShowTest {
   /**
    * Hidden on a menu with music on, then shown again: the menu is back and its music resumes. A
    * track whose player refuses to prefetch is skipped and the next one plays. The phone pauses
    * the MIDlet and starts it again: the game runs on.
    */
   @Test
   public void menuAndMusicComeBackAfterHideAndShow() throws Exception {
      GameDriver.startToMenu();
      // The first confirm answers menu 0 and leads to menu 1; the second confirms item 0 there,
      // which turns sound on, so music is playing five frames later.
      GameDriver.pressTo(GameDriver.FIRE, 1);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      GameDriver.frames(5);
      assertTrue(GameDriver.playing());
      // Kept so the very same Displayable can be made current again after the interruption.
      Object game = GameDriver.display.getCurrent();

      // Making any other Displayable current hides the game; the game must then drop its players
      // (musicPlayers null) and set paused.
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
      // The wait below needs music to start again even with paused set back to true by reflection.
      GameDriver.set("Game", "paused", Boolean.TRUE);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.playing();
         }
      }, 100);
      assertEquals(3, GameDriver.num("screenState"));
      assertEquals(2, GameDriver.menu());
      assertEquals(0, GameDriver.num("currentTrack"));

      final Object[] players = (Object[])GameDriver.get("Game", "musicPlayers");
      // Player is loaded through GameDriver.loader and the proxy is defined in that class's
      // loader, so it implements that loader's Player interface.
      Class player = GameDriver.loader.loadClass("javax.microedition.media.Player");
      players[1] = Proxy.newProxyInstance(player.getClassLoader(), new Class[] {player}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("prefetch")) {
               throw new MediaException("audio device busy");
            }
            // 200 is Player.REALIZED in javax.microedition.media; every other call on the proxy
            // returns null.
            return method.getName().equals("getState") ? Integer.valueOf(200) : null;
         }
      });
      GameDriver.frames(5);
      Class[] types = new Class[] {int.class, boolean.class};
      GameDriver.call("Game", "queueSound", types, new Object[] {Integer.valueOf(1), Boolean.TRUE});
      GameDriver.frames(5);
      // The wait passes only when currentPlayer is players[0] and music plays, so after track 1's
      // player fails to prefetch, the game must still play track 0.
      GameDriver.call("Game", "queueSound", types, new Object[] {Integer.valueOf(0), Boolean.TRUE});
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.get("Game", "currentPlayer") == players[0] && GameDriver.playing();
         }
      }, 50);

      // No wait follows either call, so paused must change inside pauseApp and startApp
      // themselves, and the player thread must still be alive afterwards.
      MIDletBridge.getMIDletAccess().pauseApp();
      assertTrue(GameDriver.flag("paused"));
      MIDletBridge.getMIDletAccess().startApp();
      assertFalse(GameDriver.flag("paused"));
      assertTrue(((Thread)GameDriver.get("CMIDlet", "playerThread")).isAlive());
   }
}
