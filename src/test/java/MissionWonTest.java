import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MissionWonTest {
   /**
    * A won mission: the tally (time bonus, survivors, success bonus, campaign total), the next
    * briefing with the progress saved; three survivors of a squad mission earn a star.
    */
   @Test
   public void tallyNextBriefingSavedAndStar() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.startCampaign();
      GameDriver.winMission(15);
      int health = GameDriver.unitField(GameDriver.object(0), "health");
      short[] counts = (short[])GameDriver.get("Game", "scoreCounts");
      int base = 10 * counts[0] + 20 * counts[1] + 5 * counts[2] + 30 * counts[3];
      int score = GameDriver.num("score");
      assertEquals(2, GameDriver.num("missionState"));
      // The points of the destroyed objects, the time bonus (220 s less the seconds played),
      // health + 100 for the surviving unit and 500 for success.
      int rest = score - base - (health + 100) - 500;
      assertTrue("score " + score + " base " + base, rest > 200 && rest <= 220);
      assertEquals(score, GameDriver.num("totalScore"));
      assertEquals(0, GameDriver.num("stars"));
      GameDriver.frames(60);
      assertEquals(String.valueOf(score), GameDriver.call("Game", "digitsToString", new Class[] {byte.class}, new Object[] {Byte.valueOf((byte)4)}));
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilMenu(17, 100);
      assertEquals(1, GameDriver.num("levelIndex"));
      RecordStore store = RecordStore.openRecordStore("BHD", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      assertEquals(1, record[3]);

      // The squad mission with all three alive earns the star.
      GameDriver.press(GameDriver.FIRE);
      GameDriver.untilPlaying();
      GameDriver.winMission(15);
      assertTrue(GameDriver.flag("bonusFlag"));
      assertEquals(1, GameDriver.num("stars"));
      assertEquals(2, GameDriver.num("levelIndex"));
   }
}
