package one.sharee.driver;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050013;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070022;
    public static int launch_background = 0x7f070024;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f0e0000;
    public static int NormalTheme = 0x7f0e0001;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f100000;
    public static int network_security_config = 0x7f100003;
  }
}
