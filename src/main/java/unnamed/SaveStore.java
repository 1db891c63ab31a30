/*
 * Stores strings in one MIDP record store named by storeName, one string per record ID, encoded
 * and decoded through ByteCodec. writeRecord opens or creates the store, then appends or
 * overwrites, and closes it. readRecord returns the decoded record rid, or an empty string when
 * the store or record is absent.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
	
	public static String storeName = "SGOL";
	
	public final void writeRecord(int rid, String writeStr) {
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(storeName, true);
			// Free space in kilobytes, used only in the log line.
			int table = rs.getSizeAvailable() / 1024;
			byte[] writeStrInByte = ByteCodec.encodeChars(writeStr);
			GameUtils.logMessage("RMS总容量:"+table+" 写入大小:"+writeStrInByte.length/1024);
			// With 2 records, rid 3 appends a new record while rid 2 overwrites record 2.
			if(rs.getNumRecords()<rid)
				rs.addRecord(writeStrInByte,0,writeStrInByte.length);
			else
				rs.setRecord(rid, writeStrInByte,0,writeStrInByte.length);
			GameUtils.logMessage("RMS ID "+rid+" Write:"+writeStr);
		}
		catch (Exception ex) {
			GameUtils.logMessage("Write RS:"+ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			// rs stays null if opening failed, leaving nothing to close.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				}
				catch (RecordStoreException ex1) {
					ex1.printStackTrace();
				}
			}
		}
	}
	
	public final String readRecord(int rid){
		 int rsExists = 0; 		
		 RecordStore rs = null;
		 String tmpStr = "";
		 try{
			String[] rsList;
			// An absent store is created with an empty record, and tmpStr stays empty.
			if ((rsList = RecordStore.listRecordStores()) != null){
				for (int i = 0; i < rsList.length; i++ ){
					
					if (rsList[i].equals(storeName)){
							rsExists = 1;
						
							break;
					}
				}
			}
			
			if(rsExists == 0){
				String info = "";
				byte[] data = info.getBytes();
				rs = RecordStore.openRecordStore(storeName,true);
				if(rs.getNumRecords()<rid)
					rs.addRecord(data,0,data.length);
			}
			else{
				rs = RecordStore.openRecordStore(storeName,true);
				// A rid outside 1 to the record count, such as 0, leaves tmpStr empty.
				if(rs.getNumRecords()>=rid&&rid>=1){
					byte[] rec_data = rs.getRecord(rid);
					tmpStr = ByteCodec.decodeChars(rec_data);
					GameUtils.logMessage("RMS ID "+rid+" Read:"+tmpStr);
				}
			}
		}
		catch (Exception ex){
			// Errors are only logged, not rethrown.
			GameUtils.logMessage("RMS read error:"+ex.getMessage());
		}
		 finally{
		
				if (rs != null){
					try{
							
						rs.closeRecordStore();
					}
					catch (RecordStoreException ex2){
						// no action
					}
				}
			}
		return tmpStr;
	}
}
