/*
 * Hands each logged throwable to every planted Tree that accepts error priority, tagged
 * "ErrorLogger", with the throwable's message as text ("null" when it has none). Trees are only
 * ever added, never removed.
 */
package mg;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's error logger: hands each throwable to the planted trees.
 */
public final class ErrorLogger {

  private static final List<Tree> trees = new ArrayList<>();

  private ErrorLogger() {
  }

  public static synchronized void plant(Tree tree) {
    trees.add(tree);
  }

  public static void log(Throwable throwable) {
    List<Tree> planted;
    synchronized (ErrorLogger.class) {
      // The trees are copied under the class lock, so plant can run during the loop and each tree
      // logs without the lock held.
      planted = new ArrayList<>(trees);
    }
    for (Tree tree : planted) {
      if (tree.isLoggable("ErrorLogger", Log.ERROR)) {
        tree.log(Log.ERROR, "ErrorLogger", String.valueOf(throwable.getMessage()), throwable);
      }
    }
  }

  public static void logError(Throwable throwable) {
    log(throwable);
  }

  /**
   * A destination for logged errors.
   */
  public abstract static class Tree {

    protected abstract void log(int priority, String tag, String message, Throwable throwable);

    protected abstract boolean isLoggable(String tag, int priority);
  }
}
