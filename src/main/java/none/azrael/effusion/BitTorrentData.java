/*
 * Backs a Swing table of transfers, where each row is a six-string array in the column order of
 * columnNames. Rows are added with addEntry and read by the table through getValueAt. The
 * per-field getters and setters index the same arrays by position, so index 0 is the filename and
 * index 5 the upload rate. The setters change the stored array in place and fire no table event.
 */
package none.azrael.effusion;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class BitTorrentData extends AbstractTableModel {
	final String[] columnNames = {"Filename (Size)","% Completed",
			"Time left",
			"Destination",
			"Download Rate",
			"Upload Rate"};
	private Vector data = new Vector();

	/**
	 * A wrong-length row is refused with 0, which a successful add never returns because the size
	 * is at least 1 afterwards. The array itself is stored, not a copy, so later writes to it by
	 * the caller show in the table.
	 */
	public int addEntry(String [] entry){
		if (entry.length != columnNames.length){
			System.out.println("ERROR: cannot create bittorrent data with more or less than 6 fields");
			return 0;
		}
		data.add(entry);
		System.out.println("Just added a BitTorrentData Entry as entry: " + data.size());
		fireTableDataChanged();
		return data.size();
	}
	// returns the new size of data after the remove
	public int remEntry(int entry) {
		// Shifts every later row down by one, so indexes held elsewhere go stale.
		data.remove(entry);
		fireTableRowsDeleted(entry, entry);
		return data.size();
	}
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return data.size();
	}
	
	public Object getValueAt(int row, int col) {
		return ((String [])data.get(row))[col];
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public String getFilename(int i) {
		return ((String [])data.get(i))[0];
	}
	public String getPercentage(int i) {
		return ((String [])data.get(i))[1];
	}
	public String getTime(int i) {
		return ((String [])data.get(i))[2];
	}
	public String getDestination(int i) {
		return ((String [])data.get(i))[3];
	}
	public String getDownloadRate(int i) {
		return ((String [])data.get(i))[4];
	}
	public String getUploadRate(int i) {
		return ((String [])data.get(i))[5];
	}
	
	/**
	 * A wrong length is only logged. Otherwise each field of the existing row array is overwritten
	 * in place, and no table event is fired here.
	 */
	public void setEntry(int i, String add[]) {
		if (add.length != columnNames.length){
			System.out.println("ERROR: cannot set bittorrent data with more or less than 6 fields");
		} else {
			((String [])data.get(i))[0] = add[0];
			((String [])data.get(i))[1] = add[1];
			((String [])data.get(i))[2] = add[2];
			((String [])data.get(i))[3] = add[3];
			((String [])data.get(i))[4] = add[4];
			((String [])data.get(i))[5] = add[5];
		}
	}
	public void setFilename(int i, String add) {
		((String [])data.get(i))[0] = add;
	}
	public void setPercentage(int i, String add) {
		((String [])data.get(i))[1] = add;
	}
	public void setTime(int i, String add) {
		((String [])data.get(i))[2] = add;
	}
	public void setDestination(int i, String add) {
		((String [])data.get(i))[3] = add;
	}
	public void setDownloadRate(int i, String add) {
		((String [])data.get(i))[4] = add;
	}
	public void setUploadRate(int i, String add) {
		((String [])data.get(i))[5] = add;
	}
}
