package uk.co.lanvavia.volumeup;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_app=0x7f010000;
    public static int ic_speaker=0x7f010001;

    private drawable() {}
  }
  public static final class style {
    public static int AppTheme=0x7f020000;

    private style() {}
  }
}
