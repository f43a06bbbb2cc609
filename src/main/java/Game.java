/*
 * Runs a full-screen MIDP game. A background thread repaints the canvas about every 40 ms, and
 * paint dispatches on screenState to one of these stages: the startup loader behind the logos, the
 * menus, the level loader (one step per frame), the in-level update and draw pass, level teardown,
 * or the end-of-mission curtain. Most state is static and shared with Battle, Unit and Sprite,
 * which read and write the scroll position, selection, object arrays and mission counters kept
 * here. Key callbacks only set bit masks, and paint turns them into per-frame pressed edges before
 * any logic runs. Music runs on a second thread fed through a command queue guarded by
 * commandLock, and musicLock serializes all player calls.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
   /**
    * Current level. It is created in level-loader step 9 and dropped by leaveLevel. updateGame
    * calls render(graphics, true) before the sorted entities and render(graphics, false) after
    * them.
    */
   public static Battle stage = null;
   /**
    * Top-left corner of the visible window in map pixels. updateCamera rewrites it every frame and
    * keeps it within 0..Battle.maxScrollX and 0..Battle.maxScrollY.
    */
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int trackCount;
   /**
    * Set by loadMusic and cleared again if any track fails to build. isMusicPlaying requires it.
    */
   public static boolean musicLoaded = false;
   public static boolean soundOn = false;
   public static ByteArrayInputStream[] musicStreams = null;
   public static int[] musicOffsets = null;
   public static Player currentPlayer = null;
   /**
    * Counts painted frames since the last prepareTrack. prepareTrack ignores a request arriving
    * within two frames of the previous one.
    */
   public static int musicTicks = 0;
   /**
    * True while a level is running or about to run. It stops showNotify and the sound toggle from
    * restarting menu music over gameplay.
    */
   public static boolean levelActive = false;
   /**
    * Key bit masks produced by keyToMask. heldKeys is written from the key callbacks. paint
    * derives pressedKeys as the bits newly set since prevKeys, so a held key counts as pressed for
    * exactly one frame.
    */
   public static int prevKeys = 0;
   public static int pressedKeys = 0;
   public static int heldKeys = 0;
   public static int releasedKeys = 0;
   public static InputStream resourceStream = null;
   /**
    * Contents of /a.bin plus its offset table. They are present only while loadRankSprite or the
    * level loader creates units, and clearBinTable drops them afterwards.
    */
   public static byte[] spriteData = null;
   public static int spriteCount = 0;
   public static int[] spriteOffsets = null;
   public static boolean quitting;
   /**
    * 0 and 1 show the two logos while runLoadStep works. 2 is gameplay, 3 is menus, 4 is the
    * staged level loader, 5 is level teardown and 6 is the end-of-mission curtain.
    */
   public static int screenState = 0;
   /**
    * Step counter shared by runLoadStep and the level loader. drawProgressBar also advances it,
    * and the level loader's last step resets it to 0.
    */
   public static short stepIndex = 0;
   public static byte stepTotal = 0;
   /**
    * When true, each level-loader frame repaints the title backdrop behind the progress bar and
    * keeps the menu images loaded. pauseStopwatch sets it, and menu actions 8 and 11 clear it.
    */
   public static boolean showBackdrop = false;
   /**
    * Set only by menu action 8. While it is set, the loader keeps the existing stage, bin table,
    * sort buffers and path data instead of rebuilding them. The last loader step clears it.
    */
   public static boolean reuseLevel = false;
   public static Random random = new Random();
   /**
    * Error term of the line walk used for camera pans. setCameraTarget primes it and the pan
    * branch of updateCamera updates it.
    */
   public static int lineError = 0;
   public static int stepX;
   public static int stepY;
   /**
    * Scroll position a pan is heading for. The loader also copies it straight into scrollX/scrollY
    * when the selected unit is variant 0.
    */
   public static int targetX;
   public static int targetY;
   /**
    * Doubled absolute scroll deltas of the current pan. Whichever is larger decides the axis that
    * advances one pixel per step.
    */
   public static int panDeltaY = 0;
   public static int panDeltaX = 0;
   /**
    * True while updateCamera is walking toward targetX/targetY. Cursor input is ignored during
    * that time.
    */
   public static boolean cameraMoving = false;
   /**
    * Cursor speed in quarter pixels. Each move goes (cursorSpeed >> 2) + 1 pixels, accelerate adds
    * 4 per held frame while below 81, and keyReleased drops it to 1. From 1, twenty held frames
    * reach 81, a 21-pixel step.
    */
   public static short cursorSpeed = 4;
   public static short maxCursorSpeed = 81;
   public static short cursorAcceleration = 4;
   /**
    * Map point of the last walk or pickup order. Confirming the same spot again does not restart
    * the path. Firing while walking resets it to 0 so the next confirm is accepted.
    */
   public static int lastOrderX = 0;
   public static int lastOrderY = 0;
   /**
    * Climb offset set when a climb is ordered: ±14 horizontally or ±7 vertically. Its sign later
    * selects the climb animation side.
    */
   public int climbOffsetX;
   public int climbOffsetY;
   /**
    * Holds {unit index, type, x, y} as written by setLastAction. -1 in slot 0 means no entry.
    */
   public static int[] lastAction = new int[]{-1, -1, -1, -1};
   /**
    * Unit steps for eight directions clockwise in screen coordinates, starting at (0, -1). They
    * are scaled by shifts: << 4 for a 16-pixel cursor offset, << 5 for a 32-pixel camera lead.
    */
   public static final byte[][] dirOffsets8 = new byte[][]{
      {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
   };
   public static int lastCursorPose;
   public static byte prevSelection;
   /**
    * One redraw flag per squad slot 0..2. drawHudBar repaints a slot's health only while its flag
    * is set. resetLevel allocates the array and releaseCaches drops it, so it is null outside
    * levels.
    */
   public static boolean[] dirtyFlags;
   public static boolean redrawHud = true;
   public static boolean redrawIcons = true;
   public static long frameCount = 0L;
   /**
    * messageBlinks counts remaining blink phases; text is drawn on even phases. messageTimer
    * counts frames left in the current phase. messageGap is the vertical spacing that centers the
    * lines in the 42-pixel bar.
    */
   public static int messageTimer = 0;
   public static int messageBlinks = 0;
   public static int messageGap;
   public static boolean redrawBar = true;
   /**
    * Set by updateCamera when a variant-1 unit and the cursor cannot both fit on screen. While
    * set, the overlay from drawLockOverlay is shown, confirm input is ignored and hints use the
    * locked branch.
    */
   public static boolean cameraLocked = false;
   public static boolean paused = false;
   /**
    * Lazily loaded images. Slot n comes from resource "/i" followed by n + 1, and the matching
    * widths and heights are cached beside them. Fonts use slots 4 (small), 5 (big) and 25 (tiny).
    */
   public static Image[] images = new Image[38];
   public static int[] imageWidths = new int[38];
   public static int[] imageHeights = new int[38];
   /**
    * Per-glyph pixel widths for the three font strips, read from /fs, /fb and /fss. The offset
    * arrays below are their running sums, giving each glyph's x position inside its strip image.
    */
   public static byte[] smallCharWidths = null;
   public static byte[] bigCharWidths = null;
   public static byte[] tinyCharWidths = null;
   /**
    * Maps a character code 0..255 to a glyph index, -1 for characters that have no glyph. Built in
    * runLoadStep step 9.
    */
   public static byte[] charIndexMap = null;
   public static short[] smallCharOffsets = null;
   public static short[] bigCharOffsets = null;
   public static short[] tinyCharOffsets = null;
   /**
    * Destination byte offset inside an image resource for the palette block that loadImage
    * copies when altPaletteOffset is non-zero.
    */
   public static int paletteOffset = 41;
   public static short[] altPaletteOffset = new short[38];
   public static short[] altPaletteColors = new short[38];
   /**
    * Which block image 11 currently holds: 0 for levels below 6, 1 for levels 6 and up. The
    * initial 2 matches neither, so the first level load always rebuilds the image.
    */
   public static byte tilesetVariant = 2;
   public static int entityCount;
   /**
    * Index in Battle.objects of the controlled unit. selectNextUnit cycles it over 0..2 and HUD,
    * camera and input all read that slot.
    */
   public static byte selectedIndex = -1;
   public static int squadSize = 0;
   /**
    * Parallel arrays for depth sorting: sortKeys holds Y positions and sortIndex the matching
    * object indices. They are sized in the loader to the number of group-1 objects, so they can
    * hold every in-view group-1 object.
    */
   public static int[] sortKeys = null;
   public static short[] sortIndex = null;
   public int sortCapacity = 0;
   public int sortedCount = 0;
   /**
    * Output of partition: element 0 is the first index of the right part and element 1 the last
    * index of the left part.
    */
   public int[] partitionResult = new int[2];
   /**
    * Frames left before the next depth sort. The sort reruns every fourth frame, and immediately
    * after any object is removed so a freed slot is never drawn.
    */
   public static byte sortDelay = 0;
   public static Unit rankSprite;
   /**
    * Effect units in fixed slot ranges filled by createLevelUnits. One is active while its
    * linkedUnit is 0 or more.
    */
   public static Unit[] ambientUnits = new Unit[30];
   public static Unit[] driftUnits = null;
   public static short[] driftX = null;
   public static short[] driftY = null;
   /**
    * Entry i is the negation of dirOffsets8[i]. Drift units therefore move one pixel per frame
    * opposite to the selected unit's facing.
    */
   public static final byte[][] driftDirections = new byte[][]{
      {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}
   };
   public static Unit cursor;
   public static Unit portrait;
   public static boolean cursorMoved = false;
   public static int bgColor = 0;
   /**
    * Level 0..11. Odd and even levels load different images, ambient units and time budgets, and
    * levels 6 and up switch smoke sprites and the image-11 block.
    */
   public static byte levelIndex = 0;
   /**
    * Campaign level to resume, -1 when there is none. It is written to and read from the save
    * record.
    */
   public static byte savedLevel = -1;
   public static boolean campaignMode = false;
   /**
    * Timestamp the current logo started. pausedTime holds the hide timestamp while hidden and is
    * turned into the hidden duration in showNotify, so hidden time does not count toward the two
    * seconds.
    */
   public static long logoStartTime = 0L;
   public static long pausedTime = 0L;
   public static long frameStart;
   /**
    * Frames until the end sequence starts after a terminal mission state. Set to 2 and counted
    * down in updateGame.
    */
   public static short endTimer = -1;
   /**
    * Frames, counted in handleUserInput, during which a held confirm key is swallowed after a
    * firing pose ends. -1 means inactive.
    */
   public static byte cooldown = -1;
   /**
    * Play time accumulated over earlier stretches of the level. startTime marks the start of the
    * current stretch, and pauseStopwatch and the end countdown fold the stretch in.
    */
   public static long elapsedMillis;
   public static long startTime;
   /**
    * Four per-category counters incremented through addScore. They are shown, when non-zero, on
    * the score tally.
    */
   public static short[] scoreCounts = new short[4];
   public static short scoreTicks = 0;
   /**
    * Score tally animation state for six counters: how many digits each has, the face each digit
    * shows, the lowest digit not yet settled, and each digit's target.
    */
   public static short[] digitCount = new short[6];
   public static byte[][] digitValues = new byte[6][10];
   public static byte[] digitIndex = new byte[6];
   public static byte[][] digitTargets = new byte[6][10];
   public static short score;
   public static short totalScore;
   public static byte stars;
   /**
    * Squad members still alive at mission end. Three survivors on a successful mission earn the
    * bonus star.
    */
   public static byte survivorCount = 0;
   public static boolean bonusFlag = false;
   /**
    * Curtain pattern 0..3, its advance in pixels, and the frames counted after it has closed.
    */
   public static short curtainType;
   public static short curtainProgress;
   public static long curtainTicks;
   public static boolean resumeMusic = false;
   public static int currentTrack = -1;
   public static Player[] musicPlayers;
   /**
    * For every language, texts 2, 3, 0 and 63 are stored in slots 0, 1, 2 and 3. This lets the
    * language menu show its title, item, left and right labels in each language.
    */
   private static byte[][][] languageTexts;
   /**
    * The 152 texts of the current language as raw bytes, one byte per character.
    */
   private static byte[][] textTable;
   private static byte languageCount;
   private static int bigFontHeight = 14;
   private static int smallFontHeight = 10;
   private static int tinyFontHeight = 7;
   private static boolean firstRun = false;
   private static byte language = 0;
   private static byte defaultSoundOption = 0;
   /**
    * Three text ids per level. Menu 17 wraps all three for levelIndex, so the table needs one row
    * for each of the twelve levels.
    */
   public static final short[][] briefingTexts = new short[][]{
      {79, 80, 81},
      {82, 83, 84},
      {85, 86, 87},
      {88, 89, 90},
      {91, 92, 93},
      {94, 95, 96},
      {97, 98, 99},
      {100, 101, 102},
      {103, 104, 105},
      {106, 107, 108},
      {109, 110, 111},
      {112, 113, 114}
   };
   /**
    * Frame at which the last hint was dismissed. checkHints waits 80 frames after it.
    */
   public static long lastHintFrame = 0L;
   /**
    * One bit per tutorial hint already shown, so each hint appears once per level load.
    */
   public static long hintMask = 0L;
   public static boolean hintVisible = false;
   public static boolean hintSkippable = false;
   public static boolean tutorialEnabled = true;
   public static byte maxLevel = 1;
   public static int menuTitleGap = 12;
   public static int menuItemGap = 4;
   /**
    * Menu tables loaded from /menu.bin, indexed by menu id and then item. An item flag of 16 hides
    * the item, 4 marks a toggle that shows its on/off state, and 17 puts a blank line before the
    * item in text menus.
    */
   public static byte[] selectedOption;
   public static short[] menuTitleIds;
   public static short[][] softKeyIds;
   public static byte[] backMenu;
   public static byte[] menuType;
   public static byte[][] itemFlags;
   public static short[][] itemTextIds;
   public static byte[][] itemActions;
   public static byte[][] itemTargets;
   public static byte prevMenu;
   public static byte currentMenu;
   public static boolean needsRedraw = false;
   public static boolean needsFullRedraw = true;
   /**
    * When true, list navigation wraps around and the visible window keeps one item above the
    * selection.
    */
   public static boolean wrapNav = false;
   public static boolean showListArrows = false;
   /**
    * First and last visible item of the list menu being drawn. drawMenuItem uses them to choose
    * the arrow images.
    */
   public static int firstItem = -1;
   public static int lastItem = 50;
   public static int arrowPhase = 0;
   public static int selectedY;
   /**
    * Height for seven small-font lines of 11 pixels plus 10 of margin: 7 * 11 + 10 = 87.
    */
   public static final int PANEL_HEIGHT = 7 * (smallFontHeight + 1) + 10;
   /**
    * Wrapped text lines shared by messages, hints and text menus. lineCount is reset by setMenu
    * and showMessage, and lineCount 0 tells text menus to wrap again.
    */
   private static String[] lines = new String[150];
   private static int lineCount = 0;
   private static int scrollIndex;
   /**
    * Number of characters in the entered player name.
    */
   private static byte nameLength = 4;
   private static byte nameCursor;
   private static String alphabet;
   private static StringBuffer nameBuffer;
   private static String playerName;
   private static byte scoreScroll = 0;
   /**
    * Size of the high-score table. The three arrays below hold names, scores as decimal strings,
    * and the star count drawn as the rank icon.
    */
   public static byte maxRecords = 10;
   public static byte recordCount = 0;
   public static String[] names = new String[maxRecords];
   public static String[] scoreTexts = new String[maxRecords];
   public static byte[] recordStars = new byte[maxRecords];
   /**
    * Result of the last path check. It is reused while the cursor moves, and updateCursorPose
    * recomputes it when the cursor comes to rest.
    */
   public boolean pathClear = true;
   public boolean cursorBlocked = false;
   /**
    * Mission counters built by countUnit at level start and changed by onUnitRemoved. Together
    * they decide missionState.
    */
   public static byte aliveCount = 0;
   public static byte targetCount = 0;
   public static byte destroyedCount = 0;
   public static boolean objectiveDestroyed = false;
   public static short objectiveType = 0;
   public static byte guardCount = 0;
   public static byte civilianCount = 0;
   public static byte bossCount = 0;
   /**
    * 0 while the mission runs, 1 when all targets are done but guards remain, 2 on success, 4 on
    * an ending without success scoring, 8 for an ending chosen from a hint or menu, and 9 when
    * guards are gone but targets remain.
    */
   public static byte missionState = 0;
   /**
    * commandLock guards the command queue and wakes the music thread. musicLock is held for every
    * player call so isMusicPlaying never reads a player in the middle of a change.
    */
   public static final Object commandLock = new Object();
   public static final Object musicLock = new Object();
   /**
    * FIFO of music commands. Each entry is an int array whose first element is the operation,
    * followed by its arguments.
    */
   private static Vector commandQueue = new Vector();

   /**
    * Shows the canvas and starts the frame-loop thread before the music thread. The music thread
    * must exist before any queued command can run.
    */
   public Game() {
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      new Thread(this).start();
      this.setFullScreenMode(true);
      // worker thread that runs queued music commands
      new Thread(new Runnable() {
         public final void run() {
            // While the queue is empty the thread sleeps on commandLock until a queue method or
            // run()'s shutdown notifies it. It then drains every queued command before waiting
            // again, so several commands queued together all run.
            while (!Game.quitting) {
               try {
                  synchronized (Game.commandLock) {
                     if (Game.commandQueue.isEmpty()) {
                        Game.commandLock.wait();
                     }
                  }
               } catch (InterruptedException ignored) {
               }

               int[] command;
               do {
                  if ((command = Game.nextCommand()) != null) {
                     try {
                        // Holding musicLock keeps isMusicPlaying from reading currentPlayer
                        // halfway through a change.
                        synchronized (Game.musicLock) {
                           // Operation codes: 0 plays track command[1], restarting it if
                           // command[2] is 1. 1 stops, 2 builds all players, 3 closes all players,
                           // 4 prefetches a track. Exceptions are swallowed so one failing command
                           // never ends the thread.
                           switch (command[0]) {
                              case 0:
                                 Game.playTrack(command[1], command[2] == 1);
                                 break;
                              case 1:
                                 Game.stopMusic();
                                 break;
                              case 2:
                                 Game.loadMusic();
                                 break;
                              case 3:
                                 Game.closeMusic();
                                 break;
                              case 4:
                                 Game.prepareTrack(command[1]);
                                 break;
                              default:
                                 break;
                           }
                        }
                     } catch (Exception ignored) {
                     }
                  }
               } while (command != null);
            }
         }
      }).start();
   }

   /**
    * Loads image slot index once; later calls return immediately. On any failure the slot stays
    * null, and later drawing and text calls check for that or skip.
    */
   public static void loadImage(int index) {
      if (images[index] != null) {
         return;
      }

      try {
         byte[] data = loadResource(new StringBuffer().append("/i").append(index + 1).toString());
         // copy an alternate palette over the image's own palette
         if (altPaletteOffset[index] != 0) {
            // Copies altPaletteColors * 3 + 4 bytes from altPaletteOffset to paletteOffset before
            // decoding. For image 11 in levels 6 and up this moves 20 * 3 + 4 = 64 bytes from
            // offset 113 to 41.
            System.arraycopy(data, altPaletteOffset[index], data, paletteOffset, altPaletteColors[index] * 3 + 4);
         }

         images[index] = Image.createImage(data, 0, data.length);
         imageWidths[index] = images[index].getWidth();
         imageHeights[index] = images[index].getHeight();
      } catch (Exception ignored) {
      }
   }

   /**
    * counter selects one of the four tally categories 0..3. The points go straight into the level
    * score.
    */
   public static void addScore(short counter, short points) {
      scoreCounts[counter]++;
      score += points;
   }

   /**
    * Clears every key mask. A press that has just opened a menu or fired an action therefore
    * cannot also count as a press in the next frame.
    */
   public static void clearKeys() {
      prevKeys = 0;
      pressedKeys = 0;
      heldKeys = 0;
      releasedKeys = 0;
   }

   /**
    * Draws the objects of one sprite group in array order without sorting. Group 0 is drawn below
    * the sorted group 1 and group 2 above it.
    */
   private static void drawEntities(Graphics graphics, byte group) {
      for (int i = 0; i < entityCount; ++i) {
         if (Battle.objects[i] != null && Battle.objects[i].sprite.layer == group) {
            Battle.objects[i].draw(graphics);
         }
      }
   }

   /**
    * Hoare partition of sortKeys[low..high] around the middle element. sortIndex is swapped in
    * step so every key stays with its object.
    */
   private void partition(int low, int high) {
      // Shift binds looser than plus, so the pivot is at (low + high) / 2. For low 0 and high 5
      // that is index 2.
      int pivot = sortKeys[low + high >> 1];

      while (true) {
         // The pivot value lies inside the range, so this forward scan and the backward scan below
         // always stop within it.
         if (sortKeys[low] < pivot) {
            ++low;
            continue;
         }

         while (sortKeys[high] > pivot) {
            --high;
         }

         if (low <= high) {
            int key = sortKeys[low];
            sortKeys[low] = sortKeys[high];
            sortKeys[high] = key;
            short index = sortIndex[low];
            sortIndex[low] = sortIndex[high];
            sortIndex[high] = index;
            ++low;
            --high;
         }

         // Once the scans have crossed, everything left of low is at most the pivot and everything
         // right of high is at least it.
         if (low > high) {
            this.partitionResult[0] = low;
            this.partitionResult[1] = high;
            return;
         }
      }
   }

   /**
    * Recursive ascending quicksort of sortKeys with sortIndex carried along. An empty or
    * one-element range ends immediately.
    */
   private void quickSort(int low, int high) {
      if (low < high) {
         this.partition(low, high);
         int split = this.partitionResult[0];
         this.quickSort(low, this.partitionResult[1]);
         this.quickSort(split, high);
      }
   }

   /**
    * Draws group-1 objects back to front by Y, so a sprite lower on the map covers those above it.
    * Sorting happens only when sortDelay reaches 0, and the next three frames reuse the order.
    */
   private void drawSortedEntities(Graphics graphics) {
      int count = 0;
      if (sortDelay == 0) {
         this.sortedCount = 0;

         for (short i = 0; i < entityCount; ++i) {
            // Only objects in view are sorted. The count can never exceed the buffers, which the
            // loader sized to all group-1 objects.
            if (Battle.objects[i] != null && Battle.objects[i].sprite.layer == 1 && Battle.objects[i].inView) {
               sortKeys[count] = Battle.objects[i].sprite.y;
               sortIndex[count++] = i;
               ++this.sortedCount;
            }
         }

         this.quickSort(0, this.sortedCount - 1);
         sortDelay = 3;
      } else {
         --sortDelay;
      }

      for (int i = 0; i < this.sortedCount; ++i) {
         Battle.objects[sortIndex[i]].draw(graphics);
      }
   }

   /**
    * Draws the end-of-mission transition: 10-pixel stripes (9 of one color, 1 of another) close in
    * from both sides. When it has closed, the mission result is applied and a menu is opened.
    */
   private static void drawCurtains(Graphics graphics) {
      bonusFlag = false;
      int size = 0;
      // The span each pattern must cover: 320 for horizontal bands over the screen height, 240 for
      // vertical bands over the width, and 560 (240 + 320) for the diagonal patterns.
      switch (curtainType) {
         case 0:
            size = 320;
            break;
         case 1:
            size = 240;
            break;
         case 2:
         case 3:
            size = 560;
            break;
         default:
            break;
      }

      int remainder;
      int end;
      // Rounds the span up to the next value ending in 9. For 320 the remainder is 0, so end
      // becomes 329.
      if ((remainder = size % 10) > 9) {
         end = size + (10 - remainder + 9);
      } else {
         end = size + (9 - remainder);
      }

      // Each side must cover half the span. curtainProgress grows by 10 per frame until it exceeds
      // (329 + 1) >> 1 = 165, then curtainTicks counts three more frames of the closed curtain.
      if (curtainProgress > end + 1 >> 1) {
         ++curtainTicks;
         if (curtainTicks > 2L) {
            // Holds the closed curtain for one second before results are applied.
            pauseThread(1000);
            // In campaign mode the level score is added to the running total unless missionState
            // is 4. A successful mission with all three squad members alive earns a star and shows
            // the bonus line on the tally.
            if (campaignMode && missionState != 4) {
               totalScore += score;
               if (missionState == 2 && survivorCount == 3) {
                  ++stars;
                  bonusFlag = true;
               }
            }

            survivorCount = 0;
            // States 2 and 8 advance the campaign and show the tally menu 15. State 4 goes to menu
            // 14. Any other state keeps drawing the closed curtain.
            switch (missionState) {
               case 2:
               case 8:
                  if (campaignMode) {
                     ++levelIndex;
                     // Past level 11 the campaign is over: savedLevel becomes -1 and the total is
                     // entered in the high scores.
                     if (levelIndex == 12) {
                        levelIndex = -1;
                        addScoreRecord(playerName);
                     }

                     // Unlocks the next level for level select when the campaign reaches beyond
                     // the highest unlocked one.
                     if (levelIndex > maxLevel - 1) {
                        ++maxLevel;
                     }

                     savedLevel = levelIndex;
                  }

                  saveOrLoadRecord(true);
                  setMenu((byte)15);
                  screenState = 3;
                  return;
               case 4:
                  setMenu((byte)14);
                  screenState = 3;
                  return;
               default:
                  break;
            }
         }
      } else {
         // While still closing, the stripes advance 10 pixels per frame.
         curtainProgress += 10;
      }

      int offset = 0;
      // Each pass draws one stripe pair from both edges toward the middle, stepping offset by 10,
      // until it reaches curtainProgress.
      while (offset < curtainProgress) {
         switch (curtainType) {
            case 0:
               graphics.setColor(7559982);
               graphics.fillRect(0, offset, 240, 9);
               graphics.fillRect(0, end - offset - 9, 240, 9);
               offset += 9;
               graphics.setColor(4465668);
               graphics.fillRect(0, offset, 240, 1);
               graphics.fillRect(0, end - offset - 1, 240, 1);
               ++offset;
               break;
            case 1:
               graphics.setColor(7559982);
               graphics.fillRect(offset, 0, 9, 320);
               graphics.fillRect(end - offset - 9, 0, 9, 320);
               offset += 9;
               graphics.setColor(4465668);
               graphics.fillRect(offset, 0, 1, 320);
               graphics.fillRect(end - offset - 1, 0, 1, 320);
               ++offset;
               break;
            case 2:
               graphics.setColor(7559982);

               for (int line = 0; line < 9; ++line) {
                  // Pattern 2 draws diagonal lines from the top edge to the left edge, mirrored
                  // from the far end of the span.
                  graphics.drawLine(offset + line, 0, 0, offset + line);
                  graphics.drawLine(end - offset - line - 1, 0, 0, end - offset - line - 1);
               }

               offset += 9;
               graphics.setColor(4465668);

               for (int line = 0; line < 1; ++line) {
                  graphics.drawLine(offset + line, 0, 0, offset + line);
                  graphics.drawLine(end - offset - line - 1, 0, 0, end - offset - line - 1);
               }

               ++offset;
               break;
            case 3: {
               // Extra offset by which the rounded span exceeds 560 (9 for the spans used here),
               // added to the mirrored lines of pattern 3.
               int shift = end - 240 - 320;
               graphics.setColor(7559982);

               for (int line = 0; line < 9; ++line) {
                  graphics.drawLine(0, 320 - offset - line - 1, offset + line, 319);
                  graphics.drawLine(240 - offset - line + shift, 0, 240 + shift, offset + line);
               }

               offset += 9;
               graphics.setColor(4465668);

               for (int line = 0; line < 1; ++line) {
                  graphics.drawLine(0, 320 - offset - line - 1, offset + line, 319);
                  graphics.drawLine(240 - offset - line + shift, 0, 240 + shift, offset + line);
               }

               ++offset;
               break;
            }
            default:
               break;
         }
      }

      // Result caption centered on the closed curtain. Text 64 is used for mission state 4 and
      // text 121 for all other states.
      drawText(graphics, getText(missionState == 4 ? 64 : 121), 0, 160, (byte)5, 1, 240);
   }

   /**
    * Tests one hint bit in hintMask. The bit values used stay below 2^31.
    */
   private static boolean hasHint(int bit) {
      return (hintMask & bit) != 0L;
   }

   /**
    * Shows at most one tutorial hint per frame. Hints appear only when the tutorial is enabled, no
    * HUD message is blinking and 80 frames have passed since the last hint was dismissed. Level 0
    * has one hint. Level 1 checks its hints in a fixed priority order, each guarded by its own bit
    * so it appears once.
    */
   private static void checkHints() {
      if (tutorialEnabled && messageBlinks <= 0 && frameCount > lastHintFrame + 80L) {
         if (levelIndex == 0 && hintMask != 1L) {
            if (!hasHint(1)) {
               showHint(145, 1);
               return;
            }
         } else if (levelIndex == 1 && hintMask != 12287L) {
            Unit unit = Battle.objects[selectedIndex];
            // Distance test on squared values: the selected unit must be more than 30 pixels (30 *
            // 30 = 900) from the cursor.
            if (!hasHint(1) && cursor.sprite.animation == 0 && unit != null && !cameraLocked && (unit.sprite.x - cursor.sprite.x) * (unit.sprite.x - cursor.sprite.x) + (unit.sprite.y - cursor.sprite.y) * (unit.sprite.y - cursor.sprite.y) > 900) {
               showHint(131, 1);
               return;
            }

            if (!hasHint(2) && cursor.sprite.animation == 1 && !cameraLocked) {
               showHint(132, 2);
               return;
            }

            if (!hasHint(4) && hasHint(1) && unit != null && !cameraLocked) {
               showHint(133, 4);
               return;
            }

            // 57600 is 240 squared, so this looks for a kind-2, variant-3 object within 240
            // pixels.
            if (!hasHint(8) && unit != null && !cameraLocked && findNearby(unit, 2, 3, 57600) >= 0) {
               showHint(134, 8);
               return;
            }

            // 39601 is 199 squared, the same range selectSpecialistAction uses for cursor pose 6.
            if (!hasHint(16) && unit != null && unit.variant == 2 && findNearby(unit, 2, 3, 39601) >= 0) {
               showHint(135, 16);
               return;
            }

            if (!hasHint(32) && unit != null && unit.variant == 2 && Unit.climbQueued) {
               showHint(136, 32);
               return;
            }

            if (!hasHint(64) && unit != null && unit.variant == 1 && !cameraLocked) {
               if (!cameraLocked) {
                  showHint(137, 64);
                  return;
               }

               hintMask |= 0x40L;
            }

            if (!hasHint(128) && unit != null && unit.variant == 1 & cameraLocked) {
               showHint(138, 128);
               return;
            }

            if (!hasHint(256) && unit != null && !cameraLocked && (cursor.sprite.animation == 3 || cursor.sprite.animation == 4)) {
               showHint(139, 256);
               return;
            }

            if (!hasHint(512) && unit != null && cursor.sprite.animation == 8 && !cameraLocked) {
               showHint(140, 512);
               return;
            }

            if (!hasHint(1024) && !cameraLocked) {
               // Fires the first time any extra object is in view.
               for (int i = 0; i < Battle.extraAnimCount; ++i) {
                  if (Battle.extraObjects[i] != null && Battle.extraObjects[i].inView) {
                     showHint(141, 1024);
                     return;
                  }
               }
            }

            // The radius follows the selected unit's reach: 170 (28900) for variant 2, 211 (44521)
            // for variant 1, otherwise 139 (19321). These are the same ranges as the cursor poses
            // 5, 4 and 3.
            if (!hasHint(2048) && !cameraLocked && unit != null && findNearby(unit, 5, 2, unit.variant == 2 ? 28900 : (unit.variant == 1 ? 44521 : 19321)) >= 0) {
               showHint(142, 2048);
               return;
            }

            // Shown when the selected unit is variant 2, the variant offered the heal pose, and
            // any squad member is below full health.
            if (!hasHint(4096) && unit != null && unit.variant == 2) {
               for (int i = 0; i < squadSize; ++i) {
                  if (Battle.objects[i] != null && Battle.objects[i].health < Battle.objects[i].maxHealth) {
                     showHint(143, 4096);
                     return;
                  }
               }
            }

            if (!hasHint(8192) && unit != null && unit.variant == 2 && findNearby(unit, 3, 7, 28900) >= 0) {
               showHint(144, 8192);
               return;
            }
         }
      }
   }

   /**
    * Returns the first index in the whole object array whose kind and variant match, is in view
    * and lies strictly closer than the squared distance, or -1. Squares avoid a square root: 28900
    * means under 170 pixels.
    */
   private static int findNearby(Unit unit, int kind, int variant, int maxDistanceSq) {
      for (int i = 0; i < Battle.objects.length; ++i) {
         Unit other;
         if ((other = Battle.objects[i]) != null && other.kind == kind && other.variant == variant && other.inView && (other.sprite.x - unit.sprite.x) * (other.sprite.x - unit.sprite.x) + (other.sprite.y - unit.sprite.y) * (other.sprite.y - unit.sprite.y) < maxDistanceSq) {
            return i;
         }
      }

      return -1;
   }

   /**
    * One gameplay frame. The order is: pause check, hint overlay, hints, end countdown, object
    * updates and removals, mission messages, clearing of one-frame flags, input, effects, camera,
    * then drawing back to front and the HUD bar.
    */
   private void updateGame(Graphics graphics) {
      // Mask 0x60 holds the two keys mapped from codes -6 and -7. Either one opens pause menu 8
      // and stops the level clock.
      if ((pressedKeys & 0x60) != 0) {
         clearKeys();
         this.pauseStopwatch();
         setMenu((byte)8);
         screenState = 3;
         return;
      }

      // A visible hint freezes the level. Only the panel is redrawn over the previous frame,
      // confirm dismisses it, and key 0 on a skippable hint ends the mission as state 8 two frames
      // later.
      if (hintVisible) {
         if ((heldKeys & 0x1001) != 0) {
            hintVisible = false;
            lastHintFrame = frameCount;
            clearKeys();
            return;
         }

         if (hintSkippable && (heldKeys & 0x80) != 0) {
            hintVisible = false;
            missionState = 8;
            endTimer = 2;
            clearKeys();
            return;
         }

         drawRoundPanel(graphics, 5, 139, 230, PANEL_HEIGHT, 16350468, 0, 5185065, true);
         drawWrappedLines(graphics, 149);
         return;
      }

      checkHints();
      // Terminal states count endTimer down. On reaching 0 they pick a random curtain, load the
      // menu images the tally needs and compute the level score.
      switch (missionState) {
         case 2:
         case 4:
         case 8:
            --endTimer;
            if (endTimer == 0) {
               curtainProgress = 0;
               curtainTicks = 0L;
               curtainType = (short)(Math.abs(random.nextInt()) % 4);
               loadMenuImages();
               if (missionState != 4) {
                  elapsedMillis += System.currentTimeMillis() - startTime;
                  int seconds = (int)(elapsedMillis / 1000L);
                  int timeBonus;
                  // Time bonus of one point per second left in the budget: 220 seconds on even
                  // levels, 600 on odd ones. An even level finished in 100 seconds earns 120
                  // points, and no bonus is given once the budget runs out.
                  if ((timeBonus = (levelIndex % 2 == 0 ? 220 : 600) - seconds) > 0) {
                     score += timeBonus;
                  }

                  survivorCount = 0;

                  // Each surviving squad member adds its remaining health plus 100. The count also
                  // feeds the three-survivor star check in drawCurtains.
                  for (int i = 0; i < squadSize; ++i) {
                     if (Battle.objects[i] != null) {
                        ++survivorCount;
                        score += Battle.objects[i].health + 100;
                     }
                  }

                  if (missionState == 2) {
                     score += 500;
                  }
               }

               screenState = 6;
               return;
            }
            break;
         default:
            break;
      }

      boolean stateChanged = false;

      for (int i = 0; i < entityCount; ++i) {
         if (Battle.objects[i] != null) {
            // A finished object awards its score, frees its extra object, updates the mission
            // counters and is released. Its slot is set to null, and sortDelay 0 forces a resort
            // so the draw pass never reaches the freed slot.
            Battle.objects[i].update();
            if (Battle.objects[i].finished) {
               Battle.objects[i].awardScore();
               if (Battle.objects[i].extraIndex >= 0) {
                  Battle.extraObjects[Battle.objects[i].extraIndex] = null;
               }

               if (onUnitRemoved(Battle.objects[i])) {
                  stateChanged = true;
               }

               Battle.objects[i].release(false);
               Battle.objects[i] = null;
               sortDelay = 0;
            }
         }
      }

      for (int i = 0; i < Battle.extraAnimCount; ++i) {
         if (Battle.extraObjects[i] != null) {
            Battle.extraObjects[i].update();
         }
      }

      // A changed mission state announces itself: state 1 shows a skippable hint, state 9 a
      // message, and state 4 with bosses left and no grenades an explanatory hint. Otherwise a
      // destroyed objective shows the progress text.
      if (stateChanged) {
         if (missionState == 1) {
            showHint(124, 0, true);
         } else if (missionState == 9) {
            showMessage(getText(149));
         } else if (missionState == 4 && bossCount > 0 && Unit.grenadeCount <= 0) {
            showHint(150, 0);
         }
      } else if (objectiveDestroyed && objectiveType != 1) {
         // The objective type picks the text 126 + type - 2. Its first "c0" is replaced by the
         // destroyed count and its first "t0" by the target count.
         String text = replaceFirst(getText(126 + objectiveType - 2), "c0", String.valueOf(destroyedCount));
         text = replaceFirst(text, "t0", String.valueOf(targetCount));
         showMessage(text);
      }

      objectiveDestroyed = false;

      for (int i = 0; i < entityCount; ++i) {
         if (lastAction[0] == i) {
            lastAction[0] = -1;
         }
      }

      // These flags last one frame. Object updates have already consumed them, and input below may
      // set them again.
      Unit.healReady = false;
      Unit.climbDone = false;
      Unit.attackActive = false;
      Unit.primaryFired = false;
      Unit.secondaryFired = false;

      for (int i = 0; i < 9; ++i) {
         if (Unit.blastTimers[i] > 0) {
            --Unit.blastTimers[i];
         }
      }

      if (Unit.grenadeBlastTimer > 0) {
         --Unit.grenadeBlastTimer;
      }

      this.handleUserInput();

      // Effect units whose animation has ended are reset and unlinked. An ending effect in slots
      // 26..28 linked to the selected unit raises Unit.restartRequested.
      for (int i = 0; i < 30; ++i) {
         if (ambientUnits[i] != null) {
            if (ambientUnits[i].sprite.isAnimDone()) {
               if (ambientUnits[i].attackDelay == selectedIndex && i >= 26 && i < 29) {
                  Unit.restartRequested = true;
               }

               ambientUnits[i].sprite.step = 0;
               ambientUnits[i].attackDelay = -1;
            }

            if (ambientUnits[i].attackDelay >= 0) {
               Unit ambient;
               // A variant-7 effect jumps back 120 by 160 pixels on frame 0 and then advances 30
               // by 40 per frame, so it returns to its start after four frames.
               if ((ambient = ambientUnits[i]).variant == 7) {
                  if (ambient.sprite.step == 0) {
                     ambient.sprite.x -= 120;
                     ambient.sprite.y -= 160;
                  } else {
                     ambient.sprite.x += 30;
                     ambient.sprite.y += 40;
                  }
               }

               ambient.sprite.update();
            }
         }
      }

      // The camera is settled before drawing, and Battle receives the same scroll target.
      updateCamera();
      Battle.viewX = scrollX;
      Battle.viewY = scrollY;

      // Drift units are placed at their current points, and then each point moves one pixel
      // opposite to the selected unit's facing.
      for (int i = 0; i < 8; ++i) {
         if (driftUnits != null && driftUnits[i] != null && Battle.objects[selectedIndex] != null) {
            driftUnits[i].setPosition(driftX[i], driftY[i]);
            driftX[i] += driftDirections[Battle.objects[selectedIndex].direction][0];
            driftY[i] += driftDirections[Battle.objects[selectedIndex].direction][1];
         }
      }

      // Drawing order: stage base, group 0, depth-sorted group 1, stage top layer, group 2,
      // extras, active effects, drift units, the cursor, the lock overlay, then the HUD bar.
      stage.render(graphics, true);
      drawEntities(graphics, (byte)0);
      this.drawSortedEntities(graphics);
      // With a single-unit squad the pointer target is taken from the sorted list starting at the
      // front. The object drawn on top wins when several overlap.
      if (squadSize == 1) {
         cursor.targetSlot = -1;

         for (int i = this.sortedCount - 1; i >= 0; --i) {
            if (Battle.objects[sortIndex[i]].isPointerOver()) {
               cursor.targetSlot = sortIndex[i];
               break;
            }
         }
      }

      stage.render(graphics, false);
      drawEntities(graphics, (byte)2);

      for (int i = 0; i < Battle.extraAnimCount; ++i) {
         if (Battle.extraObjects[i] != null) {
            Battle.extraObjects[i].draw(graphics);
         }
      }

      for (int i = 0; i < 30; ++i) {
         if (ambientUnits[i] != null && ambientUnits[i].attackDelay >= 0) {
            ambientUnits[i].draw(graphics);
         }
      }

      for (int i = 0; i < 8; ++i) {
         if (driftUnits != null && driftUnits[i] != null) {
            driftUnits[i].draw(graphics);
         }
      }

      cursor.draw(graphics);
      if (cameraLocked) {
         drawLockOverlay(graphics);
      }

      drawHudBar(graphics);
   }

   /**
    * Lock overlay: four corner brackets and a center cross in the 240 by 278 play area, with a
    * label in the bold system font.
    */
   private static void drawLockOverlay(Graphics graphics) {
      graphics.setClip(0, 0, 240, 278);
      graphics.setColor(8387687);
      graphics.fillRect(10, 10, 60, 3);
      graphics.fillRect(170, 10, 60, 3);
      graphics.fillRect(10, 265, 60, 3);
      graphics.fillRect(170, 265, 60, 3);
      graphics.fillRect(10, 13, 3, 60);
      graphics.fillRect(227, 13, 3, 60);
      graphics.fillRect(10, 205, 3, 60);
      graphics.fillRect(227, 205, 3, 60);
      graphics.fillRect(119, 109, 3, 60);
      graphics.fillRect(90, 138, 60, 3);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.drawString("SAT", 16, 16, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Fills the whole 240 by 320 screen and leaves the color set to black.
    */
   private static void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(0, 0, 0);
   }

   /**
    * Runs one startup step per call, once per logo frame, then advances stepIndex. The steps
    * depend on each other's order: step 0 reads the save record (and language) before step 10
    * loads texts, width tables precede their offsets, and texts precede menu data.
    */
   private static void runLoadStep() {
      switch (stepIndex) {
         case 0:
            playerName = "";
            saveOrLoadRecord(false);
            break;
         case 1:
            loadImage(4);
            break;
         case 2:
            loadImage(5);
            break;
         case 3:
            loadRankSprite();
            break;
         case 4:
            // The width tables are loaded together with the tiny-font image. The running offsets
            // are built two steps later.
            smallCharWidths = loadResource("/fs");
            tinyCharWidths = loadResource("/fss");
            loadImage(25);
            break;
         case 5:
            bigCharWidths = loadResource("/fb");
            break;
         case 6:
            smallCharOffsets = new short[smallCharWidths.length];
            // Prefix sums of glyph widths give each glyph's x position in its strip. Widths 3, 5,
            // 4 give offsets 0, 3, 8.
            for (int i = 1; i < smallCharWidths.length; ++i) {
               smallCharOffsets[i] = (short)(smallCharOffsets[i - 1] + smallCharWidths[i - 1]);
            }

            tinyCharOffsets = new short[tinyCharWidths.length];

            for (int i = 1; i < tinyCharWidths.length; ++i) {
               tinyCharOffsets[i] = (short)(tinyCharOffsets[i - 1] + tinyCharWidths[i - 1]);
            }
            break;
         case 7:
            queueLoadSound();
            break;
         case 8:
            bigCharOffsets = new short[bigCharWidths.length];

            for (int i = 1; i < bigCharWidths.length; ++i) {
               bigCharOffsets[i] = (short)(bigCharOffsets[i - 1] + bigCharWidths[i - 1]);
            }
            break;
         case 9:
            // Every code starts at -1 (no glyph). Digits map to 0..9, lowercase letters to 10..35
            // and the listed symbols to 36 onward. Uppercase letters are folded to lowercase
            // before lookup, so only characters given an entry here can be drawn or measured.
            charIndexMap = new byte[256];

            for (int i = 0; i < charIndexMap.length; ++i) {
               charIndexMap[i] = -1;
            }

            for (int i = 48; i < 58; ++i) {
               charIndexMap[i] = (byte)(i - 48);
            }

            for (int i = 97; i <= 122; ++i) {
               charIndexMap[i] = (byte)(10 + (i - 97));
            }

            charIndexMap[47] = 36;
            charIndexMap[33] = 37;
            charIndexMap[58] = 38;
            charIndexMap[63] = 39;
            charIndexMap[46] = 40;
            charIndexMap[45] = 41;
            charIndexMap[39] = 42;
            charIndexMap[234] = 43;
            charIndexMap[233] = 44;
            charIndexMap[232] = 45;
            charIndexMap[231] = 46;
            charIndexMap[246] = 47;
            charIndexMap[34] = 48;
            charIndexMap[224] = 49;
            charIndexMap[44] = 50;
            charIndexMap[250] = 51;
            charIndexMap[241] = 52;
            charIndexMap[226] = 53;
            charIndexMap[243] = 54;
            charIndexMap[170] = 55;
            charIndexMap[161] = 56;
            charIndexMap[237] = 57;
            charIndexMap[242] = 58;
            charIndexMap[228] = 59;
            charIndexMap[252] = 60;
            charIndexMap[236] = 61;
            charIndexMap[249] = 62;
            charIndexMap[191] = 63;
            charIndexMap[244] = 64;
            charIndexMap[223] = 65;
            charIndexMap[156] = 66;
            charIndexMap[225] = 67;
            break;
         case 10: {
            // Loads the current language's texts together with every language's menu labels for
            // the language menu.
            loadTexts(true);
            StringBuffer letters = new StringBuffer(30);

            for (char letter = 'A'; letter <= 'Z'; ++letter) {
               letters.append(letter);
            }

            letters.append(' ');
            break;
         }
         case 11:
            // Needs languageCount from the previous step to size the language menu. A save without
            // high-score entries falls back to the built-in table.
            loadMenuData();
            if (recordCount == 0) {
               initDefaultScores();
            }

            currentTrack = 0;
            break;
         default:
            break;
      }

      ++stepIndex;
   }

   /**
    * Requests garbage collection and sleeps the calling thread, which during loading is the frame
    * loop.
    */
   private static void pauseThread(int millis) {
      System.gc();

      try {
         Thread.sleep(millis);
      } catch (Exception ignored) {
      }
   }

   /**
    * Fills a bar stepIndex * 232 / stepTotal pixels wide, so step 6 of 13 gives 107 pixels, then
    * advances stepIndex. Each loader frame therefore finishes exactly one step.
    */
   private static void drawProgressBar(Graphics graphics) {
      if (showBackdrop) {
         fillScreen(graphics, 9856150);
         drawTitleScreen(graphics);
      }

      graphics.setColor(65280);
      // The bar sits 13 pixels above the bottom: 320 - 10 - 3 - 10 = 297.
      int top = 320 - smallFontHeight - 3 - 10;
      graphics.setClip(4, top, 233, smallFontHeight + 1);
      graphics.drawRect(4, top, 232, smallFontHeight);
      graphics.fillRect(4, top, stepIndex * 232 / stepTotal, smallFontHeight);
      ++stepIndex;
   }

   /**
    * Creates one group of cursor and effect units per loader step 0..6. Odd levels get a portrait
    * and slots 26..28, even levels get the eight drift units, and levels 6 and up use the other
    * smoke type and sprite.
    */
   private static void createLevelUnits(int step) {
      int smokeType = 3;
      int smokeSprite = 17;
      if (levelIndex >= 6) {
         smokeType = 16;
         smokeSprite = 31;
      }

      switch (step) {
         case 0:
            cursor = new Unit(7, 127, 2, 3, (byte)7, 100, 285);
            if ((levelIndex & 1) == 1) {
               portrait = new Unit(10, 200, 20, 0, (byte)24, 0, 0);
               return;
            }
            break;
         case 1:
            for (int i = 10; i < 18; ++i) {
               ambientUnits[i] = new Unit(6, 1, 12, 0, (byte)23, 0, 0);
            }

            ambientUnits[5] = new Unit(6, 3, 12, 2, (byte)23, 0, 0);
            return;
         case 2:
            for (int i = 6; i < 10; ++i) {
               ambientUnits[i] = new Unit(6, 3, 12, 3, (byte)23, 0, 0);
            }
            break;
         case 3:
            for (int i = 1; i < 5; ++i) {
               ambientUnits[i] = new Unit(6, 2, 12, 1, (byte)23, 0, 0);
            }

            ambientUnits[0] = new Unit(6, 0, 12, 4, (byte)23, 0, 0);
            return;
         case 4:
            for (int i = 18; i < 26; ++i) {
               ambientUnits[i] = new Unit(6, 5, smokeType, 80, (byte)smokeSprite, 0, 0);
            }
            break;
         case 5:
            if ((levelIndex & 1) == 1) {
               for (int i = 26; i < 29; ++i) {
                  ambientUnits[i] = new Unit(6, 6, 18, 0, (byte)36, 0, 0);
                  ambientUnits[i].sprite.looping = false;
               }
               break;
            }

            // Each drift unit has its own start point, and updateGame moves all of them together.
            driftUnits = new Unit[8];
            driftX = new short[8];
            driftY = new short[8];

            for (int i = 0; i < 8; ++i) {
               driftUnits[i] = new Unit(8, 0, 14, 0, (byte)27, 0, 0);
            }

            driftX[0] = 57;
            driftY[0] = 400;
            driftX[1] = 160;
            driftY[1] = 0;
            driftX[2] = 300;
            driftY[2] = -280;
            driftX[3] = 600;
            driftY[3] = -200;
            driftX[4] = 900;
            driftY[4] = 200;
            driftX[5] = 850;
            driftY[5] = 550;
            driftX[6] = 650;
            driftY[6] = 900;
            driftX[7] = 350;
            driftY[7] = 750;
            return;
         case 6:
            ambientUnits[29] = new Unit(6, 7, 13, 0, (byte)26, 0, 0);
            break;
         default:
            break;
      }
   }

   /**
    * Releases every unit createLevelUnits made and nulls the references so the next level starts
    * empty.
    */
   private static void releaseLevelUnits() {
      for (int i = 0; i < 30; ++i) {
         if (ambientUnits[i] != null) {
            ambientUnits[i].release(true);
            ambientUnits[i] = null;
         }
      }

      if (driftUnits != null) {
         for (int i = 0; i < 8; ++i) {
            driftUnits[i].release(true);
            driftUnits[i] = null;
         }

         driftUnits = null;
         driftX = null;
         driftY = null;
      }

      if (cursor != null) {
         cursor.release(true);
         cursor = null;
      }

      if (portrait != null) {
         portrait.release(true);
         portrait = null;
      }
   }

   /**
    * Even levels need images 7, 8 and 9, odd levels image 24.
    */
   private static void loadLevelImages() {
      if ((levelIndex & 1) == 0) {
         loadImage(9);
         loadImage(7);
         loadImage(8);
         return;
      }

      loadImage(24);
   }

   /**
    * Tears a level down in order: level references, per-level caches, sprite data, stage and
    * units. Sprite type 19 is kept because the rank icon drawn on the tally and high-score screens
    * uses it.
    */
   private static void leaveLevel(boolean showMenu) {
      if (stage != null) {
         Battle.clearLevelRefs();
      }

      releaseCaches();

      for (int i = 0; i < spriteCount; ++i) {
         if (i != 19) {
            Sprite.unloadLevel(i);
         }
      }

      images[12] = null;
      if (stage != null) {
         Battle.clearObjects();
         stage = null;
      }

      releaseLevelUnits();
      clearBinTable();
      sortKeys = null;
      sortIndex = null;
      // In a finished campaign (savedLevel -1) the total and stars are reset and menu 18 opens.
      // Outside campaigns level select opens. For an unfinished campaign the caller opens the
      // briefing instead.
      if (showMenu) {
         if (campaignMode) {
            if (savedLevel == -1) {
               setMenu((byte)18);
               screenState = 3;
               totalScore = 0;
               stars = 0;
            }
         } else {
            setMenu((byte)3);
            screenState = 3;
         }

         saveOrLoadRecord(true);
      }
   }

   /**
    * Frees the title backdrop images. loadMenuImages brings them back before any menu draws.
    */
   private static void unloadMenuImages() {
      images[2] = null;

      for (byte i = 32; i <= 35; ++i) {
         images[i] = null;
      }
   }

   private static void loadMenuImages() {
      loadImage(2);

      for (byte i = 32; i <= 35; ++i) {
         loadImage(i);
      }
   }

   /**
    * Stacks image 2 and images 32..35 downward from the top, each centered horizontally.
    */
   private static void drawTitleScreen(Graphics graphics) {
      graphics.drawImage(images[2], 240 - imageWidths[2] >> 1, 0, Graphics.TOP | Graphics.LEFT);
      int y = imageHeights[2];

      for (byte i = 32; i <= 35; ++i) {
         graphics.drawImage(images[i], 240 - imageWidths[i] >> 1, y, Graphics.TOP | Graphics.LEFT);
         y += imageHeights[i];
      }
   }

   /**
    * Per-frame dispatch on screenState. musicTicks advances every frame, which is the clock
    * prepareTrack uses.
    */
   private void paintFrame(Graphics graphics) {
      ++musicTicks;
      switch (screenState) {
         case 0:
         case 1: {
            int logo;
            // The logo index equals the screen state, so screen 0 shows image 0 and screen 1 shows
            // image 1. Entering screen 0 loads its image and restarts the timer.
            if ((logo = screenState) == 0 && images[0] == null) {
               logoStartTime = System.currentTimeMillis();
               loadImage(logo);
               bgColor = 16777215;
               pausedTime = 0L;
            }

            fillScreen(graphics, bgColor);
            drawImageClipped(graphics, (byte)logo, 0, 0, imageWidths[logo], imageHeights[logo], 240 - imageWidths[logo] >> 1, 320 - imageHeights[logo] >> 1, 0, false);
            // Startup loading runs one step per frame behind the logo.
            runLoadStep();
            // Each logo stays at least two seconds, not counting time the app was hidden.
            if (System.currentTimeMillis() - logoStartTime - pausedTime >= 2000L) {
               if (screenState == 0) {
                  try {
                     images[1] = Image.createImage("/logo.png");
                     imageWidths[1] = images[1].getWidth();
                     imageHeights[1] = images[1].getHeight();
                  } catch (Exception ignored) {
                  }

                  ++screenState;
               } else if (screenState == 1 && stepIndex > 11) {
                  loadImage(logo + 1);
                  if (logo + 1 == 2) {
                     loadMenuImages();
                  }

                  ++screenState;
                  bgColor = 9856150;
                  images[0] = null;
                  images[1] = null;
                  screenState = 3;
                  // With no save record the language menu comes first. Otherwise the sound menu
                  // opens with the saved choice preselected.
                  if (firstRun) {
                     setMenu((byte)0);
                  } else {
                     setMenu((byte)1);
                     selectedOption[1] = defaultSoundOption;
                  }
               }

               logoStartTime = System.currentTimeMillis();
               pausedTime = 0L;
               return;
            }
            break;
         }
         case 2:
            try {
               this.updateGame(graphics);
            } catch (Exception e) {
               e.printStackTrace();
            }

            return;
         case 3:
            drawMenu(graphics, currentMenu);
            return;
         // Level loader, one step per frame, with the progress bar over thirteen steps.
         case 4:
            switch (stepIndex) {
               case 0:
                  pauseThread(300);
                  stepTotal = 13;
                  fillScreen(graphics, 9856150);
                  drawTitleScreen(graphics);
                  break;
               case 1:
                  // The title backdrop is kept when the loader is drawing it behind the bar.
                  if (!showBackdrop) {
                     unloadMenuImages();
                  }

                  if (!reuseLevel) {
                     if (spriteData == null) {
                        loadBinTable();
                     }

                     // Frees whichever of images 3 and 29 the other half of the level range uses.
                     if (levelIndex >= 6) {
                        images[3] = null;
                     } else {
                        images[29] = null;
                     }
                  }

                  pauseThread(300);
                  break;
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
                  // Steps 2..8 map to createLevelUnits(0..6).
                  createLevelUnits(stepIndex - 2);
                  break;
               case 9:
                  if (!reuseLevel) {
                     stage = null;
                     stage = new Battle();
                     stage.loadLevel();
                  }

                  Battle.backBufferRendered = false;
                  break;
               case 10:
                  Battle.loadCollisionMasks();
                  break;
               case 11:
                  Battle.loadObjects();
                  if (!reuseLevel) {
                     // Counts group-1 objects so the sort buffers hold exactly that many.
                     this.sortCapacity = 0;
                     this.sortedCount = 0;
                     sortKeys = null;
                     sortIndex = null;

                     for (int i = 0; i < entityCount; ++i) {
                        if (Battle.objects[i] != null && Battle.objects[i].sprite.layer == 1) {
                           ++this.sortCapacity;
                        }
                     }

                     sortKeys = new int[this.sortCapacity];
                     sortIndex = new short[this.sortCapacity];
                  }

                  // Rebuilds image 11 only when the level crosses the boundary at 6. Levels 6 and
                  // up copy the block from offset 113 and lower levels copy nothing.
                  if (levelIndex >= 6 && tilesetVariant != 1 || levelIndex < 6 && tilesetVariant != 0) {
                     images[11] = null;
                     if (levelIndex >= 6) {
                        altPaletteOffset[11] = 113;
                     } else {
                        altPaletteOffset[11] = 0;
                     }

                     altPaletteColors[11] = 20;
                     tilesetVariant = (byte)(levelIndex < 6 ? 0 : 1);
                     loadImage(11);
                  }

                  // Resets weapons and flags. For a variant-0 selected unit the scroll jumps
                  // straight to the pan target instead of panning there.
                  resetLevel();
                  if (Battle.objects[selectedIndex].variant == 0) {
                     scrollX = targetX;
                     scrollY = targetY;
                  }
                  break;
               case 12:
                  if (!reuseLevel) {
                     Battle.loadPathData();
                  }
                  break;
               // Final step: mission counters are cleared and rebuilt with countUnit over every
               // object, messages and hints are cleared, level images are loaded, music is
               // stopped, gameplay starts and the level clock is started.
               case 13:
                  drawProgressBar(graphics);
                  reuseLevel = false;
                  stepIndex = 0;
                  score = 0;

                  for (int i = 0; i < scoreCounts.length; ++i) {
                     scoreCounts[i] = 0;
                  }

                  missionState = 0;
                  civilianCount = 0;
                  destroyedCount = 0;
                  targetCount = 0;
                  objectiveDestroyed = false;
                  aliveCount = 0;
                  guardCount = 0;
                  bossCount = 0;

                  for (int i = 0; i < Battle.objects.length; ++i) {
                     countUnit(Battle.objects[i]);
                  }

                  showMessage(null);
                  hintVisible = false;
                  hintMask = 0L;
                  clearKeys();
                  if (!reuseLevel) {
                     clearBinTable();
                  }

                  loadLevelImages();
                  queueStopSound();
                  screenState = 2;
                  levelActive = true;
                  startTime = System.currentTimeMillis();
                  return;
               default:
                  break;
            }

            drawProgressBar(graphics);
            return;
         // Teardown frame. An unfinished campaign continues to the briefing menu 17 unless menu 18
         // is already current.
         case 5:
            leaveLevel(true);
            stepIndex = 0;
            if (campaignMode && currentMenu != 18) {
               setMenu((byte)17);
               screenState = 3;
               return;
            }
            break;
         case 6:
            drawCurtains(graphics);
            break;
         default:
            break;
      }
   }

   /**
    * Draws one glyph by clipping to its cell and drawing the whole strip shifted left by the
    * glyph's offset, then returns the glyph width. The font value is the image slot: 4 small, 25
    * tiny, anything else the big strip in slot 5.
    */
   private static int drawChar(Graphics graphics, int ch, int x, int y, byte font) {
      if (ch >= 65 && ch <= 90) {
         ch += 32;
      }

      byte glyph = charIndexMap[ch];
      byte width;
      if (font == 4) {
         width = smallCharWidths[glyph];
         graphics.setClip(x, y, width, smallFontHeight);
         graphics.drawImage(images[4], x - smallCharOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
      } else if (font == 25) {
         // The tiny strip covers only the ten digits plus one more glyph, so every non-digit uses
         // glyph 10.
         if (glyph > 9) {
            glyph = 10;
         }

         width = tinyCharWidths[glyph];
         graphics.setClip(x, y, width, tinyFontHeight);
         graphics.drawImage(images[25], x - tinyCharOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
      } else {
         width = bigCharWidths[glyph];
         graphics.setClip(x, y, width, bigFontHeight);
         graphics.drawImage(images[5], x - bigCharOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
      }

      // Restores the play-area clip above the HUD bar.
      graphics.setClip(0, 0, 240, 278);
      return width;
   }

   /**
    * Sums glyph widths in the given font, with 3 pixels per space and nothing for control
    * characters. "ab 1" measures width(a) + width(b) + 3 + width(1).
    */
   private static int measureText(String text, byte font) {
      int width = 0;

      for (int i = 0; i < text.length(); ++i) {
         int ch;
         if ((ch = text.charAt(i)) >= 65 && ch <= 90) {
            ch += 32;
         }

         if (ch >= 32) {
            if (ch == 32) {
               width += 3;
            } else if (font == 4) {
               width += smallCharWidths[charIndexMap[ch]];
            } else if (font == 25) {
               // In the tiny font the glyph 36 character is measured with glyph 10's width.
               if (charIndexMap[ch] != 36) {
                  width += tinyCharWidths[charIndexMap[ch]];
               } else {
                  width += tinyCharWidths[10];
               }
            } else {
               width += bigCharWidths[charIndexMap[ch]];
            }
         }
      }

      return width;
   }

   // align: 1 centers, 8 right-aligns, 0x20 lifts the tiny font by its height
   public static int drawText(Graphics graphics, String text, int x, int y, byte font, int align, int areaWidth) {
      // Returns the aligned left edge, or 0 without drawing when the font image is missing.
      // Centering 100 pixels of text in 240 gives an offset of 70.
      int offset = 0;
      if (images[font] == null) {
         return 0;
      }

      int startX;
      if ((align & 1) != 0) {
         offset = areaWidth - measureText(text, font) >> 1;
         startX = x + offset;
      } else if ((align & 8) != 0) {
         offset = areaWidth - measureText(text, font);
         startX = x + offset;
      } else {
         startX = x;
      }

      if ((align & 0x20) != 0 && font == 25) {
         y -= tinyFontHeight;
      }

      for (int i = 0; i < text.length(); ++i) {
         char ch;
         if ((ch = text.charAt(i)) < ' ') {
            // A newline moves down one line of the small font (font 4) or the big height (other
            // fonts) and restarts at x. Other control characters are skipped.
            if (ch == '\n') {
               if (font == 4) {
                  y += smallFontHeight;
               } else {
                  y += bigFontHeight;
               }

               offset = 0;
            }
         } else if (ch == ' ') {
            offset += 3;
         } else {
            offset += drawChar(graphics, ch, x + offset, y, font);
         }
      }

      return startX;
   }

   /**
    * Keeps only the newest key: the mask is replaced, not merged.
    */
   public final void keyPressed(int keyCode) {
      heldKeys = keyToMask(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      heldKeys = keyToMask(keyCode);
   }

   /**
    * Clears a held key's bit. A release of a key that is not held is kept in releasedKeys. The
    * speed reset makes the next cursor move start at one pixel.
    */
   public final void keyReleased(int keyCode) {
      if ((heldKeys & keyToMask(keyCode)) != 0) {
         heldKeys &= ~keyToMask(keyCode);
      } else {
         releasedKeys |= keyToMask(keyCode);
      }

      cursorSpeed = 1;
   }

   /**
    * Numeric keys use the Canvas KEY_NUM codes ('0' is 48, '*' is 42), and negative codes are
    * device key codes. Each key gets its own bit, and unmapped keys give 0.
    */
   private static int keyToMask(int keyCode) {
      switch (keyCode) {
         case -7:
            return 64;
         case -6:
            return 32;
         case -5:
            return 1;
         case -4:
            return 16;
         case -3:
            return 8;
         case -2:
            return 4;
         case -1:
            return 2;
         case KEY_STAR:
            return 131072;
         case KEY_NUM0:
            return 128;
         case KEY_NUM2:
            return 512;
         case KEY_NUM4:
            return 2048;
         case KEY_NUM5:
            return 4096;
         case KEY_NUM6:
            return 8192;
         case KEY_NUM8:
            return 32768;
         default:
            return 0;
      }
   }

   public final void paint(Graphics graphics) {
      // Bits held now but not last frame. If prevKeys is 0x10 and heldKeys is 0x12, pressedKeys is
      // 0x02.
      pressedKeys = ~prevKeys & heldKeys;
      prevKeys = heldKeys;
      ++frameCount;
      this.paintFrame(graphics);
   }

   public final void resumeDisplay() {
      if (!paused) {
         Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      }
   }

   /**
    * Queues the player shutdown and stops the frame loop from repainting.
    */
   public static void suspendGame() {
      queueCloseSound();
      paused = true;
   }

   /**
    * On returning to view the players are closed and rebuilt (commands 3 then 2) and every screen
    * region is marked for redraw. Menu music that was playing when hidden is restarted, except
    * during levels and on menus 1 and 9.
    */
   public final void showNotify() {
      queueCloseSound();
      queueLoadSound();
      needsFullRedraw = true;
      redrawIcons = true;
      redrawHud = true;
      if (dirtyFlags != null) {
         dirtyFlags[2] = true;
         dirtyFlags[1] = true;
         dirtyFlags[0] = true;
      }

      paused = false;
      // pausedTime held the hide timestamp and now becomes the hidden duration, which the logo
      // timer subtracts.
      pausedTime = System.currentTimeMillis() - pausedTime;
      if (soundOn && !levelActive && currentMenu != 1 && screenState == 3 && currentMenu != 9 && resumeMusic && (currentTrack == 0 || currentTrack == 1 || currentTrack == 2)) {
         queueSound(currentTrack, true);
      }

      needsRedraw = true;
   }

   /**
    * The playing state is recorded before the close command is queued, because the close ends it.
    * Hiding during gameplay stops the clock and opens the pause menu.
    */
   public final void hideNotify() {
      resumeMusic = isMusicPlaying();
      queueCloseSound();
      paused = true;
      clearKeys();
      if (screenState >= 2) {
         this.pauseStopwatch();
      }

      if (screenState == 2) {
         setMenu((byte)8);
         screenState = 3;
      }

      pausedTime = System.currentTimeMillis();
      needsRedraw = true;
   }

   /**
    * Drops the per-level HUD flags and marker arrays. resetLevel allocates them again.
    */
   private static void releaseCaches() {
      dirtyFlags = null;
      Unit.blastTimers = null;
      Unit.blastX = null;
      Unit.blastY = null;
   }

   /**
    * Restores per-level defaults: 100 primary ammo, 25 secondary, 4 grenades and 4 medkits. Levels
    * 5 and 11 raise these to 150, 30 and 5.
    */
   static void resetLevel() {
      cooldown = -1;
      Unit.lastBarColor = 0;
      Unit.spinAngle = 0;
      Unit.grenadeTimer = -10;
      Unit.pulseDeltaW = -28;
      Unit.pulseDeltaH = -21;
      Unit.pulseW = 200;
      Unit.pulseH = 150;
      Unit.primaryAmmoMax = 100;
      Unit.primaryAmmo = 100;
      Unit.secondaryAmmoMax = 25;
      Unit.secondaryAmmo = 25;
      Unit.grenadeMax = 4;
      Unit.grenadeCount = 4;
      Unit.medkitCount = 4;

      for (int i = 0; i < 3; ++i) {
         Unit.hitByUnit[i] = false;
      }

      if (levelIndex == 5 || levelIndex == 11) {
         Unit.primaryAmmoMax += 50;
         Unit.primaryAmmo += 50;
         Unit.secondaryAmmoMax += 5;
         Unit.secondaryAmmo += 5;
         ++Unit.grenadeMax;
         ++Unit.grenadeCount;
      }

      lastCursorPose = 0;
      dirtyFlags = new boolean[3];
      dirtyFlags[2] = true;
      dirtyFlags[1] = true;
      dirtyFlags[0] = true;
      Unit.spinFlag = true;
      Unit.restartRequested = false;
      Unit.climbQueued = false;
      Unit.pickupQueued = false;
      Unit.healQueued = false;
      Unit.attackQueued = false;
      Unit.climbDone = false;
      Unit.attackActive = false;
      Unit.primaryFired = false;
      Unit.secondaryFired = false;
      if ((levelIndex & 1) == 1) {
         Unit.autoFire = false;
      } else {
         Unit.autoFire = true;
      }

      // Nine blast slots, each with a countdown timer that updateGame decrements, and a position.
      Unit.blastTimers = new byte[9];
      Unit.blastX = new short[9];
      Unit.blastY = new short[9];

      for (int i = 0; i < 9; ++i) {
         Unit.blastTimers[i] = 0;
         Unit.blastY[i] = 0;
         Unit.blastX[i] = 0;
      }

      cameraLocked = false;
      redrawIcons = true;
      redrawHud = true;
   }

   /**
    * Frame loop that busy-waits with yield until 40 ms have passed (about 25 frames per second),
    * then paints synchronously unless paused. On quitting it wakes the music thread so it can see
    * the flag, then destroys the MIDlet.
    */
   public final void run() {
      quitting = false;
      while (!quitting) {
         frameStart = System.currentTimeMillis();
         while (System.currentTimeMillis() - frameStart < 40L) {
            Thread.yield();
         }

         if (!paused) {
            this.repaint();
            this.serviceRepaints();
         }
      }

      synchronized (commandLock) {
         commandLock.notify();
      }

      CMIDlet.midlet.destroyApp(true);
   }

   /**
    * read may return fewer bytes than asked, so this repeats until the buffer is full.
    */
   private static void readFully(InputStream stream, byte[] buffer) throws IOException {
      for (int read = 0; read < buffer.length; read += stream.read(buffer, read, buffer.length - read)) {
      }
   }

   // resources start with a little-endian 32-bit length
   public static byte[] loadResource(String path) {
      // Returns null on any failure.
      byte[] data = null;

      try {
         // Class.getResourceAsStream on String.class resolves a path starting with "/" from the
         // root of the application archive.
         resourceStream = path.getClass().getResourceAsStream(path);
         // Assembles the four length bytes low byte first. Bytes 10 01 00 00 give 0x110 = 272.
         int length = (resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8)
               + ((resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8) << 16);
         data = new byte[length];
         readFully(resourceStream, data);
         resourceStream.close();
         resourceStream = null;
      } catch (Exception ignored) {
      }

      return data;
   }

   /**
    * Draws a width by height part of an image from (srcX, srcY) at (x, y). Nothing is drawn when
    * the part is fully off screen, or below the HUD line unless fullScreen is set.
    */
   public static void drawImageClipped(Graphics graphics, byte image, int srcX, int srcY, int width, int height, int x, int y, int mirrored, boolean fullScreen) {
      if (x + width >= 0 && y + height >= 0 && x < 240 && (y < 278 || fullScreen)) {
         if (mirrored != 0) {
            // A mirrored request takes the columns counted from the right edge. With image width
            // 64, srcX 0 and width 16 the source starts at 48.
            srcX = imageWidths[image] - srcX - width;
         }

         // clipRect narrows the current clip, so the part stays inside the caller's clip.
         // Afterwards the clip is reset to the play area during gameplay and to the full screen
         // otherwise.
         graphics.clipRect(x, y, width, height);
         graphics.drawImage(images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
         if (screenState == 2 && !fullScreen) {
            graphics.setClip(0, 0, 240, 278);
            return;
         }

         graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Wraps the text to 230 pixels for the 42-pixel HUD bar, or clears the message when text is
    * null. The gap spaces the lines evenly: two 10-pixel lines give (42 - 20) / 3 = 7.
    */
   private static void showMessage(String text) {
      lineCount = 0;
      if (text != null) {
         wrapText(text, 230);
         messageGap = (42 - lineCount * smallFontHeight) / (lineCount + 1);
         messageTimer = 10;
         // Shift binds looser than plus, so the phase count is (3 + extra lines) * 2. One line
         // gives six phases and two lines give eight.
         messageBlinks = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
         return;
      }

      messageTimer = 0;
      messageBlinks = 0;
   }

   /**
    * Marks the hint shown, then fills the shared line buffer with the hint, a blank line and text
    * 146, plus text 147 when skippable. This replaces any message lines.
    */
   private static void showHint(int textId, int hintBit, boolean skippable) {
      hintMask |= hintBit;
      lineCount = 0;
      hintSkippable = skippable;
      wrapText(getText(textId), 220);
      addTextLine("");
      wrapText(getText(146), 220);
      if (hintSkippable) {
         wrapText(getText(147), 220);
      }

      hintVisible = true;
      scrollIndex = 0;
   }

   private static void showHint(int textId, int hintBit) {
      showHint(textId, hintBit, false);
   }

   /**
    * Paints the 42-pixel bar under the play area. A message blinks there in phases first.
    * Otherwise only the parts whose flags are set are repainted, so the bar is not redrawn every
    * frame.
    */
   private static void drawHudBar(Graphics graphics) {
      if (messageBlinks > 0) {
         graphics.setClip(0, 278, 240, 42);
         graphics.setColor(2101248);
         graphics.fillRect(0, 278, 240, 42);
         // Text shows on even phases. Each visible phase lasts 11 frames and each hidden one 6,
         // because the timer runs down to -1.
         if ((messageBlinks & 1) == 0) {
            int y = 278 + messageGap;

            for (int i = 0; i < lineCount; ++i) {
               drawText(graphics, lines[i], 0, y, (byte)4, 1, 240);
               y += smallFontHeight + messageGap;
            }
         }

         --messageTimer;
         if (messageTimer < 0) {
            --messageBlinks;
            messageTimer = (messageBlinks & 1) == 0 ? 10 : 5;
         }

         // When the message ends, every HUD part is marked for repainting because the message
         // covered it.
         if (messageBlinks <= 0) {
            Unit.lastBarColor = 0;
            redrawIcons = true;
            redrawHud = true;
            dirtyFlags[2] = true;
            dirtyFlags[1] = true;
            dirtyFlags[0] = true;
         }
      } else {
         if (redrawHud) {
            graphics.setClip(0, 278, 240, 42);
            graphics.setColor(2101248);
            if (Battle.objects[selectedIndex] != null) {
               switch (Battle.objects[selectedIndex].variant) {
                  case 3:
                     Unit.drawHud(graphics);
                     Battle.objects[selectedIndex].updateLinkedEffect();
                     break;
                  default:
                     // A full repaint draws slots 2 down to 0. Otherwise only the previously
                     // selected slot and the current one are redrawn.
                     if (redrawIcons) {
                        for (byte slot = 2; slot >= 0; --slot) {
                           Unit.drawSlotPanel(graphics, slot);
                        }
                        break;
                     }

                     if (prevSelection != selectedIndex) {
                        Unit.drawSlotPanel(graphics, prevSelection);
                        prevSelection = selectedIndex;
                     }

                     Unit.drawSlotPanel(graphics, selectedIndex);
                     break;
               }
            }

            redrawIcons = false;
            redrawHud = false;
         }

         if (Battle.objects[selectedIndex] != null) {
            switch (Battle.objects[selectedIndex].variant) {
               case 3:
                  // A stunned variant-3 unit shows the alert frame, and the slot repaints are
                  // skipped that frame.
                  if (Battle.objects[selectedIndex].stunTimer > 0) {
                     drawAlertBorder(graphics);
                     return;
                  }
                  break;
               default:
                  for (byte slot = 0; slot < 3; ++slot) {
                     if (dirtyFlags[slot]) {
                        Unit.drawSlotHealth(graphics, slot);
                        dirtyFlags[slot] = false;
                     }
                  }

                  if (redrawBar) {
                     redrawBar = false;
                     Unit.drawSlotFrames(graphics);
                  }
                  break;
            }
         }
      }
   }

   /**
    * Draws a 4-pixel frame around the 240 by 278 play area.
    */
   public static void drawAlertBorder(Graphics graphics) {
      graphics.setColor(10489866);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 4);
      graphics.fillRect(0, 0, 4, 278);
      graphics.fillRect(0, 274, 240, 4);
      graphics.fillRect(236, 0, 4, 278);
   }

   // keeps the cursor within one screen of the selected unit
   private static void clampCursorToUnit() {
      // Cursor frame anchor and size from the first frame of its animation. Anchors are stored as
      // bytes and read unsigned.
      short offsetX = (short)(Sprite.frameOffsetX[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]] & 0xff);
      short offsetY = (short)(Sprite.frameOffsetY[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]] & 0xff);
      short width = Sprite.widthTable[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]];
      short height = Sprite.heightTable[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]];
      short unitLeft = (short)(Battle.objects[selectedIndex].sprite.x - (Sprite.frameOffsetX[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]] & 0xff));
      short unitTop = (short)(Battle.objects[selectedIndex].sprite.y - (Sprite.frameOffsetY[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]] & 0xff));
      short unitRight = (short)(unitLeft + Sprite.widthTable[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]]);
      short unitBottom = (short)(unitTop + Sprite.heightTable[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]]);
      // If the unit's right edge and the cursor frame no longer fit within 240 pixels, the cursor
      // is pulled back so they just fit. The opposite side and the vertical axis are checked the
      // same way, using the 278-pixel play height.
      if (unitRight - cursor.sprite.x + width - offsetX > 240) {
         cursor.sprite.x = unitRight + width - offsetX - 240;
      } else if (cursor.sprite.x - unitLeft + width - offsetX > 240) {
         cursor.sprite.x = unitLeft - width + offsetX + 240;
      }

      if (unitBottom - cursor.sprite.y + height - offsetY > 278) {
         cursor.sprite.y = unitBottom + height - offsetY - 320 + 42;
         return;
      }

      if (cursor.sprite.y - unitTop + height - offsetY > 278) {
         cursor.sprite.y = unitTop - height + offsetY + 320 - 42;
      }
   }

   /**
    * Sets the scroll for this frame in one of three ways: a lead view for variant 3, the
    * cursor-unit midpoint otherwise, or one step of a pan while cameraMoving. The result is
    * clamped to the map.
    */
   private static void updateCamera() {
      if (Battle.objects[selectedIndex] == null) {
         return;
      }

      int unitX = Battle.objects[selectedIndex].sprite.x;
      int unitY = Battle.objects[selectedIndex].sprite.y;
      int x;
      int y;
      if (Battle.objects[selectedIndex].variant == 3) {
         // Variant 3 looks 32 pixels ahead of its facing. The view is centered with x - 120 and y
         // - 139, half of 240 and of 278 rounded down.
         x = unitX + (dirOffsets8[Battle.objects[selectedIndex].direction][0] << 5);
         int lookY = unitY + (dirOffsets8[Battle.objects[selectedIndex].direction][1] << 5);
         x -= 120;
         if (x < 0) {
            x = 0;
         }

         if (x > Battle.maxScrollX) {
            x = Battle.maxScrollX;
         }

         if ((y = lookY - 139) <= 0) {
            y = 0;
         } else if (y >= Battle.maxScrollY) {
            y = Battle.maxScrollY;
         }
      } else if (!cameraMoving) {
         short cursorLeft = (short)(cursor.sprite.x - (Sprite.frameOffsetX[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]] & 0xff));
         short cursorTop = (short)(cursor.sprite.y - (Sprite.frameOffsetY[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]] & 0xff));
         short cursorRight = (short)(cursorLeft + Sprite.widthTable[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]]);
         short cursorBottom = (short)(cursorTop + Sprite.heightTable[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]]);
         short unitLeft = (short)(Battle.objects[selectedIndex].sprite.x - (Sprite.frameOffsetX[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]] & 0xff));
         short unitTop = (short)(Battle.objects[selectedIndex].sprite.y - (Sprite.frameOffsetY[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]] & 0xff));
         short unitRight = (short)(unitLeft + Sprite.widthTable[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]]);
         short unitBottom = (short)(unitTop + Sprite.heightTable[Battle.objects[selectedIndex].typeIndex][Sprite.frameSeq[Battle.objects[selectedIndex].typeIndex][Battle.objects[selectedIndex].sprite.animation][0]]);
         int cursorX = cursor.sprite.x;
         int cursorY = cursor.sprite.y;
         // Halfway point between cursor and unit. Cursor at 300 and unit at 100 gives 200, so the
         // scroll x is 80.
         x = cursorX > unitX ? cursorX - (cursorX - unitX >> 1) : unitX - (unitX - cursorX >> 1);
         int midY = cursorY > unitY ? cursorY - (cursorY - unitY >> 1) : unitY - (unitY - cursorY >> 1);
         x -= 120;
         y = midY - 139;
         // Every slot except 1 first pulls the cursor back within one screen of the unit.
         if (selectedIndex != 1) {
            clampCursorToUnit();
         }

         // For variant 1, when unit and cursor cannot share the screen, the view is pinned to the
         // cursor edge and cameraLocked is set. The lock changes input, hints and the overlay.
         if (Battle.objects[selectedIndex] != null && Battle.objects[selectedIndex].variant == 1) {
            cameraLocked = false;
            if (unitRight - cursorLeft > 240) {
               x = cursorLeft;
               cameraLocked = true;
            } else if (cursorRight - unitLeft > 240) {
               x = cursorRight - 240;
               cameraLocked = true;
            }

            if (unitBottom - cursorTop > 278) {
               y = cursorTop;
               cameraLocked = true;
            } else if (cursorBottom - unitTop > 278) {
               y = cursorBottom - 320 + 42;
               cameraLocked = true;
            }
         }

         if (x < 0) {
            x = 0;
         }

         if (x > Battle.maxScrollX) {
            x = Battle.maxScrollX;
         }

         if (y <= 0) {
            y = 0;
         } else if (y >= Battle.maxScrollY) {
            y = Battle.maxScrollY;
         }
      } else {
         // A pan ends once both axes are within 20 pixels. The next frame then uses the normal
         // midpoint view.
         int distanceY = Math.abs(scrollY - targetY);
         int distanceX = Math.abs(scrollX - targetX);
         if (distanceY < 20 && distanceX < 20) {
            cameraMoving = false;
            return;
         }

         // step along the line towards the target, at most 20 pixels per frame
         int steps = 20;
         x = scrollX;
         y = scrollY;
         // Line walk along the axis with the larger delta. The minor axis steps whenever the error
         // term is not negative.
         if (panDeltaX > panDeltaY) {
            for (; x != targetX && steps > 0; --steps) {
               if (lineError >= 0) {
                  y += stepY;
                  lineError -= panDeltaX;
               }

               x += stepX;
               lineError += panDeltaY;
            }
         } else {
            for (; y != targetY && steps > 0; --steps) {
               if (lineError >= 0) {
                  x += stepX;
                  lineError -= panDeltaY;
               }

               y += stepY;
               lineError += panDeltaX;
            }
         }
      }

      scrollX = x;
      scrollY = y;
   }

   /**
    * Raises cursor speed by cursorAcceleration while it is below the maximum, so holding a
    * direction speeds the cursor up.
    */
   private static void accelerate() {
      if (cursorSpeed < maxCursorSpeed) {
         cursorSpeed += cursorAcceleration;
      }
   }

   /**
    * Keeps the variant-3 aiming cursor, in screen coordinates, at least 48 pixels beyond the unit
    * on the side(s) set by its facing. When the cursor nears a map edge along that facing, the
    * unit re-aims and the cursor keeps moving. It returns false without clamping when
    * rejectOutside is set and the cursor is outside the bounds. Otherwise it clamps to min..max-1
    * and returns true.
    */
   public static boolean constrainCursor(boolean rejectOutside, int dx, int dy) {
      int unitScreenX = Battle.objects[selectedIndex].sprite.x - scrollX;
      int unitScreenY = Battle.objects[selectedIndex].sprite.y - scrollY;
      int minX = 0;
      int maxX = 240;
      int minY = 0;
      int maxY = 278;
      switch (Battle.objects[selectedIndex].direction) {
         case 0:
            minX = unitScreenX + 48;
            if (cursor.sprite.y < 120) {
               aimAtCursor();
               cursor.targetY += dy;
               if (cursor.targetY < 120 - scrollY) {
                  cursor.targetY = cursor.sprite.y - scrollY;
               }
            }
            break;
         case 1:
            minX = unitScreenX + 48;
            minY = unitScreenY + 48;
            aimAtCursor();
            break;
         case 2:
            minY = unitScreenY + 48;
            if (cursor.sprite.x > Battle.maxScrollX + 240 - 120) {
               aimAtCursor();
               cursor.targetX += dx;
               if (cursor.targetX > 120 + Battle.maxScrollX - scrollX) {
                  cursor.targetX = cursor.sprite.x - scrollX;
               }
            }
            break;
         case 3:
            maxX = unitScreenX - 48;
            minY = unitScreenY + 48;
            aimAtCursor();
            break;
         case 4:
            maxX = unitScreenX - 48;
            if (cursor.sprite.y > Battle.maxScrollY + 320 - 120) {
               aimAtCursor();
               cursor.targetY += dy;
               if (cursor.targetY > 200 + Battle.maxScrollY - scrollY) {
                  cursor.targetY = cursor.sprite.y - scrollY;
               }
            }
            break;
         case 5:
            maxX = unitScreenX - 48;
            maxY = unitScreenY - 48;
            aimAtCursor();
            break;
         case 6:
            maxY = unitScreenY - 48;
            if (cursor.sprite.x < 120) {
               aimAtCursor();
               cursor.targetX += dx;
               if (cursor.targetX < 120 - scrollX) {
                  cursor.targetX = cursor.sprite.x - scrollX;
               }
            }
            break;
         case 7:
            minX = unitScreenX + 48;
            maxY = unitScreenY - 48;
            aimAtCursor();
            break;
         default:
            break;
      }

      if (rejectOutside && (cursor.targetX < minX || cursor.targetY < minY || cursor.targetX > maxX || cursor.targetY > maxY)) {
         return false;
      }

      if (cursor.targetX < minX) {
         cursor.targetX = minX;
      }

      if (cursor.targetY < minY) {
         cursor.targetY = minY;
      }

      if (cursor.targetX >= maxX) {
         cursor.targetX = maxX - 1;
      }

      if (cursor.targetY >= maxY) {
         cursor.targetY = maxY - 1;
      }

      return true;
   }

   /**
    * Variant 3 moves its screen-space aiming cursor and undoes the step when it leaves the allowed
    * area. Other variants move the map cursor, which then chooses the action.
    */
   public static void moveCursor(int dx, int dy) {
      if (Battle.objects[selectedIndex].variant == 3) {
         cursor.targetX += dx;
         cursor.targetY += dy;
         if (!constrainCursor(true, dx, dy)) {
            cursor.targetX -= dx;
            cursor.targetY -= dy;
         }

         aimAtCursor();
         return;
      }

      cursorMoved = true;
      // Step size follows cursorSpeed: at speed 9 each axis moves (9 >> 2) + 1 = 3 pixels in the
      // key's direction.
      int moveX = dx > 0 ? (cursorSpeed >> 2) + 1 : (dx == 0 ? 0 : -(cursorSpeed >> 2) - 1);
      int moveY = dy > 0 ? (cursorSpeed >> 2) + 1 : (dy == 0 ? 0 : -(cursorSpeed >> 2) - 1);
      cursor.sprite.x += moveX;
      cursor.sprite.y += moveY;
      short offsetX = (short)(Sprite.frameOffsetX[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]] & 0xff);
      short offsetY = (short)(Sprite.frameOffsetY[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]] & 0xff);
      short width = Sprite.widthTable[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]];
      short height = Sprite.heightTable[cursor.typeIndex][Sprite.frameSeq[cursor.typeIndex][cursor.sprite.animation][0]];
      if (cursor.sprite.x < offsetX) {
         cursor.sprite.x = offsetX;
      }

      if (cursor.sprite.y < offsetY) {
         cursor.sprite.y = offsetY;
      }

      // maxScrollX + 240 is the map width. The cursor frame stays inside it, and vertically it
      // also stays above the 42-pixel HUD bar.
      if (cursor.sprite.x >= Battle.maxScrollX + 240 - width + offsetX) {
         cursor.sprite.x = Battle.maxScrollX + 240 - width + offsetX - 1;
      }

      if (cursor.sprite.y >= Battle.maxScrollY - 42 + 320 - height + offsetY) {
         cursor.sprite.y = Battle.maxScrollY - 42 + 320 - height + offsetY - 1;
      }

      if (selectedIndex != 1) {
         clampCursorToUnit();
      }

      // Unless the unit is in state 1, it turns to face the cursor and the cursor enters state 1.
      if (Battle.objects[selectedIndex].state != 1) {
         cursor.state = 1;
         Battle.objects[selectedIndex].direction = Unit.directionOf(cursor.sprite.x - Battle.objects[selectedIndex].sprite.x, cursor.sprite.y - Battle.objects[selectedIndex].sprite.y);
      }
   }

   // turns the selected unit towards the cursor
   public static void aimAtCursor() {
      // Aims from the center of the hit part of the unit's current frame. The direction is offset
      // by a table entry for the stored facing and wrapped by adding 8 when negative (-2 becomes
      // 6). The animation switches while keeping the frame number.
      byte type = (byte)Battle.objects[selectedIndex].typeIndex;
      short frame = Sprite.frameSeq[type][Battle.objects[selectedIndex].sprite.animation][1];
      int halfWidth = (Sprite.partWidth[type][Sprite.partIndex[type][frame][0]] & 0xff) >> 1;
      int halfHeight = (Sprite.partHeight[type][Sprite.partIndex[type][frame][0]] & 0xff) >> 1;
      int centerX = Battle.objects[selectedIndex].sprite.x + -(Sprite.frameOffsetX[type][frame] & 0xff) + (Sprite.partOffsetX[type][frame][0] & 0xff) + halfWidth;
      int centerY = Battle.objects[selectedIndex].sprite.y + -(Sprite.frameOffsetY[type][frame] & 0xff) + (Sprite.partOffsetY[type][frame][0] & 0xff) + halfHeight;
      int direction;
      if ((direction = Unit.aimDirOffset[Battle.objects[selectedIndex].savedDirection] + Unit.directionOf(cursor.sprite.x - centerX, cursor.sprite.y - centerY)) < 0) {
         direction += 8;
      }

      Battle.objects[selectedIndex].sprite.setAnimation(Unit.dirFrameOffset[Battle.objects[selectedIndex].savedDirection] + direction, Battle.objects[selectedIndex].sprite.step);
   }

   /**
    * Cycles 0, 1, 2, 0 and skips empty slots, so at least one of slots 0..2 must hold a unit. The
    * HUD and bar are flagged for redraw, and a pending pickup is dropped.
    */
   public static void selectNextUnit() {
      prevSelection = selectedIndex;

      do {
         if (selectedIndex == 2) {
            selectedIndex = 0;
         } else {
            ++selectedIndex;
         }
      } while (Battle.objects[selectedIndex] == null);

      redrawHud = true;
      redrawBar = true;
      Unit.pickupQueued = false;
   }

   /**
    * Places the cursor 16 pixels ahead of the newly selected unit (unless variant 3), flips kind-2
    * variant-3 objects depending on whether variant 2 is selected, resets the cursor pose and
    * starts a pan toward the cursor.
    */
   public static void focusSelectedUnit() {
      if (Battle.objects[selectedIndex].variant != 3) {
         cursor.setPosition(Battle.objects[selectedIndex].sprite.x + (dirOffsets8[Battle.objects[selectedIndex].direction][0] << 4), Battle.objects[selectedIndex].sprite.y + (dirOffsets8[Battle.objects[selectedIndex].direction][1] << 4));
      }

      if (Battle.objects[selectedIndex].variant == 2) {
         for (int i = 0; i < entityCount; ++i) {
            if (Battle.objects[i] != null && Battle.objects[i].kind == 2 && Battle.objects[i].variant == 3) {
               Battle.objects[i].sprite.hidden = false;
            }
         }
      } else {
         for (int i = 0; i < entityCount; ++i) {
            if (Battle.objects[i] != null && Battle.objects[i].kind == 2 && Battle.objects[i].variant == 3) {
               Battle.objects[i].sprite.hidden = true;
            }
         }
      }

      if (Battle.objects[selectedIndex].variant != 3) {
         cursor.sprite.setAnimation(0, 0);
      } else {
         cursor.sprite.setAnimation(4, 0);
      }

      setCameraTarget(cursor.sprite.x, cursor.sprite.y);
   }

   /**
    * Processes queued actions and then one key per frame for the cursor. Queued actions (pickup,
    * heal, attack, climb) were ordered earlier and run once the unit reaches state 0 after
    * walking.
    */
   private void handleUserInput() {
      // Heal pose: among injured squad members under the pointer, the one lowest on screen
      // (largest Y, drawn in front) becomes the selected unit's target.
      if (cursor.sprite.animation == 7) {
         boolean found = false;

         for (int i = 0; i < 3; ++i) {
            if (Battle.objects[i] != null && Battle.objects[i].health < Battle.objects[i].maxHealth && Battle.objects[i].isPointerOver()) {
               if (!found) {
                  found = true;
                  Battle.objects[selectedIndex].bestTarget = i;
               } else if (Battle.objects[i].sprite.y > Battle.objects[Battle.objects[selectedIndex].bestTarget].sprite.y) {
                  Battle.objects[selectedIndex].bestTarget = i;
               }
            }
         }

         redrawBar = true;
      } else if (squadSize == 3 && !Unit.healQueued && Battle.objects[2] != null && Battle.objects[2].bestTarget >= 0) {
         Battle.objects[2].bestTarget = -1;
         redrawBar = true;
      }

      // While the camera is locked, a held confirm key does nothing.
      if (cameraLocked && (heldKeys & 0x1001) != 0) {
         return;
      }

      if (cursor.sprite.animation != 6 && Unit.climbTimer > 0) {
         Unit.climbTimer = -1;
         Unit.climbQueued = false;
      }

      // A confirm press with the cursor no longer showing a queued action's pose cancels that
      // action.
      if ((heldKeys & 0x1001) != 0) {
         if (Unit.pickupQueued && cursor.sprite.animation != 8) {
            Unit.pickupQueued = false;
         }

         if (Unit.healQueued && cursor.sprite.animation != 7) {
            Unit.healQueued = false;
         }

         if (Unit.attackQueued && cursor.sprite.animation != 2) {
            Unit.attackQueued = false;
         }
      }

      if (Unit.pickupQueued && Battle.objects[selectedIndex].state == 0) {
         Unit.pickupQueued = false;
         // The pickup finishes: the target steps back one animation and stops animating.
         if (Battle.objects[selectedIndex].health > 0 && Battle.objects[Unit.focusedSlot] != null && Battle.objects[Unit.focusedSlot].sprite.looping) {
            Battle.objects[Unit.focusedSlot].sprite.setAnimation(Battle.objects[Unit.focusedSlot].sprite.animation - 1, 0);
            Battle.objects[Unit.focusedSlot].sprite.looping = false;
         }
      }

      if (Unit.healQueued && Battle.objects[2].state == 0) {
         Unit.healReady = true;
         Unit.healQueued = false;
      }

      if (Unit.attackQueued && Battle.objects[selectedIndex].state == 0) {
         if (Battle.objects[Unit.attackTarget] != null) {
            Unit.attackActive = true;
            // Attack animation 68 plus the direction to the target, offset by 8 for variant 1 and
            // 16 for variant 2. A 20-frame cooldown blocks the next attack order.
            Battle.objects[selectedIndex].sprite.setAnimation(68 + Unit.directionOf(Battle.objects[Unit.attackTarget].sprite.x - Battle.objects[selectedIndex].sprite.x, Battle.objects[Unit.attackTarget].sprite.y - Battle.objects[selectedIndex].sprite.y), 0);
            if (Battle.objects[selectedIndex].variant == 1) {
               Battle.objects[selectedIndex].sprite.animation += 8;
            } else if (Battle.objects[selectedIndex].variant == 2) {
               Battle.objects[selectedIndex].sprite.animation += 16;
            }

            Battle.objects[selectedIndex].sprite.looping = false;
            Unit.attackCooldown = 20;
         }

         Unit.attackQueued = false;
      }

      // The climb starts with a 32-frame timer. Side 1, 2, 3 or 0 follows the sign of the offset
      // stored when the climb was ordered.
      if (Unit.climbQueued && Unit.climbTimer < 0 && Battle.objects[selectedIndex].state == 0) {
         Unit.climbTimer = 32;
         int side = 0;
         if (this.climbOffsetX > 0) {
            side = 1;
         } else if (this.climbOffsetY > 0) {
            side = 2;
         } else if (this.climbOffsetX < 0) {
            side = 3;
         }

         if (Battle.objects[selectedIndex].sprite.animation != 64 + side) {
            Battle.objects[selectedIndex].sprite.setAnimation(64 + side, 0);
         }
      }

      if (Battle.objects[selectedIndex] != null && Battle.objects[selectedIndex].variant != 3) {
         cursor.state = 0;
         // Cursor input waits until a pan finishes.
         if (cameraMoving) {
            return;
         }

         lastCursorPose = cursor.sprite.animation;
         // After a key release (speed 1) following movement, the path to the resting cursor is
         // recomputed. While the cursor moves, the previous result is reused.
         if (cursorSpeed == 1 && cursorMoved) {
            this.updateCursorPose(false);
         } else {
            this.updateCursorPose(true);
         }

         // The cooldown after a firing pose swallows a held confirm so it does not turn into a
         // walk order. Any other key ends the cooldown.
         if (cooldown >= 0) {
            --cooldown;
            if ((heldKeys & 0x1001) != 0) {
               clearKeys();
            } else if (heldKeys != 0) {
               cooldown = -1;
            }
         }

         if ((lastCursorPose == 3 || lastCursorPose == 4) && cursor.sprite.animation == 0) {
            cooldown = 15;
         }

         if (lastCursorPose != cursor.sprite.animation) {
            redrawHud = true;
            if (cursorSpeed <= 1 && (lastCursorPose == 4 || lastCursorPose == 3 || lastCursorPose == 5 || lastCursorPose == 2 || lastCursorPose == 6) && cursor.sprite.animation == 0) {
               clearKeys();
            }
         }

         cursorMoved = false;
         // Only one key is handled per frame, in the priority +x, -x, -y, +y, confirm, then key 0.
         // Breaking out of the label skips the heal check below.
         handled: {
            if ((heldKeys & 0x2010) != 0) {
               accelerate();
               moveCursor(1, 0);
            } else if ((heldKeys & 0x808) != 0) {
               accelerate();
               moveCursor(-1, 0);
            } else if ((heldKeys & 0x202) != 0) {
               accelerate();
               moveCursor(0, -1);
            } else if ((heldKeys & 0x8004) != 0) {
               accelerate();
               moveCursor(0, 1);
            } else if ((heldKeys & 0x1001) != 0) {
               redrawHud = true;
               switch (cursor.sprite.animation) {
                  case 0:
                     // Walks to a point 2 pixels behind the cursor along the unit's facing.
                     // Repeating the last destination is ignored, and a failed path start leaves
                     // lastOrderX and lastOrderY unchanged.
                     if (lastOrderX == cursor.sprite.x && lastOrderY == cursor.sprite.y || !Battle.objects[selectedIndex].startPathTo(cursor.sprite.x - (dirOffsets8[Battle.objects[selectedIndex].direction][0] << 1), cursor.sprite.y - (dirOffsets8[Battle.objects[selectedIndex].direction][1] << 1))) {
                        break handled;
                     }

                     lastOrderX = cursor.sprite.x;
                     lastOrderY = cursor.sprite.y;
                     break handled;
                  case 2:
                     if (Unit.attackCooldown < 1 && Unit.attackTarget >= 0 && Battle.objects[Unit.attackTarget] != null && Battle.objects[selectedIndex] != null && Battle.objects[selectedIndex].startPathTo(cursor.getCenter(true), cursor.getCenter(false))) {
                        Unit.attackQueued = true;
                     }
                     break handled;
                  case 3:
                     // Primary fire: 4 frames between shots, one ammo each, queues sound command
                     // 5. A walking unit forgets its destination so the same spot can be ordered
                     // again.
                     if (Battle.objects[selectedIndex].timer == 0 && Unit.primaryAmmo > 0) {
                        Battle.objects[selectedIndex].direction = Unit.directionOf(cursor.sprite.x - Battle.objects[selectedIndex].sprite.x, cursor.sprite.y - Battle.objects[selectedIndex].sprite.y);
                        if (Battle.objects[selectedIndex].state == 1) {
                           lastOrderX = 0;
                           lastOrderY = 0;
                        }

                        Battle.objects[selectedIndex].setState((byte)2);
                        --Unit.primaryAmmo;
                        Unit.primaryFired = true;
                        queueSound(5, true);
                        Battle.objects[selectedIndex].timer = 4;
                        setLastAction(selectedIndex, 0, 0, 0);
                     }
                     break;
                  case 4:
                     if (Battle.objects[selectedIndex].timer == 0 && Unit.secondaryAmmo > 0) {
                        Battle.objects[selectedIndex].direction = Unit.directionOf(cursor.sprite.x - Battle.objects[selectedIndex].sprite.x, cursor.sprite.y - Battle.objects[selectedIndex].sprite.y);
                        if (Battle.objects[selectedIndex].state == 1) {
                           lastOrderX = 0;
                           lastOrderY = 0;
                        }

                        Battle.objects[selectedIndex].setState((byte)2);
                        --Unit.secondaryAmmo;
                        Unit.secondaryFired = true;
                        queueSound(5, true);
                        // Secondary fire waits 20 frames between shots.
                        Battle.objects[selectedIndex].timer = 20;
                        setLastAction(selectedIndex, 0, 0, 0);
                     }
                     break handled;
                  case 5:
                     // A grenade timer of -10 means none is in flight. A throw stops the unit,
                     // stores the cursor as target and starts an 80-frame timer.
                     if (Unit.grenadeTimer == -10 && Unit.grenadeCount > 0) {
                        --Unit.grenadeCount;
                        Battle.objects[selectedIndex].direction = Unit.directionOf(cursor.sprite.x - Battle.objects[selectedIndex].sprite.x, cursor.sprite.y - Battle.objects[selectedIndex].sprite.y);
                        Unit.grenadeTimer = 80;
                        Battle.objects[selectedIndex].setState((byte)0);
                        Unit.grenadeX = cursor.sprite.x;
                        Unit.grenadeY = cursor.sprite.y;
                        setLastAction(selectedIndex, 0, 0, 0);
                     }
                     break handled;
                  case 6:
                     if (Unit.climbTimer < 0) {
                        this.climbOffsetX = cursor.sprite.x - Battle.objects[selectedIndex].sprite.x;
                        this.climbOffsetY = cursor.sprite.y - Battle.objects[selectedIndex].sprite.y;
                        // The climb offset snaps to the dominant axis: 14 pixels sideways or 7
                        // vertically, toward the unit. The unit paths to the cursor center minus
                        // that offset.
                        if (Math.abs(this.climbOffsetX) > Math.abs(this.climbOffsetY)) {
                           this.climbOffsetY = 0;
                           if (this.climbOffsetX > 0) {
                              this.climbOffsetX = 14;
                           } else {
                              this.climbOffsetX = -14;
                           }
                        } else {
                           this.climbOffsetX = 0;
                           if (this.climbOffsetY > 0) {
                              this.climbOffsetY = 7;
                           } else {
                              this.climbOffsetY = -7;
                           }
                        }

                        if (Battle.objects[selectedIndex].startPathTo(cursor.getCenter(true) - this.climbOffsetX, cursor.getCenter(false) - this.climbOffsetY)) {
                           Unit.climbQueued = true;
                        }
                     }
                     break handled;
                  case 7:
                     break;
                  case 8:
                     // Pickup walks to a point offset 2 pixels from the cursor center by the
                     // facing. A successful path queues the pickup with no target index set yet.
                     if (lastOrderX == cursor.sprite.x && lastOrderY == cursor.sprite.y || !Battle.objects[selectedIndex].startPathTo(cursor.getCenter(true) - (dirOffsets8[Battle.objects[selectedIndex].direction][0] << 1), cursor.getCenter(false) + (dirOffsets8[Battle.objects[selectedIndex].direction][1] << 1))) {
                        break handled;
                     }

                     Unit.pickupQueued = true;
                     Unit.focusedSlot = -1;
                     break handled;
                  default:
                     break handled;
               }

               // Only poses 3 and 7 reach this heal check. Their plain break leaves the switch but
               // stays in the labeled block. A heal is queued when the unit is free, has medkits,
               // and either is under the pointer itself or can path to it.
               if (Battle.objects[selectedIndex] != null && Battle.objects[selectedIndex].timer == 0 && Unit.medkitCount > 0 && (Battle.objects[selectedIndex].isPointerOver() || Battle.objects[selectedIndex].startPathTo(cursor.getCenter(true), cursor.getCenter(false)))) {
                  Unit.healQueued = true;
               }

               clearKeys();
            } else if ((heldKeys & 0x80) != 0) {
               // Key 0 switches units unless a locked variant-1 view must keep its unit, then
               // refocuses on whichever unit is selected.
               heldKeys = 0;
               if (Battle.objects[selectedIndex].variant != 1 || !cameraLocked) {
                  selectNextUnit();
               }

               focusSelectedUnit();
            }
         }

         cursor.sprite.update();
      }
   }

   /**
    * Records unit, type and position. An x of 0 or less means the unit's current position is used
    * instead.
    */
   private static void setLastAction(int unit, int type, int x, int y) {
      lastAction[0] = unit;
      lastAction[1] = type;
      if (x > 0) {
         lastAction[2] = x;
         lastAction[3] = y;
         return;
      }

      lastAction[2] = Battle.objects[unit].sprite.x;
      lastAction[3] = Battle.objects[unit].sprite.y;
   }

   // prepares a line walk from the current scroll position to the given point
   private static void setCameraTarget(int x, int y) {
      // Turns a map point into the scroll that centers it, clamped to the map, exactly as
      // updateCamera does.
      x -= 120;
      if (x < 0) {
         x = 0;
      }

      if (x > Battle.maxScrollX) {
         x = Battle.maxScrollX;
      }

      int top;
      if ((top = y - 139) <= 0) {
         top = 0;
      } else if (top >= Battle.maxScrollY) {
         top = Battle.maxScrollY;
      }

      targetX = x;
      targetY = top;
      panDeltaY = targetY - scrollY;
      panDeltaX = targetX - scrollX;
      if (panDeltaY < 0) {
         panDeltaY = -panDeltaY;
         stepY = -1;
      } else {
         stepY = 1;
      }

      if (panDeltaX < 0) {
         panDeltaX = -panDeltaX;
         stepX = -1;
      } else {
         stepX = 1;
      }

      // Already there: no pan.
      if (panDeltaX == 0 && panDeltaY == 0) {
         cameraMoving = false;
         return;
      }

      // Doubled deltas keep the error term whole. For a pan of 100 by 40 the deltas become 200 and
      // 80 and the error starts at 80 - 100 = -20.
      panDeltaY <<= 1;
      panDeltaX <<= 1;
      if (panDeltaX > panDeltaY) {
         lineError = panDeltaY - (panDeltaX >> 1);
      } else {
         lineError = panDeltaX - (panDeltaY >> 1);
      }

      cameraMoving = true;
   }

   /**
    * Little-endian readers. Bytes are masked to 0..255 before combining.
    */
   public static short readUnsignedByte(byte[] data, int offset) {
      return (short)(data[offset] & 0xff);
   }

   public static short readUnsignedShort(byte[] data, int offset) {
      return (short)((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
   }

   private static int readInt(byte[] data, int offset) {
      return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
   }

   /**
    * /m holds a 16-bit count, then that many 32-bit offsets measured from the end of the table.
    * Track i spans offsets i to i+1, so n offsets give n - 1 tracks. Each track becomes a realized
    * MIDI Player whose source stream is closed right after realizing.
    */
   public static void loadMusic() {
      byte[] data = loadResource("/m");
      int offset = 0;
      short count = readUnsignedShort(data, 0);
      offset += 2;
      musicOffsets = new int[count];

      for (int i = 0; i < count; ++i) {
         musicOffsets[i] = readInt(data, offset);
         offset += 4;
      }

      trackCount = count - 1;
      musicStreams = new ByteArrayInputStream[trackCount];
      musicLoaded = true;
      musicPlayers = new Player[trackCount];

      for (int i = 0; i < trackCount; ++i) {
         try {
            byte[] track = new byte[musicOffsets[i + 1] - musicOffsets[i]];
            System.arraycopy(data, musicOffsets[i] + offset, track, 0, track.length);
            musicStreams[i] = new ByteArrayInputStream(track);
            musicPlayers[i] = Manager.createPlayer(musicStreams[i], "audio/midi");
            musicPlayers[i].realize();
            musicStreams[i].close();
            musicStreams[i] = null;
            System.gc();
         } catch (Exception e) {
            // A failing track clears musicLoaded, but the remaining tracks are still built.
            musicLoaded = false;
         }
      }

      musicOffsets = null;
   }

   /**
    * Starts a track when sound is on and the index is valid. Without restart, a request for the
    * track already in Player state 400 (STARTED) does nothing.
    */
   public static void playTrack(int track, boolean restart) {
      if (soundOn && track >= 0 && track < trackCount) {
         if (!restart && currentTrack == track && currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            return;
         }

         prepareTrack(track);

         try {
            currentPlayer.start();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Makes a track's player current and prefetched. Within two frames of the previous switch the
    * request is ignored. Switching tracks stops the old one first.
    */
   public static void prepareTrack(int track) {
      try {
         if (currentPlayer != null) {
            if (musicTicks <= 2) {
               return;
            }

            if (currentTrack != track) {
               stopMusic();
            }
         }

         currentPlayer = musicPlayers[track];
         // A prefetched or started player is already prepared. Otherwise it is
         // prefetched; if that throws, no player is current.
         if (currentPlayer.getState() != Player.PREFETCHED && currentPlayer.getState() != Player.STARTED) {
            currentPlayer.prefetch();
         }

         currentTrack = track;
         musicTicks = 0;
      } catch (Exception e) {
         currentPlayer = null;
      }
   }

   /**
    * Closes and drops every player. The queue must run loadMusic again before any track can play.
    */
   public static void closeMusic() {
      if (trackCount > 0 && musicPlayers != null) {
         for (int i = 0; i < trackCount; ++i) {
            try {
               musicPlayers[i].close();
            } catch (Exception ignored) {
            }

            musicPlayers[i] = null;
         }

         musicPlayers = null;
         currentPlayer = null;
         System.gc();
      }
   }

   /**
    * A started player is stopped and deallocated, and a prefetched one only deallocated, releasing
    * its audio resources.
    */
   public static void stopMusic() {
      if (currentPlayer != null) {
         try {
            if (currentPlayer.getState() == Player.STARTED) {
               currentPlayer.stop();
               currentPlayer.deallocate();
            } else if (currentPlayer.getState() == Player.PREFETCHED) {
               currentPlayer.deallocate();
            }
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Saves or loads the single settings record. Layout: sound, tutorial, language, saved level,
    * max level, stars, then a length-prefixed name, a length-prefixed total score string, the
    * record count, and per entry a length-prefixed name, a length-prefixed score string and a star
    * byte.
    */
   private static void saveOrLoadRecord(boolean save) {
      RecordStore store = null;

      try {
         RecordEnumeration records = (store = RecordStore.openRecordStore("BHD", true)).enumerateRecords(null, null, false);
         if (save) {
            int recordsSize = 0;

            for (byte i = 0; i < recordCount; ++i) {
               recordsSize = recordsSize + names[i].length() + scoreTexts[i].length();
               ++recordsSize;
               recordsSize += 2;
            }

            String total = new StringBuffer().append("").append(totalScore).toString();
            // Size: 7 header bytes, name, total with its length byte, count byte, and per entry
            // name + score + 3. Name "ABCD" and total "250" with no entries need 16 bytes.
            byte[] data = new byte[7 + playerName.length() + 1 + total.length() + 1 + recordsSize];
            data[0] = soundOn ? (byte)1 : (byte)0;
            data[1] = tutorialEnabled ? (byte)1 : (byte)0;
            data[2] = language;
            data[3] = savedLevel;
            data[4] = maxLevel;
            data[5] = stars;
            data[6] = (byte)playerName.length();
            System.arraycopy(playerName.getBytes(), 0, data, 7, data[6]);
            int pos = 7 + data[6];
            data[pos] = (byte)total.length();
            ++pos;
            System.arraycopy(total.getBytes(), 0, data, pos, data[pos - 1]);
            int next = pos + data[pos - 1];
            data[next++] = recordCount;

            for (byte i = 0; i < recordCount; ++i) {
               data[next] = (byte)names[i].length();
               ++next;
               System.arraycopy(names[i].getBytes(), 0, data, next, data[next - 1]);
               int scorePos = next + data[next - 1];
               data[scorePos] = (byte)scoreTexts[i].length();
               ++scorePos;
               System.arraycopy(scoreTexts[i].getBytes(), 0, data, scorePos, data[scorePos - 1]);
               next = scorePos + data[scorePos - 1];
               data[next++] = recordStars[i];
            }

            // Overwrites the first existing record, otherwise adds one, so the store holds one
            // record.
            if (records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } else if (records.hasNextElement()) {
            byte[] record = store.getRecord(records.nextRecordId());
            soundOn = record[0] != 0;
            tutorialEnabled = record[1] != 0;
            defaultSoundOption = (byte)(soundOn ? 0 : 1);
            language = record[2];
            // The saved level also becomes the current level.
            savedLevel = levelIndex = record[3];
            maxLevel = record[4];
            stars = record[5];
            playerName = new String(record, 7, record[6]);
            // 6 + (nameLength + 1) is the index of the total's length byte.
            int pos = 6 + (record[6] + 1);
            totalScore = Short.parseShort(new String(record, pos + 1, record[pos]));
            int next = pos + (record[pos] + 1);
            recordCount = record[next++];
            int index = 0;

            // Entries are read until the data ends, not by the stored count.
            while (next < record.length) {
               names[index] = new String(record, next + 1, record[next]);
               int scorePos = next + (record[next] + 1);
               scoreTexts[index] = new String(record, scorePos + 1, record[scorePos]);
               next = scorePos + (record[scorePos] + 1);
               recordStars[index] = record[next++];
               ++index;
            }
         } else {
            // No record means first launch, which opens the language menu.
            firstRun = true;
         }

         records.destroy();
      } catch (Exception ignored) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ignored) {
      }
   }

   // texts.bin holds 152 length-prefixed strings per language
   private static void loadTexts(boolean withLanguageNames) {
      // A 16-bit string count comes first, then each string as a 16-bit length and its bytes.
      // Every language has 152 strings, so count / 152 gives the number of languages. Only the
      // selected language is kept in full.
      int pos = 0;

      try {
         byte[] data;
         short total = readUnsignedShort(data = loadResource("/texts.bin"), 0);
         pos += 2;
         languageCount = (byte)(total / 152);
         textTable = new byte[152][];
         int first = 0;
         int last = 152;
         if (withLanguageNames) {
            languageTexts = new byte[languageCount][4][];
         }

         for (int lang = 0; lang < languageCount; ++lang) {
            int index = 0;

            for (int i = first; i < last; ++i) {
               short length = readUnsignedShort(data, pos);
               pos += 2;
               if (lang == language) {
                  textTable[index] = new byte[length];
                  System.arraycopy(data, pos, textTable[index], 0, length);
               }

               if (withLanguageNames) {
                  // Texts 0, 2, 3 and 63 of every language go to languageTexts slots 2, 0, 1 and
                  // 3, as the language menu expects.
                  switch (index) {
                     case 0:
                        languageTexts[lang][2] = new byte[length];
                        System.arraycopy(data, pos, languageTexts[lang][2], 0, length);
                        break;
                     case 2:
                        languageTexts[lang][0] = new byte[length];
                        System.arraycopy(data, pos, languageTexts[lang][0], 0, length);
                        break;
                     case 3:
                        languageTexts[lang][1] = new byte[length];
                        System.arraycopy(data, pos, languageTexts[lang][1], 0, length);
                        break;
                     case 63:
                        languageTexts[lang][3] = new byte[length];
                        System.arraycopy(data, pos, languageTexts[lang][3], 0, length);
                        break;
                     default:
                        break;
                  }
               }

               ++index;
               pos += length;
            }

            first += 152;
            last += 152;
         }
      } catch (Exception ignored) {
      }
   }

   private static String getText(int id) {
      return decodeText(textTable[id]);
   }

   /**
    * One byte becomes one character 0..255, which is why charIndexMap is indexed by byte values.
    */
   private static String decodeText(byte[] data) {
      char[] chars = new char[data.length];

      for (int i = 0; i < data.length; ++i) {
         chars[i] = (char)readUnsignedByte(data, i);
      }

      return String.valueOf(chars);
   }

   /**
    * During play, adds the current stretch to the level time; on other screens (such as the pause
    * menu, where it is already added) the clock is stopped. Loads the title backdrop for the pause
    * menu. Resuming sets startTime again.
    */
   private void pauseStopwatch() {
      if (screenState == 2) {
         elapsedMillis += System.currentTimeMillis() - startTime;
      }

      loadMenuImages();
      showBackdrop = true;
   }

   /**
    * /a.bin starts with a 16-bit count and 32-bit offsets. The data stays in memory until
    * clearBinTable.
    */
   private static void loadBinTable() {
      spriteData = loadResource("/a.bin");
      int offset = 0;
      spriteCount = readUnsignedShort(spriteData, 0);
      offset += 2;
      spriteOffsets = new int[spriteCount];

      for (int i = 0; i < spriteCount; ++i) {
         spriteOffsets[i] = readInt(spriteData, offset);
         offset += 4;
      }
   }

   private static void clearBinTable() {
      spriteData = null;
      spriteOffsets = null;
   }

   /**
    * The rank sprite must be built while the bin table is loaded. The table is freed right after.
    */
   private static void loadRankSprite() {
      loadBinTable();
      rankSprite = new Unit(9, 0, 19, 7, (byte)37, 30, 30);
      clearBinTable();
   }

   /**
    * /menu.bin holds a menu count, then per menu: type, title id, two soft-key ids, back target,
    * initial selection, item count, and per item text id, flag, target and action.
    */
   private static void loadMenuData() {
      byte[] data = loadResource("/menu.bin");
      int pos = 0;
      ++pos;
      byte count;
      menuType = new byte[count = data[0]];
      menuTitleIds = new short[count];
      backMenu = new byte[count];
      softKeyIds = new short[count][2];
      selectedOption = new byte[count];
      itemFlags = new byte[count][];
      itemTextIds = new short[count][];
      itemActions = new byte[count][];
      itemTargets = new byte[count][];

      for (byte menu = 0; menu < count; ++menu) {
         menuType[menu] = data[pos++];
         menuTitleIds[menu] = readUnsignedShort(data, pos);
         pos += 2;
         softKeyIds[menu][0] = readUnsignedShort(data, pos);
         pos += 2;
         softKeyIds[menu][1] = readUnsignedShort(data, pos);
         pos += 2;
         backMenu[menu] = data[pos++];
         selectedOption[menu] = data[pos++];
         byte items = data[pos++];
         itemFlags[menu] = new byte[items];
         itemTextIds[menu] = new short[items];
         itemActions[menu] = new byte[items];
         itemTargets[menu] = new byte[items];

         for (byte item = 0; item < items; ++item) {
            itemTextIds[menu][item] = readUnsignedShort(data, pos);
            pos += 2;
            itemFlags[menu][item] = data[pos++];
            itemTargets[menu][item] = data[pos++];
            itemActions[menu][item] = data[pos++];
         }
      }

      // the language menu gets one entry per language
      itemTextIds[0] = new short[languageCount];
      // Every language item uses flag 1, target menu 1 and action 2. drawMenuItem replaces the
      // text id with each language's own label.
      itemFlags[0] = new byte[languageCount];
      itemTargets[0] = new byte[languageCount];
      itemActions[0] = new byte[languageCount];

      for (byte lang = 0; lang < languageCount; ++lang) {
         itemTextIds[0][lang] = 3;
         itemFlags[0][lang] = 1;
         itemTargets[0][lang] = 1;
         itemActions[0][lang] = 2;
      }
   }

   /**
    * Menus 8, 18 and 14 set levelActive, and menus 2, 3, 17 and 15 clear it. Then the menu type
    * picks the drawer: 0 list, 1 and 4 text, 2 message, 3 name entry, 5 high scores, 6 tally.
    * Soft-key labels are drawn last.
    */
   private static void drawMenu(Graphics graphics, byte menu) {
      if (menu != 8 && menu != 18 && menu != 14) {
         if (menu == 2 || menu == 3 || menu == 17 || menu == 15) {
            levelActive = false;
         }
      } else {
         levelActive = true;
      }

      if (menuType[menu] == 0) {
         drawSimpleMenu(graphics, menu);
      } else if (menuType[menu] == 1) {
         drawTextMenu(graphics, menu);
      } else if (menuType[menu] == 2) {
         drawMessageMenu(graphics, menu);
      } else if (menuType[menu] == 3) {
         drawNameEntry(graphics, menu);
      } else if (menuType[menu] == 5) {
         drawScoreList(graphics, menu);
      } else if (menuType[menu] == 4) {
         drawTextMenu(graphics, menu);
      } else if (menuType[menu] == 6) {
         drawScoreMenu(graphics, menu);
      }

      drawSoftKeys(graphics, menu);
   }

   /**
    * Runs a menu item's action code, then clears the keys so the press does not carry over into
    * the next screen.
    */
   private static void handleMenuAction(int action) {
      switch (action) {
         case 1:
            // Saving before setting quitting stores settings before the frame loop ends.
            saveOrLoadRecord(true);
            quitting = true;
            break;
         case 2:
            // A new language reloads only the texts, because the language names are already
            // cached.
            if (language != selectedOption[0]) {
               language = selectedOption[0];
               loadTexts(false);
               saveOrLoadRecord(true);
            }
            break;
         case 3:
            toggleSoundOption();
            if (soundOn && !levelActive) {
               queueSound(0, true);
               break;
            }

            queueStopSound();
            break;
         case 4:
            tutorialEnabled = !tutorialEnabled;
            saveOrLoadRecord(true);
            break;
         case 5:
            // Starting a new campaign first enters any unfinished campaign's total in the high
            // scores.
            if (totalScore != 0 && savedLevel != -1) {
               addScoreRecord(playerName);
               saveOrLoadRecord(true);
            }

            saveNameInput();
            campaignMode = true;
            totalScore = 0;
            stars = 0;
            levelIndex = 0;
            savedLevel = 0;
            break;
         case 6:
            levelIndex = savedLevel;
            campaignMode = true;
            break;
         case 7:
            stepIndex = 0;
            screenState = 5;
            break;
         // Both start the level loader. Action 8 reuses the loaded level (reuseLevel), action 11
         // builds it anew. Both restart the level clock.
         case 8:
         case 11:
            stepIndex = 0;
            reuseLevel = action == 8;
            screenState = 4;
            showBackdrop = false;
            elapsedMillis = 0L;
            break;
         case 9:
            campaignMode = false;
            levelIndex = selectedOption[3];
            break;
         // Resumes play from the pause menu, marking the HUD for a full repaint and restarting the
         // clock.
         case 10:
            redrawIcons = true;
            redrawHud = true;
            Unit.lastBarColor = 0;
            if (dirtyFlags != null) {
               dirtyFlags[2] = true;
               dirtyFlags[1] = true;
               dirtyFlags[0] = true;
            }

            screenState = 2;
            levelActive = true;
            startTime = System.currentTimeMillis();
            hintVisible = false;
            unloadMenuImages();
            break;
         case 12:
            initNameEntry();
            break;
         case 13:
            pauseThread(500);
            queueSound(0, true);
            leaveLevel(false);
            break;
         case 14:
            missionState = 8;
            screenState = 6;
            break;
         default:
            break;
      }

      clearKeys();
   }

   /**
    * Switches menus and forces a full redraw with fresh text wrapping. Some menus adjust item
    * flags, targets, soft keys, back targets or music depending on the previous menu.
    */
   private static void setMenu(byte menu) {
      prevMenu = currentMenu;
      currentMenu = menu;
      needsRedraw = true;
      lineCount = 0;
      needsFullRedraw = true;
      // Menu 5's item 1 is hidden when reached from the pause menu after level 1, and shown as a
      // toggle from menu 2 or in early levels.
      if (menu == 5) {
         if (prevMenu == 8 && levelIndex > 1) {
            itemFlags[menu][1] = 16;
            selectedOption[menu] = 0;
         } else if (prevMenu == 2 || prevMenu == 8 && levelIndex <= 1) {
            itemFlags[menu][1] = 4;
         }
      }

      if (menu == 3) {
         // The first maxLevel entries of level select are enabled.
         for (byte i = 0; i < maxLevel; ++i) {
            itemFlags[menu][i] = 1;
         }

         if (prevMenu != 2) {
            queueSound(0, true);
         }
      }

      if (menu == 0 && prevMenu == 5) {
         softKeyIds[menu][1] = 1;
      }

      if ((menu == 5 || menu == 6) && (prevMenu == 2 || prevMenu == 8)) {
         backMenu[menu] = prevMenu;
      }

      if (menu == 10 && (prevMenu == 14 || prevMenu == 8 || prevMenu == 17)) {
         backMenu[menu] = prevMenu;
      }

      if (menu == 11 && (prevMenu == 2 || prevMenu == 8)) {
         backMenu[menu] = prevMenu;
      }

      // Without a saved campaign the continue item is hidden and the first item preselected,
      // otherwise continue is preselected. The first item opens name entry and then menu 19 or 16
      // depending on saved progress.
      if (menu == 2) {
         if (savedLevel == -1) {
            itemFlags[menu][1] = 16;
            selectedOption[menu] = 0;
         } else {
            itemFlags[menu][1] = 1;
            selectedOption[menu] = 1;
         }

         if (savedLevel >= 1) {
            itemActions[menu][0] = 12;
            itemTargets[menu][0] = 19;
         } else {
            itemActions[menu][0] = 12;
            itemTargets[menu][0] = 16;
         }

         // Title music starts unless track 0 is already playing.
         if (currentTrack != 0 || !isMusicPlaying()) {
            queueSound(0, false);
         }
      }

      if (menu == 8) {
         selectedOption[menu] = 0;
         // Pause item 1 is enabled only in a campaign with missionState 1.
         if (campaignMode && missionState == 1) {
            itemFlags[menu][1] = 1;
         } else {
            itemFlags[menu][1] = 16;
         }
      }

      if (menu == 0) {
         selectedOption[currentMenu] = language;
         if (prevMenu == 5) {
            for (int i = 0; i < itemTargets[0].length; ++i) {
               itemTargets[0][i] = 5;
            }
         }
      }

      // Briefing: the right soft key is hidden after menu 16 and shows text 63 otherwise. After
      // the tally, back leads to menu 10.
      if (menu == 17) {
         if (prevMenu == 16) {
            softKeyIds[menu][1] = -1;
         } else {
            softKeyIds[menu][1] = 63;
         }

         if (prevMenu == 15) {
            backMenu[menu] = 10;
         } else {
            backMenu[menu] = prevMenu;
         }

         queueSound(1, true);
      }

      // The tally starts the six digit animations from the level counters, level score and
      // campaign total.
      if (menu == 15) {
         queueSound(2, true);
         scoreTicks = 0;
         setScoreDigits((byte)0, scoreCounts[0]);
         setScoreDigits((byte)1, scoreCounts[1]);
         setScoreDigits((byte)2, scoreCounts[2]);
         setScoreDigits((byte)3, scoreCounts[3]);
         setScoreDigits((byte)4, score);
         setScoreDigits((byte)5, totalScore);
      }

      if (menu == 14 && prevMenu != 10) {
         queueSound(3, true);
      }
   }

   /**
    * Soft-key labels along the bottom: left label with flag 4 (left-aligned), right label with
    * flag 8. An id of -1 hides a label. The language menu shows the highlighted language's own
    * labels.
    */
   private static void drawSoftKeys(Graphics graphics, byte menu) {
      short leftId = softKeyIds[menu][0];
      short rightId = softKeyIds[menu][1];
      if (menu == 0) {
         drawText(graphics, decodeText(languageTexts[selectedOption[menu]][2]), 0, 320 - smallFontHeight, (byte)4, 4, 240);
         if (rightId != -1) {
            drawText(graphics, decodeText(languageTexts[selectedOption[menu]][3]), 0, 320 - smallFontHeight, (byte)4, 8, 240);
         }
      } else {
         if (leftId != -1) {
            drawText(graphics, getText(leftId), 0, 320 - smallFontHeight, (byte)4, 4, 240);
         }

         if (rightId != -1) {
            drawText(graphics, getText(rightId), 0, 320 - smallFontHeight, (byte)4, 8, 240);
         }
      }
   }

   /**
    * Confirm runs the highlighted item's action and, if the item has a target, opens that menu.
    * Back opens backMenu when a right label is shown and a back target exists. It returns true
    * when the caller should stop drawing this frame.
    */
   private static boolean handleMenuNav(byte menu) {
      if (isSelectPressed() && softKeyIds[menu][0] != -1) {
         handleMenuAction(itemActions[menu][selectedOption[menu]]);
         needsRedraw = true;
         if (itemTargets[menu][selectedOption[menu]] != -1) {
            setMenu(itemTargets[menu][selectedOption[menu]]);
            return true;
         }

         if (menu == 8 && selectedOption[menu] == 0) {
            return true;
         }
      } else if (isBackPressed() && softKeyIds[menu][1] != -1 && backMenu[menu] != -1) {
         setMenu(backMenu[menu]);
         return true;
      }

      return false;
   }

   /**
    * Confirm is either code -5 or -6 or key 5.
    */
   private static boolean isSelectPressed() {
      return (pressedKeys & 0x1021) != 0;
   }

   private static boolean isBackPressed() {
      return (pressedKeys & 0x40) != 0;
   }

   /**
    * Mask 0xa0a moves to the previous item and 0xa014 to the next, skipping hidden items (flag
    * 16). With wrapNav set the selection wraps; otherwise it stops at the ends.
    */
   private static void moveMenuCursor(byte menu) {
      byte count = (byte)itemTextIds[menu].length;
      if ((pressedKeys & 0xa0a) != 0) {
         needsRedraw = true;
         if (wrapNav) {
            do {
               selectedOption[menu]--;
               if (selectedOption[menu] == -1) {
                  selectedOption[menu] = (byte)(count - 1);
               }
            } while (itemFlags[menu][selectedOption[menu]] == 16);

            return;
         }

         byte candidate = selectedOption[menu];
         while (--candidate > 0 && itemFlags[menu][candidate] == 16) {
         }

         if (candidate > -1 && itemFlags[menu][candidate] != 16) {
            selectedOption[menu] = candidate;
         }
      } else if ((pressedKeys & 0xa014) != 0) {
         needsRedraw = true;
         if (wrapNav) {
            do {
               selectedOption[menu]++;
               if (selectedOption[menu] == count) {
                  selectedOption[menu] = 0;
               }
            } while (itemFlags[menu][selectedOption[menu]] == 16);

            return;
         }

         byte candidate = selectedOption[menu];
         while (++candidate < count - 1 && itemFlags[menu][candidate] == 16) {
         }

         if (candidate < count && itemFlags[menu][candidate] != 16) {
            selectedOption[menu] = candidate;
         }
      }
   }

   private static void drawListArrows(Graphics graphics) {
      loadImage(22);
      loadImage(21);
      graphics.drawImage(images[21], 97, 160, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(images[22], 97, 262, Graphics.BOTTOM | Graphics.HCENTER);
   }

   /**
    * List menu showing at most three items. When nothing changed, only the selected row is
    * redrawn, so its arrows can animate without repainting the whole menu.
    */
   private static void drawSimpleMenu(Graphics graphics, byte menu) {
      if (handleMenuNav(menu)) {
         return;
      }

      moveMenuCursor(menu);
      if (!needsRedraw && !needsFullRedraw) {
         graphics.setClip(5, selectedY, 184, smallFontHeight);
         drawTitleScreen(graphics);
         drawMenuItem(graphics, menu, selectedOption[menu], selectedY);
      } else {
         graphics.setClip(0, 0, 240, 320);
         drawTitleScreen(graphics);
         firstItem = 50;
         lastItem = -1;
         int hidden = 0;
         boolean selectedIsLast = true;

         for (int i = 0; i < itemTextIds[menu].length; ++i) {
            if ((itemFlags[menu][i] & 0x10) == 16) {
               ++hidden;
            } else {
               if (i > selectedOption[menu]) {
                  selectedIsLast = false;
               }

               if (i < firstItem) {
                  firstItem = i;
               }

               if (i > lastItem) {
                  lastItem = i;
               }
            }
         }

         // With more than three visible items the window starts one visible item above the
         // selection, or two when the selection is the last visible item, so the selection stays
         // in view.
         boolean scrolling = itemTextIds[menu].length - hidden > 3;
         int y = 160;
         byte top;
         if (scrolling) {
            top = selectedOption[menu];
            if (!wrapNav) {
               int before = 1;
               if (selectedIsLast) {
                  before = 2;
               }

               do {
                  if (--top >= 0 && itemFlags[menu][top] != 16) {
                     --before;
                  }
               } while (top > 0 && before > 0);

               if (top <= -1 || itemFlags[menu][top] == 16) {
                  top = selectedOption[menu];
               }
            } else {
               byte before = 1;

               do {
                  if (--top == -1) {
                     top = (byte)(itemTextIds[menu].length - 1);
                  }

                  if (itemFlags[menu][top] != 16) {
                     --before;
                  }
               } while (before > 0);
            }

            if (showListArrows) {
               drawListArrows(graphics);
            }
         } else {
            top = 0;
         }

         if (menuTitleIds[menu] >= 0) {
            String title = getText(menuTitleIds[menu]);
            if (menu == 0) {
               title = decodeText(languageTexts[selectedOption[menu]][0]);
            }

            drawText(graphics, title, 5, 160 + menuTitleGap, (byte)5, 1, 184);
            y = 160 + (menuTitleGap << 1) + imageHeights[5];
         }

         byte drawn = 0;
         byte item = top;

         // Fills three rows from top, wrapping past the end of the list. Each row is two gaps plus
         // the small font's height.
         while (drawn < 3 && drawn < itemTextIds[menu].length - hidden) {
            if ((itemFlags[menu][item] & 0x10) == 0) {
               drawMenuItem(graphics, menu, item, y);
               y += (menuItemGap << 1) + imageHeights[4];
               ++drawn;
            }

            if (item < itemTextIds[menu].length - 1) {
               ++item;
               continue;
            }

            item = 0;
         }
      }

      needsRedraw = false;
      needsFullRedraw = false;
   }

   /**
    * Toggle items with text ids 4 and 17 append text 5 or 6 for the sound and tutorial settings.
    * The selected row records its y and gets arrow images on both sides, moving inward 0..3 pixels
    * over an 8-frame cycle.
    */
   private static void drawMenuItem(Graphics graphics, byte menu, byte item, int y) {
      String text = getText(itemTextIds[menu][item]);
      if (itemFlags[menu][item] == 4) {
         if (itemTextIds[menu][item] == 4) {
            text = new StringBuffer().append(text).append(" ").append(getText(soundOn ? 5 : 6)).toString();
         } else if (itemTextIds[menu][item] == 17) {
            text = new StringBuffer().append(text).append(" ").append(getText(tutorialEnabled ? 5 : 6)).toString();
         }
      }

      if (menu == 0) {
         text = decodeText(languageTexts[item][1]);
      }

      drawText(graphics, text, 5, y, (byte)4, 1, 184);
      if (item == selectedOption[menu]) {
         selectedY = y;
         loadImage(22);
         loadImage(21);
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(images[item == lastItem ? 22 : 21], 5 + (arrowPhase >> 1), y, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(images[item == firstItem ? 21 : 22], 189 - (arrowPhase >> 1), y, Graphics.TOP | Graphics.RIGHT);
         arrowPhase = (arrowPhase + 1) % 8;
      }
   }

   /**
    * Draws the title centered at y 160 and returns where items start, or 160 when there is no
    * title.
    */
   private static int drawMenuTitle(Graphics graphics, byte menu) {
      int y = 160;
      if (menuTitleIds[menu] >= 0) {
         drawText(graphics, getText(menuTitleIds[menu]), 0, 160, (byte)5, 1, 240);
         y = 180 + imageHeights[5];
      }

      return y;
   }

   /**
    * Splits the value into decimal digits, least significant first, each starting on a random face
    * 0..8. 305 gives targets 5, 0, 3. A value of 0 gives no digits, and its tally row is hidden.
    */
   private static void setScoreDigits(byte counter, int value) {
      short digits = 0;
      digitIndex[counter] = 0;

      while (value > 0) {
         digitTargets[counter][digits] = (byte)(value % 10);
         digitValues[counter][digits] = (byte)(Math.abs(random.nextInt()) % 9);
         value /= 10;
         ++digits;
      }

      digitCount[counter] = digits;
   }

   // spins the digits of a score counter until each one settles on its target
   private static boolean tickDigit(byte counter) {
      // The lowest unsettled digit may lock only after 20 ticks and only while it shows its
      // target. Digits above it keep spinning, so digits settle one by one from the units up.
      // Returns true while any digit is still moving.
      byte current = digitIndex[counter];
      short count;
      if ((count = digitCount[counter]) > 0 && current < count) {
         if (scoreTicks >= 20 && digitValues[counter][current] == digitTargets[counter][current]) {
            ++digitIndex[counter];
         } else {
            digitValues[counter][current] = (byte)((digitValues[counter][current] + 1) % 10);
         }

         for (int i = current + 1; i < count; ++i) {
            digitValues[counter][i] = (byte)((digitValues[counter][i] + 1) % 10);
         }

         return true;
      }

      return false;
   }

   /**
    * Builds the number most significant digit first by inserting each digit at the front.
    */
   private static String digitsToString(byte counter) {
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < digitCount[counter]; ++i) {
         buffer.insert(0, digitValues[counter][i]);
      }

      return buffer.toString();
   }

   /**
    * Label left-aligned and value right-aligned across 220 pixels. Returns the y for the next row.
    */
   private static int drawTallyRow(Graphics graphics, int y, String left, String right) {
      drawText(graphics, left, 10, y, (byte)4, 4, 220);
      drawText(graphics, right, 10, y, (byte)4, 8, 220);
      return y + (smallFontHeight + 1);
   }

   /**
    * Height is rounded up to even. Inside the rounded frame, horizontal lines every 2 pixels form
    * the striped fill.
    */
   private static void drawRoundPanel(Graphics graphics, int x, int y, int width, int height, int borderColor, int lineColor, int fillColor, boolean filled) {
      graphics.setClip(0, 0, 240, 320);
      if (height % 2 != 0) {
         ++height;
      }

      if (filled) {
         graphics.setColor(fillColor);
         graphics.fillRoundRect(x, y, width, height, 8, 8);
      }

      graphics.setColor(borderColor);
      graphics.drawRoundRect(x, y, width, height, 8, 8);
      graphics.setColor(lineColor);
      graphics.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);

      for (int lineY = y + 4; lineY < y + height - 2; lineY += 2) {
         graphics.drawLine(x + 1, lineY, x + width - 1, lineY);
      }

      graphics.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
   }

   /**
    * Score tally: digits spin every frame until they settle. Campaign mode moves the layout up to
    * fit the bonus line, the star rank icon and the campaign total.
    */
   private static void drawScoreMenu(Graphics graphics, byte menu) {
      if (handleMenuNav(menu)) {
         return;
      }

      ++scoreTicks;

      for (byte i = 0; i < 6; ++i) {
         if (tickDigit(i)) {
            needsRedraw = true;
         }
      }

      if (needsFullRedraw || needsRedraw) {
         graphics.setClip(0, 0, 240, 320);
         drawTitleScreen(graphics);
         int top;
         if (campaignMode) {
            top = 120;
         } else {
            top = 160;
         }

         drawText(graphics, getText(menuTitleIds[menu]), 0, top, (byte)5, 1, 240);
         int y = top + 20 + imageHeights[5];
         if (campaignMode) {
            if (bonusFlag) {
               drawText(graphics, getText(148), 10, y, (byte)4, 1, 220);
            }

            int iconTop = y + (smallFontHeight + 1);
            // Rank icon animation 7 plus the star count, centered horizontally.
            rankSprite.sprite.setAnimation(7 + stars, 0);
            int iconY = iconTop + 7;
            int iconX = 240 - (Sprite.widthTable[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff) >> 1;
            int drawY = iconY - (Sprite.frameOffsetY[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff);
            int drawX = iconX - (Sprite.frameOffsetX[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff);
            rankSprite.setPosition(drawX + scrollX, drawY + scrollY);
            rankSprite.draw(graphics);
            y = iconY + 7 + (Sprite.heightTable[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff);
         }

         drawRoundPanel(graphics, 5, y - 5, 230, PANEL_HEIGHT, 13462801, 5580324, 0, false);
         if (digitCount[0] > 0) {
            y = drawTallyRow(graphics, y, getText(117), digitsToString((byte)0));
         }

         if (digitCount[1] > 0) {
            y = drawTallyRow(graphics, y, getText(118), digitsToString((byte)1));
         }

         if (digitCount[2] > 0) {
            y = drawTallyRow(graphics, y, getText(119), digitsToString((byte)2));
         }

         if (digitCount[3] > 0) {
            y = drawTallyRow(graphics, y, getText(120), digitsToString((byte)3));
         }

         ++y;
         int totalY = drawTallyRow(graphics, y, getText(122), digitsToString((byte)4));
         if (campaignMode) {
            drawTallyRow(graphics, totalY + (smallFontHeight + 1), getText(123), digitsToString((byte)5));
         }
      }

      needsFullRedraw = false;
      needsRedraw = false;
   }

   /**
    * Scrolling text menu with seven lines visible. Text is wrapped only when the shared line
    * buffer is empty. The briefing uses the current level's three texts.
    */
   private static void drawTextMenu(Graphics graphics, byte menu) {
      if (handleMenuNav(menu)) {
         return;
      }

      if (!needsFullRedraw && lineCount > 7) {
         if (scrollIndex < lineCount - 7 && (pressedKeys & 0xa014) != 0) {
            ++scrollIndex;
            needsRedraw = true;
         }

         if (scrollIndex > 0 && (pressedKeys & 0xa0a) != 0) {
            --scrollIndex;
            needsRedraw = true;
         }
      }

      if (needsRedraw || needsFullRedraw) {
         graphics.setClip(0, 0, 240, 320);
         drawTitleScreen(graphics);
         if (lineCount == 0) {
            scrollIndex = 0;
            if (menu == 17) {
               for (int i = 0; i < briefingTexts[levelIndex].length; ++i) {
                  wrapText(getText(briefingTexts[levelIndex][i]), 220);
               }
            } else {
               for (int i = 0; i < itemTextIds[menu].length; ++i) {
                  if (itemFlags[menu][i] == 17) {
                     addTextLine("");
                  }

                  if (menu == 7 && itemTextIds[menu][i] == 70) {
                     // Text 70 in menu 7 is followed by the application's MIDlet-Version property.
                     wrapText(new StringBuffer().append(getText(itemTextIds[menu][i])).append(" ").append(CMIDlet.midlet.getAppProperty("MIDlet-Version")).toString(), 220);
                  } else {
                     wrapText(getText(itemTextIds[menu][i]), 220);
                  }
               }
            }
         }

         drawWrappedLines(graphics, drawMenuTitle(graphics, menu));
         drawScrollArrows(graphics, scrollIndex > 0, scrollIndex + 7 < lineCount);
      }

      needsFullRedraw = false;
      needsRedraw = false;
   }

   /**
    * Draws up to seven wrapped lines starting at scrollIndex, 11 pixels apart, and returns the
    * next y.
    */
   private static int drawWrappedLines(Graphics graphics, int y) {
      for (int i = 0; i < 7 && scrollIndex + i < lineCount; ++i) {
         drawText(graphics, lines[scrollIndex + i], 10, y, (byte)4, 4, 220);
         y += smallFontHeight + 1;
      }

      return y;
   }

   /**
    * Scroll arrows at the bottom center, shown only where more text lies that way.
    */
   private static void drawScrollArrows(Graphics graphics, boolean canScrollUp, boolean canScrollDown) {
      graphics.setClip(0, 320 - (imageHeights[21] << 1) - 1, 240, 320);
      if (canScrollDown) {
         loadImage(21);
         graphics.drawImage(images[21], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
      }

      if (canScrollUp) {
         loadImage(22);
         graphics.drawImage(images[22], 120, 319 - imageHeights[21], Graphics.BOTTOM | Graphics.HCENTER);
      }
   }

   /**
    * Replaces only the first occurrence. Without a match the text comes back unchanged.
    */
   private static String replaceFirst(String text, String pattern, String replacement) {
      int index;
      if ((index = text.indexOf(pattern)) == -1) {
         return text;
      }

      return new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + pattern.length())).toString();
   }

   /**
    * In the sound menu option 0 means on, and the choice is saved at once. Elsewhere the setting
    * just flips.
    */
   private static void toggleSoundOption() {
      if (currentMenu == 1) {
         soundOn = selectedOption[currentMenu] == 0;
         saveOrLoadRecord(true);
         return;
      }

      soundOn = !soundOn;
   }

   private static void addTextLine(String text) {
      lines[lineCount++] = text;
   }

   /**
    * Greedy word wrap on spaces. Each word's width includes its trailing space, and a line breaks
    * before the word that would exceed maxWidth. The last line runs to the end of the text.
    */
   private static void wrapText(String text, int maxWidth) {
      int start = 0;
      int lineWidth = 0;
      int lineStart = 0;
      int end;

      for (; start <= text.length() - 1; start = end + 1) {
         if ((end = text.indexOf(32, start)) == -1) {
            end = text.length();
         }

         if (lineWidth + measureText(text.substring(start, end), (byte)4) > maxWidth) {
            addTextLine(text.substring(lineStart, start));
            lineWidth = 0;
            lineStart = start;
         }

         lineWidth += measureText(text.substring(start, end == text.length() ? end : end + 1), (byte)4);
      }

      addTextLine(text.substring(lineStart, start - 1));
   }

   /**
    * Message menu: the item's text is wrapped once and drawn centered from y 130, only on a full
    * redraw.
    */
   private static void drawMessageMenu(Graphics graphics, byte menu) {
      if (handleMenuNav(menu)) {
         return;
      }

      if (needsFullRedraw) {
         graphics.setClip(0, 0, 240, 320);
         drawTitleScreen(graphics);
         if (lineCount == 0) {
            wrapText(getText(itemTextIds[menu][0]), 220);
         }

         int y = 130;

         for (int i = 0; i < lineCount; ++i) {
            drawText(graphics, lines[i], 10, y, (byte)4, 1, 220);
            y += smallFontHeight + 1;
         }
      }

      needsFullRedraw = false;
   }

   private static void saveNameInput() {
      playerName = nameBuffer.toString();
   }

   /**
    * Name entry over a fixed number of characters. 0x8004 steps the current letter back and 0x202
    * forward through A..Z and space, wrapping. 0x2010 and 0x808 move between characters, also
    * wrapping.
    */
   private static void drawNameEntry(Graphics graphics, byte menu) {
      if (handleMenuNav(menu)) {
         return;
      }

      int letter = alphabet.indexOf(nameBuffer.charAt(nameCursor));
      if ((pressedKeys & 0x8004) != 0) {
         --letter;
         needsRedraw = true;
      } else if ((pressedKeys & 0x202) != 0) {
         ++letter;
         needsRedraw = true;
      }

      // Adding the alphabet length before the modulo keeps the index positive: 'A' stepped back
      // becomes the space.
      nameBuffer.setCharAt(nameCursor, alphabet.charAt((letter + alphabet.length()) % alphabet.length()));
      if ((pressedKeys & 0x2010) != 0) {
         ++nameCursor;
         needsRedraw = true;
      } else if ((pressedKeys & 0x808) != 0) {
         --nameCursor;
         needsRedraw = true;
      }

      if (needsFullRedraw || needsRedraw) {
         graphics.setClip(0, 0, 240, 320);
         drawTitleScreen(graphics);
         nameCursor = (byte)((nameCursor + nameLength) % nameLength);
         drawText(graphics, getText(itemTextIds[menu][0]), 0, 120, (byte)4, 1, 240);
         // Centers the name plus 2-pixel gaps between characters.
         int x = 240 - measureText(nameBuffer.toString(), (byte)4) - (nameLength - 1 << 1) >> 1;

         for (int i = 0; i < nameLength; ++i) {
            String letterText = String.valueOf(nameBuffer.charAt(i));
            drawText(graphics, letterText, x, 140, (byte)4, 0, 240);
            int width = measureText(letterText, (byte)4);
            if (nameCursor == i) {
               graphics.setColor(8387687);
               graphics.drawRect(x - 1, 139, width + 2, smallFontHeight + 2);
            }

            x += width + 2;
         }
      }

      needsFullRedraw = false;
      needsRedraw = false;
   }

   /**
    * Prepares name entry: A..Z plus space, and a name of all 'A'. The buffer is created once and
    * reused.
    */
   private static void initNameEntry() {
      StringBuffer letters = new StringBuffer(30);

      for (char letter = 'A'; letter <= 'Z'; ++letter) {
         letters.append(letter);
      }

      letters.append(' ');
      alphabet = letters.toString();
      if (nameBuffer == null) {
         nameBuffer = new StringBuffer();
         nameBuffer.setLength(nameLength);
      }

      nameCursor = 0;

      for (int i = 0; i < nameLength; ++i) {
         nameBuffer.setCharAt(i, 'A');
      }
   }

   /**
    * Built-in high-score table used when the save has no entries. Scores are kept as decimal
    * strings in descending order, as findScoreRank expects.
    */
   private static void initDefaultScores() {
      recordCount = 10;
      names[9] = "Dana";
      names[8] = "Dana";
      names[7] = "Dana";
      names[6] = "Dana";
      names[5] = "Dana";
      names[4] = "Dana";
      names[3] = "Milo";
      names[2] = "Nora";
      names[1] = "Pete";
      names[0] = "Tess";
      scoreTexts[9] = "100";
      scoreTexts[8] = "200";
      scoreTexts[7] = "350";
      scoreTexts[6] = "400";
      scoreTexts[5] = "600";
      scoreTexts[4] = "660";
      scoreTexts[3] = "710";
      scoreTexts[2] = "801";
      scoreTexts[1] = "950";
      scoreTexts[0] = "1000";

      for (int i = 0; i < 10; ++i) {
         recordStars[i] = 0;
      }
   }

   /**
    * Shows four high-score rows at a time, each with rank number, star icon, name and score.
    * Scrolling works only when there are more than four.
    */
   private static void drawScoreList(Graphics graphics, byte menu) {
      if (needsFullRedraw) {
         scoreScroll = 0;
      }

      if (handleMenuNav(menu)) {
         return;
      }

      if (4 < recordCount) {
         if (scoreScroll < recordCount - 4 && (pressedKeys & 0xa014) != 0) {
            ++scoreScroll;
            needsRedraw = true;
         }

         if (scoreScroll > 0 && (pressedKeys & 0xa0a) != 0) {
            --scoreScroll;
            needsRedraw = true;
         }
      }

      if (needsFullRedraw || needsRedraw) {
         graphics.setClip(0, 0, 240, 320);
         drawTitleScreen(graphics);
         drawText(graphics, getText(menuTitleIds[menu]), 0, 160, (byte)5, 1, 240);
         int y;
         drawRoundPanel(graphics, 10, (y = 170 + imageHeights[5]) - 5, 220, 4 * (smallFontHeight + 12) + 10, 13462801, 5580324, 0, false);
         int iconX = 15 - (Sprite.frameOffsetX[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff);

         for (int i = scoreScroll; i < Math.min(scoreScroll + 4, recordCount); ++i) {
            rankSprite.sprite.setAnimation(recordStars[i], 0);
            int iconY = y - (Sprite.frameOffsetY[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff);
            rankSprite.setPosition(iconX + scrollX, iconY + scrollY);
            graphics.setClip(0, 0, 240, 320);
            rankSprite.draw(graphics);
            int textY = iconY + ((Sprite.heightTable[19][Sprite.frameSeq[19][rankSprite.sprite.animation][rankSprite.sprite.step]] & 0xff) - smallFontHeight >> 1);
            drawText(graphics, String.valueOf(i + 1), 0, textY, (byte)4, 8, 40);
            drawText(graphics, names[i], 55, textY, (byte)4, 4, 240);
            drawText(graphics, scoreTexts[i], 0, textY, (byte)4, 8, 225);
            y += smallFontHeight + 12;
         }

         drawScrollArrows(graphics, scoreScroll > 0, scoreScroll + 4 < recordCount);
      }

      needsFullRedraw = false;
      needsRedraw = false;
   }

   // picks the cursor shape from what lies under it
   private void updateCursorPose(boolean reusePath) {
      // Picks the cursor pose from what lies under it. Another object wins over the selected unit,
      // then specific target rules decide the pose, and otherwise the path result chooses between
      // pose 0 (reachable) and pose 1.
      Unit selected = Battle.objects[selectedIndex];
      int hovered = -1;

      for (int i = 0; i < Battle.objects.length; ++i) {
         if (Battle.objects[i] != null && Battle.objects[i].inView && Battle.objects[i].isPointerOver()) {
            hovered = i;
            if (Battle.objects[i] != selected) {
               break;
            }
         }
      }

      // When the pointer has just left an object, the path is recomputed instead of reused.
      if (cursor.targetSlot != -1 && hovered == -1 && !cursorMoved) {
         reusePath = false;
         cursorMoved = true;
      }

      cursor.targetSlot = hovered;
      if (hovered != -1) {
         Unit target;
         // Some targets give only the unreachable pose: kind 5 not variant 2, kinds 1 and 3 for
         // non-variant-2 units, and a kind-3 target in animation 3 for variant 2.
         if ((target = Battle.objects[hovered]).kind == 5 && target.variant != 2 || selected.variant != 2 && (target.kind == 3 || target.kind == 1) || selected.variant == 2 && target.kind == 3 && target.sprite.animation == 3) {
            setCursorBasePose(false);
            return;
         }

         // A kind-4, variant-1 object gives the pickup pose 8.
         if (target.kind == 4 && target.variant == 1) {
            if (cursor.sprite.animation != 8) {
               cursor.sprite.setAnimation(8, 0);
            }

            return;
         }

         if (selected.variant == 2) {
            if (this.selectSpecialistAction(target.slot)) {
               return;
            }

            if (target.kind == 3 || target.kind == 1) {
               setCursorBasePose(false);
               return;
            }
         } else if (selected.variant == 0 || selected.variant == 1) {
            if (target.kind == 0) {
               this.pathClear = true;
               setCursorBasePose(this.pathClear);
               return;
            }

            if ((target.kind != 2 || target.variant != 3) && this.selectTrooperAction(target.slot)) {
               return;
            }
         }
      }

      // Blocked is re-tested only while the cursor is moving. Otherwise the last result stands,
      // and a blocked cursor skips pathfinding.
      if (this.cursorBlocked = cursorMoved ? cursor.isOverlappingBlock() : this.cursorBlocked) {
         this.pathClear = false;
      } else if (!reusePath) {
         this.pathClear = Battle.findPath((short)selected.sprite.x, (short)selected.sprite.y, (short)cursor.sprite.x, (short)cursor.sprite.y);
      }

      setCursorBasePose(this.pathClear);
   }

   /**
    * Variant-2 poses: heal (7) on an injured kind-0 unit within 148 pixels if medkits remain, pose
    * 6 on kind 2 variant 3 within 199, melee (2) on other kind-2 objects within 38, and grenade
    * (5) within 170 if grenades remain.
    */
   private boolean selectSpecialistAction(int index) {
      if (Battle.objects[index].kind == 0) {
         if (Battle.objects[index].health != Battle.objects[index].maxHealth) {
            if (this.tryCursorAction(21904, (short)7, index, Unit.medkitCount)) {
               return true;
            }

            return false;
         }
      } else if (Battle.objects[index].kind == 2 && Battle.objects[index].variant == 3) {
         if (this.tryCursorAction(39601, (short)6, index, (short)1)) {
            return true;
         }
      } else {
         if (Battle.objects[index].kind == 2 && Battle.objects[index].variant != 3 && this.tryCursorAction(1444, (short)2, index, (short)1)) {
            return true;
         }

         if (this.tryCursorAction(28900, (short)5, index, Unit.grenadeCount)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Other variants: melee within 38 pixels, then primary fire (3) within 139 for variant 0 or
    * secondary fire (4) within 211 for variant 1, each only while ammo remains.
    */
   private boolean selectTrooperAction(int index) {
      if (this.tryCursorAction(1444, (short)2, index, (short)1)) {
         return true;
      }

      if (Battle.objects[selectedIndex].variant == 0 && this.tryCursorAction(19321, (short)3, index, Unit.primaryAmmo)) {
         return true;
      }

      if (Battle.objects[selectedIndex].variant == 1 && this.tryCursorAction(44521, (short)4, index, Unit.secondaryAmmo)) {
         return true;
      }

      return false;
   }

   /**
    * The shot is clear only when the line trace from the unit reaches the cursor point exactly and
    * no object hit test returns an index. Targets in state 6 are traced with mask 5 instead of 1.
    */
   private static boolean hasLineOfFire(int index) {
      int fromX = Battle.objects[selectedIndex].sprite.x;
      int fromY = Battle.objects[selectedIndex].sprite.y;
      int toX = cursor.sprite.x;
      int toY = cursor.sprite.y;
      int[] hit;
      if (Battle.objects[index].state == 6) {
         hit = Battle.traceLine(fromX, fromY, toX, toY, (byte)5);
      } else {
         hit = Battle.traceLine(fromX, fromY, toX, toY, (byte)1);
      }

      if (hit[0] == toX && hit[1] == toY) {
         if (Battle.findHitObject(fromX, fromY, toX, toY, (byte)2, (short)-1) != -1) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Sets the pose when uses remain, the target reports the player in range for that pose, and the
    * line of fire is clear. Poses 5 and 6 skip the line test. Kind-5 variant-2 objects never take
    * melee.
    */
   private boolean tryCursorAction(int rangeSq, short pose, int index, short uses) {
      if (Battle.objects[index].kind == 5 && Battle.objects[index].variant == 2 && pose == 2) {
         return false;
      }

      if (uses > 0 && Battle.objects[index].isPlayerInRange(rangeSq, pose) && (pose == 5 || pose == 6 || hasLineOfFire(index))) {
         if (cursor.sprite.animation != pose) {
            cursor.sprite.setAnimation(pose, 0);
         }

         return true;
      }

      return false;
   }

   /**
    * Pose 0 is set only when it changes, while pose 1 is set again on every call.
    */
   private static void setCursorBasePose(boolean reachable) {
      if (reachable) {
         if (cursor.sprite.animation != 0) {
            cursor.sprite.setAnimation(0, 0);
         }
      } else {
         cursor.sprite.setAnimation(1, 0);
      }
   }

   // updates the mission counters; true when the mission state changed
   private static boolean onUnitRemoved(Unit unit) {
      // Units without flags are ignored unless they are squad units (kind 0), and nothing changes
      // once the mission has reached state 2 or 8. Flag bits: low three bits 1..6 mark an
      // objective, 0x10 a guard, 0x20 the bit that ends the mission when such a unit is removed,
      // 0x40 a boss.
      if (unit.flags == 0 && unit.kind != 0 || missionState == 2 || missionState == 8) {
         return false;
      }

      byte previousState = missionState;
      if (unit.kind == 0) {
         --aliveCount;
      }

      byte objective;
      if ((objective = (byte)(unit.flags & 7)) >= 1 && objective <= 6) {
         ++destroyedCount;
         objectiveDestroyed = true;
      } else if ((unit.flags & 0x10) == 16) {
         --guardCount;
      }

      if ((unit.flags & 0x40) == 64) {
         --bossCount;
      }

      // The mission continues while the squad lives, no 0x20 unit was lost, and either no bosses
      // remain or grenades are left. All targets done with no guards means success; with guards
      // left, state 1. Guards gone with targets left gives state 9.
      if ((unit.flags & 0x20) != 32 && aliveCount != 0 && (bossCount <= 0 || Unit.grenadeCount > 0)) {
         if (targetCount == destroyedCount) {
            if (guardCount == 0) {
               endTimer = 2;
               missionState = 2;
            } else {
               missionState = 1;
            }
         } else if (guardCount == 0 && missionState != 4) {
            missionState = 9;
         }

         if (missionState != previousState) {
            return true;
         }

         return false;
      }

      // Otherwise the mission ends two frames later: success if every target is done and no guards
      // remain, state 4 otherwise.
      endTimer = 2;
      missionState = targetCount == destroyedCount && guardCount == 0 ? (byte)2 : (byte)4;
      if (missionState != previousState) {
         return true;
      }

      return false;
   }

   /**
    * Tallies the mission counters at level start. An objective flag takes precedence over 0x20 and
    * 0x10, while the boss bit and squad membership are counted independently.
    */
   private static void countUnit(Unit unit) {
      byte objective;
      if ((objective = (byte)(unit.flags & 7)) >= 1 && objective <= 6) {
         ++targetCount;
         objectiveType = objective;
      } else if ((unit.flags & 0x20) == 32) {
         ++civilianCount;
      } else if ((unit.flags & 0x10) == 16) {
         ++guardCount;
      }

      if ((unit.flags & 0x40) == 64) {
         ++bossCount;
      }

      if (unit.kind == 0) {
         ++aliveCount;
      }
   }

   /**
    * Inserts the campaign total at its rank, shifting lower entries down. When the table is full
    * the last entry drops off, and a total below every entry of a full table is not stored. The
    * table is saved afterwards.
    */
   private static void addScoreRecord(String name) {
      int rank;
      if ((rank = findScoreRank()) == recordCount) {
         if (recordCount < maxRecords) {
            names[recordCount] = new String(name);
            scoreTexts[recordCount] = new String();
            scoreTexts[recordCount] = String.valueOf(totalScore);
            recordStars[recordCount] = stars;
            ++recordCount;
         }
      } else {
         if (recordCount < maxRecords) {
            ++recordCount;
         }

         for (int i = recordCount - 1; i > rank; --i) {
            names[i] = names[i - 1];
            scoreTexts[i] = scoreTexts[i - 1];
            recordStars[i] = recordStars[i - 1];
         }

         names[rank] = name;
         scoreTexts[rank] = new StringBuffer().append("").append(totalScore).toString();
         recordStars[rank] = stars;
      }

      saveOrLoadRecord(true);
   }

   /**
    * Parses each stored score digit by digit and returns the first rank whose score is strictly
    * below the total. Ties go after existing entries. With 1000, 950, 801 a total of 900 gets rank
    * 2.
    */
   private static int findScoreRank() {
      int rank;

      for (rank = 0; rank < recordCount; ++rank) {
         int value = 0;
         int factor = 1;

         for (int digit = scoreTexts[rank].length() - 1; digit >= 0; --digit) {
            value += (scoreTexts[rank].charAt(digit) - 48) * factor;
            factor *= 10;
         }

         if (totalScore > value) {
            break;
         }
      }

      return rank;
   }

   public static void queueSound(int track, boolean restart) {
      queueSoundCommand(track, restart);
   }

   /**
    * Queues play command 0 with the restart flag and wakes the music thread. Notifying under the
    * lock keeps the wake-up from racing with the queue change.
    */
   private static void queueSoundCommand(int track, boolean restart) {
      synchronized (commandLock) {
         commandQueue.addElement(new int[]{0, track, restart ? 1 : 0});

         try {
            commandLock.notify();
         } catch (Exception ignored) {
         }
      }
   }

   private static void queueStopSound() {
      synchronized (commandLock) {
         commandQueue.addElement(new int[]{1});

         try {
            commandLock.notify();
         } catch (Exception ignored) {
         }
      }
   }

   private static void queueLoadSound() {
      synchronized (commandLock) {
         commandQueue.addElement(new int[]{2});

         try {
            commandLock.notify();
         } catch (Exception ignored) {
         }
      }
   }

   private static void queueCloseSound() {
      synchronized (commandLock) {
         commandQueue.addElement(new int[]{3});

         try {
            commandLock.notify();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Removes and returns the oldest command, or null when the queue is empty, which ends the music
    * thread's drain loop.
    */
   private static int[] takeCommand() {
      int[] command = null;
      synchronized (commandLock) {
         if (commandQueue.size() > 0) {
            command = (int[])commandQueue.firstElement();
            commandQueue.removeElementAt(0);
         }
      }

      return command;
   }

   /**
    * Reads the player state under musicLock so it never sees a player in the middle of a change.
    * Any exception counts as not playing.
    */
   private static boolean isMusicPlaying() {
      boolean playing = false;

      try {
         synchronized (musicLock) {
            playing = musicLoaded && soundOn && currentPlayer != null && currentPlayer.getState() == Player.STARTED;
         }
      } catch (Exception ignored) {
      }

      return playing;
   }

   public static int[] nextCommand() {
      return takeCommand();
   }
}
