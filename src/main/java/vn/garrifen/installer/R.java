package vn.garrifen.installer;

public final class R {
  private R() {}
}
