import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoresTest {
   /** The built-in table on a first start; on a later start the table kept in the save record. */
   @Test
   public void builtInTableFirstThenSavedTable() throws Exception {
      GameDriver.startToMainMenu();
      GameDriver.choose(6, 4);
      assertEquals(10, GameDriver.num("recordCount"));
      assertEquals("Tess", ((String[])GameDriver.get("Game", "names"))[0]);
      for (int i = 0; i < 8; ++i) {
         GameDriver.press(GameDriver.DOWN);
      }
      assertEquals(6, GameDriver.num("scoreScroll"));
      GameDriver.pressTo(GameDriver.SOFT_RIGHT, 2);

      // The sound answer saved the table with the settings; a changed entry shows on the next start.
      RecordStore store = RecordStore.openRecordStore("BHD", false);
      byte[] record = store.getRecord(1);
      String text = new String(record, "ISO-8859-1");
      int at = text.indexOf("Tess");
      record[at + 3] = 'a';
      store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
      GameDriver.restart();
      GameDriver.startToMenuAgain();
      assertEquals("Tesa", ((String[])GameDriver.get("Game", "names"))[0]);
      assertEquals(10, GameDriver.num("recordCount"));
   }
}
