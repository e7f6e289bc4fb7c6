package com.galdemex.android;

public final class R {
  private R() {}

  public static final class id {
    public static int svip_web = 2131296762;

    public static int web_loading = 2131296853;

    private id() {}
  }

  public static final class layout {
    public static int web = 2131493006;

    private layout() {}
  }

  public static final class string {
    public static int svip_gps_upgrade_go = 2131755234;

    public static int svip_gps_upgrade_hint = 2131755235;

    public static int svip_gsp_upgrade_no = 2131755236;

    private string() {}
  }
}
