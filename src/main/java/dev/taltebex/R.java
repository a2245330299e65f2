package dev.taltebex;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f03000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050058;

    public static int splash_bg = 0x7f0500b2;

    public static int splash_transparent_icon = 0x7f0500b3;
  }

  public static final class font {
    private font() {}

    public static int noto_sans_sc_variable = 0x7f060000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_fg = 0x7f0a0001;

    public static int ic_launcher_round = 0x7f0a0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_TalteBex = 0x7f0d002e;

    public static int Theme_TalteBex_Splash = 0x7f0d002f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int file_paths = 0x7f0f0002;
  }
}
