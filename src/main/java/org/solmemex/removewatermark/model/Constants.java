/*
 * Shared integer codes and string keys for toast, filter and media types, notification ids, intent
 * extras, preferences, speed and save choices, and request codes. Codes are distinct only within a
 * group: FilterTypeText and MediaTypeGIF both equal 73, so a value must be compared against
 * constants from its own group.
 */
package org.solmemex.removewatermark.model;

public class Constants {

    /**
     * These ints and the two PreferenceRecent keys are static but not final, so they are not
     * constant expressions and cannot be used as switch case labels; the final constants below
     * can.
     */
    public static int ToastTypeInfo = 1;
    public static int ToastTypeWarning = 2;
    public static int ToastTypeSuccess = 3;
    public static int ToastTypeError = 4;
    /**
     * Filter-related codes span 73 to 93 and are declared out of numeric order, with the two
     * RemoveLOGO codes and RESULT_REPROCESS taking 90 to 92 in between.
     */
    public static int FilterTypeImage = 74;
    public static int FilterTypeText = 73;
    public static int FilterTypeTextSelected = 75;
    public static int FilterTypeTextFontSelected = 76;
    public static int FilterTypeTextColorSelected = 77;

    public static int FilterTypeTextDecreaseSize = 80;
    public static int FilterTypeDeleted = 81;
    public static int FilterTypeDuration = 82;
    public static int FilterTypeShowImageArea = 83;
    public static int FilterTypeShowTextArea = 84;
    public static int FilterTypeShowMainArea = 85;
    public static int FilterTypeFlip = 86;
    public static int FilterTypeBringToFront = 87;
    public static int FilterTypeClone = 88;
    public static int FilterTypeOpacity = 89;
    public static int FilterTypeTextIncreaseSize = 79;
    public static int FilterTypeTextShadowSelected = 93;
    public static int RemoveLOGOFilterCrop = 90;
    public static int RemoveLOGOFilterDeLOGO = 91;
    public static int RESULT_REPROCESS = 92;

    /**
     * The two ids differ, so posting one notification through Android's notification manager does
     * not replace the other.
     */
    public static int VideoProcessingNotificationId = 9837;
    public static int VideoProcessedNotificationId = 93337;

    /**
     * Each value is the literal key text that is written, so changing a preference key's value
     * stops finding data saved under the old text.
     */
    public static final String IntentData = "IntentData Remove WaterMark";
    public static final String IntentDataOperationType = "IntentDataOperationType";
    public static final String IntentDataMediaType = "IntentDataMediaType";
    public static final String IntentDataEntitiesData = "IntentDataEntitiesData";
    public static final String IntentDataSelectMediaInDirectoryOnly = "IntentDataSelectMediaInDirectoryOnly";
    public static final String IntentDataDoNotSelectMediaInDirectory = "IntentDataDoNotSelectMediaInDirectory";
    public static final String PreferenceRemembered = "PreferenceRemembered";
    public static final String PreferenceMediaWatchedWithOutAD = "PreferenceMediaWatchedWithOutAD";
    public static final String PreferenceMediaSharedWithoutAd = "PreferenceMediaSharedWithoutAd";
    public static final String PreferenceReviewSubmitted = "PreferenceReviewSubmitted";
    public static final String PreferenceVideoSelectedSpeed = "PreferenceVideoSelectedSpeed";
    public static String PreferenceRecentImageLOGOS = "PreferenceRecentImageLOGOS";
    public static String PreferenceRecentGIFLOGOS = "PreferenceRecentGIFLOGOS";

    public static final String PreferenceOverwriteOrSaveAsNew = "PreferenceOverwriteOrSaveAsNew";

    public static final String PreferenceTotalVideosConverted = "PreferenceTotalVideosConverted";

    /**
     * Speed choices use 619 to 622 and save choices use 625 and 627, so a stored preference value
     * identifies its own group.
     */
    public static final int ConstantSelectedSpeedFast = 619;
    public static final int ConstantSelectedSpeedSlow = 620;
    public static final int ConstantSelectedSpeedSlowest = 621;
    public static final int ConstantSelectedSpeedUltrafast = 622;
    public static final int ConstantOverwriteVideo = 625;
    public static final int ConstantSaveAsNew = 627;

    /**
     * Request codes and selection modes share the 122 to 127 range without repeats, so any of them
     * can be told apart in one comparison.
     */
    public static final int ShareMediaRequestCode = 122;
    public static final int WatchMediaRequestCode = 123;
    public static final int MediaSelectionModeImage = 124;
    public static final int MediaSelectionModeVideo = 125;
    public static final int AddWatermarkMode = 126;
    public static final int RemoveWatermarkMode = 127;

    /**
     * Media types run 70 to 73 and shell message types 68 to 69.
     */
    public static final int MediaTypeVideo = 70;
    public static final int MediaTypeImage = 71;
    public static final int MediaTypeFolder = 72;
    public static final int MediaTypeGIF = 73;
    public static final int ShellTypeError = 68;
    public static final int ShellTypeInfo = 69;
}
