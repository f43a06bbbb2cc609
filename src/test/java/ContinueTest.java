/*
 * Wins the first campaign mission and restarts the MIDlet, which gives fresh statics but keeps the
 * record store. It then checks that Continue, item 1 of the main menu, reopens mission 1 in
 * campaign mode with the saved total.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
   /** After a won campaign mission and a restart, Continue resumes the next mission. */
   @Test
   public void continueResumesSavedMission() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.startCampaign();
      GameDriver.winMission(15);
      int total = GameDriver.num("totalScore");
      GameDriver.restart();
      GameDriver.startToMenuAgain();
      GameDriver.pressTo(GameDriver.FIRE, 2);
      assertEquals(1, GameDriver.selected(2));
      GameDriver.pressTo(GameDriver.FIRE, 17);
      assertEquals(1, GameDriver.num("levelIndex"));
      assertTrue(GameDriver.flag("campaignMode"));
      assertEquals(total, GameDriver.num("totalScore"));
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilPlaying();
      assertEquals(1, GameDriver.num("levelIndex"));
      // An odd mission index gets a squad of three.
      assertEquals(3, GameDriver.num("squadSize"));
   }
}
