package games;

import java.util.Map;

/**
 * The screen that opens games over the wrapper.
 */
public interface NativeHost {

  /**
   * Opens the game with this id at its address, with these headers.
   */
  void openOverlay(String gameId, String gameUrl, Map<String, String> headers);
}
