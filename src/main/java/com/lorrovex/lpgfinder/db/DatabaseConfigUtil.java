package com.lorrovex.lpgfinder.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Writes the ORMLite static class config file.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	/**
	 * Run as a standalone Java program, not on the device, to regenerate the file named below.
	 */
	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}
}
