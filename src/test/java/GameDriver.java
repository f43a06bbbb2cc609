import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts CMIDlet in MicroEmulator's headless host, with the arguments of the README's start
 * command, so the game's classes are loaded by MicroEmulator's MIDlet class loader (which also
 * serves the resources). The headless host does not paint, so the driver paints frames into a
 * 240x320 image and sends keys through the display, as the phone's runtime does. The game's state
 * is read by reflection through that class loader. Each test class runs in its own JVM.
 */
final class GameDriver {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static ClassLoader loader;
   static DisplayAccess display;
   static Image screen;
   static Graphics graphics;

   static void start() throws Exception {
      Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
            "--propertiesjad", "src/main/jad/game.jad", "CMIDlet"});
      // When the game exits, the host would end the JVM; here it stays up for the next start.
      Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
      exit.setAccessible(true);
      exit.set(MIDletBridge.getMicroEmulator(), Boolean.FALSE);
      waitForCanvas();
   }

   /**
    * Closes the MIDlet if it still runs, then starts it again in a fresh class loader (fresh
    * statics), keeping the record store.
    */
   static void restart() throws Exception {
      Object previous = MIDletBridge.getCurrentMIDlet();
      if (get("CMIDlet", "engine") != null) {
         MIDletBridge.getMIDletAccess().destroyApp(true);
      }
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      long until = System.currentTimeMillis() + 20000;
      while (MIDletBridge.getCurrentMIDlet() == previous) {
         if (System.currentTimeMillis() > until) {
            throw new AssertionError("the MIDlet did not start again");
         }
         Thread.sleep(10);
      }
      waitForCanvas();
   }

   private static void waitForCanvas() throws Exception {
      long until = System.currentTimeMillis() + 20000;
      while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
            || display().getCurrent() == null || display().getCurrent() != engine()) {
         if (System.currentTimeMillis() > until) {
            throw new AssertionError("the game's canvas did not become current");
         }
         Thread.sleep(10);
      }
      display = display();
      // startApp shows the canvas again and then starts the music thread; the first paint comes
      // after the canvas is shown.
      while (get("CMIDlet", "playerThread") == null || !((Thread)get("CMIDlet", "playerThread")).isAlive()) {
         if (System.currentTimeMillis() > until) {
            throw new AssertionError("startApp did not finish");
         }
         Thread.sleep(10);
      }
      Thread.sleep(300);
      // The game's own frame loop stops painting; the driver paints instead.
      set("Game", "paused", Boolean.TRUE);
      Thread.sleep(100);
      screen = Image.createImage(240, 320);
      graphics = screen.getGraphics();
   }

   /** The current MIDlet's game canvas, read through the MIDlet's own class loader. */
   private static Object engine() throws Exception {
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      return get("CMIDlet", "engine");
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   static Field field(String cls, String name) throws Exception {
      Field f = loader.loadClass(cls).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** A static field of the game's classes, e.g. get("Game", "screenState"). */
   static Object get(String cls, String name) throws Exception {
      return field(cls, name).get(null);
   }

   /** A static numeric field of Game. */
   static int num(String name) throws Exception {
      return ((Number)get("Game", name)).intValue();
   }

   static boolean flag(String name) throws Exception {
      return ((Boolean)get("Game", name)).booleanValue();
   }

   static void set(String cls, String name, Object value) throws Exception {
      field(cls, name).set(null, value);
   }

   /** Calls a static method of the game's classes. */
   static Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
      Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   /** Paints n frames, 40 ms apart as the frame loop does. */
   static void frames(int n) throws Exception {
      for (int i = 0; i < n; ++i) {
         graphics.setClip(0, 0, 240, 320);
         display.paint(graphics);
         Thread.sleep(40);
      }
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   /** Paints frames until the condition holds; fails after maxFrames. */
   static void until(Condition condition, int maxFrames) throws Exception {
      for (int i = 0; i < maxFrames; ++i) {
         if (condition.holds()) {
            return;
         }
         frames(1);
      }
      if (!condition.holds()) {
         throw new AssertionError("condition not reached in " + maxFrames + " frames; screenState "
               + num("screenState") + ", menu " + menu() + ", pausedTime " + get("Game", "pausedTime") + " img0 " + ((Object[])get("Game","images"))[0] + " res " + call("Game", "loadResource", new Class[]{String.class}, new Object[]{"/i1"}) + " last " + get("Game","logoStartTime") + " now " + System.currentTimeMillis());
      }
   }

   /** A short press: down for one frame, then up for one. */
   static void press(int keyCode) throws Exception {
      keyDown(keyCode);
      frames(1);
      keyUp(keyCode);
      frames(1);
   }

   /** Key events reach the canvas through the display's event thread; this waits for them. */
   static void keyDown(int keyCode) throws Exception {
      display.keyPressed(keyCode);
      waitForKeys(true);
   }

   static void keyUp(int keyCode) throws Exception {
      display.keyReleased(keyCode);
      waitForKeys(false);
   }

   private static void waitForKeys(boolean held) throws Exception {
      long until = System.currentTimeMillis() + 5000;
      while ((num("heldKeys") != 0) != held) {
         if (System.currentTimeMillis() > until) {
            throw new AssertionError("the key event did not arrive");
         }
         Thread.sleep(2);
      }
   }

   /** Starts the game and paints until the first menu opens after the logos and the loader. */
   static void startToMenu() throws Exception {
      start();
      startToMenuAgain();
   }

   /** Paints a started (or restarted) game until its first menu opens. */
   static void startToMenuAgain() throws Exception {
      until(new Condition() {
         public boolean holds() throws Exception {
            return num("screenState") == 3;
         }
      }, 400);
   }

   static int menu() throws Exception {
      return num("currentMenu");
   }

   /** The selected item of a menu. */
   static int selected(int menu) throws Exception {
      return ((byte[])get("Game", "selectedOption"))[menu];
   }

   /** Presses a key and paints until the given menu is open. */
   static void pressTo(int keyCode, final int menu) throws Exception {
      press(keyCode);
      until(new Condition() {
         public boolean holds() throws Exception {
            return num("screenState") == 3 && menu() == menu;
         }
      }, 100);
   }

   /** From a first start: language, then "no" to sound, to the main menu. */
   static void startToMainMenu() throws Exception {
      startToMenu();
      pressTo(FIRE, 1);
      press(DOWN);
      pressTo(FIRE, 2);
   }

   /** Moves the selection of the open menu to the item and confirms it. */
   static void choose(int item, int menu) throws Exception {
      select(item);
      pressTo(FIRE, menu);
   }

   /** Moves the selection of the open menu to the item. */
   static void select(int item) throws Exception {
      int m = menu();
      while (selected(m) < item) {
         press(DOWN);
      }
      while (selected(m) > item) {
         press(UP);
      }
   }

   /**
    * From a first start, saves a record with the given number of unlocked missions (as the
    * campaign would) and starts the game again to the main menu.
    */
   static void startUnlocked(int missions) throws Exception {
      startToMainMenu();
      javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("BHD", false);
      byte[] record = store.getRecord(1);
      record[4] = (byte)missions;
      store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
      restart();
      startToMenuAgain();
      pressTo(FIRE, 2);
   }

   /** From the main menu: mission select, the mission, its briefing, and the loader to play. */
   static void playMission(int level) throws Exception {
      choose(2, 3);
      choose(level, 17);
      press(FIRE);
      untilPlaying();
   }

   static void untilPlaying() throws Exception {
      until(new Condition() {
         public boolean holds() throws Exception {
            return num("screenState") == 2;
         }
      }, 100);
      frames(2);
   }

   /** Pause with a soft key, then quit to the main menu with its confirmation. */
   static void quitToMainMenu() throws Exception {
      pressTo(SOFT_LEFT, 8);
      choose(6, 10);
      pressTo(FIRE, 2);
   }

   /** From the main menu: a new campaign under the name "BBAA", its first briefing, then play. */
   static void startCampaign() throws Exception {
      choose(0, 16);
      press(UP);
      press(RIGHT);
      press(UP);
      pressTo(FIRE, 17);
      press(FIRE);
      untilPlaying();
   }

   /**
    * Marks the level's objective units (low flag bits 1..6), and its guards (0x10) too when
    * guards is true, as finished, as the game's own damage code does when it destroys them; the
    * next frame removes them and updates the mission counters.
    */
   static void finishTargets(boolean guards) throws Exception {
      Object[] objects = (Object[])get("Battle", "objects");
      for (int i = 0; i < objects.length; ++i) {
         if (objects[i] != null) {
            int flags = unitField(objects[i], "flags");
            if ((flags & 7) >= 1 && (flags & 7) <= 6 || guards && (flags & 0x10) != 0) {
               Field f = objects[i].getClass().getDeclaredField("finished");
               f.setAccessible(true);
               f.setBoolean(objects[i], true);
            }
         }
      }
   }

   /**
    * Finishes the objectives and the guards, dismissing any tutorial hint, and paints through the
    * curtain until the menu after the mission opens.
    */
   static void winMission(final int menu) throws Exception {
      finishTargets(true);
      for (int i = 0; i < 300 && !(num("screenState") == 3 && menu() == menu); ++i) {
         if (num("screenState") == 2 && flag("hintVisible")) {
            press(FIRE);
         } else {
            frames(1);
         }
      }
      untilMenu(menu, 1);
   }

   /** Paints until the menu is open. */
   static void untilMenu(final int menu, int maxFrames) throws Exception {
      until(new Condition() {
         public boolean holds() throws Exception {
            return num("screenState") == 3 && menu() == menu;
         }
      }, maxFrames);
   }

   /** A unit of the level's object array. */
   static Object object(int slot) throws Exception {
      return ((Object[])get("Battle", "objects"))[slot];
   }

   /** The health of the unit in a slot, 0 once it is removed. */
   static int health(int slot) throws Exception {
      Object unit = object(slot);
      return unit == null ? 0 : unitField(unit, "health");
   }

   static int unitField(Object unit, String name) throws Exception {
      java.lang.reflect.Field f = unit.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return ((Number)f.get(unit)).intValue();
   }

   /** A numeric field of a unit's sprite, e.g. "x". */
   static int spriteField(Object unit, String name) throws Exception {
      java.lang.reflect.Field f = unit.getClass().getDeclaredField("sprite");
      Object sprite = f.get(unit);
      java.lang.reflect.Field g = sprite.getClass().getDeclaredField(name);
      return ((Number)g.get(sprite)).intValue();
   }

   /** True while the game's current music player is started (Player state 400). */
   static boolean playing() throws Exception {
      Object player = get("Game", "currentPlayer");
      return player != null && ((javax.microedition.media.Player)player).getState() == 400;
   }

   /** The game's cursor unit. */
   static Object cursor() throws Exception {
      return get("Game", "cursor");
   }

   /**
    * Moves the cursor with short presses of the arrow keys (each press moves it a step at the
    * slowest speed) until it is within 2 pixels of the map point; fails when it gets stuck.
    */
   static void cursorTo(int x, int y) throws Exception {
      for (int i = 0; i < 600; ++i) {
         int dx = x - spriteField(cursor(), "x");
         int dy = y - spriteField(cursor(), "y");
         if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
            return;
         }
         press(Math.abs(dx) > 2 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
      }
      throw new AssertionError("the cursor did not reach " + x + "," + y + ": it is at " + spriteField(cursor(), "x") + ","
            + spriteField(cursor(), "y"));
   }

   /** The pose (animation) the cursor shows. */
   static int pose() throws Exception {
      return spriteField(cursor(), "animation");
   }

   /** The colour of a screen pixel. */
   static int pixel(int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }
}
