/*
 * Adapts a java.util.function.UnaryOperator to the j$.util.function.UnaryOperator interface. apply
 * is forwarded directly, while the argument and result of andThen and compose are converted
 * through M.a and L.a. convert returns null for null, and hands back the operator held by an F0
 * instead of wrapping it again.
 */
package j$;

import j$.util.function.Function;
import j$.util.function.UnaryOperator;

public final class $r8$wrapper$java$util$function$UnaryOperator$_V_WRP implements UnaryOperator {

    final java.util.function.UnaryOperator a;

    private $r8$wrapper$java$util$function$UnaryOperator$_V_WRP(java.util.function.UnaryOperator delegate) {
        this.a = delegate;
    }

    public static UnaryOperator convert(java.util.function.UnaryOperator delegate) {
        return delegate == null ? null : (delegate instanceof F0 ? ((F0) delegate).a : new $r8$wrapper$java$util$function$UnaryOperator$_V_WRP(delegate));
    }

    @Override
    public Function andThen(Function after) {
        return L.a(this.a.andThen(M.a(after)));
    }

    @Override
    public Object apply(Object t) {
        return this.a.apply(t);
    }

    @Override
    public Function compose(Function before) {
        return L.a(this.a.compose(M.a(before)));
    }
}
