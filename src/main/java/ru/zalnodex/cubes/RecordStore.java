/*
 * Mimics a record store interface without holding any data: openRecordStore returns a fresh
 * instance, writes, closes and deletes do nothing, and every read comes back empty, false or null.
 */
package ru.zalnodex.cubes;

public class RecordStore {
	public class RecordEnumeration {
		public boolean hasNextElement() {
			return false;
		}

		public byte[] nextRecord() {
			return null;
		}
	}

	public class RecordStoreException extends Exception {

	}

	private RecordStore(String name) {

	}

	public void closeRecordStore() throws RecordStoreException {

	}

	static public RecordStore openRecordStore(String name, boolean create)
			throws RecordStoreException {
		return new RecordStore(name);
	}

	public void addRecord(byte[] bytes, int start, int len)
			throws RecordStoreException {

	}

	static public String[] listRecordStores() throws RecordStoreException {
		return null;
	}

	public static void deleteRecordStore(String name)
			throws RecordStoreException {

	}

	/**
	 * Returns null whatever the filter, comparator or flag, so callers must check for null before
	 * calling hasNextElement.
	 */
	public RecordEnumeration enumerateRecords(Object filter, Object comparator,
			boolean has) {
		return null;
	}
}
