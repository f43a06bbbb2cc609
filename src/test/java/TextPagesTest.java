/*
 * Walks the main menu through the help and controls pages, checking that each scrolls and stops
 * short of its end, then opens About and looks for a line ending in the version string.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextPagesTest {
   /** Help and controls scroll when longer than the page; About shows the MIDlet-Version. */
   @Test
   public void helpControlsAndAboutPages() throws Exception {
      GameDriver.startToMainMenu();
      for (int i = 0; i < 2; ++i) {
         // Item 4 opens menu 6 and item 5 opens menu 11.
         GameDriver.choose(4 + i, i == 0 ? 6 : 11);
         int lines = GameDriver.num("lineCount");
         assertTrue(lines > 7);
         for (int k = 0; k < lines; ++k) {
            GameDriver.press(GameDriver.DOWN);
         }
         // The index stops at lineCount minus 7, so with 20 lines, 20 down presses leave it at 13
         // and one up press gives 12.
         assertEquals(lines - 7, GameDriver.num("scrollIndex"));
         GameDriver.press(GameDriver.UP);
         assertEquals(lines - 8, GameDriver.num("scrollIndex"));
         GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);
      }

      GameDriver.choose(7, 7);
      String[] lines = (String[])GameDriver.get("Game", "lines");
      boolean version = false;
      for (int k = 0; k < GameDriver.num("lineCount"); ++k) {
         version |= lines[k].endsWith(" 1.0.0");
      }
      assertTrue(version);
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);
   }
}
