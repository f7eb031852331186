package ru.zentavex;

public final class R {

  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int chess_pieces = 0x7f060000;

    public static int court_cards = 0x7f060001;

    public static int ic_train = 0x7f060008;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_ZentaVex = 0x7f0b000a;
  }
}
