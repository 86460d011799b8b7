/*
 * Declares a Dagger subcomponent whose three inject methods fill the injected fields of the PIN
 * login, fingerprint login and force-update fragments.
 */
package di;

import com.dalribex.login.FingerprintLoginDialogFragment;
import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.refactor.update.ForceUpdateFragment;

import dagger.Subcomponent;

/**
 * The graph of the app's fragments.
 */
@Subcomponent
public interface FragmentComponent {

  void inject(PinLoginDialogFragment fragment);

  void inject(FingerprintLoginDialogFragment fragment);

  void inject(ForceUpdateFragment fragment);
}
