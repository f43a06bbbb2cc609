/*
 * Animated sprite made of image parts. The per-type tables are shared by all sprites and loaded
 * from /a.bin the first time setType meets a type. Each instance keeps its own position,
 * animation, step and step timer.
 *
 * /a.bin payload (Game.loadBinTable strips the 4-byte length prefix and reads the table):
 *   u16 count, then count x u32 offset. All values are little-endian.
 *   offset[t] is the absolute position of type t's record in the payload. An offset of 0, or a
 *   type index >= count, means the type has no record.
 * Record of one type (u8 unless noted):
 *   P (part count);      P x { u16 srcX, u16 srcY, u8 width, u8 height }
 *   F (frame count);     F x { u8 anchorX, u8 anchorY, u8 boxWidth, u8 boxHeight, u8 K,
 *                              K x { u8 part, u8 dx, u8 dy } }
 *   A (animation count); A x { u8 S (step count), S x { u8 frame, u8 duration in ticks (>= 1) } }
 * The anchor is measured from the frame box's left/top edge. dx/dy place a part inside the box.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
   /**
    * [type][anim][step] -> frame id, and the parallel duration of that step in ticks.
    */
   public static short[][][] frameSeq = null;
   public static short[][][] stepDurations = null;
   /**
    * [type][frame] anchor X/Y: distance from the frame box's left/top edge to the anchor. Stored
    * as bytes and read & 0xff.
    */
   public static byte[][] frameOffsetX = null;
   public static byte[][] frameOffsetY = null;
   /**
    * [type][frame] frame box size. Short, because callers read it unmasked and a box may be wider
    * than 127 pixels.
    */
   public static short[][] widthTable = null;
   public static short[][] heightTable = null;
   /**
    * [type][frame][k] part id of the k-th part of a frame, and its position inside the frame box
    * (read & 0xff). Part ids are short so that ids above 127 stay positive as an index.
    */
   public static short[][][] partIndex = null;
   public static byte[][][] partOffsetX = null;
   public static byte[][][] partOffsetY = null;
   /**
    * [type][part] part width and height (read & 0xff).
    */
   public static byte[][] partWidth = null;
   public static byte[][] partHeight = null;
   /**
    * [type][part] source position of a part in its image. Stored as u16 and read & 0xffff.
    */
   private static short[][] partSrcX = null;
   private static short[][] partSrcY = null;
   /**
    * Anchor in map pixels.
    */
   public int x;
   public int y;
   public int sheet;
   public int animation;
   public int step;
   /**
    * Slot in Game.images the parts are cut from.
    */
   public int id;
   /**
    * Draw group 0/1/2, used by the callers' draw passes.
    */
   public int layer;
   /**
    * Loop flag: true loops the animation, false plays it once and then reports it done.
    */
   public boolean looping;
   /**
    * update does not advance while set.
    */
   public boolean frozen;
   /**
    * draw draws nothing while set.
    */
   public boolean hidden;
   /**
    * Ticks left on the current step. Callers may write it to shift when the step ends.
    */
   public int delay;
   /**
    * Animation and step on which a one-shot animation ended, or doneStep -1 while it runs. A
    * caller that writes another step or animation restarts it.
    */
   private int doneAnim;
   private int doneStep = -1;

   public Sprite(int anim) {
      animation = anim;
      step = 0;
   }

   /**
    * Sets the type and loads its tables from /a.bin when they are not loaded yet. Without the bin
    * table (a restart reusing the loaded tables) only the type is set.
    */
   public void setType(int type) {
      sheet = type;
      if (isLoaded(type) || Game.spriteData == null || Game.spriteOffsets == null || type < 0
            || type >= Game.spriteOffsets.length || Game.spriteOffsets[type] == 0) {
         return;
      }

      if (frameSeq == null) {
         int count = Game.spriteCount;
         frameSeq = new short[count][][];
         stepDurations = new short[count][][];
         frameOffsetX = new byte[count][];
         frameOffsetY = new byte[count][];
         widthTable = new short[count][];
         heightTable = new short[count][];
         partIndex = new short[count][][];
         partOffsetX = new byte[count][][];
         partOffsetY = new byte[count][][];
         partWidth = new byte[count][];
         partHeight = new byte[count][];
         partSrcX = new short[count][];
         partSrcY = new short[count][];
      }

      if (type < frameSeq.length) {
         load(type, Game.spriteData, Game.spriteOffsets[type]);
      }
   }

   /**
    * Parses one record (layout at the top of this file) into the tables of the type.
    */
   private static void load(int type, byte[] data, int at) {
      int count = Game.readUnsignedByte(data, at++);
      short[] srcX = new short[count];
      short[] srcY = new short[count];
      byte[] width = new byte[count];
      byte[] height = new byte[count];
      for (int i = 0; i < count; ++i) {
         srcX[i] = Game.readUnsignedShort(data, at);
         srcY[i] = Game.readUnsignedShort(data, at + 2);
         width[i] = (byte)Game.readUnsignedByte(data, at + 4);
         height[i] = (byte)Game.readUnsignedByte(data, at + 5);
         at += 6;
      }

      count = Game.readUnsignedByte(data, at++);
      byte[] anchorX = new byte[count];
      byte[] anchorY = new byte[count];
      short[] boxWidth = new short[count];
      short[] boxHeight = new short[count];
      short[][] parts = new short[count][];
      byte[][] partDx = new byte[count][];
      byte[][] partDy = new byte[count][];
      for (int i = 0; i < count; ++i) {
         anchorX[i] = (byte)Game.readUnsignedByte(data, at);
         anchorY[i] = (byte)Game.readUnsignedByte(data, at + 1);
         boxWidth[i] = Game.readUnsignedByte(data, at + 2);
         boxHeight[i] = Game.readUnsignedByte(data, at + 3);
         int k = Game.readUnsignedByte(data, at + 4);
         at += 5;
         parts[i] = new short[k];
         partDx[i] = new byte[k];
         partDy[i] = new byte[k];
         for (int j = 0; j < k; ++j) {
            parts[i][j] = Game.readUnsignedByte(data, at);
            partDx[i][j] = (byte)Game.readUnsignedByte(data, at + 1);
            partDy[i][j] = (byte)Game.readUnsignedByte(data, at + 2);
            at += 3;
         }
      }

      count = Game.readUnsignedByte(data, at++);
      short[][] frames = new short[count][];
      short[][] durations = new short[count][];
      for (int i = 0; i < count; ++i) {
         int steps = Game.readUnsignedByte(data, at++);
         frames[i] = new short[steps];
         durations[i] = new short[steps];
         for (int j = 0; j < steps; ++j) {
            frames[i][j] = Game.readUnsignedByte(data, at);
            durations[i][j] = Game.readUnsignedByte(data, at + 1);
            at += 2;
         }
      }

      // Stored only after the whole record parsed, so a bad record leaves the type unloaded.
      partSrcX[type] = srcX;
      partSrcY[type] = srcY;
      partWidth[type] = width;
      partHeight[type] = height;
      frameOffsetX[type] = anchorX;
      frameOffsetY[type] = anchorY;
      widthTable[type] = boxWidth;
      heightTable[type] = boxHeight;
      partIndex[type] = parts;
      partOffsetX[type] = partDx;
      partOffsetY[type] = partDy;
      stepDurations[type] = durations;
      frameSeq[type] = frames;
   }

   private static boolean isLoaded(int type) {
      return frameSeq != null && type >= 0 && type < frameSeq.length && frameSeq[type] != null;
   }

   /**
    * Frees the tables of one type so that the next setType loads them again.
    */
   public static void unloadLevel(int type) {
      if (frameSeq == null || type < 0 || type >= frameSeq.length) {
         return;
      }

      frameSeq[type] = null;
      stepDurations[type] = null;
      frameOffsetX[type] = null;
      frameOffsetY[type] = null;
      widthTable[type] = null;
      heightTable[type] = null;
      partIndex[type] = null;
      partOffsetX[type] = null;
      partOffsetY[type] = null;
      partWidth[type] = null;
      partHeight[type] = null;
      partSrcX[type] = null;
      partSrcY[type] = null;
   }

   /**
    * Steps of the current animation, or null when the type or animation has none.
    */
   private short[] steps() {
      if (!isLoaded(sheet) || animation < 0 || animation >= frameSeq[sheet].length) {
         return null;
      }

      short[] seq = frameSeq[sheet][animation];
      return seq.length > 0 ? seq : null;
   }

   /**
    * Duration of step s of the current animation, 1 tick when there is no such step.
    */
   private int duration(int s) {
      short[] seq = steps();
      if (seq == null || s < 0 || s >= seq.length) {
         return 1;
      }

      return stepDurations[sheet][animation][s];
   }

   /**
    * Selects an animation and step and gives the step its full duration. The loop, pause and
    * hidden flags are left as they are.
    */
   public void setAnimation(int anim, int step) {
      animation = anim;
      this.step = step;
      doneStep = -1;
      delay = duration(step);
   }

   /**
    * True once a one-shot animation has shown its last step for the step's full duration.
    */
   public boolean isAnimDone() {
      return !looping && doneStep >= 0 && doneStep == step && doneAnim == animation;
   }

   /**
    * Advances one tick. The step moves on when delay runs out; a looping animation wraps to step
    * 0, a one-shot one stays on its last step and reports done.
    */
   public void update() {
      if (frozen) {
         return;
      }

      short[] seq = steps();
      if (seq == null) {
         // Nothing to play: a one-shot animation ends at once so that callers waiting on it go on.
         if (!looping) {
            doneAnim = animation;
            doneStep = step;
         }
         return;
      }

      // Callers write step and animation directly, so the step may be outside the animation.
      int last = seq.length - 1;
      if (step < 0) {
         step = 0;
      } else if (step > last) {
         step = last;
      }

      if (doneStep >= 0) {
         if (isAnimDone()) {
            return;
         }

         // Restarted by a caller. The delay it may have written is kept.
         doneStep = -1;
      }

      if (--delay > 0) {
         return;
      }

      if (step < last) {
         ++step;
      } else if (looping) {
         step = 0;
      } else {
         doneAnim = animation;
         doneStep = step;
         delay = 0;
         return;
      }

      delay = duration(step);
   }

   /**
    * Draws the current frame part by part, relative to the scroll position. A sprite anchored at
    * or below the HUD line (the portrait) is drawn full screen; world sprites are cut at the HUD
    * line. The caller's clip is restored before each part, since drawImageClipped resets it.
    * mirrored is passed on as drawImageClipped's mirror flag.
    */
   public void draw(Graphics g, int mirrored) {
      short[] seq = steps();
      if (hidden || seq == null || id < 0 || id >= Game.images.length || Game.images[id] == null) {
         return;
      }

      int frame = seq[step < 0 ? 0 : (step >= seq.length ? seq.length - 1 : step)];
      if (frame >= partIndex[sheet].length) {
         return;
      }

      int left = x - Game.scrollX - (frameOffsetX[sheet][frame] & 0xff);
      int top = y - Game.scrollY - (frameOffsetY[sheet][frame] & 0xff);
      boolean fullScreen = y - Game.scrollY >= 278;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      short[] parts = partIndex[sheet][frame];
      for (int k = 0; k < parts.length; ++k) {
         int part = parts[k];
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         Game.drawImageClipped(g, (byte)id, partSrcX[sheet][part] & 0xffff, partSrcY[sheet][part] & 0xffff,
               partWidth[sheet][part] & 0xff, partHeight[sheet][part] & 0xff, left + (partOffsetX[sheet][frame][k] & 0xff),
               top + (partOffsetY[sheet][frame][k] & 0xff), mirrored, fullScreen);
      }
   }
}
