/*
 * Sets up log4j file logging under the device's external storage, creating the log directory
 * before any log levels are applied.
 */
package com.fenrotia.logger;

import android.os.Environment;

import com.fenrotia.Configuration;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {

	public static void configure() {
		String baseSdCard = Environment.getExternalStorageDirectory().toString();

		File dir = new File(baseSdCard + Configuration.SD_CARD_PATH_LOGS);
		dir.mkdirs();

		final LogConfigurator logConfigurator = new LogConfigurator();

		// The file name is built by plain concatenation, so SD_CARD_PATH_LOGS must end with a
		// separator for the log to land inside the directory created above.
		logConfigurator.setFileName(baseSdCard + Configuration.SD_CARD_PATH_LOGS + "fenrotia.log");
		logConfigurator.setRootLevel(Level.DEBUG);

		// Set log level of a specific logger
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.configure();
	}

}
