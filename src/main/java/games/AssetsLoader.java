package games;

import com.dalribex.wrapper.OverlayFragment;

/**
 * Sets the games up once the web app is ready: games open through the host, and relative game
 * links load from the games' assets address.
 */
public final class AssetsLoader {

  private final NativeHost host;
  private final String assetsUrl;

  public AssetsLoader(NativeHost host, String assetsUrl) {
    this.host = host;
    this.assetsUrl = assetsUrl;
  }

  public void load() {
    // This is a static field, so every OverlayFragment made after this uses this host and address,
    // replacing any earlier factory.
    OverlayFragment.factory = new OverlayFragment.Factory(host, assetsUrl);
  }
}
