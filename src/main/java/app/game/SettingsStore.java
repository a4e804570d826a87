package app.game;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
   public static RecordStore rs = null;   // Java ME record store for persistent settings

   /**
    * Mode 0 loads record 1 into GameCore and mode 1 writes GameCore into it. Both modes then
    * refresh the labels. On first use the record is created with sound and vibration on.
    */
   public static void accessSettings(byte mode) {
      byte[] data = new byte[3];   // [soundOn, vibrationOn, unused]

      try {
         rs = RecordStore.openRecordStore("MAZE_IM", true);

         // Initialize defaults if the store is new
         if(rs.getNumRecords() == 0) {
            data[0] = 1;   // sound on
            data[1] = 1;   // vibration on
            rs.addRecord(data, 0, data.length);
         }

         switch(mode) {
         case 0:   // Read settings into GameCore statics
            byte[] record = rs.getRecord(1);
            GameCore.soundOn = record[0];
            GameCore.vibrationOn = record[1];
            rs.closeRecordStore();
            break;
         case 1:   // Write GameCore statics to the store
            data[0] = GameCore.soundOn;
            data[1] = GameCore.vibrationOn;
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
         }

         GameCore.soundLabel = GameCore.soundOn == 1?"LIG.":"DESLIG.";
         if(GameCore.vibrationOn == 1) {
            GameCore.vibraLabel = "LIG.";
            return;
         }

         GameCore.vibraLabel = "DESLIG.";
      } catch (Exception e) {
         System.err.println("Msg: " + e.toString());
      }
   }
}
