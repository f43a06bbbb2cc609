/*
 * On the first start, answers language menu 0 and then yes on sound menu 1, checking that track 0
 * plays. After a restart, answers no with DOWN and confirm, checking that sound is off and no
 * music plays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundChoiceTest {
   /** First start: the language, then "yes" to sound; the next start answers "no". */
   @Test
   public void soundQuestionSetsSoundOnOrOff() throws Exception {
      GameDriver.startToMenu();
      assertEquals(0, GameDriver.menu());
      GameDriver.pressTo(GameDriver.FIRE, 1);
      assertEquals(0, GameDriver.selected(1));
      GameDriver.pressTo(GameDriver.FIRE, 2);
      assertTrue(GameDriver.flag("soundOn"));
      // Music starts a few frames after the answer, so frames run before the track is checked.
      GameDriver.frames(10);
      assertEquals(0, GameDriver.num("currentTrack"));
      assertTrue(GameDriver.playing());

      GameDriver.restart();
      GameDriver.startToMenuAgain();
      // The second start skips the language menu and opens at sound menu 1 with item 0 selected.
      assertEquals(1, GameDriver.menu());
      assertEquals(0, GameDriver.selected(1));
      GameDriver.press(GameDriver.DOWN);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      assertFalse(GameDriver.flag("soundOn"));
      GameDriver.frames(10);
      assertFalse(GameDriver.playing());
   }
}
