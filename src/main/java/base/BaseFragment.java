package base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import di.FragmentComponent;

import pc.BaseApplication;

/**
 * Injects the fragment through the application's fragment component when it is attached and binds
 * its views with ButterKnife once the view is created; the binding is cleared with the view.
 */
public abstract class BaseFragment extends Fragment {

  private Unbinder unbinder;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Runs before onCreate, so injected fields are ready there. The application must be a
    // BaseApplication, or the cast throws.
    inject(((BaseApplication) context.getApplicationContext()).appComponent().fragmentComponent());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    unbinder = ButterKnife.bind(this, view);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Null when no view was bound, for example when onViewCreated never ran.
    if (unbinder != null) {
      unbinder.unbind();
      unbinder = null;
    }
  }

  protected abstract void inject(FragmentComponent fragmentComponent);
}
