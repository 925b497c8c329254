/*
 * Wraps one RMS record store, opened or created by name in the constructor, and keeps single ints
 * or strings as records, encoded with DataOutputStream and decoded with DataInputStream. The add
 * methods append a new record and return its id, the set methods overwrite a record by id, and the
 * get methods decode the value at the start of a record. Checked store and stream errors are
 * printed, not thrown, so the adding and reading methods fall back to 0 or null. A record must be
 * read with the same type it was written with, since writeInt stores four bytes and writeUTF a
 * length-prefixed string.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class PrefStore{

	public RecordStore store;
	private String storeName;

	public PrefStore(String recordStoreName) {
		storeName = recordStoreName;
		// openStore returns null if opening fails, so store may be null after construction;
		// addInt, addString and hasRecords check for that.
		store = openStore();
	}

	private RecordStore openStore() {
		RecordStore returnStore = null;
		try {
			// The true argument creates the store when none exists under this name.
			returnStore = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return returnStore;
	}



	/*
	 * Adds int to Record Store and returns added record id
	 */
	public final int addInt(int writeInt) {
		// 0 is returned on failure; RMS record ids start at 1, so 0 never names a real record.
		int recordId = 0;
		if (store == null) return recordId; //the store could not be opened
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(writeInt); 
			byte[] data = baos.toByteArray();
			// The id comes from the store; in a new store the first record added gets id 1.
			recordId = store.addRecord(data, 0, data.length);
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return recordId;
	}

	/*
	 * Adds String to Record Store and returns added record id
	 */
	public final int addString(String writeString) {
		int recordId = 0;
		if (store == null) return recordId; //the store could not be opened
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeUTF writes a two-byte length followed by modified UTF-8 bytes, so getString
			// must be used to read the record back.
			dos.writeUTF(writeString); 
			byte[] data = baos.toByteArray();
			recordId = store.addRecord(data, 0, data.length);
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return recordId;
	}


	/*
	 * Writes int into the record with the given id
	 */
	public final void setInt(int writeInt, int recordId) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The int is written as four big-endian bytes; for example 7 is stored as 00 00 00 07.
			dos.writeInt(writeInt); 
			byte[] data = baos.toByteArray();
			// setRecord replaces the whole record, so writing an int over a string record changes
			// what the record holds.
			store.setRecord(recordId, data, 0, data.length);
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}


	/*
	 * Writes String into the record with the given id
	 */
	public final void setString(String writeString, int recordId) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(writeString); 
			byte[] data = baos.toByteArray();
			store.setRecord(recordId, data, 0, data.length);
			dos.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public final boolean hasRecords()
	{
		boolean hasRecord = false;
		if (store == null) return hasRecord; //the store could not be opened
		try {
			int numRecords = store.getNumRecords();
			// An empty store reports false, as does a store that failed to open.
			if(numRecords > 0)
			{
				hasRecord = true;
			}else{
				hasRecord = false;
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		}
		return hasRecord;
	}

	public final int getInt(int targetId){
		int returnValue = 0;
		try {
			DataInputStream din;
			// getRecord gives the record's bytes; readInt takes the first four and ignores any
			// that follow.
			byte[] recData = store.getRecord(targetId);
			ByteArrayInputStream bais = new ByteArrayInputStream(recData);
			din = new DataInputStream(bais);
			// A record shorter than four bytes makes readInt throw EOFException, an IOException,
			// and 0 is returned.
			returnValue = din.readInt();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	public final String getString(int targetId){
		String returnValue = null;
		try {
			DataInputStream din;
			byte[] recData = store.getRecord(targetId);
			ByteArrayInputStream bais = new ByteArrayInputStream(recData);
			din = new DataInputStream(bais);
			// On any caught error returnValue stays null, so callers must check for it.
			returnValue = din.readUTF();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

}
