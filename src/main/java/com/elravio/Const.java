/*
 * Holds shared string constants: two player-state identifiers for music controls and a fallback
 * cover image address.
 */
package com.elravio;

public class Const {
  public static final String MUSIC_CONTROL_PLAYER_STATE_PLAY = "music-controls-player-state-play";

  public static final String MUSIC_CONTROL_PLAYER_STATE_PAUSE = "music-controls-player-state-pause";
  public static final String DEFAULT_IMG_URL = "https://ssl.static.fm.tuba.pl/zcovers/_img/_no-cover/zlote-przeboje-square.png";
}
