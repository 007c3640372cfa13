package TalvaRix.KCInterfaces;

public interface KCConstants 
{

    //All SDK images come from this directory
    final String sdkImgDir = "/TalvaRix/Images";
    //TextBox/ScrollableText Alignment flags
    public final static int KC_ALIGN_VCENTRE = 0x01;
    public final static int KC_ALIGN_RIGHT = 0x02;
    public final static int KC_ALIGN_LEFT = 0x04;
    public final static int KC_ALIGN_TOP = 0x08;
    public final static int KC_ALIGN_BOTTOM = 0x10;
    public final static int KC_ALIGN_HCENTRE = 0x40;


    //Scroller Definitions
    public final static int KC_SCROLL_SINGLE = 0x0a;
    public final static int KC_SCROLL_DOUBLE = 0x0b;
    public final static int KC_SCROLL_NONE = -1;

    //KC browser flags....
    public final static int KC_DIRECTORY = 0;//If directory flag is set, it is a directory and UserData is the extension of the files that it contains
    public final static int KC_FOUND_EXTENSION = 1;//If this flag is set, it is the extension that is asked for
    public final static int KC_FILE_WITH_EXTENSION = 2;//If this flag is set, it contains an extension in its name. If this isn't set, we assume the filename is an extension
    public final static int KC_FILE_WITHOUT_EXTENSION = 3;//If this flag is set, it doesn't have an extension, if this flag isn't set, we assume the filename is an extension

    //Motorola GSM
    public final static byte MOTO_NON_LINUX_RSK = -22;
    public final static byte MOTO_NON_LINUX_LSK = -21;
    public final static byte MOTO_NON_LINUX_HASH = 35;
    public final static byte MOTO_NON_LINUX_SPACE = 42;
    public final static byte MOTO_NON_LINUX_MSK = -23;

    //Motorola GSM new LINUX phones
    public final static byte MOTO_LINUX_RSK = -22;
    public final static byte MOTO_LINUX_LSK = -21;
    public final static byte MOTO_LINUX_HASH = 35;
    public final static byte MOTO_LINUX_SPACE = 42;
    public final static byte MOTO_LINUX_MSK = -23;

    //Emulator
    public final static byte EMULATOR_RSK = -7;
    public final static byte EMULATOR_LSK = -6;
    public final static byte EMULATOR_HASH = 35;
    public final static byte EMULATOR_SPACE = 42;
    public final static byte EMULATOR_MSK = -5;
}
