package com.selretec.tv;

/**
 * Trace is on and logging is off by default.
 */
final class VersionInfo {
	private static int outputMode = 2;
	private static int inputMode = 1;
	private static int debugLevel = 0;
	private static int logEnabled = 0;
	private static int traceEnabled = 1;

	private static String versionName = "2.6.1279";
	
	static int getOutputMode() {
		return outputMode;
	}

	static void setOutputMode(int outputMode) {
		VersionInfo.outputMode = outputMode;
	}

	static int getInputMode() {
		return inputMode;
	}

	static void setInputMode(int inputMode) {
		VersionInfo.inputMode = inputMode;
	}



	static String getVersionName()
	{
		return versionName;
	}

	/**
	 * Only 1 enables logging; any other value disables it.
	 */
	static void setLogEnabled(int enabled)
	{
		if(enabled == 1) {
			logEnabled = 1;
		} else{
			logEnabled = 0;
		}
	}

	static int getLogEnabled()
	{
		return logEnabled;
	}

	/**
	 * Only 0 disables tracing; any other value enables it.
	 */
	static void setTraceEnabled(int enabled)
	{
		if(enabled == 0) {
			traceEnabled = 0;
		} else{
			traceEnabled = 1;
		}
	}

	static int getTraceEnabled()
	{
		return traceEnabled;
	}
}
