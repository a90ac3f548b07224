package com.google.android.gms.tagmanager.impl;

/**
 * The Resources class
 */
public final class R {

  private R() {
  }

  public static final class string {
    public static final int tagmanager_preview_dialog_button = 0x7f0e01aa;
    public static final int tagmanager_preview_dialog_message = 0x7f0e01ab;
    public static final int tagmanager_preview_dialog_title = 0x7f0e01ac;

    private string() {
    }
  }
}
