/*
 * The reverse adapter: exposes the j$ operator in field a as a java.util.function.UnaryOperator.
 * Field a has no initializer here, so it must be assigned before any call.
 */
package j$;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class F0 implements UnaryOperator {

    j$.util.function.UnaryOperator a;

    @Override
    public Function andThen(Function after) {
        return M.a(this.a.andThen(L.a(after)));
    }

    @Override
    public Object apply(Object t) {
        return this.a.apply(t);
    }

    @Override
    public Function compose(Function before) {
        return M.a(this.a.compose(L.a(before)));
    }
}
