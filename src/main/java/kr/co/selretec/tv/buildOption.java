/*
 * Holds the app's build options as constants: region codes, the video codec choice, software codec
 * size limits, recording paths and format, logging and debug switches, settings toggles and
 * on-screen offsets. Every field is public static final with a constant value, so Java inlines it
 * into the classes that read it, and those classes must be recompiled after a change.
 */
package kr.co.selretec.tv;

public class buildOption {
	public static final int GUI_STYLE = 0;
	public static final boolean ADD_GINGA_NCL = false;

	// For Customer
	public static final int JAPAN = 0;
	/**
	 * Region codes run 0 to 8 in three groups of three: the plain region, its ONESEG variant at
	 * base plus 3, then its FILE variant at base plus 6, so Brazil is 1, 4 and 7.
	 */
	public static final int BRAZIL = 1;
	public static final int PHILIPPINES = 2;
	public static final int JAPAN_ONESEG = 3;
	public static final int BRAZIL_ONESEG = 4;
	public static final int PHILIPPINES_ONESEG = 5;
	public static final int JAPAN_FILE = 6;
	public static final int BRAZIL_FILE = 7;
	public static final int PHILIPPINES_FILE = 8;
	public static final String CUSTOMER = "FCI COMMON";

	public static final boolean ADD_LOUD_SPEAKER = true;

	// For Video Codec
	public static final int VIDEOCODEC_TYPE_MEDIACODEC = 0;
	public static final int VIDEOCODEC_TYPE_SWCODEC = 1;
	/**
	 * Picks one of the two codec constants above; 0 selects the MediaCodec entry.
	 */
	public static final int VIDEO_CODEC_TYPE = VIDEOCODEC_TYPE_MEDIACODEC;

	// Maximum video size for the software codec.
	public static final int SWCODEC_MAX_VIDEO_WIDTH	= 1920;
	/**
	 * Both limits are multiples of 16: 1920 is 120 × 16, and 1088 is 68 × 16, the first multiple
	 * above 1080.
	 */
	public static final int SWCODEC_MAX_VIDEO_HEIGHT = 1088;

	// Recording
	public static final boolean RECORD_FUNCTION_USE = true;
	public static final String ROOT_RECORDED_PATH = "MobileTV";
	public static final String ROOT_CAPTURED_PATH = "Pictures/MobileTV";
	/**
	 * Both drive paths end in a slash, and the two folder names above have no leading slash.
	 */
	public static final String PHONE_DRIVE_PATH = "/mnt/sdcard/";
	public static final String SECOND_DRIVE_PATH = "/storage/sdcard1/";

	public static final int RECORDING_FILE_SYSTEM_MODE  = 0;
	public static final int RECORDING_TYPE_MP4			= 0;
	public static final int RECORDING_TYPE_TS			= 1;
	/**
	 * Set to the TS constant, 1, rather than MP4, 0.
	 */
	public static final int RECORDING_TYPE				= RECORDING_TYPE_TS;
	
	public static final int RECORDING_CLIP_SIZE			= 1800;
	
	public static final boolean SKIP_AV_ERROR_DATA = true;

	public static final int FCI_SOLUTION_MODE = 7;

	public static final int LOG_CAPTURE_MODE = 0;
	public static final boolean FCI_SOLUTION_LOG_ON = true;
	public static final int REGISTER_DEBUG = 0;

	public static final boolean ADD_DEBUG_SCREEN = false;
	public static final boolean ADD_TS_CAPTURE = false;
	
	/* VIEW_PHY_CH
	 * 	true : show phy channel no
	 *  false : hide phy channel no
	 */
	public static final boolean VIEW_PHY_CH = true;
	public static final boolean SETTING_LOCALE_USE		= true;
	public static final boolean SETTING_PASSWORD_USE	= true;
	public static final boolean SETTING_PARENTAL_USE	= true;
	public static final boolean SETTING_RESTORE_USE 	= true;
	
	public static final boolean INTRO_ANIMATION			= false;
	
	public static final boolean USE_REF_TIME			= false;
	
	public static final int CHANNLE_CHANGE_PROC_SHIFT_X = 0;
	public static final int CHANNLE_CHANGE_PROC_SHIFT_Y = 0;
	public static final int TOAST_SHIFT_X = 0;
	public static final int TOAST_SHIFT_Y = 200;
}
