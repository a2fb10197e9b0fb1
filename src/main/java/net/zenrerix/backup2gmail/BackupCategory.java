package net.zenrerix.backup2gmail;

/**
 * One kind of item that is backed up: typeName is "SMS", "MMS" or "Call log".
 */
public class BackupCategory {
	public final String typeName;

	public BackupCategory(String typeName) {
		this.typeName = typeName;
	}
}
