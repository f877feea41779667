package unnamed;

/**
 * These are space-separated hex bytes for SwipeSender.send, which sends one 12-tone frame per
 * token plus a checksum frame. Every token must be exactly two hex digits, and either letter case
 * parses. The first token never counts toward the checksum.
 */
public final class CommandCodes {
    public static String cmd0101 = "01 01";
    public static String cmd0107 = "01 07";
    public static String cmd0106 = "01 06";
    public static String cmd0105 = "01 05";
    public static String cmd1102 = "11 02";
    public static String cmd1b02 = "1b 02";
    public static String cmd1106 = "11 06";
    public static String cmd0b09 = "0b 09";
    public static String cmd0b0a = "0b 0a";
    public static String cmd0102 = "01 02";
    public static String cmd0103 = "01 03";
    public static String cmd0104 = "01 04";
    public static String cmd020705 = "02 07 05";
    public static String cmd02070a = "02 07 0A";
    public static String cmd020801 = "02 08 01";
    public static String cmd020802 = "02 08 02";
    public static String cmd020803 = "02 08 03";
    public static String cmd03070700 = "03 07 07 00";
    public static String cmd03070000 = "03 07 00 00";
    public static String cmd03070b00 = "03 07 0b 00";
    public static String cmd09070300050084000008 = "09 07 03 00 05 00 84 00 00 08";
    public static String cmd030700 = "03 07 00";
    public static String cmd030701 = "03 07 01";
    public static String cmdFf3f = "ff 3f 00 00 00 00 00 00";
    public static String cmd333f = "33 3f 00 00 00 00 00 00";
    public static String cmd323f = "32 3f 00 00 00 00 00 00";
    public static String cmd020300 = "02 03 00";
    public static String cmd020301 = "02 03 01";
    public static String cmd020302 = "02 03 02";
    public static String cmd040303 = "04 03 03";
    public static String cmd020304 = "02 03 04";
}
