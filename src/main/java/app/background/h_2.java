package app.background;

import kotlin.coroutines.Continuation;

import w2.i_2;

public abstract class h_2 extends c implements w2.f_2 {
    /**
     * Arity given at construction and reported by b().
     */
    public final int l;

    public h_2(int arity, Continuation continuation) {
        super(continuation);
        this.l = arity;
    }

    @Override
    public final int b() {
        return this.l;
    }

    @Override
    public final String toString() {
        // Without a completion, render the lambda's functional interface type.
        if (this.i == null) {
            // Uses the first generic interface, so the class must implement at least one; the
            // package prefix is stripped from its name.
            String generatedFunctionPrefix = getClass().getGenericInterfaces()[0].toString();
            String prefix = "kotlin.jvm.functions.";
            if (generatedFunctionPrefix.startsWith(prefix)) {
                generatedFunctionPrefix = generatedFunctionPrefix.substring(prefix.length());
            }
            i_2.d(generatedFunctionPrefix, "renderLambdaToString(...)");
            return generatedFunctionPrefix;
        }
        return super.toString();
    }
}
