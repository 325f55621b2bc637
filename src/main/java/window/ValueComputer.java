/*
 * A zero-argument function whose compute result depends on kind and is taken from source. Kind 0
 * uses the loader's class loader to check that the window extensions provider declares
 * getWindowExtensions, returning exactly the WindowExtensions class, and that the method is
 * public. Kind 1 packs a version into one BigInteger, and any other kind throws
 * IllegalStateException. Every Throwable, including checked reflection exceptions, leaves compute
 * unwrapped.
 */
package window;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;

import kotlin.jvm.internal.Intrinsics;

import functions.ActionCallback;
import lambdas.IndexedLambda;
import loading.LoaderHolder;
import runtime.FunctionWithArity;
import ui.OwnerFragment;
import version.VersionNumber;

public final class ValueComputer extends FunctionWithArity implements ActionCallback {
  /**
   * Selects the branch, and source must have the type that branch casts to, or a
   * ClassCastException is rethrown.
   */
  public final int kind;
  public final Object source;

  public ValueComputer(Object source, int kind) {
    super(0);
    this.kind = kind;
    this.source = source;
  }

  @Override
  public final Object compute() {
    try {
      switch (this.kind) {
        case 0: {
          LoaderHolder loader = (LoaderHolder) this.source;
          // A missing class or method ends in an exception rethrown to the caller, not in a false
          // result.
          Class windowExtensionsProviderClass = ((ClassLoader) loader.classLoader).loadClass("androidx.window.extensions.WindowExtensionsProvider");
          Intrinsics.checkNotNullExpressionValue(windowExtensionsProviderClass, "loader.loadClass(WindowE…XTENSIONS_PROVIDER_CLASS)");
          Method getWindowExtensionsMethod = windowExtensionsProviderClass.getDeclaredMethod("getWindowExtensions");
          Class windowExtensionsClass = ((ClassLoader) loader.classLoader).loadClass("androidx.window.extensions.WindowExtensions");
          Intrinsics.checkNotNullExpressionValue(windowExtensionsClass, "loader.loadClass(WindowE….WINDOW_EXTENSIONS_CLASS)");
          Intrinsics.checkNotNullExpressionValue(getWindowExtensionsMethod, "getWindowExtensionsMethod");
          // Only an exact match of the return type counts; any other class gives false.
          if (getWindowExtensionsMethod.getReturnType().equals(windowExtensionsClass)) {
            return Modifier.isPublic(getWindowExtensionsMethod.getModifiers());
          } else {
            return false;
          }
        }
        case 1: {
          // For example, 1.2.3 becomes (1 << 64) | (2 << 32) | 3, so a higher major outranks any
          // minor or patch as long as minor and patch fit in 32 bits.
          VersionNumber version = (VersionNumber) this.source;
          // Packs the three parts into one number, 32 bits apart, for ordering.
          return BigInteger.valueOf(version.major).shiftLeft(32).or(BigInteger.valueOf(version.minor)).shiftLeft(32).or(BigInteger.valueOf(version.patch));
        }
        default: {
          OwnerFragment fragment = (OwnerFragment) this.source;
          // This branch never returns a value; it always ends in the exception below.
          new IndexedLambda(18);
          fragment.getClass();
          throw new IllegalStateException("Can't access ViewModels from detached fragment");
        }
      }
    } catch (Throwable e) {
      // The inferred type parameter lets a checked Throwable pass without being declared, and the
      // throw keyword satisfies the compiler's return check.
      throw sneakyThrow(e);
    }
  }

  // Rethrows checked reflection exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure makes the cast unchecked, so the original Throwable is thrown unchanged.
    throw (T) thrown;
  }
}
