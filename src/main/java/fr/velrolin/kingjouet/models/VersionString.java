package fr.velrolin.kingjouet.models;

/**
 * Compares dot-separated version names number by number: 1.9 is older than 1.10, and a missing
 * part counts as 0, so 2.0 equals 2.0.0.
 */
public class VersionString {

	private String mVersion;

	public VersionString currentVersion(String version) {
		mVersion = version;
		return this;
	}

	public boolean isOlderThan(String otherVersion) {
		String[] parts = mVersion.split("\\.");
		String[] otherParts = otherVersion.split("\\.");
		for(int index = 0; index < Math.max(parts.length, otherParts.length); index++) {
			int number = index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
			int otherNumber = index < otherParts.length ? Integer.parseInt(otherParts[index].trim()) : 0;
			if(number != otherNumber) {
				return number < otherNumber;
			}
		}
		return false;
	}

}
