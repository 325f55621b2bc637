/*
 * Base class for suspendable lambdas. It stores a fixed arity and gets its completion through the
 * ContinuationImpl constructor. When no completion is attached, it prints itself as the name of
 * its generic function interface. Once a completion is present, it uses the superclass rendering
 * instead.
 */
package app.background;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;

public abstract class SuspendLambda extends ContinuationImpl implements FunctionBase {
    /**
     * Arity given at construction and reported by getArity().
     */
    public final int arity;

    public SuspendLambda(int arity, Continuation continuation) {
        super(continuation);
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        // Without a completion, render the lambda's functional interface type.
        if (getCompletion() == null) {
            // Reads the first interface that the runtime subclass declares directly, for example
            // kotlin.jvm.functions.Function2 with its type arguments, which becomes Function2 with
            // the same arguments once the prefix is cut. If the subclass declares no interface
            // directly, indexing the empty array throws.
            String generatedFunctionPrefix = getClass().getGenericInterfaces()[0].toString();
            String prefix = "kotlin.jvm.functions.";
            if (generatedFunctionPrefix.startsWith(prefix)) {
                generatedFunctionPrefix = generatedFunctionPrefix.substring(prefix.length());
            }
            Intrinsics.checkNotNullExpressionValue(generatedFunctionPrefix, "renderLambdaToString(...)");
            return generatedFunctionPrefix;
        }
        return super.toString();
    }
}
