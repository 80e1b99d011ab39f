/*
 * Keeps a browsable history of board snapshots in a record store that is wiped and recreated on
 * construction. save appends a flattened board and moves the cursor to it, while first, last, next
 * and previous move the cursor and then call load to turn that record back into a rows-by-cols
 * array. The cursor current is a record ID, so it counts from 1, and count tracks how many records
 * this object has added.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** SaveGameStore class resposible for storing
  * board snapshots in a local record store */
public class SaveGameStore{

	/**
	 * Record IDs in a record store start at 1, so the cursor starts there.
	 */
	private int current = 1;
	private int count = 0;
	private String storeName = "";
	private int rows, cols;

	public SaveGameStore(byte rows, byte cols) throws IOException, RecordStoreException{
		storeName = "ChessSaveGame";
		try{
			// Dropping any store left from an earlier run makes record IDs restart at 1 for this
			// history.
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreException rse){
			// do nothing
		}
		RecordStore.openRecordStore(storeName, true).closeRecordStore();
		this.rows = rows;
		this.cols = cols;
	}

	public synchronized byte[][] next() throws RecordStoreException{
		current++;
		// Clamped so that stepping past the newest snapshot keeps returning it; with count 3 and
		// current 3, current stays 3.
		if (current > count){
			current = count;
		}
		return load();
	}

	public synchronized byte[][] previous() throws RecordStoreException{
		current--;
		if (current < 1){
			current = 1;
		}
		return load();
	}

	public synchronized byte[][] first() throws RecordStoreException{
		current = 1;
		return load();
	}

	public synchronized byte[][] last() throws RecordStoreException{
		current = count;
		return load();
	}

	private synchronized byte[][] load() throws RecordStoreException{
		byte[][] data = new byte[rows][cols];
		RecordStore store = null;
		int i = 0, j = 0;
		try{
			store = RecordStore.openRecordStore(storeName, true);
			// create blank record
			if(store.getNumRecords() == 0){
				// On an empty store a record with no data is added so that record ID 1 exists; the
				// caller gets an all-zero board and count becomes 1.
				store.addRecord(null, 0, 0);
				count++;
			}
			else{
				// load current record
				byte[] record = store.getRecord(current);
				if (record != null){
					// Bytes fill the board row by row: with 8 columns, the byte at index 9 lands
					// at row 1, column 1.
					for (int k = 0; k < record.length; k++){
						data[i][j] = record[k];
						j++;
						if(j == cols){
							j = 0;
							i++;
							if(i > rows){
								return data;
							}
						}
					}
				}
			}
		}
		finally{
			if(store != null){
				try{
					store.closeRecordStore();
				}
				catch(Exception e){}
			}
		}
		return data;
	}

	public synchronized void save(byte[][] data) throws IOException, RecordStoreException{
		// The board is flattened row by row into 64 bytes, reading only the first 8 rows and 8
		// columns of data.
		byte[] byteRepresentation = new byte[64];
		int k = 0;
		for (int i = 0; i< 8; i++){
			for ( int j = 0; j < 8; j++, k++){
				byteRepresentation[k] = data[i][j];
			}
		}

		RecordStore store = null;
		try{
			store = RecordStore.openRecordStore(storeName, false);
			store.addRecord(byteRepresentation, 0, byteRepresentation.length);
			count++;
			// The cursor jumps to the new record, so next returns it again and previous steps back
			// one.
			current = count;
		}
		finally{
			if(store != null){
				try{
					store.closeRecordStore();
				}
				catch(Exception e){}
			}
		}
	}

	public void deleteStore(){
		try{
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreNotFoundException rsnfe){}
		catch(RecordStoreException rse){}
	}

}
