/*
 * Opens name entry from main-menu item 0, edits the four-character buffer with the arrow keys and
 * key '2', then confirms through to menu 17 and checks the stored name, level 0, campaign mode and
 * that briefing lines were loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest {
   /** New game: letters up/down, position left/right, confirm leads to the first briefing. */
   @Test
   public void nameEntryLeadsToFirstBriefingAndKeepsName() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.choose(0, 16);
      assertEquals("AAAA", GameDriver.get("Game", "nameBuffer").toString());
      GameDriver.press(GameDriver.UP);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.press('2');
      GameDriver.press('2');
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(GameDriver.DOWN);
      // The expected text implies that UP turns A into B, that DOWN turns A into a space, that two
      // presses of '2' turn A into C, and that the third LEFT from position 0 wraps round to
      // position 3, whose DOWN gives the last space.
      assertEquals("B C ", GameDriver.get("Game", "nameBuffer").toString());
      GameDriver.pressTo(GameDriver.FIRE, 17);
      // The name is stored with its spaces exactly as shown in the buffer.
      assertEquals("B C ", GameDriver.get("Game", "playerName"));
      assertEquals(0, GameDriver.num("levelIndex"));
      assertTrue(GameDriver.flag("campaignMode"));
      assertTrue(GameDriver.num("lineCount") > 0);
   }
}
