/*
 * Swing table model for shared torrents, where each row is a two-string array of filename and
 * path. Rows are added with addEntry and shown through getValueAt.
 */
package none.azrael.effusion;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class SharedTorrentData extends AbstractTableModel {
	final String[] columnNames = {"Filename",
			"Path"};
	private Vector data = new Vector();

	public int addEntry(String [] entry){
		if (entry.length != columnNames.length){
			System.out.println("ERROR: cannot create bittorrent data with more or less than 2 fields");
			return 0;
		}
		data.add(entry);
		System.out.println("Just added a BitTorrentData Entry as entry: " + data.size());
		fireTableDataChanged();
		return data.size();
	}
	// returns the new size of data after the remove
	public int remEntry(int entry) {
		// Unlike addEntry, removal fires no table event, so listeners are not told about it here.
		data.remove(entry);
		return data.size();
	}
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return data.size();
	}
	
	public Object getValueAt(int row, int col) {
		String ret = "";
		// A bad row or column index is caught and its message printed, and the cell then shows as
		// an empty string.
		try{
			ret =  ((String [])data.get(row))[col];
		} catch (Exception ex){
			System.out.println(ex.getMessage());
		}
		return ret;
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}
	
}
