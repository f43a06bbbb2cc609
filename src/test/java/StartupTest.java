import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
   /** Both logos, the loader's steps, the language menu; with a save record the sound question. */
   @Test
   public void startsThroughLogosToLanguageMenuThenToSoundQuestion() throws Exception {
      GameDriver.start();
      GameDriver.frames(1);
      assertEquals(0, GameDriver.num("screenState"));
      assertNotNull(((Object[])GameDriver.get("Game", "images"))[0]);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.num("screenState") == 1;
         }
      }, 200);
      assertNotNull(((Object[])GameDriver.get("Game", "images"))[1]);
      GameDriver.until(new GameDriver.Condition() {
         public boolean holds() throws Exception {
            return GameDriver.num("screenState") == 3;
         }
      }, 200);
      assertTrue(GameDriver.num("stepIndex") > 11);
      assertEquals(0, GameDriver.menu());
      assertEquals(1, GameDriver.num("languageCount"));

      // Answering the sound question saves the record, so the next start asks it again, with
      // the saved answer preselected.
      GameDriver.pressTo(GameDriver.FIRE, 1);
      GameDriver.press(GameDriver.DOWN);
      GameDriver.pressTo(GameDriver.FIRE, 2);
      GameDriver.restart();
      GameDriver.startToMenuAgain();
      assertEquals(1, GameDriver.menu());
      assertEquals(1, GameDriver.selected(1));
   }
}
