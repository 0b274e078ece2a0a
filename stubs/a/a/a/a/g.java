/*
 * Stand-in for the obfuscated support-library class Fragment. It hands on to the platform
 * android.app.Fragment: the platform's lifecycle calls reach the obfuscated hooks that the
 * subclasses override.
 */
package a.a.a.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class g extends Fragment {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        f0(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return i0(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Z(savedInstanceState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        z0();
    }

    @Override
    public final void onStop() {
        A0();
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        j0();
        super.onDestroyView();
    }

    /** onCreate */
    public void f0(final Bundle savedInstanceState) {
    }

    /** onCreateView; no view by default */
    public View i0(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return null;
    }

    /** onActivityCreated */
    public void Z(final Bundle savedInstanceState) {
    }

    /** onStart */
    public void z0() {
    }

    /** onStop */
    public void A0() {
    }

    /** onDestroyView */
    public void j0() {
    }

    /** getView */
    public final View N() {
        return getView();
    }

    /** getActivity */
    public final Activity o() {
        return getActivity();
    }

    /** getContext */
    public final Context v() {
        return getContext();
    }

    /** getString */
    public final String L(final int resId) {
        return getString(resId);
    }

    /** getString with format arguments */
    public final String M(final int resId, final Object... formatArgs) {
        return getString(resId, formatArgs);
    }
}
