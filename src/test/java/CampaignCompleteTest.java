/*
 * Wins all twelve campaign missions through the driver and keeps the running total shown after
 * each win. It then checks that the final total is first in the high-score table under the
 * campaign name "BBAA", that maxLevel reaches 12 and that savedLevel is reset to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignCompleteTest {
   /** After the twelfth mission the campaign total enters the high scores under the name. */
   @Test
   public void totalEntersHighScores() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.startCampaign();
      String total = null;
      for (int level = 0; level < 12; ++level) {
         assertEquals(level, GameDriver.num("levelIndex"));
         GameDriver.winMission(15);
         total = String.valueOf(GameDriver.num("totalScore"));
         GameDriver.frames(60);
         GameDriver.press(GameDriver.FIRE);
         // Only levels 0 to 10 are followed by the next briefing (menu 17). After the twelfth win
         // the test waits for menu 18 instead.
         if (level < 11) {
            GameDriver.untilMenu(17, 100);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.untilPlaying();
         }
      }
      GameDriver.untilMenu(18, 100);
      GameDriver.pressTo(GameDriver.FIRE, 4);
      assertEquals(12, GameDriver.num("maxLevel"));
      String[] names = (String[])GameDriver.get("Game", "names");
      String[] scores = (String[])GameDriver.get("Game", "scoreTexts");
      assertEquals("BBAA", names[0]);
      assertEquals(total, scores[0]);
      assertEquals(-1, GameDriver.num("savedLevel"));
   }
}
