package unnamed;

import android.os.Build;

public final class ProfileSelector {
    /**
     * There is one shared instance per manufacturer group, created with the class. selectProfile
     * returns these and never makes new ones.
     */
    private static AudioProfile motorolaProfile = new ReversedRatesProfile();
    private static AudioProfile samsungProfile = new DeviceRatesProfile();
    private static AudioProfile htcProfile = new HtcProfile();
    private static AudioProfile xiaomiProfile = new LowFirstAltProfile();
    private static AudioProfile sonyEricssonProfile = new LowFirstProfile();
    private static AudioProfile meizuProfile = new ColumnPatternProfile();
    private static AudioProfile coolpadProfile = new CoolpadProfile();
    private static AudioProfile ktouchProfile = new KtouchProfile();
    private static AudioProfile lenovoProfile = new PatternTwoProfile();
    private static AudioProfile philipsProfile = new InvertedPatternProfile();
    private static AudioProfile huaweiProfile = new HuaweiProfile();
    private static AudioProfile alpsProfile = new AlpsProfile();
    private static AudioProfile lgeProfile = new PatternFourProfile();
    private static AudioProfile rk30sdkProfile = new HighFirstProfile();
    private static AudioProfile genericProfile = new GenericProfile();

    /**
     * This must accept exactly the devices that selectProfile maps to something other than
     * genericProfile. Add any new manufacturer or model rule to both methods together.
     */
    public static boolean needsAudioWorkaround() {
        String man = Build.MANUFACTURER;
        String model = Build.MODEL;
        return ("motorola".equalsIgnoreCase(man) || "samsung".equalsIgnoreCase(man)
                || "htc".equalsIgnoreCase(man) || "xiaomi".equalsIgnoreCase(man)
                || "sony ericsson".equalsIgnoreCase(man) || "meizu".equalsIgnoreCase(man)
                || "coolpad".equalsIgnoreCase(man)
                || "yulong".equalsIgnoreCase(man)
                || model.toLowerCase().indexOf("coolpad") >= 0
                || model.toLowerCase().indexOf("yulong") >= 0
                || "k-touch".equalsIgnoreCase(man)
                || model.toLowerCase().indexOf("k-touch") >= 0
                || "lenovo".equalsIgnoreCase(man)
                || "philips".equalsIgnoreCase(man)
                || "huawei".equalsIgnoreCase(man)
                || "alps".equalsIgnoreCase(man)
                || model.toLowerCase().indexOf("hedy") >= 0
                || "lge".equalsIgnoreCase(man)
                || "rk30sdk".equalsIgnoreCase(man));
    }

    /**
     * The first match wins. Manufacturers are compared ignoring case, in this fixed order. The
     * model substring tests, run on the lower-cased model, apply only when no earlier manufacturer
     * matched, so a model match never overrides a manufacturer listed before it. Every caller gets
     * the same shared instance.
     */
    public static AudioProfile selectProfile() {
        String man = Build.MANUFACTURER;
        String model = Build.MODEL;
        return ("motorola".equalsIgnoreCase(man) ? motorolaProfile : "samsung".equalsIgnoreCase(man) ? samsungProfile
                : "htc".equalsIgnoreCase(man) ? htcProfile : "xiaomi".equalsIgnoreCase(man) ? xiaomiProfile
                        : "sony ericsson".equalsIgnoreCase(man) ? sonyEricssonProfile : "meizu".equalsIgnoreCase(man) ? meizuProfile
                                : ("coolpad".equalsIgnoreCase(man) || "yulong".equalsIgnoreCase(man)
                                        || model.toLowerCase().indexOf("coolpad") >= 0 || model.toLowerCase().indexOf("yulong") >= 0) ? coolpadProfile
                                        : ("k-touch".equalsIgnoreCase(man) || model.toLowerCase().contains("k-touch")) ? ktouchProfile
                                                : "lenovo".equalsIgnoreCase(man) ? lenovoProfile : "philips".equalsIgnoreCase(man) ? philipsProfile
                                                        : "huawei".equalsIgnoreCase(man) ? huaweiProfile : (("alps".equalsIgnoreCase(man) || model.toLowerCase()
                                                                .indexOf("hedy") >= 0)) ? alpsProfile : "lge".equalsIgnoreCase(man) ? lgeProfile
                                                                        : "rk30sdk".equalsIgnoreCase(man) ? rk30sdkProfile : genericProfile);
    }
}
